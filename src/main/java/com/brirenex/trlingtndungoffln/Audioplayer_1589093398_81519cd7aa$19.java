/*
 * Handles a failed track-info lookup by closing dialog 3 and showing a long toast with the
 * unable_to_get_track_info string.
 */
package com.brirenex.trlingtndungoffln;

import android.widget.Toast;

final class Audioplayer_1589093398_81519cd7aa$19 implements Runnable {
  final AudioplayerActivity activity;

  Audioplayer_1589093398_81519cd7aa$19(AudioplayerActivity activity) {
    this.activity = activity;
  }
  
  @Override
  public final void run() {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
