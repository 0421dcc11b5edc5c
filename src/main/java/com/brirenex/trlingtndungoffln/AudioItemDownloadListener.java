/*
 * Passes download outcomes for one audio item back to the player activity. A track result goes to
 * handleTrackResult along with the item. Only server or connection errors store their message in
 * errorMessage, and other failure types are dropped.
 */
package com.brirenex.trlingtndungoffln;

final class AudioItemDownloadListener implements Downloader.ResultListener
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
   public final void onError(final String message, final int failureType)
   {
      if (failureType == Downloader.ERROR_SERVER || failureType == Downloader.ERROR_CONNECTION)
      {
         owner.errorMessage = message;
      }
   }

   @Override
   public final void onResult(final TrackResult result)
   {
      AudioplayerActivity.handleTrackResult(owner, item, result);
   }
}
