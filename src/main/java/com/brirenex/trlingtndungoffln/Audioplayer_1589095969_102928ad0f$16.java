/*
 * Receives a downloader's outcome for one item. A result goes to
 * AudioplayerActivity.handleTrackResult together with the activity and the item. An error message
 * is stored on the activity only for server or connection errors, and any other error code is
 * ignored.
 */
package com.brirenex.trlingtndungoffln;

final class Audioplayer_1589095969_102928ad0f$16 implements Downloader.ResultListener {
	final AudioplayerActivity outer;
	final AudioItem item;

	Audioplayer_1589095969_102928ad0f$16(AudioplayerActivity outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResult(TrackResult trackResult) {
		AudioplayerActivity.handleTrackResult(this.outer, this.item, trackResult);
	}

	@Override
	public final void onError(String errorMessage, int resultCode) {
		if (resultCode == Downloader.ERROR_SERVER || resultCode == Downloader.ERROR_CONNECTION) {
			this.outer.errorMessage = errorMessage;
		}
	}
}
