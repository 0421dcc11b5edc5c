package com.brirenex.trlingtndungoffln;

final class Audioplayer_1589092053_77901a8629$17 implements TrackInfoCallback {
    final Audioplayer_1589092053_77901a8629 outer;
    final AudioItem item;
    @Override
    public final void onTrackInfo(TrackInfo info) {
        // A null info empties artist, album and year, so values from an earlier track never show.
        outer.removeDialog(3);
        Audioplayer_1589092053_77901a8629.access$5300(outer);
        outer.trackTitle = item.title;
        if (info!=null) {
            outer.trackArtist = info.artist;
            outer.trackAlbum = info.album;
            outer.trackYear = info.year;
        } else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        outer.trackDetails = "";
        outer.trackUrl = item.url;
        Audioplayer_1589092053_77901a8629.access$5100(outer);
        // All track fields are assigned before showDialog(2) is called.
        outer.hasTrackInfo = true;
        Audioplayer_1589092053_77901a8629.access$5500(outer);
        outer.showDialog(2);
    }
    Audioplayer_1589092053_77901a8629$17(Audioplayer_1589092053_77901a8629 activity, AudioItem audioItem) {
        super();
        outer = activity;
        item = audioItem;
    }
}
