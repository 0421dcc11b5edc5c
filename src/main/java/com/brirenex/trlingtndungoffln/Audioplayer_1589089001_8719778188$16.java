/*
 * Download result listener bound to one player and one item: results go to
 * AudioplayerActivity.handleTrackResult.
 */
package com.brirenex.trlingtndungoffln;

final class Audioplayer_1589089001_8719778188$16 implements Downloader.ResultListener {
    final AudioplayerActivity player;
    final AudioItem item;

    Audioplayer_1589089001_8719778188$16(AudioplayerActivity audioplayer, AudioItem audioItem) {
        this.player = audioplayer;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackResult downloadResult) {
        AudioplayerActivity.handleTrackResult(this.player, this.item, downloadResult);
    }

    @Override
    public final void onError(String message, int code) {
        // Only server and connection errors store their message on the player; any other code is
        // ignored.
        if (code == Downloader.ERROR_SERVER || code == Downloader.ERROR_CONNECTION) {
            this.player.errorMessage = message;
        }
    }
}
