package com.brirenex.trlingtndungoffln;

/**
 * Download listener for one AudioItem. A finished download goes to the outer player's
 * handleTrackResult.
 */
final class Audioplayer_1589098229_e63bd5a571$16 implements Downloader.Listener {

    final Audioplayer_1589098229_e63bd5a571 outer;
    final AudioItem item;

    Audioplayer_1589098229_e63bd5a571$16(Audioplayer_1589098229_e63bd5a571 outer, AudioItem audioitem) {
        this.outer = outer;
        item = audioitem;
    }

    @Override
    public final void onComplete(DownloadResult downloadresult) {
        Audioplayer_1589098229_e63bd5a571.handleTrackResult(outer, item, downloadresult);
    }

    @Override
    public final void onStatus(String s, int i) {
        // Only codes -3 and -1 keep their message
        if (i == -3 || i == -1) {
            // Any other code leaves the previous message in place.
            outer.lastError = s;
        }
    }
}
