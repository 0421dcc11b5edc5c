/*
 * When track info arrives, it closes dialog 3, stops the pending request, fills the activity's
 * info fields from the item and the TrackInfo, refreshes the display, marks the info ready and
 * opens dialog 2.
 */
package com.brirenex.trlingtndungoffln;

final class TrackInfoLoadedCallback
    implements TrackInfoCallback
{
    final AudioItem item;
    final AudioplayerActivity outer;

    TrackInfoLoadedCallback(AudioplayerActivity activity, AudioItem audioitem){
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        AudioplayerActivity.stopTrackInfoRequest(outer);
        outer.infoTitle = item.title;
        // A null TrackInfo gives empty strings for artist, album and genre instead of null, so the
        // dialog still shows the item's title and description.
        if (trackinfo != null)
        {
            outer.infoArtist = trackinfo.artist;
            outer.infoAlbum = trackinfo.album;
            outer.infoGenre = trackinfo.genre;
        } else
        {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        outer.infoComment = "";
        outer.infoDescription = item.description;
        AudioplayerActivity.updateTrackInfo(outer);
        outer.trackInfoReady = true;
        AudioplayerActivity.clearTrackInfoDialog(outer);
        outer.showDialog(2);
    }
}
