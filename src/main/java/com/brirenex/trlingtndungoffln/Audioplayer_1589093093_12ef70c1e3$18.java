package com.brirenex.trlingtndungoffln;

/**
 * Fills the track fields from the audio item alone, with no fetched info, the same as a null
 * result in the TrackInfoCallback variant.
 */
final class Audioplayer_1589093093_12ef70c1e3$18 implements Runnable {

	final AudioItem val$audioItem;
	final AudioplayerActivity this$0;

	Audioplayer_1589093093_12ef70c1e3$18(AudioplayerActivity outer, AudioItem audioItem)
    {
        this$0 = outer;
        val$audioItem = audioItem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        AudioplayerActivity.stopTrackInfoRequest(this$0);
        AudioplayerActivity.clearTrackInfoDialog(this$0);
        this$0.infoTitle = val$audioItem.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoGenre = "";
        // The comment is always cleared, and the other tag fields are set to empty strings.
        this$0.infoComment = "";
        this$0.infoDescription = val$audioItem.description;
        AudioplayerActivity.updateTrackInfo(this$0);
        this$0.trackInfoReady = true;
        this$0.showDialog(2);
    }
}
