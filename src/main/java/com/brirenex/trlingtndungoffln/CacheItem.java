/*
 * Holds one cache entry's fields and turns them to and from a JSONObject, so a map of entries can
 * be saved and read back. The copy constructor gives an independent entry, and fromJson resets the
 * states that only make sense while a download is running.
 */
package com.brirenex.trlingtndungoffln;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of an AudioCacheMap: the file a key (a track's address) is cached in, whether that
 * file is complete (the cached flag), the download state and the last status code and size.
 */
public class CacheItem {

    /**
     * Where an entry's download stands. READY is an idle entry, cached or not.
     */
    public enum State {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    public final String key;
    /**
     * Starts empty, not null.
     */
    String path = "";
    String name = "";
    boolean cached;
    State state = State.READY;
    /**
     * Last status code, 0 until one is set.
     */
    int code;
    int size;
    /**
     * Time of the last change, in milliseconds. When two maps are merged the newer entry wins.
     */
    long time;

    CacheItem(final String key) {
        this.key = key;
    }

    /**
     * Copies every field; the strings and the enum can't change, so the copy shares nothing that
     * can change.
     */
    CacheItem(final CacheItem other) {
        this(other.key);
        path = other.path;
        name = other.name;
        cached = other.cached;
        state = other.state;
        code = other.code;
        size = other.size;
        time = other.time;
    }

    /**
     * An entry for no key: not cached, READY, with no path.
     */
    public static CacheItem empty() {
        return new CacheItem("");
    }

    /**
     * Uses the same names that fromJson reads, so a renamed field must change in both; the state
     * goes out as its enum name.
     */
    final JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("key", key)
                .put("path", path)
                .put("name", name)
                .put("cached", cached)
                .put("state", state.name())
                .put("code", code)
                .put("size", size)
                .put("time", time);
    }

    /**
     * A download can't be running for an entry read back from a file, so QUEUED and DOWNLOADING
     * come back as CANCELLED. An unknown state name reads as READY.
     */
    static CacheItem fromJson(final JSONObject json) throws JSONException {
        // A missing "key" throws JSONException and the whole entry fails; any other missing field
        // takes its default.
        final CacheItem item = new CacheItem(json.getString("key"));
        item.path = json.optString("path", "");
        item.name = json.optString("name", "");
        item.cached = json.optBoolean("cached", false);
        try {
            item.state = State.valueOf(json.optString("state", State.READY.name()));
        } catch (IllegalArgumentException ex) {
            item.state = State.READY;
        }
        if (item.state == State.QUEUED || item.state == State.DOWNLOADING) {
            item.state = State.CANCELLED;
        }
        item.code = json.optInt("code", 0);
        item.size = json.optInt("size", 0);
        item.time = json.optLong("time", 0);
        return item;
    }
}
