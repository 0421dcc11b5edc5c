package com.brirenex.trlingtndungoffln;

import android.widget.Toast;

final class Audioplayer_1589097919_70039ed4f1$19 implements Runnable
{
  final AudioplayerActivity activity;

  Audioplayer_1589097919_70039ed4f1$19(AudioplayerActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    // Dialog 3 is removed first so the toast is shown without
    // it.
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
