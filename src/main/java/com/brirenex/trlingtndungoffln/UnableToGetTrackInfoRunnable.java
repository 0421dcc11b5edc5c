/*
 * Closes dialog 3 on the player activity and shows a long toast with the unable_to_get_track_info
 * message.
 */
package com.brirenex.trlingtndungoffln;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable
{
	final AudioplayerActivity player;

	UnableToGetTrackInfoRunnable(AudioplayerActivity player)
	{
		this.player = player;
	}

    @Override public final void run() {
		player.removeDialog(3);
		Toast.makeText(player,R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
