package com.brirenex.trlingtndungoffln;

/**
 * Passes each download result to the activity together with the item this listener was created
 * for.
 */
final class TrackDownloadListener implements Downloader.ResultListener{
    @Override
    public void onResult(TrackResult dr) {
        AudioplayerActivity.handleTrackResult(activity, item, dr);
    }
    private final AudioplayerActivity activity;
    private final AudioItem item;

    TrackDownloadListener(final AudioplayerActivity theCont, final AudioItem theItem) {
        activity = theCont;
        item = theItem;
    }

    @Override
    public void onError(String currentItem, int totalStepsCompleted) {
        // Remember the item reported with step code -3 or -1
        if ((totalStepsCompleted == -3) || 
                (totalStepsCompleted == -1)) {
            // Step counts other than -3 and -1 are ignored.
            activity.errorMessage = currentItem;
        }
    }
}
