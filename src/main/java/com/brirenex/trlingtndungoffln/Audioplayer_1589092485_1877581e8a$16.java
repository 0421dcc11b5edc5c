/*
 * Listener for one download that holds the activity and the audio item. A result is passed to
 * handleTrackResult together with both of them, while an error only stores its message on the
 * activity, and only for server or connection failures.
 */
package com.brirenex.trlingtndungoffln;

final class Audioplayer_1589092485_1877581e8a$16 implements Downloader.ResultListener
{
    final AudioplayerActivity outer;
	final AudioItem item;

    Audioplayer_1589092485_1877581e8a$16(AudioplayerActivity activity,
    		AudioItem item)
    {
        this.outer = activity;
    	this.item = item;
    }

    @Override
    public final void onResult(TrackResult trackResult)
    {
        AudioplayerActivity.handleTrackResult(outer, item, trackResult);
    }

    @Override
    public final void onError(String failure, int code)
    {
        // Only the codes -3 and -1 keep the message
        if (code == Downloader.ERROR_SERVER || code == Downloader.ERROR_CONNECTION)
        {
            outer.errorMessage = failure;
        }
    }
}
