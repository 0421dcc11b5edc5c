package com.brirenex.trlingtndungoffln;

/**
 * Forwards results for its item to the outer player and records the error message for some errors.
 */
final class TrackResultListener implements Downloader.ResultListener {

    TrackResultListener(AudioplayerActivity outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    final AudioplayerActivity outer;
    final AudioItem item;

    @Override
    public final void onResult(TrackResult result) {
        AudioplayerActivity.handleTrackResult(outer, item, result);
    }

    @Override
    public final void onError(String message, int errorType) {

        // Only error types -3 and -1 record the message. Other error types are ignored.
        if ( errorType == Downloader.ERROR_SERVER ||
                errorType == Downloader.ERROR_CONNECTION
        ) {
            outer.errorMessage = message;
        }
    }
}
