/*
 * Shows the user's own ads in a two-column staggered grid, paged from the authenticated
 * "/self/account" endpoint with offset, limit, an optional status filter and a server timestamp.
 * The status choices start from the launching intent's "data" and "selectedData" extras. After
 * that, buildAdStatusList rebuilds them from the "counters" object in every successful page.
 * Picking a status in the radio dialog calls onPositiveClick, which resets paging and reloads.
 * Scroll paging, refresh, status changes and detail-screen results all share curQueryOffset,
 * adsTimestamp, isLoadingData and the current status choice, and each path that restarts the list
 * sets the offset and timestamp to 0 before calling loadList.
 */
package com.selbevia.housekg.ads;

import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.LayoutInflaterCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selbevia.housekg.R;
import com.selbevia.housekg.base.RootActivity;
import com.selbevia.housekg.helpers.AdsListSpacesItemDecoration;
import com.selbevia.housekg.helpers.AlertDialogRadio;
import com.selbevia.housekg.network.ApiRestClient;
import com.selbevia.housekg.common.SharedData;
import com.selbevia.housekg.common.Utilities;
import com.selbevia.housekg.models.AdModel;
import com.selbevia.housekg.models.UserAdModel;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.mikepenz.iconics.context.IconicsLayoutInflater;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyAdsActivity extends RootActivity implements AlertDialogRadio.AlertPositiveListener, AdsListAdapter.OnItemClicked {

    private String filterQueryStr;
    /**
     * adsTimestamp keeps the server timestamp from the last non-empty page and is sent back on
     * later requests. A value of 0 means it is left out of the query.
     */
    private int adsTimestamp, curQueryLimit, curQueryOffset, curAdStatusChoiceIndex, curAdStatus;
    private boolean isLoadingData;
    /**
     * Selected status entry: its int "status" becomes the query filter, and its "name" is the
     * label in sort_txt. While it is null, no status filter is sent.
     */
    private JSONObject curAdStatusChoiceObj = null;
    private List<Object> adArray;
    private RecyclerView recyclerView;
    private AdsListAdapter adsListAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayout noMyAdsLayout;
    private TextView sort_txt;
    /**
     * Options for the radio dialog, each holding a "name" with its count appended plus a "status".
     * curAdStatusChoiceIndex points into this list.
     */
    private ArrayList<JSONObject> adStatusList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
        super.onCreate(savedInstanceState);

        setContentViewWithBackButton(R.layout.content_my_ads);
        setTitle(getResources().getString(R.string.my_ads));

        filterQueryStr = "";
        adsTimestamp = 0;
        curQueryLimit = 20;
        curQueryOffset = 0;
        curAdStatusChoiceIndex = 0;
        isLoadingData = false;

        // With both extras present, the option list is built from "data" and the entry matching
        // selectedData's status becomes the choice. With only "selectedData", that object is the
        // choice, and the list stays empty until the first response rebuilds it. A JSON error
        // keeps whatever was set before it.
        try {
            Intent intent = getIntent();
            adStatusList = new ArrayList<>();
            if (intent.hasExtra("data") && intent.hasExtra("selectedData")) {
                JSONArray adsJsonArr = new JSONArray(intent.getStringExtra("data"));
                JSONObject adsCurrentStatus = new JSONObject(intent.getStringExtra("selectedData"));
                for (int n = 0; n < adsJsonArr.length(); n++) {
                    JSONObject adsCountObj = adsJsonArr.getJSONObject(n);
                    JSONObject statusDataObj = new JSONObject();
                    // Dialog label joins name and count, for example "Active" with value "3" gives
                    // "Active - 3".
                    statusDataObj.put("name", adsCountObj.getString("name") + " - " + adsCountObj.getString("value"));
                    statusDataObj.put("status", adsCountObj.getString("status"));
                    adStatusList.add(statusDataObj);
                    if (adsCurrentStatus.getString("status").equals(adsCountObj.getString("status"))) {
                        // The matching source object is changed in place so the chosen entry's
                        // label also carries its count.
                        adsCountObj.put("name", adsCountObj.getString("name") + " - " + adsCountObj.getString("value"));
                        curAdStatusChoiceIndex = n;
                        curAdStatusChoiceObj = adsCountObj;
                    }
                }
            } else {
                adStatusList = new ArrayList<>();
                if (intent.hasExtra("selectedData")) {
                    curAdStatusChoiceObj = new JSONObject(intent.getStringExtra("selectedData"));
                }
            }
        } catch (JSONException e) {
            // ignore
        }

        noMyAdsLayout = findViewById(R.id.noAds_layout);
        recyclerView = findViewById(R.id.recycle_view);
        recyclerView.setHasFixedSize(true);

        StaggeredGridLayoutManager gridManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL); //2 columns
        recyclerView.setLayoutManager(gridManager);
        recyclerView.addItemDecoration(new AdsListSpacesItemDecoration(getResources().getDimensionPixelSize(R.dimen.grid_item_space)));

        adArray = new ArrayList<Object>();
        adsListAdapter = new AdsListAdapter(this, (ArrayList) adArray);
        adsListAdapter.setIsMyAds(true, app);
        adsListAdapter.setOnClick(this);
        recyclerView.setAdapter(adsListAdapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Paging runs only on downward scrolls, only when no request is in flight, and
                // only when the last item is visible. The flag is raised here before loadList
                // runs.
                if (dy > 0 && !isLoadingData && isLastItemDisplaying(recyclerView)) {
                    isLoadingData = true;
                    curQueryOffset += curQueryLimit;
                    loadList();
                }
            }
        });

        swipeRefreshLayout = findViewById(R.id.swipeContainer);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clearing the timestamp as well makes the refreshed first page a plain request
                // without one.
                curQueryOffset = 0;
                adsTimestamp = 0;
                loadList();
            }
        });

        LinearLayout sort_container = findViewById(R.id.sort_order_layout);
        sort_txt = sort_container.findViewById(R.id.sort_txt);
        // The label stays empty until a choice exists.
        sort_txt.setText(getName(curAdStatusChoiceObj));
        sort_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentManager fragmentManager = getFragmentManager();
                AlertDialogRadio alertDialog = new AlertDialogRadio();
                Bundle args = new Bundle();
                args.putInt("position", curAdStatusChoiceIndex);
                args.putString("title", getResources().getString(R.string.my_ads));
                // ArrayList.toString joins each JSONObject's JSON text inside brackets, so the
                // dialog receives a JSON-array-like string of the options.
                args.putString("list", adStatusList.toString());
                alertDialog.setArguments(args);
                alertDialog.show(fragmentManager, "alert_dialog_radio");
            }
        });

        // The first page is requested here, not in onResume.
        loadList();
    }

    private boolean isLastItemDisplaying(RecyclerView recyclerView) {
        if (recyclerView.getAdapter().getItemCount() != 0) {
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            Objects.requireNonNull(layoutManager);
            // The staggered manager reports one last-visible position per span, and the largest of
            // them is compared with the final adapter position.
            int lastVisibleItemPosition = getLastVisibleItem(((StaggeredGridLayoutManager) layoutManager).findLastVisibleItemPositions(null));
            if (lastVisibleItemPosition != RecyclerView.NO_POSITION && lastVisibleItemPosition == recyclerView.getAdapter().getItemCount() - 1)
                return true;
        }
        return false;
    }

    /**
     * Returns the largest value in the array, for example {7, 8} gives 8. Spans with no item
     * report NO_POSITION (-1), which loses to any real position. An empty array returns 0.
     */
    protected int getLastVisibleItem(int[] lastVisibleItemPositions) {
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
     * A null object or a missing "name" gives "", so the label never shows null.
     */
    private String getName(JSONObject obj) {
        try {
            return obj == null ? "" : obj.getString("name");
        } catch (JSONException ex) {
            return "";
        }
    }

    private void loadList() {
        try {
            // With a choice whose status is 2 on the first page, the query is
            // "offset=0&limit=20&status=2". If "status" cannot be read as an int, the error is
            // logged and no request is sent.
            String selectedSortStatus = curAdStatusChoiceObj != null ? "&status=" + curAdStatusChoiceObj.getInt("status") : "";
            queryAds("offset=" + curQueryOffset + "&limit=" + curQueryLimit + selectedSortStatus);
        } catch (JSONException ex) {
            Log.d("MyActivity", "JSONException = " + ex);
        }
    }

    private void queryAds(final String params) {
        isLoadingData = true;
        String method = "/self/account?" + params + filterQueryStr;
        // The timestamp is added only when a previous non-empty page supplied one.
        if (adsTimestamp > 0) method += "&timestamp=" + adsTimestamp;
        ApiRestClient.getAuth(method, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response != null) {
                        if (response.has("outcome") && response.getString("outcome").equals("success")) {
                            JSONObject data = response.getJSONObject("data");
                            // A non-empty "ads.list" shows the grid, stores the new timestamp and
                            // merges the ads into the list.
                            if (data.has("ads") && data.getJSONObject("ads").getJSONArray("list").length() > 0) {
                                recyclerView.setVisibility(View.VISIBLE);
                                noMyAdsLayout.setVisibility(View.GONE);
                                if (data.has("timestamp"))
                                    adsTimestamp = Integer.parseInt(data.getString("timestamp"));
                                buildAdList(data.getJSONObject("ads").getJSONArray("list"));
                            } else {
                                // An empty result hides the grid only on the first page; an empty
                                // later page leaves the loaded ads on screen.
                                if (curQueryOffset == 0) {
                                    recyclerView.setVisibility(View.GONE);
                                    noMyAdsLayout.setVisibility(View.VISIBLE);
                                }
                            }
                            // Counters arrive with every successful page, so the dialog options
                            // and label are refreshed each time. A missing "counters" ends in the
                            // catch below.
                            buildAdStatusList(data.getJSONObject("counters"));
                            isLoadingData = false;
                            swipeRefreshLayout.setRefreshing(false);
                        } else {
                            // Math.max keeps the offset from going negative: 20 becomes 0, and 0
                            // stays 0.
                            curQueryOffset = Math.max(0, curQueryOffset - curQueryLimit);
                            isLoadingData = false;
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    }
                } catch (JSONException e) {
                    // Releases the guard and spinner so paging and refresh still work after a
                    // malformed response.
                    isLoadingData = false;
                    swipeRefreshLayout.setRefreshing(false);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                curQueryOffset = Math.max(0, curQueryOffset - curQueryLimit);
                // Both failure callbacks move the offset back one page, show a no-connection
                // dialog and release the guard.
                Utilities.showDialog(MyAdsActivity.this, getResources().getString(R.string.no_connection));
                isLoadingData = false;
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                curQueryOffset = Math.max(0, curQueryOffset - curQueryLimit);
                Utilities.showDialog(MyAdsActivity.this, getResources().getString(R.string.no_connection));
                isLoadingData = false;
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Fetches only the status counters from "/self/ads/count/details" and rebuilds the options
     * from them; failures are silently dropped.
     */
    private void refreshAdsCount() {
        String method = "/self/ads/count/details";
        ApiRestClient.getAuth(method, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response != null && response.has("outcome") && response.getString("outcome").equals("success"))
                        buildAdStatusList(response.getJSONObject("data"));
                } catch (JSONException e) {
                    Log.d("MyActivity", "JSONException e = " + e.toString());
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            }
        });
    }

    private void buildAdStatusList(JSONObject countersObj) {
        try {
            adStatusList.clear();
            // If this returns an empty array, getJSONObject(0) below throws, the error is logged
            // and the label is left unchanged.
            JSONArray adsJsonArr = UserAdModel.populateAdsList(MyAdsActivity.this, countersObj);
            // fall back to the first status when none is chosen
            if (curAdStatusChoiceObj == null || (curAdStatusChoiceObj.getInt("status") == 4 && curAdStatusChoiceObj.getInt("value") == 1))
                curAdStatusChoiceObj = adsJsonArr.getJSONObject(0);
            if (curAdStatusChoiceObj.getInt("value") == 1)
                curAdStatusChoiceObj.put("name", curAdStatusChoiceObj.getString("name").replace("1", "0"));
            // Rebuilds each option with its counted name, status and value. When an entry's status
            // matches the current choice, the fresh object and its index replace the old ones, so
            // the selection tracks the new counts.
            for (int n = 0; n < adsJsonArr.length(); n++) {
                JSONObject adsCountObj = adsJsonArr.getJSONObject(n);
                JSONObject statusDataObj = new JSONObject();
                statusDataObj.put("name", adsCountObj.getString("name") + " - " + adsCountObj.getString("value"));
                statusDataObj.put("status", adsCountObj.getString("status"));
                statusDataObj.put("value", adsCountObj.getString("value"));
                adStatusList.add(statusDataObj);
                if (curAdStatusChoiceObj != null && curAdStatusChoiceObj.getString("status").equals(adsCountObj.getString("status"))) {
                    adsCountObj.put("name", adsCountObj.getString("name") + " - " + adsCountObj.getString("value"));
                    curAdStatusChoiceIndex = n;
                    curAdStatusChoiceObj = adsCountObj;
                }
            }
            sort_txt.setText(getName(curAdStatusChoiceObj));
        } catch (JSONException ex) {
            Log.d("MyActivity", "JSONException ex = " + ex);
        }
    }

    @Override
    public void onPositiveClick(int position) {
        // position indexes adStatusList, whose names already include counts, so the label shows
        // for example "Active - 3".
        JSONObject tmpObj = adStatusList.get(position);
        sort_txt.setText(getName(tmpObj));
        curAdStatusChoiceIndex = position;
        curAdStatusChoiceObj = tmpObj;
        // Changing the filter restarts paging: offset and timestamp go back to 0, the grid scrolls
        // to the top, and the first page is reloaded.
        curQueryOffset = 0;
        recyclerView.smoothScrollToPosition(0);
        adsTimestamp = 0;
        loadList();
    }

    /**
     * Each raw ad is turned into a display JSON by AdModel.build. Existing entries with the same
     * "ad_id" are removed before the new one is appended, so a fetched ad moves to the end instead
     * of appearing twice.
     */
    public void buildAdList(JSONArray rawData) {
        try {
            AdModel adModel = new AdModel(this, app);
            // Reset if we are on top
            if (curQueryOffset == 0) adArray.clear();

            for (int n = 0; n < rawData.length(); n++) {
                JSONObject jo = adModel.build((JSONObject) rawData.get(n));
                for (int i = 0; i < adArray.size(); i++) {
                    // The cast holds because only JSONObjects from AdModel.build are ever added to
                    // adArray.
                    JSONObject tmpJsonObj = (JSONObject) adArray.get(i);
                    if (tmpJsonObj.has("ad_id") && jo.getString("ad_id").equals(tmpJsonObj.getString("ad_id")))
                        adArray.remove(i);
                }
                adArray.add(jo);
            }
            adsListAdapter.setData(adArray);
            adsListAdapter.notifyDataSetChanged();
        } catch (JSONException e) {
            // ignore
        }
    }

    @Override
    public void onItemClick(int num, Object view) {
        JSONObject jsonObject = (JSONObject) view;
        Intent intent = new Intent(MyAdsActivity.this, AdDetailActivity.class);
        intent.putExtra("data", jsonObject.toString());
        // Opens the ad's detail screen with its JSON and waits for a result under request code 1.
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only an OK result whose intent carries "doRefresh" reloads the first page, and it also
        // sets the shared refreshUserCabinet flag; the request code is not checked.
        if (resultCode == RESULT_OK && intent != null)
            if (intent.hasExtra("doRefresh")) {
                curQueryOffset = 0;
                adsTimestamp = 0;
                loadList();
                SharedData.refreshUserCabinet = true;
            }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only records the screen name for analytics; unlike the reports screen, the list is not
        // reloaded here.
        mFirebaseAnalytics.setCurrentScreen(this, getResources().getString(R.string.my_ads), null);
    }
}
