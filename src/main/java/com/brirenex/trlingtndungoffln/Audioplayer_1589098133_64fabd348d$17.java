package com.brirenex.trlingtndungoffln;

final class Audioplayer_1589098133_64fabd348d$17 implements
	TrackInfoCallback {
private final Audioplayer_1589098133_64fabd348d activity;
private final AudioItem item;

Audioplayer_1589098133_64fabd348d$17(Audioplayer_1589098133_64fabd348d activity,
		AudioItem item) {
	this.activity = activity;
	this.item = item;
}

@Override
public final void onTrackInfo(TrackInfo trackInfo) {
	// A null trackInfo still opens the details, with artist, album and genre blank. The title and
	// path always come from the item.
	activity.removeDialog(3);
	activity.setLastMedia();
	activity.detailsTitle = item.title;
	if (trackInfo != null) {
		activity.detailsArtist = trackInfo.artist;
		activity.detailsAlbum = trackInfo.album;
		activity.detailsGenre = trackInfo.genre;
	} else {
		activity.detailsArtist = "";
		activity.detailsAlbum = "";
		activity.detailsGenre = "";
	}
	activity.detailsComment = "";
	activity.detailsPath = item.path;
	// All detail fields are set before merge and before dialog 2 is shown.
	activity.merge();
	activity.showingDetails = true;
	activity.runMiniPlayer();
	activity.showDialog(2);
}
}
