package com.brirenex.trlingtndungoffln;

/**
 * Listener bound to one activity and item, so each request reports for the track that started it.
 */
final class Audioplayer_1589096556_5182d7dcd1$16 implements Downloader.DownloadListener {
    Audioplayer_1589096556_5182d7dcd1 activity;
    private final AudioItem item;

    Audioplayer_1589096556_5182d7dcd1$16(final Audioplayer_1589096556_5182d7dcd1 Audioplayer_1589096556_5182d7dcd1Instance,
            final AudioItem audioItem) {
        super();
        activity = Audioplayer_1589096556_5182d7dcd1Instance;
        item = audioItem;
    }

    @Override
    public void onInfoLoaded(final DownloadResult result) {
        Audioplayer_1589096556_5182d7dcd1.access$3300(activity, item, result);
    }

    @Override
    public void onPathError(final String oldPath, final int reason) {
        // Only these two reason codes record the path as unavailable; any other code is ignored.
        if (reason == -3 || reason == -1) {
            activity.unavailablePath = oldPath;
        }
    }
}
