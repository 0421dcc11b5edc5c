/*
 * Ends a track-info request for one AudioItem without an answer: it fills the fields from the item
 * alone, leaving artist, album, genre and comment empty, then marks the info ready and shows
 * dialog 2.
 */
package com.brirenex.trlingtndungoffln;

final class Audioplayer_1589088868_9a6b565346$18 implements Runnable {
	final AudioplayerActivity activity;
	final AudioItem item;

    Audioplayer_1589088868_9a6b565346$18(
		AudioplayerActivity p_activity, AudioItem p_item) {
		activity = p_activity;
		item = p_item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);

        AudioplayerActivity.stopTrackInfoRequest(activity);

        // Here clearTrackInfoDialog runs before the fields are set, unlike in the TrackInfo
        // callback.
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
