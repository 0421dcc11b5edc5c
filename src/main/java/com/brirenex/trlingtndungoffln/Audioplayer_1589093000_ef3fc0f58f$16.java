/*
 * Forwards a finished download to the activity and records some download error messages on it.
 */
package com.brirenex.trlingtndungoffln;

/**
 * Passes each finished download, together with the item captured at construction, to
 * handleTrackResult.
 */
final class Audioplayer_1589093000_ef3fc0f58f$16 implements Downloader.ResultListener {

	final AudioplayerActivity activity;
	
	final AudioItem item;
	
	Audioplayer_1589093000_ef3fc0f58f$16(AudioplayerActivity paramAudioplayer_1589093000_ef3fc0f58f, AudioItem paramAudioItem) {
		this.activity = paramAudioplayer_1589093000_ef3fc0f58f;
		this.item = paramAudioItem;
	}

	@Override
	public final void onResult(TrackResult result) {
		AudioplayerActivity.handleTrackResult(this.activity, this.item, result);			
	}

	@Override
	public final void onError(String message, int code) {
		// Only server and connection errors set errorMessage; any other code is ignored and leaves
		// any earlier message in place.
		if(code == Downloader.ERROR_SERVER || code == Downloader.ERROR_CONNECTION) {
			this.activity.errorMessage = message;
		}
	}
}
