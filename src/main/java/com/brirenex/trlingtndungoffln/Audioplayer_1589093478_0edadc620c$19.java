/*
 * Dismisses dialog 3 and shows a long toast saying that the track info could not be fetched.
 */
package com.brirenex.trlingtndungoffln;

import android.widget.Toast;

final class Audioplayer_1589093478_0edadc620c$19 implements Runnable {

	private final AudioplayerActivity owner;

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Audioplayer_1589093478_0edadc620c$19(final AudioplayerActivity owner) {
		this.owner = owner;
	}
}
