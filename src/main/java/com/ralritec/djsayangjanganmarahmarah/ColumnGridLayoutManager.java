/*
 * A GridLayoutManager that, on large screens, picks a span count so each column comes close to the
 * width it would have if the whole screen were split into the requested number of columns. It
 * holds the RecyclerView weakly while attached. If the view has no width yet, the calculation is
 * left to a one-shot global layout listener that applies it once layout happens. setSpanCount
 * records each value, so every recalculation starts from the last count set.
 */
package com.ralritec.djsayangjanganmarahmarah;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Held weakly so the manager does not keep the view alive; it is reset to an empty reference
     * on detach.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    /**
     * The last value given to setSpanCount; it is the column count that recalculations start from.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * columnCount must be positive, because it is used as a divisor, and the result is never below
     * it, since candidates only grow. Example: a screen width of 1200 px and columnCount 3 give
     * columnWidthPx 400. With availableWidth 1000, step 0 gives 1000/3 = 333 and a difference of
     * 67; step 1 gives 250 and a difference of 150. That is not smaller and is larger than the
     * last difference, so the method returns 3.
     */
    protected final int calculateSpanCount(int columnCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return columnCount;
        } else if (recyclerView.getWidth() == 0) {
            // The view has not been laid out yet, so the caller's count is returned for now and
            // the listener recalculates after layout.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            return columnCount;
        }
        Context context = recyclerView.getContext();
        if (DisplayUtils.isLargeScreen(context)) {
            int availableWidth = recyclerView.getWidth();
            // Integer division, so any remainder pixels are dropped.
            int columnWidthPx = DisplayUtils.getScreenWidth(context) / columnCount;
            int step = 0;
            int smallestDiff = Integer.MAX_VALUE;
            int targetSpanCount = columnCount;
            int lastDiff = Integer.MAX_VALUE;
            // try up to 9 span counts from columnCount on and stop once the difference grows again
            while (step < 9) {
                int candidateSpanCount = columnCount + step;
                int widthDiff = Math.abs(availableWidth / candidateSpanCount - columnWidthPx);
                if (widthDiff < smallestDiff) {
                    targetSpanCount = candidateSpanCount;
                    smallestDiff = widthDiff;
                } else if (widthDiff > lastDiff) {
                    return targetSpanCount;
                }
                step++;
                lastDiff = widthDiff;
            }
            return targetSpanCount;
        }
        return columnCount;
    }

    @Override public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<>(recyclerView);
        // The result goes back through setSpanCount, which also updates the spanCount field.
        setSpanCount(calculateSpanCount(spanCount));
    }

    @Override public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    /**
     * A one-shot listener: it removes itself on the first layout pass, then reapplies the span
     * count through the view's own layout manager.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // removeGlobalOnLayoutListener is the method name used before API 16.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            GridLayoutManager gridLayoutManager = (GridLayoutManager) this.recyclerView.getLayoutManager();
            // calculateSpanCount reads the outer manager's recyclerViewRef, so the result is that
            // of the default count if the view was detached in the meantime.
            gridLayoutManager.setSpanCount(calculateSpanCount(spanCount));
        }
    }
}
