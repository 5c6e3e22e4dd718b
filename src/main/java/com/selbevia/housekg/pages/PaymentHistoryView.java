/*
 * Shows the user's own payment transactions from "/self/transactions", fetched with getAuth, in a
 * paged, pull-to-refresh list, and opens the ad of a tapped transaction. onCreate builds the list
 * and requests the first page. Scrolling to the last item adds curQueryLimit to curQueryOffset, a
 * refresh sets it to 0, and each getTransactions call records the offset it asked for. Its handler
 * drops responses whose offset no longer matches and appends to or replaces dataArray on success.
 * It shows the empty-state layout when the first page is empty and steps the offset back on
 * failure.
 */
package com.selbevia.housekg.pages;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.view.LayoutInflaterCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selbevia.housekg.R;
import com.selbevia.housekg.adapters.RecycleViewAdapter;
import com.selbevia.housekg.ads.AdDetailActivity;
import com.selbevia.housekg.base.RootActivity;
import com.selbevia.housekg.common.SharedData;
import com.selbevia.housekg.models.ItemObj;
import com.selbevia.housekg.network.ApiRestClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.context.IconicsLayoutInflater;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentHistoryView extends RootActivity implements RecycleViewAdapter.OnItemClicked {
    /**
     * Shared with the adapter and refilled in place; it is cleared only when a first page with
     * items arrives.
     */
    private List<ItemObj> dataArray;
    private LinearLayout noDataLayout;
    private RecyclerView recyclerView;
    private RecycleViewAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private boolean isLoadingData = false;
    private int curQueryOffset;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // let's inflate all layouts with support for icons
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));

        super.onCreate(savedInstanceState);
        setContentViewWithBackButton(R.layout.content_payment_history_view);
        setTitle(getResources().getString(R.string.payment_history));

        // Assigns the application, cast to SharedData, to the inherited app field.
        app = (SharedData) getApplication();
        dataArray = new ArrayList<>();
        noDataLayout = findViewById(R.id.noData_layout);

        // Gray 24dp forum icon for the image inside the empty-state layout.
        Drawable dMsg = new IconicsDrawable(this).icon(GoogleMaterial.Icon.gmd_forum).color(Color.GRAY).sizeDp(24);
        ((ImageView) findViewById(R.id.notificationsImg)).setImageDrawable(dMsg);

        curQueryOffset = 0;

        //  Set-up RecycleView
        recyclerView = findViewById(R.id.recycleView);
        recyclerView.setHasFixedSize(true);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The divider follows the layout manager's vertical orientation and uses the app's line
        // drawable.
        final DividerItemDecoration itemDecoration = new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation());
        itemDecoration.setDrawable(getResources().getDrawable(R.drawable.recycle_line_divider));
        recyclerView.addItemDecoration(itemDecoration);

        adapter = new RecycleViewAdapter(this, dataArray);
        adapter.setOnClick(this);
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                if(dy > 0) {
                    if (!isLoadingData) {
                        if (isLastItemDisplayingInLinearLayout(recyclerView)) {
                            // Set here as well as in getTransactions, so the flag is already up
                            // before the offset moves.
                            isLoadingData = true;
                            curQueryOffset += curQueryLimit;
                            String queryParams = "offset=" + curQueryOffset + "&limit=" + curQueryLimit;
                            getTransactions(queryParams);
                        }
                    }
                }
            }
        });

        swipeRefreshLayout = findViewById(R.id.swipeContainer);
        swipeRefreshLayout.setOnRefreshListener(
            () -> {
            // Resetting to 0 makes a success clear dataArray, and it makes any page response still
            // pending stale.
            curQueryOffset = 0;
            String queryParams = "offset=" + curQueryOffset + "&limit=" + curQueryLimit;
            getTransactions(queryParams);
        });
        // end SwipeRefreshLayout

        String queryParams = "offset=" + curQueryOffset + "&limit=" + curQueryLimit;
        getTransactions(queryParams);
    }

    // get transactions
    private void getTransactions(String queryParams) {
        // Set before the request. Each response path of the current request clears it again, or
        // scroll paging would stay blocked.
        isLoadingData = true;
        // Offset this request was built with; the handlers compare it with curQueryOffset to spot
        // a response made stale by a refresh or a newer page.
        final int reqOffset = curQueryOffset;
        ApiRestClient.getAuth("/self/transactions?" + queryParams, null, new JsonHttpResponseHandler() {

            private void onRequestFailed() {
                // A stale failure leaves the offset, flag and spinner to the newer request.
                if (reqOffset != curQueryOffset) return;
                // Steps back from the requested offset, so 40 with a limit of 20 becomes 20 and
                // the next scroll retries the same page; the first page stays at 0.
                if (reqOffset > 0) curQueryOffset = reqOffset - curQueryLimit;
                isLoadingData = false;
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // Same staleness rule as onRequestFailed: a response for a replaced request
                // changes nothing.
                if (reqOffset != curQueryOffset) return;
                try {
                    if(response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                        JSONObject data = response.getJSONObject("data");
                        // getString yields the JSON text of an array too, so "list" parses whether
                        // it is sent as an array or as a string.
                        JSONArray listData = new JSONArray(data.getString("list"));
                        // An empty later page leaves the list as it is and leaves curQueryOffset
                        // at its advanced value.
                        if (listData.length() == 0 && curQueryOffset == 0) {
                            recyclerView.setVisibility(View.INVISIBLE);
                            noDataLayout.setVisibility(View.VISIBLE);
                        } else if (listData.length() > 0) {
                           //  clear the list when loading from the first page
                            if (curQueryOffset == 0) {
                                dataArray.clear();
                                // Shown again in case an earlier empty first page had hidden it.
                                recyclerView.setVisibility(View.VISIBLE);
                                noDataLayout.setVisibility(View.GONE);
                            }
                            for(int i=0; i<listData.length(); i++) {
                                JSONObject obj = listData.getJSONObject(i);
                                // The transaction is kept whole as text in dataStr; onItemClick
                                // reads its "ad" field from it.
                                ItemObj itemObj = new ItemObj("", "", 44, "", false, false, 0);
                                itemObj.dataStr = obj.toString();

                                dataArray.add(itemObj);
                            }
                            adapter.setData(dataArray);
                            adapter.notifyDataSetChanged();
                        }
                    } else if (reqOffset > 0) curQueryOffset = reqOffset - curQueryLimit;
                } catch (JSONException ignored) {}
                // Reached after a parse error too, so bad JSON still frees scrolling and stops the
                // spinner.
                isLoadingData = false;
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray timeline) {}

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                onRequestFailed();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                onRequestFailed();
            }

        });
    }

    @Override
    public void onItemClick(int position, ItemObj itemObj) {
        try {
            JSONObject txObj = new JSONObject(itemObj.dataStr);
            Intent adDetailActivity = new Intent(this, AdDetailActivity.class);
            // The transaction's "ad" field is the ad id handed to AdDetailActivity; without it,
            // the JSONException is swallowed and nothing opens.
            adDetailActivity.putExtra("ad_id", txObj.getInt("ad"));
            startActivityForResult(adDetailActivity, 1);
        } catch (JSONException ignored) {}
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The screen name is a fixed literal here rather than the R.string.payment_history
        // resource used for the title.
        mFirebaseAnalytics.setCurrentScreen(this, "История платежей", null);
    }
}
