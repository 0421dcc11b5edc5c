package com.brirenex.trlingtndungoffln;

import android.widget.Toast;

final class Audioplayer_1589092887_701ddbfcba$19
  implements Runnable
{
  final AudioplayerActivity owner;

  Audioplayer_1589092887_701ddbfcba$19(AudioplayerActivity paramAudioplayer_1589092887_701ddbfcba)
  {
    this.owner = paramAudioplayer_1589092887_701ddbfcba;
  }
  
  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    // Dialog 3 is removed first so it does not stay open behind
    // the message.
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
