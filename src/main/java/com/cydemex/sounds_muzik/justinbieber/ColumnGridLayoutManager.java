package com.cydemex.sounds_muzik.justinbieber;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Adapts the span count so column width tracks ScreenUtils' reference width divided by the
 * requested column count.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /** Weak reference to RecyclerView that's attached to this layout manager */
    protected WeakReference<RecyclerView> recyclerViewRef;

    /** The requested number of columns */
    protected int columns;

    /**
     * Construct.
     *
     * @see GridLayoutManager#GridLayoutManager(android.content.Context, int)
     */
    public ColumnGridLayoutManager(final Context context, final int columns) {
        super(context, columns);
        // A weak reference, so a detached RecyclerView is not kept alive. It holds null until
        // onAttachedToWindow.
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    /**
     * Finds the number of columns to display. If the view has no width yet, the
     * requested number is returned and the count is recalculated after layout.
     *
     * @param columns The requested number of columns.
     * @return The number of columns that should be displayed based on the requested number and
     *         actual view width.
     */
    protected final int calculateSpanCount(final int columns) {

        final RecyclerView recyclerView = recyclerViewRef.get();

        if (recyclerView == null) {
            return columns;

        } else if (recyclerView.getWidth() == 0) {
            // width isn't available yet, wait until it is laid out and trigger the call again
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                new SpanCountUpdater(recyclerView));
            return columns;
        }

        final Context context = recyclerView.getContext();

        if (ScreenUtils.shouldAdaptColumns(context)) {

            int newSpanCount = columns;
            final int gridViewWidth = recyclerView.getWidth();
            // columns must be non-zero here.
            final int targetColumnWidth = ScreenUtils.getReferenceWidth(context) / columns;
            int difference = Integer.MAX_VALUE;
            int previousDifference = Integer.MAX_VALUE;
            int newDifference;

            // pick the span whose column width is closest to the target width
            for (int i = 0; i < 1 + 8; i++) {
                final int span = columns + i;
                final int columnWidth = gridViewWidth / span;
                newDifference = Math.abs(columnWidth - targetColumnWidth);

                if (newDifference < difference) {
                    difference = newDifference;
                    newSpanCount = span;

                    // stop once the difference starts growing again
                } else if (newDifference > previousDifference) {
                    break;
                }
                previousDifference = newDifference;
            }

            return newSpanCount;

            // no change
        } else {
            return columns;
        }
    }

    @Override
    public void onAttachedToWindow(final RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        // super.setSpanCount keeps columns, so later recalculations start from the requested count.
        super.setSpanCount(calculateSpanCount(columns));
    }

    @Override
    public void onDetachedFromWindow(final RecyclerView view,
        final RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    /**
     * Set span count.
     *
     * @see GridLayoutManager#setSpanCount(int)
     */
    @Override
    public void setSpanCount(final int columns) {
        super.setSpanCount(columns);
        this.columns = columns;
    }

    /**
     * Updates the span count after layout has been established
     */
    protected final class SpanCountUpdater implements
        ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        /**
         * Construct
         *
         * @param recyclerView {@link RecyclerView} to operate on.
         */
        public SpanCountUpdater(final RecyclerView recyclerView) {
            super();
            this.recyclerView = recyclerView;
        }

        @Override
        @SuppressWarnings("deprecation")
        public final void onGlobalLayout() {

            // removeOnGlobalLayoutListener exists only from JELLY_BEAN onward. Removing the
            // listener makes it run once per registration.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(
                        this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(
                        this);
            }

            ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(columns));
        }
    }
}
