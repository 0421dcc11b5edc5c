/*
 * Forwards a downloader's track result for one AudioItem to the activity's handleTrackResult.
 */
package com.brirenex.trlingtndungoffln;

final class Audioplayer_1589094152_941d43d722$16 implements Downloader.ResultListener
{
    final AudioplayerActivity audioPlayer;
    final AudioItem item;
    
    Audioplayer_1589094152_941d43d722$16(final AudioplayerActivity audioPlayer, final AudioItem item) {
        this.audioPlayer = audioPlayer;
        this.item = item;
    }
    
    @Override
    public final void onResult(final TrackResult trackResult) {
        AudioplayerActivity.handleTrackResult(this.audioPlayer, this.item, trackResult);
    }
    
    @Override
    public final void onError(final String message, final int code) {
        // Only server and connection errors store their message in errorMessage; any other code is
        // ignored and the previous message stays.
        if (code == Downloader.ERROR_SERVER || code == Downloader.ERROR_CONNECTION) {
            this.audioPlayer.errorMessage = message;
        }
    }
}
