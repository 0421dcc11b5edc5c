/*
 * Fills the activity's track-info fields from the AudioItem alone, blanking artist, album, genre
 * and comment, then marks the info ready and shows dialog 2.
 */
package com.brirenex.trlingtndungoffln;

final class TrackInfoFallback implements Runnable{
    @Override
    public void run() {
        activity.removeDialog(3);
        // Here clearTrackInfoDialog runs before the fields are set, whereas TrackInfoReceiver
        // calls it after.
        AudioplayerActivity.stopTrackInfoRequest(activity);
        AudioplayerActivity.clearTrackInfoDialog(activity);                
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoComment = "";
        activity.infoDescription = item.description;
        AudioplayerActivity.updateTrackInfo(activity);
        // The flag is set only after updateTrackInfo has used the new values.
        activity.trackInfoReady = true;
        activity.showDialog(2);
    }
    private final AudioplayerActivity activity;
    private final AudioItem item;

    TrackInfoFallback(final AudioplayerActivity theCont, final AudioItem theItem) {
        activity = theCont;
        item = theItem;
    }
}
