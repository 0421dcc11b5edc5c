/*
 * Fills the activity's track info from the AudioItem alone, with artist, album, genre and comment
 * empty, then marks the info ready and shows dialog 2. It matches the track info callback given a
 * null TrackInfo, apart from the order noted below.
 */
package com.brirenex.trlingtndungoffln;

final class Audioplayer_1589098313_c5755446a9$18
	implements Runnable
{
	final AudioItem item;
    final AudioplayerActivity player;
	
    Audioplayer_1589098313_c5755446a9$18(AudioplayerActivity audioplayer, AudioItem audioitem)
	{
        player = audioplayer;item = audioitem;
	}

	@Override
	public final void run()
	{
        player.removeDialog(3);
        AudioplayerActivity.stopTrackInfoRequest(player);
        // Unlike the track info callback, clearTrackInfoDialog runs before the info fields are filled.
        AudioplayerActivity.clearTrackInfoDialog(player);
        player.infoTitle = item.title;
        player.infoArtist = "";
        player.infoAlbum = "";
        player.infoGenre = "";
        player.infoComment = "";
        player.infoDescription = item.description;
        AudioplayerActivity.updateTrackInfo(player);
        player.trackInfoReady = true;
        player.showDialog(2);
	}
}
