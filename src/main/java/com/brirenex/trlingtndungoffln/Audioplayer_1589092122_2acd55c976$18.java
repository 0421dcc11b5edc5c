/*
 * Fallback with no track info: closes dialog 3, stops the request and clears the info dialog
 * before filling the fields, leaving artist, album, genre and comment blank and taking title and
 * description from the item, then marks info ready and shows dialog 2.
 */
package com.brirenex.trlingtndungoffln;

final class Audioplayer_1589092122_2acd55c976$18
  implements Runnable
{
  final AudioplayerActivity activity;
  final AudioItem item;

  Audioplayer_1589092122_2acd55c976$18(AudioplayerActivity activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    AudioplayerActivity.stopTrackInfoRequest(activity);
    AudioplayerActivity.clearTrackInfoDialog(activity);
    activity.infoTitle = item.title;

    activity.infoArtist = "";
    activity.infoAlbum = "";
    activity.infoGenre = "";
    activity.infoComment = "";
    activity.infoDescription = item.description;
    AudioplayerActivity.updateTrackInfo(activity);

    activity.trackInfoReady = true;
    activity.showDialog(2);
  }
}
