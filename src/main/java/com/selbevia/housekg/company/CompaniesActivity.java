/*
 * Shows dealers from the "/public/dealer" endpoint in a two-column grid, with verified dealers
 * first under one header and the rest under a second header. onCreate sets up the grid, a search
 * box that filters the adapter and pull-to-refresh, then reads plan entries 5 to 7 from the app's
 * "products" map before the first getBuildings call, because buildAdList reads their names. A
 * successful response is parsed and handed to buildAdList, which rebuilds the shared adapterArray
 * in place. Taps on a header open a verification flow, and taps on a dealer open its detail
 * screen. onCreateOptionsMenu picks the menu from the login and dealer state and stores dealer_id,
 * which onOptionsItemSelected later sends to the detail screen.
 */
package com.selbevia.housekg.company;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.SearchView;

import androidx.core.view.LayoutInflaterCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selbevia.housekg.R;
import com.selbevia.housekg.adapters.RecycleViewAdapter;
import com.selbevia.housekg.base.RootActivity;
import com.selbevia.housekg.common.SharedData;
import com.selbevia.housekg.common.Utilities;
import com.selbevia.housekg.helpers.SpacesItemDecoration;
import com.selbevia.housekg.models.ItemObj;
import com.selbevia.housekg.network.ApiRestClient;
import com.selbevia.housekg.pages.DocumentPickerActivity;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.mikepenz.iconics.context.IconicsLayoutInflater;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CompaniesActivity extends RootActivity implements RecycleViewAdapter.OnItemClicked {
    /**
     * The same list object is given to the adapter and later cleared and refilled by buildAdList,
     * so both always refer to one list.
     */
    private List<ItemObj> adapterArray = new ArrayList<>();
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecycleViewAdapter recycleViewAdapter;
    /**
     * The shown code sets the offset only to 0, so every request reads "offset=0&limit=1000".
     */
    private int curQueryOffset, curQueryLimit;
    private JSONObject basicBusinessPlanJsonObj, advancedBusinessPlanJsonObj, expertBusinessPlanJsonObj;
    private SearchView searchView;
    /**
     * Stays 0 until onCreateOptionsMenu finds a dealer on the logged-in user.
     */
    private int dealer_id = 0;

    @Override
    protected void onCreate
            (Bundle savedInstanceState) {
        // This runs before super.onCreate because an inflater takes a factory only once and before
        // any inflation; passing the delegate keeps the compat view handling.
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
        super.onCreate(savedInstanceState);
        setTitle(getResources().getString(R.string.companies));
        Intent intent = getIntent();
        // A true "isBack" extra gives the back-button layout; a missing or false extra gives the
        // plain one.
        if (intent.hasExtra("isBack") && intent.getBooleanExtra("isBack", false)) {
            setContentViewWithBackButton(R.layout.content_companies);
        } else {
            setContentViewWithNoButton(R.layout.content_companies);
        }
        curQueryLimit = 1000;
        curQueryOffset = 0;
        RecyclerView recycleView = findViewById(R.id.recycleView);
        recycleView.setHasFixedSize(true);

        StaggeredGridLayoutManager staggeredGridLayoutManager =
                new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        recycleView.setLayoutManager(staggeredGridLayoutManager);
        recycleView.addItemDecoration(new SpacesItemDecoration(getResources().getDimensionPixelSize(R.dimen.grid_item_space)));
        recycleViewAdapter = new RecycleViewAdapter(this, adapterArray);
        recycleViewAdapter.setOnClick(this);
        recycleView.setAdapter(recycleViewAdapter);
        searchView = findViewById(R.id.searchView_txt);
        searchView.setQueryHint(getResources().getString(R.string.company_search));
        searchView.setIconifiedByDefault(false);
        // A tap anywhere on the box expands it, not just a tap on the icon.
        searchView.setOnClickListener(v -> searchView.setIconified(false));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                recycleViewAdapter.getFilter().filter(s);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Filtering runs on every keystroke as well as on submit, and returning false
                // keeps SearchView's default handling.
                recycleViewAdapter.getFilter().filter(s);
                return false;
            }
        });

        swipeRefreshLayout = findViewById(R.id.swipeContainer);
        // The list reloads from offset 0. Clearing the query fires onQueryTextChange with "", so
        // the old filter text does not hide the new list.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            curQueryOffset = 0;
            getBuildings("offset=" + curQueryOffset + "&limit=" + curQueryLimit);
            searchView.setQuery("", false);
            searchView.setIconified(true);
            searchView.clearFocus();
        });

        LinkedHashMap<String, JSONObject> products_data = app.getMapData("products");
        basicBusinessPlanJsonObj = products_data.get(String.valueOf(5));
        advancedBusinessPlanJsonObj = products_data.get(String.valueOf(6));
        expertBusinessPlanJsonObj = products_data.get(String.valueOf(7));
        getBuildings("offset=" + curQueryOffset + "&limit=" + curQueryLimit);
    }

    private void getBuildings(String params) {
        // Builds a request such as "/public/dealer?offset=0&limit=1000".
        ApiRestClient.getRaw("/public/dealer?" + params, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject obj) {
                try {
                    if (obj != null) {
                        // Other outcomes are ignored. "data.list" holds the array as a string, so
                        // it is parsed a second time.
                        if (obj.has("outcome") && obj.getString("outcome").equals("success")) {
                            JSONObject dataObject = obj.getJSONObject("data");
                            buildAdList(new JSONArray(dataObject.getString("list")));
                        }
                    }
                } catch (JSONException ignored) {
                }
                // The spinner stops whether the parse worked, the outcome was not success, or a
                // JSON error was dropped.
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray arr) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Result order is: first header, verified dealers, second header, unverified dealers. For
     * input [A verified, B not, C verified] the list is header, A, C, header2, B.
     */
    private void buildAdList(JSONArray array) {
        adapterArray.clear();
        // Both headers use the key "company_header", which onItemClick checks.
        ItemObj headerItem = new ItemObj(getResources().getString(R.string.how_to_pass_verification),
                getResources().getString(R.string.verified_companies), 0, "company_header", false, false, 0);
        adapterArray.add(headerItem);
        JSONArray array_not_verified = new JSONArray();
        try {
            for (int i = 0; i < array.length(); i++) {
                JSONObject jsonObject = (JSONObject) array.get(i);
                String name = "";
                // plan ids 5, 6 and 7 are the basic, advanced and expert business plans
                switch (jsonObject.getInt("plan_id")) {
                    case 5:
                        name = basicBusinessPlanJsonObj.getString("name");
                        break;
                    case 6:
                        name = advancedBusinessPlanJsonObj.getString("name");
                        break;
                    case 7:
                        name = expertBusinessPlanJsonObj.getString("name");
                        break;
                }
                // The name is stored in the dealer JSON, which travels with the item as dataStr.
                jsonObject.put("productName", name);
                // A missing "is_verified", or any value other than 1, puts the dealer in the
                // second group.
                if (jsonObject.has("is_verified") && jsonObject.getInt("is_verified") == 1) {
                    // The suffix is the index in the full array. Unverified items use their index
                    // in array_not_verified, so for example A and B above both get "builder_0".
                    ItemObj item = new ItemObj("", jsonObject.getString("name"), 24, "builder_" + i, false, false, -1);
                    item.dataStr = jsonObject.toString();
                    adapterArray.add(item);
                } else {
                    array_not_verified.put(jsonObject);
                }
            }

            // Added even when there are no unverified dealers.
            ItemObj headerItem2 = new ItemObj("", getResources().getString(R.string.companies_agents), 0, "company_header", false, false, 0);
            adapterArray.add(headerItem2);
            for (int i = 0; i < array_not_verified.length(); i++) {
                JSONObject jsonObject = (JSONObject) array_not_verified.get(i);
                ItemObj item = new ItemObj("", jsonObject.getString("name"), 24, "builder_" + i, false, false, -1);
                item.dataStr = jsonObject.toString();
                adapterArray.add(item);
            }
            recycleViewAdapter.setData(adapterArray);
            recycleViewAdapter.notifyDataSetChanged();
        } catch (JSONException e) {
            // The list was already cleared and partly rebuilt, so the adapter is told of it.
            recycleViewAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(int position, ItemObj obj) {
        try {
            // Both header rows share this key, so either one starts the verification flow.
            if (obj.key.equals("company_header")) {
                JSONObject userObject = app.getUserObject();
                // The dialog shows for no user, a user with no dealer, or a dealer whose type is
                // not 2. Type 2 opens the document picker with request code 1.
                if (userObject == null || !userObject.has("dealer") || userObject.getJSONObject("dealer").getInt("type") != 2) {
                    String desc = app.getDataFromHashMap("business_verification").getString("business_verification");
                    Utilities.showCompanyVerifyDialog(this,
                            getResources().getString(R.string.verify_company),
                            desc);
                } else {
                    startActivityForResult(new Intent(this, DocumentPickerActivity.class), 1);
                }
            } else {
                // The dealer JSON stored by buildAdList is parsed back here to read its id.
                JSONObject dealer = new JSONObject(obj.dataStr);
                Intent intent = new Intent(this, CompanyDetailActivity.class);
                intent.putExtra("dealer_id", dealer.getInt("id"));
                startActivity(intent);
            }
        } catch (JSONException e) {
        }
    }

    @Override
    public boolean onCreateOptionsMenu
            (Menu menu) {
        try {
            if (SharedData.isLoggedIn) {
                JSONObject userObject = app.getUserObject();
                // A logged-in user with a dealer gets the my-company menu; every other case gets
                // the create menu.
                if (userObject != null && userObject.has("dealer")) {
                    getMenuInflater().inflate(R.menu.menu_my_company, menu);
                    // Saved for the my-company item in onOptionsItemSelected.
                    dealer_id = userObject.getJSONObject("dealer").getInt("id");
                } else {
                    getMenuInflater().inflate(R.menu.menu_create, menu);
                }
            } else {
                getMenuInflater().inflate(R.menu.menu_create, menu);
            }
        } catch (JSONException ignored) {
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected
            (MenuItem item) {

        if (item.getItemId() == R.id.menu_item_create) {
            Intent intent = new Intent(this, CreateCompanyActivity.class);
            startActivity(intent);
        } else {
            try {
                JSONObject userObject = app.getUserObject();
                // A null plan_id shows the expired-plan dialog instead of opening details.
                if (userObject != null && userObject.getJSONObject("dealer").isNull("plan_id")) {
                    Utilities.showDialog(this, Html.fromHtml(getResources().getString(R.string.your_company_plan_expired)));
                } else {
                    Intent intent = new Intent(this, CompanyDetailActivity.class);
                    intent.putExtra("dealer_id", dealer_id);
                    startActivity(intent);
                }
            } catch (JSONException ignored) {
            }
        }

        // The item is still passed to the base class after handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports this screen's name to analytics each time the activity resumes.
        mFirebaseAnalytics.setCurrentScreen(this, getResources().getString(R.string.companies), null);
    }
}
