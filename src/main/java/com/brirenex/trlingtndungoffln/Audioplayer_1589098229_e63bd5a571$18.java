package com.brirenex.trlingtndungoffln;

/**
 * Shows dialog 2 with only the item's path and description. Unlike $17, updateDialogs runs before
 * these fields are set.
 */
final class Audioplayer_1589098229_e63bd5a571$18 implements Runnable {
    final Audioplayer_1589098229_e63bd5a571 outer;
    final AudioItem item;

    Audioplayer_1589098229_e63bd5a571$18(Audioplayer_1589098229_e63bd5a571 outer,
            AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audioplayer_1589098229_e63bd5a571.resetTrackInfo(outer);
        Audioplayer_1589098229_e63bd5a571.updateDialogs(outer);
        outer.trackPath = item.path;
        outer.trackTitle = "";
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackComment = "";
        outer.trackDescription = item.description;
        Audioplayer_1589098229_e63bd5a571.applyTrackInfo(outer);
        outer.trackInfoReady = true;
        outer.showDialog(2);
    }
}
