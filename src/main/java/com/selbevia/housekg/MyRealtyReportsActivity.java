/*
 * Shows the signed-in user's reports as a list that loads from the authenticated "/report"
 * endpoint 20 rows at a time. onResume and pull-to-refresh load the first page again. Scrolling
 * down to the last fully visible row raises the offset and fetches the next page. Two fields are
 * shared by the scroll listener and the response handler: curQueryOffset and the isLoadingData
 * guard. A failed or unsuccessful page moves the offset back by one page, and a tap on a row reads
 * the report's stored JSON to either open its url or show a status dialog.
 */
package com.selbevia.housekg;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.view.LayoutInflaterCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selbevia.housekg.common.ApiRestClient;
import com.selbevia.housekg.common.SharedData;
import com.selbevia.housekg.common.Utilities;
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

public class MyRealtyReportsActivity extends RootActivity implements RecycleViewAdapter.OnItemClicked {

    private RecyclerView recyclerView;
    private LinearLayout noData_layout;
    /**
     * Paging window sent to the server: the first page is offset 0, the second offset 20, and so
     * on.
     */
    private int curQueryOffset, curQueryLimit;
    /**
     * Set as soon as a page is requested and cleared when any response arrives, so fast scroll
     * events cannot start a second request for the same page.
     */
    private boolean isLoadingData = false;
    private SharedData app;
    private RecycleViewAdapter adapter;
    /**
     * Backing list handed to the adapter: a first page (offset 0) replaces its contents, while
     * later pages append to it.
     */
    List<ItemObj> adapterArray = new ArrayList<>();
    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Installed before super.onCreate and before the layout is inflated, so views built for
        // this screen go through the Iconics inflater.
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
        super.onCreate(savedInstanceState);

        setContentViewWithBackButton(R.layout.content_my_reports_view);
        setTitle(getResources().getString(R.string.my_reports));
        app = (SharedData) this.getApplication();

        noData_layout = findViewById(R.id.noData_layout);
        // Grey icon for the empty-state placeholder shown when the server reports zero reports.
        IconicsDrawable iconsImage = new IconicsDrawable(MyRealtyReportsActivity.this).icon(GoogleMaterial.Icon.gmd_forum).color(Color.GRAY).sizeDp(24);
        ImageView iconFilter = findViewById(R.id.noData_img);
        iconFilter.setImageDrawable(iconsImage);

        curQueryLimit = 20;
        curQueryOffset = 0;
        recyclerView = findViewById(R.id.myreports_rv);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(MyRealtyReportsActivity.this);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new RecycleViewAdapter(MyRealtyReportsActivity.this, adapterArray);
        adapter.setOnClick(MyRealtyReportsActivity.this);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls (positive dy) may trigger paging.
                if (dy > 0) {
                    if (!isLoadingData && isLastItemDisplaying(recyclerView)) {
                        isLoadingData = true;
                        // Advances to the next page before the request, for example from 0 to 20;
                        // the response handlers move it back if that page fails.
                        curQueryOffset += curQueryLimit;
                        getList();
                    }
                }
            }
        });

        swipeRefreshLayout = findViewById(R.id.swipeContainer);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Resetting to 0 makes the handler clear the list and fill it with the fresh first
                // page.
                curQueryOffset = 0;
                getList();
            }
        });
    }

    /**
     * True only when the adapter has items and its last position is completely visible, so an
     * empty list never triggers paging.
     */
    private boolean isLastItemDisplaying(RecyclerView recyclerView) {
        if (recyclerView.getAdapter().getItemCount() != 0) {
            int lastVisibleItemPosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastCompletelyVisibleItemPosition();
            if (lastVisibleItemPosition != RecyclerView.NO_POSITION && lastVisibleItemPosition == recyclerView.getAdapter().getItemCount() - 1)
                return true;
        }
        return false;
    }

    private void getList() {
        // Builds a query such as "offset=40&limit=20" for the third page.
        String params = "offset=" + curQueryOffset + "&limit=" + curQueryLimit;
        getReports(params);
    }

    private void getReports(final String params) {
        isLoadingData = true;
        ApiRestClient.getAuth("/report?" + params, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                        JSONObject adsJsonObj = response.getJSONObject("data");
                        // A zero count swaps the list for the placeholder and leaves adapterArray
                        // untouched.
                        if (adsJsonObj.getInt("count") == 0) { // no data
                            recyclerView.setVisibility(View.INVISIBLE);
                            noData_layout.setVisibility(View.VISIBLE);
                        } else {
                            // "list" is read as a string and parsed again into a JSONArray.
                            JSONArray adsJsonArr = new JSONArray(adsJsonObj.getString("list"));
                            // An empty array on a later page changes nothing on screen.
                            if (adsJsonArr.length() > 0) {
                                if (curQueryOffset == 0) adapterArray.clear();
                                recyclerView.setVisibility(View.VISIBLE);
                                noData_layout.setVisibility(View.GONE);
                                for (int i = 0; i < adsJsonArr.length(); i++) { // cycle through extracted JSON Array
                                    JSONObject reportObj = adsJsonArr.getJSONObject(i);
                                    // A null code or address becomes an empty string, so every row
                                    // gets non-null text.
                                    String idStr = reportObj.isNull("code") ? "" : reportObj.getString("code");
                                    String nameStr = reportObj.isNull("address") ? "" : reportObj.getString("address");
                                    ItemObj listItemDataTmp = new ItemObj(idStr, nameStr, 42, "", false, false, 0);
                                    // The whole report JSON is kept on the item, because
                                    // onItemClick later reads "status" and "url" from it.
                                    listItemDataTmp.dataStr = reportObj.toString();
                                    adapterArray.add(listItemDataTmp);
                                }
                                adapter.setData(adapterArray);
                                adapter.notifyDataSetChanged();
                            }
                        }
                    } else if (curQueryOffset > 0) curQueryOffset -= curQueryLimit;
                } catch (JSONException e) {
                    // ignore
                }
                // Reached after every JSON-object success, including one whose parsing threw, so
                // the guard and spinner are always released here.
                isLoadingData = false;
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Same page rollback as an unsuccessful outcome, so a failed network call can be
                // retried by scrolling again.
                if (curQueryOffset > 0) curQueryOffset -= curQueryLimit;
                isLoadingData = false;
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                if (curQueryOffset > 0) curQueryOffset -= curQueryLimit;
                isLoadingData = false;
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        mFirebaseAnalytics.setCurrentScreen(this, "Мои отчеты", null);
        // onCreate starts no request, so this reset and reload also produce the first display, and
        // each return to the screen reloads from the top.
        curQueryOffset = 0;
        getList();
    }

    @Override
    public void onItemClick(int num, ItemObj view) {
        try {
            JSONObject obj = new JSONObject(view.dataStr);
            if (obj.getInt("status") == 0) {
                Utilities.showDialog(MyRealtyReportsActivity.this, getResources().getString(R.string.eni_status_desc));
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(obj.getString("url")));
                startActivity(intent);
            }
        } catch (JSONException e) {
            // ignore
        }
    }
}
