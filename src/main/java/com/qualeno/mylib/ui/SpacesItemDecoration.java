/*
 * Gives every item of a vertical list the same space on its left, right and bottom, and gives only
 * the first one a top space.
 */
package com.qualeno.mylib.ui;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Equal spacing around the items of a vertical list: every item gets space on its left, right and
 * bottom, and the first one also on its top, so neighbours are one space apart.
 */
public class SpacesItemDecoration extends RecyclerView.ItemDecoration {

    private final int space;

    public SpacesItemDecoration(int space) {
        this.space = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.left = space;
        outRect.right = space;
        outRect.bottom = space;
        // Uses the layout position rather than the adapter position, so the top gap follows the
        // row laid out first even while adapter updates are pending.
        outRect.top = parent.getChildLayoutPosition(view) == 0 ? space : 0;
    }
}
