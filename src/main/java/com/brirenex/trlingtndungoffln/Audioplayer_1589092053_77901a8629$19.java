package com.brirenex.trlingtndungoffln;

import android.widget.Toast;

final class Audioplayer_1589092053_77901a8629$19 implements Runnable {
    final AudioplayerActivity outer;
    
    
    @Override
    public final void run() {
        // Closes dialog 3 and shows the toast. The track fields and trackInfoReady are left
        // untouched.
        outer.removeDialog(3);
        Toast.makeText(outer, 
                R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    Audioplayer_1589092053_77901a8629$19(AudioplayerActivity activity) {
        super();
        outer = activity;
    }
}
