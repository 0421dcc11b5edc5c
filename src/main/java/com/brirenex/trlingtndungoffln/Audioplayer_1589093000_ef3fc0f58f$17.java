package com.brirenex.trlingtndungoffln;

final class Audioplayer_1589093000_ef3fc0f58f$17 implements TrackInfoCallback {

	final /* synthetic */ Audioplayer_1589093000_ef3fc0f58f this$0;
	
	final /* synthetic */ AudioItem val$item;
	
	Audioplayer_1589093000_ef3fc0f58f$17(Audioplayer_1589093000_ef3fc0f58f paramAudioplayer_1589093000_ef3fc0f58f, AudioItem paramAudioItem) {
		this.this$0 = paramAudioplayer_1589093000_ef3fc0f58f;
		this.val$item = paramAudioItem;
	}

	/**
	 * Fills the edit fields from the fetched track info and then opens the edit dialog. When
	 * trackInfo is null, the fields are set to empty strings instead of null.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		
		// Remove the wait spinner
		this.this$0.removeDialog(3);

		// Show the upcoming track
		this.this$0.showUpcomingTrack();
		
		// Set the audio item 
		this.this$0.editUri = this.val$item.uri;
		
		// Auto-fill the requested track info
		if(trackInfo != null) {
			this.this$0.editTitle = trackInfo.title;
			this.this$0.editArtist = trackInfo.artist;
			this.this$0.editAlbum = trackInfo.album;
		} else {
			this.this$0.editTitle = "";
			this.this$0.editArtist = "";
			this.this$0.editAlbum = "";
		}
		
		// No source named
		this.this$0.editSource = "";
		// The comment always comes from the item, not from trackInfo.
		this.this$0.editComment = this.val$item.comment;
		
		// Auto-fill the input boxes
		this.this$0.fillInputBoxes();
		
		// Set the edit boolean
		this.this$0.editing = true;	
					
		// The edit fields and the editing flag are set before the dialog is shown, so it opens
		// filled in.
		this.this$0.enableFields();
		
		// Show edit dialog
		this.this$0.showDialog(2);
	}
}
