/*
 * Handles SET_DOWNLOADED requests one at a time on the worker thread. It checks the extras and
 * that the file exists, then finds the map: the registered one, else the one read from disk after
 * pending saves, else a new one. It marks the key as a finished download and writes the whole map
 * with AudioCacheSaver.write. Any failure leaves the file unchanged.
 */
package com.brirenex.trlingtndungoffln;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: SET_DOWNLOADED marks
 * KEY as downloaded at PATH in AUDIO_CACHE_FILENAME, in the map registered under that name if
 * there is one, and writes the file. Reports SAVED, CANCELLED (the file at PATH is gone) or ERROR
 * with the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT). Started as a foreground
 * service, it shows a notification while it runs.
 */
public class AudioCacheUpdater extends IntentService {
    static final String ACTION_SET_DOWNLOADED = "com.sampleapps.trlingtndungoffln.AudioCacheUpdater.action.SET_DOWNLOADED";
    static final String BROADCAST_SAVED = "com.sampleapps.trlingtndungoffln.AudioCacheUpdater.broadcast.SAVED";
    static final String BROADCAST_CANCELLED = "com.sampleapps.trlingtndungoffln.AudioCacheUpdater.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.sampleapps.trlingtndungoffln.AudioCacheUpdater.broadcast.ERROR";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.sampleapps.trlingtndungoffln.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY = "com.sampleapps.trlingtndungoffln.extra.KEY";
    static final String EXTRA_PATH = "com.sampleapps.trlingtndungoffln.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Uses the saver's notification and its id.
        startForeground(R.id.audio_cache_save_notification, AudioCacheSaver.savingNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        final String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        final String key = intent.getStringExtra(EXTRA_KEY);
        final String path = intent.getStringExtra(EXTRA_PATH);
        String action = BROADCAST_ERROR;
        // Any missing or empty extra leaves action as ERROR.
        if (fileName != null && fileName.length() > 0 && key != null && key.length() > 0 && path != null && path.length() > 0) {
            if (!new File(path).isFile()) {
                action = BROADCAST_CANCELLED;
            } else {
                try {
                    // A registered map is changed in place, so the running app sees the entry too,
                    // and the map is then written.
                    AudioCacheMap map = AudioCacheService.getCache(fileName);
                    if (map == null) {
                        // Only a read from disk has to wait for pending saves.
                        AudioCacheSaver.awaitSaves(fileName);
                        map = AudioCacheLoader.read(this, fileName);
                    }
                    if (map == null) {
                        // Neither registered nor on disk: a new map holding just this entry is
                        // written, and it is not registered.
                        map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                    }
                    // Each setter creates the entry if it is unknown and reports to the map's
                    // statusCallback, if one is set.
                    map.setPath(key, path);
                    map.setCached(key, true);
                    map.setState(key, CacheItem.State.DOWNLOADED);
                    // Written under LOCK, but not counted in pendingSaves, so loads don't wait for
                    // it.
                    AudioCacheSaver.write(this, fileName, map);
                    action = BROADCAST_SAVED;
                } catch (InterruptedException ex) {
                    action = BROADCAST_CANCELLED;
                } catch (IOException | JSONException | RuntimeException ex) {
                    action = BROADCAST_ERROR;
                }
            }
        }
        final Intent i = new Intent(action);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The reply carries every extra of the request, so the receiver can tell which download it
        // concerns.
        if (intent.getExtras() != null) {
            i.putExtras(intent.getExtras());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
