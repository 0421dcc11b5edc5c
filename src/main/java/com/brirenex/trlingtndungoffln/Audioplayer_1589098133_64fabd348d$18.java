package com.brirenex.trlingtndungoffln;

final class Audioplayer_1589098133_64fabd348d$18 implements Runnable {
private final Audioplayer_1589098133_64fabd348d activity;
private final AudioItem item;

Audioplayer_1589098133_64fabd348d$18(Audioplayer_1589098133_64fabd348d activity,
		AudioItem item) {
	this.activity = activity;
	this.item = item;
}

@Override
public final void run() {
	// Opens the same details as with track info, but only the title and path are filled; every
	// other field is blank.
	activity.removeDialog(3);
	activity.setLastMedia();
	activity.runMiniPlayer();
	activity.detailsTitle = item.title;
	activity.detailsArtist = "";
	activity.detailsAlbum = "";
	activity.detailsGenre = "";
	activity.detailsComment = "";
	activity.detailsPath = item.path;
	activity.merge();
	activity.showingDetails = true;
	activity.showDialog(2);
}
}
