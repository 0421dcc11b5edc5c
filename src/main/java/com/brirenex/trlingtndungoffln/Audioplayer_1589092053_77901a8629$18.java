/*
 * Shows track info for one item without any fetched metadata. It closes dialog 3, stops the
 * request, takes title and description from the item, empties artist, album, genre and comment,
 * then opens dialog 2.
 */
package com.brirenex.trlingtndungoffln;

final class Audioplayer_1589092053_77901a8629$18 implements Runnable {
    final AudioplayerActivity outer;
    final AudioItem item;
    @Override
    public final void run() {
        outer.removeDialog(3);
        AudioplayerActivity.stopTrackInfoRequest(outer);
        AudioplayerActivity.clearTrackInfoDialog(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoDescription = item.description;
        AudioplayerActivity.updateTrackInfo(outer);
        outer.trackInfoReady = true;
        outer.showDialog(2);
    }
    Audioplayer_1589092053_77901a8629$18(AudioplayerActivity activity, AudioItem audioItem) {
        super();
        outer = activity;
        item = audioItem;
    }
}
