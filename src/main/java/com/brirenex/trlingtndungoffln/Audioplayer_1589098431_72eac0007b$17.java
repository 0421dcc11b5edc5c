/*
 * Handles the result of a track-info request for one item: it closes dialog 3, stops the request
 * and fills the activity's info fields. Title and description come from the item; artist, album
 * and genre come from the result, or are set to empty strings when the result is null. It then
 * refreshes the info and shows dialog 2.
 */
package com.brirenex.trlingtndungoffln;

final class Audioplayer_1589098431_72eac0007b$17 implements TrackInfoCallback{
	final AudioplayerActivity activity;
	final AudioItem item;

	Audioplayer_1589098431_72eac0007b$17(AudioplayerActivity paramThis, AudioItem paramItem) {
		this.activity = paramThis;
		this.item = paramItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo paramTrackInfo) {
		this.activity.removeDialog(3);
		AudioplayerActivity.stopTrackInfoRequest(this.activity);
		this.activity.infoTitle = this.item.title;
		if (paramTrackInfo != null) {
			this.activity.infoArtist = paramTrackInfo.artist;
			this.activity.infoAlbum = paramTrackInfo.album;
			this.activity.infoGenre = paramTrackInfo.genre;
		}
		else {
			this.activity.infoArtist = "";
			this.activity.infoAlbum = "";
			this.activity.infoGenre = "";
		}
		// No comment comes from the result, so this field is always cleared.
		this.activity.infoComment = "";
		this.activity.infoDescription = this.item.description;
		AudioplayerActivity.updateTrackInfo(this.activity);
		// Set before clearTrackInfoDialog and showDialog(2) run.
		this.activity.trackInfoReady = true;
		AudioplayerActivity.clearTrackInfoDialog(this.activity);
		this.activity.showDialog(2);
	}
}
