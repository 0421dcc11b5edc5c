package com.brirenex.trlingtndungoffln;

final class Audioplayer_1589092122_2acd55c976$16
  implements Downloader.ResultListener
{
  final AudioplayerActivity this$0;
  final AudioItem item;

  Audioplayer_1589092122_2acd55c976$16(AudioplayerActivity activity, AudioItem item) {
    this$0 = activity;
    this.item = item;
  }

  @Override
  public final void onResult(TrackResult result)
  {
    AudioplayerActivity.handleTrackResult(this$0, item, result);
  }

  @Override
  public final void onError(String message, int type)
  {
    // Only error types -3 and -1 record the message. All other types are ignored.
    if ((type == -3) || (type == -1))
    {
      this$0.errorMessage = message;
    }
  }
}
