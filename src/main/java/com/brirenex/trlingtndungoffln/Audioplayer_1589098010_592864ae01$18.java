package com.brirenex.trlingtndungoffln;

/**
 * Fallback that shows dialog 2 with only the item's title and URL; the other fields are left
 * empty.
 */
final class Audioplayer_1589098010_592864ae01$18 implements Runnable {
    final Audioplayer_1589098010_592864ae01 outer;

    final AudioItem item;

    Audioplayer_1589098010_592864ae01$18(Audioplayer_1589098010_592864ae01 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.resetTrackState();
        outer.hideProgress();
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackComment = "";
        outer.trackUrl = item.url;
        outer.updateTrackView();
        outer.infoReady = true;
        outer.showDialog(2);
    }
}
