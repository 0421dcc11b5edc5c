package com.brirenex.trlingtndungoffln;

/**
 * Bound to one item. Results are forwarded together with that item.
 */
final class Audioplayer_1589098431_72eac0007b$16 implements Downloader.ResultListener {
	final AudioplayerActivity this$0;
	final AudioItem val$item;

	Audioplayer_1589098431_72eac0007b$16(AudioplayerActivity paramThis, AudioItem paramItem) {
		this$0 = paramThis;
		val$item = paramItem;
	}

	@Override
	public final void onResult(TrackResult paramTrackResult) {
		AudioplayerActivity.handleTrackResult(this$0, val$item, paramTrackResult);
	}

	@Override
	public final void onError(String path, int resultCode) {
		// remember the path for result codes -3 and -1
		if (resultCode == -3 || resultCode == -1) {
			// Other codes leave the previously stored path unchanged.
			this$0.errorMessage = path;
		}
	}
}
