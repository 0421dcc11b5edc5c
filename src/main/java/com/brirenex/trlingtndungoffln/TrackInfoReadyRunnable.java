package com.brirenex.trlingtndungoffln;

final class TrackInfoReadyRunnable implements Runnable {
    final AudioplayerActivity outer;
    final AudioItem item;


    TrackInfoReadyRunnable(AudioplayerActivity activity, AudioItem audioitem) {
        outer = activity;
        item = audioitem;
    }

    /**
     * Same outcome as a null result in TrackInfoLoadListener, except that clearTrackInfoDialog runs before
     * the fields are filled rather than after.
     */
    @Override
    public final void run() {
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
