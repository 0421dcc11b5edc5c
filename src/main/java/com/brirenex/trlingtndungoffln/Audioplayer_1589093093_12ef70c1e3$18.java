package com.brirenex.trlingtndungoffln;

/**
 * Fills the track fields from the audio item alone, with no fetched info, the same as a null
 * result in the TrackInfoCallback variant.
 */
final class Audioplayer_1589093093_12ef70c1e3$18 implements Runnable {

	final AudioItem val$audioItem;
	final Audioplayer_1589093093_12ef70c1e3 this$0;

	Audioplayer_1589093093_12ef70c1e3$18(Audioplayer_1589093093_12ef70c1e3 outer, AudioItem audioItem)
    {
        this$0 = outer;
        val$audioItem = audioItem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audioplayer_1589093093_12ef70c1e3.access$5300(this$0);
        Audioplayer_1589093093_12ef70c1e3.access$5500(this$0);
        this$0.trackTitle = val$audioItem.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackGenre = "";
        // The comment is always cleared, and the other tag fields are set to empty strings.
        this$0.trackComment = "";
        this$0.trackDescription = val$audioItem.description;
        Audioplayer_1589093093_12ef70c1e3.access$5100(this$0);
        this$0.trackInfoLoaded = true;
        this$0.showDialog(2);
    }
}
