/*
 * Robolectric tests for AudioCacheService and the cache map, loader and saver around it, run
 * against a local TrackServer. Tests drive the cache with download calls, start intents or local
 * broadcasts. They then wait with AppRunner.until for the cache's own broadcasts, which setUp's
 * receiver records as short strings in sent. Static state is reset in setUp, and every activity
 * and service is destroyed in tearDown.
 */
package com.brirenex.trlingtndungoffln;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Served by the TrackServer that setUp starts from AppRunner.TRACKS. The screen test expects
     * this track to show as Morning.
     */
    private static final String URL = "http://127.0.0.1:8765/morning.mp3";
    private static final String URL2 = "http://127.0.0.1:8765/evening.mp3";
    /**
     * Prefix of intent extra names; CACHE prefixes the cache's action and broadcast names.
     */
    private static final String X = "com.sampleapps.trlingtndungoffln.extra.";
    private static final String CACHE = "com.sampleapps.trlingtndungoffln.AudioCache.";

    private TrackServer server;
    private Application app;
    private AppRunner runner;
    /** AudioCache broadcasts: the action's last word, then FILE, FROM_URI or FILENAME. */
    private final List<String> sent = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = TrackServer.start(AppRunner.TRACKS);
        app = RuntimeEnvironment.getApplication();
        runner = new AppRunner(app);
        PlaylistManager.setCurrentPlaylist(null);
        // Clears the registration of every cache file name the tests use, and the current
        // playlist, so static state left by one test cannot reach the next.
        for (String name : new String[]{"a", "b", "c", "d", "e", "f", "old", AudioplayerActivity.AUDIO_CACHE_FILE}) {
            AudioCacheService.registerCache(name, null);
        }
        final IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[]{"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(CACHE + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The extra reported is FILE if present, else FROM_URI, else FILENAME. For
                // example, the DOWNLOADED broadcast with FROM_URI set to URL is recorded as
                // "DOWNLOADED " followed by URL.
                final String about = intent.hasExtra(X + "FILE") ? X + "FILE"
                        : intent.hasExtra(X + "FROM_URI") ? X + "FROM_URI" : X + "FILENAME";
                sent.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + " "
                        + intent.getStringExtra(about));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        runner.destroy();
        server.stop();
    }

    private AudioCacheService service(String file) {
        final AudioCacheService service = runner.bind(AudioCacheService.class);
        service.setCurrentFile(file);
        // The file's first load ends in LOADED, or in ERROR when there is no file yet.
        runner.until(() -> sent.contains("LOADED " + file) || sent.contains("ERROR "));
        // Cleared so that the test's checks see only broadcasts sent after the setup load.
        sent.clear();
        return service;
    }

    @Test
    public void downloadFromTheScreenCachesTheTrackAndDeleteRemovesIt() {
        // Bound before the activity starts, so the activity's bindService gets this very instance,
        // which the next until waits for.
        final AudioCacheService cache = runner.bind(AudioCacheService.class);
        final AudioplayerActivity activity = PlayerScreenTest.start(runner);
        runner.until(() -> activity.cacheService == cache);
        final View row = PlayerScreenTest.list(activity).getLayoutManager().findViewByPosition(0);
        final TextView status = activity.findViewById(R.id.now_playing);
        row.findViewById(R.id.download).performClick();
        runner.until(() -> cache.isCached(URL) && status.getText().length() > 0);
        final File file = new File(cache.getItemPath(URL));
        assertTrue(file.isFile());
        assertEquals(new File(cache.getCacheDirectory()), file.getParentFile());
        assertEquals("Downloaded: Morning", status.getText().toString());
        assertTrue(AudioCacheService.getCache(AudioplayerActivity.AUDIO_CACHE_FILE).isCached(URL));

        row.findViewById(R.id.delete).performClick();
        runner.until(() -> !file.exists() && !cache.isCached(URL));
        runner.until(() -> "Deleted: Morning".equals(status.getText().toString()));
    }

    @Test
    public void cacheIndexSurvivesRestart() {
        final AudioCacheService first = service("a");
        first.download(URL);
        // The last download ending saves the changes.
        runner.until(() -> sent.contains("SAVED a"));
        final String path = first.getItemPath(URL);
        // Unregistering a and destroying the runner leaves only the file on disk, so the second
        // service must read the index from it. The same path and an existing file show that the
        // entry came back intact.
        AudioCacheService.registerCache("a", null);
        runner.destroy();
        runner = new AppRunner(app);
        final AudioCacheService second = service("a");
        runner.until(() -> second.isCached(URL));
        assertEquals(path, second.getItemPath(URL));
        assertTrue(new File(path).isFile());
    }

    @Test
    public void downloadFromAFailingAddressEndsInError() {
        final AudioCacheService service = service("b");
        final String missing = "http://127.0.0.1:8765/missing.mp3";
        // download accepts the address and returns true. The 404 shows up only later, as the ERROR
        // state and the ERROR broadcast.
        assertTrue(service.download(missing));
        runner.until(() -> AudioCacheService.getCache("b").getState(missing) == CacheItem.State.ERROR);
        assertTrue(sent.contains("ERROR HTTP 404: " + missing));
        assertFalse(service.isCached(missing));
        assertFalse(new File(service.getItemPath(missing)).exists());
    }

    @Test
    public void mergeAndDeleteFoldsAnOlderCacheFileIn() throws Exception {
        // No eviction listener. The entry points at a path that does not exist, yet the test
        // expects it to count as cached after the merge.
        final AudioCacheMap old = new AudioCacheMap(8, null);
        old.setPath(URL2, "/x/evening.mp3");
        old.setCached(URL2, true);
        AudioCacheSaver.write(app, "old", old);
        final AudioCacheService service = service("c");
        service.download(URL);
        runner.until(() -> service.isCached(URL));
        service.mergeAndDeleteCache("old");
        // Waits until the old file is loaded and then deleted. The merged entries must also land
        // in c's registered map.
        runner.until(() -> sent.contains("LOADED old") && !app.getFileStreamPath("old").exists());
        assertTrue(service.isCached(URL2) && service.isCached(URL));
        assertEquals("/x/evening.mp3", service.getItemPath(URL2));
        assertTrue(AudioCacheService.getCache("c").isCached(URL2));
    }

    @Test
    public void pendingDownloadsHoldTheForegroundUntilTheLastEnds() {
        final AudioCacheService service = service("d");
        assertTrue(service.download(URL));
        // The repeated request still returns true. Counting DOWNLOADED broadcasts at the end shows
        // that three requests lead to two downloads.
        assertTrue(service.download(URL));
        assertTrue(service.download(URL2));
        assertTrue(service.isPendingDownload(URL) && service.isPendingDownload(URL2));
        // While any download is pending, the service holds a foreground notification. It must stop
        // only after both URLs are cached.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertFalse(shadowOf(service).isForegroundStopped());
        runner.until(() -> service.isCached(URL) && service.isCached(URL2));
        assertFalse(service.isPendingDownload(URL) || service.isPendingDownload(URL2));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(2, sent.stream().filter(s -> s.startsWith("DOWNLOADED")).count());
    }

    @Test
    public void alreadyInCacheIsNotDownloadedAgain() {
        final AudioCacheService service = service("e");
        service.download(URL);
        // Waiting for the foreground to stop makes sure the first download has fully ended before
        // the second request.
        runner.until(() -> service.isCached(URL) && shadowOf(service).isForegroundStopped());
        final long modified = new File(service.getItemPath(URL)).lastModified();
        assertTrue(service.download(URL));
        // One pump is enough: a cached URL is answered without a new download. The unchanged
        // modification time below shows the file was not rewritten.
        runner.pump();
        assertTrue(sent.contains("ALREADY_IN_CACHE " + URL));
        assertEquals(CacheItem.State.READY, AudioCacheService.getCache("e").getState(URL));
        assertFalse(service.isPendingDownload(URL));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(modified, new File(service.getItemPath(URL)).lastModified());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThereByTheUpdater() throws Exception {
        final AudioCacheService service = service("f");
        final File file = new File(app.getFilesDir(), "morning.mp3");
        assertTrue(file.createNewFile());
        // Stands in for FileDownloader's completion broadcast, naming cache file old while the
        // service's current file is f.
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent("com.sampleapps.trlingtndungoffln.FileDownloader.broadcast.DOWNLOADED")
                        .putExtra(X + "FROM_URI", URL).putExtra(X + "TO_PATH", file.getPath())
                        .putExtra(X + "AUDIO_CACHE_FILENAME", "old"));
        runner.until(() -> sent.contains("DOWNLOADED " + URL));
        final AudioCacheMap other = AudioCacheLoader.read(app, "old");
        assertTrue(other.isCached(URL));
        assertEquals(file.getPath(), other.getPath(URL));
        // The entry is written to old only; the current cache must not gain it.
        assertFalse(service.isAvailable(URL));
    }

    @Test
    public void aSaveDefersALoadOfTheSameFile() {
        final AudioCacheService service = service("a");
        service.setItemCached(URL, true);
        // SAVE and LOAD for the current file are queued back to back. The load must wait for the
        // save, so SAVED comes before LOADED and the loaded map still has URL.
        app.startService(new Intent(CACHE + "action.SAVE_CACHE", null, app, AudioCacheService.class));
        app.startService(new Intent(CACHE + "action.LOAD_CACHE", null, app, AudioCacheService.class));
        runner.until(() -> sent.contains("LOADED a"));
        assertEquals(List.of("SAVED a", "LOADED a"), sent.subList(sent.size() - 2, sent.size()));
        assertTrue(service.isCached(URL));
    }

    @Test
    public void aChangeWhileASaveRunsIsSavedNextTime() throws Exception {
        final AudioCacheService service = service("a");
        service.setItemCached(URL, true);
        // Called directly, so the save request the service starts stays queued on the application
        // for the next line to take.
        service.onStartCommand(new Intent(CACHE + "action.SAVE_CACHE"), 0, 1);
        // The saver writes now; its SAVED reply waits on the main looper until the change is made.
        Robolectric.buildService(AudioCacheSaver.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        AudioCacheSaver.awaitSaves("a");
        Thread.sleep(5);
        service.setItemCached(URL2, true);
        runner.pump();
        assertTrue(sent.remove("SAVED a"));
        // ONLY_IF_CHANGED must still save, because the URL2 change came after the last write. The
        // file then holds URL2.
        app.startService(new Intent(CACHE + "action.SAVE_CACHE", null, app, AudioCacheService.class)
                .putExtra(X + "ONLY_IF_CHANGED", true));
        runner.until(() -> sent.contains("SAVED a"));
        assertTrue(AudioCacheLoader.read(app, "a").isCached(URL2));
    }

    @Test
    public void downloadStartedBeforeTheCacheFileIsChosenIsKept() {
        final AudioCacheService service = runner.bind(AudioCacheService.class);
        assertTrue(service.download(URL));
        // The cache file is chosen only after the download was requested. The download must still
        // land, and the foreground must end.
        service.setCurrentFile("b");
        runner.until(() -> service.isCached(URL));
        assertTrue(new File(service.getItemPath(URL)).isFile());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void evictionPastTheSizeDeletesTheOldestFile() throws Exception {
        final List<String> deleted = new ArrayList<>();
        // Holds two entries at most; the listener records each evicted key with its success flag.
        final AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + success));
        final List<File> files = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            files.add(new File(app.getFilesDir(), i + ".mp3"));
            assertTrue(files.get(i).createNewFile());
            map.setPath("k" + i, files.get(i).getPath());
            // Marking k2 cached makes three entries, one past the limit, so the oldest, k0, is
            // evicted.
            map.setCached("k" + i, true);
        }
        // Eviction is reported asynchronously, so the test pumps until the listener has run.
        runner.until(() -> !deleted.isEmpty());
        assertEquals(List.of("k0 true"), deleted);
        assertFalse(files.get(0).exists() || map.isAvailable("k0"));
        assertTrue(files.get(1).exists() && map.isCached("k1") && map.isCached("k2"));
    }
}
