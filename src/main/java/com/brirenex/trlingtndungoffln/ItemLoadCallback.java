package com.brirenex.trlingtndungoffln;

/**
 * Forwards download callbacks for one audio item to the activity.
 */
final class ItemLoadCallback implements Downloader.DownloadListener
{
	final Audioplayer_1589092233_c0228aea1a activity;

    final AudioItem audioItem;
    
    ItemLoadCallback(final Audioplayer_1589092233_c0228aea1a activity,
            final AudioItem audioItem)
    {
    	this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onDownloadComplete(final DownloadResult downloadResult)
    {
        activity.handleDownloadResult(audioItem, downloadResult);
    }
    
	@Override
	public final void onDownloadStatus(final String itemLoadFailedMessage,
                         final int itemLoadFailedCode) {

        // Only failure codes -3 and -1 keep the message.
        if (itemLoadFailedCode == -3 ||
                itemLoadFailedCode == -1)
        {
            // The latest matching message overwrites any earlier one; other codes leave the stored
            // message as it was.
            activity.downloadErrorMessage = itemLoadFailedMessage;
        }
	}
}
