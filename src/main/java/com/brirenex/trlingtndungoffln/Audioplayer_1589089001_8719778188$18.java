package com.brirenex.trlingtndungoffln;

/**
 * Fallback that fills the properties with only the title and path, leaving the other fields empty.
 */
final class Audioplayer_1589089001_8719778188$18 implements Runnable {
    final Audioplayer_1589089001_8719778188 player;
    final AudioItem val$item;

    Audioplayer_1589089001_8719778188$18(Audioplayer_1589089001_8719778188 audioplayer, AudioItem audioItem) {
        this.player = audioplayer;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        Audioplayer_1589089001_8719778188.access$5300(this.player);
        // Here this call runs before the fields are filled, whereas the track-info callback makes
        // it after they are filled.
        Audioplayer_1589089001_8719778188.access$5500(this.player);
        this.player.propertiesTitle = this.val$item.title;
        this.player.propertiesArtist = "";
        this.player.propertiesAlbum = "";
        this.player.propertiesGenre = "";
        this.player.propertiesComment = "";
        this.player.propertiesPath = this.val$item.path;
        Audioplayer_1589089001_8719778188.access$5100(this.player);
        this.player.propertiesReady = true;
        this.player.showDialog(2);
    }
}
