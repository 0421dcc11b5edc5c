/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.brirenex.trlingtndungoffln;

import android.widget.Toast;

final class Audioplayer_1589098229_e63bd5a571$19 implements Runnable {

    final AudioplayerActivity outer;

    Audioplayer_1589098229_e63bd5a571$19(AudioplayerActivity audioplayer) {
        outer = audioplayer;
    }

    @Override
    public final void run() {
        // removeDialog also drops the kept dialog, so a later showDialog(3) builds it anew.
        outer.removeDialog(3);
        // Dialog 3 is closed first.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
