package com.brirenex.trlingtndungoffln;

final class Audioplayer_1589093000_ef3fc0f58f$17 implements TrackInfoCallback {

	final /* synthetic */ AudioplayerActivity this$0;
	
	final /* synthetic */ AudioItem val$item;
	
	Audioplayer_1589093000_ef3fc0f58f$17(AudioplayerActivity paramAudioplayer_1589093000_ef3fc0f58f, AudioItem paramAudioItem) {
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
		AudioplayerActivity.stopTrackInfoRequest(this.this$0);
		
		// Set the audio item 
		this.this$0.infoTitle = this.val$item.title;
		
		// Auto-fill the requested track info
		if(trackInfo != null) {
			this.this$0.infoArtist = trackInfo.artist;
			this.this$0.infoAlbum = trackInfo.album;
			this.this$0.infoGenre = trackInfo.genre;
		} else {
			this.this$0.infoArtist = "";
			this.this$0.infoAlbum = "";
			this.this$0.infoGenre = "";
		}
		
		// No source named
		this.this$0.infoComment = "";
		// The comment always comes from the item, not from trackInfo.
		this.this$0.infoDescription = this.val$item.description;
		
		// Auto-fill the input boxes
		AudioplayerActivity.updateTrackInfo(this.this$0);
		
		// Set the edit boolean
		this.this$0.trackInfoReady = true;	
					
		// The edit fields and the editing flag are set before the dialog is shown, so it opens
		// filled in.
		AudioplayerActivity.clearTrackInfoDialog(this.this$0);
		
		// Show edit dialog
		this.this$0.showDialog(2);
	}
}
