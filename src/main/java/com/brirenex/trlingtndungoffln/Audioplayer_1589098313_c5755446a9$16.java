/*
 * Forwards a Downloader result for one AudioItem to AudioplayerActivity.handleTrackResult, and
 * keeps the message of server or connection errors in the activity's errorMessage field; every
 * other error code is ignored.
 */
package com.brirenex.trlingtndungoffln;

final class Audioplayer_1589098313_c5755446a9$16 implements Downloader.ResultListener  {
	final AudioItem item;
    final AudioplayerActivity player;
	
    Audioplayer_1589098313_c5755446a9$16(AudioplayerActivity audioplayer, AudioItem audioitem) {
        player = audioplayer;item = audioitem;
    }

    @Override
    public final void onResult(TrackResult res) {
    	AudioplayerActivity.handleTrackResult(player, item, res);
    }
    
    @Override
    public final void onError(String message,int code) {
		if (code == Downloader.ERROR_SERVER || code == Downloader.ERROR_CONNECTION) {
			player.errorMessage = message;
		}
    }
}
