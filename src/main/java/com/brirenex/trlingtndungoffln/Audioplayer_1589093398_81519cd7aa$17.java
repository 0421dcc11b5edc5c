package com.brirenex.trlingtndungoffln;

/**
 * Fills the track-info fields for one item from a lookup result, then shows the dialog.
 */
final class Audioplayer_1589093398_81519cd7aa$17 implements TrackInfoCallback {
  final Audioplayer_1589093398_81519cd7aa this$0;
  final AudioItem val$a;

  Audioplayer_1589093398_81519cd7aa$17(Audioplayer_1589093398_81519cd7aa activity, AudioItem item) {
    this$0 = activity;
    val$a = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this$0.removeDialog(3);
    Audioplayer_1589093398_81519cd7aa.access$5300(this$0);
    this$0.trackInfoTitle = val$a.title;
    // A null result leaves artist, album and year empty rather than null; the comment is always
    // cleared.
    if (trackInfo != null) {
      this$0.trackInfoArtist = trackInfo.artist;
      this$0.trackInfoAlbum = trackInfo.album;
      this$0.trackInfoYear = trackInfo.year;
    } else {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    } 
    this$0.trackInfoComment = "";
    this$0.trackInfoPath = val$a.path;
    Audioplayer_1589093398_81519cd7aa.access$5100(this$0);
    // Set only after every field is assigned, just before the dialog is shown.
    this$0.trackInfoReady = true;
    Audioplayer_1589093398_81519cd7aa.access$5500(this$0);
    this$0.showDialog(2);
  }
}
