/*
 * Removes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.brirenex.trlingtndungoffln;

import android.widget.Toast;

final class Audioplayer_1589093258_c5a2611798$19
	implements Runnable
{

	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final AudioplayerActivity outer;

	Audioplayer_1589093258_c5a2611798$19(AudioplayerActivity activity)
	{
		outer = activity;
	}
}
