package com.brirenex.trlingtndungoffln;

/**
 * Fills the track-info fields for one item from a lookup result, then shows the dialog.
 */
final class Audioplayer_1589093398_81519cd7aa$17 implements TrackInfoCallback {
  final AudioplayerActivity this$0;
  final AudioItem val$a;

  Audioplayer_1589093398_81519cd7aa$17(AudioplayerActivity activity, AudioItem item) {
    this$0 = activity;
    val$a = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this$0.removeDialog(3);
    AudioplayerActivity.stopTrackInfoRequest(this$0);
    this$0.infoTitle = val$a.title;
    // A null result leaves artist, album and year empty rather than null; the comment is always
    // cleared.
    if (trackInfo != null) {
      this$0.infoArtist = trackInfo.artist;
      this$0.infoAlbum = trackInfo.album;
      this$0.infoGenre = trackInfo.genre;
    } else {
      this$0.infoArtist = "";
      this$0.infoAlbum = "";
      this$0.infoGenre = "";
    } 
    this$0.infoComment = "";
    this$0.infoDescription = val$a.description;
    AudioplayerActivity.updateTrackInfo(this$0);
    // Set only after every field is assigned, just before the dialog is shown.
    this$0.trackInfoReady = true;
    AudioplayerActivity.clearTrackInfoDialog(this$0);
    this$0.showDialog(2);
  }
}
