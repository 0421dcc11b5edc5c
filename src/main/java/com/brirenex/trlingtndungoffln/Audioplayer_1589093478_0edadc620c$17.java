/*
 * Fills the activity's track-info fields when a TrackInfo arrives, clears the pending request and
 * shows dialog 2. The title and description always come from the item, and the artist, album and
 * genre come from info.
 */
package com.brirenex.trlingtndungoffln;

final class Audioplayer_1589093478_0edadc620c$17
	implements
		TrackInfoCallback {

	private final AudioplayerActivity owner;

	private final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		AudioplayerActivity.stopTrackInfoRequest(owner);
		owner.infoTitle = item.title;
		// A null info still shows the dialog, with the artist, album and genre left blank.
		if (info != null) {
			owner.infoArtist = info.artist;
			owner.infoAlbum = info.album;
			owner.infoGenre = info.genre;
		}
		else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoGenre = "";
		}

		owner.infoComment = "";
		owner.infoDescription = item.description;

		AudioplayerActivity.updateTrackInfo(owner);
		// Set after updateTrackInfo, so the flag is raised only once the fields are filled in.
		owner.trackInfoReady = true;
		AudioplayerActivity.clearTrackInfoDialog(owner);
		owner.showDialog(2);
	}

	Audioplayer_1589093478_0edadc620c$17(final AudioplayerActivity owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
}
