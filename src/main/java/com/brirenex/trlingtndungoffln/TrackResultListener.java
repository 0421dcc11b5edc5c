package com.brirenex.trlingtndungoffln;

/**
 * Forwards results for its item to the outer player and records the enclosure URL for some errors.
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
    public final void onError(String enclosureUrl, int errorType) {

        // Only error types -3 and -1 record the failed URL. Other error types are ignored.
        if ( errorType == -3 ||
                errorType == -1
        ) {
            outer.errorMessage = enclosureUrl;
        }
    }
}
