/*
 * Shows a paged, pull-to-refresh list of magazine articles loaded from the "/public/articles"
 * endpoint, and opens a tapped article through Utilities.openArticleWebviewPage. onCreate sets up
 * the single-column grid, the adapter and the scroll and refresh listeners, then calls getList for
 * the first page. getList marks a load in progress and builds the offset/limit query, and
 * getArticles sends it. On a "success" outcome, buildArticleList appends the returned articles to
 * adapterArray, clearing it first when the offset is 0. Scrolling down to the last item advances
 * curQueryOffset by curQueryLimit, a refresh resets it to 0, and a failure steps it back one page.
 */
package com.selbevia.housekg.pages;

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

public class MagazineActivity extends RootActivity implements RecycleViewAdapter.OnItemClicked {
    /**
     * The adapter gets this same list instance at construction; buildArticleList clears and
     * appends to it in place and then hands it to setData again.
     */
    private List<ItemObj> adapterArray = new ArrayList<>();
    private RecycleViewAdapter recycleViewAdapter;
    private boolean isLoadingData = false;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Offset of the page last requested; it moves in curQueryLimit steps and goes back to 0 on
     * refresh.
     */
    private int curQueryOffset;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // let's inflate all layouts with support for icons
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));

        // The Iconics factory is set before super.onCreate because a LayoutInflater accepts only
        // one factory, and the activity's own setup would otherwise install its factory first.
        super.onCreate(savedInstanceState);

        setTitle(getResources().getString(R.string.magazine));

        Intent intent = getIntent();
        // Only an isBack extra set to true gives the layout a back button; a missing or false
        // extra uses the variant without one.
        if (intent.hasExtra("isBack") && intent.getBooleanExtra("isBack", false)) {
            setContentViewWithBackButton(R.layout.content_magazine);
        } else {
            setContentViewWithNoButton(R.layout.content_magazine);
        }

        curQueryOffset = 0;

        RecyclerView recyclerView = findViewById(R.id.recycleView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL));

        // add grid spacing
        int spaceInPixels = getResources().getDimensionPixelSize(R.dimen.grid_item_space);
        recyclerView.addItemDecoration(new SpacesItemDecoration(spaceInPixels));

        recycleViewAdapter = new RecycleViewAdapter(this, adapterArray);
        recycleViewAdapter.setOnClick(this);
        recyclerView.setAdapter(recycleViewAdapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // A next page is requested only on a downward scroll (dy > 0), with no load
                // pending, and only once the last item is visible.
                if(dy > 0) {
                    if (!isLoadingData) {
                        if (isLastItemDisplayingInStaggeredGridLayout(recyclerView)) {
                            // With a limit of 20, for example, the second page is requested as
                            // offset=20&limit=20 and the third as offset=40&limit=20.
                            curQueryOffset += curQueryLimit;
                            getList();
                        }
                    }
                }
            }
        });

        swipeRefreshLayout = findViewById(R.id.swipeContainer);
        swipeRefreshLayout.setOnRefreshListener(
                () -> {
                    // Offset 0 makes buildArticleList clear the list before adding, so the
                    // refreshed first page replaces everything loaded so far.
                    curQueryOffset = 0;
                    getList();
                }
        );

        getList();
    }

    private void getList() {
        isLoadingData = true;
        String queryParams = "offset=" + curQueryOffset + "&limit=" + curQueryLimit;
        getArticles(queryParams);
    }

    private void getArticles(String queryParams) {
        final int requestOffset = curQueryOffset;
        ApiRestClient.getRaw("/public/articles?" + queryParams, null, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // A response for a request that a later refresh replaced is dropped.
                if (requestOffset != curQueryOffset) return;
                try {
                    // Anything but "outcome": "success" leaves the list unchanged and steps the
                    // offset back, and the spinner and flag are still reset below.
                    if(response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                        JSONObject data = response.getJSONObject("data");
                        buildArticleList(data);
                    } else if (curQueryOffset > 0) curQueryOffset -= curQueryLimit;
                } catch (JSONException ignored) {}
                // This runs after the try, so a JSONException while parsing still stops the
                // spinner and frees the scroll listener.
                swipeRefreshLayout.setRefreshing(false);
                isLoadingData = false;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                // Undoes the step the scroll listener made, so the next scroll to the end asks for
                // the same page again; with a limit of 20, offset 40 becomes 20, and 0 stays 0.
                if (curQueryOffset > 0) curQueryOffset -= curQueryLimit;
                swipeRefreshLayout.setRefreshing(false);
                isLoadingData = false;
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray timeline) {}

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (curQueryOffset > 0) curQueryOffset -= curQueryLimit;
                swipeRefreshLayout.setRefreshing(false);
                isLoadingData = false;
            }
        });
    }

    public void buildArticleList(JSONObject data) {
        try {
            // org.json getString returns the JSON text of a non-string value, so "list" parses
            // here whether it arrives as an array or as a string holding one.
            JSONArray listData = new JSONArray(data.getString("list"));

        // clear the list when loading from the first page
            if (curQueryOffset == 0) adapterArray.clear();
            for (int i = 0; i < listData.length(); i++) {
                JSONObject articleObj = (JSONObject) listData.get(i);
                // The item takes the article title, and the whole article object is kept as text
                // in dataStr, which onItemClick parses back.
                ItemObj itemObj = new ItemObj("", articleObj.getString("title"), 6, "article_" + i, false, false, -1);
                itemObj.dataStr = articleObj.toString();
                adapterArray.add(itemObj);
            } //end for
            recycleViewAdapter.setData(adapterArray);
            recycleViewAdapter.notifyDataSetChanged();

        } catch (JSONException e) {
            Log.d("MyActivity", "articleAdList() JSONException e = " + e);
        }
    }

    @Override
    public void onItemClick(int position, ItemObj itemObj) {
        try {
            // The values of the "article_categories" map held by app become a JSONArray, which is
            // passed to the page opener together with the article rebuilt from dataStr; a
            // JSONException leaves the tap without effect.
            JSONArray articleCategories = new JSONArray(app.getMapData("article_categories").values());
            JSONObject articleObj = new JSONObject(itemObj.dataStr);
            Utilities.openArticleWebviewPage(this, articleObj, articleCategories);

        } catch (JSONException e) {}
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports the magazine title as the current screen name each time the activity comes to
        // the foreground.
        mFirebaseAnalytics.setCurrentScreen(this, getResources().getString(R.string.magazine), null);
    }
}
