package com.brirenex.trlingtndungoffln;

/**
 * Passes download results on to the player, and stores the text of messages with codes -3 or -1 as
 * errorMessage.
 */
final class ItemDownloadListener implements Downloader.ResultListener {
    final AudioplayerActivity outer;
    final AudioItem item;


    ItemDownloadListener(AudioplayerActivity activity, AudioItem audioitem) {
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackResult trackresult) {
        AudioplayerActivity.handleTrackResult(outer, item, trackresult);
    }

    @Override
    public final void onError(String message, int code) {
        if (code == Downloader.ERROR_SERVER || code == Downloader.ERROR_CONNECTION)
            outer.errorMessage = message;
    }
}
