/*
 * Keeps an in-memory map of downloaded audio items for one named cache file at a time, and
 * coordinates four helper services through local broadcasts. FileDownloader fetches items,
 * AudioCacheLoader and AudioCacheSaver read and write cache files, and AudioCacheUpdater records
 * finished downloads into a cache file other than the current one. Clients either bind and call
 * the public methods directly or send actions to onStartCommand, and results go back out as
 * AudioCache.broadcast intents. Maps are shared across instances through a static registry keyed
 * by file name, and the current map is swapped by setCurrentFile, loader replies and merges. Each
 * download started here raises a foreground count and adds its key to pendingDownloads; when that
 * count drops back to zero, the service saves if anything changed since the last successful save
 * and leaves the foreground.
 */
package com.brirenex.trlingtndungoffln;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheStatusListener {


    /**
     * Name of the cache file whose map is in cache. It starts empty, and setCurrentFile treats
     * empty as "no file chosen yet", so the first file chosen absorbs whatever was collected so
     * far. Downloads are tagged with this name, and replies are matched against it.
     */
    private String currentFileName = "";

    /**
     * Name of the file the loader is reading for this service, or empty. startLoader skips a
     * second request for the same name while it is set, and loader replies clear it.
     */
    private String loadingFileName;
    /**
     * A file to load once the running save finishes. Each saver outcome (SAVED, CANCELLED, ERROR)
     * starts it through startLoader and then empties it.
     */
    private String pendingFileName = "";

    /**
     * Name of the save in flight. Saver replies for any other name are ignored as stale, and
     * startSaver will not start a second save of the same name until a reply clears it.
     */
    private String savingFileName;

    /**
     * A save is due only while lastChangeTime is newer than lastSaveTime, the start of the last
     * save that reported SAVED. A change at 5000 after a save started at 4000 makes one due; a
     * SAVED reply for a save started at 6000 clears it.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Taken when a save is started and copied into lastSaveTime only when that save reports SAVED,
     * so a failed save leaves the change pending.
     */
    private long saveStartTime;

    /**
     * Number of downloads holding the service in the foreground. startForegroundNotification adds
     * one, and each tracked completion, cancel or error takes one away. It is clamped at zero, and
     * reaching zero triggers a save and stopForeground.
     */
    private int foregroundCount;
    /**
     * Built once and reused, so the start notification and the progress updates share one title,
     * icon and channel; only the text and progress are set per update.
     */
    private NotificationCompat.Builder notificationBuilder;

    LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Capacity argument passed to every AudioCacheMap this class creates, in the field
     * initializer, selectCache and onCreate.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Installed on whichever map is current. A file deleted by the map becomes a DELETED broadcast
     * with its key and path, and a failed deletion becomes an ERROR broadcast carrying a formatted
     * message that names the path.
     */
    private AudioCacheMap.CacheEvictionListener evictionListener = new AudioCacheMap.CacheEvictionListener() {
        @Override
        public final void onFileDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
                return;
            }
            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Created with the instance. onCreate replaces it only if it is null or the shared EMPTY map,
     * and onDestroy sets it to null, after which the public accessors return defaults.
     */
    private AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), evictionListener);

    /**
     * Handles FileDownloader broadcasts. An event is acted on only if it was tagged with the
     * current cache file name or its key is already known to the current map. A DOWNLOADED event
     * tagged with another cache file is also forwarded to AudioCacheUpdater so that file's record
     * is updated.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // This local shadows the field of the same name, so the comparison on the next line
            // must reach the field through AudioCacheService.this; the local holds the file the
            // download was tagged with.
            String currentFileName = intent.getStringExtra("com.sampleapps.trlingtndungoffln.extra.AUDIO_CACHE_FILENAME");
            final boolean isCurrentCache = currentFileName != null && currentFileName.equals(AudioCacheService.this.currentFileName);

            // This is a plain if, while DOWNLOADED starts its own else-if chain. Since each intent
            // has a single action, at most one branch runs.
            if ("com.sampleapps.trlingtndungoffln.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.sampleapps.trlingtndungoffln.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || cache.isAvailable(fromUri))) {
                    final String toPath = intent.getStringExtra("com.sampleapps.trlingtndungoffln.extra.TO_PATH");
                    cache.setState(fromUri, CacheItem.State.DOWNLOADING);
                    // Also covers downloads started elsewhere for the current file, so their
                    // completion later counts against foregroundCount. A key already added by
                    // startDownload is not stored twice, since the set keeps one copy.
                    addPendingDownload(fromUri);
                    Intent i = new Intent();
                    i.setAction("com.sampleapps.trlingtndungoffln.AudioCache.broadcast.DOWNLOADING");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.sampleapps.trlingtndungoffln.extra.FROM_URI", fromUri);
                    i.putExtra("com.sampleapps.trlingtndungoffln.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(i);
                }
            }
            if ("com.sampleapps.trlingtndungoffln.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.sampleapps.trlingtndungoffln.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || cache.isAvailable(fromUri)) {
                        final String toPath = intent.getStringExtra("com.sampleapps.trlingtndungoffln.extra.TO_PATH");
                        // The item is marked cached before its state becomes DOWNLOADED, so
                        // anything reacting to the state change already sees the cached flag.
                        cache.setCached(fromUri, true);
                        cache.setState(fromUri, CacheItem.State.DOWNLOADED);
                        final boolean autoPlay = intent.getBooleanExtra("com.sampleapps.trlingtndungoffln.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            final PendingIntent pi = intent.getParcelableExtra("com.sampleapps.trlingtndungoffln.extra.AUTOPLAY_INTENT");
                            if (pi != null) {
                                // A cancelled PendingIntent is swallowed so the bookkeeping and
                                // DOWNLOADED broadcast below still run.
                                try {
                                    pi.send();
                                } catch (PendingIntent.CanceledException ce) {

                                }
                            }
                        }
                        // Evaluated before the key is removed from pendingDownloads, because
                        // isPendingDownload would return false once it is gone.
                        final boolean tracked = isCurrentCache || isPendingDownload(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                // The set is dropped when empty; isPendingDownload and
                                // addPendingDownload both treat null as empty.
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (tracked) {
                            // With two downloads running, the count goes from 2 to 1 on the first
                            // completion and nothing else happens. The second completion takes it
                            // to 0, which saves under the current file if changes are pending and
                            // removes the notification.
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs whether or not the key was also known to the current map, so the
                    // originating cache file still gets the download recorded.
                    if (!isCurrentCache) {
                        // The download belongs to another cache file, so let the updater record it there
                        String toPath = intent.getStringExtra("com.sampleapps.trlingtndungoffln.extra.TO_PATH");
                        if (currentFileName != null && !currentFileName.isEmpty() &&
                                fromUri != null && !fromUri.isEmpty() &&
                                toPath != null && !toPath.isEmpty()) {
                            final Intent updaterIntent = new Intent("com.sampleapps.trlingtndungoffln.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All extras of the downloader's intent, such as AUTOPLAY and
                                // AUTOPLAY_INTENT, are copied first, then KEY, PATH and the file
                                // name are set explicitly for the updater.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.sampleapps.trlingtndungoffln.extra.AUDIO_CACHE_FILENAME", currentFileName);
                            updaterIntent.putExtra("com.sampleapps.trlingtndungoffln.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.sampleapps.trlingtndungoffln.extra.PATH", toPath);
                            // Started as a foreground service so it may run while the app is in
                            // the background on Android O and later.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.sampleapps.trlingtndungoffln.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.sampleapps.trlingtndungoffln.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || cache.isAvailable(fromUri))) {
                    final long progressBytes = intent.getLongExtra("com.sampleapps.trlingtndungoffln.extra.PROGRESS_BYTES", 0);
                    final long totalBytes = intent.getLongExtra("com.sampleapps.trlingtndungoffln.extra.TOTAL_BYTES", 0);
                    final String toPath = intent.getStringExtra("com.sampleapps.trlingtndungoffln.extra.TO_PATH");
                    String fileName = "";
                    if (toPath != null) {
                        // Only the last path segment is shown. With "/sdcard/audio/a.mp3" the
                        // index of '/' gives "a.mp3"; a path using backslashes is split on '\\';
                        // and a path with neither separator is shown whole.
                        int idx = toPath.lastIndexOf('/');
                        if (idx < 0) {
                            idx = toPath.lastIndexOf('\\');
                        }
                        fileName = idx >= 0 ? toPath.substring(idx + 1) : toPath;
                    }
                    // Missing byte counts default to 0. Otherwise the longs are cast to int, and
                    // 524288 of 1048576 bytes draws a half-full bar.
                    final Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // Uses the same id as startForeground, so the foreground notification is
                    // updated in place instead of a second one appearing.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.sampleapps.trlingtndungoffln.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.sampleapps.trlingtndungoffln.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || cache.isAvailable(fromUri))) {
                    cache.setState(fromUri, CacheItem.State.CANCELLED);
                    if (isCurrentCache || isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.sampleapps.trlingtndungoffln.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.sampleapps.trlingtndungoffln.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || cache.isAvailable(fromUri))) {
                    cache.setState(fromUri, CacheItem.State.ERROR);
                    // A message from the downloader is passed on in the FILE extra. Without one,
                    // broadcastError sends an ERROR with an empty FILE.
                    final String errorMessage = intent.getStringExtra("com.sampleapps.trlingtndungoffln.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent i = new Intent();
                        i.setAction("com.sampleapps.trlingtndungoffln.AudioCache.broadcast.ERROR");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.sampleapps.trlingtndungoffln.extra.FILE", errorMessage);
                        localBroadcastManager.sendBroadcast(i);
                    } else {
                        broadcastError();
                    }
                    // A failed download still counts as finished for the foreground count, so one
                    // error cannot keep the notification up forever.
                    if (isCurrentCache || isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver replies. Each reply that matches savingFileName ends the save, which
     * frees startSaver for that name and starts any load deferred in pendingFileName.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.sampleapps.trlingtndungoffln.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = intent.getStringExtra("com.sampleapps.trlingtndungoffln.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    // Only a successful save moves lastSaveTime, to when it started, so changes
                    // made while it ran stay pending. After CANCELLED or ERROR the changes stay
                    // pending and the next saveIfChanged tries again.
                    lastSaveTime = saveStartTime;
                    Intent i = new Intent();
                    i.setAction("com.sampleapps.trlingtndungoffln.AudioCache.broadcast.SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.sampleapps.trlingtndungoffln.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(i);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.sampleapps.trlingtndungoffln.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.sampleapps.trlingtndungoffln.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.sampleapps.trlingtndungoffln.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.sampleapps.trlingtndungoffln.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader replies. A plain LOADED event for the current file installs the
     * loaded map. A MERGE_AND_DELETE reply, started by mergeAndDeleteCache, folds another cache
     * file into the current one.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.sampleapps.trlingtndungoffln.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.sampleapps.trlingtndungoffln.extra.FILENAME");
                if (fileName == null || fileName.length() <= 0) {
                    return;
                }
                boolean merge = intent.getBooleanExtra("com.sampleapps.trlingtndungoffln.extra.MERGE_AND_DELETE", false);
                if (merge) {
                    // The current file is never merged into itself or deleted.
                    if (fileName.equals(AudioCacheService.this.currentFileName)) {
                        return;
                    }
                    // Merge the loaded cache into the current one and delete its file
                    final AudioCacheMap otherCache = AudioCacheService.getCache(fileName);
                    if (otherCache != null) {
                        // The loaded map takes over the current map's entries and becomes current,
                        // carrying this service's listeners, and is then registered under the
                        // current file name.
                        otherCache.evictionListener = evictionListener;
                        otherCache.statusCallback = cacheStatusListener;
                        if (otherCache != cache && cache != null) {
                            otherCache.mergeFrom(cache);
                        }
                        cache = otherCache;

                        AudioCacheService.registerCache(currentFileName, cache);
                        final File otherFile = AudioCacheService.this.getFileStreamPath(fileName);
                        final String otherFilePath = otherFile.getAbsolutePath();
                        if (otherFile.exists()) {
                            // Deletion runs in the background, and its outcome is not reported.
                            final FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                @Override
                                public final void onDeleted(boolean success) {
                                }
                            });
                            task.execute(otherFilePath);
                        }
                        // Marked as not found so a later mergeAndDeleteCache for the same name
                        // does not start another load, and dropped from the registry since its
                        // file is being deleted.
                        AudioCacheService.markFileNotFound(AudioCacheService.this, fileName);
                        if (AudioCacheService.audioCaches != null) {
                            AudioCacheService.audioCaches.remove(fileName);
                        }
                        // Stamped as a change so the next saveIfChanged writes the merged map
                        // under the current name.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                    }
                } else {
                    // A load that finishes after the user has switched to another file is not
                    // installed; selectCache with merge set brings the current entries into the
                    // loaded map when the registry holds a different map object.
                    if (fileName.equals(AudioCacheService.this.currentFileName)) {
                        selectCache(fileName, true);
                        if (fileName.equals(AudioCacheService.this.pendingFileName)) {
                            AudioCacheService.this.pendingFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                    }
                    // Cleared on every non-merge LOADED, even one for a file that is no longer
                    // current, so that file can be requested again.
                    loadingFileName = "";
                }
            } else if ("com.sampleapps.trlingtndungoffln.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.sampleapps.trlingtndungoffln.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.sampleapps.trlingtndungoffln.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String fileName = intent.getStringExtra("com.sampleapps.trlingtndungoffln.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.sampleapps.trlingtndungoffln.extra.MERGE_AND_DELETE", false);
                // In merge mode the missing file is remembered in preferences, so
                // mergeAndDeleteCache skips it from then on. Otherwise a matching load reports an
                // error.
                if (merge) {
                    AudioCacheService.markFileNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.sampleapps.trlingtndungoffln.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.sampleapps.trlingtndungoffln.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.sampleapps.trlingtndungoffln.extra.MERGE_AND_DELETE", false);
                // Merge failures are dropped silently and are not marked, so a later
                // mergeAndDeleteCache retries them.
                if (!merge && fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies for downloads recorded into another cache file. Only keys
     * still in pendingDownloads release the foreground count, while a successful update is always
     * broadcast as DOWNLOADED and may fire the autoplay intent.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.sampleapps.trlingtndungoffln.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.sampleapps.trlingtndungoffln.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.sampleapps.trlingtndungoffln.extra.PATH");
                    final boolean autoPlay = intent.getBooleanExtra("com.sampleapps.trlingtndungoffln.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        final PendingIntent pi = intent.getParcelableExtra("com.sampleapps.trlingtndungoffln.extra.AUTOPLAY_INTENT");
                        if (pi != null) {
                            try {
                                pi.send();
                            } catch (PendingIntent.CanceledException ce) {

                            }
                        }
                    }
                    // Evaluated before removal, as in the downloader receiver, because
                    // isPendingDownload is false once the key is removed.
                    final boolean tracked = isPendingDownload(key);
                    if (tracked) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                    }
                    broadcastDownloaded(key, path);
                    if (tracked) {
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.sampleapps.trlingtndungoffln.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.sampleapps.trlingtndungoffln.extra.KEY");
                if (key != null && key.length() > 0) {
                    final boolean tracked = isPendingDownload(key);
                    if (tracked) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.sampleapps.trlingtndungoffln.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.sampleapps.trlingtndungoffln.extra.KEY");
                if (key != null && key.length() > 0) {
                    final boolean tracked = isPendingDownload(key);
                    if (tracked) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Static, so maps outlive a single service instance and can be found by file name from other
     * components through getCache. It is a ConcurrentHashMap, created on first registration, and
     * ConcurrentHashMap rejects null keys and values; registerCache guards against both.
     */
    private static Map<String, AudioCacheMap> audioCaches;


    /**
     * If set, it receives each status change after the STATUS_CHANGE broadcast has been sent.
     */
    private StatusCallback statusListener;


    /**
     * Keys of downloads whose end must lower foregroundCount. The set is null rather than empty
     * when nothing is tracked.
     */
    private Set<String> pendingDownloads;


    /**
     * Installed as statusCallback on each map made current here. Each state change stamps
     * lastChangeTime, which makes a save due, and broadcasts the state name and key.
     */
    private AudioCacheStatusListener.StatusCallback cacheStatusListener = new AudioCacheStatusListener.StatusCallback() {
        @Override
        public final void onStatusChanged(String key, CacheItem.State state) {
            lastChangeTime = System.currentTimeMillis();
            Intent i = new Intent();
            i.setAction("com.sampleapps.trlingtndungoffln.AudioCache.broadcast.STATUS_CHANGE");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("com.sampleapps.trlingtndungoffln.extra.STATUS", state.name());
            i.putExtra("com.sampleapps.trlingtndungoffln.extra.FILE", key);
            localBroadcastManager.sendBroadcast(i);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, state);
            }
        }
    };

    /**
     * An empty or null name is ignored, and a null map removes the entry, so callers can
     * unregister with the same call.
     */
    public static void registerCache(final String fileName, final AudioCacheMap cacheMap) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        if (audioCaches == null) {
            audioCaches = new ConcurrentHashMap<>();
        }
        if (audioCaches != null) {
            if (cacheMap != null) {
                audioCaches.put(fileName, cacheMap);
            } else {
                audioCaches.remove(fileName);
            }
        }
    }

    /**
     * Returns null for an empty or null name, before any map has been registered, or when no map
     * is registered under that name.
     */
    public static AudioCacheMap getCache(final String fileName) {
        AudioCacheMap cacheMap = null;
        if (fileName != null && fileName.length() > 0 && audioCaches != null) {
            cacheMap = audioCaches.get(fileName);
        }
        return cacheMap;
    }

    /**
     * Stores a "notfound_" flag for fileName in the service's private preferences. apply() writes
     * asynchronously, and mergeAndDeleteCache reads the flag back.
     */
    private static void markFileNotFound(final Context context, final String fileName) {
        if (fileName != null && fileName.length() > 0) {
            final SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                final SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * loadingFileName is set before the loader is started, so a repeated request for the same file
     * is dropped until a reply clears it. A matching pendingFileName is cleared because that
     * deferred load is now running.
     */
    final void startLoader(final String fileName) {
        if (fileName == null || fileName.length() <= 0 || fileName.equals(loadingFileName)) {
            return;
        }
        final Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.sampleapps.trlingtndungoffln.extra.FILENAME", fileName);
        loadingFileName = fileName;
        startService(intent);
        if (fileName.equals(pendingFileName)) {
            pendingFileName = "";
        }
    }

    /**
     * The map is registered under fileName before the saver starts, so it is reachable through
     * getCache by the time the saver runs. saveStartTime is taken here, so changes made during the
     * save remain newer than the time recorded on SAVED.
     */
    private void startSaver(final String fileName, final AudioCacheMap cacheMap) {
        if (fileName == null || fileName.length() <= 0 || cacheMap == null || fileName.equals(savingFileName)) {
            return;
        }
        final Intent intent = new Intent(this, AudioCacheSaver.class);
        AudioCacheService.registerCache(fileName, cacheMap);
        intent.putExtra("com.sampleapps.trlingtndungoffln.extra.FILENAME", fileName);
        savingFileName = fileName;
        saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Makes the map for fileName current. An unknown name gets a fresh map, holding the entries of
     * the map used so far when merging, that is registered at once and filled by the loader. A
     * known map gets this service's listeners back, since onDestroy clears them.
     */
    private void selectCache(final String fileName, final boolean merge) {
        final AudioCacheMap cacheMap = AudioCacheService.getCache(fileName);
        if (cacheMap == null) {
            final AudioCacheMap previous = cache;
            cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), evictionListener);
            cache.statusCallback = cacheStatusListener;
            if (merge && previous != null) {
                cache.mergeFrom(previous);
            }
            AudioCacheService.registerCache(fileName, cache);
            // Called after registration, so the map is already reachable through getCache when the
            // loader runs.
            startLoader(fileName);
        } else {
            cacheMap.evictionListener = evictionListener;
            cacheMap.statusCallback = cacheStatusListener;
            if (merge && cache != null && cacheMap != cache) {
                cacheMap.mergeFrom(cache);
            }
            cache = cacheMap;
        }
        // Set last, after the map is chosen. Loader replies compare against this name, and they
        // arrive asynchronously after this method returns.
        currentFileName = fileName;
    }

    /**
     * fileName must not be null, since its length is read first. Choosing the same file does
     * nothing. If no file was chosen yet, the map collected so far is merged into the chosen one.
     * Otherwise, switching from "a" to "b" saves the current map as "a" and then selects "b"
     * without a merge.
     */
    public final void setCurrentFile(final String fileName) {
        if (fileName.length() > 0) {
            if (cache != null) {
                if (fileName.equals(currentFileName)) {
                    return;
                } else if (currentFileName == null || currentFileName.length() <= 0) {
                    selectCache(fileName, true);
                    return;
                }
                AudioCacheService.registerCache(currentFileName, cache);
                saveCache(currentFileName);
            }
            selectCache(fileName, false);
        }
    }


    /**
     * Always saves under currentFileName. startSaver does nothing if that name is empty or a save
     * of it is already running.
     */
    private void saveIfChanged() {
        if (hasPendingSave()) {
            startSaver(currentFileName, cache);
        }
    }

    private boolean hasPendingSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The broadcast helpers below send through LocalBroadcastManager with CATEGORY_DEFAULT, so
     * only receivers in this process with matching filters get them.
     */
    final void broadcastDownloaded(final String fromUri, final String toPath) {
        Intent i = new Intent();
        i.setAction("com.sampleapps.trlingtndungoffln.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.sampleapps.trlingtndungoffln.extra.FROM_URI", fromUri);
        i.putExtra("com.sampleapps.trlingtndungoffln.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(i);
    }

    final void broadcastDeleted(final String fromUri, final String toPath) {
        Intent i = new Intent();
        i.setAction("com.sampleapps.trlingtndungoffln.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.sampleapps.trlingtndungoffln.extra.FROM_URI", fromUri);
        i.putExtra("com.sampleapps.trlingtndungoffln.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(i);
    }

    final void broadcastCancelled(final String file) {
        Intent i = new Intent();
        i.setAction("com.sampleapps.trlingtndungoffln.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.sampleapps.trlingtndungoffln.extra.FILENAME", file);
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Used when no detail is available; FILE is set to an empty string rather than left out.
     */
    final void broadcastError() {
        Intent i = new Intent();
        i.setAction("com.sampleapps.trlingtndungoffln.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.sampleapps.trlingtndungoffln.extra.FILE", "");
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Unlike broadcastError, this puts the text under ERROR_MESSAGE and the item key under FILE.
     */
    final void broadcastErrorMessage(String key, String errorMessage) {
        Intent i = new Intent();
        i.setAction("com.sampleapps.trlingtndungoffln.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.sampleapps.trlingtndungoffln.extra.ERROR_MESSAGE", errorMessage);
        i.putExtra("com.sampleapps.trlingtndungoffln.extra.FILE", key);
        localBroadcastManager.sendBroadcast(i);
    }

    final void broadcastLoaded(final String file) {
        Intent i = new Intent();
        i.setAction("com.sampleapps.trlingtndungoffln.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.sampleapps.trlingtndungoffln.extra.FILENAME", file);
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Saves the current map under the given name, which may differ from currentFileName;
     * setCurrentFile relies on this to store the outgoing file before switching.
     */
    private void saveCache(final String fileName) {
        startSaver(fileName, cache);
    }

    /**
     * Every call counts one more foreground holder. Repeated startForeground calls reuse one id,
     * so they update one notification.
     */
    private void startForegroundNotification(final Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // Uses the "audio_cache" channel that onCreate creates on Android O and later. It is
            // ongoing and alerts only once, so frequent progress updates stay silent.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * fileName must not be null. Files marked not found, and the current file, are skipped.
     * Otherwise the loader is asked to read the file with MERGE_AND_DELETE, and the loader
     * receiver finishes the merge. loadingFileName is left untouched, so this load does not block
     * a normal load.
     */
    public final void mergeAndDeleteCache(final String fileName) {
        if (fileName.length() > 0) {
            boolean notFound = false;
            if (fileName.length() > 0) {
                final SharedPreferences sharedPreferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (sharedPreferences != null) {
                    notFound = sharedPreferences.getBoolean("notfound_" + fileName, false);
                }
            }
            if (!notFound && !fileName.equals(currentFileName)) {
                final Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.sampleapps.trlingtndungoffln.extra.FILENAME", fileName);
                intent.putExtra("com.sampleapps.trlingtndungoffln.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Null-safe for both the set and the key.
     */
    final boolean isPendingDownload(final String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * The set is created lazily here and dropped again by the receivers when it empties.
     */
    private void addPendingDownload(final String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Returns true when the download is already tracked, when a cached copy still exists on disk
     * (which is reported as ALREADY_IN_CACHE and set READY), or when a new download is started. It
     * returns false with no map, with an empty or null key, or when offline. A cached entry whose
     * file has gone missing falls through and is downloaded again.
     */
    public final boolean startDownload(final String fromUri, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent) {
        if (isPendingDownload(fromUri)) {
            return true;
        }
        if (cache == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }
        if (!overwrite && cache.isCached(fromUri)) {
            final String fullPath = cache.getPath(fromUri);
            final File file = new File(fullPath);
            if (file.exists()) {
                cache.setState(fromUri, CacheItem.State.READY);
                broadcastAlreadyInCache(fromUri, fullPath);
                return true;
            }
        }
        if (ConnectivityChecker.isOnline()) {
            cache.setState(fromUri, CacheItem.State.QUEUED);
            // The directory is created before a path inside it is assigned; the result of mkdirs
            // is not checked.
            final File directory = new File(cache.getDirectory());
            directory.mkdirs();
            final String fullPath = cache.createPath(fromUri);
            cache.setPath(fromUri, fullPath);
            final Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();
            // Counted before the downloader starts, and paired with addPendingDownload below, so
            // the completion of this key brings the count back down.
            startForegroundNotification(notification);
            final Intent downloadIntent = new Intent(this, FileDownloader.class);
            downloadIntent.putExtra("com.sampleapps.trlingtndungoffln.extra.FROM_URI", fromUri);
            downloadIntent.putExtra("com.sampleapps.trlingtndungoffln.extra.TO_PATH", cache.getPath(fromUri));
            downloadIntent.putExtra("com.sampleapps.trlingtndungoffln.extra.ACCEPT_HEADER", "audio/*");
            downloadIntent.putExtra("com.sampleapps.trlingtndungoffln.extra.AUTOPLAY", autoplay);
            // Tags the download with the current file name, so a reply arriving after a file
            // switch is routed to the updater instead of the new map.
            downloadIntent.putExtra("com.sampleapps.trlingtndungoffln.extra.AUDIO_CACHE_FILENAME", currentFileName);
            downloadIntent.putExtra("com.sampleapps.trlingtndungoffln.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null) {
                downloadIntent.putExtra("com.sampleapps.trlingtndungoffln.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
            downloadIntent.putExtra("com.sampleapps.trlingtndungoffln.extra.OVERWRITE", false);
            final ArrayList<String> unacceptable = new ArrayList<>();
            unacceptable.add("text/html");
            downloadIntent.putStringArrayListExtra("com.sampleapps.trlingtndungoffln.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
            startService(downloadIntent);
            addPendingDownload(fromUri);
            return true;
        }
        return false;
    }

    private void broadcastAlreadyInCache(final String fromUri, final String fullPath) {
        Intent i = new Intent();
        i.setAction("com.sampleapps.trlingtndungoffln.AudioCache.broadcast.ALREADY_IN_CACHE");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.sampleapps.trlingtndungoffln.extra.FROM_URI", fromUri);
        i.putExtra("com.sampleapps.trlingtndungoffln.extra.TO_PATH", fullPath);
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Shorthand for a plain download that keeps an existing cached copy and does not autoplay.
     */
    public final boolean download(final String url) {
        return startDownload(url, false, false, null);
    }

    /**
     * Only items that are QUEUED or DOWNLOADING are cancelled. The state is not changed here; it
     * changes when the downloader's CANCELLED broadcast comes back.
     */
    public final void cancelDownload(final String key) {
        if (cache == null || key == null || key.length() <= 0) {
            return;
        }
        final CacheItem.State state = cache.getState(key);
        if (state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING) {
            Intent downloadIntent = new Intent("com.sampleapps.trlingtndungoffln.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            downloadIntent.putExtra("com.sampleapps.trlingtndungoffln.extra.FROM_URI", key);
            downloadIntent.putExtra("com.sampleapps.trlingtndungoffln.extra.TIMESTAMP", System.currentTimeMillis());
            downloadIntent.putExtra("com.sampleapps.trlingtndungoffln.extra.AUDIO_CACHE_FILENAME", currentFileName);
            startService(downloadIntent);
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get this instance through the binder and call its public methods directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind when clients bind again, instead of onBind.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. Low importance and no lights,
        // vibration, badge or lock-screen display keep the download notification quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("audio_cache", name, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // A new map is created only when none is usable; either way it gets this instance's status
        // callback.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), evictionListener);
        }
        cache.statusCallback = cacheStatusListener;
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.sampleapps.trlingtndungoffln.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.sampleapps.trlingtndungoffln.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.sampleapps.trlingtndungoffln.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.sampleapps.trlingtndungoffln.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.sampleapps.trlingtndungoffln.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.sampleapps.trlingtndungoffln.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.sampleapps.trlingtndungoffln.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.sampleapps.trlingtndungoffln.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // A fresh receiver cannot see replies to a save started earlier, so the save
                // marker is reset to allow new saves. The loader marker below is reset for the
                // same reason.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.sampleapps.trlingtndungoffln.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.sampleapps.trlingtndungoffln.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.sampleapps.trlingtndungoffln.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.sampleapps.trlingtndungoffln.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.sampleapps.trlingtndungoffln.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.sampleapps.trlingtndungoffln.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.sampleapps.trlingtndungoffln.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every accepted action returns START_NOT_STICKY, so the system does not restart the
        // service with a null intent after killing it.
        final String action = intent.getAction();
        if (action.equals("com.sampleapps.trlingtndungoffln.AudioCache.action.START")) {
            return START_NOT_STICKY;
        } else if (action.equals("com.sampleapps.trlingtndungoffln.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.sampleapps.trlingtndungoffln.extra.FILENAME");
            // An empty or missing FILENAME falls back to the current file, and with
            // ONLY_IF_CHANGED the save runs only when a change is newer than the last successful
            // save.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            final boolean onlyIfChanged = intent.getBooleanExtra("com.sampleapps.trlingtndungoffln.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasPendingSave()) {
                saveCache(fileName);
            }
            return START_NOT_STICKY;
        } else if (action.equals("com.sampleapps.trlingtndungoffln.AudioCache.action.LOAD_CACHE")) {
            // As with saving, a missing name means the current file; startLoader ignores an empty
            // name and a file already loading.
            String fileName = intent.getStringExtra("com.sampleapps.trlingtndungoffln.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            startLoader(fileName);
            return START_NOT_STICKY;
        } else if (action.equals("com.sampleapps.trlingtndungoffln.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.sampleapps.trlingtndungoffln.AudioCache.action.DOWNLOAD")) {
            final String url = intent.getStringExtra("com.sampleapps.trlingtndungoffln.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.sampleapps.trlingtndungoffln.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.sampleapps.trlingtndungoffln.extra.AUTOPLAY", false);
            final PendingIntent pi = intent.getParcelableExtra("com.sampleapps.trlingtndungoffln.extra.AUTOPLAY_INTENT");
            startDownload(url, overwrite, autoplay, pi);
        } else if (action.equals("com.sampleapps.trlingtndungoffln.AudioCache.action.DELETE")) {
            final String url = intent.getStringExtra("com.sampleapps.trlingtndungoffln.extra.FROM_URI");
            deleteItem(url);
        }
        return START_NOT_STICKY;
    }

    /**
     * The item setters and getters below act on whatever map is current, and do nothing or return
     * defaults once onDestroy has cleared it.
     */
    public final void setItemStatus(String url, int code, CacheItem.State state) {
        if (cache == null) {
            return;
        }
        cache.setStatus(url, code, state);
    }

    public final void setItemSize(String url, int size) {
        if (cache == null) {
            return;
        }
        cache.setSize(url, size);
    }

    /**
     * Returns false offline or when the item is not cached, and true once deletion has been
     * started or is not needed. The file is deleted in the background, and the callback then
     * clears the cached flag, sets READY and broadcasts DELETED, or reports an error. A file
     * already gone is just marked not cached, with no broadcast.
     */
    public final boolean deleteItem(String url) {
        if (cache == null || url == null || url.length() <= 0 || !ConnectivityChecker.isOnline() || !cache.isCached(url)) {
            return false;
        }
        final String path = cache.getPath(url);
        if (path != null && path.length() > 0) {
            final File file = new File(path);
            if (file.exists()) {
                final FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                    @Override
                    public final void onDeleted(boolean success) {
                        if (success) {
                            cache.setCached(url, false);
                            cache.setState(url, CacheItem.State.READY);
                            broadcastDeleted(url, path);
                        } else {
                            broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                });
                task.execute(path);
            } else {
                cache.setCached(url, false);
                cache.setState(url, CacheItem.State.READY);
            }
        }
        return true;
    }

    public final void setItemCached(String url, boolean cached) {
        if (cache == null) {
            return;
        }
        cache.setCached(url, cached);
    }

    public final void setItemState(String url, CacheItem.State state) {
        if (cache == null) {
            return;
        }
        cache.setState(url, state);
    }

    /**
     * With no map, an empty item is returned instead of null.
     */
    public final CacheItem getItem(final String key) {
        if (cache == null) {
            return CacheItem.empty();
        }
        return cache.getItem(key);
    }

    public final boolean isAvailable(String url) {
        if (cache == null) {
            return false;
        }
        return cache.isAvailable(url);
    }

    public final boolean isCached(String url) {
        if (cache == null) {
            return false;
        }
        return cache.isCached(url);
    }

    public final String getItemPath(String url) {
        if (cache == null) {
            return "";
        }
        return cache.getPath(url);
    }

    public final String getItemName(String url) {
        if (cache == null) {
            return "";
        }
        return cache.getName(url);
    }

    public final String getCacheDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        }
        return "";
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The save runs while cache is still set, since startSaver needs the map. Afterwards the
        // listeners are detached because the map stays in the static registry; selectCache
        // installs them again if a later instance picks it up.
        saveIfChanged();
        if (cache != null) {
            cache.statusCallback = null;
            cache.evictionListener = null;
        }
        cache = null;
        super.onDestroy();
    }
}
