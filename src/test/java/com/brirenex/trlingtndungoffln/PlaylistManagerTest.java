/*
 * Runs PlaylistManager's intent handling directly on the test thread and checks the local
 * broadcasts it sends, the status it keeps, and the playlist file. Setup creates the service,
 * registers one receiver for all five reply actions, and presets a playlist with id "p1". Each
 * step clears the collected broadcasts, handles one intent, and idles the main looper so the local
 * broadcasts are delivered. It then returns the last one. The tests cover expanding and saving,
 * loading a file while it is fresh, loading a stale or missing file or an empty filename, and
 * cancelling.
 */
package com.brirenex.trlingtndungoffln;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The max-age extra key is written out in full here, so the tests read it as an intent extra
     * under this name.
     */
    private static final String MAX_AGE = "com.brirenex.trlingtndungoffln.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String FILE = "test-playlist.json";

    private PlaylistManager manager;
    /**
     * Every delivered broadcast is appended here in order, so a test can inspect the first as well
     * as the last.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        manager = Robolectric.buildService(PlaylistManager.class).create().get();
        final IntentFilter filter = new IntentFilter();
        for (String action : new String[] {PlaylistManager.BROADCAST_LOADED, PlaylistManager.BROADCAST_NOT_LOADED,
                PlaylistManager.BROADCAST_EXPANDED, PlaylistManager.BROADCAST_SAVED, PlaylistManager.BROADCAST_ERROR}) {
            filter.addAction(action);
        }
        // An intent that carries categories matches only a filter that lists all of them, so this
        // lets broadcasts in the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(manager).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // The expanded file keeps this id, which is why the loaded playlist later reports "p1".
        PlaylistManager.setCurrentPlaylist(new Playlist("p1", "Test"));
    }

    /**
     * If handling sends no broadcast, the last-element lookup throws IndexOutOfBoundsException and
     * the test fails.
     */
    private Intent handle(Intent intent) {
        broadcasts.clear();
        manager.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return broadcasts.get(broadcasts.size() - 1);
    }

    private Intent expand() {
        // The playlist is built from the four resource arrays of file names, titles, descriptions
        // and track types.
        return PlaylistManager.createExpandIntent(manager, FILE, R.array.files, R.array.titles,
                R.array.descriptions, R.array.track_types);
    }

    private Intent load(long maxAge) {
        return PlaylistManager.createLoadIntent(manager, FILE).putExtra(MAX_AGE, maxAge);
    }

    @Test
    public void expandedPlaylistIsSavedAndLoadsBackWhileFresh() {
        assertEquals(PlaylistStatus.UNKNOWN, PlaylistManager.readStatus(manager));
        // An expand sends EXPANDED first and SAVED last.
        assertEquals(PlaylistManager.BROADCAST_SAVED, handle(expand()).getAction());
        assertEquals(PlaylistManager.BROADCAST_EXPANDED, broadcasts.get(0).getAction());
        assertEquals(PlaylistStatus.SAVED, PlaylistManager.readStatus(manager));
        // The status is stored as the enum name under the "STATUS" key in the preferences file
        // named by getPrefsName.
        assertEquals("SAVED", manager.getSharedPreferences(PlaylistManager.getPrefsName(), Context.MODE_PRIVATE)
                .getString("STATUS", null));

        // Clearing the playlist makes the next assertions prove that the load filled it from the
        // file.
        PlaylistManager.setCurrentPlaylist(null);
        assertEquals(PlaylistManager.BROADCAST_LOADED, handle(load(60000)).getAction());
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(manager));
        final Playlist loaded = PlaylistManager.getCurrentPlaylist();
        assertEquals("p1", loaded.id);
        assertEquals(3, loaded.tracks.size());
        assertEquals("Evening", loaded.tracks.get(1).title);
        assertEquals("http://127.0.0.1:8765/untagged.mp3", loaded.tracks.get(2).url);
    }

    @Test
    public void staleMissingAndUnnamedFilesAreNotLoaded() {
        handle(expand());
        final File file = manager.getFileStreamPath(FILE);
        // The file is dated two days back, so a one-day (86400000 ms) max age reports STALE, while
        // a max age of 0 still loads it.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        Intent reply = handle(load(86400000L));
        assertEquals(PlaylistManager.BROADCAST_NOT_LOADED, reply.getAction());
        assertEquals("STALE", reply.getStringExtra(PlaylistManager.EXTRA_STATUS));
        assertEquals(PlaylistManager.BROADCAST_LOADED, handle(load(0)).getAction());

        // Once the file is deleted, even a load with no age limit reports NOT_FOUND.
        assertTrue(file.delete());
        reply = handle(load(0));
        assertEquals(PlaylistManager.BROADCAST_NOT_LOADED, reply.getAction());
        assertEquals("NOT_FOUND", reply.getStringExtra(PlaylistManager.EXTRA_STATUS));

        // An empty filename ends in an error broadcast and ERROR_LOADING, and the
        // loading-or-expanding flag is cleared.
        reply = handle(PlaylistManager.createLoadIntent(manager, ""));
        assertEquals(PlaylistManager.BROADCAST_ERROR, reply.getAction());
        assertEquals(PlaylistStatus.ERROR_LOADING, PlaylistManager.readStatus(manager));
        assertFalse(PlaylistManager.isLoadingOrExpanding(manager));
    }

    @Test
    public void cancelStopsLoadingAndExpanding() {
        handle(expand());
        // The cancel goes through onStartCommand with start id 1, the way a started service gets
        // it.
        manager.onStartCommand(new Intent(PlaylistManager.ACTION_CANCEL, null, manager, PlaylistManager.class), 0, 1);
        Intent reply = handle(load(0));
        assertEquals(PlaylistManager.BROADCAST_ERROR, reply.getAction());
        assertEquals("CANCELLED_LOADING", reply.getStringExtra(PlaylistManager.EXTRA_STATUS));
        // The cancel still holds for the expand after the load, and that expand sends a single
        // broadcast with no filename extra.
        reply = handle(expand());
        assertEquals("CANCELLED_EXPANDING", reply.getStringExtra(PlaylistManager.EXTRA_STATUS));
        assertNull(reply.getStringExtra(PlaylistManager.EXTRA_FILENAME));
        assertEquals(1, broadcasts.size());
    }

    @Test
    public void expandCancelledBeforeItStartsEndsCancelled() {
        // Cancelling before any work has run makes the next expand end at once with one broadcast
        // and the CANCELLED_EXPANDING status.
        manager.onStartCommand(new Intent(PlaylistManager.ACTION_CANCEL, null, manager, PlaylistManager.class), 0, 1);
        final Intent reply = handle(expand());
        assertEquals(1, broadcasts.size());
        assertEquals("CANCELLED_EXPANDING", reply.getStringExtra(PlaylistManager.EXTRA_STATUS));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, PlaylistManager.readStatus(manager));
    }
}
