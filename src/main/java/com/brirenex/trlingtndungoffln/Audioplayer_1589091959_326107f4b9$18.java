package com.brirenex.trlingtndungoffln;

final class Audioplayer_1589091959_326107f4b9$18
        implements Runnable
{
    final Audioplayer_1589091959_326107f4b9 outer;
    final AudioItem item;

    Audioplayer_1589091959_326107f4b9$18(Audioplayer_1589091959_326107f4b9 this$0, AudioItem audioitem)
    {
        outer = this$0;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Same fields as the TrackInfoCallback path, but every tag is empty. Here clearTrackFields
        // runs before the fields are filled, not after the display update.
        outer.removeDialog(3);
        Audioplayer_1589091959_326107f4b9.resetTrackState(outer);
        Audioplayer_1589091959_326107f4b9.clearTrackFields(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoFile = item.filename;
        Audioplayer_1589091959_326107f4b9.updateTrackDisplay(outer);
        outer.trackInfoReady = true;
        outer.showDialog(2);
    }
}
