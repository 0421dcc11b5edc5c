package com.brirenex.trlingtndungoffln;

/**
 * Same as the track-info callback but with no info: every field is blank except the uri and the
 * comment, which come from the item.
 */
final class Audioplayer_1589093000_ef3fc0f58f$18 implements Runnable {

	final AudioplayerActivity activity;
	
	final AudioItem item;
	
	Audioplayer_1589093000_ef3fc0f58f$18(AudioplayerActivity paramAudioplayer_1589093000_ef3fc0f58f, AudioItem paramAudioItem) {
		this.activity = paramAudioplayer_1589093000_ef3fc0f58f;
		this.item = paramAudioItem;
	}

	@Override
	public final void run() {
		// Remove the wait spinner
		this.activity.removeDialog(3);

		// Show the upcoming track
		AudioplayerActivity.stopTrackInfoRequest(this.activity);
		
		AudioplayerActivity.clearTrackInfoDialog(this.activity);
						
		// Set item
		this.activity.infoTitle = this.item.title;
						
		// Auto-fill the input boxes
		this.activity.infoArtist = "";
		this.activity.infoAlbum = "";
		this.activity.infoGenre = "";
		this.activity.infoComment = "";
		this.activity.infoDescription = this.item.description;
		// This runs only after the edit fields above are set, so the boxes show those values.
		AudioplayerActivity.updateTrackInfo(this.activity);
		
		// Set the edit boolean
		this.activity.trackInfoReady = true;
				
		// Show edit dialog
		this.activity.showDialog(2);						
	}
}
