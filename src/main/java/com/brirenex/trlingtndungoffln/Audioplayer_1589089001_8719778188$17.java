/*
 * Track info callback for one player and item: it closes dialog 3, stops the request, fills the
 * player's info fields, refreshes them, marks info ready, clears the info dialog and shows dialog
 * 2.
 */
package com.brirenex.trlingtndungoffln;

final class Audioplayer_1589089001_8719778188$17 implements TrackInfoCallback {
    final AudioplayerActivity player;
    final AudioItem item;

    Audioplayer_1589089001_8719778188$17(AudioplayerActivity audioplayer, AudioItem audioItem) {
        this.player = audioplayer;
        this.item = audioItem;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        this.player.removeDialog(3);
        AudioplayerActivity.stopTrackInfoRequest(this.player);
        this.player.infoTitle = this.item.title;
        // A null result clears artist, album and genre to empty strings, so values from an earlier
        // track are overwritten; title and description come from the item either way.
        if (trackInfo != null) {
            this.player.infoArtist = trackInfo.artist;
            this.player.infoAlbum = trackInfo.album;
            this.player.infoGenre = trackInfo.genre;
        } else {
            this.player.infoArtist = "";
            this.player.infoAlbum = "";
            this.player.infoGenre = "";
        }
        this.player.infoComment = "";
        this.player.infoDescription = this.item.description;
        AudioplayerActivity.updateTrackInfo(this.player);
        this.player.trackInfoReady = true;
        AudioplayerActivity.clearTrackInfoDialog(this.player);
        this.player.showDialog(2);
    }
}
