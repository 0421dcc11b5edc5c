/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string, using the
 * activity given at construction as the context.
 */
package com.brirenex.trlingtndungoffln;

import android.widget.Toast;

final class Audioplayer_1589096556_5182d7dcd1$19 implements Runnable {
    AudioplayerActivity activity;

    Audioplayer_1589096556_5182d7dcd1$19(final AudioplayerActivity Audioplayer_1589096556_5182d7dcd1Instance) {
        super();
        activity = Audioplayer_1589096556_5182d7dcd1Instance;
    }

    @Override
    public void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
