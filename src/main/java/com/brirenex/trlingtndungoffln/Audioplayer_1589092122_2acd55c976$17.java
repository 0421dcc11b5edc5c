package com.brirenex.trlingtndungoffln;

final class Audioplayer_1589092122_2acd55c976$17
  implements TrackInfoCallback
{
  final AudioplayerActivity this$0;
  final AudioItem item;

  Audioplayer_1589092122_2acd55c976$17(AudioplayerActivity activity, AudioItem item) {
    this$0 = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    // The dialog is removed and progress reset before the fields change, and the views are
    // refreshed only after updateTrackInfo.
    this$0.removeDialog(3);
    AudioplayerActivity.stopTrackInfoRequest(this$0);
    this$0.infoTitle = item.title;

    // Without info, artist, album and genre are cleared to empty strings instead of keeping the
    // previous track's values.
    if (info != null) {
      this$0.infoArtist = info.artist;
      this$0.infoAlbum = info.album;
      this$0.infoGenre = info.genre;
    }
    else {
      this$0.infoArtist = "";
      this$0.infoAlbum = "";
      this$0.infoGenre = "";
    }

    this$0.infoComment = "";
    this$0.infoDescription = item.description;
    AudioplayerActivity.updateTrackInfo(this$0);
    // The flag is set before the refresh, so the views already see it as ready.
    this$0.trackInfoReady = true;
    AudioplayerActivity.clearTrackInfoDialog(this$0);
    this$0.showDialog(2);
  }
}
