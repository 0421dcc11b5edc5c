package com.brirenex.trlingtndungoffln;

final class Audioplayer_1589091959_326107f4b9$18
        implements Runnable
{
    final AudioplayerActivity outer;
    final AudioItem item;

    Audioplayer_1589091959_326107f4b9$18(AudioplayerActivity activity, AudioItem audioitem)
    {
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Same fields as the TrackInfoCallback path, but every tag is empty. Here
        // clearTrackInfoDialog runs before the fields are filled, not after the display update.
        outer.removeDialog(3);
        AudioplayerActivity.stopTrackInfoRequest(outer);
        AudioplayerActivity.clearTrackInfoDialog(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoDescription = item.description;
        AudioplayerActivity.updateTrackInfo(outer);
        outer.trackInfoReady = true;
        outer.showDialog(2);
    }
}
