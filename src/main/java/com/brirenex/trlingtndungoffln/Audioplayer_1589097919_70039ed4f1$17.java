package com.brirenex.trlingtndungoffln;

final class Audioplayer_1589097919_70039ed4f1$17 implements TrackInfoCallback
{
  final AudioplayerActivity this$0;
  final AudioItem val$a;

  Audioplayer_1589097919_70039ed4f1$17(AudioplayerActivity activity, AudioItem item)
  {
    this$0 = activity;
    val$a = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown below.
    this$0.removeDialog(3);
    AudioplayerActivity.stopTrackInfoRequest(this$0);
    this$0.infoTitle = val$a.title;
    // A null trackInfo gives empty strings, so the info fields are never null. Title and
    // description always come from the item.
    if (trackInfo != null)
    {
      this$0.infoArtist = trackInfo.artist;
      this$0.infoAlbum = trackInfo.album;
      this$0.infoGenre = trackInfo.genre;
    }
    else
    {
      this$0.infoArtist = "";
      this$0.infoAlbum = "";
      this$0.infoGenre = "";
    }
    this$0.infoComment = "";
    this$0.infoDescription = val$a.description;
    AudioplayerActivity.updateTrackInfo(this$0);
    // Set before showDialog(2) so the dialog sees the info as ready.
    this$0.trackInfoReady = true;
    AudioplayerActivity.clearTrackInfoDialog(this$0);
    this$0.showDialog(2);
  }
}
