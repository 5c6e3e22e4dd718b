/*
 * Sets spacing for ad list items by view type, and on each call also makes sure the RecyclerView
 * has half a space of padding on every side with clipping to padding turned off. The default type
 * gets half a space on each side and a full space below. With a space of 16, two neighbouring
 * items are 8 + 8 = 16 apart, and the parent's 8 px padding plus an item's 8 px side offset give
 * 16 at the list edges. Types -2 and -3 reach the list edges, and type -6 adds no vertical gap.
 */
package com.selbevia.housekg.helpers;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class AdsListSpacesItemDecoration extends RecyclerView.ItemDecoration {
    private int halfSpace;

    public AdsListSpacesItemDecoration(int space) {
        // Integer division, so 16 gives 8 and an odd 15 gives 7.
        this.halfSpace = space / 2;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        int adapterPosition = parent.getChildAdapterPosition(view);
        int itemViewType = parent.getAdapter().getItemViewType(adapterPosition);

        switch (itemViewType) {
            case -2:
                // The left padding check makes the padding change happen only once, on the first
                // call.
                if (parent.getPaddingLeft() != halfSpace) {
                    parent.setPadding(halfSpace, halfSpace, halfSpace, halfSpace);
                    parent.setClipToPadding(false);
                }

                outRect.top = 0;
                outRect.bottom = halfSpace * 2;
                // Negative side offsets of half a space widen these items to the list edges, past
                // the gaps the other types keep.
                outRect.left = -halfSpace;
                outRect.right = -halfSpace;
                break;

            case -3:
                if (parent.getPaddingLeft() != halfSpace) {
                    parent.setPadding(halfSpace, halfSpace, halfSpace, halfSpace);
                    parent.setClipToPadding(false);
                }

                outRect.top = 0;
                // A 1 px bottom offset leaves only a thin gap between consecutive full-width items
                // of this type.
                outRect.bottom = 1;
                outRect.left = -halfSpace;
                outRect.right = -halfSpace;
                break;

            case -6:
                if (parent.getPaddingLeft() != halfSpace) {
                    parent.setPadding(halfSpace, halfSpace, halfSpace, halfSpace);
                    parent.setClipToPadding(false);
                }

                outRect.top = 0;
                // No top or bottom gap, but the same half-space side offsets as the default type.
                outRect.bottom = 0;
                outRect.left = halfSpace;
                outRect.right = halfSpace;
                break;

            default:
                if (parent.getPaddingLeft() != halfSpace) {
                    parent.setPadding(halfSpace, halfSpace, halfSpace, halfSpace);
                    parent.setClipToPadding(false);
                }

                outRect.top = 0;
                outRect.bottom = halfSpace * 2;
                outRect.left = halfSpace;
                outRect.right = halfSpace;
                break;
        }
    }
}
