package com.brirenex.trlingtndungoffln;

final class Audioplayer_1589097919_70039ed4f1$18 implements Runnable
{
  final AudioplayerActivity this$0;
  final AudioItem val$a;

  Audioplayer_1589097919_70039ed4f1$18(AudioplayerActivity activity, AudioItem item)
  {
    this$0 = activity;
    val$a = item;
  }

  @Override
  public final void run()
  {
    // Fills the same fields as the track-info callback but leaves artist, album and genre empty.
    // Here clearTrackInfoDialog runs before the fields are set, not after.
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
    this$0.trackInfoReady = true;
    this$0.showDialog(2);
  }
}
