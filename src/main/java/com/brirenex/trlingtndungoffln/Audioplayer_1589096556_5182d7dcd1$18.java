/*
 * Shows the info dialog for one audio item without fetched details: it closes dialog 3, stops the
 * request, fills title and description from the item with the other fields empty, marks the info
 * ready and opens dialog 2.
 */
package com.brirenex.trlingtndungoffln;

final class Audioplayer_1589096556_5182d7dcd1$18 implements Runnable {
    AudioplayerActivity activity;
    private final AudioItem item;

    Audioplayer_1589096556_5182d7dcd1$18(final AudioplayerActivity Audioplayer_1589096556_5182d7dcd1Instance,
            final AudioItem audioItem) {
        super();
        activity = Audioplayer_1589096556_5182d7dcd1Instance;
        item = audioItem;
    }

    @Override
    public void run() {
        activity.removeDialog(3);
        AudioplayerActivity.stopTrackInfoRequest(activity);
        // Unlike the track-info callback, this clears the dialog before the fields are filled.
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
