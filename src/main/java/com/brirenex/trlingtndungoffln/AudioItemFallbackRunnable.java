/*
 * Shows the item's info from the item alone. It first removes dialog 3, stops the pending info
 * request and clears the info dialog. Then it fills title and description from the item, blanks
 * artist, album, genre and comment, refreshes the info, flags it ready and shows dialog 2.
 */
package com.brirenex.trlingtndungoffln;

final class AudioItemFallbackRunnable implements Runnable
{
   final AudioplayerActivity owner;
   final AudioItem item;

   AudioItemFallbackRunnable(
      final AudioplayerActivity owner,
      final AudioItem item)
   {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void run()
   {
      owner.removeDialog(3);
      AudioplayerActivity.stopTrackInfoRequest(owner);
      AudioplayerActivity.clearTrackInfoDialog(owner);
      owner.infoTitle = item.title;
      owner.infoArtist = "";
      owner.infoAlbum = "";
      owner.infoGenre = "";
      owner.infoComment = "";
      owner.infoDescription = item.description;
      AudioplayerActivity.updateTrackInfo(owner);
      owner.trackInfoReady = true;
      owner.showDialog(2);
   }
}
