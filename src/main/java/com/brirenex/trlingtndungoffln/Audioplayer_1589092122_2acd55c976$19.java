package com.brirenex.trlingtndungoffln;

import android.widget.Toast;

final class Audioplayer_1589092122_2acd55c976$19
  implements Runnable
{
  final AudioplayerActivity this$0;

  Audioplayer_1589092122_2acd55c976$19(AudioplayerActivity activity)
  {
    this$0 = activity;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG. No track fields are changed on this path.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
