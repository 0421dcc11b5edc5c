/*
 * Receives track info for one item, closes dialog 3 and stops the info request. It then fills the
 * activity's info fields from the item and the result, marks the info ready and opens dialog 2.
 */
package com.brirenex.trlingtndungoffln;

final class Audioplayer_1589097919_70039ed4f1$17 implements TrackInfoCallback
{
  final AudioplayerActivity activity;
  final AudioItem item;

  Audioplayer_1589097919_70039ed4f1$17(AudioplayerActivity activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    activity.removeDialog(3);
    AudioplayerActivity.stopTrackInfoRequest(activity);
    activity.infoTitle = item.title;
    // With no result, artist, album and genre become empty strings, while title and description
    // still come from the item.
    if (trackInfo != null)
    {
      activity.infoArtist = trackInfo.artist;
      activity.infoAlbum = trackInfo.album;
      activity.infoGenre = trackInfo.genre;
    }
    else
    {
      activity.infoArtist = "";
      activity.infoAlbum = "";
      activity.infoGenre = "";
    }
    activity.infoComment = "";
    activity.infoDescription = item.description;
    AudioplayerActivity.updateTrackInfo(activity);
    activity.trackInfoReady = true;
    AudioplayerActivity.clearTrackInfoDialog(activity);
    activity.showDialog(2);
  }
}
