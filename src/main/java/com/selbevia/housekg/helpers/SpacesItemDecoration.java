/*
 * Spaces list or grid items evenly by splitting a base gap into half offsets on each item and half
 * padding on the RecyclerView itself. getItemOffsets also sets that parent padding whenever it
 * finds the left padding differs.
 */
package com.selbevia.housekg.helpers;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class SpacesItemDecoration extends RecyclerView.ItemDecoration {
    /**
     * Half of base, truncated: base 15 gives 7.
     */
    private int halfSpace;

    public SpacesItemDecoration(int base) {
        this.halfSpace = base / 2;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view,
                               RecyclerView parent, RecyclerView.State state)
    {
        // Padding is set only while the left padding differs, so later calls skip setPadding;
        // clipping is turned off so items scroll into the padding.
        if (parent.getPaddingLeft() != halfSpace) {
            parent.setPadding(halfSpace, halfSpace, halfSpace, halfSpace);
            parent.setClipToPadding(false);
        }
        outRect.top = 0;
        // With base 16, neighbours' 8 + 8 make a 16 gap between columns, outer edges get 8 padding
        // + 8 offset = 16, rows sit 16 apart, and the top row sits 8 below the parent's top.
        outRect.bottom = halfSpace * 2;
        outRect.left = halfSpace;
        outRect.right = halfSpace;
    }
}
