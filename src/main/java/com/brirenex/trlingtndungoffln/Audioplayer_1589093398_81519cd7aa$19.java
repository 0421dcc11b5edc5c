package com.brirenex.trlingtndungoffln;

import android.widget.Toast;

/**
 * Dismisses the pending dialog and reports failure with a toast; the track-info fields and ready
 * flag stay unchanged.
 */
final class Audioplayer_1589093398_81519cd7aa$19 implements Runnable {
  final AudioplayerActivity this$0;

  Audioplayer_1589093398_81519cd7aa$19(AudioplayerActivity activity) {
    this$0 = activity;
  }
  
  @Override
  public final void run() {
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
