package com.brirenex.trlingtndungoffln;

final class Audioplayer_1589097919_70039ed4f1$18 implements Runnable
{
  final AudioplayerActivity activity;
  final AudioItem item;

  Audioplayer_1589097919_70039ed4f1$18(AudioplayerActivity activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Fills the same fields as the track-info callback but leaves artist, album and genre empty.
    // Here clearTrackInfoDialog runs before the fields are set, not after.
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
    activity.trackInfoReady = true;
    activity.showDialog(2);
  }
}
