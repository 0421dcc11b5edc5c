/*
 * Drives playback from the player screen and reads the now-playing text after each step. Setup
 * starts the local track server and the app, then lays out the list through
 * PlayerScreenTest.start. It then gives every playlist URL media info in Robolectric's shadow
 * media player, so the player can prepare those tracks. Each check taps a list row or a control
 * button, pumps the app's queued work, and compares the text shown.
 */
package com.brirenex.trlingtndungoffln;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private TrackServer server;
    private AppRunner runner;
    private AudioplayerActivity activity;

    @Before
    public void setUp() throws Exception {
        server = TrackServer.start(AppRunner.TRACKS);
        runner = new AppRunner(RuntimeEnvironment.getApplication());
        PlaylistManager.setCurrentPlaylist(null);
        activity = PlayerScreenTest.start(runner);
        for (AudioItem item : PlaylistManager.getCurrentPlaylist().tracks) {
            // Each track URL gets a 1000 ms duration and no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(item.url), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
    }

    @After
    public void tearDown() {
        // The app is shut down before the server, so no request is still running when the port
        // closes.
        runner.destroy();
        server.stop();
    }

    /**
     * A button id of 0 clicks nothing and only pumps pending work, which reads the state left by
     * an earlier tap.
     */
    private String shows(int button) {
        if (button != 0) {
            activity.findViewById(button).performClick();
        }
        runner.pump();
        return ((TextView) activity.findViewById(R.id.now_playing)).getText().toString();
    }

    private void tap(int position) {
        // This relies on the list measured in PlayerScreenTest.start; without that layout the row
        // view at this position would be null.
        PlayerScreenTest.list(activity).getLayoutManager().findViewByPosition(position).performClick();
    }

    @Test
    public void tappedTrackPlaysPausesAndMovesOn() {
        tap(0);
        assertEquals("Playing: Morning", shows(0));
        assertEquals("Paused: Morning", shows(R.id.play_pause));
        assertEquals("Playing: Morning", shows(R.id.play_pause));
        assertEquals("Playing: Evening", shows(R.id.next));
        assertEquals("Playing: Morning", shows(R.id.previous));
    }

    @Test
    public void nextAndPreviousStopAtTheEnds() {
        tap(0);
        // Previous on the first track keeps playing it.
        assertEquals("Playing: Morning", shows(R.id.previous));
        tap(2);
        assertEquals("Playing: Untagged", shows(0));
        // Tap 2 selects the last of the three tracks, so next leaves it playing.
        assertEquals("Playing: Untagged", shows(R.id.next));
    }

    @Test
    public void trackThatFailsToPlayIsReported() {
        final String url = PlaylistManager.getCurrentPlaylist().tracks.get(1).url;
        // Setting this URL as the data source now throws this IOException, and its message is
        // shown after "Unable to play: ".
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("no such track"));
        tap(1);
        assertEquals("Unable to play: no such track", shows(0));
    }
}
