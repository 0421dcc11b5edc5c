package com.brirenex.trlingtndungoffln;

final class Audioplayer_1589093478_0edadc620c$17
	implements
		TrackInfoCallback {

	private final Audioplayer_1589093478_0edadc620c owner;

	private final AudioItem item;

	/**
	 * Title and description always come from the item. A null info blanks artist, album and genre.
	 * The fields are applied and flagged ready before the dialog is prepared and shown.
	 */
	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.infoTitle = item.title;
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

		owner.applyTrackInfo();
		owner.trackInfoReady = true;
		owner.prepareInfoDialog();
		owner.showDialog(2);
	}

	Audioplayer_1589093478_0edadc620c$17(final Audioplayer_1589093478_0edadc620c owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
}
