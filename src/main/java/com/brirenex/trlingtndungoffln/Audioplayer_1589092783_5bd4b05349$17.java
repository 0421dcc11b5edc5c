package com.brirenex.trlingtndungoffln;

final class Audioplayer_1589092783_5bd4b05349$17 implements TrackInfoCallback {
    final Audioplayer_1589092783_5bd4b05349 this$0;
    final AudioItem item;
    
    Audioplayer_1589092783_5bd4b05349$17(Audioplayer_1589092783_5bd4b05349 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo info) {
        this$0.removeDialog(3);
        Audioplayer_1589092783_5bd4b05349.clearTrackInfo(this$0);
        this$0.trackPath = item.path;
        if (info != null) {
            this$0.trackTitle = info.title;
            this$0.trackArtist = info.artist;
            this$0.trackAlbum = info.album;
        } else {
            this$0.trackTitle = "";
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
        }
        // Blanked in both branches, since TrackInfo supplies nothing for it.
        this$0.trackExtra = "";
        this$0.trackUrl = item.url;
        Audioplayer_1589092783_5bd4b05349.updateTrackFields(this$0);
        this$0.infoLoaded = true;
        Audioplayer_1589092783_5bd4b05349.refreshTrackView(this$0);
        // Shown only after all fields and infoLoaded are set.
        this$0.showDialog(2);
    }
    
}
