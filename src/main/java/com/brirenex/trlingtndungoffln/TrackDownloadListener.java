package com.brirenex.trlingtndungoffln;

/**
 * Passes each download result to the activity together with the item this listener was created
 * for.
 */
final class TrackDownloadListener implements Downloader.DownloadListener{
    @Override
    public void download(DownloadResult dr) {
        activity.handleDownloadEvent(item, dr);
    }
    private final AudioPlayerActivity activity;
    private final AudioItem item;

    TrackDownloadListener(final AudioPlayerActivity theCont, final AudioItem theItem) {
        activity = theCont;
        item = theItem;
    }

    @Override
    public void step(String currentItem, int totalStepsCompleted) {
        // Remember the item reported with step code -3 or -1
        if ((totalStepsCompleted == -3) || 
                (totalStepsCompleted == -1)) {
            // Step counts other than -3 and -1 are ignored.
            activity.errorString = currentItem;
        }
    }
}
