package com.brirenex.trlingtndungoffln;

/**
 * Shows the same dialog with only title and path known; unlike onTrackInfo, access$5500 runs here
 * before the fields are set.
 */
final class Audioplayer_1589093398_81519cd7aa$18 implements Runnable {
  final Audioplayer_1589093398_81519cd7aa this$0;
  final AudioItem val$a;

  Audioplayer_1589093398_81519cd7aa$18(Audioplayer_1589093398_81519cd7aa activity, AudioItem item) {
    this$0 = activity;
    val$a = item;
  }
  
  @Override
  public final void run() {
    this$0.removeDialog(3);
    Audioplayer_1589093398_81519cd7aa.access$5300(this$0);
    Audioplayer_1589093398_81519cd7aa.access$5500(this$0);
    this$0.trackInfoTitle = val$a.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoComment = "";
    this$0.trackInfoPath = val$a.path;
    Audioplayer_1589093398_81519cd7aa.access$5100(this$0);
    // Marked ready even though only title and path are filled.
    this$0.trackInfoReady = true;
    this$0.showDialog(2);
  }
}
