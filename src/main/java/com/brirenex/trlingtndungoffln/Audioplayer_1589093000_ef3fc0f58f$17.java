package com.brirenex.trlingtndungoffln;

final class Audioplayer_1589093000_ef3fc0f58f$17 implements TrackInfoCallback {

	final AudioplayerActivity activity;
	
	final AudioItem item;
	
	Audioplayer_1589093000_ef3fc0f58f$17(AudioplayerActivity paramAudioplayer_1589093000_ef3fc0f58f, AudioItem paramAudioItem) {
		this.activity = paramAudioplayer_1589093000_ef3fc0f58f;
		this.item = paramAudioItem;
	}

	/**
	 * Fills the edit fields from the fetched track info and then opens the edit dialog. When
	 * trackInfo is null, the fields are set to empty strings instead of null.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		
		// Remove the wait spinner
		this.activity.removeDialog(3);

		// Show the upcoming track
		AudioplayerActivity.stopTrackInfoRequest(this.activity);
		
		// Set the audio item 
		this.activity.infoTitle = this.item.title;
		
		// Auto-fill the requested track info
		if(trackInfo != null) {
			this.activity.infoArtist = trackInfo.artist;
			this.activity.infoAlbum = trackInfo.album;
			this.activity.infoGenre = trackInfo.genre;
		} else {
			this.activity.infoArtist = "";
			this.activity.infoAlbum = "";
			this.activity.infoGenre = "";
		}
		
		// No source named
		this.activity.infoComment = "";
		// The comment always comes from the item, not from trackInfo.
		this.activity.infoDescription = this.item.description;
		
		// Auto-fill the input boxes
		AudioplayerActivity.updateTrackInfo(this.activity);
		
		// Set the edit boolean
		this.activity.trackInfoReady = true;	
					
		// The edit fields and the editing flag are set before the dialog is shown, so it opens
		// filled in.
		AudioplayerActivity.clearTrackInfoDialog(this.activity);
		
		// Show edit dialog
		this.activity.showDialog(2);
	}
}
