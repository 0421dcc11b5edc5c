package com.brirenex.trlingtndungoffln;

final class Audioplayer_1589092783_5bd4b05349$18 implements Runnable {
    final Audioplayer_1589092783_5bd4b05349 this$0;
    final AudioItem item;

    Audioplayer_1589092783_5bd4b05349$18(Audioplayer_1589092783_5bd4b05349 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audioplayer_1589092783_5bd4b05349.clearTrackInfo(this$0);
        Audioplayer_1589092783_5bd4b05349.refreshTrackView(this$0);
        this$0.trackPath = item.path;
        this$0.trackTitle = "";
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackExtra = "";
        this$0.trackUrl = item.url;
        Audioplayer_1589092783_5bd4b05349.updateTrackFields(this$0);
        this$0.infoLoaded = true;
        this$0.showDialog(2);
    }

}
