package com.brirenex.trlingtndungoffln;

/**
 * Fallback that shows dialog 2 with only the item's title and file name.
 */
final class Audioplayer_1589088868_9a6b565346$18 implements Runnable {
	final Audioplayer_1589088868_9a6b565346 activity;
	final AudioItem item;

    Audioplayer_1589088868_9a6b565346$18(
		Audioplayer_1589088868_9a6b565346 p_activity, AudioItem p_item) {
		activity = p_activity;
		item = p_item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);

        activity.stopTrackInfoRequest();

        // Here the dialog is cleared before the fields are set, unlike in the TrackInfoCallback.
        activity.clearTrackInfoDialog();

        activity.trackTitle = item.title;
        // The other fields are blanked so values from a previous track are not shown.
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackGenre = "";
        activity.trackComment = "";
        activity.trackFileName = item.fileName;

        activity.updateTrackInfo();

        activity.trackInfoDialogPending = true;

        activity.showDialog(2);
	}
}
