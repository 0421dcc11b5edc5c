/*
 * Receives track info for one audio item and shows it. It closes dialog 3 and stops the pending
 * request, fills the activity's info fields from the item's title and description and the result's
 * artist, album and genre, marks the info ready, then opens dialog 2.
 */
package com.brirenex.trlingtndungoffln;

final class Audioplayer_1589096556_5182d7dcd1$17 implements TrackInfoCallback {
    AudioplayerActivity activity;
    private final AudioItem item;

    Audioplayer_1589096556_5182d7dcd1$17(final AudioplayerActivity Audioplayer_1589096556_5182d7dcd1Instance,
            final AudioItem audioItem) {
        super();
        activity = Audioplayer_1589096556_5182d7dcd1Instance;
        item = audioItem;
    }

    @Override
    public void onTrackInfo(final TrackInfo result) {
        activity.removeDialog(3);
        AudioplayerActivity.stopTrackInfoRequest(activity);
        activity.infoTitle = item.title;
        // A null result still opens dialog 2, with artist, album and genre left empty.
        if (result != null) {
            activity.infoArtist = result.artist;
            activity.infoAlbum = result.album;
            activity.infoGenre = result.genre;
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
}
