package com.brirenex.trlingtndungoffln;

final class Audioplayer_1589092783_5bd4b05349$17 implements TrackInfoCallback {
    final AudioplayerActivity this$0;
    final AudioItem item;
    
    Audioplayer_1589092783_5bd4b05349$17(AudioplayerActivity this$0, AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo info) {
        this$0.removeDialog(3);
        AudioplayerActivity.stopTrackInfoRequest(this$0);
        this$0.infoTitle = item.title;
        if (info != null) {
            this$0.infoArtist = info.artist;
            this$0.infoAlbum = info.album;
            this$0.infoGenre = info.genre;
        } else {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoGenre = "";
        }
        // Blanked in both branches, since TrackInfo supplies nothing for it.
        this$0.infoComment = "";
        this$0.infoDescription = item.description;
        AudioplayerActivity.updateTrackInfo(this$0);
        this$0.trackInfoReady = true;
        AudioplayerActivity.clearTrackInfoDialog(this$0);
        // Shown only after all fields and infoLoaded are set.
        this$0.showDialog(2);
    }
    
}
