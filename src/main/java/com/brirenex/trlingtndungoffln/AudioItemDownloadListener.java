package com.brirenex.trlingtndungoffln;

/**
 * Forwards the download outcome for one item to the owning activity.
 */
final class AudioItemDownloadListener implements Downloader.DownloadListener
{
   final AudioplayerActivity owner;
   final AudioItem item;

   AudioItemDownloadListener(
      final AudioplayerActivity owner,
      final AudioItem item)
   {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onFailure(final String message, final int failureType)
   {
      // Only failure types -3 and -1 record a message. Other failures are ignored here.
      if (failureType == -3 || failureType == -1)
      {
         owner.downloadErrorMessage = message;
      }
   }

   @Override
   public final void onSuccess(final DownloadResult result)
   {
      owner.success(item, result);
   }
}
