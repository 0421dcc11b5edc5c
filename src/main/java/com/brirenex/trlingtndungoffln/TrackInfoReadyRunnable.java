package com.brirenex.trlingtndungoffln;

final class TrackInfoReadyRunnable implements Runnable {
    final Audioplayer_1589092325_185a6f63dd outer;
    final AudioItem item;


    TrackInfoReadyRunnable(Audioplayer_1589092325_185a6f63dd audioplayer_1589092325_185a6f63dd, AudioItem audioitem) {
        outer = audioplayer_1589092325_185a6f63dd;
        item = audioitem;
    }

    /**
     * Same outcome as a null result in TrackInfoLoadListener, except that access$5500 runs before
     * the fields are filled rather than after.
     */
    @Override
    public final void run() {
        outer.removeDialog(3);
        Audioplayer_1589092325_185a6f63dd.access$5300(outer);
        Audioplayer_1589092325_185a6f63dd.access$5500(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoComment = "";
        outer.infoDescription = item.description;
        Audioplayer_1589092325_185a6f63dd.access$5100(outer);
        outer.infoLoaded = true;
        outer.showDialog(2);
    }
}
