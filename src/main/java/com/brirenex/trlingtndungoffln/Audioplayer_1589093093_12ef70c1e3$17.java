/*
 * Fills the activity's track-info fields when a track-info lookup answers for one AudioItem, then
 * shows dialog 2.
 */
package com.brirenex.trlingtndungoffln;

final class Audioplayer_1589093093_12ef70c1e3$17 implements TrackInfoCallback {

	final AudioItem item;
	final AudioplayerActivity activity;

	Audioplayer_1589093093_12ef70c1e3$17(AudioplayerActivity outer, AudioItem audioItem)
    {
        activity = outer;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo theTrackInfo)
    {
        // Dialog 3 is removed and the pending request stopped before any field is written.
        activity.removeDialog(3);
        AudioplayerActivity.stopTrackInfoRequest(activity);
        activity.infoTitle = item.title;
        // A null result still leads to the dialog, with artist, album and genre left blank.
        if(theTrackInfo != null)
        {
        	activity.infoArtist = theTrackInfo.artist;
        	activity.infoAlbum = theTrackInfo.album;
        	activity.infoGenre = theTrackInfo.genre;
        } else
        {
        	activity.infoArtist = "";
        	activity.infoAlbum = "";
        	activity.infoGenre = "";
        }
        // The comment is always blank and the description always comes from the item, not from the
        // lookup.
        activity.infoComment = "";
        activity.infoDescription = item.description;
        AudioplayerActivity.updateTrackInfo(activity);
        // Here the flag is set before clearTrackInfoDialog runs. The Runnable variant calls it before
        // filling the fields.
        activity.trackInfoReady = true;
        AudioplayerActivity.clearTrackInfoDialog(activity);
        activity.showDialog(2);
    }
}
