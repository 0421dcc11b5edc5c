package com.brirenex.trlingtndungoffln;

/**
 * Fills the activity's track-info fields for one item once info arrives, dismissing dialog 3 and
 * stopping the request before showing dialog 2.
 */
final class Audioplayer_1589092783_5bd4b05349$17 implements TrackInfoCallback {
    final AudioplayerActivity activity;
    final AudioItem item;
    
    Audioplayer_1589092783_5bd4b05349$17(AudioplayerActivity activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo info) {
        activity.removeDialog(3);
        AudioplayerActivity.stopTrackInfoRequest(activity);
        activity.infoTitle = item.title;
        // A null info still opens the dialog, with artist, album and genre empty and only the
        // item's title and description filled.
        if (info != null) {
            activity.infoArtist = info.artist;
            activity.infoAlbum = info.album;
            activity.infoGenre = info.genre;
        } else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
        }
        // The comment is always empty and the description always comes from the item, never from
        // info.
        activity.infoComment = "";
        activity.infoDescription = item.description;
        AudioplayerActivity.updateTrackInfo(activity);
        activity.trackInfoReady = true;
        AudioplayerActivity.clearTrackInfoDialog(activity);
        // Shown only after all fields and trackInfoReady are set.
        activity.showDialog(2);
    }
    
}
