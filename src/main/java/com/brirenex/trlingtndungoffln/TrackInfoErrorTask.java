package com.brirenex.trlingtndungoffln;

import android.widget.Toast;

/**
 * Reports that the track info could not be retrieved.
 * Closes dialog 3 and shows a toast. It neither cancels pending tasks nor opens dialog 2.
 */
final class TrackInfoErrorTask implements Runnable {
    @Override
    public void run() {
        // Dialog 3 is removed on failure as on success, then a long toast reports the error.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();                
    }
    private final AudioplayerActivity activity;

    TrackInfoErrorTask(final AudioplayerActivity theCont) {
        activity = theCont;
    }
}
