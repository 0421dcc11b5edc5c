/*
 * Runnable fallback that closes dialog 3, stops the pending request and shows dialog 2 with just
 * the item's title and description.
 */
package com.brirenex.trlingtndungoffln;

final class Audioplayer_1589089001_8719778188$18 implements Runnable {
    final AudioplayerActivity player;
    final AudioItem item;

    Audioplayer_1589089001_8719778188$18(AudioplayerActivity audioplayer, AudioItem audioItem) {
        this.player = audioplayer;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        AudioplayerActivity.stopTrackInfoRequest(this.player);
        // Unlike the info callback, this clears the info dialog before the fields are filled.
        AudioplayerActivity.clearTrackInfoDialog(this.player);
        this.player.infoTitle = this.item.title;
        // The same empty values the callback uses for a null result.
        this.player.infoArtist = "";
        this.player.infoAlbum = "";
        this.player.infoGenre = "";
        this.player.infoComment = "";
        this.player.infoDescription = this.item.description;
        AudioplayerActivity.updateTrackInfo(this.player);
        this.player.trackInfoReady = true;
        this.player.showDialog(2);
    }
}
