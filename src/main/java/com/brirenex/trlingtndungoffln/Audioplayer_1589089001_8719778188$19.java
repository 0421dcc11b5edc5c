/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info string as a long toast,
 * leaving every info field unchanged.
 */
package com.brirenex.trlingtndungoffln;

import android.widget.Toast;

final class Audioplayer_1589089001_8719778188$19 implements Runnable {
    final AudioplayerActivity player;

    Audioplayer_1589089001_8719778188$19(AudioplayerActivity audioplayer) {
        this.player = audioplayer;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
