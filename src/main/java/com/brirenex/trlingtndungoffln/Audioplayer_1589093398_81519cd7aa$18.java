package com.brirenex.trlingtndungoffln;

/**
 * Shows the same dialog with only title and path known; unlike onTrackInfo, clearTrackInfoDialog runs here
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
    AudioplayerActivity.stopTrackInfoRequest(this$0);
    AudioplayerActivity.clearTrackInfoDialog(this$0);
    this$0.infoTitle = val$a.title;
    this$0.infoArtist = "";
    this$0.infoAlbum = "";
    this$0.infoGenre = "";
    this$0.infoComment = "";
    this$0.infoDescription = val$a.description;
    AudioplayerActivity.updateTrackInfo(this$0);
    // Marked ready even though only title and path are filled.
    this$0.trackInfoReady = true;
    this$0.showDialog(2);
  }
}
