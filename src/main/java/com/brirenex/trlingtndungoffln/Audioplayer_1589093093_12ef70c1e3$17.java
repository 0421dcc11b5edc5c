package com.brirenex.trlingtndungoffln;

/**
 * Applies fetched track info for one audio item, then reopens the info dialog.
 */
final class Audioplayer_1589093093_12ef70c1e3$17 implements TrackInfoCallback {

	final AudioItem val$audioItem;
	final AudioplayerActivity this$0;

	Audioplayer_1589093093_12ef70c1e3$17(AudioplayerActivity outer, AudioItem audioItem)
    {
        this$0 = outer;
        val$audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo theTrackInfo)
    {
        this$0.removeDialog(3);
        AudioplayerActivity.stopTrackInfoRequest(this$0);
        // The title and description always come from the audio item, never from the fetched info.
        this$0.infoTitle = val$audioItem.title;
        if(theTrackInfo != null)
        {
        	this$0.infoArtist = theTrackInfo.artist;
        	this$0.infoAlbum = theTrackInfo.album;
        	this$0.infoGenre = theTrackInfo.genre;
        } else
        {
        	// Null info gives empty strings rather than nulls, so readers of these fields need no
        	// null check.
        	this$0.infoArtist = "";
        	this$0.infoAlbum = "";
        	this$0.infoGenre = "";
        }
        this$0.infoComment = "";
        this$0.infoDescription = val$audioItem.description;
        AudioplayerActivity.updateTrackInfo(this$0);
        // Here the flag is set before clearTrackInfoDialog runs. The Runnable variant calls it before
        // filling the fields.
        this$0.trackInfoReady = true;
        AudioplayerActivity.clearTrackInfoDialog(this$0);
        this$0.showDialog(2);
    }
}
