/*
 * Fills the owner's track-info fields from an audio item alone and swaps dialog 3 for dialog 2.
 * Artist, album, genre and comment are left blank.
 */
package com.brirenex.trlingtndungoffln;

final class NoTrackInfoRunnable implements Runnable {
    final AudioplayerActivity owner;
    final AudioItem audioItem;

    NoTrackInfoRunnable(AudioplayerActivity owner,
    AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    /**
     * Used when no track info is available. It fills only the title and description from the audio
     * item, leaves the other fields empty, then shows dialog 2.
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
        AudioplayerActivity.stopTrackInfoRequest(owner);
        // Here clearTrackInfoDialog runs before the fields are set and before trackInfoReady. The
        // TrackInfo callbacks call it after both.
        AudioplayerActivity.clearTrackInfoDialog(owner);
        owner.infoTitle = audioItem.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoDescription = audioItem.description;
        AudioplayerActivity.updateTrackInfo(owner);
        owner.trackInfoReady = true;
        owner.showDialog(2);
    }
}
