/*
 * Fills the activity's info fields from the item alone, with blank artist, album, genre and
 * comment, then marks the info ready and shows dialog 2.
 */
package com.brirenex.trlingtndungoffln;

final class Audioplayer_1589096657_798d613de1$18 implements Runnable
{
	final AudioplayerActivity activity;
	final AudioItem item;

	Audioplayer_1589096657_798d613de1$18(AudioplayerActivity activity, AudioItem item)
	{
		this.activity = activity; this.item = item;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		AudioplayerActivity.stopTrackInfoRequest(activity);
		AudioplayerActivity.clearTrackInfoDialog(activity);
		activity.infoTitle = item.title; activity.infoArtist = ""; activity.infoAlbum = ""; activity.infoGenre = ""; activity.infoComment = "";
		activity.infoDescription = item.description;
		AudioplayerActivity.updateTrackInfo(activity);
		activity.trackInfoReady = true;
		activity.showDialog(2);
	}
}
