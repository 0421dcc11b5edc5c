package com.brirenex.trlingtndungoffln;

/**
 * Same as the track-info callback but with no info: every field is blank except the uri and the
 * comment, which come from the item.
 */
final class Audioplayer_1589093000_ef3fc0f58f$18 implements Runnable {

	final /* synthetic */ Audioplayer_1589093000_ef3fc0f58f this$0;
	
	final /* synthetic */ AudioItem val$item;
	
	Audioplayer_1589093000_ef3fc0f58f$18(Audioplayer_1589093000_ef3fc0f58f paramAudioplayer_1589093000_ef3fc0f58f, AudioItem paramAudioItem) {
		this.this$0 = paramAudioplayer_1589093000_ef3fc0f58f;
		this.val$item = paramAudioItem;
	}

	@Override
	public final void run() {
		// Remove the wait spinner
		this.this$0.removeDialog(3);

		// Show the upcoming track
		this.this$0.showUpcomingTrack();
		
		this.this$0.enableFields();
						
		// Set item
		this.this$0.editUri = this.val$item.uri;
						
		// Auto-fill the input boxes
		this.this$0.editTitle = "";
		this.this$0.editArtist = "";
		this.this$0.editAlbum = "";
		this.this$0.editSource = "";
		this.this$0.editComment = this.val$item.comment;
		// This runs only after the edit fields above are set, so the boxes show those values.
		this.this$0.fillInputBoxes();
		
		// Set the edit boolean
		this.this$0.editing = true;
				
		// Show edit dialog
		this.this$0.showDialog(2);						
	}
}
