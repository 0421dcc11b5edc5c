/*
 * Saves maps to disk through an IntentService queue and lets loads wait for those saves.
 * onStartCommand counts each request in pendingSaves as it arrives. onHandleIntent writes the
 * registered map, broadcasts the result, and only then lowers the count and wakes waiters. LOCK
 * guards both the counts and the files: write holds it while replacing a file, and
 * AudioCacheLoader.read holds it while reading. AudioCacheUpdater shares write, awaitSaves and the
 * notification.
 */
package com.brirenex.trlingtndungoffln;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache) to that file in the app's
 * files folder, as JSON, and reports SAVED, CANCELLED (no map registered) or ERROR with FILENAME
 * and MERGE_AND_DELETE. Started as a foreground service, it shows a notification while it runs.
 * A save counts as pending from its start until it is written, and loads of the same file wait
 * for it (awaitSaves).
 */
public class AudioCacheSaver extends IntentService {
    static final String BROADCAST_SAVED = "com.sampleapps.trlingtndungoffln.AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_CANCELLED = "com.sampleapps.trlingtndungoffln.AudioCacheSaver.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.sampleapps.trlingtndungoffln.AudioCacheSaver.broadcast.ERROR";
    static final String EXTRA_FILENAME = "com.sampleapps.trlingtndungoffln.extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = "com.sampleapps.trlingtndungoffln.extra.MERGE_AND_DELETE";

    /**
     * Guards the cache files and pendingSaves.
     */
    static final Object LOCK = new Object();
    /**
     * Saves requested but not yet finished, per file name. A name is present only while its count
     * is at least 1.
     */
    private static final Map<String, Integer> pendingSaves = new HashMap<>();
    /**
     * Longest wait in awaitSaves, in milliseconds.
     */
    private static final long AWAIT_MILLIS = 10000;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Shown as soon as the service is created, so the whole queue is worked through in the
        // foreground.
        startForeground(R.id.audio_cache_save_notification, savingNotification(this));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Counted here, as the request arrives, not in onHandleIntent. A load started after this
        // save was requested therefore waits for it even while the save is still queued.
        final String fileName = intent != null ? intent.getStringExtra(EXTRA_FILENAME) : null;
        if (fileName != null) {
            synchronized (LOCK) {
                final Integer count = pendingSaves.get(fileName);
                pendingSaves.put(fileName, count != null ? count + 1 : 1);
            }
        }
        // The base class queues the intent for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String action = BROADCAST_ERROR;
        try {
            // With nothing registered there is nothing to write, and the file on disk is left as
            // it is.
            final AudioCacheMap map = AudioCacheService.getCache(fileName);
            if (map == null) {
                action = BROADCAST_CANCELLED;
            } else {
                write(this, fileName, map);
                action = BROADCAST_SAVED;
            }
        } catch (IOException | JSONException | RuntimeException ex) {
            action = BROADCAST_ERROR;
        }
        final Intent i = new Intent(action);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, fileName);
        i.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
        // Released after the reply, so a load that waited reports after it.
        if (fileName != null) {
            synchronized (LOCK) {
                final Integer count = pendingSaves.get(fileName);
                // A missing count, or a count of 1, means the last pending save is done, so the
                // name goes and waiters may read.
                if (count == null || count <= 1) {
                    pendingSaves.remove(fileName);
                } else {
                    pendingSaves.put(fileName, count - 1);
                }
                // Wakes every waiter; each rechecks its own name and its deadline.
                LOCK.notifyAll();
            }
        }
    }

    /**
     * Waits until no save of fileName is pending, at most ten seconds.
     */
    static void awaitSaves(final String fileName) throws InterruptedException {
        // Example: called at time t, it returns by about t + 10000 ms even if the save is still
        // pending, and it doesn't throw on timeout.
        final long end = System.currentTimeMillis() + AWAIT_MILLIS;
        synchronized (LOCK) {
            long left;
            // left is recomputed on every pass, so spurious wakeups and wakeups for other names
            // only shorten the wait. The > 0 test keeps wait(0), which would wait without limit,
            // from ever being called.
            while (pendingSaves.containsKey(fileName) && (left = end - System.currentTimeMillis()) > 0) {
                LOCK.wait(left);
            }
        }
    }

    /**
     * Writes the map to a new file beside fileName and moves it over fileName, so readers see the
     * old or the new file whole.
     */
    static void write(final Context context, final String fileName, final AudioCacheMap map) throws IOException, JSONException {
        // Serialized before LOCK is taken; toJson takes the map's own monitor.
        final byte[] bytes = map.toJson().toString().getBytes(Charset.forName("UTF-8"));
        synchronized (LOCK) {
            final File file = context.getFileStreamPath(fileName);
            // The temporary name is the same for every write of a file, so LOCK is what keeps two
            // writes of one file apart.
            final File temp = context.getFileStreamPath(fileName + ".tmp");
            try (OutputStream out = new FileOutputStream(temp)) {
                out.write(bytes);
            }
            // On failure the old file stays as it was, and the temporary file is removed.
            if (!temp.renameTo(file)) {
                temp.delete();
                throw new IOException("Unable to write " + file);
            }
        }
    }

    /**
     * The notification a foreground cache service shows, on AudioCacheService's channel.
     */
    static Notification savingNotification(final Service service) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationManager manager = (NotificationManager) service.getSystemService(NOTIFICATION_SERVICE);
            // Channels exist only from Android O. The channel is created once, and later calls
            // leave its settings as they are.
            if (manager.getNotificationChannel("audio_cache") == null) {
                final NotificationChannel channel = new NotificationChannel("audio_cache",
                        service.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
                channel.setShowBadge(false);
                manager.createNotificationChannel(channel);
            }
        }
        return new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.saving_cache))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }
}
