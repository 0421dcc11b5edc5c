package com.brirenex.trlingtndungoffln;

final class Audioplayer_1589096556_5182d7dcd1$17 implements TrackInfoCallback {
    Audioplayer_1589096556_5182d7dcd1 activity;
    private final AudioItem item;

    Audioplayer_1589096556_5182d7dcd1$17(final Audioplayer_1589096556_5182d7dcd1 Audioplayer_1589096556_5182d7dcd1Instance,
            final AudioItem audioItem) {
        super();
        activity = Audioplayer_1589096556_5182d7dcd1Instance;
        item = audioItem;
    }

    @Override
    public void onDetailsLoaded(final TrackInfo result) {
        activity.removeDialog(3);
        Audioplayer_1589096556_5182d7dcd1.access$5300(activity);
        activity.trackTitle = item.title;
        if (result != null) {
            activity.trackArtist = result.artist;
            activity.trackAlbum = result.album;
            activity.trackGenre = result.genre;
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackGenre = "";
        }
        // The comment is cleared on both paths.
        activity.trackComment = "";
        activity.trackPath = item.path;
        Audioplayer_1589096556_5182d7dcd1.access$5100(activity);
        // Set only after every track field is filled.
        activity.trackInfoReady = true;
        Audioplayer_1589096556_5182d7dcd1.access$5500(activity);

        activity.showDialog(2);
    }
}
