package com.brirenex.trlingtndungoffln;

/**
 * Shows the same dialog with only title and path known; unlike onTrackInfo, clearTrackInfoDialog runs here
 * before the fields are set.
 */
final class Audioplayer_1589093398_81519cd7aa$18 implements Runnable {
  final AudioplayerActivity activity;
  final AudioItem item;

  Audioplayer_1589093398_81519cd7aa$18(AudioplayerActivity activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run() {
    activity.removeDialog(3);
    AudioplayerActivity.stopTrackInfoRequest(activity);
    AudioplayerActivity.clearTrackInfoDialog(activity);
    activity.infoTitle = item.title;
    activity.infoArtist = "";
    activity.infoAlbum = "";
    activity.infoGenre = "";
    activity.infoComment = "";
    activity.infoDescription = item.description;
    AudioplayerActivity.updateTrackInfo(activity);
    // Marked ready even though only title and path are filled.
    activity.trackInfoReady = true;
    activity.showDialog(2);
  }
}
