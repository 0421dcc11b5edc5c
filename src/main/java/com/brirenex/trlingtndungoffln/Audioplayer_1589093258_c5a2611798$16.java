/*
 * Receives a Downloader result for one audio item: a track result goes to
 * AudioplayerActivity.handleTrackResult with that item, while server and connection errors store
 * their message in the activity's errorMessage, and any other error code is ignored.
 */
package com.brirenex.trlingtndungoffln;

final class Audioplayer_1589093258_c5a2611798$16
	implements Downloader.ResultListener
{

	@Override
	public final void onResult(TrackResult trackresult)
	{
		AudioplayerActivity.handleTrackResult(outer, item, trackresult);
	}

	@Override
	public final void onError(String message, int code)
	{
		if (code == Downloader.ERROR_SERVER)
		{
			outer.errorMessage = message;
			return;
		} else
		{
			if (code == Downloader.ERROR_CONNECTION)
			{
				outer.errorMessage = message;
				return;
			}
		}
	}

	final AudioplayerActivity outer;
	final AudioItem item;

	Audioplayer_1589093258_c5a2611798$16(AudioplayerActivity activity, AudioItem audioitem)
	{
		outer = activity;
		item = audioitem;
	}
}
