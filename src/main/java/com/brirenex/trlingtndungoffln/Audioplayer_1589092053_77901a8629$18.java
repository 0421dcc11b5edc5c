package com.brirenex.trlingtndungoffln;

final class Audioplayer_1589092053_77901a8629$18 implements Runnable {
    final Audioplayer_1589092053_77901a8629 outer;
    final AudioItem item;
    @Override
    public final void run() {
        outer.removeDialog(3);
        Audioplayer_1589092053_77901a8629.access$5300(outer);
        Audioplayer_1589092053_77901a8629.access$5500(outer);
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackDetails = "";
        outer.trackUrl = item.url;
        Audioplayer_1589092053_77901a8629.access$5100(outer);
        outer.hasTrackInfo = true;
        outer.showDialog(2);
    }
    Audioplayer_1589092053_77901a8629$18(Audioplayer_1589092053_77901a8629 activity, AudioItem audioItem) {
        super();
        outer = activity;
        item = audioItem;
    }
}
