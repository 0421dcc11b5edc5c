/*
 * Adapts a Downloader.ResultListener to AudioplayerActivity: each result goes with the stored
 * AudioItem to handleTrackResult, and server or connection errors leave their message in the
 * activity's errorMessage field.
 */
package com.brirenex.trlingtndungoffln;

final class TrackDownloadListener implements Downloader.ResultListener{
    @Override
    public void onResult(TrackResult dr) {
        // The activity and item are passed in because handleTrackResult is a static method.
        AudioplayerActivity.handleTrackResult(activity, item, dr);
    }
    private final AudioplayerActivity activity;
    private final AudioItem item;

    TrackDownloadListener(final AudioplayerActivity theCont, final AudioItem theItem) {
        activity = theCont;
        item = theItem;
    }

    @Override
    public void onError(String message, int code) {
        // Remember the message reported with code -3 or -1
        if ((code == Downloader.ERROR_SERVER) || 
                (code == Downloader.ERROR_CONNECTION)) {
            // Codes other than -3 and -1 are ignored.
            activity.errorMessage = message;
        }
    }
}
