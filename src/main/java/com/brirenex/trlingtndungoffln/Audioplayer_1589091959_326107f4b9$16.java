/*
 * Passes a downloader's outcome for one audio item to the activity: a result goes to
 * handleTrackResult, and some errors are kept as the activity's message.
 */
package com.brirenex.trlingtndungoffln;

final class Audioplayer_1589091959_326107f4b9$16
        implements Downloader.ResultListener
{
    final AudioplayerActivity outer;
    final AudioItem item;

    Audioplayer_1589091959_326107f4b9$16(AudioplayerActivity activity, AudioItem audioitem)
    {
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackResult result)
    {
        AudioplayerActivity.handleTrackResult(outer, item, result);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only server and connection errors are stored in errorMessage; other codes are ignored.
        if (code == Downloader.ERROR_SERVER || code == Downloader.ERROR_CONNECTION)
            outer.errorMessage = message;
    }
}
