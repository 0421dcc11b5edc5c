package com.brirenex.trlingtndungoffln;

final class Audioplayer_1589093478_0edadc620c$18 implements Runnable {

	private final Audioplayer_1589093478_0edadc620c owner;

	private final AudioItem item;

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.prepareInfoDialog();
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoGenre = "";
		owner.infoComment = "";
		owner.infoDescription = item.description;

		owner.applyTrackInfo();
		owner.trackInfoReady = true;
		owner.showDialog(2);
	}

	Audioplayer_1589093478_0edadc620c$18(final Audioplayer_1589093478_0edadc620c owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
}
