package com.brirenex.trlingtndungoffln;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1589092325_185a6f63dd outer;


    TrackInfoErrorRunnable(Audioplayer_1589092325_185a6f63dd audioplayer_1589092325_185a6f63dd) {
        outer = audioplayer_1589092325_185a6f63dd;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
