/*
 * Fills the outer activity's track info fields from the item alone, leaving artist, album, genre
 * and comment empty, then shows the track info dialog.
 */
package com.brirenex.trlingtndungoffln;

final class TrackInfoFallbackRunnable implements Runnable {

    TrackInfoFallbackRunnable(AudioplayerActivity outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    final AudioplayerActivity outer;
    final AudioItem item;

    @Override
    public final void run() {
        outer.removeDialog(3);

        AudioplayerActivity.stopTrackInfoRequest(outer);

        // Unlike the callback handler, this clears the dialog before the fields are set rather
        // than after.
        AudioplayerActivity.clearTrackInfoDialog(outer);

        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";

        outer.infoComment = "";
        outer.infoDescription = item.description;

        AudioplayerActivity.updateTrackInfo(outer);

        outer.trackInfoReady = true;

        // Track info dialog
        outer.showDialog(2);
    }
}
