package com.brirenex.trlingtndungoffln;

/**
 * Same as the track-info callback but with no info: every field is blank except the uri and the
 * comment, which come from the item.
 */
final class Audioplayer_1589093000_ef3fc0f58f$18 implements Runnable {

	final /* synthetic */ AudioplayerActivity this$0;
	
	final /* synthetic */ AudioItem val$item;
	
	Audioplayer_1589093000_ef3fc0f58f$18(AudioplayerActivity paramAudioplayer_1589093000_ef3fc0f58f, AudioItem paramAudioItem) {
		this.this$0 = paramAudioplayer_1589093000_ef3fc0f58f;
		this.val$item = paramAudioItem;
	}

	@Override
	public final void run() {
		// Remove the wait spinner
		this.this$0.removeDialog(3);

		// Show the upcoming track
		AudioplayerActivity.stopTrackInfoRequest(this.this$0);
		
		AudioplayerActivity.clearTrackInfoDialog(this.this$0);
						
		// Set item
		this.this$0.infoTitle = this.val$item.title;
						
		// Auto-fill the input boxes
		this.this$0.infoArtist = "";
		this.this$0.infoAlbum = "";
		this.this$0.infoGenre = "";
		this.this$0.infoComment = "";
		this.this$0.infoDescription = this.val$item.description;
		// This runs only after the edit fields above are set, so the boxes show those values.
		AudioplayerActivity.updateTrackInfo(this.this$0);
		
		// Set the edit boolean
		this.this$0.trackInfoReady = true;
				
		// Show edit dialog
		this.this$0.showDialog(2);						
	}
}
