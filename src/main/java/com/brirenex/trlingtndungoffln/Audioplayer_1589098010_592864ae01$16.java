package com.brirenex.trlingtndungoffln;

/**
 * Forwards a download result for one item to the activity.
 */
final class Audioplayer_1589098010_592864ae01$16 implements Downloader.DownloadListener {
    final Audioplayer_1589098010_592864ae01 outer;

    final AudioItem item;

    Audioplayer_1589098010_592864ae01$16(Audioplayer_1589098010_592864ae01 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onResult(DownloadResult result) {
        outer.onTrackResult(item, result);
    }

    @Override
    public final void onError(String err, int errType) {
        // Only error types -3 and -1 store a message; any other type is ignored.
        if (errType == -3 || errType == -1) {
            outer.errorMessage = err;
        }
    }
}
