/*
 * Forwards a download result for one audio item to the activity's static handleTrackResult,
 * passing along the activity and item given at construction, and stores the error message only for
 * the server and connection codes.
 */
package com.brirenex.trlingtndungoffln;

final class Audioplayer_1589096556_5182d7dcd1$16 implements Downloader.ResultListener {
    AudioplayerActivity activity;
    private final AudioItem item;

    Audioplayer_1589096556_5182d7dcd1$16(final AudioplayerActivity Audioplayer_1589096556_5182d7dcd1Instance,
            final AudioItem audioItem) {
        super();
        activity = Audioplayer_1589096556_5182d7dcd1Instance;
        item = audioItem;
    }

    @Override
    public void onResult(final TrackResult result) {
        AudioplayerActivity.handleTrackResult(activity, item, result);
    }

    @Override
    public void onError(final String message, final int code) {
        // Only these two codes record the message; any other code is ignored.
        if (code == Downloader.ERROR_SERVER || code == Downloader.ERROR_CONNECTION) {
            activity.errorMessage = message;
        }
    }
}
