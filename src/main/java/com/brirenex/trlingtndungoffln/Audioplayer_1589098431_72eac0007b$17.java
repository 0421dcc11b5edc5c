package com.brirenex.trlingtndungoffln;

final class Audioplayer_1589098431_72eac0007b$17 implements TrackInfoCallback{
	final AudioplayerActivity this$0;
	final AudioItem val$item;

	Audioplayer_1589098431_72eac0007b$17(AudioplayerActivity paramThis, AudioItem paramItem) {
		this.this$0 = paramThis;
		this.val$item = paramItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo paramTrackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		this.this$0.removeDialog(3);
		AudioplayerActivity.stopTrackInfoRequest(this.this$0);
		this.this$0.infoTitle = this.val$item.title;
		if (paramTrackInfo != null) {
			this.this$0.infoArtist = paramTrackInfo.artist;
			this.this$0.infoAlbum = paramTrackInfo.album;
			this.this$0.infoGenre = paramTrackInfo.genre;
		}
		else {
			this.this$0.infoArtist = "";
			this.this$0.infoAlbum = "";
			this.this$0.infoGenre = "";
		}
		this.this$0.infoComment = "";
		// Title and description always come from the item, never from the track info.
		this.this$0.infoDescription = this.val$item.description;
		AudioplayerActivity.updateTrackInfo(this.this$0);
		// Set before clearTrackInfoDialog and showDialog(2) run.
		this.this$0.trackInfoReady = true;
		AudioplayerActivity.clearTrackInfoDialog(this.this$0);
		this.this$0.showDialog(2);
	}
}
