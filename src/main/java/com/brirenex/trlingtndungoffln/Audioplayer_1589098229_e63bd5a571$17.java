/*
 * Receives track info for one audio item and fills the activity's info fields, then shows dialog
 * 2. Title and description come from the item. Artist, album and genre come from the info, or are
 * empty when it is null. Comment is always empty here.
 */
package com.brirenex.trlingtndungoffln;

final class Audioplayer_1589098229_e63bd5a571$17 implements TrackInfoCallback {

    final AudioplayerActivity outer;
    final AudioItem item;

    Audioplayer_1589098229_e63bd5a571$17(AudioplayerActivity outer, AudioItem audioitem) {
        this.outer = outer;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed and stopTrackInfoRequest runs before any field changes.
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
        // Set before clearTrackInfoDialog, so it runs with the new fields in place.
        outer.trackInfoReady = true;
        AudioplayerActivity.clearTrackInfoDialog(outer);
        outer.showDialog(2);
    }
}
