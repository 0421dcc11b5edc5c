/*
 * Starts the player screen against the local track server and checks the playlist it lists. The
 * static helpers are shared with the other screen tests. list finds the RecyclerView, and start
 * waits for rows and then lays the list out so row views exist. The test starts the app twice. The
 * first start expands and saves the playlist. Clearing the in-memory playlist then makes the
 * second start load the saved file instead.
 */
package com.brirenex.trlingtndungoffln;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    private TrackServer server;
    private AppRunner runner;

    @Before
    public void setUp() throws Exception {
        server = TrackServer.start(AppRunner.TRACKS);
        runner = new AppRunner(RuntimeEnvironment.getApplication());
        // The playlist is static, so it is cleared to keep one test's playlist from leaking into
        // the next.
        PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void tearDown() {
        runner.destroy();
        server.stop();
    }

    static RecyclerView list(AudioplayerActivity activity) {
        final ViewGroup player = activity.findViewById(R.id.player);
        // The list is taken to be the last child of the player layout; adding a view after it in
        // that layout would break every test that uses this.
        return (RecyclerView) player.getChildAt(player.getChildCount() - 1);
    }

    static AudioplayerActivity start(AppRunner runner) {
        final AudioplayerActivity activity = runner.start(AudioplayerActivity.class);
        // The playlist arrives asynchronously, so the wait ends only once the adapter has rows.
        runner.until(() -> list(activity).getAdapter().getItemCount() > 0);
        final RecyclerView list = list(activity);
        // A fixed 1080 by 1920 measure and layout creates the row views that findViewByPosition
        // returns.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return activity;
    }

    @Test
    public void startExpandsSavesAndListsThePlaylistThenLoadsTheSavedFile() {
        final AudioplayerActivity activity = start(runner);
        // The first start saves the playlist it expanded, so the wait ends at SAVED.
        runner.until(() -> PlaylistManager.readStatus(activity) == PlaylistStatus.SAVED);
        final RecyclerView list = list(activity);
        assertEquals(3, list.getAdapter().getItemCount());
        final View first = list.getLayoutManager().findViewByPosition(0);
        assertEquals("Morning", ((TextView) first.findViewById(R.id.title)).getText().toString());
        assertEquals("A short morning piece", ((TextView) first.findViewById(R.id.description)).getText().toString());
        assertTrue(activity.getFileStreamPath(AudioplayerActivity.PLAYLIST_FILE).isFile());

        // With the static playlist cleared, the second start must read the file saved above, which
        // reports FRESH.
        PlaylistManager.setCurrentPlaylist(null);
        final AudioplayerActivity again = start(runner);
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(again));
        assertEquals(3, list(again).getAdapter().getItemCount());
    }
}
