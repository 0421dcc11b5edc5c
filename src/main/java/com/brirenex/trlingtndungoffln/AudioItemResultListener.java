package com.brirenex.trlingtndungoffln;

/**
 * Passes download results to the owner's static handler together with the item they belong to.
 */
final class AudioItemResultListener implements Downloader.ResultListener {
	final Audioplayer_1589089156_6ff564787c owner;
	final AudioItem item;

	AudioItemResultListener(Audioplayer_1589089156_6ff564787c audioplayer, AudioItem audioitem)
	{
		super();
		owner = audioplayer;
		item = audioitem;
	}

	@Override
	public final void onResult(TrackResult trackResult) {
		Audioplayer_1589089156_6ff564787c.handleTrackResult(owner, item, trackResult);
	}

	@Override
	public final void onStatus(String status, int statusCode) {
		// Only status codes -3 and -1 are stored as the last download error; all other codes are
		// ignored.
		if (statusCode == -3 || statusCode == -1) {
			owner.lastDownloadError = status;
		}
	}
}
