/*
 * Track-info callback: closes dialog 3, stops the request, fills artist, album and genre from the
 * result or blanks them when it is null, takes title and description from the item, marks info
 * ready and shows dialog 2.
 */
package com.brirenex.trlingtndungoffln;

final class Audioplayer_1589092122_2acd55c976$17
  implements TrackInfoCallback
{
  final AudioplayerActivity activity;
  final AudioItem item;

  Audioplayer_1589092122_2acd55c976$17(AudioplayerActivity activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    activity.removeDialog(3);
    AudioplayerActivity.stopTrackInfoRequest(activity);
    activity.infoTitle = item.title;

    if (info != null) {
      activity.infoArtist = info.artist;
      activity.infoAlbum = info.album;
      activity.infoGenre = info.genre;
    }
    else {
      activity.infoArtist = "";
      activity.infoAlbum = "";
      activity.infoGenre = "";
    }

    // The comment is blanked whether or not info arrived.
    activity.infoComment = "";
    activity.infoDescription = item.description;
    AudioplayerActivity.updateTrackInfo(activity);
    activity.trackInfoReady = true;
    AudioplayerActivity.clearTrackInfoDialog(activity);
    activity.showDialog(2);
  }
}
