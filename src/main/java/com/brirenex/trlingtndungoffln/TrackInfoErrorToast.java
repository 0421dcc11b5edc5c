/*
 * Reports on the owner activity that track info could not be fetched; removeDialog discards dialog
 * 3 rather than only hiding it.
 */
package com.brirenex.trlingtndungoffln;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast.
 */
final class TrackInfoErrorToast implements Runnable {
    final AudioplayerActivity owner;

    TrackInfoErrorToast(AudioplayerActivity audioplayer)
    {
        super();
        owner = audioplayer;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
