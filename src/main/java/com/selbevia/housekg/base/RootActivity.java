/*
 * Base activity for the app's screens. On creation it takes the shared application object, asks it
 * to refresh if needed, gets the analytics instance and builds two white 18dp toolbar icons, one
 * for close and one for back. Subclasses then call one of the setContentView variants. Most of
 * them inflate the given layout into the content_frame stub of a drawer layout and wire the
 * toolbar's navigation button to go back, to finish, or to show a confirm dialog. The helpers at
 * the end test whether a RecyclerView has scrolled to its end, so subclasses can load another
 * page.
 */
package com.selbevia.housekg.base;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ViewStub;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.selbevia.housekg.R;
import com.selbevia.housekg.common.SharedData;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import java.util.Objects;

public class RootActivity extends AppCompatActivity {

    /**
     * Each setContentView variant assigns this except the no-toolbar one, which leaves it
     * unchanged (null on a fresh activity).
     */
    public Toolbar toolbar;
    protected SharedData app;

    protected FirebaseAnalytics mFirebaseAnalytics;
    protected Drawable closeDrawable, backDrawable;
    /**
     * Page size that subclasses send as the query limit and add to their offset for each next
     * page. It is 20 by default.
     */
    public int curQueryLimit = 20;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (SharedData) getApplication();
        // Called on every activity creation, before any subclass setup that follows its call to
        // super.onCreate.
        app.refreshIfNeeded();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // The icons are built here, so setContentViewWithCloseButton and setBackButton only get a
        // usable indicator when they are called after this onCreate has run.
        closeDrawable = new IconicsDrawable(this)
                .icon(GoogleMaterial.Icon.gmd_clear)
                .color(Color.WHITE)
                .sizeDp(18);

        backDrawable = new IconicsDrawable(this)
                .icon(GoogleMaterial.Icon.gmd_arrow_back)
                .color(Color.WHITE)
                .sizeDp(18);
    }

    /**
     * Inflates the drawer layout and swaps layoutResID into its content_frame stub. It then
     * installs the toolbar as the action bar, with an up arrow that acts like the back key.
     */
    protected void setContentViewWithBackButton(final int layoutResID) {
        super.setContentView(R.layout.drawer_layout);
        ViewStub stub = findViewById(R.id.content_frame);
        stub.setLayoutResource(layoutResID);
        stub.inflate();

        toolbar = findViewById(R.id.toolbar);
        // getSupportActionBar below reads the action bar that this call installs, so the order
        // matters.
        setSupportActionBar(toolbar);
        //noinspection ConstantConditions
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(v -> onBackPressed());

    }

    /**
     * Uses the same inflation as the back variant, but the up indicator is the close icon and a
     * tap finishes the activity instead of going back.
     */
    protected void setContentViewWithCloseButton(final int layoutResID) {
        super.setContentView(R.layout.drawer_layout);
        ViewStub stub = findViewById(R.id.content_frame);
        stub.setLayoutResource(layoutResID);
        stub.inflate();

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        //noinspection ConstantConditions
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(closeDrawable);

        // Ad editing screens ask for confirmation before closing
        toolbar.setNavigationOnClickListener(v -> {
            // Compares against the layoutResID captured at setup. For content_edit_ad or
            // activity_post_ad a yes/no dialog appears, and the activity finishes only on yes.
            if (layoutResID == R.layout.content_edit_ad || layoutResID == R.layout.activity_post_ad)
                showExitConfirmDialog(RootActivity.this,
                        getResources().getString(R.string.are_you_sure_to_exit_ad));
            else finish();
        });
    }

    /**
     * Uses the same layout and listener as the back variant, but the up button is hidden.
     */
    protected void setContentViewWithNoButton(final int layoutResID) {
        super.setContentView(R.layout.drawer_layout);
        ViewStub stub = findViewById(R.id.content_frame);
        stub.setLayoutResource(layoutResID);
        stub.inflate();

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        //noinspection ConstantConditions
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        toolbar.setNavigationOnClickListener(v -> onBackPressed());
    }

    /**
     * Inflates layoutResID directly, without the drawer, so that layout must itself contain
     * R.id.toolbar. The navigation icon is set before the toolbar becomes the action bar.
     */
    protected void setContentViewWithCollapseToolbar(final int layoutResID) {
        super.setContentView(layoutResID);
        toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.dealer_back);
        setSupportActionBar(toolbar);
        //noinspection ConstantConditions
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
    }

    protected void setContentViewWithNoToolbar(final int layoutResID) {
        super.setContentView(R.layout.drawer_layout_no_toolbar);
        ViewStub stub = findViewById(R.id.content_frame);
        stub.setLayoutResource(layoutResID);
        stub.inflate();
    }

    /**
     * Turns on the up button with the back icon on an action bar that is already set. It attaches
     * no click listener, so taps go to whatever listener the earlier setContentView call set.
     */
    protected void setBackButton() {
        //noinspection ConstantConditions
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(backDrawable);
    }

    /**
     * The dialog cannot be cancelled, so only its buttons close it. Yes finishes the activity and
     * no only dismisses the dialog.
     */
    protected void showExitConfirmDialog(final Context context, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.yes),
                        (dialog, id) -> finish())
                .setNegativeButton(getResources().getString(R.string.no),
                        (dialog, id) -> dialog.dismiss());
        AlertDialog alert = builder.create();
        alert.show();
    }

    // Largest position among the spans' last visible items
    protected int getLastVisibleItem(int[] lastVisibleItemPositions) {
        // Starts from the first span's value and keeps any larger one. An empty array returns 0.
        // For example, {7, 9} gives 9 and {-1, 4} gives 4.
        int maxSize = 0;
        for (int i = 0; i < lastVisibleItemPositions.length; i++) {
            if (i == 0) {
                maxSize = lastVisibleItemPositions[i];
            } else if (lastVisibleItemPositions[i] > maxSize) {
                maxSize = lastVisibleItemPositions[i];
            }
        }
        return maxSize;
    }

    /**
     * Returns true only when the furthest last-visible position equals itemCount - 1, so with 20
     * items only position 19 counts. Passing null lets the layout manager allocate one entry per
     * span. Any other layout manager fails at the cast.
     */
    protected boolean isLastItemDisplayingInStaggeredGridLayout(RecyclerView recyclerView) {
        if (recyclerView.getAdapter().getItemCount() != 0) {
            int lastVisibleItemPosition = getLastVisibleItem(((StaggeredGridLayoutManager) Objects.requireNonNull(recyclerView.getLayoutManager())).findLastVisibleItemPositions(null));
            if (lastVisibleItemPosition != RecyclerView.NO_POSITION && lastVisibleItemPosition == recyclerView.getAdapter().getItemCount() - 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * A looser test than the staggered one. It uses the last fully visible position and returns
     * true at or past itemCount - 3, so with 20 items positions 17 to 19 qualify. An empty adapter
     * gives false.
     */
    protected boolean isLastItemDisplayingInLinearLayout(RecyclerView recyclerView) {
        if (recyclerView.getAdapter().getItemCount() != 0) {
            int lastVisibleItemPosition = ((LinearLayoutManager) Objects.requireNonNull(recyclerView.getLayoutManager())).findLastCompletelyVisibleItemPosition();
            if (lastVisibleItemPosition != RecyclerView.NO_POSITION && lastVisibleItemPosition >= recyclerView.getAdapter().getItemCount() - 3)
                return true;
        }
        return false;
    }
}
