/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.brirenex.trlingtndungoffln;

import android.widget.Toast;

final class Audioplayer_1589096657_798d613de1$19 implements Runnable
{
	final AudioplayerActivity activity;

	Audioplayer_1589096657_798d613de1$19(AudioplayerActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
