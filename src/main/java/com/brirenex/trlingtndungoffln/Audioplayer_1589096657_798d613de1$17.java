/*
 * When track info arrives, closes dialog 3, stops the request, fills the activity's info fields
 * and shows dialog 2.
 */
package com.brirenex.trlingtndungoffln;

final class Audioplayer_1589096657_798d613de1$17 implements TrackInfoCallback
{
	final AudioplayerActivity activity;
	final AudioItem item;

	Audioplayer_1589096657_798d613de1$17(AudioplayerActivity activity, AudioItem item)
	{
		this.activity = activity; this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo aTrackInfo)
	{
		activity.removeDialog(3);
		AudioplayerActivity.stopTrackInfoRequest(activity);
		activity.infoTitle = item.title;
		// A null result leaves artist, album and genre empty; title and description always come
		// from the item.
		if (aTrackInfo != null)
		{
			activity.infoArtist = aTrackInfo.artist; activity.infoAlbum = aTrackInfo.album; activity.infoGenre = aTrackInfo.genre;
		}
		else
		{
			activity.infoArtist = ""; activity.infoAlbum = ""; activity.infoGenre = "";
		}
		activity.infoComment = ""; activity.infoDescription = item.description;
		AudioplayerActivity.updateTrackInfo(activity);
		activity.trackInfoReady = true;
		AudioplayerActivity.clearTrackInfoDialog(activity);
		activity.showDialog(2);
	}
}
