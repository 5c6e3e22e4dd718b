package com.selbevia.housekg.ads;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selbevia.housekg.R;
import com.selbevia.housekg.base.RootActivity;
import com.selbevia.housekg.common.Utilities;
import com.selbevia.housekg.helpers.AdsListSpacesItemDecoration;
import com.selbevia.housekg.models.AdModel;
import com.selbevia.housekg.network.ApiRestClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cz.msebera.android.httpclient.Header;

/**
 * The urgent ads list (GET /ads with the is_urgent filter), paged by 20 on scroll, refreshed by a
 * pull, an ad opens its detail page. Extra "isBack" (boolean): opened from another screen, with a
 * back button.
 */
public class UrgentAdsActivity extends RootActivity implements AdsListAdapter.OnItemClicked {
    private boolean isBack;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private AdsListAdapter adsListAdapter;
    private List<Object> adArray;
    private int curQueryOffset, adsTimestamp;
    private boolean isLoadingData = false;
    private int loadRequestId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        isBack = intent.getBooleanExtra("isBack", false);
        if (isBack)
            setContentViewWithBackButton(R.layout.content_urgent_ads);
        else
            setContentViewWithNoButton(R.layout.content_urgent_ads);
        setTitle(getResources().getString(R.string.urgent_ads));

        adArray = new ArrayList<>();
        adsListAdapter = new AdsListAdapter(this, adArray);
        adsListAdapter.setIsMyAds(false, app);
        adsListAdapter.setOnClick(this);

        recyclerView = findViewById(R.id.recycle_view);
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        recyclerView.addItemDecoration(new AdsListSpacesItemDecoration(getResources().getDimensionPixelSize(R.dimen.grid_item_space)));
        recyclerView.setAdapter(adsListAdapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                if (dy > 0 && !isLoadingData && isLastItemDisplayingInStaggeredGridLayout(rv)) {
                    curQueryOffset += curQueryLimit;
                    loadAds();
                }
            }
        });

        swipeRefreshLayout = findViewById(R.id.swipeContainer);
        swipeRefreshLayout.setOnRefreshListener(() -> {
            curQueryOffset = 0;
            adsTimestamp = 0;
            loadAds();
        });

        loadAds();
    }

    private void loadAds() {
        isLoadingData = true;
        final int requestId = ++loadRequestId;
        final int requestOffset = curQueryOffset;
        String filter = "{\"is_urgent\":{\"value\":1,\"operator\":\"=\"}}";
        String api_url = "/ads?filter=" + filter + "&offset=" + curQueryOffset + "&limit=" + curQueryLimit;
        if (adsTimestamp > 0)
            api_url += "&timestamp=" + adsTimestamp;

        ApiRestClient.get(api_url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (requestId != loadRequestId)
                    return;
                boolean loaded = false;
                try {
                    if (response.getString("outcome").equals("success")) {
                        loaded = true;
                        JSONObject data = response.getJSONObject("data");
                        if (data.has("timestamp"))
                            adsTimestamp = Integer.parseInt(data.getString("timestamp"));
                        JSONArray list = new JSONArray(data.getString("list"));
                        if (curQueryOffset == 0)
                            adArray.clear();
                        int currentCount = adArray.size();
                        AdModel adModel = new AdModel(UrgentAdsActivity.this, app);
                        for (int i = 0; i < list.length(); i++)
                            adArray.add(adModel.build(list.getJSONObject(i)));
                        if (curQueryOffset == 0)
                            adsListAdapter.notifyDataSetChanged();
                        else
                            adsListAdapter.notifyItemRangeInserted(currentCount, list.length());
                    }
                } catch (JSONException e) {
                    loaded = false;
                }
                if (!loaded && requestOffset > 0)
                    curQueryOffset = requestOffset - curQueryLimit;
                isLoadingData = false;
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                if (requestId != loadRequestId)
                    return;
                if (requestOffset > 0)
                    curQueryOffset = requestOffset - curQueryLimit;
                Utilities.showDialog(UrgentAdsActivity.this, getResources().getString(R.string.no_connection));
                isLoadingData = false;
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable throwable) {
                if (requestId != loadRequestId)
                    return;
                if (requestOffset > 0)
                    curQueryOffset = requestOffset - curQueryLimit;
                Utilities.showDialog(UrgentAdsActivity.this, getResources().getString(R.string.no_connection));
                isLoadingData = false;
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    @Override
    public void onItemClick(int position, Object item) {
        Intent i = new Intent(this, AdDetailActivity.class);
        i.putExtra("data", item.toString());
        startActivity(i);
    }
}
