/*
 * Fallback that shows track info without a lookup result. It closes dialog 3 and stops the
 * request, then fills the info fields from the item's title and description, with empty strings
 * for the rest. Finally it marks the info ready and shows dialog 2.
 */
package com.brirenex.trlingtndungoffln;

final class Audioplayer_1589098431_72eac0007b$18 implements Runnable {
	final AudioplayerActivity activity;
	final AudioItem item;

	Audioplayer_1589098431_72eac0007b$18(AudioplayerActivity paramThis, AudioItem paramItem) {
		activity = paramThis;
		item = paramItem;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		AudioplayerActivity.stopTrackInfoRequest(activity);
		// Here clearTrackInfoDialog runs before the fields are filled and before trackInfoReady is set.
		AudioplayerActivity.clearTrackInfoDialog(activity);
		activity.infoTitle = item.title;
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoGenre = "";
		activity.infoComment = "";
		activity.infoDescription = item.description;
		AudioplayerActivity.updateTrackInfo(activity);
		activity.trackInfoReady = true;
		activity.showDialog(2);
	}
}
