package com.brirenex.trlingtndungoffln;

/**
 * Bound to one item. Results are forwarded together with that item.
 */
final class Audioplayer_1589098431_72eac0007b$16 implements Downloader.ResultListener {
	final AudioplayerActivity activity;
	final AudioItem item;

	Audioplayer_1589098431_72eac0007b$16(AudioplayerActivity paramThis, AudioItem paramItem) {
		activity = paramThis;
		item = paramItem;
	}

	@Override
	public final void onResult(TrackResult paramTrackResult) {
		AudioplayerActivity.handleTrackResult(activity, item, paramTrackResult);
	}

	@Override
	public final void onError(String message, int resultCode) {
		// remember the message for result codes -3 and -1
		if (resultCode == Downloader.ERROR_SERVER || resultCode == Downloader.ERROR_CONNECTION) {
			// Other codes leave the previously stored message unchanged.
			activity.errorMessage = message;
		}
	}
}
