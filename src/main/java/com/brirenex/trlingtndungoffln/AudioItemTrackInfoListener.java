package com.brirenex.trlingtndungoffln;

final class AudioItemTrackInfoListener  implements TrackInfoCallback {
	final Audioplayer_1589089156_6ff564787c owner;
	final AudioItem item;

	AudioItemTrackInfoListener(Audioplayer_1589089156_6ff564787c audioplayer, AudioItem audioitem)
	{
		super();
		owner = audioplayer;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown.
		owner.removeDialog(3);
		Audioplayer_1589089156_6ff564787c.finishTrackInfoRequest(owner);
		owner.infoItemTitle = item.title;
		// A null info shows empty fields instead of the previous item's.
		if (info != null)
		{
			owner.infoTitle = info.title;
			owner.infoArtist = info.artist;
			owner.infoAlbum = info.album;
		} else
		{
			owner.infoTitle = "";
			owner.infoArtist = "";
			owner.infoAlbum = "";
		}
		owner.infoComment = "";
		owner.infoItemLocation = item.location;
		// All info fields are set before this call so it reads current values.
		Audioplayer_1589089156_6ff564787c.updateTrackInfo(owner);
		owner.trackInfoShown = true;
		Audioplayer_1589089156_6ff564787c.prepareTrackInfoDialog(owner);
		owner.showDialog(2);
	}
}
