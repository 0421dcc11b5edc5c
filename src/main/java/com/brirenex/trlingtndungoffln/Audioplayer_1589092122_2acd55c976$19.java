/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched, leaving
 * trackInfoReady as it was.
 */
package com.brirenex.trlingtndungoffln;

import android.widget.Toast;

final class Audioplayer_1589092122_2acd55c976$19
  implements Runnable
{
  final AudioplayerActivity activity;

  Audioplayer_1589092122_2acd55c976$19(AudioplayerActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    // No track fields are changed on this path.
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
