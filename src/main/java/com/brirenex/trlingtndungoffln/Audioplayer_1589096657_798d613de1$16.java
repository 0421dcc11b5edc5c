package com.brirenex.trlingtndungoffln;

final class Audioplayer_1589096657_798d613de1$16 implements Downloader.DownloadListener
{
	final Audioplayer_1589096657_798d613de1 activity;
	final AudioItem item;

	Audioplayer_1589096657_798d613de1$16(Audioplayer_1589096657_798d613de1 activity, AudioItem item)
	{
		this.activity = activity; this.item = item;
	}

	@Override
	public final void onDownloadFinished(DownloadResult aDownloadResult)
	{
		// Passes the finished result on together with the item captured at construction.
		Audioplayer_1589096657_798d613de1.access$3300(activity, item, aDownloadResult);
	}

	@Override
	public final void onStatusMessage(String aMsg, int aType)
	{
		// Only message types -3 and -1 are stored. Any other type is dropped.
		if (aType == -3 || aType == -1)
		{
			activity.downloadStatusMessage = aMsg;
		}
	}
}
