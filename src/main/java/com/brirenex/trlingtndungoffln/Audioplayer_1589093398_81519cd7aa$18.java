package com.brirenex.trlingtndungoffln;

/**
 * Shows the same dialog with only title and path known; unlike onTrackInfo, access$5500 runs here
 * before the fields are set.
 */
final class Audioplayer_1589093398_81519cd7aa$18 implements Runnable {
  final AudioplayerActivity this$0;
  final AudioItem val$a;

  Audioplayer_1589093398_81519cd7aa$18(AudioplayerActivity activity, AudioItem item) {
    this$0 = activity;
    val$a = item;
  }
  
  @Override
  public final void run() {
    this$0.removeDialog(3);
    AudioplayerActivity.access$5300(this$0);
    AudioplayerActivity.access$5500(this$0);
    this$0.infoTitle = val$a.title;
    this$0.infoArtist = "";
    this$0.infoAlbum = "";
    this$0.infoGenre = "";
    this$0.infoComment = "";
    this$0.infoDescription = val$a.description;
    AudioplayerActivity.access$5100(this$0);
    // Marked ready even though only title and path are filled.
    this$0.trackInfoReady = true;
    this$0.showDialog(2);
  }
}
