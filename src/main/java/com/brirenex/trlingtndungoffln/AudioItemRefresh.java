package com.brirenex.trlingtndungoffln;

/**
 * Shows the info dialog for an item with only its title and location, leaving the other fields
 * empty.
 */
final class AudioItemRefresh implements Runnable {
	final Audioplayer_1589089156_6ff564787c owner;
	final AudioItem item;

	AudioItemRefresh(Audioplayer_1589089156_6ff564787c audioplayer, AudioItem audioitem)
	{
		super();
		owner = audioplayer;
		item = audioitem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audioplayer_1589089156_6ff564787c.finishTrackInfoRequest(owner);
		// Unlike the info listener, this prepares the dialog before the fields are filled.
		Audioplayer_1589089156_6ff564787c.prepareTrackInfoDialog(owner);
		owner.infoItemTitle = item.title;
		owner.infoTitle = "";
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoComment = "";
		owner.infoItemLocation = item.location;
		Audioplayer_1589089156_6ff564787c.updateTrackInfo(owner);
		owner.trackInfoShown = true;
		owner.showDialog(2);
	}
}
