/*
 * Reports a failed track-info lookup to the user for one activity. Because it shows a Toast, it
 * must run on a thread with a Looper, normally the UI thread.
 */
package com.brirenex.trlingtndungoffln;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast.
 */
final class Audioplayer_1589098010_592864ae01$19 implements Runnable {
    final AudioplayerActivity outer;

    Audioplayer_1589098010_592864ae01$19(AudioplayerActivity activity) {
        outer = activity;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
