package com.brirenex.trlingtndungoffln;

import android.widget.Toast;

/**
 * Error path: removes dialog 3 and shows a toast instead of the info dialog.
 */
final class TrackInfoErrorRunnable implements Runnable {

    TrackInfoErrorRunnable(Audioplayer_1589093885_52f55fcf8f outer) {
        this.outer = outer;
    }

    final Audioplayer_1589093885_52f55fcf8f outer;

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
