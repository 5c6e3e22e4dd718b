/*
 * Shows the user's payment transactions as a paged list fetched from the /self/transactions
 * endpoint through ApiRestClient.getAuth. onCreate sets up the RecyclerView, a scroll listener
 * that asks for the next page near the end, and a pull-to-refresh that restarts at offset zero;
 * all three paths go through getTransactions. Paging state is kept in curQueryOffset,
 * curQueryLimit, isLoadingData and requestSeq, and the response handlers update it. Each row keeps
 * the raw transaction JSON, and tapping a row opens the related ad.
 */
package com.selbevia.housekg;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.view.LayoutInflaterCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selbevia.housekg.common.ApiRestClient;
import com.selbevia.housekg.common.SharedData;
import com.selbevia.housekg.models.ItemObj;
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
     * True while a request is outstanding. onScrolled fires many times during one gesture, and
     * this flag makes that gesture start at most one page load.
     */
    private boolean isLoadingData = false;
    private LinearLayout noDataLayout;

    /**
     * Offset of the page last requested and the page size. The offset moves forward by the limit
     * before each next-page request and moves back when that request fails.
     */
    private int curQueryOffset, curQueryLimit;
    /**
     * Incremented for every request. A response whose captured number no longer matches this value
     * belongs to a superseded request and is dropped.
     */
    private int requestSeq = 0;
    private List<ItemObj> dataArray = new ArrayList<>();
    private RecyclerView recyclerView;
    private RecycleViewAdapter adapter;

    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Installed before super.onCreate so the Iconics factory is in place before anything is
        // inflated. The AppCompat delegate is passed in so normal view creation is still handed
        // off to it.
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
        super.onCreate(savedInstanceState);
        setContentViewWithBackButton(R.layout.content_payment_history_view);
        setTitle(getResources().getString(R.string.payment_history));

        app = (SharedData) getApplication();

        noDataLayout = (LinearLayout) findViewById(R.id.noData_layout);

        IconicsDrawable historySignImg = new IconicsDrawable(this)
                .icon(GoogleMaterial.Icon.gmd_forum)
                .color(Color.GRAY)
                .sizeDp(24);

        ImageView noDataSignImg = findViewById(R.id.notificationsImg);
        noDataSignImg.setImageDrawable(historySignImg);

        curQueryLimit = 20; curQueryOffset = 0;

        recyclerView = (RecyclerView) findViewById(R.id.recycleView);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(),
                linearLayoutManager.getOrientation());
        dividerItemDecoration.setDrawable( getResources().getDrawable(R.drawable.recycle_line_divider) );
        recyclerView.addItemDecoration(dividerItemDecoration);

        adapter = new RecycleViewAdapter(this, dataArray);
        adapter.setOnClick(this);
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls page. With the limit of 20, successive requests use
                // offsets 0, 20, 40 and so on.
                if (dy > 0 && !isLoadingData) {
                    if (isLastItemDisplaying(recyclerView))
                    {
                        isLoadingData = true;
                        curQueryOffset = curQueryOffset + curQueryLimit;
                        getTransactions("offset=" + curQueryOffset + "&limit=" + curQueryLimit);
                    }
                }
            }
        });

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh restarts from the first page. The handler clears the rows only when data
                // arrives, so the old rows stay visible until then.
                curQueryOffset = 0;
                getTransactions("offset=" + curQueryOffset + "&limit=" + curQueryLimit);
            }
        });

        String queryParamsStr = "offset=" + curQueryOffset + "&limit=" + curQueryLimit;
        getTransactions(queryParamsStr);
    }

    @Override
    public void onItemClick(int position, ItemObj itemObj) {
        try {
            // dataStr holds the transaction JSON that was stored when the page loaded, and its
            // "ad" field is the ad id. If parsing fails or "ad" is missing, nothing opens.
            JSONObject transaction = new JSONObject(itemObj.dataStr);
            Intent intent = new Intent(this, AdDetailActivity.class);
            intent.putExtra("ad_id", transaction.getInt("ad"));
            startActivityForResult(intent, 1);
        } catch (JSONException e) {

        }
    }

    /**
     * Returns true once the last fully visible row is among the last three. For example, with 20
     * rows, position 17 or higher triggers the next page. An empty adapter returns false, so no
     * page is requested before the first one arrives.
     */
    private boolean isLastItemDisplaying(RecyclerView recyclerView) {
        if (recyclerView.getAdapter().getItemCount() != 0) {
            int lastVisibleItemPosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastCompletelyVisibleItemPosition();
            if (lastVisibleItemPosition != RecyclerView.NO_POSITION && lastVisibleItemPosition >= recyclerView.getAdapter().getItemCount() - 3)
                return true;
        }
        return false;
    }

    private void getTransactions(String queryParamsStr){
        isLoadingData = true;
        final int seq = ++requestSeq;
        // Captured now because curQueryOffset can change before the response comes back; the
        // failure paths roll back relative to this value.
        final int requestOffset = curQueryOffset;
        ApiRestClient.getAuth("/self/transactions?" + queryParamsStr, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // Example: a page at offset 20 is in flight when the user pulls to refresh, so
                // requestSeq goes from 2 to 3. The page response carries seq 2, is ignored, and so
                // neither appends to the refreshed list nor stops the spinner.
                if (seq != requestSeq) return;
                try {
                    if (response != null && response.has("outcome") && response.getString("outcome").equals("success")){
                        JSONObject data = response.getJSONObject("data");

                        // The "list" value is read with getString and then parsed, so this works
                        // whether the server sends a JSON array or an array encoded as a string.
                        JSONArray list = new JSONArray(data.getString("list"));
                        // An empty first page swaps the list for the placeholder. An empty later
                        // page leaves everything on screen as it was.
                        if (list.length() == 0 && curQueryOffset == 0){
                            recyclerView.setVisibility(View.INVISIBLE);
                            noDataLayout.setVisibility(View.VISIBLE);
                        } else if (list.length() > 0){
                            recyclerView.setVisibility(View.VISIBLE);
                            noDataLayout.setVisibility(View.GONE);
                            // The first page replaces the rows; later pages append to them.
                            if (curQueryOffset == 0) dataArray.clear();
                            for (int i = 0; i < list.length(); i++) {
                                JSONObject transaction = list.getJSONObject(i);
                                // Only dataStr of this item is filled from the response; the other
                                // constructor values are fixed.
                                ItemObj user_item = new ItemObj("", "", 44, "", false, false, 0);
                                user_item.dataStr = transaction.toString();
                                dataArray.add(user_item);
                            }
                            adapter.setData(dataArray);
                            adapter.notifyDataSetChanged();
                        }
                    } else if (requestOffset > 0) {
                        curQueryOffset = requestOffset - curQueryLimit;
                    }
                } catch (JSONException e) {}
                // Also reached after a JSONException, so the loading flag and the spinner are
                // reset for the current request in either case.
                isLoadingData = false;
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray timeline) {}

            @Override
            public void onFailure(int statusCode, Header[] headers, String rawJsonData, Throwable throwable){
                if (seq != requestSeq) return;
                // Same rollback as for a non-success outcome, here for transport errors or bodies
                // that are not JSON.
                if (requestOffset > 0) curQueryOffset = requestOffset - curQueryLimit;
                isLoadingData = false;
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject jsonResponse) {
                if (seq != requestSeq) return;
                if (requestOffset > 0) curQueryOffset = requestOffset - curQueryLimit;
                isLoadingData = false;
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports this screen name to Firebase Analytics each time the activity resumes.
        mFirebaseAnalytics.setCurrentScreen(this, "История платежей", null /* class override */);
    }
}
