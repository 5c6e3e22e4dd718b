/*
 * Lists the price changes of one ad, named by the "ad_slug" extra, in a paged RecyclerView.
 * getHistory fetches a page by offset and limit, formats each price and change with the sign from
 * the cached currency map, and appends rows to dataArray. Scrolling down to the last item requests
 * the next page. curQueryOffset and isLoadingData are shared by the scroll listener and the
 * response handlers: the offset advances before a request and steps back when it fails, and the
 * flag blocks overlapping requests. Tapping a row opens the linked ad or service ad.
 */
package com.selbevia.housekg.houseplus;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.view.LayoutInflaterCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.housekg.R;
import com.selbevia.housekg.adapters.RecycleViewAdapter;
import com.selbevia.housekg.ads.AdDetailActivity;
import com.selbevia.housekg.base.RootActivity;
import com.selbevia.housekg.common.SharedData;
import com.selbevia.housekg.common.Utilities;
import com.selbevia.housekg.models.ItemObj;
import com.selbevia.housekg.network.ApiRestClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.context.IconicsLayoutInflater;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PriceHistory extends RootActivity implements RecycleViewAdapter.OnItemClicked {
    private RecycleViewAdapter adapter;
    private boolean isLoadingData = false;

    private final List<ItemObj> dataArray = new ArrayList<>();
    private RecyclerView recyclerView;
    private LinearLayout no_data_lt;
    /**
     * Offset of the most recently requested page; it moves in steps of curQueryLimit.
     */
    private int curQueryOffset;
    private String ad_slug;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate because a LayoutInflater accepts a factory only once; passing
        // the delegate keeps AppCompat view inflation working through the Iconics factory.
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
        super.onCreate(savedInstanceState);
        setContentViewWithBackButton(R.layout.content_price_history);

        setTitle(getResources().getString(R.string.price_change_history));
        app = (SharedData) getApplication();
        curQueryOffset = 0;

        recyclerView = findViewById(R.id.recycleView);
        recyclerView.setHasFixedSize(true);

        ad_slug = getIntent().getStringExtra("ad_slug");

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(), mLayoutManager.getOrientation());
        dividerItemDecoration.setDrawable(getResources().getDrawable(R.drawable.recycle_line_divider));
        recyclerView.addItemDecoration(dividerItemDecoration);

        no_data_lt = findViewById(R.id.no_data_lt);
        IconicsDrawable icon = new IconicsDrawable(this).icon(GoogleMaterial.Icon.gmd_money_off).color(Color.GRAY).sizeDp(24);
        ((ImageView) findViewById(R.id.no_data_img)).setImageDrawable(icon);

        adapter = new RecycleViewAdapter(this, dataArray);
        adapter.setOnClick(this);
        recyclerView.setAdapter(adapter);

        // Only downward scrolls (dy > 0) can page. Reaching the last item with no request in
        // flight advances the offset before requesting. With a limit of 20, offsets go 0, 20, 40.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (dy > 0) {
                    if (!isLoadingData && isLastItemDisplayingInLinearLayout(recyclerView)) {
                        isLoadingData = true;
                        curQueryOffset = curQueryOffset + curQueryLimit;
                        getHistory("offset=" + curQueryOffset + "&limit=" + curQueryLimit);
                    }
                }
            }
        });

        getHistory("offset=" + curQueryOffset + "&limit=" + curQueryLimit);
    }

    /**
     * Fetches one page for the current ad; the caller builds the query from curQueryOffset and
     * curQueryLimit.
     */
    private void getHistory(String query) {
        isLoadingData = true;

        ApiRestClient.getAuth("/ads/" + ad_slug + "/price-history?" + query, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                        JSONObject data = response.getJSONObject("data");
                        JSONArray new_items = new JSONArray(data.getString("prices"));

                        // An empty first page shows the no-data layout; an empty later page leaves
                        // both the list and the offset unchanged.
                        if (new_items.length() == 0 && curQueryOffset == 0) {
                            recyclerView.setVisibility(View.INVISIBLE);
                            no_data_lt.setVisibility(View.VISIBLE);
                        } else if (new_items.length() > 0) {
                            // Offset 0 means a fresh first load, so old rows are cleared before
                            // the new ones are appended.
                            if (curQueryOffset == 0) {
                                dataArray.clear();
                            }

                            LinkedHashMap<String, JSONObject> currencyMap = app.getMapData("currency");

                            for (int i = 0; i < new_items.length(); i++) {
                                JSONObject itemObj = new_items.getJSONObject(i);
                                // Looks up the currency entry whose id matches the row's
                                // currency_id; its sign is used below.
                                JSONObject currency_obj = Utilities.findObjByIdFromMap(currencyMap, itemObj.getInt("currency_id"));

                                // Currency id 1 puts the sign after the rounded number; other
                                // currencies put it first. For a sign "X", a non-1 price becomes
                                // "X<rounded>" and its change "X <rounded>", with a space only in
                                // the change.
                                if (itemObj.getInt("currency_id") == 1) {
                                    itemObj.put("price", Utilities.roundToThousand(itemObj.getString("price")) + " " + currency_obj.getString("sign"));

                                    // A change that is absent or JSON null is left as it is.
                                    if (!itemObj.isNull("change")) {
                                        itemObj.put("change", Utilities.roundToThousand(itemObj.getString("change")) + " " + currency_obj.getString("sign"));
                                    }
                                } else {
                                    itemObj.put("price", currency_obj.getString("sign") + Utilities.roundToThousand(itemObj.getString("price")));

                                    if (!itemObj.isNull("change")) {
                                        itemObj.put("change", currency_obj.getString("sign") + " " + Utilities.roundToThousand(itemObj.getString("change")));
                                    }
                                }

                                // Each row carries its formatted JSON in dataStr, which the
                                // adapter displays and onItemClick parses again.
                                ItemObj item = new ItemObj("", "", 49, "", false, false, 0);
                                item.dataStr = itemObj.toString();
                                dataArray.add(item);
                            }

                            // The whole list is handed to the adapter and redrawn after each page.
                            adapter.setData(dataArray);
                            adapter.notifyDataSetChanged();
                        }
                    } else if (curQueryOffset > 0) {
                        // A non-success reply steps the offset back, so the next scroll asks for
                        // the same page again.
                        curQueryOffset = curQueryOffset - curQueryLimit;
                    }
                } catch (JSONException e) {
                    Log.d("MyActivity", "JSONException = " + e);
                }

                // Cleared after every success callback, including parse errors, so scrolling can
                // page again.
                isLoadingData = false;
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                // Rolls back the advance made for this failed page; at offset 0 there is nothing
                // to undo.
                if (curQueryOffset > 0) {
                    curQueryOffset = curQueryOffset - curQueryLimit;
                }
                isLoadingData = false;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                if (curQueryOffset > 0) {
                    curQueryOffset = curQueryOffset - curQueryLimit;
                }
                isLoadingData = false;
            }
        });
    }

    @Override
    public void onItemClick(int position, ItemObj object) {

        try {
            JSONObject ad_obj = new JSONObject(object.dataStr);
            Intent intent;

            // A row links to either an ad or a service. Service rows reuse AdDetailActivity with
            // isServiceAd set, and a row with neither opens nothing.
            if (!ad_obj.isNull("ad")) {
                intent = new Intent(PriceHistory.this, AdDetailActivity.class);
                intent.putExtra("ad_id", ad_obj.getInt("ad"));
                startActivityForResult(intent, 1);

            } else if (!ad_obj.isNull("service")) {
                intent = new Intent(PriceHistory.this, AdDetailActivity.class);
                intent.putExtra("ad_id", ad_obj.getInt("service"));
                intent.putExtra("isServiceAd", true);
                startActivityForResult(intent, 1);
            }

        } catch (JSONException e) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports this activity as the current analytics screen under a fixed name; the null keeps
        // the default screen class.
        mFirebaseAnalytics.setCurrentScreen(this,
                "\u0418\u0441\u0442\u043e\u0440\u0438\u044f \u0438\u0437\u043c\u0435\u043d\u0435\u043d\u0438\u044f \u0446\u0435\u043d\u044b",
                null);
    }
}
