package com.brirenex.trlingtndungoffln;

import android.widget.Toast;

/**
 * Error path: removes dialog 3 and shows a toast instead of the info dialog.
 * Removes dialog 3 and shows a toast; trackInfoReady is left unchanged and dialog 2 is not shown.
 */
final class TrackInfoErrorRunnable implements Runnable
{
    final AudioplayerActivity activity;
    
    TrackInfoErrorRunnable(final AudioplayerActivity activity)
    {
        this.activity = activity;
    }

	@Override
	public final void run() {
        // Only dialog 3 is removed here. trackInfoReady and the info fields are left untouched,
        // and dialog 2 is not shown.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
