/*
 * Lets the user drill down through a category tree held as JSON and pick a leaf category. The top
 * level comes from the application's main categories. Each tap on a category that has a "children"
 * key pushes the current list, title and breadcrumb onto stacks and shows the children, while the
 * toolbar's navigation button pops them back. Tapping a leaf either returns the category to the
 * caller inside the passed ItemObj or, in ads-listing mode, opens the ads result list for it. In
 * ads-listing mode the passed item is tapped on the caller's behalf during onCreate, so the screen
 * opens one level below the top.
 */
package com.selbevia.housekg.pages;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.core.view.LayoutInflaterCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.housekg.R;
import com.selbevia.housekg.adapters.RecycleViewAdapter;
import com.selbevia.housekg.ads.AdsResultListActivity;
import com.selbevia.housekg.base.RootActivity;
import com.selbevia.housekg.common.SharedData;
import com.selbevia.housekg.models.ItemObj;
import com.mikepenz.iconics.context.IconicsLayoutInflater;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategorySelectActivity extends RootActivity implements RecycleViewAdapter.OnItemClicked{
    /**
     * Grows and shrinks together with leverArray and titleArray, one entry per level entered, so
     * all three sizes stay equal to levelIndex.
     */
    private ArrayList<String> breadcrumb = new ArrayList<>();
    /**
     * The single list the adapter displays; it is cleared and refilled in place at each level
     * change rather than replaced.
     */
    private List<ItemObj> adapterArray = new ArrayList<>();

    private RecycleViewAdapter adapter;

    // keep track of current level of the categories; as we go deeper, we will build up list of past adapterArrays to preserve the hierarchy of the categories
    private List<List<ItemObj>> leverArray = new ArrayList<>();
    private int levelIndex = 0;
    /**
     * Title shown before each descent, popped by goUpOneLevel to restore the parent level's title.
     */
    private List<String> titleArray = new ArrayList<>();

    /**
     * Item handed in by the caller. In ads-listing mode it is the category opened first and
     * supplies the type_id; otherwise it is filled with the chosen leaf and sent back as the
     * result.
     */
    private ItemObj passedItemObj = null;

    private boolean isSearch = false;
    private boolean isAdsListing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The Iconics inflater factory is installed before super.onCreate so it is in place before
        // any layout is inflated.
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
        super.onCreate(savedInstanceState);

        final SharedData app = ((SharedData) getApplication());

        setPageTitle(getResources().getString(R.string.choose_category));

        final JSONArray mainCategories = app.getMainCategories();

        try {
            Intent intent = getIntent();
            if (intent.hasExtra("isAdsListing")) {
                boolean isAdList = intent.getBooleanExtra("isAdsListing", false);
                if (isAdList)
                    isAdsListing = true;
            }

            if (intent.hasExtra("itemObj")) {
                passedItemObj = (ItemObj) getIntent().getSerializableExtra("itemObj");
            }

            setContentViewWithCloseButton(R.layout.activity_category_select);

            for(int i = 0; i < mainCategories.length(); i++) {
                JSONObject obj = mainCategories.getJSONObject(i);

                // Top-level rows never show an arrow, and the category's full JSON is kept in
                // dataStr so a later tap can read its children.
                ItemObj item = new ItemObj("", obj.getString("name"), 21,  "help_" + i, false, false, -1);
                item.dataStr = obj.toString();
                item.isShowArrowIcon = false;
                adapterArray.add(item);
            }

            LinearLayoutManager mLayoutManager;
            mLayoutManager = new LinearLayoutManager(this);

            RecyclerView rvRecords = findViewById(R.id.recycleView);
            rvRecords.setLayoutManager(mLayoutManager);
            rvRecords.setItemAnimator(new DefaultItemAnimator());
            rvRecords.addItemDecoration(new DividerItemDecoration(rvRecords.getContext(), mLayoutManager.getOrientation()));

            adapter = new RecycleViewAdapter(this, adapterArray);
            adapter.setOnClick(this);
            rvRecords.setAdapter(adapter);

            // Descends into the passed category at once, pushing the top level onto leverArray,
            // which is why goUpOneLevel finishes at a stack size of 1 in this mode.
            if (isAdsListing)
                onItemClick(0, passedItemObj);

            // Replaces the toolbar's default navigation so it steps back one level instead of
            // always leaving the screen.
            toolbar.setNavigationOnClickListener(v -> goUpOneLevel());

        }
        catch (JSONException e) {
            Log.d("MyActivity", "JSONException e = " + e);
        }
    }

    @Override
    public void onItemClick(final int index, ItemObj item) {
        try {
            // Items of any other type are ignored. Descending only needs a children key, while the
            // arrow below needs a non-empty array, so an empty children array opens an empty
            // level.
            if(item.type == 21 || item.type == 17) {
                JSONObject jo = new JSONObject(item.dataStr);

                if (jo.has("children")) {
                    // make copy of the existing state of the adapterArray
                    List<ItemObj> levelAdapterArray = new ArrayList<>(adapterArray);

                    adapterArray.clear();
                    // The current title is saved before it is replaced so that going up can
                    // restore it.
                    titleArray.add(getTitle().toString());
                    setPageTitle(jo.getString("name"));

                    JSONArray categories = jo.getJSONArray("children");
                    for (int i = 0; i < categories.length(); i++) {
                        JSONObject obj = categories.getJSONObject(i);
                        ItemObj item1 = new ItemObj("", obj.getString("name"), 21,  "help_" + i, false, false, -1);
                        item1.dataStr = obj.toString();

                        if (obj.has("children") && obj.getJSONArray("children").length() > 0)
                            item1.isShowArrowIcon = true;

                        adapterArray.add(item1);
                    }

                    // Only the first descent, made while the stack is still empty, switches the
                    // toolbar to a back button.
                    if (leverArray.size() < 1)
                        setBackButton();

                    // build out breadcrumbs
                    String name = jo.getString("name").replace(",", "?");
                    breadcrumb.add(name);

                    // save level adapterArray
                    leverArray.add(levelAdapterArray);

                    adapter.setData(adapterArray);
                    adapter.notifyDataSetChanged();

                    levelIndex++;
                } else
                {
                    // For a leaf category, the tapped category's JSON goes to the results screen
                    // with type_id taken from the passed item's id; a passed item with id 3 gives
                    // a catObj containing type_id 3.
                    if (isAdsListing) {
                        Intent resIntent = new Intent(this, AdsResultListActivity.class);
                        jo.put("type_id", new JSONObject(passedItemObj.dataStr).getInt("id"));
                        resIntent.putExtra("catObj", jo.toString());
                        startActivity(resIntent);
                    } else {
                        // The caller's item is reused to carry the result, and its dataStr is
                        // overwritten with the chosen leaf's JSON.
                        passedItemObj.dataStr = jo.toString();
                        Intent resultIntent = new Intent();
                        resultIntent.putExtra("data", passedItemObj);
                        setResult(RESULT_OK, resultIntent);
                    }

                    // Both leaf branches close this screen, so going back from the results screen
                    // does not return to the category picker.
                    finish();
                }
            }
        }
        catch (JSONException e) { }
    }

    private void goUpOneLevel() {
        // In listing mode the first level shown is the passed category, which has no level above.
        if (leverArray.size() <= (isAdsListing ? 1 : 0)) {
            finish();
            return;
        }
        // Pops all the stacks together so their sizes stay equal to levelIndex. After two descents
        // from the top, leverArray holds the top list and the first child list; one call restores
        // the first child list and leaves only the top list.
        List<ItemObj> previous = leverArray.remove(leverArray.size() - 1);
        breadcrumb.remove(breadcrumb.size() - 1);
        levelIndex--;
        adapterArray.clear();
        adapterArray.addAll(previous);
        adapter.setData(adapterArray);
        adapter.notifyDataSetChanged();
        setPageTitle(titleArray.remove(titleArray.size() - 1));
    }

    private void setPageTitle(String title) {
        setTitle(title);
    }
}
