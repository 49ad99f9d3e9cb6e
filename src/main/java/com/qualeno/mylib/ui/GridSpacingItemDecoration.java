/*
 * Works out per-item offsets so the cells of a RecyclerView grid are evenly spaced. getItemOffsets
 * maps each adapter position to a column, then splits the spacing between the cell's left and
 * right sides so that two neighbouring cells together make one full gap. setHasHeader returns the
 * decoration for chaining, and when it is set every position after the header is shifted down by
 * one.
 */
package com.qualeno.mylib.ui;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Equal gaps between the cells of a grid of spanCount columns; with includeEdge the outer edges
 * get the same gap. With a header, adapter position 0 spans the grid and the other items are
 * placed as if it were not there.
 */
public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

    private final int spanCount;
    private final int spacing;
    private final boolean includeEdge;
    private boolean hasHeader = false;

    public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge) {
        this.spanCount = spanCount;
        this.spacing = spacing;
        this.includeEdge = includeEdge;
    }

    public GridSpacingItemDecoration setHasHeader(boolean hasHeader) {
        this.hasHeader = hasHeader;
        return this;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // A view with no adapter position, such as one being removed, gets no offsets.
        int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION)
            return;

        if (hasHeader) {
            if (position == 0) {
                // Full width: the outer edges as the cells have them, and the gap below it when
                // the first row does not bring its own.
                int edge = includeEdge ? spacing : 0;
                outRect.set(edge, edge, edge, includeEdge ? 0 : spacing);
                return;
            }
            // After the shift, item 1 becomes position 0, so the first row and column 0 start with
            // the first cell after the header.
            position--;
        }

        // Position 5 with 3 columns lands in column 2.
        int column = position % spanCount;
        if (includeEdge) {
            // With 2 columns and spacing 10: column 0 gets 10 | 5, column 1 gets 5 | 10.
            outRect.left = spacing - column * spacing / spanCount;
            // Integer division rounds the shares, but each gap still adds up to the full spacing:
            // with 3 columns and spacing 10, columns 0, 1 and 2 get 10|3, 7|6 and 4|10.
            outRect.right = (column + 1) * spacing / spanCount;
            if (position < spanCount)
                outRect.top = spacing;
            outRect.bottom = spacing;
        } else {
            // With 2 columns and spacing 10: column 0 gets 0 | 5, column 1 gets 5 | 0.
            outRect.left = column * spacing / spanCount;
            outRect.right = spacing - (column + 1) * spacing / spanCount;
            // Without edges, only rows below the first get a top gap, so the grid's top sits
            // flush; with 3 columns, position 3 is the first to get one.
            if (position >= spanCount)
                outRect.top = spacing;
        }
    }
}
