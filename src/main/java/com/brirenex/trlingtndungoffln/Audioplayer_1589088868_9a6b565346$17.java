/*
 * Fills the activity's track-info fields from a TrackInfo answer for one AudioItem, then shows
 * dialog 2. Title and description come from the item, while artist, album and genre come from the
 * answer, or become empty strings when it is null.
 */
package com.brirenex.trlingtndungoffln;

final class Audioplayer_1589088868_9a6b565346$17
        implements TrackInfoCallback {
	final AudioplayerActivity activity;
	final AudioItem item;

    Audioplayer_1589088868_9a6b565346$17(
		AudioplayerActivity p_activity, AudioItem p_item) {
		activity = p_activity;
		item = p_item;
	}

    // Called with the track info, or with null if there is none.
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);

        AudioplayerActivity.stopTrackInfoRequest(activity);

        activity.infoTitle = item.title;

        if (trackInfo != null) {
            activity.infoArtist = trackInfo.artist;
            activity.infoAlbum = trackInfo.album;
            activity.infoGenre = trackInfo.genre;
        } else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
        }

        // The comment field is cleared whether or not an answer arrived.
        activity.infoComment = "";
        activity.infoDescription = item.description;

        // All fields are set before updateTrackInfo runs, and trackInfoReady turns true only after
        // that refresh.
        AudioplayerActivity.updateTrackInfo(activity);

        activity.trackInfoReady = true;

        AudioplayerActivity.clearTrackInfoDialog(activity);

        activity.showDialog(2);
    }
}
