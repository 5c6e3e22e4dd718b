/*
 * Shows the signed-in user's reports as a paged list. getReports requests /report with an offset
 * and limit, and its success handler either shows an empty-state panel or turns each entry of
 * data.list into an ItemObj in the shared adapterArray. Page 0 is requested on every onResume and
 * on pull-to-refresh, and the scroll listener asks for the next page when the last row comes into
 * view while isLoadingData is clear. All these paths share curQueryOffset, and each request
 * remembers the offset it was sent with so that a reply overtaken by a newer request is ignored.
 * Tapping a row reads the raw JSON kept on the item.
 */
package com.selbevia.housekg.userpages;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.view.LayoutInflaterCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selbevia.housekg.R;
import com.selbevia.housekg.adapters.RecycleViewAdapter;
import com.selbevia.housekg.base.RootActivity;
import com.selbevia.housekg.common.SharedData;
import com.selbevia.housekg.common.Utilities;
import com.selbevia.housekg.models.ItemObj;
import com.selbevia.housekg.network.ApiRestClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.context.IconicsLayoutInflater;
import com.mikepenz.iconics.typeface.IIcon;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives row taps from RecycleViewAdapter through OnItemClicked; adapter.setOnClick(this) in
 * onCreate connects the two.
 */
public class MyRealtyReportsActivity extends RootActivity implements RecycleViewAdapter.OnItemClicked {

    private RecycleViewAdapter adapter;
    private RecyclerView recyclerView;
    private LinearLayout noData_layout;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Guards the scroll listener so that only one next-page request is in flight at a time;
     * getReports sets it, and only the callback of the request that is still current clears it.
     */
    private boolean isLoadingData = false;
    /**
     * Offset of the newest page requested: reset to 0 by refresh and onResume, raised by
     * curQueryLimit on scroll, and lowered again when a later page fails or reports a non-success
     * outcome.
     */
    private int curQueryOffset;
    /**
     * The list handed to the adapter: a page at offset 0 replaces its contents, and later pages
     * append to it.
     */
    List<ItemObj> adapterArray = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The Iconics factory is installed before super.onCreate so that it is already in place
        // when layouts are inflated.
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
        super.onCreate(savedInstanceState);

        setContentViewWithBackButton(R.layout.content_my_reports_view);
        setTitle(getResources().getString(R.string.my_reports));

        // Check if user is not logged in
        if (SharedData.isLoggedIn == false) {
            // finish() only schedules the close, so the rest of onCreate still runs for this
            // instance.
            Utilities.openLoginPage(this);
            finish();
        }

        app = ((SharedData) MyRealtyReportsActivity.this.getApplication());

        noData_layout = findViewById(R.id.noData_layout);

        IIcon listIcon = GoogleMaterial.Icon.gmd_description;
        // A gray 24dp document icon for the empty-state panel, which is shown when the server
        // reports a count of zero.
        final IconicsDrawable reportIcon = new IconicsDrawable(this).icon(listIcon).color(Color.GRAY).sizeDp(24);
        ImageView noDataImg = findViewById(R.id.noData_img);
        noDataImg.setImageDrawable(reportIcon);

        curQueryOffset = 0;

        recyclerView = findViewById(R.id.myreports_rv);
        recyclerView.setHasFixedSize(true);
        final LinearLayoutManager lm = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(lm);
        adapter = new RecycleViewAdapter(this, adapterArray);
        adapter.setOnClick(this);
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolling can bring the end of the list into view, so upward
                // movement never starts a fetch.
                if (dy > 0) {
                    // Recycle view scrolling downwards...
                    // this if statement detects if user has reached the end of recycle view
                    if (!isLoadingData && isLastItemDisplayingInLinearLayout(recyclerView)) {
                        // Load the next page: move the offset forward by curQueryLimit rows
                        isLoadingData = true;
                        // Example: if curQueryLimit were 20, the first trigger requests
                        // offset=20&limit=20 and the next one offset=40&limit=20.
                        curQueryOffset += curQueryLimit;
                        String query = "offset=" + curQueryOffset + "&limit=" + curQueryLimit;
                        getReports(query);
                    }
                }
            }
        });

        swipeRefreshLayout = findViewById(R.id.swipeContainer);
        swipeRefreshLayout.setOnRefreshListener(
            () -> {
                // Refresh restarts at offset 0. Because curQueryOffset changes, any reply to an
                // older scroll request is dropped, and the offset-0 reply clears adapterArray
                // before refilling it.
                curQueryOffset = 0;
                String query = "offset=" + curQueryOffset + "&limit=" + curQueryLimit;
                getReports(query);
            });
    }

    /**
     * The query must describe curQueryOffset as it stands at call time, because requestOffset is
     * read from that field and not parsed from the query text.
     */
    private void getReports(String query) {
        isLoadingData = true;
        // Captured so that the callbacks can tell whether curQueryOffset has moved on since this
        // request was sent. A dropped reply leaves isLoadingData and the spinner to the newer
        // request's own callback.
        final int requestOffset = curQueryOffset;
        ApiRestClient.getAuth("/report?" + query, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, org.json.JSONArray response) {

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // A response for a request that a later refresh replaced is dropped.
                if (requestOffset != curQueryOffset) return;
                try {
                    if (response != null) {
                        if (response.has("outcome")) {
                            String outcome = response.getString("outcome");
                            if (outcome.equals("success")) {
                                JSONObject transaction = response.getJSONObject("data");
                                int count = transaction.getInt("count");
                                // A count of zero swaps the list for the empty-state panel.
                                if (count==0) {
                                    // hide recycleview
                                    recyclerView.setVisibility(View.INVISIBLE);
                                    noData_layout.setVisibility(View.VISIBLE);
                                }
                                else {
                                    recyclerView.setVisibility(View.VISIBLE);
                                    noData_layout.setVisibility(View.GONE);
                                    // data.list is read as a string and parsed again, which
                                    // accepts both a JSON array value and a string holding one.
                                    JSONArray myReports = new JSONArray(transaction.getString("list"));
                                    if (myReports.length() > 0) {
                                        // Only the first page replaces earlier rows, and only when
                                        // the page actually holds entries.
                                        if (curQueryOffset == 0) adapterArray.clear();
                                        for (int i = 0; i < myReports.length(); i++) {
                                            // parse reports
                                            JSONObject t = myReports.getJSONObject(i);
                                            String code = "";
                                            // isNull is also true for an absent key, so a missing
                                            // or null code or address becomes an empty string.
                                            if (!t.isNull("code")) code = t.getString("code");
                                            String address = "";
                                            if (!t.isNull("address")) address = t.getString("address");
                                            // The other constructor arguments are the same for
                                            // every report row. The whole entry is kept as dataStr
                                            // so that onItemClick can later read its status and
                                            // url.
                                            ItemObj obj = new ItemObj(code, address, 42, "", false, false, 0);

                                            // add data string as well
                                            obj.dataStr = t.toString();
                                            adapterArray.add(obj);
                                        }
                                        // The adapter is given the same list object it already
                                        // holds and is then told to redraw every row.
                                        adapter.setData(adapterArray);
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            } else if (requestOffset > 0) curQueryOffset -= curQueryLimit;
                        }
                    }
                }
                catch (JSONException ex) {
                    // exception during parsing data
                }

                // Runs after parsing even when parsing threw, so a current request always releases
                // the loading guard and stops the spinner. A non-success outcome for a later page
                // has already moved curQueryOffset back so that the same page is requested again.
                isLoadingData = false;
                swipeRefreshLayout.setRefreshing(false);
            }

            // Example: with curQueryLimit 20, a failed offset=40 request puts curQueryOffset back
            // to 20, so the next scroll asks for 40 again. A failure at offset 0 leaves the offset
            // at 0.
            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable e) {
                // an error occurred
                if (requestOffset != curQueryOffset) return;
                // Step back so the same page is requested again on the next scroll.
                if (requestOffset > 0) curQueryOffset -= curQueryLimit;
                isLoadingData = false;
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, org.json.JSONObject response) {
                // failure
                if (requestOffset != curQueryOffset) return;
                // Step back so the same page is requested again on the next scroll.
                if (requestOffset > 0) curQueryOffset -= curQueryLimit;
                isLoadingData = false;
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set screen name.
        mFirebaseAnalytics.setCurrentScreen(this, "Мои отчеты", null);

        // Every return to the foreground, including the first one after onCreate, reloads from
        // offset 0, so the list starts again at the first page.
        curQueryOffset = 0;
        String query = "offset=" + curQueryOffset + "&limit=" + curQueryLimit;
        getReports(query);
    }

    /**
     * The decision rests only on the item's stored JSON: status 0 shows the in-progress
     * explanation, and any other status opens the record's url through Utilities.showPDF. A
     * missing key ends the tap with nothing shown.
     */
    @Override
    public void onItemClick(int p, ItemObj it) {
        try {
            JSONObject obj = new JSONObject(it.dataStr);
            int status = obj.getInt("status");
            if (status == 0) {
                // in progress
                String text = getResources().getString(R.string.eni_status_desc);
                Utilities.showDialog(this, text);
            }
            else {
                // open url
                String pdfUrl = obj.getString("url");
                Utilities.showPDF(this, pdfUrl);
            }
        } catch (JSONException e) {

        }
    }
}
