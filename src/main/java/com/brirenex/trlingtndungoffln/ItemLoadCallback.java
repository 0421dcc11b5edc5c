package com.brirenex.trlingtndungoffln;

/**
 * Forwards download callbacks for one audio item to the activity.
 * Hands a finished download for this item to the owner.
 */
final class ItemLoadCallback implements Downloader.ResultListener
{
	final AudioplayerActivity activity;

    final AudioItem audioItem;
    
    ItemLoadCallback(final AudioplayerActivity activity,
            final AudioItem audioItem)
    {
    	this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult(final TrackResult downloadResult)
    {
        AudioplayerActivity.handleTrackResult(activity, audioItem, downloadResult);
    }
    
	@Override
	public final void onError(final String itemLoadFailedMessage,
                         final int itemLoadFailedCode) {

        // Only failure codes -3 and -1 keep the message.
        if (itemLoadFailedCode == Downloader.ERROR_SERVER ||
                itemLoadFailedCode == Downloader.ERROR_CONNECTION)
        {
            // The latest matching message overwrites any earlier one; other codes leave the stored
            // message as it was.
            activity.errorMessage = itemLoadFailedMessage;
        }
	}
}
