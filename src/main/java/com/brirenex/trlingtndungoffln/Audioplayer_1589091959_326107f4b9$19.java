/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.brirenex.trlingtndungoffln;

import android.widget.Toast;

final class Audioplayer_1589091959_326107f4b9$19
        implements Runnable
{
    final AudioplayerActivity outer;

    Audioplayer_1589091959_326107f4b9$19(AudioplayerActivity activity)
    {
        outer = activity;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
