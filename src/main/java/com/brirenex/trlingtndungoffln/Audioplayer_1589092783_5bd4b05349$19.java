package com.brirenex.trlingtndungoffln;

import android.widget.Toast;

final class Audioplayer_1589092783_5bd4b05349$19 implements Runnable {
    final AudioplayerActivity this$0;

    Audioplayer_1589092783_5bd4b05349$19(AudioplayerActivity this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
