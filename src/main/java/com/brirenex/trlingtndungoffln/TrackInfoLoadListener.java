package com.brirenex.trlingtndungoffln;

final class TrackInfoLoadListener implements TrackInfoCallback {
    final AudioplayerActivity outer;
    final AudioItem item;


    TrackInfoLoadListener(AudioplayerActivity activity, AudioItem audioitem) {
        outer = activity;
        item = audioitem;
    }

    /**
     * Title and description always come from the item; artist, album and genre are blanked when
     * trackinfo is null. trackInfoReady is set before dialog 2 is shown.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        outer.removeDialog(3);
        AudioplayerActivity.stopTrackInfoRequest(outer);
        outer.infoTitle = item.title;
        if (trackinfo != null) {
            outer.infoArtist = trackinfo.artist;
            outer.infoAlbum = trackinfo.album;
            outer.infoGenre = trackinfo.genre;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        outer.infoComment = "";
        outer.infoDescription = item.description;
        AudioplayerActivity.updateTrackInfo(outer);
        outer.trackInfoReady = true;
        AudioplayerActivity.clearTrackInfoDialog(outer);
        outer.showDialog(2);
    }
}
