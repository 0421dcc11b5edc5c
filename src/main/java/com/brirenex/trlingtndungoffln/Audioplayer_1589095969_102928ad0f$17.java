/*
 * Fills the activity's track-info fields when track info arrives. It removes dialog 3 and stops
 * the request, then takes the title and description from the item and the artist, album and genre
 * from the info, or empty strings when the info is null. The comment is always cleared, and the
 * activity is marked ready before dialog 2 is shown.
 */
package com.brirenex.trlingtndungoffln;

final class Audioplayer_1589095969_102928ad0f$17 implements TrackInfoCallback {
	final AudioplayerActivity outer;
	final AudioItem item;

	Audioplayer_1589095969_102928ad0f$17(AudioplayerActivity outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.outer.removeDialog(3);

		AudioplayerActivity.stopTrackInfoRequest(this.outer);

		this.outer.infoTitle = this.item.title;

		if (info != null) {
			this.outer.infoArtist = info.artist;
			this.outer.infoAlbum = info.album;
			this.outer.infoGenre = info.genre;
		} else {
			this.outer.infoArtist = "";
			this.outer.infoAlbum = "";
			this.outer.infoGenre = "";
		}

		this.outer.infoComment = "";

		this.outer.infoDescription = this.item.description;

		AudioplayerActivity.updateTrackInfo(this.outer);

		this.outer.trackInfoReady = true;
		AudioplayerActivity.clearTrackInfoDialog(this.outer);

		this.outer.showDialog(2);
	}
}
