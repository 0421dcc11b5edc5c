package com.brirenex.trlingtndungoffln;

/**
 * Passes download results on to the player, and stores the text of messages with codes -3 or -1 as
 * downloadError.
 */
final class ItemDownloadListener implements Downloader.ResultListener {
    final Audioplayer_1589092325_185a6f63dd outer;
    final AudioItem item;


    ItemDownloadListener(Audioplayer_1589092325_185a6f63dd audioplayer_1589092325_185a6f63dd, AudioItem audioitem) {
        outer = audioplayer_1589092325_185a6f63dd;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackResult trackresult) {
        Audioplayer_1589092325_185a6f63dd.access$3300(outer, item, trackresult);
    }

    @Override
    public final void onMessage(String s, int i) {
        if (i == -3 || i == -1)
            outer.downloadError = s;
    }
}
