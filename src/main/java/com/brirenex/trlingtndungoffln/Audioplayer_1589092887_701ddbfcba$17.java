package com.brirenex.trlingtndungoffln;

final class Audioplayer_1589092887_701ddbfcba$17
  implements TrackInfoCallback
{
  final Audioplayer_1589092887_701ddbfcba owner;
  final AudioItem item;

  Audioplayer_1589092887_701ddbfcba$17(Audioplayer_1589092887_701ddbfcba paramAudioplayer_1589092887_701ddbfcba, AudioItem paramAudioItem)
  {
    this.owner = paramAudioplayer_1589092887_701ddbfcba;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    // The title and url always come from the item. With null track info, artist, album and
    // description are blanked. Everything is set before showDialog(2) so the dialog is created
    // with these values.
    this.owner.removeDialog(3);
    Audioplayer_1589092887_701ddbfcba.access$5300(this.owner);
    this.owner.trackTitle = this.item.title;
    if (paramTrackInfo != null)
    {
      this.owner.trackArtist = paramTrackInfo.artist;
      this.owner.trackAlbum = paramTrackInfo.album;
      this.owner.trackDescription = paramTrackInfo.description;
    }
    else
    {
      this.owner.trackArtist = "";
      this.owner.trackAlbum = "";
      this.owner.trackDescription = "";
    }
    this.owner.trackComment = "";
    this.owner.trackUrl = this.item.url;
    Audioplayer_1589092887_701ddbfcba.access$5100(this.owner);
    this.owner.editingTrackInfo = true;
    Audioplayer_1589092887_701ddbfcba.access$5500(this.owner);
    this.owner.showDialog(2);
  }
}
