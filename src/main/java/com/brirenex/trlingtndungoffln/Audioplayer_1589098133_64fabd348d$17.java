/*
 * Fills the activity's info fields when track info arrives, after removing dialog 3 and stopping
 * the request, then marks the info ready and shows dialog 2.
 */
package com.brirenex.trlingtndungoffln;

final class Audioplayer_1589098133_64fabd348d$17 implements
	TrackInfoCallback {
private final AudioplayerActivity activity;
private final AudioItem item;

Audioplayer_1589098133_64fabd348d$17(AudioplayerActivity activity,
		AudioItem item) {
	this.activity = activity;
	this.item = item;
}

@Override
public final void onTrackInfo(TrackInfo trackInfo) {
	activity.removeDialog(3);
	AudioplayerActivity.stopTrackInfoRequest(activity);
	activity.infoTitle = item.title;
	// A null result still opens the dialog, with artist, album and genre left empty.
	if (trackInfo != null) {
		activity.infoArtist = trackInfo.artist;
		activity.infoAlbum = trackInfo.album;
		activity.infoGenre = trackInfo.genre;
	} else {
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoGenre = "";
	}
	activity.infoComment = "";
	activity.infoDescription = item.description;
	AudioplayerActivity.updateTrackInfo(activity);
	activity.trackInfoReady = true;
	AudioplayerActivity.clearTrackInfoDialog(activity);
	activity.showDialog(2);
}
}
