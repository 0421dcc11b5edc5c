/*
 * Runs load requests one at a time on the IntentService worker thread. Each request waits for
 * earlier saves of the same name, reads the whole file under AudioCacheSaver.LOCK and parses it
 * into a map. It then registers the map and broadcasts the outcome locally. AudioCacheSaver.write
 * holds the same lock while it replaces the file, so a read sees either the old file or the new
 * one, never a partly written one.
 */
package com.brirenex.trlingtndungoffln;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME from the app's files folder, after any pending save of it, and
 * registers the map read under that name (AudioCacheService.registerCache). Reports LOADED,
 * FILE_NOT_FOUND, CANCELLED (interrupted while waiting for a save) or ERROR (unreadable) with
 * FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    static final String BROADCAST_LOADED = "com.sampleapps.trlingtndungoffln.AudioCacheLoader.broadcast.LOADED";
    static final String BROADCAST_FILE_NOT_FOUND = "com.sampleapps.trlingtndungoffln.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String BROADCAST_CANCELLED = "com.sampleapps.trlingtndungoffln.AudioCacheLoader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.sampleapps.trlingtndungoffln.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String fileName = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
        String action;
        try {
            // Waits at most AWAIT_MILLIS for saves requested before this load. After the timeout
            // it goes on and reads whatever is on disk, without an exception.
            AudioCacheSaver.awaitSaves(fileName);
            final AudioCacheMap map = read(this, fileName);
            if (map == null) {
                action = BROADCAST_FILE_NOT_FOUND;
            } else {
                AudioCacheService.registerCache(fileName, map);
                action = BROADCAST_LOADED;
            }
        } catch (InterruptedException ex) {
            action = BROADCAST_CANCELLED;
        } catch (IOException | JSONException | RuntimeException ex) {
            action = BROADCAST_ERROR;
        }
        final Intent i = new Intent(action);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(AudioCacheSaver.EXTRA_FILENAME, fileName);
        // Echoed unchanged, false when absent, so the receiver knows what to do next with the
        // result.
        i.putExtra(AudioCacheSaver.EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(AudioCacheSaver.EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    /**
     * The map saved in fileName, with AudioCacheService's capacity; null when there is no such
     * file.
     */
    static AudioCacheMap read(final Context context, final String fileName) throws IOException, JSONException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        synchronized (AudioCacheSaver.LOCK) {
            final File file = context.getFileStreamPath(fileName);
            if (!file.isFile()) {
                return null;
            }
            try (InputStream in = new FileInputStream(file)) {
                final byte[] buffer = new byte[8192];
                // read returns -1 at end of file, which ends the loop.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
            }
        }
        // Parsed after the lock is released, so a slow parse doesn't hold up saves. Text that
        // isn't a JSON object throws JSONException and is reported as ERROR.
        return AudioCacheMap.fromJson(new JSONObject(bytes.toString("UTF-8")), AudioCacheService.getDefaultCacheSize());
    }
}
