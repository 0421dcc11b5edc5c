package com.brirenex.trlingtndungoffln;

/**
 * Hands a finished download for this item to the owner.
 */
final class ItemLoadCallback implements Downloader.DownloadListener {

    final Audioplayer_1589092647_74ae5b9c86 owner;

    final AudioItem item;

    ItemLoadCallback(Audioplayer_1589092647_74ae5b9c86 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onDownloadFinished(DownloadResult result) {
        owner.runItemLoadCallback(item, result);
    }

    @Override
    public final void onProgress(String filename, int percentCompleted) {
        // Only the codes -3 and -1 record the filename as the owner's last download file. Other
        // progress values are ignored.
        if ((percentCompleted == -3) || (percentCompleted == -1)) {
            owner.lastDownloadFile = filename;
        }
    }

}
