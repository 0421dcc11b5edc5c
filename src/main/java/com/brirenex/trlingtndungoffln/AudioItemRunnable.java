package com.brirenex.trlingtndungoffln;

final class AudioItemRunnable implements Runnable
{
	final AudioplayerActivity player;
	final AudioItem item;

	AudioItemRunnable(AudioplayerActivity player,
			AudioItem item)
	{
		this.player = player;
		this.item = item;
	}

    /**
     * Same dialog switch without metadata: only title and description are filled. Here
     * clearTrackInfoDialog runs before the fields are set.
     */
    @Override public final void run() {
		player.removeDialog(3);
		AudioplayerActivity.stopTrackInfoRequest(player);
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
