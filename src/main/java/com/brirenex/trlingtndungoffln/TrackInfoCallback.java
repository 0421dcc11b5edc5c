package com.brirenex.trlingtndungoffln;

/**
 * Receives the tags of a fetched track, or null when it has none.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
