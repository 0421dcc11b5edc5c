package com.brirenex.trlingtndungoffln;

final class AudioItemTrackInfoCallback implements TrackInfoCallback
{
	final AudioplayerActivity player;
	final AudioItem item;

	AudioItemTrackInfoCallback(AudioplayerActivity player,
			AudioItem item)
	{
		this.player = player;
		this.item = item;
	}

    /**
     * Replaces dialog 3 with dialog 2, showing the item's title and description. A null trackInfo
     * blanks artist, album and genre so no values from an earlier track remain.
     */
    @Override public final void onTrackInfo(TrackInfo trackInfo) {
		player.removeDialog(3);
		AudioplayerActivity.stopTrackInfoRequest(player);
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
        player.infoDescription = item.description;
        AudioplayerActivity.updateTrackInfo(player);
        player.trackInfoReady = true;
        AudioplayerActivity.clearTrackInfoDialog(player);
        player.showDialog(2);
	}
}
