/*
 * Checks the track info dialog. Tapping a row's info button shows a progress dialog, which a
 * message dialog built from the fetched track's tags later replaces. A failed fetch shows a toast
 * and keeps an error message on the activity. The last test drives
 * TrackInfoDownloadListener.onError directly to show which error codes replace that message.
 */
package com.brirenex.trlingtndungoffln;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private TrackServer server;
    private AppRunner runner;
    private AudioplayerActivity activity;

    @Before
    public void setUp() throws Exception {
        server = TrackServer.start(AppRunner.TRACKS);
        runner = new AppRunner(RuntimeEnvironment.getApplication());
        PlaylistManager.setCurrentPlaylist(null);
        activity = PlayerScreenTest.start(runner);
    }

    @After
    public void tearDown() {
        runner.destroy();
        server.stop();
    }

    /**
     * Clicking info shows a ProgressDialog at once, and the wait ends only when a different dialog
     * has replaced it. That dialog's message is read, and the dialog is dismissed and the shadow's
     * record cleared so the next call starts clean.
     */
    private String infoOf(int position) {
        PlayerScreenTest.list(activity).getLayoutManager().findViewByPosition(position)
                .findViewById(R.id.info).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        runner.until(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        final Dialog dialog = ShadowDialog.getLatestDialog();
        final String text = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.dismiss();
        ShadowDialog.reset();
        return text;
    }

    @Test
    public void infoShowsTheFetchedTracksTags() {
        // Tags appear one per line in a fixed order, with the playlist description last.
        assertEquals("Title: Morning\nArtist: Dawn Ensemble\nAlbum: First Light\nGenre: Classical\n"
                + "Description: A short morning piece", infoOf(0));
        // The activity's trackInfoReady flag is checked after the dialog has been read.
        assertTrue(activity.trackInfoReady);
    }

    @Test
    public void trackWithoutTagsShowsTitleAndDescriptionOnly() {
        // Tags the file lacks are left out, not shown empty, leaving only the title and
        // description.
        assertEquals("Title: Untagged\nDescription: A track without tags", infoOf(2));
    }

    @Test
    public void failedFetchShowsTheToastAndKeepsTheError() {
        // The server has no gone.mp3, so the fetch gets a 404 and the error path runs.
        activity.showTrackInfo(new AudioItem("Gone", "", "http://127.0.0.1:" + TrackServer.PORT + "/gone.mp3", ""));
        runner.until(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // The kept message ends with the HTTP status, here "HTTP 404".
        assertTrue(activity.errorMessage.endsWith("HTTP 404"));
    }

    @Test
    public void onlyErrorCodesMinusOneAndMinusThreeKeepTheMessage() {
        // The listener is built with null as its second argument; this test only calls onError.
        final TrackInfoDownloadListener listener = new TrackInfoDownloadListener(activity, null);
        listener.onError("refused", Downloader.ERROR_CONNECTION);
        assertEquals("refused", activity.errorMessage);
        // Code -2 leaves the earlier message in place, while the two named codes each replace it.
        listener.onError("other", -2);
        assertEquals("refused", activity.errorMessage);
        listener.onError("404", Downloader.ERROR_SERVER);
        assertEquals("404", activity.errorMessage);
    }
}
