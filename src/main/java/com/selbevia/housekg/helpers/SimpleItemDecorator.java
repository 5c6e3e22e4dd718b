/*
 * Decorates a RecyclerView by drawing a divider drawable below every item whose view type is not 0
 * and by reserving offsets around items. getItemOffsets and onDrawOver both look up each item's
 * view type through the adapter, so type 0 items get no bottom offset and no divider. The space
 * value is applied as left and right offsets only while isHorizontalLayout is true, which the
 * two-argument constructor leaves as the default.
 */
package com.selbevia.housekg.helpers;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/*
Paints divider under the list items
Space is used to separate horisontal elements
 */
public class SimpleItemDecorator extends RecyclerView.ItemDecoration {
    private Drawable mDivider;
    int space;
    /**
     * Defaults to true, so the two-argument constructor always adds side spacing.
     */
    boolean isHorizontalLayout = true;

    // constructor. Takes divider and space as arguments
    public SimpleItemDecorator(Drawable divider, int space) {
        this.space = space;
        mDivider = divider;
    }

    public SimpleItemDecorator(Drawable divider, int space, boolean horizontalLayout) {
        this.space = space;
        this.isHorizontalLayout = horizontalLayout;
        mDivider = divider;
    }

    /**
     * Adds 1 px divider line between elements
     */
    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // parent is recyclerview
        final int itemPosition = parent.getChildAdapterPosition(view);
        final RecyclerView.Adapter itemAdapter = parent.getAdapter();
        final int viewType = itemAdapter.getItemViewType(itemPosition);

        if(viewType==0){
            outRect.setEmpty(); // no space for view type 0
        }else {
            // Only one pixel is reserved below, whatever the divider drawable's height.
            outRect.set(0, 0, 0, 1); // add 1 px bottom line divider
        }

        // Side spacing overwrites left and right after the branch, so type 0 items get it too;
        // space 8 gives (8, 0, 8, 1) for other types and (8, 0, 8, 0) for type 0.
        if(isHorizontalLayout){
            outRect.right = space;
            outRect.left = space;
        }

    }

    /**
     * Runs after the items are drawn, so dividers appear on top of any item content they overlap.
     */
    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // get left,right margin of the items
        final int left = parent.getPaddingLeft();
        // Dividers span the parent's width inside its horizontal padding, not the child's own
        // width.
        final int right = parent.getWidth() - parent.getPaddingRight();

        // for each item in RecyclerView
        final int childCount = parent.getChildCount();
        // Only attached children are visited, so dividers are drawn only for items currently laid
        // out.
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            final int itemPosition = parent.getChildAdapterPosition(child);
            final RecyclerView.Adapter itemAdapter = parent.getAdapter();
            final int viewType = itemAdapter.getItemViewType(itemPosition);
            if(viewType!=0){
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                // The divider starts just below the child's bottom margin and is as tall as the
                // drawable's intrinsic height.
                final int top = child.getBottom() + params.bottomMargin;
                final int bottom = top + mDivider.getIntrinsicHeight();

                mDivider.setBounds(left, top, right, bottom);
                mDivider.draw(c);
            }

        }
    }
}
