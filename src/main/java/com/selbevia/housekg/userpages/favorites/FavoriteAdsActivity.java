/*
 * Hosts a FavoritesListFragment in the frame layout. The fragment gets an empty JSONObject when
 * the launching intent carries an isChatSavedSearchResults extra, whose value is never read, and
 * null otherwise. The fragment is added only on first creation; after recreation the fragment
 * manager restores it. Because this first fragment is itself put on the back stack, Back pops only
 * entries above it and otherwise finishes the activity instead of leaving an empty frame.
 */
package com.selbevia.housekg.userpages.favorites;

import android.os.Bundle;

import androidx.core.view.LayoutInflaterCompat;

import com.selbevia.housekg.R;
import com.selbevia.housekg.base.BaseActivity;
import com.mikepenz.iconics.context.IconicsLayoutInflater;

import org.json.JSONObject;

public class FavoriteAdsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
        super.onCreate(savedInstanceState);
        setFragmentViewWithBackButton();
        setTitle(getResources().getString(R.string.favorites));

        boolean isChatSavedSearchResults = getIntent().hasExtra("isChatSavedSearchResults");

        FavoritesListFragment fragment;

        if (isChatSavedSearchResults) {
            fragment = FavoritesListFragment.newInstance(new JSONObject());
        }
        else {
            fragment = FavoritesListFragment.newInstance(null);
        }

        if (savedInstanceState == null) {
            fragmentManager
                    .beginTransaction()
                    .replace(R.id.frame_layout, fragment, "favoritesFragment")
                    .addToBackStack(null)
                    .commit();
        }
    }

    @Override
    public void onBackPressed() {
        if (fragmentManager.getBackStackEntryCount() > 1) {
            fragmentManager.popBackStack();
        } else {
            finish();
        }
    }
}
