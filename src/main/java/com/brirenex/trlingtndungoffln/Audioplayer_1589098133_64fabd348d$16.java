/*
 * Receives a Downloader result for one captured AudioItem: a TrackResult is handed with the
 * activity and item to AudioplayerActivity.handleTrackResult, while an error can only set the
 * activity's errorMessage.
 */
package com.brirenex.trlingtndungoffln;

final class Audioplayer_1589098133_64fabd348d$16 implements
		Downloader.ResultListener {
	private final AudioplayerActivity activity;
	private final AudioItem item;

	Audioplayer_1589098133_64fabd348d$16(AudioplayerActivity activity,
			AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(TrackResult trackResult) {
		AudioplayerActivity.handleTrackResult(activity, item, trackResult);
	}

	@Override
	public final void onError(String message, int code) {
		// Only these two codes keep the message.
		if (code == Downloader.ERROR_SERVER || code == Downloader.ERROR_CONNECTION) {
			activity.errorMessage = message;
		}
	}
}
