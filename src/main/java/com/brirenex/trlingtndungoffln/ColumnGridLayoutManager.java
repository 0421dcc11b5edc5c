package com.brirenex.trlingtndungoffln;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A GridLayoutManager with a fixed column width allowing setSpanCount changes depending on the width of the view it is inflated
 * within.
 *
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    // Keep a reference to the RecyclerView to which this GridLayoutManager is attached
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);

    // Also keep track of the latest set spanCount, so we can calculate a new one, and call setSpanCount with it, if and when needed.
    protected int spanCount;


    /**
     * The superclass constructor calls the overridden setSpanCount, which fills the spanCount
     * field. The field has no initializer, so that value is kept.
     */
    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);

    }

    /**
     * Computes and returns the new spanCount depending on the RecyclerView's width, if it is already measured. Else, if said width is 0, registers a ViewTreeObserver to call onGlobalLayout() just after it has been.
     *
     * @param spanCount The spanCount to use if we can't contradict it.
     * @return the new spanCount depending on the RecyclerView's width.
     */
    protected final int computeSpanCount(int spanCount) {
        RecyclerView recycler = recyclerRef.get();
        if (recycler == null)
            return spanCount;
        // A width of 0 means layout has not happened yet. The given count is kept until the
        // listener recomputes it.
        if (recycler.getWidth() == 0) {
            // This means the RV hasn't been measured yet.
            // Register a ViewTreeObserver to recompute the span count after the RV has been measured and laid out.
            recycler.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recycler));

            return spanCount;
        } else {
            int proposedGridItemWidth = 0;

            Context context = recycler.getContext();
            // Only landscape adapts the count. In portrait the given spanCount is returned
            // unchanged.
            if (!DisplayUtils.isLandscape(context)) {
                return spanCount;
            } else
                // The ideal width of a grid item
                proposedGridItemWidth = DisplayUtils.getScreenWidth(context) / spanCount;

            int bestSpanCount = spanCount;
            int minWidthDiff = Integer.MAX_VALUE;
            // Starting at MAX_VALUE means the first iteration can never break.
            int lastWidthDiff = Integer.MAX_VALUE;

            // Look for the column count whose column width is closest to proposedGridItemWidth.
            // The loop stops as soon as the difference grows again.

            // Check from 0 to 8 more columns
            for (int i = 0; i < 9; i++) {
                int currentWidthDiff;
                // For example, screen width 1920 and spanCount 3 give a target of 640. With a
                // RecyclerView width of 2600, 3 columns give 866 (diff 226), 4 give 650 (diff 10)
                // and 5 give 520 (diff 120), so the loop stops with 4.
                currentWidthDiff = Math.abs(proposedGridItemWidth - recycler.getWidth() / (spanCount + i));

                if (currentWidthDiff < minWidthDiff) {
                    minWidthDiff = currentWidthDiff;
                    bestSpanCount = spanCount + i;
                } else {
                    // The loop stops only when the difference strictly grows; an equal difference
                    // lets the search continue.
                    if (currentWidthDiff > lastWidthDiff)
                        // Past the ideal width
                        break;
                }
                lastWidthDiff = currentWidthDiff;
            }
            return bestSpanCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        // A weak reference, so this manager does not keep a detached RecyclerView alive.
        recyclerRef = new WeakReference<>(view);
        // Recomputes from the last count set, not from the constructor's argument.
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Recorded so that the next computeSpanCount starts from the count actually in use.
        this.spanCount = spanCount;
    }

    /*
       * This ViewTreeObserver.OnGlobalLayoutListener is added when the RecyclerView has not been
       * measured yet. When the next layout occurs, the width is then known, and this
       * ViewTreeObserver.OnGlobalLayoutListener recomputes and sets the span count.
       */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            // Holds a strong reference to the RecyclerView until the listener fires and removes
            // itself.
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // removeOnGlobalLayoutListener exists only from API 16. If the width is still 0 when
            // this runs, computeSpanCount registers a new listener.
            // Unregister itself, so as to run only once
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            else
                recyclerView
                        .getViewTreeObserver()
                        .removeOnGlobalLayoutListener(this);

            // Set new spanCount
            ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(spanCount));
        }
    }
}
