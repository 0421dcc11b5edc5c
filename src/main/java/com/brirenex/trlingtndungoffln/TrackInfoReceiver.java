/*
 * Copies a track-info result for one AudioItem into the activity: artist, album and genre come
 * from the TrackInfo, while title and description come from the item and comment is blanked. It
 * then marks the info ready and shows dialog 2.
 */
package com.brirenex.trlingtndungoffln;

final class TrackInfoReceiver implements TrackInfoCallback{
    @Override
    public void onTrackInfo(TrackInfo ti) {
        activity.removeDialog(3);
        AudioplayerActivity.stopTrackInfoRequest(activity);
        activity.infoTitle = item.title;
        // A null TrackInfo leaves empty strings, not nulls, in the three fields.
        if (ti != null) {
            activity.infoArtist = ti.artist;
            activity.infoAlbum = ti.album;
            activity.infoGenre = ti.genre;
        } else {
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
    private final AudioplayerActivity activity;
    private final AudioItem item;

    TrackInfoReceiver(final AudioplayerActivity theCont, final AudioItem theItem) {
        activity = theCont;
        item = theItem;
    }
}
