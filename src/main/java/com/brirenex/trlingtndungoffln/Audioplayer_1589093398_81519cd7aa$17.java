/*
 * Handles a finished track-info lookup: it closes dialog 3, stops the request, takes title and
 * description from the item and artist, album and genre from the result, then shows dialog 2.
 */
package com.brirenex.trlingtndungoffln;

final class Audioplayer_1589093398_81519cd7aa$17 implements TrackInfoCallback {
  final AudioplayerActivity activity;
  final AudioItem item;

  Audioplayer_1589093398_81519cd7aa$17(AudioplayerActivity activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    activity.removeDialog(3);
    AudioplayerActivity.stopTrackInfoRequest(activity);
    activity.infoTitle = item.title;
    // A null result leaves artist, album and genre empty rather than null; the comment is always
    // cleared.
    if (trackInfo != null) {
      activity.infoArtist = trackInfo.artist;
      activity.infoAlbum = trackInfo.album;
      activity.infoGenre = trackInfo.genre;
    } else {
      activity.infoArtist = "";
      activity.infoAlbum = "";
      activity.infoGenre = "";
    } 
    activity.infoComment = "";
    activity.infoDescription = item.description;
    AudioplayerActivity.updateTrackInfo(activity);
    // The flag is set after updateTrackInfo and before showDialog(2), so it is already true when
    // the dialog is requested.
    activity.trackInfoReady = true;
    AudioplayerActivity.clearTrackInfoDialog(activity);
    activity.showDialog(2);
  }
}
