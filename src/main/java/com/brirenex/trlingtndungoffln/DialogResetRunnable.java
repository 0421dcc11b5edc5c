package com.brirenex.trlingtndungoffln;

/**
 * Leaves the activity as TrackInfoLoadCallback does with null info, except that refreshControls()
 * runs before trackInfoReady is set.
 */
final class DialogResetRunnable implements Runnable
{
    final Audioplayer_1589092233_c0228aea1a activity;
    
    final AudioItem audioItem;
    
    DialogResetRunnable(final Audioplayer_1589092233_c0228aea1a activity,
            final AudioItem audioItem)
    {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.dismissProgress();
        activity.refreshControls();
        activity.infoTitle = audioItem.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoComment = "";
        activity.infoDescription = audioItem.description;
        activity.updateInfoViews();
        activity.trackInfoReady = true;
        activity.showDialog(2);
    }
}
