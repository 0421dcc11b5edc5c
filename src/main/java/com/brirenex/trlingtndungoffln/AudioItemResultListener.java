package com.brirenex.trlingtndungoffln;

/**
 * Passes download results to the owner's static handler together with the item they belong to.
 */
final class AudioItemResultListener implements Downloader.ResultListener {
	final AudioplayerActivity owner;
	final AudioItem item;

	AudioItemResultListener(AudioplayerActivity audioplayer, AudioItem audioitem)
	{
		super();
		owner = audioplayer;
		item = audioitem;
	}

	@Override
	public final void onResult(TrackResult trackResult) {
		AudioplayerActivity.handleTrackResult(owner, item, trackResult);
	}

	/**
	 * Only codes -3 and -1 record the message as the player's last error; other codes are
	 * ignored.
	 */
	@Override
	public final void onError(String status, int statusCode) {
		// Only status codes -3 and -1 are stored as the last download error; all other codes are
		// ignored.
		if (statusCode == Downloader.ERROR_SERVER || statusCode == Downloader.ERROR_CONNECTION) {
			owner.errorMessage = status;
		}
	}
}
