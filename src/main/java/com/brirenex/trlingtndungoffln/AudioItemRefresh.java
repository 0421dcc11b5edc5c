package com.brirenex.trlingtndungoffln;

/**
 * Shows the info dialog for an item with only its title and description, leaving the other fields
 * empty.
 */
final class AudioItemRefresh implements Runnable {
	final AudioplayerActivity owner;
	final AudioItem item;

	AudioItemRefresh(AudioplayerActivity audioplayer, AudioItem audioitem)
	{
		super();
		owner = audioplayer;
		item = audioitem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		AudioplayerActivity.stopTrackInfoRequest(owner);
		// Unlike the info listener, this prepares the dialog before the fields are filled.
		AudioplayerActivity.clearTrackInfoDialog(owner);
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoGenre = "";
		owner.infoComment = "";
		owner.infoDescription = item.description;
		AudioplayerActivity.updateTrackInfo(owner);
		owner.trackInfoReady = true;
		owner.showDialog(2);
	}
}
