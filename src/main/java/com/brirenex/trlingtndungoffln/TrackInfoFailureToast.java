/*
 * Ends a failed track-info request: dialog 3 goes away and a toast reports the failure. Unlike the
 * other handlers, it neither touches the info fields nor calls stopTrackInfoRequest.
 */
package com.brirenex.trlingtndungoffln;

import android.widget.Toast;

final class TrackInfoFailureToast implements Runnable {
    final AudioplayerActivity owner;

    TrackInfoFailureToast(AudioplayerActivity owner) {
        this.owner = owner;
    }

    /**
     * Removes dialog 3 and shows a long toast in place of dialog 2.
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
    }
}
