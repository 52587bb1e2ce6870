/*
 * Grid layout manager that picks its column count from the RecyclerView's actual width. The first
 * count set, from the constructor, is kept as a base; when the view attaches, calculateSpanCount
 * tries that count and up to eight larger ones and keeps the one whose column width comes closest
 * to the DisplayHelper grid width divided by the base. If the view has no width yet,
 * SpanCountUpdater waits for the next layout pass and applies the count then.
 */
package com.pelbetra.hananattaki;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    public static final int COLUMN_COUNTS_TO_TRY = 9;  // number of column counts tried when calculating the ideal column count

    public ColumnGridLayoutManager(Context context, int columnCount) {
        super(context, columnCount);
    }

    /**
     * Searches upward from columnCount and stops at the first count whose gap grows again, so the
     * result is never below the base. Example: base 2 and grid width 720 give a target of 360; on
     * a 1080-wide view, 2 columns give 540 (gap 180), 3 give 360 (gap 0), 4 give 270 (gap 90,
     * larger than before), so the search stops and returns 3.
     */
    protected final int calculateSpanCount(int columnCount) {
        int result = columnCount;
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView != null) {
            // A width of 0 means the view has not been laid out yet; the base count is returned
            // now and the listener recalculates after layout.
            if (recyclerView.getWidth() == 0) {
                // Use ViewTreeObserver to run an action when recyclerView is ready.
                recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            } else {
                Context context = recyclerView.getContext();
                if (DisplayHelper.hasGridWidth(context)) {
                    int width = recyclerView.getWidth();
                    int columnWidth = DisplayHelper.getGridWidth(context) / columnCount;
                    int column = columnCount;
                    int minDiff = Integer.MAX_VALUE;
                    int prevDiff = Integer.MAX_VALUE;
                    for (int i = 0; i < COLUMN_COUNTS_TO_TRY; i++) {
                        int c = columnCount + i;
                        int w = width / c;
                        int diff = Math.abs(w - columnWidth);
                        if (diff < minDiff) {
                            minDiff = diff;
                            column = c;
                        } else if (diff > prevDiff) {
                            break;
                        }
                        prevDiff = diff;
                    }
                    result = column;
                } else {
                    recyclerView.getWidth();
                }
            }
        }
        return result;
    }

//  Override this method to share the RecyclerView instance with ColumnGridLayoutManager when it's attached to window:
    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        // The reference must be set before calculating, because calculateSpanCount reads the view
        // from it.
        recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
        int columnCount = calculateSpanCount(spanCount);
        setSpanCount(columnCount);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        // Cleared so later calculations find no view and keep the base count.
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Keeps the constructor's count as the base that later recalculations start from.
        if (this.spanCount == 0) {
            this.spanCount = spanCount;
        }
    }

    /**
     * Removes itself on the first layout callback, so the recalculation runs once; versions below
     * Jelly Bean need the older removal method.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            int columnCount = calculateSpanCount(spanCount);
            ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(columnCount);
        }

        private RecyclerView recyclerView;
    }

    /**
     * Base column count: the first value passed to setSpanCount, normally the constructor's.
     */
    protected int spanCount;
    /**
     * Weak so the manager does not keep a detached view alive; it starts empty, so
     * calculateSpanCount returns the base until attachment.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
}
