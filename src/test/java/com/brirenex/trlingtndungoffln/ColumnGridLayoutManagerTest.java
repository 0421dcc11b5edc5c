/*
 * Checks that ColumnGridLayoutManager picks its span count from the width it is laid out at in
 * landscape, and keeps the requested count in portrait. Each case builds a fresh activity holding
 * a RecyclerView of the given width, runs the main looper so layout happens, then reads the span
 * count.
 */
package com.brirenex.trlingtndungoffln;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class ColumnGridLayoutManagerTest {
    private int spanCountAfterLayout(int width) {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final FrameLayout root = new FrameLayout(activity);
        final RecyclerView recycler = new RecyclerView(activity);
        final ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        recycler.setLayoutManager(manager);
        root.addView(recycler, new FrameLayout.LayoutParams(width, 500));
        activity.setContentView(root);
        // Idling the main looper runs the pending layout pass, so the span count read next is the
        // one chosen for this width.
        shadowOf(Looper.getMainLooper()).idle();
        return manager.getSpanCount();
    }

    @Test
    public void landscapeColumnsFollowTheWidthOnceLaidOut() {
        // Screen 1920 and 3 columns aim at 640 a column: 2600 fits 4 columns of 650 best.
        assertEquals(4, spanCountAfterLayout(2600));
        // A width equal to the screen width keeps the 3 columns that were asked for.
        assertEquals(3, spanCountAfterLayout(1920));
        // The new qualifiers hold for the activities built after this line, so the same 2600 width
        // now keeps 3 columns.
        RuntimeEnvironment.setQualifiers("port");
        assertEquals(3, spanCountAfterLayout(2600));
    }
}
