package com.brirenex.trlingtndungoffln;

/**
 * Download callbacks bound to one audio item.
 */
final class Audioplayer_1589093093_12ef70c1e3$16 implements Downloader.ResultListener {

	final AudioItem val$audioItem;
	final AudioplayerActivity this$0;

	Audioplayer_1589093093_12ef70c1e3$16(AudioplayerActivity outer, AudioItem audioItem)
    {
        this$0 = outer;
        val$audioItem = audioItem;
    }

    @Override
    public final void onError(String extMediaUrl, int errorCode)
    {
        // Only codes -3 and -1 store the URL on the outer object. Every other error code is
        // ignored.
        if(errorCode == -3)
        {
        	this$0.errorMessage = extMediaUrl;
        } else
        if(errorCode == -1)
        {
        	this$0.errorMessage = extMediaUrl;
        }
    }

    @Override
    public final void onResult(TrackResult downloadResult)
    {
        // Passes the item captured when this listener was created, together with the result.
        AudioplayerActivity.handleTrackResult(this$0, val$audioItem, downloadResult);
    }
}
