/*
 * Shows dialog 2 for one AudioItem without fetched details: after closing dialog 3 and stopping
 * the request, it takes title and description from the item and leaves artist, album, genre and
 * comment empty. Unlike the TrackInfoCallback path, clearTrackInfoDialog runs before the fields
 * are set.
 */
package com.brirenex.trlingtndungoffln;

final class Audioplayer_1589089245_9c785c9cf1$18 implements Runnable
{
    final AudioplayerActivity outer;
    final AudioItem item;

    Audioplayer_1589089245_9c785c9cf1$18(final AudioplayerActivity outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        AudioplayerActivity.stopTrackInfoRequest(this.outer);
        AudioplayerActivity.clearTrackInfoDialog(this.outer);
        this.outer.infoTitle = this.item.title;
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoGenre = "";
        this.outer.infoComment = "";
        this.outer.infoDescription = this.item.description;
        AudioplayerActivity.updateTrackInfo(this.outer);
        this.outer.trackInfoReady = true;
        // trackInfoReady must be true before dialog 2 is shown.
        this.outer.showDialog(2);
    }

}
