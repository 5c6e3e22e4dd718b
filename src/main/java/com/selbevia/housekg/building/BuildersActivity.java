/*
 * Shows builders as a two-column staggered grid, loaded page by page from the public builders
 * endpoint. onCreate sets up the list, the scroll listener and swipe-to-refresh, then loads the
 * first page. getList marks a load in progress and builds the offset/limit query, and getBuildings
 * sends it. The object-response and failure handlers either pass the data to buildAdList or step
 * curQueryOffset back one page, then clear the spinner and the loading flag. Tapping an item opens
 * the builder's detail page using the JSON stored on that item.
 */
package com.selbevia.housekg.building;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.view.LayoutInflaterCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selbevia.housekg.R;
import com.selbevia.housekg.adapters.RecycleViewAdapter;
import com.selbevia.housekg.base.RootActivity;
import com.selbevia.housekg.common.Utilities;
import com.selbevia.housekg.helpers.SpacesItemDecoration;
import com.selbevia.housekg.models.ItemObj;
import com.selbevia.housekg.network.ApiRestClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.mikepenz.iconics.context.IconicsLayoutInflater;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BuildersActivity extends RootActivity implements RecycleViewAdapter.OnItemClicked {

    private RecycleViewAdapter recycleViewAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * One list shared with the adapter. buildAdList clears it when the offset is 0 and appends to
     * it otherwise.
     */
    private final List<ItemObj> adapterArray = new ArrayList<>();

    /**
     * getList sets this and the response handlers clear it. The scroll listener skips loading
     * while it is true, so the same next page is not requested twice.
     */
    private boolean isLoadingData = false;
    /**
     * Offset of the page requested most recently. It grows by curQueryLimit before each next-page
     * load, and a refresh sets it back to 0.
     */
    private int curQueryOffset;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The Iconics inflater factory is set before super.onCreate so that it is installed before
        // AppCompat installs its own factory.
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
        super.onCreate(savedInstanceState);
        setTitle(getResources().getString(R.string.builders));

        Intent intent = getIntent();
        // The isBack extra chooses the toolbar: a back arrow when it is true, and no up button
        // otherwise, including when the extra is absent.
        if (intent.hasExtra("isBack") && intent.getBooleanExtra("isBack", false)) {
            setContentViewWithBackButton(R.layout.content_buildings);
        } else {
            setContentViewWithNoButton(R.layout.content_buildings);
        }

        curQueryOffset = 0;

        RecyclerView recycleView = findViewById(R.id.recycleView);
        recycleView.setHasFixedSize(true);
        // Two vertical spans. This must be a StaggeredGridLayoutManager, because
        // isLastItemDisplayingInStaggeredGridLayout casts to it.
        recycleView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        int spacingInPixels = getResources().getDimensionPixelSize(R.dimen.grid_item_space);
        recycleView.addItemDecoration(new SpacesItemDecoration(spacingInPixels));

        recycleViewAdapter = new RecycleViewAdapter(this, adapterArray);
        recycleViewAdapter.setOnClick(this);
        recycleView.setAdapter(recycleViewAdapter);

        // Load the next page when scrolling down reaches the end of the list
        recycleView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Only downward scrolls trigger a load. Example: with 20 items loaded at offset 0,
                // once position 19 shows, the offset becomes 20 and the request asks for
                // offset=20&limit=20.
                if (dy > 0) {
                    if (!isLoadingData) {
                        if (isLastItemDisplayingInStaggeredGridLayout(recyclerView)) {
                            curQueryOffset = curQueryOffset + curQueryLimit;
                            getList();
                        }
                    }
                }
            }
        });

        swipeRefreshLayout = findViewById(R.id.swipeContainer);
        // Refresh resets the offset to 0 so buildAdList replaces the list instead of appending to
        // it. It does not check isLoadingData.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            curQueryOffset = 0;
            getList();
        });

        getList();
    }

    /**
     * Example: offset 40 with the default limit gives "offset=40&limit=20".
     */
    private void getList() {
        isLoadingData = true;
        String query = "offset=" + curQueryOffset + "&limit=" + curQueryLimit;
        getBuildings(query);
    }

    private void getBuildings(String query) {
        ApiRestClient.getRaw("/public/builders?" + query, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response != null) {
                        // A missing outcome key leaves the offset as it is. Any outcome other than
                        // success steps it back one page, floored at 0, so the next scroll to the
                        // end asks for the same page again. For example, offset 20 becomes 0 and
                        // offset 0 stays 0.
                        if (response.has("outcome")) {
                            if (response.getString("outcome").equals("success")) {
                                JSONObject data = response.getJSONObject("data");
                                buildAdList(data);
                            } else {
                                curQueryOffset = Math.max(0, curQueryOffset - curQueryLimit);
                            }
                        }
                    }
                } catch (JSONException ignored) {
                }

                // This runs after the try block, even after a JSONException, so every object
                // response clears the spinner and the loading flag.
                swipeRefreshLayout.setRefreshing(false);
                isLoadingData = false;
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Both failure handlers step back one page in the same way and clear the loading
                // state.
                curQueryOffset = Math.max(0, curQueryOffset - curQueryLimit);
                swipeRefreshLayout.setRefreshing(false);
                isLoadingData = false;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                curQueryOffset = Math.max(0, curQueryOffset - curQueryLimit);
                swipeRefreshLayout.setRefreshing(false);
                isLoadingData = false;
            }
        });
    }

    /**
     * Reads data.list as a JSON array. The offset check comes before appending, so a first page or
     * a refresh replaces the old rows while later pages add to them. Each row keeps its full JSON
     * in dataStr for onItemClick. A JSONException stops the loop, keeps the rows already added and
     * skips the adapter update.
     */
    public void buildAdList(JSONObject jsonObject) {
        try {
            JSONArray jsonArray = new JSONArray(jsonObject.getString("list"));

            if (curQueryOffset == 0) {
                adapterArray.clear();
            }
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = (JSONObject) jsonArray.get(i);
                // Tags are "builder_" plus the index within this page, so they restart at
                // builder_0 on every page.
                ItemObj itemObj = new ItemObj("", obj.getString("name"), 23, "builder_" + i, false, false, -1);
                itemObj.dataStr = obj.toString();
                adapterArray.add(itemObj);
            }
            recycleViewAdapter.setData(adapterArray);
            recycleViewAdapter.notifyDataSetChanged();
        } catch (JSONException e) {
            Log.d("MyActivity", "buildAdList() JSONException e = " + e);
        }
    }

    @Override
    public void onItemClick(int position, ItemObj obj) {
        try {
            // Adds the zastroishiki endpoint to the builder's stored JSON before opening the
            // detail page. If dataStr does not parse, nothing happens.
            JSONObject jsonObject = new JSONObject(obj.dataStr);
            jsonObject.put("endpoint", "zastroishiki");
            Utilities.openBuildersDetailPage(BuildersActivity.this, jsonObject);
        } catch (JSONException ignored) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports this screen to analytics on each resume.
        mFirebaseAnalytics.setCurrentScreen(this, getResources().getString(R.string.buildings), null);
    }
}
