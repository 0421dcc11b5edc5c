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
      owner.finishTrackInfoRequest();
      owner.prepareAboutDialog();
      owner.infoTitle = item.title;
      owner.infoArtist = "";
      owner.infoAlbum = "";
      owner.infoGenre = "";
      owner.infoExtra = "";
      owner.infoDescription = item.description;
      owner.applyTrackInfo();
      owner.infoReady = true;
      owner.showDialog(2);
   }
}
