/*
 * Relays a download's result to AudioplayerActivity and records only server or connection error
 * messages.
 */
package com.brirenex.trlingtndungoffln;

final class Audioplayer_1589096657_798d613de1$16 implements Downloader.ResultListener
{
	final AudioplayerActivity activity;
	final AudioItem item;

	Audioplayer_1589096657_798d613de1$16(AudioplayerActivity activity, AudioItem item)
	{
		this.activity = activity; this.item = item;
	}

	@Override
	public final void onResult(TrackResult aDownloadResult)
	{
		AudioplayerActivity.handleTrackResult(activity, item, aDownloadResult);
	}

	@Override
	public final void onError(String aMsg, int aType)
	{
		// Other error types are ignored, leaving errorMessage unchanged.
		if (aType == Downloader.ERROR_SERVER || aType == Downloader.ERROR_CONNECTION)
		{
			activity.errorMessage = aMsg;
		}
	}
}
