package com.brirenex.trlingtndungoffln;

final class Audioplayer_1589092122_2acd55c976$18
  implements Runnable
{
  final AudioplayerActivity this$0;
  final AudioItem item;

  Audioplayer_1589092122_2acd55c976$18(AudioplayerActivity activity, AudioItem item) {
    this$0 = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Unlike the track-info callback, the views are refreshed before the fields are updated here.
    // After that, every field except title and URL is cleared.
    this$0.removeDialog(3);
    AudioplayerActivity.stopTrackInfoRequest(this$0);
    AudioplayerActivity.clearTrackInfoDialog(this$0);
    this$0.infoTitle = item.title;

    this$0.infoArtist = "";
    this$0.infoAlbum = "";
    this$0.infoGenre = "";
    this$0.infoComment = "";
    this$0.infoDescription = item.description;
    AudioplayerActivity.updateTrackInfo(this$0);

    this$0.trackInfoReady = true;
    this$0.showDialog(2);
  }
}
