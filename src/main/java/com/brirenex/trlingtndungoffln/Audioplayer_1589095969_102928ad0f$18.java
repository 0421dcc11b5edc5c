package com.brirenex.trlingtndungoffln;

final class Audioplayer_1589095969_102928ad0f$18 implements Runnable {
	final Audioplayer_1589095969_102928ad0f outer;
	final AudioItem item;

	Audioplayer_1589095969_102928ad0f$18(Audioplayer_1589095969_102928ad0f outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);

		Audioplayer_1589095969_102928ad0f.access$5300(this.outer);

		Audioplayer_1589095969_102928ad0f.access$5500(this.outer);

		this.outer.infoTitle = this.item.title;

		this.outer.infoArtist = "";
		this.outer.infoAlbum = "";
		this.outer.infoGenre = "";
		this.outer.infoComment = "";
		this.outer.infoUrl = this.item.url;

		Audioplayer_1589095969_102928ad0f.access$5100(this.outer);

		this.outer.infoLoaded = true;

		this.outer.showDialog(2);
	}
}
