/*
 * Fallback Runnable that fills the activity's info fields with the item's title and description
 * and leaves the rest empty. It then marks the info ready and shows dialog 2, just as a null
 * TrackInfo result would.
 */
package com.brirenex.trlingtndungoffln;

final class Audioplayer_1589092887_701ddbfcba$18
  implements Runnable
{
  final AudioplayerActivity owner;
  final AudioItem item;

  Audioplayer_1589092887_701ddbfcba$18(AudioplayerActivity paramAudioplayer_1589092887_701ddbfcba, AudioItem paramAudioItem)
  {
    this.owner = paramAudioplayer_1589092887_701ddbfcba;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    AudioplayerActivity.stopTrackInfoRequest(this.owner);
    // Unlike the TrackInfo callback, this clears the dialog state before the fields are set rather
    // than after.
    AudioplayerActivity.clearTrackInfoDialog(this.owner);
    this.owner.infoTitle = this.item.title;
    this.owner.infoArtist = "";
    this.owner.infoAlbum = "";
    this.owner.infoGenre = "";
    this.owner.infoComment = "";
    this.owner.infoDescription = this.item.description;
    AudioplayerActivity.updateTrackInfo(this.owner);
    this.owner.trackInfoReady = true;
    this.owner.showDialog(2);
  }
}
