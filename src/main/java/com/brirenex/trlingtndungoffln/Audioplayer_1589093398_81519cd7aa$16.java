package com.brirenex.trlingtndungoffln;

/**
 * Download listener bound to one activity and one item; the finished result is passed on together
 * with that item.
 */
final class Audioplayer_1589093398_81519cd7aa$16 implements Downloader.ResultListener {
  final AudioplayerActivity this$0;
  final AudioItem val$a;

  Audioplayer_1589093398_81519cd7aa$16(AudioplayerActivity activity, AudioItem item) {
    this$0 = activity;
    val$a = item;
  }
  
  @Override
  public final void onResult(TrackResult result) {
    AudioplayerActivity.handleTrackResult(this$0, val$a, result);
  }
  
  @Override
  public final void onError(String message, int code) {
    // Only codes -3 and -1 store the message on the activity; other status codes are ignored.
    if (code == -3 || code == -1)
      this$0.errorMessage = message; 
  }
}
