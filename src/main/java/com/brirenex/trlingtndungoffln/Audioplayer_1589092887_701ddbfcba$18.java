package com.brirenex.trlingtndungoffln;

final class Audioplayer_1589092887_701ddbfcba$18
  implements Runnable
{
  final Audioplayer_1589092887_701ddbfcba owner;
  final AudioItem item;

  Audioplayer_1589092887_701ddbfcba$18(Audioplayer_1589092887_701ddbfcba paramAudioplayer_1589092887_701ddbfcba, AudioItem paramAudioItem)
  {
    this.owner = paramAudioplayer_1589092887_701ddbfcba;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Audioplayer_1589092887_701ddbfcba.access$5300(this.owner);
    Audioplayer_1589092887_701ddbfcba.access$5500(this.owner);
    this.owner.trackTitle = this.item.title;
    this.owner.trackArtist = "";
    this.owner.trackAlbum = "";
    this.owner.trackDescription = "";
    this.owner.trackComment = "";
    this.owner.trackUrl = this.item.url;
    Audioplayer_1589092887_701ddbfcba.access$5100(this.owner);
    this.owner.editingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
