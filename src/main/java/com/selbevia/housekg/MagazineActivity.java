/*
 * Shows a paged list of magazine articles from the "/public/articles" endpoint in a one-column
 * staggered grid. curQueryOffset and curQueryLimit form the page query. Scrolling down to the last
 * item advances the offset by one page, and pull-to-refresh resets it to 0; both then call
 * getList, which raises isLoadingData until a reply or failure arrives. A success reply's
 * "data.list" is appended to adapterArray, or replaces it when the offset is 0. A non-success or
 * failed reply moves the offset back one page. Tapping an article opens it through Utilities,
 * along with the article categories from app data.
 */
package com.selbevia.housekg;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.core.view.LayoutInflaterCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selbevia.housekg.common.ApiRestClient;
import com.selbevia.housekg.common.Utilities;
import com.selbevia.housekg.libs.SpacesItemDecoration;
import com.selbevia.housekg.models.ItemObj;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.mikepenz.iconics.context.IconicsLayoutInflater;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MagazineActivity extends RootActivity implements RecycleViewAdapter.OnItemClicked  {

    /**
     * Backing list for the adapter; it grows page by page and is cleared when a page at offset 0
     * arrives.
     */
    private List<ItemObj> adapterArray = new ArrayList<>();
    private RecycleViewAdapter recycleViewAdapter;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Page size, set to 10 in onCreate.
     */
    private int curQueryLimit;
    /**
     * Start of the next page to request; it moves in steps of curQueryLimit.
     */
    private int curQueryOffset;

    /**
     * Set while a request is running; the scroll listener checks it so the same page is not asked
     * for twice, but the refresh listener does not.
     */
    private boolean isLoadingData = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The Iconics factory is installed before super.onCreate, ahead of any layout inflation,
        // so icon attributes in the layouts are handled by it.
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
        super.onCreate(savedInstanceState);

        setTitle(getResources().getString(R.string.magazine));

        Intent intent = getIntent();
        // Only an "isBack" extra set to true gives this screen a back button.
        if ((intent.hasExtra("isBack") && intent.getBooleanExtra("isBack", false))) setContentViewWithBackButton(R.layout.content_magazine);
        else setContentViewWithNoButton(R.layout.content_magazine);

        curQueryLimit = 10;
        curQueryOffset = 0;

        recyclerView = (RecyclerView) findViewById(R.id.recycleView);
        recyclerView.setHasFixedSize(true);

        // A single vertical span, so the grid behaves like a plain list.
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.addItemDecoration(new SpacesItemDecoration(getResources().getDimensionPixelSize(R.dimen.grid_item_space)));

        recycleViewAdapter = new RecycleViewAdapter(this, adapterArray);
        recycleViewAdapter.setOnClick(this);
        recyclerView.setAdapter(recycleViewAdapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // load the next page when scrolling down reaches the last item
                if (dy > 0 && !isLoadingData) {
                    if (isLastItemDisplaying(recyclerView)) {
                        // Example: with limit 10, offset 0 becomes 10 and then 20 on later pages.
                        curQueryOffset += curQueryLimit;
                        getList();
                    }
                }
            }
        });

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                curQueryOffset = 0;
                getList();
            }
        });

        getList();
    }

    /**
     * True only when the highest last-visible position across all spans is the adapter's final
     * index; an empty adapter gives false.
     */
    private boolean isLastItemDisplaying(RecyclerView recyclerView) {
        if (recyclerView.getAdapter().getItemCount() == 0) return false;
        StaggeredGridLayoutManager layoutManager = (StaggeredGridLayoutManager) recyclerView.getLayoutManager();
        Objects.requireNonNull(layoutManager);

        int[] lastVisibleItemPositions = layoutManager.findLastVisibleItemPositions(null);

        int lastVisiblePosition = getLastVisibleItem(lastVisibleItemPositions);
        return (lastVisiblePosition != RecyclerView.NO_POSITION && lastVisiblePosition == recyclerView.getAdapter().getItemCount() - 1);

    }

    /**
     * Returns the largest entry in the array; with this screen's one span, that is its single
     * value, and an empty array gives 0.
     */
    private int getLastVisibleItem(int[] lastVisibleItemPositions) {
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

    private void getList() {
        // The flag is raised before the request so a scroll event during the call cannot start
        // another one.
        isLoadingData = true;
        // Example query: offset 20, limit 10 gives "offset=20&limit=10".
        getArticles("offset=" + curQueryOffset + "&limit=" + curQueryLimit);
    }

    private void getArticles(String query) {
        ApiRestClient.getRaw("/public/articles?" + query, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) { }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // Only outcome "success" changes the list. Any other reply steps the offset
                    // back, and still stops the spinner and clears the flag.
                    if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                        JSONObject jobj = response.getJSONObject("data");
                        buildArticleList(jobj);
                    } else if (curQueryOffset > 0) curQueryOffset -= curQueryLimit;
                } catch (JSONException e) { }

                swipeRefreshLayout.setRefreshing(false);
                isLoadingData = false;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                // Same rollback as a rejected reply, so a failed page is retried on the next
                // scroll to the end.
                if (curQueryOffset > 0) curQueryOffset -= curQueryLimit;
                swipeRefreshLayout.setRefreshing(false);
                isLoadingData = false;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                if (curQueryOffset > 0) curQueryOffset -= curQueryLimit;
                swipeRefreshLayout.setRefreshing(false);
                isLoadingData = false;
            }
        });
    }


    /**
     * Parses "list" from its string form; at offset 0 the old list is cleared first, so a refresh
     * replaces the items. Each article becomes a type-6 item keyed "article_" plus its index
     * within the page, with its full JSON in dataStr.
     */
    public void buildArticleList(JSONObject response) {
        try {
            JSONArray articles = new JSONArray(response.getString("list"));
            if (curQueryOffset == 0) adapterArray.clear();

            for(int i = 0; i < articles.length(); i++) {
                JSONObject obj = (JSONObject) articles.get(i);
                ItemObj listItem = new ItemObj("", obj.getString("title"), 6, "article_" + i, false, false, -1);
                listItem.dataStr = obj.toString();
                adapterArray.add(listItem);
            }

            // The whole grid is redrawn rather than only the new range.
            recycleViewAdapter.setData(adapterArray);
            recycleViewAdapter.notifyDataSetChanged();

        } catch (JSONException e) { Log.d("MyActivity", "articleAdList() JSONException e = " + e.toString()); }
    }

    @Override
    public void onItemClick(int position, ItemObj item) {
        try {
            // Categories come from the app's map data under "article_categories", and the tapped
            // item's dataStr is parsed back into the article JSON.
            JSONArray categories = new JSONArray(app.getMapData("article_categories").values());
            Utilities.openArticleWebviewPage(MagazineActivity.this, new JSONObject(item.dataStr), categories);
        } catch (JSONException e) {}

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reports this screen to Firebase Analytics under the magazine title each time it resumes.
        mFirebaseAnalytics.setCurrentScreen(this, getResources().getString(R.string.magazine), null);
    }
}
