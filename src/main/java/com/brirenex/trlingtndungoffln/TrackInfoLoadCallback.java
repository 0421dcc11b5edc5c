package com.brirenex.trlingtndungoffln;

/**
 * Fills the activity's info fields for one item once track info arrives.
 */
final class TrackInfoLoadCallback implements TrackInfoCallback
{
	final Audioplayer_1589092233_c0228aea1a activity;
    final AudioItem audioItem;
    
    TrackInfoLoadCallback(final Audioplayer_1589092233_c0228aea1a activity,
            final AudioItem audioItem)
    {
    	this.activity = activity;
        this.audioItem = audioItem;
    }

	@Override
    public final void onTrackInfoLoaded(final TrackInfo trackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        activity.removeDialog(3);
        
        activity.dismissProgress();
        activity.infoTitle = audioItem.title;
        if(trackInfo != null) {
            activity.infoArtist = trackInfo.artist;
            activity.infoAlbum = trackInfo.album;
            activity.infoGenre = trackInfo.genre;
        }
        
        else {
            // Without track info, artist, album and genre are blanked; the title and description
            // still come from the item.
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
        }
        
        activity.infoComment = "";
        activity.infoDescription = audioItem.description;
        activity.updateInfoViews();
        activity.trackInfoReady = true;
        activity.refreshControls();
        activity.showDialog(2);
    }
}
