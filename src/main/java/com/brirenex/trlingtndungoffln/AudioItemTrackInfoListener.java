/*
 * Turns a track-info result into the owner's info dialog: it closes dialog 3, stops the request,
 * fills the info fields from the item and the result, refreshes them, flags them ready and opens
 * dialog 2.
 */
package com.brirenex.trlingtndungoffln;

final class AudioItemTrackInfoListener  implements TrackInfoCallback {
	final AudioplayerActivity owner;
	final AudioItem item;

	AudioItemTrackInfoListener(AudioplayerActivity audioplayer, AudioItem audioitem)
	{
		super();
		owner = audioplayer;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		AudioplayerActivity.stopTrackInfoRequest(owner);
		owner.infoTitle = item.title;
		// A null result sets artist, album and genre to empty strings, not null.
		if (info != null)
		{
			owner.infoArtist = info.artist;
			owner.infoAlbum = info.album;
			owner.infoGenre = info.genre;
		} else
		{
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoGenre = "";
		}
		owner.infoComment = "";
		owner.infoDescription = item.description;
		AudioplayerActivity.updateTrackInfo(owner);
		owner.trackInfoReady = true;
		AudioplayerActivity.clearTrackInfoDialog(owner);
		owner.showDialog(2);
	}
}
