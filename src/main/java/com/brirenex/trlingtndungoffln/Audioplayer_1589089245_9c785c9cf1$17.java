/*
 * Completes a track info request for one AudioItem: it closes dialog 3, stops the request and
 * fills the activity's info fields from the TrackInfo, or with empty strings when it is null. It
 * then marks the info ready and shows dialog 2. Title and description always come from the item,
 * and the comment is always empty.
 */
package com.brirenex.trlingtndungoffln;

final class Audioplayer_1589089245_9c785c9cf1$17 implements TrackInfoCallback
{
    final AudioplayerActivity outer;
    final AudioItem item;

    Audioplayer_1589089245_9c785c9cf1$17(final AudioplayerActivity outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before the info fields are filled. Dialog 2 is shown only after
        // trackInfoReady is set.
        this.outer.removeDialog(3);
        AudioplayerActivity.stopTrackInfoRequest(this.outer);
        this.outer.infoTitle = this.item.title;
        if (trackInfo != null) {
            this.outer.infoArtist = trackInfo.artist;
            this.outer.infoAlbum = trackInfo.album;
            this.outer.infoGenre = trackInfo.genre;
        }
        else {
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoGenre = "";
        }
        this.outer.infoComment = "";
        this.outer.infoDescription = this.item.description;
        AudioplayerActivity.updateTrackInfo(this.outer);
        this.outer.trackInfoReady = true;
        AudioplayerActivity.clearTrackInfoDialog(this.outer);
        this.outer.showDialog(2);
    }

}
