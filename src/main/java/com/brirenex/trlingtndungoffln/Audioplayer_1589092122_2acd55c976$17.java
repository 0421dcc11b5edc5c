package com.brirenex.trlingtndungoffln;

final class Audioplayer_1589092122_2acd55c976$17
  implements TrackInfoCallback
{
  final Audioplayer_1589092122_2acd55c976 this$0;
  final AudioItem item;

  Audioplayer_1589092122_2acd55c976$17(Audioplayer_1589092122_2acd55c976 activity, AudioItem item) {
    this$0 = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    // The dialog is removed and progress reset before the fields change, and the views are
    // refreshed only after updateTrackInfo.
    this$0.removeDialog(3);
    this$0.resetProgress();
    this$0.trackTitle = item.title;

    // Without info, artist, album and genre are cleared to empty strings instead of keeping the
    // previous track's values.
    if (info != null) {
      this$0.artist = info.artist;
      this$0.album = info.album;
      this$0.genre = info.genre;
    }
    else {
      this$0.artist = "";
      this$0.album = "";
      this$0.genre = "";
    }

    this$0.subtitle = "";
    this$0.trackUrl = item.url;
    this$0.updateTrackInfo();
    // The flag is set before the refresh, so the views already see it as ready.
    this$0.infoReady = true;
    this$0.refreshViews();
    this$0.showDialog(2);
  }
}
