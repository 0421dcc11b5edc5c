package com.brirenex.trlingtndungoffln;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long toast saying track info could not be obtained, without
 * opening dialog 2.
 */
final class Audioplayer_1589092783_5bd4b05349$19 implements Runnable {
    final AudioplayerActivity activity;

    Audioplayer_1589092783_5bd4b05349$19(AudioplayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
