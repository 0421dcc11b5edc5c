/*
 * Declares the callback through which AudioCacheMap reports each changed entry; the map calls it
 * after releasing its lock.
 */
package com.brirenex.trlingtndungoffln;

/**
 * Implemented by the owner of AudioCacheMaps, which hears through StatusCallback of every change
 * to an entry.
 */
public interface AudioCacheStatusListener {

    /**
     * Called after an entry changed, with the entry's state at that moment.
     */
    interface StatusCallback {
        void onStatusChanged(String key, CacheItem.State state);
    }
}
