/*
 * Refills the activity's track-info fields from the audio item alone, blanking artist, album,
 * genre and comment, then marks the info ready and shows dialog 2.
 */
package com.brirenex.trlingtndungoffln;

/**
 * Leaves the activity as TrackInfoLoadCallback does with null info, except that clearTrackInfoDialog
 * runs before the info fields are filled.
 */
final class DialogResetRunnable implements Runnable
{
    final AudioplayerActivity activity;
    
    final AudioItem audioItem;
    
    DialogResetRunnable(final AudioplayerActivity activity,
            final AudioItem audioItem)
    {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        AudioplayerActivity.stopTrackInfoRequest(activity);
        AudioplayerActivity.clearTrackInfoDialog(activity);
        activity.infoTitle = audioItem.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoComment = "";
        activity.infoDescription = audioItem.description;
        AudioplayerActivity.updateTrackInfo(activity);
        // The ready flag is set only after updateTrackInfo has run on the filled fields, and
        // before the dialog is shown.
        activity.trackInfoReady = true;
        activity.showDialog(2);
    }
}
