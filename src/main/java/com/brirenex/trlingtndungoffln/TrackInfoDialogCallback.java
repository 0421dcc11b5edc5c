/*
 * Receives a track's tags for one audio item, copies them into the owning activity's info fields
 * and moves it from dialog 3 to dialog 2. Its steps, and their order, match
 * TrackInfoDisplayCallback.
 */
package com.brirenex.trlingtndungoffln;

final class TrackInfoDialogCallback implements TrackInfoCallback {
    final AudioplayerActivity owner;
    final AudioItem audioItem;

    TrackInfoDialogCallback(AudioplayerActivity owner,
        AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    /**
     * Removes dialog 3, fills the info fields and shows dialog 2. Title and description always
     * come from the audio item. A null trackInfo gives empty strings instead of nulls.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        AudioplayerActivity.stopTrackInfoRequest(owner);
        owner.infoTitle = audioItem.title;
        if (trackInfo != null) {
            owner.infoArtist = trackInfo.artist;
            owner.infoAlbum = trackInfo.album;
            owner.infoGenre = trackInfo.genre;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }
        // TrackInfo has no comment field, so the comment is blanked on every call.
        owner.infoComment = "";
        owner.infoDescription = audioItem.description;
        // Runs only after all six fields are set, so it sees this item's values with none left
        // from the last one.
        AudioplayerActivity.updateTrackInfo(owner);
        // Set before dialog 2 is shown.
        owner.trackInfoReady = true;
        AudioplayerActivity.clearTrackInfoDialog(owner);
        owner.showDialog(2);
    }
}
