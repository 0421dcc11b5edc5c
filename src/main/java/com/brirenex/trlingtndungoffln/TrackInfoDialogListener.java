/*
 * Receives a track-info lookup result for one AudioItem and shows it in dialog 2: dialog 3 is
 * removed and the request stopped, then title and description come from the item while artist,
 * album and genre come from the TrackInfo.
 */
package com.brirenex.trlingtndungoffln;

final class Audioplayer_1589094152_941d43d722$17 implements TrackInfoCallback
{
    final AudioplayerActivity audioPlayer;
    final AudioItem item;
    
    Audioplayer_1589094152_941d43d722$17(final AudioplayerActivity audioPlayer, final AudioItem item) {
        this.audioPlayer = audioPlayer;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.audioPlayer.removeDialog(3);
        AudioplayerActivity.stopTrackInfoRequest(this.audioPlayer);
        this.audioPlayer.infoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and genre blank; comment is
        // blank on both paths.
        if (trackInfo != null) {
            this.audioPlayer.infoArtist = trackInfo.artist;
            this.audioPlayer.infoAlbum = trackInfo.album;
            this.audioPlayer.infoGenre = trackInfo.genre;
        }
        else {
            this.audioPlayer.infoArtist = "";
            this.audioPlayer.infoAlbum = "";
            this.audioPlayer.infoGenre = "";
        }
        this.audioPlayer.infoComment = "";
        this.audioPlayer.infoDescription = this.item.description;
        AudioplayerActivity.updateTrackInfo(this.audioPlayer);
        this.audioPlayer.trackInfoReady = true;
        AudioplayerActivity.clearTrackInfoDialog(this.audioPlayer);
        this.audioPlayer.showDialog(2);
    }
}
