/*
 * Fills the activity's track info fields from one audio item alone, leaving artist, album, genre
 * and comment empty, then marks the info ready and shows dialog 2.
 */
package com.brirenex.trlingtndungoffln;

/**
 * Shows dialog 2 with only the item's title and description. Unlike $17,
 * clearTrackInfoDialog runs before these fields are set.
 */
final class Audioplayer_1589098229_e63bd5a571$18 implements Runnable {
    final AudioplayerActivity outer;
    final AudioItem item;

    Audioplayer_1589098229_e63bd5a571$18(AudioplayerActivity outer,
            AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        AudioplayerActivity.stopTrackInfoRequest(outer);
        AudioplayerActivity.clearTrackInfoDialog(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoDescription = item.description;
        AudioplayerActivity.updateTrackInfo(outer);
        // The flag is set only after updateTrackInfo has run, just before dialog 2 is shown.
        outer.trackInfoReady = true;
        outer.showDialog(2);
    }
}
