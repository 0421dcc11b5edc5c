package com.brirenex.trlingtndungoffln;

final class TrackInfoListener implements Downloader.DownloadListener
{
    final Audioplayer_1589093657_d66cd91307 outer;
    final AudioItem item;

    TrackInfoListener(Audioplayer_1589093657_d66cd91307 activity, AudioItem audioitem){
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void onDownloaded(DownloadResult downloadresult)
    {
        // Hands the finished download and this listener's item back to the activity.
        Audioplayer_1589093657_d66cd91307.access$3300(outer, item, downloadresult);
    }

    @Override
    public final void onStatus(String s, int i)
    {
        // Only status codes -3 and -1 are stored as the activity's download message. Any other
        // code is dropped.
        if (i == -3 || i == -1)
            outer.downloadMessage = s;
    }
}
