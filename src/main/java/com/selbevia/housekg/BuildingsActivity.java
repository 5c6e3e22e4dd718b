/*
 * Shows a paged, two-column grid of buildings from the public buildings API, 20 per request. Each
 * tile is enriched with its builder's name and logo and a readable state name. onCreate turns the
 * cached builder and building_state maps into JSON arrays once. It then sets up the grid, a scroll
 * listener that requests the next page at the end of the list, and a pull-to-refresh that restarts
 * from offset 0. getList sets isLoadingData and calls getBuildings; its JSONObject success
 * callback hands data to buildAdList, and that callback and both failure callbacks clear the
 * loading flag and spinner. A tap opens BuildingDetailActivity with the "jilie-kompleksy"
 * endpoint.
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BuildingsActivity extends RootActivity implements RecycleViewAdapter.OnItemClicked{
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecycleViewAdapter recycleViewAdapter;
    private List<ItemObj> adapterArray = new ArrayList<>();
    /**
     * Lookup tables built once in onCreate from the app's cached maps; buildAdList searches them
     * by id for every item on every page.
     */
    private JSONArray buildingStateArray;
    private JSONArray builderArray;
    /**
     * Stops the scroll listener from sending another page request until a JSONObject success or a
     * failure callback resets it.
     */
    private boolean isLoadingData = false;


    private int curQueryOffset; // first query offset
    private int curQueryLimit; // first query limit

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
        super.onCreate(savedInstanceState);

        Resources res = getResources();
        setTitle(res.getString(R.string.buildings));

        Intent intent = getIntent();
        // The back button appears only when the caller passes "isBack" as true; otherwise the
        // layout opens without one.
        if (intent.hasExtra("isBack") && intent.getBooleanExtra("isBack", false)) {
            setContentViewWithBackButton(R.layout.content_buildings);
        } else {
            setContentViewWithNoButton(R.layout.content_buildings);
        }

        // Fixed page size: requests go offset=0&limit=20, then offset=20&limit=20 as the user
        // scrolls.
        curQueryLimit = 20;
        curQueryOffset = 0;

        recyclerView = findViewById(R.id.recycleView);
        recyclerView.setHasFixedSize(true);

        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        int spacingInPixels = getResources().getDimensionPixelSize(R.dimen.grid_item_space);
        recyclerView.addItemDecoration(new SpacesItemDecoration(spacingInPixels));

        LinkedHashMap<String, JSONObject> hashMap = app.getMapData("builder");
        // The map values are copied into an array in the map's insertion order, so they can be
        // passed to Utilities.findObjByIdFromJSON.
        builderArray = new JSONArray(hashMap.values());

        hashMap = app.getMapData("building_state");
        buildingStateArray = new JSONArray(hashMap.values());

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
                            // The offset moves to the next page before the request is sent, e.g. 0
                            // becomes 20.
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
                // Offset 0 tells buildAdList to replace the current items rather than append to
                // them.
                curQueryOffset = 0;
                getList();
            }
        });

        getList();
    }


    /**
     * True only when the adapter is not empty and the largest last-visible position over both
     * spans is its final index, e.g. 40 items with [38, 39] returns true and with [37, 38] returns
     * false.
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
     * Picks the largest of the per-span positions, e.g. two spans [12, 11] give 12; an empty array
     * returns 0.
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
        // Only offset and limit are sent, e.g. offset=20&limit=20.
        String requestString = "offset=" + curQueryOffset + "&limit=" + curQueryLimit;
        getBuildings(requestString);
    }


    private void getBuildings(String requestString) {

        String endpoint = "/public/buildings?" + requestString;

        ApiRestClient.getRaw(endpoint, null, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // A reply with no "outcome" key, or with an outcome other than "success", adds
                    // nothing; the load still ends below.
                    if (response != null && response.has("outcome")) {
                        if (response.getString("outcome").equals("success")) {
                            JSONObject data = response.getJSONObject("data");
                            buildAdList(data);
                        }
                    }
                } catch (JSONException ex) {
                }
                // This is also reached after a JSONException, so the spinner stops and the scroll
                // listener can load again.
                swipeRefreshLayout.setRefreshing(false);
                isLoadingData = false;

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray timeline) {
            }


            @Override
            public void onFailure(int statusCode, Header[] headers, String rawJsonData, Throwable throwable) {
                // Clearing the loading state lets a later scroll or refresh send another request.
                swipeRefreshLayout.setRefreshing(false);
                isLoadingData = false;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject error) {
                swipeRefreshLayout.setRefreshing(false);
                isLoadingData = false;
            }
        });
    }


    public void buildAdList(JSONObject dataObj) {
        try {
            // "list" is read as text and parsed, so either a JSON array or a JSON string holding
            // one is accepted.
            JSONArray dataArr = new JSONArray(dataObj.getString("list"));
            // At offset 0 (first load or refresh) the old items are dropped; later pages are
            // appended.
            if (curQueryOffset == 0) {
                adapterArray.clear();
            }
            for (int i = 0; i < dataArr.length(); i++) {
                JSONObject item = (JSONObject) dataArr.get(i);

                // Resolves builder_id against the cached builder table; when no match comes back
                // (null), builder name and logo stay empty below.
                JSONObject builderItem = Utilities.findObjByIdFromJSON(builderArray, item.getInt("builder_id"));


                // A state that is absent, JSON null or unknown becomes an empty "building_state".
                // Otherwise the state id is resolved to its name.
                if (item.has("state") && !item.isNull("state")) {
                    // For example, state 2 is replaced by the "name" of the building_state entry
                    // whose id is 2; the numeric "state" field is kept.
                    JSONObject bState = Utilities.findObjByIdFromJSON(buildingStateArray, item.getInt("state"));
                    item.put("building_state", bState != null ? bState.getString("name") : "");
                } else {
                    item.put("building_state", "");
                }

                String builderName = "";
                String buildeLogo  = "";

                if (builderItem != null) {
                    builderName = builderItem.getString("name");
                    buildeLogo  = builderItem.getString("logo");
                }

                // The derived fields are written into the item JSON itself, so they travel inside
                // dataStr to the adapter and the click handler.
                item.put("builder_name", builderName);
                item.put("builder_logo", buildeLogo);

                ItemObj buildingItem = new ItemObj("", item.getString("name"), 22, "building_" + i,false, false, -1);
                // The enriched JSON is stored whole in dataStr, so a later tap needs no further
                // lookup.
                buildingItem.dataStr = item.toString();
                adapterArray.add(buildingItem);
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
            JSONObject data = new JSONObject(itemObj.dataStr);

            Intent intent = new Intent(this, BuildingDetailActivity.class);
            // Only id and name are taken from the stored JSON, and the endpoint is fixed to
            // "jilie-kompleksy"; a missing key throws JSONException and the tap does nothing.
            intent.putExtra("id", data.getInt("id"));
            intent.putExtra("name", data.getString("name"));
            intent.putExtra("endpoint", "jilie-kompleksy");

            startActivity(intent);


        } catch (JSONException jsonException) {

        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        Resources res = getResources();
        // Reports this screen to analytics under the localized buildings title on every resume.
        this.mFirebaseAnalytics.setCurrentScreen(this, res.getString(R.string.buildings), null);
    }


}
