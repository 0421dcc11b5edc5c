/*
 * Runs the same steps as the track-info callback but with no track info, so only the item's title
 * and description are filled and the other fields are set empty. The dialog is cleared before the
 * display update, and dialog 2 is still shown.
 */
package com.brirenex.trlingtndungoffln;

final class Audioplayer_1589092485_1877581e8a$18 implements Runnable
{

	final AudioplayerActivity outer;
    final AudioItem item;

    Audioplayer_1589092485_1877581e8a$18(AudioplayerActivity activity,
    		AudioItem item)
    {
        this.outer = activity;
    	this.item =item;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        AudioplayerActivity.stopTrackInfoRequest(outer);
        AudioplayerActivity.clearTrackInfoDialog(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoDescription = item.description;
        AudioplayerActivity.updateTrackInfo(outer);
        outer.trackInfoReady = true;
        outer.showDialog(2);
    }
}
