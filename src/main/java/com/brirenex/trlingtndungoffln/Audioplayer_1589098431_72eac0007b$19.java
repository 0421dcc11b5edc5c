package com.brirenex.trlingtndungoffln;

import android.widget.Toast;

final class Audioplayer_1589098431_72eac0007b$19 implements Runnable {
	final AudioplayerActivity this$0;

	Audioplayer_1589098431_72eac0007b$19(AudioplayerActivity paramThis) {
		this$0 = paramThis;
	}

	@Override
	public final void run() {
		// On failure, the info fields and showingTrackInfo are left untouched.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
