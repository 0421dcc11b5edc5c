package com.brirenex.trlingtndungoffln;

final class TrackInfoUpdateRunnable
    implements Runnable
{
    final AudioItem item;
    final AudioplayerActivity outer;

    TrackInfoUpdateRunnable(AudioplayerActivity activity, AudioItem audioitem){
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // This matches TrackInfoLoadedCallback with no track info, except that access$5500 runs
        // before the fields are filled.
        outer.removeDialog(3);
        AudioplayerActivity.access$5300(outer);
        AudioplayerActivity.access$5500(outer);
        outer.infoTitle = item.title;
        // Artist, album, genre and comment are always cleared on this path.
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoDescription = item.description;
        AudioplayerActivity.access$5100(outer);
        outer.trackInfoReady = true;
        outer.showDialog(2);
    }
}
