package com.brirenex.trlingtndungoffln;

/**
 * Fills the outer player's track fields from the item and the fetched info, then shows dialog 2.
 */
final class Audioplayer_1589098229_e63bd5a571$17 implements TrackInfoListener {

    final Audioplayer_1589098229_e63bd5a571 outer;
    final AudioItem item;

    Audioplayer_1589098229_e63bd5a571$17(Audioplayer_1589098229_e63bd5a571 outer, AudioItem audioitem) {
        this.outer = outer;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        outer.removeDialog(3);
        Audioplayer_1589098229_e63bd5a571.resetTrackInfo(outer);
        outer.trackPath = item.path;
        // A null trackinfo leaves title, artist and album empty. Path and description always come
        // from the item.
        if (trackinfo != null) {
            outer.trackTitle = trackinfo.title;
            outer.trackArtist = trackinfo.artist;
            outer.trackAlbum = trackinfo.album;
        } else {
            outer.trackTitle = "";
            outer.trackArtist = "";
            outer.trackAlbum = "";
        }
        outer.trackComment = "";
        outer.trackDescription = item.description;
        Audioplayer_1589098229_e63bd5a571.applyTrackInfo(outer);
        // Set before updateDialogs, so it runs with the new fields in place.
        outer.trackInfoReady = true;
        Audioplayer_1589098229_e63bd5a571.updateDialogs(outer);
        outer.showDialog(2);
    }
}
