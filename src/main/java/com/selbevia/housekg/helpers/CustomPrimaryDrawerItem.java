/*
 * Drawer item that can carry its own background colour, given as a colour int or a colour
 * resource, and paints it onto the row after the library has bound it.
 */
package com.selbevia.housekg.helpers;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;

import com.mikepenz.materialdrawer.model.AbstractBadgeableDrawerItem;

import java.util.List;

public class CustomPrimaryDrawerItem extends AbstractBadgeableDrawerItem<CustomPrimaryDrawerItem> {

    private com.mikepenz.materialdrawer.holder.ColorHolder background;

    public CustomPrimaryDrawerItem withBackgroundColor(@ColorInt int bgColor) {
        this.background = com.mikepenz.materialdrawer.holder.ColorHolder.fromColor(bgColor);
        return this;
    }

    public CustomPrimaryDrawerItem withBackgroundRes(@ColorRes int bgRes) {
        this.background = com.mikepenz.materialdrawer.holder.ColorHolder.fromColorRes(bgRes);
        return this;
    }

    @Override
    public void bindView(com.mikepenz.materialdrawer.model.AbstractBadgeableDrawerItem.ViewHolder holder, List payloads) {
        super.bindView(holder, payloads);

        // Applied after super.bindView so it overrides the row background the library set; with no
        // colour chosen the row keeps whatever background it had.
        if (background != null) {
            background.applyToBackground(holder.itemView);
        }
    }
}
