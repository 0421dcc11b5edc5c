/*
 * Fills the activity's track-info fields from a lookup result and shows dialog 2 in place of
 * dialog 3, ending the pending request first. The title and description always come from the audio
 * item, while the artist, album and genre come from the result.
 */
package com.brirenex.trlingtndungoffln;

final class Audioplayer_1589098010_592864ae01$17 implements TrackInfoCallback {
    final AudioplayerActivity outer;

    final AudioItem item;

    Audioplayer_1589098010_592864ae01$17(AudioplayerActivity activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        outer.removeDialog(3);
        AudioplayerActivity.stopTrackInfoRequest(outer);
        outer.infoTitle = item.title;
        // Null info leaves artist, album and genre empty instead of keeping earlier values.
        if (info != null) {
            outer.infoArtist = info.artist;
            outer.infoAlbum = info.album;
            outer.infoGenre = info.genre;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        outer.infoComment = "";
        outer.infoDescription = item.description;
        AudioplayerActivity.updateTrackInfo(outer);
        // The ready flag is set only after the fields are filled and updateTrackInfo has run.
        outer.trackInfoReady = true;
        AudioplayerActivity.clearTrackInfoDialog(outer);
        outer.showDialog(2);
    }
}
