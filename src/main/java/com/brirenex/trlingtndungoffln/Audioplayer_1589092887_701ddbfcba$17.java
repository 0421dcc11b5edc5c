/*
 * Receives track info for one item and fills the activity's info fields from it. It then marks the
 * info as ready, clears the track info dialog state and shows dialog 2.
 */
package com.brirenex.trlingtndungoffln;

final class Audioplayer_1589092887_701ddbfcba$17
  implements TrackInfoCallback
{
  final AudioplayerActivity owner;
  final AudioItem item;

  Audioplayer_1589092887_701ddbfcba$17(AudioplayerActivity paramAudioplayer_1589092887_701ddbfcba, AudioItem paramAudioItem)
  {
    this.owner = paramAudioplayer_1589092887_701ddbfcba;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.owner.removeDialog(3);
    AudioplayerActivity.stopTrackInfoRequest(this.owner);
    // Title and description always come from the stored item and never from TrackInfo; a null
    // result leaves artist, album and genre empty.
    this.owner.infoTitle = this.item.title;
    if (paramTrackInfo != null)
    {
      this.owner.infoArtist = paramTrackInfo.artist;
      this.owner.infoAlbum = paramTrackInfo.album;
      this.owner.infoGenre = paramTrackInfo.genre;
    }
    else
    {
      this.owner.infoArtist = "";
      this.owner.infoAlbum = "";
      this.owner.infoGenre = "";
    }
    this.owner.infoComment = "";
    this.owner.infoDescription = this.item.description;
    AudioplayerActivity.updateTrackInfo(this.owner);
    // Set after updateTrackInfo has applied the fields, and before the dialog is shown.
    this.owner.trackInfoReady = true;
    AudioplayerActivity.clearTrackInfoDialog(this.owner);
    this.owner.showDialog(2);
  }
}
