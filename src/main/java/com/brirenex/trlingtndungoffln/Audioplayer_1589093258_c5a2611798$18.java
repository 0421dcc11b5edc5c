/*
 * Fallback run that shows dialog 2 with only the item's title and description, with artist, album,
 * genre and comment left blank. Unlike the callback path, it calls clearTrackInfoDialog before
 * filling the fields.
 */
package com.brirenex.trlingtndungoffln;

final class Audioplayer_1589093258_c5a2611798$18
	implements Runnable
{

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

	final AudioplayerActivity outer;
	final AudioItem item;

	Audioplayer_1589093258_c5a2611798$18(AudioplayerActivity activity, AudioItem audioitem)
	{
		outer = activity;
		item = audioitem;
	}
}
