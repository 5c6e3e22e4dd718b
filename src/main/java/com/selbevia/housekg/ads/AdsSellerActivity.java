package com.selbevia.housekg.ads;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.selbevia.housekg.R;
import com.selbevia.housekg.base.RootActivity;
import com.selbevia.housekg.common.Utilities;
import com.selbevia.housekg.complain.ComplainUserActivity;
import com.selbevia.housekg.helpers.SpacesItemDecoration;
import com.selbevia.housekg.models.AdModel;
import com.selbevia.housekg.network.ApiRestClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import cz.msebera.android.httpclient.Header;

/**
 * The ads of a private seller. Extra "user_hash" names the seller. GET /user/{hash}/info gives
 * the seller (data.user) and his ads (data.ads.data.list), a page of curQueryLimit at a time.
 * The menu complains about the seller, copies or shares the link to his page.
 */
public class AdsSellerActivity extends RootActivity implements AdsListAdapter.OnItemClicked {
    private String user_hash;
    private RecyclerView recyclerView;
    private LinearLayout noAds_layout;
    private AdsListAdapter adapter;
    private final List<Object> ads = new ArrayList<>();
    private int curQueryOffset = 0;
    private boolean isLoading = false, isLastPage = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithBackButton(R.layout.content_ads_seller);
        setTitle(getResources().getString(R.string.ads));

        Intent intent = getIntent();
        user_hash = intent.getStringExtra("user_hash");

        noAds_layout = findViewById(R.id.noAds_layout);
        recyclerView = findViewById(R.id.recycle_view);
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        recyclerView.addItemDecoration(new SpacesItemDecoration(getResources().getDimensionPixelSize(R.dimen.grid_item_space)));
        adapter = new AdsListAdapter(this, ads);
        adapter.setOnClick(this);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (dy > 0 && !isLoading && !isLastPage && !recyclerView.canScrollVertically(1)) {
                    curQueryOffset += curQueryLimit;
                    getAds();
                }
            }
        });

        getAds();
    }

    private void getAds() {
        isLoading = true;
        ApiRestClient.get("/user/" + user_hash + "/info?filter=&offset=" + curQueryOffset + "&limit=" + curQueryLimit, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response != null && response.getString("outcome").equals("success")) {
                        JSONObject data = response.getJSONObject("data");
                        if (data.has("user") && !data.getJSONObject("user").optString("name").isEmpty()) {
                            setTitle(data.getJSONObject("user").getString("name"));
                        }
                        JSONArray list = new JSONArray(data.getJSONObject("ads").getJSONObject("data").getString("list"));
                        AdModel adModel = new AdModel(AdsSellerActivity.this, app);
                        int start = ads.size();
                        for (int i = 0; i < list.length(); i++) ads.add(adModel.build(list.getJSONObject(i)));
                        isLastPage = list.length() < curQueryLimit;
                        adapter.setData(ads);
                        if (curQueryOffset == 0) adapter.notifyDataSetChanged();
                        else adapter.notifyItemRangeInserted(start, list.length());
                        noAds_layout.setVisibility(ads.isEmpty() ? View.VISIBLE : View.GONE);
                    } else {
                        curQueryOffset = Math.max(0, curQueryOffset - curQueryLimit);
                    }
                } catch (JSONException ignored) {
                }
                isLoading = false;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                curQueryOffset = Math.max(0, curQueryOffset - curQueryLimit);
                isLoading = false;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                curQueryOffset = Math.max(0, curQueryOffset - curQueryLimit);
                isLoading = false;
            }
        });
    }

    @Override
    public void onItemClick(int position, Object obj) {
        Intent intent = new Intent(this, AdDetailActivity.class);
        intent.putExtra("data", obj.toString());
        startActivityForResult(intent, 1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_userseller, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String link = "https://www.listings.example/user/" + user_hash;
        int id = item.getItemId();
        if (id == R.id.menu_item_complain) {
            Intent intent = new Intent(this, ComplainUserActivity.class);
            intent.putExtra("user_hash", user_hash);
            startActivity(intent);
        } else if (id == R.id.menu_item_copy) {
            Utilities.copyToClipboard(this, link, getResources().getString(R.string.link_copied));
        } else if (id == R.id.menu_item_share) {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, link);
            startActivity(Intent.createChooser(share, getResources().getString(R.string.share_with)));
        }
        return super.onOptionsItemSelected(item);
    }
}
