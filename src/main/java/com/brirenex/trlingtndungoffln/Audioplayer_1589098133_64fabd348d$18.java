/*
 * Handles the case with no track info: closes dialog 3, stops the request, takes title and
 * description from the item with every other info field empty, then marks the info ready and shows
 * dialog 2.
 */
package com.brirenex.trlingtndungoffln;

final class Audioplayer_1589098133_64fabd348d$18 implements Runnable {
private final AudioplayerActivity activity;
private final AudioItem item;

Audioplayer_1589098133_64fabd348d$18(AudioplayerActivity activity,
		AudioItem item) {
	this.activity = activity;
	this.item = item;
}

@Override
public final void run() {
	activity.removeDialog(3);
	AudioplayerActivity.stopTrackInfoRequest(activity);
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
