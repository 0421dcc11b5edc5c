package com.brirenex.trlingtndungoffln;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
    final Audioplayer_1589093657_d66cd91307 outer;

    TrackInfoErrorRunnable(Audioplayer_1589093657_d66cd91307 activity){
        outer = activity;
    }

    @Override
    public final void run()
    {
        // Only dialog 3 is removed here. trackInfoLoaded and the info fields are left untouched,
        // and dialog 2 is not shown.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
