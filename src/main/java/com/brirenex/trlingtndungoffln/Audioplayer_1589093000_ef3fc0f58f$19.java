/*
 * Removes dialog 3, the wait spinner, from the activity and shows a long toast saying the track
 * info could not be fetched.
 */
package com.brirenex.trlingtndungoffln;

import android.widget.Toast;

final class Audioplayer_1589093000_ef3fc0f58f$19 implements Runnable {

	final AudioplayerActivity activity;
	
	Audioplayer_1589093000_ef3fc0f58f$19(AudioplayerActivity paramAudioplayer_1589093000_ef3fc0f58f) {
		this.activity = paramAudioplayer_1589093000_ef3fc0f58f;
	}

	@Override
	public final void run() {
		// Remove the wait spinner
		this.activity.removeDialog(3);
					
		// Inform user
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
