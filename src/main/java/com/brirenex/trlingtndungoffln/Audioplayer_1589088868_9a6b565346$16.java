package com.brirenex.trlingtndungoffln;

// Download listener for an audio item.
final class Audioplayer_1589088868_9a6b565346$16
        implements Downloader.DownloadListener {
	/**
	 * The activity that receives the download outcome for this item.
	 */
	final Audioplayer_1589088868_9a6b565346 activity;
	final AudioItem item;

    Audioplayer_1589088868_9a6b565346$16(
		Audioplayer_1589088868_9a6b565346 paramAudioplayer, AudioItem paramAudioItem) {
		activity = paramAudioplayer;
		item = paramAudioItem;
	}

    // Success callback.
    @Override
    public final void onDownloadComplete(DownloadResult result) {
        // The result is passed on together with the item this listener was created for.
        activity.handleDownloadResult(item, result);
	}

    // Failure callback.
    @Override
    public final void onDownloadFailed(String message, int errorCode) {
        // Only codes -3 and -1 store the message. Other codes are ignored here.
        switch (errorCode) {
        case -3:
        case -1:
            activity.downloadError = message;
            break;
        }
	}
}
