package com.brirenex.trlingtndungoffln;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast. It neither cancels pending tasks nor opens dialog 2.
 */
final class TrackInfoErrorTask implements Runnable {
    @Override
    public void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();                
    }
    private final AudioPlayerActivity activity;

    TrackInfoErrorTask(final AudioPlayerActivity theCont) {
        activity = theCont;
    }
}
