/*
 * Removes dialog 3 from the activity and shows the unable_to_get_track_info string in a long
 * toast.
 */
package com.brirenex.trlingtndungoffln;

import android.widget.Toast;

final class Audioplayer_1589088868_9a6b565346$19 implements Runnable {
	final AudioplayerActivity activity;

    Audioplayer_1589088868_9a6b565346$19(
	AudioplayerActivity p_activity) {
		activity = p_activity;
	}

    @Override
    public final void run() {
        activity.removeDialog(3);

        Toast.makeText(
        activity, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
