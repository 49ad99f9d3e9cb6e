/*
 * Gives each RecyclerView item spacing on every side, but the leading edge (left when horizontal,
 * top when vertical) only on position 0, so neighbouring items share one gap rather than two. With
 * hasHeader, position 0 instead gets only its trailing gap (right or bottom) from this decoration.
 */
package com.qualeno.mylib.ui;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class CustomSpacesItemDecoration extends RecyclerView.ItemDecoration {

    private int spaceTb;
    private int spaceRl;
    private boolean hasHeader;
    /**
     * Set through setOrientation and compared with LinearLayoutManager's constants; any other
     * value skips the leading-edge adjustment.
     */
    private int orientation = LinearLayoutManager.VERTICAL;

    public CustomSpacesItemDecoration(int spaceTb, int spaceRl) {
        this.spaceTb = spaceTb;
        this.spaceRl = spaceRl;
        hasHeader = false;
    }

    public CustomSpacesItemDecoration(int spaceTb, int spaceRl, boolean hasHeader) {
        this.spaceTb = spaceTb;
        this.spaceRl = spaceRl;
        this.hasHeader = hasHeader;
    }

    public CustomSpacesItemDecoration setOrientation(int orientation) {
        this.orientation = orientation;
        return this;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

        // Add top margin only for the first item to avoid double space between items
        if (parent.getChildLayoutPosition(view) == 0 && hasHeader) {
            // If orientation matches neither constant, the header falls through to the ordinary
            // spacing below.
            if (orientation == LinearLayoutManager.HORIZONTAL) {
                outRect.right = spaceRl;
                return;
            } else if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.bottom = spaceTb;
                return;
            }
        }
        outRect.right = outRect.left = spaceRl;
        outRect.top = outRect.bottom = spaceTb;
        // Example, vertical with spaceTb 8: position 0 gets top 8 and bottom 8, position 3 gets
        // top 0 and bottom 8, so each gap between items is 8.
        if (orientation == LinearLayoutManager.HORIZONTAL) {
            if (parent.getChildLayoutPosition(view) == 0)
                outRect.left = spaceRl;
            else
                outRect.left = 0;
        } else if (orientation == LinearLayoutManager.VERTICAL) {
            if (parent.getChildLayoutPosition(view) == 0)
                outRect.top = spaceTb;
            else
                outRect.top = 0;
        }
    }
}
