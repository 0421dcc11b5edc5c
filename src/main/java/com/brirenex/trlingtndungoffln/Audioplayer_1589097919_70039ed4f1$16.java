/*
 * Passes a download result for one audio item to AudioplayerActivity.handleTrackResult. On error
 * it stores the message in the activity, but only for server or connection error codes.
 */
package com.brirenex.trlingtndungoffln;

final class Audioplayer_1589097919_70039ed4f1$16 implements Downloader.ResultListener
{
  final AudioplayerActivity activity;
  final AudioItem item;

  Audioplayer_1589097919_70039ed4f1$16(AudioplayerActivity activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onResult(TrackResult result)
  {
    AudioplayerActivity.handleTrackResult(activity, item, result);
  }

  @Override
  public final void onError(String message, int code)
  {
    if ((code == Downloader.ERROR_SERVER) || (code == Downloader.ERROR_CONNECTION))
    {
      activity.errorMessage = message;
    }
  }
}
