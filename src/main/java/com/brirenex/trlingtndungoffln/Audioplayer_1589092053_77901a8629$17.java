/*
 * Handles the reply to a track-info request for one item. It closes dialog 3, stops the pending
 * request, fills the activity's info fields from the reply and the item, then marks the info ready
 * and opens dialog 2.
 */
package com.brirenex.trlingtndungoffln;

final class Audioplayer_1589092053_77901a8629$17 implements TrackInfoCallback {
    final AudioplayerActivity outer;
    final AudioItem item;
    @Override
    public final void onTrackInfo(TrackInfo info) {
        // A null info empties artist, album and genre, so values from an earlier track never show.
        outer.removeDialog(3);
        AudioplayerActivity.stopTrackInfoRequest(outer);
        outer.infoTitle = item.title;
        if (info!=null) {
            outer.infoArtist = info.artist;
            outer.infoAlbum = info.album;
            outer.infoGenre = info.genre;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        outer.infoComment = "";
        outer.infoDescription = item.description;
        AudioplayerActivity.updateTrackInfo(outer);
        // The ready flag is set only after every info field is filled and updateTrackInfo has run.
        outer.trackInfoReady = true;
        AudioplayerActivity.clearTrackInfoDialog(outer);
        outer.showDialog(2);
    }
    Audioplayer_1589092053_77901a8629$17(AudioplayerActivity activity, AudioItem audioItem) {
        super();
        outer = activity;
        item = audioItem;
    }
}
