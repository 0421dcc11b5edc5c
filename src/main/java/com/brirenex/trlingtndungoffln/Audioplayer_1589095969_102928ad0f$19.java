/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast, without setting
 * any track-info fields or showing dialog 2.
 */
package com.brirenex.trlingtndungoffln;

import android.widget.Toast;

final class Audioplayer_1589095969_102928ad0f$19 implements Runnable {
	final AudioplayerActivity outer;

	Audioplayer_1589095969_102928ad0f$19(AudioplayerActivity outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);

		// Closes dialog 3 first.
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
