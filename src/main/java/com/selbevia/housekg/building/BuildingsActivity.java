/*
 * Shows a paged, two-column grid of buildings fetched from /public/buildings and opens a detail
 * screen when one is tapped. getList marks a load as running and sends the offset and limit. The
 * reply handler either passes the data object to buildAdList or steps the offset back, and then
 * clears the loading and refresh flags. buildAdList adds the builder name, logo and state name to
 * each item from lookup tables built in onCreate, stores the item as JSON text in an adapter
 * entry, and either replaces or extends the shared list. The first load, scrolling down to the
 * last item and swipe-to-refresh are the three triggers.
 */
package com.selbevia.housekg.building;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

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

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the adapter's click listener, so taps arrive in onItemClick with the tapped ItemObj.
 */
public class BuildingsActivity extends RootActivity implements RecycleViewAdapter.OnItemClicked {
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * The same list object is handed to the adapter. It is cleared only when a page for offset 0
     * arrives; later pages are appended to it.
     */
    private List<ItemObj> adapterArray = new ArrayList<>();
    private RecycleViewAdapter recycleViewAdapter;

    /**
     * Offset of the page most recently asked for. It moves forward by curQueryLimit before a
     * scroll-triggered request and back by the same amount, never below 0, when a request fails.
     */
    private int curQueryOffset;
    /**
     * Set in getList and cleared when a reply handler finishes; while it is true, scrolling does
     * not start another request.
     */
    private boolean isLoadingData = false;

    /**
     * Lookup tables built once in onCreate, used to turn builder and state ids into names.
     */
    private JSONArray builderArray;
    private JSONArray buildingStateArray;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Installed before super.onCreate, because a LayoutInflater accepts only one factory and
        // it must be in place before any layout is inflated.
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
        super.onCreate(savedInstanceState);
        setTitle(getResources().getString(R.string.buildings));

        Intent intent = getIntent();
        // The back-button layout is used only when the caller passes isBack as true; a missing
        // extra means no button.
        if (intent.hasExtra("isBack") && intent.getBooleanExtra("isBack", false))
            setContentViewWithBackButton(R.layout.content_buildings);
        else
            setContentViewWithNoButton(R.layout.content_buildings);

        curQueryOffset = 0;

        RecyclerView rv = findViewById(R.id.recycleView);
        rv.setHasFixedSize(true);
        // Two vertical columns; items of different heights stagger instead of lining up in rows.
        rv.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        SpacesItemDecoration itemDecoration = new SpacesItemDecoration(getResources().getDimensionPixelSize(R.dimen.grid_item_space));
        rv.addItemDecoration(itemDecoration);

        // Map values are turned into JSON arrays so findObjByIdFromJSON can search them by id in
        // buildAdList.
        builderArray = new JSONArray(app.getMapData("builder").values());
        buildingStateArray = new JSONArray(app.getMapData("building_state").values());

        recycleViewAdapter = new RecycleViewAdapter(this, adapterArray);
        recycleViewAdapter.setOnClick(this);

        rv.setAdapter(recycleViewAdapter);
        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // dy<0 scrolling up, dy>0 scrolling down
                if (dy > 0) { // Зaгpужaем дaнныe тoлькo тoгдa кoгдa cкpoллим вниз.
                    if (!isLoadingData) {
                        // Example: with a limit of 20 and offset 20, reaching the last item moves
                        // the offset to 40 and requests that page; getList sets isLoadingData, so
                        // further scroll events do nothing until the reply.
                        if (isLastItemDisplayingInStaggeredGridLayout(recyclerView)) {
                            curQueryOffset = curQueryOffset + curQueryLimit;
                            getList();  // Зaпрoсы дo сервера
                        }
                    }
                }
            }
        });

        swipeRefreshLayout = findViewById(R.id.swipeContainer);
        swipeRefreshLayout.setOnRefreshListener(() -> {
            // Resetting to 0 makes buildAdList clear the list before adding, so a refresh replaces
            // the content instead of appending.
            curQueryOffset = 0;
            getList();
        });

        getList();
    }

    private void getList() {
        isLoadingData = true;
        // With offset 40 and a limit of 20 this gives "offset=40&limit=20".
        String queryParams = "offset=" + curQueryOffset + "&limit=" + curQueryLimit;
        getBuildings(queryParams);
    }

    private void getBuildings(String query) {
        ApiRestClient.getRaw("/public/buildings?" + query, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONObject response) {
                try {
                    // Only an "success" outcome changes the list. Any other reply, or a JSON
                    // error, leaves the list as it was, but the flags below are still reset. Any
                    // other reply also steps the offset back, so the next scroll asks again.
                    if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                        JSONObject jsonObject = response.getJSONObject("data");
                        buildAdList(jsonObject);
                    } else {
                        curQueryOffset = Math.max(0, curQueryOffset - curQueryLimit);
                    }
                } catch (JSONException e) {

                }

                swipeRefreshLayout.setRefreshing(false);
                isLoadingData = false;
            }

            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONArray response) {
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, String responseString, Throwable throwable) {
                // A failed page gives back its offset, so the next scroll asks for it again; for
                // example 40 becomes 20, and 0 stays 0.
                curQueryOffset = Math.max(0, curQueryOffset - curQueryLimit);
                swipeRefreshLayout.setRefreshing(false);
                isLoadingData = false;
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable throwable, JSONObject errorResponse) {
                curQueryOffset = Math.max(0, curQueryOffset - curQueryLimit);
                swipeRefreshLayout.setRefreshing(false);
                isLoadingData = false;
            }
        });
    }

    public void buildAdList(JSONObject jsonObject) {
        try {
            // The list value is read as text and parsed again into an array.
            JSONArray jsonItemsArray = new JSONArray(jsonObject.getString("list"));
            // Offset 0 means a first load or a refresh, so old items are dropped first.
            if (curQueryOffset == 0) adapterArray.clear();

            for (int i = 0; i < jsonItemsArray.length(); i++) {
                JSONObject adObj = (JSONObject) jsonItemsArray.get(i);

                // getInt throws when builder_id is missing, and the catch below then ends
                // processing of the rest of this page. A null result means no matching builder.
                JSONObject builderObj = Utilities.findObjByIdFromJSON(builderArray, adObj.getInt("builder_id"));
                // A missing, null or unknown state is shown as an empty building_state.
                if (!adObj.has("state") || adObj.isNull("state")) {
                    adObj.put("building_state", "");
                } else {
                    JSONObject buildingObj = Utilities.findObjByIdFromJSON(buildingStateArray, adObj.getInt("state"));
                    adObj.put("building_state", buildingObj != null ? buildingObj.getString("name") : "");
                }

                // Name and logo default to empty strings when the builder id has no match.
                String builderTitle = "", builderLogo = "";
                if (builderObj != null) {
                    builderTitle = builderObj.getString("name");
                    builderLogo = builderObj.getString("logo");
                }

                adObj.put("builder_name", builderTitle);
                adObj.put("builder_logo", builderLogo);

                // The tag uses the item's index within this page only.
                ItemObj itemMenu = new ItemObj("", adObj.getString("name"), 22, "building_" + i, false, false, -1);
                // The whole enriched object is kept as text; onItemClick parses it back to read id
                // and name.
                itemMenu.dataStr = adObj.toString();

                adapterArray.add(itemMenu);
            }
            // The adapter gets the whole list and redraws every item.
            recycleViewAdapter.setData(adapterArray);
            recycleViewAdapter.notifyDataSetChanged();
        } catch (JSONException e) {
            Log.d("MyActivity", "buildAdList() JSONException e = " + e);
        }
    }

    @Override
    public void onItemClick(int position, ItemObj itemObj) {
        try {
            // Both id and name must be present; otherwise the JSONException is swallowed and
            // nothing opens.
            JSONObject itemObjD = new JSONObject(itemObj.dataStr);

            Intent intent = new Intent(this, BuildingDetailActivity.class);
            intent.putExtra("id", itemObjD.getInt("id"));
            intent.putExtra("name", itemObjD.getString("name"));
            intent.putExtra("endpoint", "jilie-kompleksy");
            startActivity(intent);
        } catch (JSONException e) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports the screen to analytics each time it comes to the foreground.
        mFirebaseAnalytics.setCurrentScreen(this, getResources().getString(R.string.buildings), null);
    }
}
