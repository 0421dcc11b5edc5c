/*
 * Fills the outer activity's track info fields when info for one item arrives, then shows the
 * track info dialog.
 */
package com.brirenex.trlingtndungoffln;

final class TrackInfoCallbackHandler implements TrackInfoCallback {

    TrackInfoCallbackHandler(AudioplayerActivity outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    final AudioplayerActivity outer;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {

        outer.removeDialog(3);

        AudioplayerActivity.stopTrackInfoRequest(outer);

        // Title and description always come from the item, not from the received info.
        outer.infoTitle = item.title;

        // A null result still leads to the dialog, with artist, album and genre set to empty
        // strings.
        if ( trackInfo != null ) {
            outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
            outer.infoGenre = trackInfo.genre;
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

        // Track info dialog
        outer.showDialog(2);
    }
}
