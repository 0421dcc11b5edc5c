/*
 * Relays a Downloader outcome for one AudioItem back to AudioplayerActivity: a result goes to
 * handleTrackResult with the captured activity and item, and an error only sets the activity's
 * errorMessage for server or connection codes. Nothing is shown to the user from here.
 */
package com.brirenex.trlingtndungoffln;

final class Audioplayer_1589089245_9c785c9cf1$16 implements Downloader.ResultListener
{
    final AudioplayerActivity outer;
    final AudioItem item;

    Audioplayer_1589089245_9c785c9cf1$16(final AudioplayerActivity outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(final TrackResult downloadResult) {
        AudioplayerActivity.handleTrackResult(this.outer, this.item, downloadResult);
    }

    @Override
    public final void onError(final String message, final int code) {
        // Only codes -3 and -1 record the message in errorMessage. Other error codes are ignored
        // here.
        if (code == Downloader.ERROR_SERVER || code == Downloader.ERROR_CONNECTION) {
            this.outer.errorMessage = message;
        }
    }

}
