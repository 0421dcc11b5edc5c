package com.brirenex.trlingtndungoffln;

/**
 * Passes download results on to the player, and stores the text of messages with codes -3 or -1 as
 * downloadError.
 */
final class ItemDownloadListener implements Downloader.ResultListener {
    final AudioplayerActivity outer;
    final AudioItem item;


    ItemDownloadListener(AudioplayerActivity audioplayer_1589092325_185a6f63dd, AudioItem audioitem) {
        outer = audioplayer_1589092325_185a6f63dd;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackResult trackresult) {
        AudioplayerActivity.handleTrackResult(outer, item, trackresult);
    }

    @Override
    public final void onError(String s, int i) {
        if (i == -3 || i == -1)
            outer.errorMessage = s;
    }
}
