/*
 * Listens for the download result of one audio item. A result is handed, together with the item,
 * to the activity's static handleTrackResult. An error message is kept on the activity only for
 * server or connection codes.
 */
package com.brirenex.trlingtndungoffln;

final class Audioplayer_1589098229_e63bd5a571$16 implements Downloader.ResultListener {

    final AudioplayerActivity outer;
    final AudioItem item;

    Audioplayer_1589098229_e63bd5a571$16(AudioplayerActivity outer, AudioItem audioitem) {
        this.outer = outer;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackResult downloadresult) {
        AudioplayerActivity.handleTrackResult(outer, item, downloadresult);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 keep their message
        if (code == Downloader.ERROR_SERVER || code == Downloader.ERROR_CONNECTION) {
            // Any other error code leaves errorMessage as it was.
            outer.errorMessage = message;
        }
    }
}
