package com.brirenex.trlingtndungoffln;

final class Audioplayer_1589098431_72eac0007b$18 implements Runnable {
	final AudioplayerActivity this$0;
	final AudioItem val$item;

	Audioplayer_1589098431_72eac0007b$18(AudioplayerActivity paramThis, AudioItem paramItem) {
		this$0 = paramThis;
		val$item = paramItem;
	}

	@Override
	public final void run() {
		// Same display as the track info callback, but with no metadata at all.
		this$0.removeDialog(3);
		AudioplayerActivity.stopTrackInfoRequest(this$0);
		// Here clearTrackInfoDialog runs before the fields are filled and before showingTrackInfo is set.
		AudioplayerActivity.clearTrackInfoDialog(this$0);
		this$0.infoTitle = val$item.title;
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoGenre = "";
		this$0.infoComment = "";
		this$0.infoDescription = val$item.description;
		AudioplayerActivity.updateTrackInfo(this$0);
		this$0.trackInfoReady = true;
		this$0.showDialog(2);
	}
}
