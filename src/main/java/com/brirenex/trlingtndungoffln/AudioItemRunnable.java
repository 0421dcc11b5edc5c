package com.brirenex.trlingtndungoffln;

final class AudioItemRunnable implements Runnable
{
	final Audioplayer_1589093570_b988d4549a player;
	final AudioItem item;

	AudioItemRunnable(Audioplayer_1589093570_b988d4549a player,
			AudioItem item)
	{
		this.player = player;
		this.item = item;
	}

    /**
     * Same dialog switch without metadata: only title and URL are filled. Here prepareDialog runs
     * before the fields are set.
     */
    @Override public final void run() {
		player.removeDialog(3);
		player.clearPendingState();
		player.prepareDialog();
        player.infoTitle = item.title;
        player.infoArtist = "";
        player.infoAlbum = "";
        player.infoGenre = "";
        player.infoComment = "";
        player.infoUrl = item.url;
        player.updateTrackFields();
        player.trackInfoReady = true;
        player.showDialog(2);
	}
}
