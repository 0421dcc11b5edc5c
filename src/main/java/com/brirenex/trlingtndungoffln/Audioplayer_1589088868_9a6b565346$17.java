package com.brirenex.trlingtndungoffln;

/**
 * Callback that fills the activity's track fields and shows dialog 2 in place of dialog 3.
 */
final class Audioplayer_1589088868_9a6b565346$17
        implements TrackInfoCallback {
	final Audioplayer_1589088868_9a6b565346 activity;
	final AudioItem item;

    Audioplayer_1589088868_9a6b565346$17(
		Audioplayer_1589088868_9a6b565346 p_activity, AudioItem p_item) {
		activity = p_activity;
		item = p_item;
	}

    // Called with the track info, or with null if there is none.
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		activity.removeDialog(3);

        activity.stopTrackInfoRequest();

        activity.trackTitle = item.title;

        if (trackInfo != null) {
            activity.trackArtist = trackInfo.artist;
            activity.trackAlbum = trackInfo.album;
            activity.trackGenre = trackInfo.genre;
        } else {
            // With no track info, the fields are blanked so values from a previous track are not
            // shown.
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackGenre = "";
        }

        activity.trackComment = "";
        activity.trackFileName = item.fileName;

        activity.updateTrackInfo();

        // The pending flag is set before clearTrackInfoDialog() and showDialog(2) run.
        activity.trackInfoDialogPending = true;

        activity.clearTrackInfoDialog();

        activity.showDialog(2);
    }
}
