/*
 * Callback that receives track info for one item. It closes dialog 3, stops the request and fills
 * the activity's info fields from the item's title and description plus the result. It then
 * refreshes the display, marks the info ready and shows dialog 2.
 */
package com.brirenex.trlingtndungoffln;

final class Audioplayer_1589092485_1877581e8a$17 implements TrackInfoCallback
{

    final AudioplayerActivity outer;
	final AudioItem item;

    Audioplayer_1589092485_1877581e8a$17(AudioplayerActivity activity,
    		AudioItem item)
    {
        this.outer = activity;
    	this.item=item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        outer.removeDialog(3);
        AudioplayerActivity.stopTrackInfoRequest(outer);
        outer.infoTitle = item.title;
        // A null result leaves artist, album and genre empty, so nothing from a previous track
        // carries over.
        if (trackInfo != null)
        {
            outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
            outer.infoGenre = trackInfo.genre;
        }
        else
        {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        outer.infoComment = "";
        outer.infoDescription = item.description;
        AudioplayerActivity.updateTrackInfo(outer);
        outer.trackInfoReady = true;
        AudioplayerActivity.clearTrackInfoDialog(outer);
        outer.showDialog(2);
    }
}
