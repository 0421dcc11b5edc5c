package com.brirenex.trlingtndungoffln;

/**
 * Fills the track fields from the fetched info and then replaces dialog 3 with dialog 2.
 */
final class Audioplayer_1589098010_592864ae01$17 implements TrackInfoCallback {
    final Audioplayer_1589098010_592864ae01 outer;

    final AudioItem item;

    Audioplayer_1589098010_592864ae01$17(Audioplayer_1589098010_592864ae01 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        outer.removeDialog(3);
        outer.resetTrackState();
        outer.trackTitle = item.title;
        // Null info leaves artist, album and year empty instead of keeping earlier values.
        if (info != null) {
            outer.trackArtist = info.artist;
            outer.trackAlbum = info.album;
            outer.trackYear = info.year;
        } else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        outer.trackComment = "";
        outer.trackUrl = item.url;
        outer.updateTrackView();
        // Set after the view is updated and before dialog 2 is shown.
        outer.infoReady = true;
        outer.hideProgress();
        outer.showDialog(2);
    }
}
