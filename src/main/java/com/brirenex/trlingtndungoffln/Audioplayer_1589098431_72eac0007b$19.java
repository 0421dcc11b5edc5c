package com.brirenex.trlingtndungoffln;

import android.widget.Toast;

final class Audioplayer_1589098431_72eac0007b$19 implements Runnable {
	final AudioplayerActivity activity;

	Audioplayer_1589098431_72eac0007b$19(AudioplayerActivity paramThis) {
		activity = paramThis;
	}

	@Override
	public final void run() {
		// On failure, the info fields and trackInfoReady are left untouched.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
