/*
 * Shows a long toast saying the track info could not be fetched, and leaves trackInfoReady and the
 * info fields untouched.
 */
package com.brirenex.trlingtndungoffln;

import android.widget.Toast;

final class Audioplayer_1589089245_9c785c9cf1$19 implements Runnable
{
    final AudioplayerActivity outer;

    Audioplayer_1589089245_9c785c9cf1$19(final AudioplayerActivity outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        // Dismisses dialog 3.
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
