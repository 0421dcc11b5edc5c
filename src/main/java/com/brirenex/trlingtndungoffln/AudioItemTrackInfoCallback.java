package com.brirenex.trlingtndungoffln;

final class AudioItemTrackInfoCallback implements TrackInfoCallback
{
	final Audioplayer_1589093570_b988d4549a player;
	final AudioItem item;

	AudioItemTrackInfoCallback(Audioplayer_1589093570_b988d4549a player,
			AudioItem item)
	{
		this.player = player;
		this.item = item;
	}

    /**
     * Replaces dialog 3 with dialog 2, showing the item's title and URL. A null trackInfo blanks
     * artist, album and genre so no values from an earlier track remain.
     */
    @Override public final void onTrackInfo(TrackInfo trackInfo) {
		player.removeDialog(3);
		player.clearPendingState();
		player.infoTitle = item.title;
		if (trackInfo != null) {
            player.infoArtist = trackInfo.artist;
            player.infoAlbum = trackInfo.album;
            player.infoGenre = trackInfo.genre;
		} else {
            player.infoArtist = "";
            player.infoAlbum = "";
            player.infoGenre = "";
        }
        player.infoComment = "";
        player.infoUrl = item.url;
        player.updateTrackFields();
        player.trackInfoReady = true;
        player.prepareDialog();
        player.showDialog(2);
	}
}
