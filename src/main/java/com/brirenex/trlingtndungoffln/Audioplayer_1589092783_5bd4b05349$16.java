/*
 * Passes a download result for one audio item to the activity's static handleTrackResult, and
 * keeps an error message only for server or connection errors.
 */
package com.brirenex.trlingtndungoffln;

final class Audioplayer_1589092783_5bd4b05349$16 implements Downloader.ResultListener {
    final AudioplayerActivity activity;
    final AudioItem item;
    
    Audioplayer_1589092783_5bd4b05349$16(AudioplayerActivity activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onResult(TrackResult result) {
        // The activity and item captured at construction are handed on unchanged.
        AudioplayerActivity.handleTrackResult(activity, item, result);
    }
    
    @Override
    public final void onError(String error, int code) {
        // only these error codes are kept
        if (code == Downloader.ERROR_SERVER || code == Downloader.ERROR_CONNECTION) activity.errorMessage = error;
    }
    
}
