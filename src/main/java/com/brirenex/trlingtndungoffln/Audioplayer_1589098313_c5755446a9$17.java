package com.brirenex.trlingtndungoffln;

/**
 * Track info callback for one item. It always ends by showing dialog 2 with fields refreshed.
 */
final class Audioplayer_1589098313_c5755446a9$17
	implements TrackInfoCallback
{
	final AudioItem item;
    final Audioplayer_1589098313_c5755446a9 player;

	
	Audioplayer_1589098313_c5755446a9$17(Audioplayer_1589098313_c5755446a9 audioplayer, AudioItem audioitem)
	{
        player = audioplayer;item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
        player.removeDialog(3);
        Audioplayer_1589098313_c5755446a9.access$5300(player);
        player.infoTitle = item.title;
		// With no track info, artist, album and genre are blanked rather than left from an earlier
		// item.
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
        // Comment and URL are reset on both paths.
        player.infoComment = "";
        player.infoUrl = item.url;
        Audioplayer_1589098313_c5755446a9.access$5100(player);
        // Set before showDialog(2), so the dialog sees a completed request.
        player.infoRequested = true;
        Audioplayer_1589098313_c5755446a9.access$5500(player);
        player.showDialog(2);
	}
}
