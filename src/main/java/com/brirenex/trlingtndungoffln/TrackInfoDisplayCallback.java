/*
 * Copies a track's tags, or blanks when there are none, into the owning activity's info fields for
 * one audio item, then replaces dialog 3 with dialog 2. It runs the same steps in the same order
 * as TrackInfoDialogCallback.
 */
package com.brirenex.trlingtndungoffln;

final class TrackInfoDisplayCallback implements TrackInfoCallback {

    final AudioplayerActivity owner;

    final AudioItem item;

    TrackInfoDisplayCallback(AudioplayerActivity owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);
        AudioplayerActivity.stopTrackInfoRequest(owner);

        owner.infoTitle = item.title;
        // If no track info arrived, artist, album and genre are blanked so values from an
        // earlier item do not remain.
        if (trackInfo != null) {
            owner.infoArtist = trackInfo.artist;
            owner.infoAlbum = trackInfo.album;
            owner.infoGenre = trackInfo.genre;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }
        // TrackInfo has no comment field, so the comment is cleared on every call.
        owner.infoComment = "";
        owner.infoDescription = item.description;
        // Called after every field is assigned, so the update works from this item's full set of
        // values.
        AudioplayerActivity.updateTrackInfo(owner);
        // trackInfoReady is set before clearTrackInfoDialog here, unlike in ShowTrackInfoTask.
        owner.trackInfoReady = true;
        AudioplayerActivity.clearTrackInfoDialog(owner);
        owner.showDialog(2);
    }

}
