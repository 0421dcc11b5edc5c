/*
 * Handles arriving track info for one audio item: it removes dialog 3, stops the request and fills
 * the activity's info fields from the item and the tags, then refreshes the display and shows
 * dialog 2.
 */
package com.brirenex.trlingtndungoffln;

final class Audioplayer_1589091959_326107f4b9$17
        implements TrackInfoCallback
{
    final AudioplayerActivity outer;
    final AudioItem item;

    Audioplayer_1589091959_326107f4b9$17(AudioplayerActivity activity, AudioItem audioitem)
    {
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        AudioplayerActivity.stopTrackInfoRequest(outer);
        outer.infoTitle = item.title;
        // With no track info, the tag fields are set to empty strings so values from an earlier
        // track do not remain; comment is always empty and description always comes from the item.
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
        // The dialog 2 shown before is dropped only after the display update and the ready flag,
        // then dialog 2 is shown with the new text.
        AudioplayerActivity.clearTrackInfoDialog(outer);
        outer.showDialog(2);
    }
}
