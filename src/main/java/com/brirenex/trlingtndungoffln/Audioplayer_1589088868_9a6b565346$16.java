/*
 * Reports one download outcome for the stored AudioItem back to AudioplayerActivity: a result goes
 * to its static handleTrackResult together with the activity and item, while an error only records
 * its message.
 */
package com.brirenex.trlingtndungoffln;

// Download listener for an audio item.
final class Audioplayer_1589088868_9a6b565346$16
        implements Downloader.ResultListener {
	final AudioplayerActivity activity;
	final AudioItem item;

    Audioplayer_1589088868_9a6b565346$16(
		AudioplayerActivity paramAudioplayer, AudioItem paramAudioItem) {
		activity = paramAudioplayer;
		item = paramAudioItem;
	}

    // Success callback.
    @Override
    public final void onResult(TrackResult result) {
        AudioplayerActivity.handleTrackResult(activity, item, result);
	}

    // Failure callback.
    @Override
    public final void onError(String message, int errorCode) {
        // Only server and connection errors set errorMessage; any other code leaves its previous
        // value unchanged.
        switch (errorCode) {
        case Downloader.ERROR_SERVER:
        case Downloader.ERROR_CONNECTION:
            activity.errorMessage = message;
            break;
        }
	}
}
