/*
 * Spaces a grid of RecyclerView children by divider-sized gaps and paints dividers into those
 * gaps. getItemOffsets reserves the space per adapter position, while onDraw works on the indexes
 * of the currently attached children, taking them as row-major with mNumColumns per row.
 * mHorizontalDivider fills the gaps between columns and mVerticalDivider the gaps between rows.
 * With a header, adapter position 0 gets no gap and every other position and child index is
 * shifted by one.
 */
package com.qualeno.mylib.ui;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class GridDividerItemDecoration extends RecyclerView.ItemDecoration {
    private Drawable mVerticalDivider;
    private Drawable mHorizontalDivider;
    /**
     * Used as divisor and modulus throughout, so zero throws an ArithmeticException.
     */
    private int mNumColumns;
    private boolean hasHeader = false;

    public GridDividerItemDecoration (Drawable horizontalDivider, Drawable verticalDivider, int numColumns) {
        mHorizontalDivider = horizontalDivider;
        mVerticalDivider = verticalDivider;
        mNumColumns = numColumns;
    }

    public GridDividerItemDecoration setHasHeader(boolean hasHeader) {
        this.hasHeader = hasHeader;
        return this;
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        if (parent.getChildCount() == 0) {
            return;
        }

        // The header routines run only while the header is attached as the first child; once it
        // scrolls away, the plain routines index the attached children from 0.
        if (hasHeader && parent.getChildAdapterPosition(parent.getChildAt(0)) == 0) {
            drawHorizontalDividersWithHeader(canvas, parent);
            drawVerticalDividersWithHeader(canvas, parent);
        } else {
            drawHorizontalDividers(canvas, parent);
            drawVerticalDividers(canvas, parent);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        int pos = parent.getChildAdapterPosition(view);
        // The header itself reserves no divider space.
        if (pos == 0 && hasHeader) {
            return;
        }

        if (hasHeader) {
            pos--;
        }

        // Example with 3 columns and a header: adapter position 5 becomes 4, 4 % 3 = 1 is not the
        // first column so left gets the divider width, and 4 is not below 3 so top gets the
        // divider height.
        boolean isFirstColumn = pos % mNumColumns == 0;

        if (!isFirstColumn) {
            outRect.left = mHorizontalDivider.getIntrinsicWidth();
        }

        boolean isFirstRow = pos < mNumColumns;
        if (!isFirstRow) {
            outRect.top = mVerticalDivider.getIntrinsicHeight();
        }
    }

    private void drawHorizontalDividers (Canvas canvas, RecyclerView parent) {
        int childCount = parent.getChildCount();
        // size counts full rows and rest the children in a trailing partial row.
        int size = childCount / mNumColumns;
        int rest = childCount % mNumColumns;

        if (childCount == 0) {
            return;
        }

        // Column i's strip runs from the top of child i down to the bottom of the last child in
        // that column; i < childCount stops at columns that have no child.
        for (int i=1; i < mNumColumns && i < childCount; i++) {
            int startPos;

            // Example with 7 children and 3 columns: size 2 and rest 1, so column 1 ends at child
            // 4 and column 2 at child 5.
            if (i < rest) {
                startPos = (i) + size * mNumColumns;
            } else {
                startPos = (size - 1) * mNumColumns + i;
            }

            View startCoord = parent.getChildAt(i);
            View endCoord = parent.getChildAt(startPos);

            int startPosY = startCoord.getTop();

            int startPosX = startCoord.getLeft();
            // The strip sits immediately left of the child and is as wide as the divider, filling
            // the left offset reserved in getItemOffsets.
            int endPosX = startPosX - mHorizontalDivider.getIntrinsicWidth();

            int endPosY = endCoord.getBottom();

            mHorizontalDivider.setBounds(endPosX, startPosY, startPosX, endPosY);
            mHorizontalDivider.draw(canvas);
        }
    }

    private void drawVerticalDividers (Canvas canvas, RecyclerView parent) {
        int childCount = parent.getChildCount();
        // size becomes the row count, with a partial row rounded up.
        int size = childCount / mNumColumns;

        if (childCount % mNumColumns > 0) {
            size++;
        }

        if (childCount == 0) {
            return;
        }

        // Row 0 gets no line above it; each later row gets one from its first child's left edge to
        // its last child's right edge, inside the top offset. With 7 children and 3 columns, row 1
        // spans children 3 to 5 and row 2 is child 6 alone.
        for (int i=1; i < size; i++) {
            int endOffset;
            if (i == size -1) {
                endOffset = parent.getChildCount() - 1;
            } else {
                endOffset = (i * mNumColumns) + (mNumColumns - 1);
            }

            View firstRowCoord = parent.getChildAt(i * mNumColumns);
            View lastRowCoord = parent.getChildAt(endOffset);

            int startPosX = firstRowCoord.getLeft();
            int startPosY = firstRowCoord.getTop();
            int endPosY = startPosY - mVerticalDivider.getIntrinsicHeight();
            int endPosX = lastRowCoord.getRight();

            mVerticalDivider.setBounds(startPosX, endPosY, endPosX, startPosY);
            mVerticalDivider.draw(canvas);
        }
    }


    private void drawHorizontalDividersWithHeader (Canvas canvas, RecyclerView parent) {
        int childCount = parent.getChildCount() - 1; // 1st row (the header)

        if (childCount == 0) {
            return;
        }

        int size = childCount / mNumColumns;

        if (size == 0 && childCount % mNumColumns > 0) {
            size = 1;
        }

        int rest = childCount % mNumColumns;

        for (int i=1; i < mNumColumns; i++) {
            int startPos;

            // With one full row of items or fewer, each line covers only the child at the top of
            // its column.
            if (childCount > mNumColumns) {
                // Same last-child-in-column rule as drawHorizontalDividers, plus one for the
                // header; with 7 items and 3 columns, column 1 ends at child 5.
                if (i < rest) {
                    startPos = i + size * mNumColumns + 1;
                } else {
                    startPos = (size - 1) * mNumColumns + i + 1;
                }
            } else {
                startPos = i + 1;
            }

            // child indexes are shifted by one because of the header
            View startCoord = parent.getChildAt(i + 1);
            View endCoord = parent.getChildAt(startPos);

            int startPosY;
            int startPosX;
            int endPosX;
            int endPosY;
            // getChildAt returns null for an index past the attached children, so a column without
            // a child throws here and is skipped.
            try {
                startPosY = startCoord.getTop();

                startPosX = startCoord.getLeft();
                endPosX = startPosX - mHorizontalDivider.getIntrinsicWidth();

                endPosY = endCoord.getBottom();
            } catch (Exception e) {
                continue;
            }

            mHorizontalDivider.setBounds(endPosX, startPosY, startPosX, endPosY);
            mHorizontalDivider.draw(canvas);
        }
    }

    private void drawVerticalDividersWithHeader(Canvas canvas, RecyclerView parent) {
        int childCount = parent.getChildCount() - 1; // 1st row (the header)
        // Needs at least one item in a second row, since the first row of items gets no line above
        // it.
        if (childCount < mNumColumns + 1) {
            return;
        }
        int size = childCount / mNumColumns;

        if (childCount % mNumColumns > 0) {
            size++;
        }

        for (int i=1; i < size; i++) {
            int endOffset;
            if (i == size -1) {
                endOffset = parent.getChildCount() - 1;
            } else {
                // Child index of the last item in row i after the header shift; with 7 items and 3
                // columns, row 1 spans children 4 to 6 and row 2 is child 7 alone.
                endOffset = (i * mNumColumns) + (mNumColumns);
            }

            View firstRowCoord = parent.getChildAt((i * mNumColumns) + 1);
            View lastRowCoord = parent.getChildAt(endOffset);

            int startPosX = firstRowCoord.getLeft();
            int startPosY = firstRowCoord.getTop();
            int endPosY = startPosY - mVerticalDivider.getIntrinsicHeight();
            int endPosX = lastRowCoord.getRight();

            mVerticalDivider.setBounds(startPosX, endPosY, endPosX, startPosY);
            mVerticalDivider.draw(canvas);
        }
    }
}
