package com.brirenex.trlingtndungoffln;

final class Audioplayer_1589092122_2acd55c976$18
  implements Runnable
{
  final Audioplayer_1589092122_2acd55c976 this$0;
  final AudioItem item;

  Audioplayer_1589092122_2acd55c976$18(Audioplayer_1589092122_2acd55c976 activity, AudioItem item) {
    this$0 = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Unlike the track-info callback, the views are refreshed before the fields are updated here.
    // After that, every field except title and URL is cleared.
    this$0.removeDialog(3);
    this$0.resetProgress();
    this$0.refreshViews();
    this$0.trackTitle = item.title;

    this$0.artist = "";
    this$0.album = "";
    this$0.genre = "";
    this$0.subtitle = "";
    this$0.trackUrl = item.url;
    this$0.updateTrackInfo();

    this$0.infoReady = true;
    this$0.showDialog(2);
  }
}
