package com.brirenex.trlingtndungoffln;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a toast; trackInfoReady is left unchanged and dialog 2 is not shown.
 */
final class TrackInfoErrorRunnable implements Runnable
{
    final Audioplayer_1589092233_c0228aea1a activity;
    
    TrackInfoErrorRunnable(final Audioplayer_1589092233_c0228aea1a activity)
    {
        this.activity = activity;
    }

	@Override
	public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
