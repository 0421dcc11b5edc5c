package com.brirenex.trlingtndungoffln;

/**
 * Passes each finished download, together with the item captured at construction, to
 * handleDownloadResult.
 */
final class Audioplayer_1589093000_ef3fc0f58f$16 implements Downloader.DownloadListener {

	final /* synthetic */ Audioplayer_1589093000_ef3fc0f58f this$0;
	
	final /* synthetic */ AudioItem val$item;
	
	Audioplayer_1589093000_ef3fc0f58f$16(Audioplayer_1589093000_ef3fc0f58f paramAudioplayer_1589093000_ef3fc0f58f, AudioItem paramAudioItem) {
		this.this$0 = paramAudioplayer_1589093000_ef3fc0f58f;
		this.val$item = paramAudioItem;
	}

	@Override
	public final void onComplete(DownloadResult result) {
		this.this$0.handleDownloadResult(this.val$item, result);			
	}

	@Override
	public final void onProgress(String subTaskName, int downloadSpeedInKb) {
		// Only the values -3 and -1 change subTaskName. Every other value is ignored.
		if(downloadSpeedInKb == -3 || downloadSpeedInKb == -1) {
			this.this$0.subTaskName = subTaskName;
		}
	}
}
