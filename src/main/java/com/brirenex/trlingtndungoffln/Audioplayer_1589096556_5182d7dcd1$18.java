package com.brirenex.trlingtndungoffln;

/**
 * Fallback that still opens dialog 2, showing only the item's own title and path with all other
 * details blank.
 */
final class Audioplayer_1589096556_5182d7dcd1$18 implements Runnable {
    Audioplayer_1589096556_5182d7dcd1 activity;
    private final AudioItem item;

    Audioplayer_1589096556_5182d7dcd1$18(final Audioplayer_1589096556_5182d7dcd1 Audioplayer_1589096556_5182d7dcd1Instance,
            final AudioItem audioItem) {
        super();
        activity = Audioplayer_1589096556_5182d7dcd1Instance;
        item = audioItem;
    }

    @Override
    public void run() {
        activity.removeDialog(3);
        Audioplayer_1589096556_5182d7dcd1.access$5300(activity);
        // Called here before the fields are filled; the details callback calls it after.
        Audioplayer_1589096556_5182d7dcd1.access$5500(activity);
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackGenre = "";
        activity.trackComment = "";
        activity.trackPath = item.path;
        Audioplayer_1589096556_5182d7dcd1.access$5100(activity);
        activity.trackInfoReady = true;

        activity.showDialog(2);
    }
}
