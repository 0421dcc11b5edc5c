/*
 * Receives the download outcome for one audio item on behalf of the activity. A result goes to the
 * activity's static track-result handler with the captured item, while an error may store its
 * message on the activity.
 */
package com.brirenex.trlingtndungoffln;

final class Audioplayer_1589092053_77901a8629$16 implements Downloader.ResultListener {
    final AudioplayerActivity outer;
    final AudioItem item;
    @Override
    public final void onResult(TrackResult result) {
        // The activity and item come from fields set in the constructor.
        AudioplayerActivity.handleTrackResult(outer, item, result);
    }
    @Override
    public final void onError(String message, int resultCode) {
        // Only codes -3 and -1 record the message. Any other code leaves
        // errorMessage unchanged.
        if (resultCode == Downloader.ERROR_SERVER || resultCode == Downloader.ERROR_CONNECTION) {
            outer.errorMessage = message;
        }
    }
    Audioplayer_1589092053_77901a8629$16(AudioplayerActivity activity, AudioItem audioItem) {
        super();
        outer = activity;
        item = audioItem;
    }
}
