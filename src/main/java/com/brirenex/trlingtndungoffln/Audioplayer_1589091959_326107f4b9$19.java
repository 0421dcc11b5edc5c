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
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
