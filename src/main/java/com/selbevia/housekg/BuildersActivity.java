/*
 * Shows a paged, two-column grid of builders from the public builders API, 20 entries per request.
 * onCreate sets up the grid, a scroll listener and a pull-to-refresh listener. Both listeners move
 * curQueryOffset and call getList, which sets isLoadingData and sends the request through
 * getBuildings. The JSONObject success callback passes the data to buildAdList, which appends the
 * new page or, at offset 0, replaces the list. That callback and both failure callbacks clear the
 * spinner and the loading flag. Tapping a tile hands the entry's stored JSON, tagged with the
 * "zastroishiki" endpoint, to the detail-page helper.
 */
package com.selbevia.housekg;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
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

public class BuildersActivity extends RootActivity implements RecycleViewAdapter.OnItemClicked{
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecycleViewAdapter recycleViewAdapter;
    /**
     * Backing list shared with the adapter; buildAdList changes it in place and then notifies the
     * adapter.
     */
    private List<ItemObj> adapterArray = new ArrayList<>();
    /**
     * Set by getList and cleared in the response callbacks; while it is true the scroll listener
     * sends no further request, so scrolling past the end asks for at most one page at a time.
     */
    private boolean isLoadingData = false;


    /**
     * Advances by curQueryLimit on each scroll load and goes back to 0 on refresh.
     */
    private int curQueryOffset; // first query offset
    private int curQueryLimit; // first query limit

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The Iconics inflater factory has to be installed before super.onCreate inflates any
        // views, because a LayoutInflater accepts a factory only once and only before inflation.
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
        super.onCreate(savedInstanceState);

        Resources res = getResources();
        setTitle(res.getString(R.string.builders));

        Intent intent = getIntent();
        // The caller asks for a back button with the boolean extra "isBack"; without it the screen
        // opens with no navigation button.
        if (intent.hasExtra("isBack") && intent.getBooleanExtra("isBack", false)) {
            setContentViewWithBackButton(R.layout.content_buildings);
        } else {
            setContentViewWithNoButton(R.layout.content_buildings);
        }

        // With a page size of 20 the first request is offset=0&limit=20, the next
        // offset=20&limit=20, and so on.
        curQueryLimit = 20;
        curQueryOffset = 0;

        recyclerView = findViewById(R.id.recycleView);
        recyclerView.setHasFixedSize(true);

        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        int spacingInPixels = getResources().getDimensionPixelSize(R.dimen.grid_item_space);
        recyclerView.addItemDecoration(new SpacesItemDecoration(spacingInPixels));

        recycleViewAdapter = new RecycleViewAdapter(this, adapterArray);
        recycleViewAdapter.setOnClick(this);
        recyclerView.setAdapter(recycleViewAdapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // load the next page once the last item is visible while scrolling down

                if (dy > 0) {

                    if (!isLoadingData) {

                        if (isLastItemDisplaying(recyclerView)) {
                            // The offset moves to the next page before the request is sent, e.g.
                            // 20 becomes 40; the response handlers step it back if the load fails.
                            curQueryOffset = curQueryLimit + curQueryOffset;
                            getList();
                        }
                    }
                }
            }
        });

        swipeRefreshLayout = findViewById(R.id.swipeContainer);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Resetting to 0 makes buildAdList drop the old entries before it adds the fresh
                // first page.
                curQueryOffset = 0;
                getList();
            }
        });

        getList();
    }


    /**
     * True when the highest last-visible position across the grid's spans is the adapter's final
     * index, e.g. 20 items with positions [18, 19] gives 19 == 19. An empty adapter returns false,
     * so no extra page is requested before the first one arrives.
     */
    private boolean isLastItemDisplaying(RecyclerView recyclerView) {
        if (recyclerView.getAdapter().getItemCount() != 0) {
            int lastVisibleItemPosition = getLastVisibleItem(((StaggeredGridLayoutManager) Objects.requireNonNull(recyclerView.getLayoutManager())).findLastVisibleItemPositions(null));
            if (lastVisibleItemPosition != RecyclerView.NO_POSITION && lastVisibleItemPosition == recyclerView.getAdapter().getItemCount() - 1)
                return true;
        }
        return false;
    }


    /**
     * Returns the largest value in the per-span array from findLastVisibleItemPositions, e.g. [17,
     * 18] gives 18; an empty array yields 0.
     */
    private int getLastVisibleItem(int[] into) {
        int last = 0;
        for (int i = 0; i < into.length; i++) {
            if (i == 0) {
                last = into[i];
            } else if (into[i] > last) {
                last = into[i];
            }
        }
        return last;
    }


    private void getList() {
        isLoadingData = true;
        String requestString = "offset=" + curQueryOffset + "&limit=" + curQueryLimit;
        getBuildings(requestString);
    }


    private void getBuildings(String requestString) {

        String endpoint = "/public/builders?" + requestString;

        ApiRestClient.getRaw(endpoint, null, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // A reply without an "outcome" key adds nothing, but the load still ends
                    // below.
                    if (response != null && response.has("outcome")) {
                        if (response.getString("outcome").equals("success")) {
                            JSONObject data = response.getJSONObject("data");
                            buildAdList(data);
                        } else {
                            // A non-success outcome undoes the offset advance, so the next scroll
                            // asks for the same page again; Math.max stops it going below 0, e.g.
                            // 20 goes back to 0 and 0 stays 0.
                            curQueryOffset = Math.max(0, curQueryOffset - curQueryLimit);
                        }
                    }
                } catch (JSONException ex) {
                }
                // This runs after a JSONException as well, so the spinner stops and scrolling can
                // start new loads.
                swipeRefreshLayout.setRefreshing(false);
                isLoadingData = false;

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray timeline) {
            }


            @Override
            public void onFailure(int statusCode, Header[] headers, String rawJsonData, Throwable throwable) {
                // Same rollback as a non-success outcome, e.g. offset 40 returns to 20, followed
                // by clearing the loading state.
                curQueryOffset = Math.max(0, curQueryOffset - curQueryLimit);
                swipeRefreshLayout.setRefreshing(false);
                isLoadingData = false;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject error) {
                curQueryOffset = Math.max(0, curQueryOffset - curQueryLimit);
                swipeRefreshLayout.setRefreshing(false);
                isLoadingData = false;
            }
        });
    }


    public void buildAdList(JSONObject dataObj) {
        try {
            // "list" is read as text and parsed into an array, so it works whether the server
            // sends an array or a JSON string.
            JSONArray dataArr = new JSONArray(dataObj.getString("list"));
            // Offset 0 means a first load or a refresh, so the old items are dropped; any other
            // offset appends the page after the existing items.
            if (curQueryOffset == 0) {
                adapterArray.clear();
            }
            for (int i = 0; i < dataArr.length(); i++) {
                JSONObject item = (JSONObject) dataArr.get(i);
                ItemObj builderItem = new ItemObj("", item.getString("name"), 23, "builder_" + i,false, false, -1);
                // The entry's full JSON is kept in dataStr, so onItemClick can rebuild it without
                // another request.
                builderItem.dataStr = item.toString();
                adapterArray.add(builderItem);
            }
            recycleViewAdapter.setData(adapterArray);
            recycleViewAdapter.notifyDataSetChanged();

        } catch(JSONException e) {
            Log.d("MyActivity", "buildAdList() JSONException e = " + e.toString());
        }

    }


    @Override
    public void onItemClick(int pos, ItemObj itemObj) {

        try {
            // Rebuilds the entry from dataStr and adds the "zastroishiki" endpoint key for the
            // detail-page helper; if parsing fails, the tap has no effect.
            JSONObject data = new JSONObject(itemObj.dataStr);
            data.put("endpoint", "zastroishiki");
            Utilities.openBuildersDetailPage(this, data);

        } catch (JSONException jsonException) {

        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        Resources res = getResources();
        // Each time the screen returns to the foreground, it is reported to analytics under the
        // localized builders title.
        this.mFirebaseAnalytics.setCurrentScreen(this, res.getString(R.string.builders), null);
    }


}
