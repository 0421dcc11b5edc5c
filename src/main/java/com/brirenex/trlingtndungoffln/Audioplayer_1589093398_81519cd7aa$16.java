package com.brirenex.trlingtndungoffln;

/**
 * Download listener bound to one activity and one item; the finished result is passed on together
 * with that item.
 */
final class Audioplayer_1589093398_81519cd7aa$16 implements Downloader.DownloadListener {
  final Audioplayer_1589093398_81519cd7aa this$0;
  final AudioItem val$a;

  Audioplayer_1589093398_81519cd7aa$16(Audioplayer_1589093398_81519cd7aa activity, AudioItem item) {
    this$0 = activity;
    val$a = item;
  }
  
  @Override
  public final void onDownloadFinished(DownloadResult result) {
    Audioplayer_1589093398_81519cd7aa.access$3300(this$0, val$a, result);
  }
  
  @Override
  public final void onDownloadStatus(String message, int code) {
    // Only codes -3 and -1 store the message on the activity; other status codes are ignored.
    if (code == -3 || code == -1)
      this$0.downloadErrorMessage = message; 
  }
}
