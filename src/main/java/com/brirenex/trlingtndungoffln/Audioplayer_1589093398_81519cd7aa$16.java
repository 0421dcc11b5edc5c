/*
 * Passes a download result for one captured audio item to AudioplayerActivity.handleTrackResult
 * and records only some errors.
 */
package com.brirenex.trlingtndungoffln;

final class Audioplayer_1589093398_81519cd7aa$16 implements Downloader.ResultListener {
  final AudioplayerActivity activity;
  final AudioItem item;

  Audioplayer_1589093398_81519cd7aa$16(AudioplayerActivity activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onResult(TrackResult result) {
    AudioplayerActivity.handleTrackResult(activity, item, result);
  }
  
  @Override
  public final void onError(String message, int code) {
    // Only server or connection errors store the message; any other code leaves errorMessage
    // unchanged.
    if (code == Downloader.ERROR_SERVER || code == Downloader.ERROR_CONNECTION)
      activity.errorMessage = message; 
  }
}
