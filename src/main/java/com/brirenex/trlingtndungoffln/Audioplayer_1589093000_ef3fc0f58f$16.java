package com.brirenex.trlingtndungoffln;

/**
 * Passes each finished download, together with the item captured at construction, to
 * handleDownloadResult.
 */
final class Audioplayer_1589093000_ef3fc0f58f$16 implements Downloader.ResultListener {

	final /* synthetic */ AudioplayerActivity this$0;
	
	final /* synthetic */ AudioItem val$item;
	
	Audioplayer_1589093000_ef3fc0f58f$16(AudioplayerActivity paramAudioplayer_1589093000_ef3fc0f58f, AudioItem paramAudioItem) {
		this.this$0 = paramAudioplayer_1589093000_ef3fc0f58f;
		this.val$item = paramAudioItem;
	}

	@Override
	public final void onResult(TrackResult result) {
		AudioplayerActivity.handleTrackResult(this.this$0, this.val$item, result);			
	}

	@Override
	public final void onError(String subTaskName, int downloadSpeedInKb) {
		// Only the values -3 and -1 change subTaskName. Every other value is ignored.
		if(downloadSpeedInKb == -3 || downloadSpeedInKb == -1) {
			this.this$0.errorMessage = subTaskName;
		}
	}
}
