/*
 * Track info callback for one audio item: it removes dialog 3, calls stopTrackInfoRequest, and
 * fills the activity's info fields from the TrackInfo, or with empty strings when it is null,
 * keeping the item's title and description in both cases. It then marks the info ready, calls
 * clearTrackInfoDialog and shows dialog 2.
 */
package com.brirenex.trlingtndungoffln;

final class Audioplayer_1589093258_c5a2611798$17
	implements TrackInfoCallback
{

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		outer.removeDialog(3);
		AudioplayerActivity.stopTrackInfoRequest(outer);
		outer.infoTitle = item.title;
		if (trackinfo != null)
		{
			outer.infoArtist = trackinfo.artist;
			outer.infoAlbum = trackinfo.album;
			outer.infoGenre = trackinfo.genre;
		} else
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

	final AudioplayerActivity outer;
	final AudioItem item;

	Audioplayer_1589093258_c5a2611798$17(AudioplayerActivity activity, AudioItem audioitem)
	{
		outer = activity;
		item = audioitem;
	}
}
