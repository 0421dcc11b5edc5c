package com.brirenex.trlingtndungoffln;

/**
 * Fills the player's properties fields from the track info and then shows dialog 2.
 */
final class Audioplayer_1589089001_8719778188$17 implements TrackInfoCallback {
    final Audioplayer_1589089001_8719778188 player;
    final AudioItem item;

    Audioplayer_1589089001_8719778188$17(Audioplayer_1589089001_8719778188 audioplayer, AudioItem audioItem) {
        this.player = audioplayer;
        this.item = audioItem;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        this.player.removeDialog(3);
        Audioplayer_1589089001_8719778188.access$5300(this.player);
        this.player.propertiesTitle = this.item.title;
        // Null track info leaves artist, album and genre as empty strings rather than null.
        if (trackInfo != null) {
            this.player.propertiesArtist = trackInfo.artist;
            this.player.propertiesAlbum = trackInfo.album;
            this.player.propertiesGenre = trackInfo.genre;
        } else {
            this.player.propertiesArtist = "";
            this.player.propertiesAlbum = "";
            this.player.propertiesGenre = "";
        }
        this.player.propertiesComment = "";
        this.player.propertiesPath = this.item.path;
        Audioplayer_1589089001_8719778188.access$5100(this.player);
        // Set only once every properties field has been filled.
        this.player.propertiesReady = true;
        Audioplayer_1589089001_8719778188.access$5500(this.player);
        this.player.showDialog(2);
    }
}
