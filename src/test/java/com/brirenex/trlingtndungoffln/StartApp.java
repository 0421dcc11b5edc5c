/*
 * Finds the launcher activity the way Android resolves it, starts it with its launch intent, and
 * waits until a non-empty playlist is loaded. It then draws the whole window at 1080 by 1920 into
 * a PNG. The local track server runs for the whole run and is stopped in the finally block even if
 * a step throws.
 */
package com.brirenex.trlingtndungoffln;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.List;

/**
 * The start command (README): boots the manifest's launcher activity as Android would, with the
 * track server's stand-in running, and saves what the screen shows to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        final TrackServer server = TrackServer.start(AppRunner.TRACKS);
        try {
            // Restricting the query to the app's own package leaves only its launcher activity to
            // match.
            final Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            final List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                    .queryIntentActivities(launch, 0);
            // The first match is taken; if the manifest had no launcher activity this get would
            // throw.
            final String name = found.get(0).activityInfo.name;
            launch.setClassName(RuntimeEnvironment.getApplication(), name);
            final AppRunner runner = new AppRunner(RuntimeEnvironment.getApplication());
            // Android would create the service a screen binds; Robolectric needs its binder.
            runner.bind(AudioCacheService.class);
            // The class name comes from the manifest, so the cast to an Activity class is
            // unchecked.
            @SuppressWarnings("unchecked")
            final Activity activity = Robolectric.buildActivity(
                    (Class<? extends Activity>) Class.forName(name), launch).setup().get();
            // The loop ends only when the playlist exists and has tracks, so the screenshot shows
            // a filled list.
            runner.until(() -> PlaylistManager.getCurrentPlaylist() != null
                    && !PlaylistManager.getCurrentPlaylist().tracks.isEmpty());
            // One more pump runs the work queued by the playlist arriving before the views are
            // measured.
            runner.pump();
            final View root = activity.getWindow().getDecorView();
            // The decor view is measured and laid out by hand at the size of the bitmap, so the
            // drawing covers the whole bitmap.
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            final Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
            // Native graphics mode makes this draw real pixels into the bitmap.
            root.draw(new Canvas(bitmap));
            // The path is relative to the working directory, and the target folder must already
            // exist or opening the stream throws.
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("start: " + name + " shows " + PlaylistManager.getCurrentPlaylist().tracks.size()
                    + " tracks; saved target/screen.png");
        } finally {
            server.stop();
        }
    }
}
