/*
 * Receives the outcome of a track download for one AudioItem and passes it on to the activity that
 * started it.
 */
package com.brirenex.trlingtndungoffln;

final class Audioplayer_1589093093_12ef70c1e3$16 implements Downloader.ResultListener {

	final AudioItem item;
	final AudioplayerActivity activity;

	Audioplayer_1589093093_12ef70c1e3$16(AudioplayerActivity outer, AudioItem audioItem)
    {
        activity = outer;
        item = audioItem;
    }

    @Override
    public final void onError(String message, int errorCode)
    {
        // Only codes -3 and -1 store the message on the activity. Every other error code is
        // ignored.
        if(errorCode == Downloader.ERROR_SERVER)
        {
        	activity.errorMessage = message;
        } else
        if(errorCode == Downloader.ERROR_CONNECTION)
        {
        	activity.errorMessage = message;
        }
    }

    @Override
    public final void onResult(TrackResult downloadResult)
    {
        // The activity's static handler gets both the item and the result, so it knows which track
        // this result belongs to.
        AudioplayerActivity.handleTrackResult(activity, item, downloadResult);
    }
}
