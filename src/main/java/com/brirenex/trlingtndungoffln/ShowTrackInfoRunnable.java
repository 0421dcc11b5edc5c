/*
 * Fills the activity's track-info fields from the item alone and opens dialog 2: it removes dialog
 * 3, stops any pending track-info request, blanks artist, album, genre and comment, and keeps only
 * the item's title and description.
 */
package com.brirenex.trlingtndungoffln;

final class Audioplayer_1589094152_941d43d722$18 implements Runnable
{
    final AudioplayerActivity audioPlayer;
    final AudioItem item;
    
    Audioplayer_1589094152_941d43d722$18(final AudioplayerActivity audioPlayer, final AudioItem item) {
        this.audioPlayer = audioPlayer;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.audioPlayer.removeDialog(3);
        AudioplayerActivity.stopTrackInfoRequest(this.audioPlayer);
        // Here the dialog is cleared before the new values are written, whereas the
        // TrackInfoCallback path clears it after updating.
        AudioplayerActivity.clearTrackInfoDialog(this.audioPlayer);
        this.audioPlayer.infoTitle = this.item.title;
        this.audioPlayer.infoArtist = "";
        this.audioPlayer.infoAlbum = "";
        this.audioPlayer.infoGenre = "";
        this.audioPlayer.infoComment = "";
        this.audioPlayer.infoDescription = this.item.description;
        AudioplayerActivity.updateTrackInfo(this.audioPlayer);
        this.audioPlayer.trackInfoReady = true;
        this.audioPlayer.showDialog(2);
    }
}
