/*
 * Removes dialog 3 and shows a long toast saying track info couldn't be fetched.
 */
package com.brirenex.trlingtndungoffln;

import android.widget.Toast;

final class Audioplayer_1589093093_12ef70c1e3$19 implements Runnable {

	final AudioplayerActivity activity;

	Audioplayer_1589093093_12ef70c1e3$19(AudioplayerActivity outer)
    {
        activity = outer;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
