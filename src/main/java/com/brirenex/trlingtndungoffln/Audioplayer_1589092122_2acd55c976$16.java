/*
 * Download listener tied to one activity and item: results go to the activity's handler, and an
 * error message is kept only for server or connection errors, other types being ignored.
 */
package com.brirenex.trlingtndungoffln;

final class Audioplayer_1589092122_2acd55c976$16
  implements Downloader.ResultListener
{
  final AudioplayerActivity activity;
  final AudioItem item;

  Audioplayer_1589092122_2acd55c976$16(AudioplayerActivity activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onResult(TrackResult result)
  {
    AudioplayerActivity.handleTrackResult(activity, item, result);
  }

  @Override
  public final void onError(String message, int type)
  {
    if ((type == Downloader.ERROR_SERVER) || (type == Downloader.ERROR_CONNECTION))
    {
      activity.errorMessage = message;
    }
  }
}
