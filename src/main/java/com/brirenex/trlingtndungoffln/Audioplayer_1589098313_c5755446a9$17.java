/*
 * Takes the TrackInfo for one AudioItem and fills the activity's info fields: title and
 * description always come from the item, while artist, album and genre come from the TrackInfo or
 * become empty strings when it is null. It first removes dialog 3 and stops the request, and ends
 * by marking info ready and showing dialog 2.
 */
package com.brirenex.trlingtndungoffln;

final class Audioplayer_1589098313_c5755446a9$17
	implements TrackInfoCallback
{
	final AudioItem item;
    final AudioplayerActivity player;

	
	Audioplayer_1589098313_c5755446a9$17(AudioplayerActivity audioplayer, AudioItem audioitem)
	{
        player = audioplayer;item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
        player.removeDialog(3);
        AudioplayerActivity.stopTrackInfoRequest(player);
        player.infoTitle = item.title;
		if(trackinfo != null)
		{
            player.infoArtist = trackinfo.artist;
            player.infoAlbum = trackinfo.album;
            player.infoGenre = trackinfo.genre;
		} else
		{
            player.infoArtist = "";
            player.infoAlbum = "";
            player.infoGenre = "";
		}
        player.infoComment = "";
        player.infoDescription = item.description;
        AudioplayerActivity.updateTrackInfo(player);
        player.trackInfoReady = true;
        AudioplayerActivity.clearTrackInfoDialog(player);
        player.showDialog(2);
	}
}
