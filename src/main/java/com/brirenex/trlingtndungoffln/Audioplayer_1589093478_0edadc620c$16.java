/*
 * Receives a Downloader result for one AudioItem and passes the result to
 * AudioplayerActivity.handleTrackResult.
 */
package com.brirenex.trlingtndungoffln;

final class Audioplayer_1589093478_0edadc620c$16
	implements
		Downloader.ResultListener {

	private final AudioplayerActivity owner;

	private final AudioItem item;

	@Override
	public final void onResult(TrackResult result) {
		AudioplayerActivity.handleTrackResult(owner, item, result);
	}

	@Override
	public final void onError(String errorKey, int responseCode) {
		// Only these two error codes record errorKey on the activity; other codes are ignored.
		if (responseCode == Downloader.ERROR_SERVER
				|| responseCode == Downloader.ERROR_CONNECTION) {
			owner.errorMessage = errorKey;
		}
	}

	Audioplayer_1589093478_0edadc620c$16(final AudioplayerActivity owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
}
