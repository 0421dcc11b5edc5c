/*
 * Shows the track-info dialog with only the item's title and description, after stopping the
 * pending request and clearing the old dialog; all the other info fields are set to blank.
 */
package com.brirenex.trlingtndungoffln;

final class Audioplayer_1589093478_0edadc620c$18 implements Runnable {

	private final AudioplayerActivity owner;

	private final AudioItem item;

	@Override
	public final void run() {
		owner.removeDialog(3);
		AudioplayerActivity.stopTrackInfoRequest(owner);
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

	Audioplayer_1589093478_0edadc620c$18(final AudioplayerActivity owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
}
