/*
 * Shows dialog 2 using only the item's own data. It sets the title and description from the item
 * and blanks the artist, album, genre and comment. Unlike the info callback, it clears the old
 * dialog state before updating the fields rather than after.
 */
package com.brirenex.trlingtndungoffln;

final class Audioplayer_1589095969_102928ad0f$18 implements Runnable {
	final AudioplayerActivity outer;
	final AudioItem item;

	Audioplayer_1589095969_102928ad0f$18(AudioplayerActivity outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);

		AudioplayerActivity.stopTrackInfoRequest(this.outer);

		AudioplayerActivity.clearTrackInfoDialog(this.outer);

		this.outer.infoTitle = this.item.title;

		this.outer.infoArtist = "";
		this.outer.infoAlbum = "";
		this.outer.infoGenre = "";
		this.outer.infoComment = "";
		this.outer.infoDescription = this.item.description;

		AudioplayerActivity.updateTrackInfo(this.outer);

		this.outer.trackInfoReady = true;

		this.outer.showDialog(2);
	}
}
