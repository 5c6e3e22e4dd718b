/*
 * Shows companies fetched from the public dealer endpoint in a two-column staggered grid, with a
 * text filter and pull-to-refresh. onCreate wires the views and calls getList, which builds the
 * offset/limit query for getBuildings. A response whose outcome is "success" goes to buildAdList,
 * which wraps each entry in an ItemObj carrying its raw JSON. Every completion callback clears the
 * refresh spinner and the loading flag. Tapping a company opens its detail screen. The options
 * menu comes from stored self-info: a logged-in user with a dealer gets the my-company menu, and
 * everyone else gets the create menu.
 */
package com.selbevia.housekg;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SearchView;

import androidx.core.view.LayoutInflaterCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selbevia.housekg.common.ApiRestClient;
import com.selbevia.housekg.common.SharedData;
import com.selbevia.housekg.common.Utilities;
import com.selbevia.housekg.libs.SpacesItemDecoration;
import com.selbevia.housekg.models.ItemObj;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.mikepenz.iconics.context.IconicsLayoutInflater;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CompaniesActivity extends RootActivity implements RecycleViewAdapter.OnItemClicked  {

    private RecyclerView recyclerView;
    private RecycleViewAdapter recycleViewAdapter;
    private List<ItemObj> adapterArray = new ArrayList<>();

    private SearchView searchView;
    /**
     * True from getList until one of the response callbacks finishes.
     */
    private boolean isLoadingData = false;
    /**
     * dealer_id is filled only by onCreateOptionsMenu, and the my-company menu item uses it.
     */
    private int curQueryOffset, curQueryLimit, dealer_id = 0;
    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, since a LayoutInflater accepts only one factory and later
        // setup would otherwise claim it first.
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
        super.onCreate(savedInstanceState);

        setTitle(getResources().getString(R.string.companies));

        Intent intent = getIntent();
        // The layout gets a back button only when the caller passes isBack as true.
        if(intent.hasExtra("isBack") && intent.getBooleanExtra("isBack", false)){
            setContentViewWithBackButton(R.layout.content_companies);
        } else {
            setContentViewWithNoButton(R.layout.content_companies);
        }


        // With offset 0 and limit 1000, a single request fetches up to 1000 companies, and
        // buildAdList replaces the list rather than appending.
        curQueryLimit = 1000;
        curQueryOffset = 0;

        recyclerView = (RecyclerView) findViewById(R.id.recycleView);
        recyclerView.setHasFixedSize(true);
        StaggeredGridLayoutManager mStaggeredLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(mStaggeredLayoutManager);
        int spacingInPixels = getResources().getDimensionPixelSize(R.dimen.grid_item_space);
        recyclerView.addItemDecoration(new SpacesItemDecoration(spacingInPixels));
        recycleViewAdapter = new RecycleViewAdapter(this, adapterArray);
        recycleViewAdapter.setOnClick(this);
        recyclerView.setAdapter(recycleViewAdapter);

        searchView = (SearchView) findViewById(R.id.searchView_txt);
        searchView.setQueryHint(getResources().getString(R.string.company_search));
        searchView.setIconifiedByDefault(false);
        // Tapping anywhere on the search view expands it for typing.
        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchView.setIconified(false);
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Both submitting and each keystroke filter the adapter's data locally; returning
                // false leaves SearchView's default handling in place.
                recycleViewAdapter.getFilter().filter(s);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                recycleViewAdapter.getFilter().filter(s);
                return false;
            }
        });
        
        swipeRefreshLayout = findViewById(R.id.swipeContainer);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Resetting the offset makes buildAdList clear the old rows before adding the
                // fresh ones; the search box is then emptied without submitting and collapsed.
                curQueryOffset = 0;
                getList();
                searchView.setQuery("", false);
                searchView.setIconified(true);
                searchView.clearFocus();
            }
        });

        getList();
    }

    /**
     * Returns true when the furthest last-visible position across both columns is the adapter's
     * last index, and false for an empty adapter. The cast requires a StaggeredGridLayoutManager.
     */
    private boolean isLastItemDisplaying(RecyclerView recyclerView) {
        if (recyclerView.getAdapter().getItemCount() != 0) {
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            Objects.requireNonNull(layoutManager);
            int lastVisibleItemPosition = getLastVisibleItem(((StaggeredGridLayoutManager) layoutManager).findLastVisibleItemPositions(null));
            if (lastVisibleItemPosition != RecyclerView.NO_POSITION && lastVisibleItemPosition == recyclerView.getAdapter().getItemCount() - 1)
                return true;
        }
        return false;
    }

    /**
     * Returns the largest value, seeded from the first element. For example, [-1, 5] gives 5, and
     * an empty array gives 0.
     */
    private int getLastVisibleItem(int[] lastVisibleItemPositions) {
        int maxSize = 0;
        for (int i = 0; i < lastVisibleItemPositions.length; i++) {
            if (i == 0) {
                maxSize = lastVisibleItemPositions[i];
            }
            else if (lastVisibleItemPositions[i] > maxSize) {
                maxSize = lastVisibleItemPositions[i];
            }
        }
        return maxSize;
    }

    private void getList(){
        this.isLoadingData = true;
        // For example, offset 0 and limit 1000 give "offset=0&limit=1000", appended to the dealer
        // path.
        String params = "offset="+this.curQueryOffset+"&limit="+curQueryLimit;
        getBuildings(params);
    }

    private void getBuildings(String params){
        ApiRestClient.getRaw("/public/dealer?" + params, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray timeline) {
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // A list is built only for a non-null response whose outcome is exactly
                    // "success"; other outcomes leave the grid unchanged.
                    if(response != null && response.has("outcome") && response.getString("outcome").equals("success")){
                        JSONObject dataObj = response.getJSONObject("data");
                        buildAdList(dataObj);
                    }
                } catch (JSONException e) {
                }
                // Runs after both a built list and a JSON parse error, so the spinner always stops
                // on this path.
                swipeRefreshLayout.setRefreshing(false);
                isLoadingData = false;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                swipeRefreshLayout.setRefreshing(false);
                isLoadingData = false;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                swipeRefreshLayout.setRefreshing(false);
                isLoadingData = false;
            }
        });
    }

    /**
     * Reads data.list, clears the rows when the offset is 0 and otherwise appends. Each row keeps
     * its full JSON in dataStr so that onItemClick can read the company's id later.
     */
    public void buildAdList(JSONObject adObject){
        try {
            JSONArray data = new JSONArray(adObject.getString("list"));
            if(this.curQueryOffset == 0) {
                adapterArray.clear();
            }
            for (int i = 0; i < data.length(); i++) {
                JSONObject row = (JSONObject) data.get(i);
                ItemObj item = new ItemObj("", row.getString("name"), 24, "builder_"+i, false, false, -1);
                item.dataStr = row.toString();
                adapterArray.add(item);
            }
            // The adapter receives the same list instance, then a full change notice so that both
            // the grid and its filter see the new rows.
            recycleViewAdapter.setData(adapterArray);
            recycleViewAdapter.notifyDataSetChanged();
        } catch (JSONException e) {
            Log.d("MyActivity", "buildAdList() JSONException e = " + e.toString());
        }
    }

    @Override
    public void onItemClick(int position, ItemObj obj) {
        try {
            JSONObject commentObj = new JSONObject(obj.dataStr);
            Intent adDetail = new Intent(CompaniesActivity.this, CompanyDetailActivity.class);
            adDetail.putExtra("dealer_id", commentObj.getInt("id"));
            startActivity(adDetail);
        } catch (JSONException e) { }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            if(SharedData.isLoggedIn){
                JSONObject myselfInfoObj = new JSONObject(app.getStringFromPref("selfInfoData"));
                if(myselfInfoObj.has("dealer")){
                    getMenuInflater().inflate(R.menu.menu_my_company, menu);
                    JSONObject dealerObj = myselfInfoObj.getJSONObject("dealer");
                    dealer_id = dealerObj.getInt("id");
                }else{
                    getMenuInflater().inflate(R.menu.menu_create, menu);
                }
            }else{
                getMenuInflater().inflate(R.menu.menu_create, menu);
            }
        } catch (JSONException e) { }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any item other than create is handled as the my-company entry. It re-reads the dealer
        // from preferences and shows the expired-plan message when plan_id is null; otherwise it
        // opens the cached dealer_id.
        if (item.getItemId() == R.id.menu_item_create) {
            startActivity(new Intent(this, CreateCompanyActivity.class));
        }else{
            try {
                JSONObject myselfInfoObj = new JSONObject(app.getStringFromPref("selfInfoData"));
                JSONObject dealerObj = myselfInfoObj.getJSONObject("dealer");
                if(dealerObj.isNull("plan_id")){
                    Utilities.showDialog(this, Html.fromHtml(getResources().getString(R.string.your_company_plan_expired)));
                }else{
                    Intent adDetail = new Intent(CompaniesActivity.this, CompanyDetailActivity.class);
                    adDetail.putExtra("dealer_id", dealer_id);
                    startActivity(adDetail);
                }
            } catch (JSONException e) { }
        }

        // The superclass is called whichever branch ran.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports this screen to Firebase Analytics on each resume.
        mFirebaseAnalytics.setCurrentScreen(this, getResources().getString(R.string.companies), null);
    }

}
