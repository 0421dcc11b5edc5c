package com.brirenex.trlingtndungoffln;

final class AudioItemResultListener implements Downloader.ResultListener
{
	final Audioplayer_1589093570_b988d4549a player;
	final AudioItem item;

	AudioItemResultListener(Audioplayer_1589093570_b988d4549a player,
			AudioItem item)
	{
		this.player = player;
		this.item = item;
	}

    @Override public final void onResult(TrackResult _result) {
		player.onTrackResult(item,_result);
	}

    /**
     * Only stages -3 and -1 record the message as the player's last error; other stages are
     * ignored.
     */
    @Override public final void onStatus(String lastMessage, int lastStage) {
		if (lastStage == -3 || lastStage == -1) {
            player.lastErrorMessage = lastMessage;
		}
	}
}
