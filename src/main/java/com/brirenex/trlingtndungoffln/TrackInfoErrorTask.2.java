package com.brirenex.trlingtndungoffln;

import android.widget.Toast;

/**
 * Reports that the track info could not be retrieved.
 */
final class TrackInfoErrorTask implements Runnable {

    final Audioplayer_1589092647_74ae5b9c86 owner;

    TrackInfoErrorTask(Audioplayer_1589092647_74ae5b9c86 owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Dialog 3 is removed on failure as on success, then a long toast reports the error.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
