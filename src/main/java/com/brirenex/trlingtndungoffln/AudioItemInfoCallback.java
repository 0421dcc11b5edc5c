/*
 * Shows looked-up track info for an item. It removes dialog 3 and stops the request, takes title
 * and description from the item and artist, album and genre from the result, and blanks the
 * comment. Unlike AudioItemFallbackRunnable, it clears the info dialog only after the fields are
 * updated and flagged ready, just before dialog 2 is shown.
 */
package com.brirenex.trlingtndungoffln;

final class AudioItemInfoCallback implements TrackInfoCallback
{
   final AudioplayerActivity owner;
   final AudioItem item;

   AudioItemInfoCallback(
      final AudioplayerActivity owner,
      final AudioItem item)
   {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(final TrackInfo trackInfo)
   {
      owner.removeDialog(3);
      AudioplayerActivity.stopTrackInfoRequest(owner);
      owner.infoTitle = item.title;
      // A null result still leads to the dialog, with empty artist, album and genre.
      if (trackInfo != null)
      {
         owner.infoArtist = trackInfo.artist;
         owner.infoAlbum = trackInfo.album;
         owner.infoGenre = trackInfo.genre;
      }
      else
      {
         owner.infoArtist = "";
         owner.infoAlbum = "";
         owner.infoGenre = "";
      }
      owner.infoComment = "";
      owner.infoDescription = item.description;
      AudioplayerActivity.updateTrackInfo(owner);
      owner.trackInfoReady = true;
      AudioplayerActivity.clearTrackInfoDialog(owner);
      owner.showDialog(2);
   }
}
