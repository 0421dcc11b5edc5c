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
        this.audioPlayer.removeDialog(3);
        // Removes dialog 3 and shows a toast with duration 1, which is Toast.LENGTH_LONG.
        Toast.makeText(this.audioPlayer, R.string.unable_to_get_track_info, 1).show();
    }
}
