/*
 * Forwards a download result for one track to AudioplayerActivity.handleTrackResult with the
 * activity and item given at construction; on a server or connection error it stores the message
 * in the activity's errorMessage and ignores other codes.
 */
package com.brirenex.trlingtndungoffln;

final class TrackInfoListener implements Downloader.ResultListener
{
    final AudioplayerActivity outer;
    final AudioItem item;

    TrackInfoListener(AudioplayerActivity activity, AudioItem audioitem){
        outer = activity;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackResult downloadresult)
    {
        AudioplayerActivity.handleTrackResult(outer, item, downloadresult);
    }

    @Override
    public final void onError(String message, int code)
    {
        if (code == Downloader.ERROR_SERVER || code == Downloader.ERROR_CONNECTION)
            outer.errorMessage = message;
    }
}
