package com.brirenex.trlingtndungoffln;

final class TrackInfoUpdateRunnable
    implements Runnable
{
    final AudioItem item;
    final Audioplayer_1589093657_d66cd91307 outer;

    TrackInfoUpdateRunnable(Audioplayer_1589093657_d66cd91307 activity, AudioItem audioitem){
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // This matches TrackInfoLoadedCallback with no track info, except that access$5500 runs
        // before the fields are filled.
        outer.removeDialog(3);
        Audioplayer_1589093657_d66cd91307.access$5300(outer);
        Audioplayer_1589093657_d66cd91307.access$5500(outer);
        outer.infoTitle = item.title;
        // Artist, album, genre and comment are always cleared on this path.
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoDescription = item.description;
        Audioplayer_1589093657_d66cd91307.access$5100(outer);
        outer.trackInfoLoaded = true;
        outer.showDialog(2);
    }
}
