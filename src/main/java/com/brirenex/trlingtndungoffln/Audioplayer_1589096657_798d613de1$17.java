package com.brirenex.trlingtndungoffln;

final class Audioplayer_1589096657_798d613de1$17 implements TrackInfoCallback
{
	final Audioplayer_1589096657_798d613de1 activity;
	final AudioItem item;

	Audioplayer_1589096657_798d613de1$17(Audioplayer_1589096657_798d613de1 activity, AudioItem item)
	{
		this.activity = activity; this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo aTrackInfo)
	{
		// Dialog 3 is removed before the fields are filled in, and dialog 2 is shown only after
		// all of them are set.
		activity.removeDialog(3);
		Audioplayer_1589096657_798d613de1.access$5300(activity);
		activity.itemUrl = item.url;
		// Null track info leaves title, artist and album as empty strings. The comment is always
		// cleared.
		if (aTrackInfo != null)
		{
			activity.trackTitle = aTrackInfo.title; activity.trackArtist = aTrackInfo.artist; activity.trackAlbum = aTrackInfo.album;
		}
		else
		{
			activity.trackTitle = ""; activity.trackArtist = ""; activity.trackAlbum = "";
		}
		activity.trackComment = ""; activity.itemName = item.name;
		Audioplayer_1589096657_798d613de1.access$5100(activity);
		activity.saveOptionsPending = true;
		Audioplayer_1589096657_798d613de1.access$5500(activity);
		activity.showDialog(2);
	}
}
