/*
 * Copies a track-info lookup result for one audio item into the activity's info fields, then marks
 * them ready and shows dialog 2.
 */
package com.brirenex.trlingtndungoffln;

final class TrackInfoLoadCallback implements TrackInfoCallback
{
	final AudioplayerActivity activity;
    final AudioItem audioItem;
    
    TrackInfoLoadCallback(final AudioplayerActivity activity,
            final AudioItem audioItem)
    {
    	this.activity = activity;
        this.audioItem = audioItem;
    }

	@Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        activity.removeDialog(3);
        
        AudioplayerActivity.stopTrackInfoRequest(activity);
        activity.infoTitle = audioItem.title;
        // A null result gives empty artist, album and genre, yet the dialog still opens.
        if(trackInfo != null) {
            activity.infoArtist = trackInfo.artist;
            activity.infoAlbum = trackInfo.album;
            activity.infoGenre = trackInfo.genre;
        }
        
        else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
        }
        
        activity.infoComment = "";
        activity.infoDescription = audioItem.description;
        AudioplayerActivity.updateTrackInfo(activity);
        activity.trackInfoReady = true;
        // Clearing comes after the fields are filled and applied, whereas DialogResetRunnable
        // clears first.
        AudioplayerActivity.clearTrackInfoDialog(activity);
        activity.showDialog(2);
    }
}
