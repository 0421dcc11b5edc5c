package com.brirenex.trlingtndungoffln;

final class Audioplayer_1589096657_798d613de1$18 implements Runnable
{
	final Audioplayer_1589096657_798d613de1 activity;
	final AudioItem item;

	Audioplayer_1589096657_798d613de1$18(Audioplayer_1589096657_798d613de1 activity, AudioItem item)
	{
		this.activity = activity; this.item = item;
	}

	@Override
	public final void run()
	{
		// Same steps as the track-info callback with no info: dialog 3 is removed, all track
		// fields are cleared, and dialog 2 is shown last.
		activity.removeDialog(3);
		Audioplayer_1589096657_798d613de1.access$5300(activity);
		Audioplayer_1589096657_798d613de1.access$5500(activity);
		activity.itemUrl = item.url; activity.trackTitle = ""; activity.trackArtist = ""; activity.trackAlbum = ""; activity.trackComment = "";
		activity.itemName = item.name;
		Audioplayer_1589096657_798d613de1.access$5100(activity);
		activity.saveOptionsPending = true;
		activity.showDialog(2);
	}
}
