/*
 * Keeps the cache index as a LinkedHashMap guarded by the map's own monitor. Every setter follows
 * the same path: obtain creates the entry if needed (which may evict), the field is changed, and
 * touch stamps the time and copies the entry. The copy is then reported through changed after the
 * lock is released. Evicted entries are collected under the lock and their files are handed to
 * FileDeleteTask. mergeFrom and fromJson bring in entries from another map or from saved JSON, and
 * toJson writes them back in order.
 */
package com.brirenex.trlingtndungoffln;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

/**
 * The cache index: entries by key (a track's address), oldest first. It holds at most its
 * capacity; adding past it evicts the oldest entry that isn't downloading, whose file is deleted
 * and reported to evictionListener. Every change is reported to statusCallback. All methods may
 * be called from any thread.
 */
public class AudioCacheMap {

    /**
     * Hears of files deleted by eviction, with whether the delete succeeded.
     */
    public interface CacheEvictionListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    /**
     * A map that holds nothing and ignores changes.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Folder the downloaded files go to, set once at the application's start.
     */
    private static volatile String directory;

    /**
     * Read when a delete finishes, not when the entry is evicted, so the listener set at that
     * moment is the one that hears of it.
     */
    public CacheEvictionListener evictionListener;
    public AudioCacheStatusListener.StatusCallback statusCallback;

    /**
     * Most entries kept. With 0, fromJson evicts everything it reads; EMPTY never adds at all.
     */
    private final int capacity;
    /**
     * Insertion order. A key keeps its place when its entry changes or is replaced by mergeFrom,
     * so "oldest" means first added, not least recently changed.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(final int capacity, final CacheEvictionListener evictionListener) {
        this.capacity = capacity;
        this.evictionListener = evictionListener;
    }

    /**
     * Called without a lock; the volatile field makes the new folder visible to every map.
     */
    static void setDirectory(final File dir) {
        directory = dir.getAbsolutePath();
    }

    /**
     * The folder for downloaded files; without setDirectory, "audio" in the temporary folder.
     */
    public final String getDirectory() {
        // Read once, so the null check and the return use the same value.
        final String dir = directory;
        return dir != null ? dir : new File(System.getProperty("java.io.tmpdir"), "audio").getAbsolutePath();
    }

    public final synchronized boolean isAvailable(final String key) {
        return key != null && items.containsKey(key);
    }

    public final synchronized boolean isCached(final String key) {
        final CacheItem item = key != null ? items.get(key) : null;
        return item != null && item.cached;
    }

    /**
     * READY for an unknown key.
     */
    public final synchronized CacheItem.State getState(final String key) {
        final CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item.state : CacheItem.State.READY;
    }

    /**
     * "" for an unknown key.
     */
    public final synchronized String getPath(final String key) {
        final CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item.path : "";
    }

    /**
     * The file name of the entry's path, "" for an unknown key.
     */
    public final synchronized String getName(final String key) {
        final CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item.name : "";
    }

    /**
     * A copy of the entry, or CacheItem.empty() for an unknown key.
     */
    public final synchronized CacheItem getItem(final String key) {
        final CacheItem item = key != null ? items.get(key) : null;
        // Returns a copy, so callers can't change the entry outside the lock.
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    /**
     * Like every setter, it changes the entry under the lock and reports afterwards. The callback
     * therefore runs without this map's monitor held. An unknown key gets an entry, which may
     * evict another.
     */
    public final void setState(final String key, final CacheItem.State state) {
        CacheItem changed = null;
        synchronized (this) {
            final CacheItem item = obtain(key);
            if (item != null && item.state != state) {
                item.state = state;
                changed = touch(item);
            }
        }
        changed(changed);
    }

    /**
     * Sets whether the entry's file is complete (cached).
     */
    public final void setCached(final String key, final boolean cached) {
        CacheItem changed = null;
        synchronized (this) {
            final CacheItem item = obtain(key);
            if (item != null && item.cached != cached) {
                item.cached = cached;
                changed = touch(item);
            }
        }
        changed(changed);
    }

    public final void setPath(final String key, final String path) {
        CacheItem changed = null;
        synchronized (this) {
            final CacheItem item = obtain(key);
            // Null is stored as the empty path. Setting null on an entry that has no path yet is
            // no change and is not reported.
            final String newPath = path != null ? path : "";
            if (item != null && !newPath.equals(item.path)) {
                item.path = newPath;
                item.name = new File(newPath).getName();
                changed = touch(item);
            }
        }
        changed(changed);
    }

    /**
     * Sets the status code (an HTTP code, or 0) together with the state.
     */
    public final void setStatus(final String key, final int code, final CacheItem.State state) {
        CacheItem changed = null;
        synchronized (this) {
            final CacheItem item = obtain(key);
            // A change to either the code or the state counts, and both are written together.
            if (item != null && (item.code != code || item.state != state)) {
                item.code = code;
                item.state = state;
                changed = touch(item);
            }
        }
        changed(changed);
    }

    public final void setSize(final String key, final int size) {
        CacheItem changed = null;
        synchronized (this) {
            final CacheItem item = obtain(key);
            if (item != null && item.size != size) {
                item.size = size;
                changed = touch(item);
            }
        }
        changed(changed);
    }

    /**
     * A path in the directory named after the key's last segment, for "http://host/a1.mp3"
     * ".../a1.mp3". When another entry has that path already, a hash of the key is added to the
     * name. The path is not stored.
     */
    public final synchronized String createPath(final String key) {
        String name = key != null ? key : "";
        final int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // An empty name would give the folder itself, and a leading dot a hidden file, so "audio"
        // goes in front: ".mp3" becomes "audio.mp3".
        if (name.length() == 0 || name.startsWith(".")) {
            name = "audio" + name;
        }
        String path = new File(getDirectory(), name).getAbsolutePath();
        // Only a clash with another key's entry counts, since the key's own entry may already hold
        // this path. The renamed path is not checked again.
        for (final CacheItem item : items.values()) {
            if (path.equals(item.path) && !item.key.equals(key)) {
                final int dot = name.lastIndexOf('.');
                // Example: hashCode 255 gives "-000000ff", so "a1.mp3" becomes "a1-000000ff.mp3".
                // A name without a dot gets the hash at its end.
                final String hash = String.format(Locale.ROOT, "-%08x", key != null ? key.hashCode() : 0);
                name = dot > 0 ? name.substring(0, dot) + hash + name.substring(dot) : name + hash;
                path = new File(getDirectory(), name).getAbsolutePath();
                break;
            }
        }
        return path;
    }

    /**
     * Takes in the entries of another map: unknown keys, and known keys whose entry in the other
     * map changed later.
     */
    public final void mergeFrom(final AudioCacheMap other) {
        // EMPTY must stay empty, and merging a map into itself would change nothing.
        if (other == null || other == this || this == EMPTY) {
            return;
        }
        // Copies are taken under other's lock alone and applied under this lock alone. Two maps
        // merging into each other therefore never hold both monitors at once.
        final List<CacheItem> copies = new ArrayList<>();
        synchronized (other) {
            for (final CacheItem item : other.items.values()) {
                copies.add(new CacheItem(item));
            }
        }
        final List<CacheItem> evicted;
        synchronized (this) {
            for (final CacheItem copy : copies) {
                final CacheItem mine = items.get(copy.key);
                // Ties keep this map's entry. A key new here goes in at the end, as the newest.
                if (mine == null || mine.time < copy.time) {
                    items.put(copy.key, copy);
                }
            }
            // No key is protected, so the oldest entries that aren't queued or downloading go,
            // including ones just merged in.
            evicted = evict(null);
        }
        // The deletes are started after this monitor is released.
        deleteFiles(evicted);
    }

    /**
     * Written in map order, so fromJson rebuilds the same oldest-first order.
     */
    final synchronized JSONObject toJson() throws JSONException {
        final JSONArray array = new JSONArray();
        for (final CacheItem item : items.values()) {
            array.put(item.toJson());
        }
        return new JSONObject().put("items", array);
    }

    /**
     * A map of the given capacity with the entries of json, which must be as toJson writes it.
     */
    static AudioCacheMap fromJson(final JSONObject json, final int capacity) throws JSONException {
        final AudioCacheMap map = new AudioCacheMap(capacity, null);
        final JSONArray array = json.getJSONArray("items");
        final List<CacheItem> evicted;
        synchronized (map) {
            for (int i = 0; i < array.length(); i++) {
                final CacheItem item = CacheItem.fromJson(array.getJSONObject(i));
                // A later entry with the same key replaces the earlier one but keeps the earlier
                // one's place.
                map.items.put(item.key, item);
            }
            // A file with more entries than capacity loses its oldest idle ones here.
            // evictionListener is still null, so nobody hears of these deletes.
            evicted = map.evict(null);
        }
        map.deleteFiles(evicted);
        return map;
    }

    /**
     * The entry for key, added as the newest when unknown; adding may evict older entries. Null
     * for a null or empty key, and always in EMPTY.
     */
    private CacheItem obtain(final String key) {
        if (key == null || key.length() == 0 || this == EMPTY) {
            return null;
        }
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
            // The entry just made is protected. Unlike mergeFrom, these deletes start while the
            // monitor is still held.
            deleteFiles(evict(key));
        }
        return item;
    }

    private CacheItem touch(final CacheItem item) {
        // Wall-clock time, which mergeFrom compares across maps to pick the newer entry.
        item.time = System.currentTimeMillis();
        return new CacheItem(item);
    }

    private void changed(final CacheItem item) {
        // Read once, so a reset to null from another thread can't come between the check and the
        // call.
        final AudioCacheStatusListener.StatusCallback callback = statusCallback;
        if (item != null && callback != null) {
            callback.onStatusChanged(item.key, item.state);
        }
    }

    /**
     * Removes the oldest entries past the capacity, skipping queued and downloading ones while
     * others are left. The entry of newKey, just added, stays.
     */
    private List<CacheItem> evict(final String newKey) {
        final List<CacheItem> evicted = new ArrayList<>();
        // Example: capacity 2 holding A (DOWNLOADING), B and a new C. The scan skips A and C and
        // takes B, leaving A and C.
        while (items.size() > capacity) {
            CacheItem victim = null;
            for (final CacheItem item : items.values()) {
                if (!item.key.equals(newKey) && item.state != CacheItem.State.QUEUED && item.state != CacheItem.State.DOWNLOADING) {
                    victim = item;
                    break;
                }
            }
            // Every entry left is queued, downloading or the new one. The first in order goes
            // anyway, even if it is a download in progress or the new entry itself.
            if (victim == null) {
                final Iterator<CacheItem> oldest = items.values().iterator();
                victim = oldest.next();
            }
            items.remove(victim.key);
            evicted.add(victim);
        }
        return evicted;
    }

    /**
     * Deletes the files of evicted entries that have one and reports each to evictionListener.
     */
    private void deleteFiles(final List<CacheItem> evicted) {
        for (final CacheItem item : evicted) {
            // Entries with no path, or whose file is already gone, are dropped without a listener
            // call.
            if (item.path.length() == 0 || !new File(item.path).exists()) {
                continue;
            }
            final String key = item.key;
            final String path = item.path;
            // key and path are held in locals for the callback, which runs when the delete reports
            // its result.
            new FileDeleteTask(success -> {
                final CacheEvictionListener listener = evictionListener;
                if (listener != null) {
                    listener.onFileDeleted(key, path, success);
                }
            }).execute(path);
        }
    }
}
