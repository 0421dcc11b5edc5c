/*
 * Shows the track-info dialog for one AudioItem with only its title and description, leaving
 * artist, album, genre and comment blank.
 */
package com.brirenex.trlingtndungoffln;

final class Audioplayer_1589093093_12ef70c1e3$18 implements Runnable {

	final AudioItem item;
	final AudioplayerActivity activity;

	Audioplayer_1589093093_12ef70c1e3$18(AudioplayerActivity outer, AudioItem audioItem)
    {
        activity = outer;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        AudioplayerActivity.stopTrackInfoRequest(activity);
        AudioplayerActivity.clearTrackInfoDialog(activity);
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoComment = "";
        activity.infoDescription = item.description;
        // updateTrackInfo runs after every field is written, and trackInfoReady is set only after
        // it.
        AudioplayerActivity.updateTrackInfo(activity);
        activity.trackInfoReady = true;
        activity.showDialog(2);
    }
}
