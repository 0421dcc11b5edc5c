/*
 * Closes dialog 3 of an AudioplayerActivity and shows the unable_to_get_track_info text in a long
 * Toast.
 */
package com.brirenex.trlingtndungoffln;

import android.widget.Toast;

final class Audioplayer_1589094152_941d43d722$19 implements Runnable
{
    final AudioplayerActivity audioPlayer;
    
    Audioplayer_1589094152_941d43d722$19(final AudioplayerActivity audioPlayer) {
        this.audioPlayer = audioPlayer;
    }
    
    @Override
    public final void run() {
        // removeDialog drops the managed dialog, so a later showDialog(3) builds it anew.
        this.audioPlayer.removeDialog(3);
        Toast.makeText(this.audioPlayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
