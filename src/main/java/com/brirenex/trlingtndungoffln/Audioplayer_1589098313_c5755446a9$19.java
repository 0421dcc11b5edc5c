/*
 * Removes dialog 3 and shows a long toast with the unable-to-get-track-info text, leaving the
 * activity's info fields and the track info request untouched.
 */
package com.brirenex.trlingtndungoffln;

import android.widget.Toast;

final class Audioplayer_1589098313_c5755446a9$19
	implements Runnable
{
	final AudioplayerActivity player;
    Audioplayer_1589098313_c5755446a9$19(AudioplayerActivity audioplayer)
	{
        player = audioplayer;
	}

	@Override
	public final void run()
	{
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
