/*
 * Downloader listener tied to one activity and one audio item. Results go to the activity's
 * handleTrackResult together with that item, and only server or connection errors are kept.
 */
package com.brirenex.trlingtndungoffln;

final class Audioplayer_1589098010_592864ae01$16 implements Downloader.ResultListener {
    final AudioplayerActivity outer;

    final AudioItem item;

    Audioplayer_1589098010_592864ae01$16(AudioplayerActivity activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onResult(TrackResult result) {
        AudioplayerActivity.handleTrackResult(outer, item, result);
    }

    @Override
    public final void onError(String err, int errType) {
        // Any other error type leaves errorMessage as it was.
        if (errType == Downloader.ERROR_SERVER || errType == Downloader.ERROR_CONNECTION) {
            outer.errorMessage = err;
        }
    }
}
