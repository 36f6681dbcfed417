package com.fennorex.locko.music;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A {@code GridLayoutManager} subclass with which it is possible to
 * compute the number of columns on the fly.
 */
public class ColumnGridLayoutManager extends GridLayoutManager
{
    /** The span count last given; it is the base when the number of columns is recomputed. */
    protected int spanCount;

    /** The RecyclerView this layout manager is attached to, if any. */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

    /**
     * Returns spanCount unchanged when detached, not yet laid out, or not an adaptive grid.
     * spanCount must be greater than 0 because it is used as a divisor.
     */
    protected final int computeSpanCount(int spanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return spanCount;
        }

        // Not laid out yet: recompute once the layout is done
        if (recyclerView.getWidth() == 0) {
            // The listener removes itself on its first call and then recomputes with the real
            // width.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new SpanCountUpdater(recyclerView));
            return spanCount;
        }

        Context context = recyclerView.getContext();
        if (DisplayUtils.isAdaptiveGrid(context)) {
            int recyclerWidth = recyclerView.getWidth();
            // Example: a reference width of 1200 with 3 columns gives a target of 400. At a width
            // of 1600, 3 columns gives 533 (diff 133) and 4 gives 400 (diff 0). 5 gives 320 (diff
            // 80), which is worse, so the loop stops and returns 4.
            int targetItemWidth = DisplayUtils.getReferenceWidth(context) / spanCount;

            int minSpanCountDiff = Integer.MAX_VALUE;
            int spanCountBest = spanCount;

            // Try up to 8 more columns and keep the count whose item width comes
            // closest to the target width; stop as soon as it gets worse.
            for (int offset = 0; offset < 9; offset++) {
                    final int spanCountNew = spanCount + offset;
                    final int spanCountDiff = Math.abs((recyclerWidth / spanCountNew) - targetItemWidth);
                    // On a tie the loop goes on but keeps the smaller count. The result is never
                    // below spanCount.
                    if (spanCountDiff < minSpanCountDiff) {
                        minSpanCountDiff = spanCountDiff;
                        spanCountBest = spanCountNew;
                    } else if (spanCountDiff > minSpanCountDiff) {
                        break;
                    }
            }
            return spanCountBest;
        }
        return spanCount;
    }

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Computed counts bypass this, so each recompute starts from the given count.
        this.spanCount = spanCount;
    }

    /**
     * Holds a strong reference to the view until onGlobalLayout removes this listener.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // removeOnGlobalLayoutListener exists only from API 16 on. Older versions need the
            // deprecated method.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        // A weak reference, so the layout manager does not keep the view alive.
        this.recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // Cleared on detach, so computeSpanCount returns its argument unchanged until the next
        // attach.
        this.recyclerViewRef = new WeakReference<RecyclerView>(null);
    }
}
