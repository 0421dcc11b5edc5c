/*
 * Fallback that shows the track-info dialog with only the item's title and description, clearing
 * the artist, album, genre and comment. Like the result callback it ends the pending request and
 * closes dialog 3, but here the dialog state is cleared before the fields are updated.
 */
package com.brirenex.trlingtndungoffln;

final class Audioplayer_1589098010_592864ae01$18 implements Runnable {
    final AudioplayerActivity outer;

    final AudioItem item;

    Audioplayer_1589098010_592864ae01$18(AudioplayerActivity activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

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
}
