package com.brirenex.trlingtndungoffln;

/**
 * Download callbacks bound to one audio item.
 */
final class Audioplayer_1589093093_12ef70c1e3$16 implements Downloader.OnDownloadListener {

	final AudioItem val$audioItem;
	final Audioplayer_1589093093_12ef70c1e3 this$0;

	Audioplayer_1589093093_12ef70c1e3$16(Audioplayer_1589093093_12ef70c1e3 outer, AudioItem audioItem)
    {
        this$0 = outer;
        val$audioItem = audioItem;
    }

    @Override
    public final void onDownloadError(String extMediaUrl, int errorCode)
    {
        // Only codes -3 and -1 store the URL on the outer object. Every other error code is
        // ignored.
        if(errorCode == -3)
        {
        	this$0.externalMediaUrl = extMediaUrl;
        } else
        if(errorCode == -1)
        {
        	this$0.externalMediaUrl = extMediaUrl;
        }
    }

    @Override
    public final void onDownloadFinished(DownloadResult downloadResult)
    {
        // Passes the item captured when this listener was created, together with the result.
        Audioplayer_1589093093_12ef70c1e3.access$3300(this$0, val$audioItem, downloadResult);
    }
}
