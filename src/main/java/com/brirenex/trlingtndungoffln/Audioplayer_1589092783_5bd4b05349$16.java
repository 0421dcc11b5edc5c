package com.brirenex.trlingtndungoffln;

/**
 * Download callback bound to one item; results go to the player for that item.
 */
final class Audioplayer_1589092783_5bd4b05349$16 implements Downloader.DownloadListener {
    final Audioplayer_1589092783_5bd4b05349 this$0;
    final AudioItem item;
    
    Audioplayer_1589092783_5bd4b05349$16(Audioplayer_1589092783_5bd4b05349 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }
    
    @Override
    public final void onResult(DownloadResult result) {
        Audioplayer_1589092783_5bd4b05349.applyTrackResult(this$0, item, result);
    }
    
    /**
     * Other codes are dropped; a later kept error overwrites the earlier message.
     */
    @Override
    public final void onError(String error, int id) {
        // only these error codes are kept
        if (id == -3 || id == -1) this$0.downloadError = error;
    }
    
}
