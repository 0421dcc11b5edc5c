/*
 * Fills the activity's track info from the item alone, with empty artist, album, genre and
 * comment, refreshes the display, marks the info ready and opens dialog 2, using the activity and
 * item given at construction.
 */
package com.brirenex.trlingtndungoffln;

final class TrackInfoUpdateRunnable
    implements Runnable
{
    final AudioItem item;
    final AudioplayerActivity outer;

    TrackInfoUpdateRunnable(AudioplayerActivity activity, AudioItem audioitem){
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // This matches TrackInfoLoadedCallback with no track info, except that clearTrackInfoDialog runs
        // before the fields are filled.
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
