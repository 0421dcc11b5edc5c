package com.brirenex.trlingtndungoffln;

final class Audioplayer_1589094152_941d43d722$17 implements TrackInfoCallback
{
    final Audioplayer_1589094152_941d43d722 audioPlayer;
    final AudioItem item;
    
    Audioplayer_1589094152_941d43d722$17(final Audioplayer_1589094152_941d43d722 audioPlayer, final AudioItem item) {
        this.audioPlayer = audioPlayer;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is dismissed first. Info fields missing from a null trackInfo become empty
        // strings, and the comment is always cleared.
        this.audioPlayer.removeDialog(3);
        Audioplayer_1589094152_941d43d722.clearTrackInfo(this.audioPlayer);
        this.audioPlayer.infoTitle = this.item.title;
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
        Audioplayer_1589094152_941d43d722.updateTrackFields(this.audioPlayer);
        // The ready flag is set before the view refresh and before dialog 2 is shown.
        this.audioPlayer.trackInfoReady = true;
        Audioplayer_1589094152_941d43d722.refreshTrackView(this.audioPlayer);
        this.audioPlayer.showDialog(2);
    }
}
