/*
 * Shows the signed-in user's favorite ads and saved searches under two tabs, in a two-column
 * staggered grid that loads page by page from the backend. getList picks the request from the
 * selected tab and the login state, and its callbacks fill the shared adArray and show exactly one
 * of the list, empty, or login panes. curQueryOffset and isLoadingData are shared by scrolling,
 * pull-to-refresh, tab changes, resume and activity results, and must be reset or restored around
 * every request. Tapping a saved search can open a rename/delete sheet, toggle notifications, or
 * turn the stored search into a filter query for the results screen.
 */
package com.selbevia.housekg.userpages.favorites;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selbevia.housekg.R;
import com.selbevia.housekg.ads.AdDetailActivity;
import com.selbevia.housekg.ads.AdsListAdapter;
import com.selbevia.housekg.ads.AdsResultListActivity;
import com.selbevia.housekg.base.BaseFragment;
import com.selbevia.housekg.common.SharedData;
import com.selbevia.housekg.common.Utilities;
import com.selbevia.housekg.helpers.SpacesItemDecoration;
import com.selbevia.housekg.helpers.bottomsheet.BottomSheetCustomFragment;
import com.selbevia.housekg.models.AdModel;
import com.selbevia.housekg.models.ItemObj;
import com.selbevia.housekg.models.SavedSearchAd;
import com.selbevia.housekg.network.ApiRestClient;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputEditText;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoritesListFragment extends BaseFragment implements AdsListAdapter.OnItemClicked,  TabLayout.OnTabSelectedListener, BottomSheetCustomFragment.CallbackClass{
    /**
     * Holds JSONObject ads on the favorites tab and SavedSearchAd items on the searches tab; the
     * adapter is given this same list, and it is cleared whenever a page is built with
     * curQueryOffset at 0.
     */
    private List<Object> adArray;

    private Activity activity;
    private RecyclerView recyclerView;
    private AdsListAdapter adsListAdapter;
    private BottomSheetCustomFragment bottomSheetSavedSearchOptions;
    private LinearLayout noFavoritesLayout;
    private LinearLayout noSearchLayout;
    private LinearLayout noLoggedIn_lt;
    private TabLayout tabLayout;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Offset of the page being requested: raised by curQueryLimit on scroll, reset to 0 on
     * refresh, tab change, resume and reloads, and stepped back one page when a request fails.
     */
    private int curQueryOffset;

    /**
     * Keeps the scroll listener from asking for another page while one is in flight; set in
     * getList and cleared in the fetch callbacks.
     */
    private boolean isLoadingData = false;

    public FavoritesListFragment() {
        // Required empty public constructor
    }

    /**
     * Only the presence of the argument is checked later, to open on the searches tab; its JSON
     * content is not read in this class.
     */
    public static FavoritesListFragment newInstance(JSONObject jsonObject) {
        FavoritesListFragment fragment = new FavoritesListFragment();
        Bundle args = new Bundle();
        if (jsonObject != null) {
            args.putString("isChatSavedSearchResults", jsonObject.toString());
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // app is handed to the adapter and AdModel and is read for the sort and created_at lookup
        // maps.
        app = (SharedData)getActivity().getApplication();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        View parentView = inflater.inflate(R.layout.content_favorite_ads, container, false);

        activity = getActivity();
        // A recreated view starts again from the first page.
        curQueryOffset = 0;

        noFavoritesLayout = parentView.findViewById(R.id.noFavorites_layout);
        noSearchLayout = parentView.findViewById(R.id.noSearch_lt);
        noLoggedIn_lt = parentView.findViewById(R.id.noLoggedIn_lt);
        Button loginBtn = noLoggedIn_lt.findViewById(R.id.login_btn);
        loginBtn.setOnClickListener(view -> Utilities.openLoginPage(getActivity()));
        recyclerView = parentView.findViewById(R.id.recycle_view);
        recyclerView.setHasFixedSize(true);

        int numberOfColumns = 2;
        RecyclerView.LayoutManager mLayoutManager = new StaggeredGridLayoutManager(numberOfColumns, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(mLayoutManager);

        int space = getResources().getDimensionPixelSize(R.dimen.grid_item_space);
        recyclerView.addItemDecoration(new SpacesItemDecoration(space));

        // The adapter gets the same list instance, so later changes to adArray only need a notify
        // call.
        adArray = new ArrayList<>();
        adsListAdapter = new AdsListAdapter(activity, adArray);
        adsListAdapter.setIsMyAds(false, app);
        adsListAdapter.setOnClick(this);
        recyclerView.setAdapter(adsListAdapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls at the end of the list load more; with a limit of 20, the
                // offset goes 0 → 20 → 40 on each trigger.
                if(dy > 0 && !isLoadingData && isLastItemDisplaying(recyclerView)){
                    curQueryOffset += curQueryLimit;
                    getList();
                }
            }
        });

        tabLayout = parentView.findViewById(R.id.tabLayout);
        TabLayout.Tab tabAd = tabLayout.newTab().setText(getResources().getString(R.string.ads));
        // The tags mirror the tab positions, but getList reads getSelectedTabPosition, not these
        // tags.
        tabAd.setTag(0);
        tabLayout.addTab(tabAd);
        TabLayout.Tab tabSS = tabLayout.newTab().setText(getResources().getString(R.string.searches));
        tabSS.setTag(1);
        tabLayout.addTab(tabSS);
        // The listener is added after both tabs, so the automatic selection of the first added tab
        // does not fire onTabSelected and start a fetch.
        tabLayout.addOnTabSelectedListener(this);

        swipeRefreshLayout = parentView.findViewById(R.id.swipeContainer);
        swipeRefreshLayout.setOnRefreshListener(() -> {
            curQueryOffset = 0;
            getList();
        });

        // Selecting tab 1 fires onTabSelected, which already calls getList, so the direct call is
        // made only in the other case to avoid fetching twice.
        if(getArguments() != null && getArguments().getString("isChatSavedSearchResults") != null){
            tabLayout.getTabAt(1).select();
        } else {
            getList();
        }

        return parentView;
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // All panes are hidden while the new tab loads; the response callback decides which pane
        // to show again.
        curQueryOffset = 0;
        swipeRefreshLayout.setVisibility(View.GONE);
        noFavoritesLayout.setVisibility(View.GONE);
        noSearchLayout.setVisibility(View.GONE);
        noLoggedIn_lt.setVisibility(View.GONE);
        getList();
    }

    /**
     * Builds an offset/limit query, e.g. "offset=40&limit=20", and sends it to the favorites or
     * saved-search endpoint by tab position; when logged out, no request is made and the login
     * pane is shown with text for that tab.
     */
    private void getList(){
        isLoadingData = true;
        if(tabLayout == null){
            return;
        }

        if(tabLayout.getSelectedTabPosition() == 0){
            if(SharedData.isLoggedIn) {
                String url = "offset=" + curQueryOffset + "&limit=" + curQueryLimit;
                getAuthorizedFavorites(url);
            } else {
                swipeRefreshLayout.setVisibility(View.GONE);
                noFavoritesLayout.setVisibility(View.GONE);
                noSearchLayout.setVisibility(View.GONE);
                noLoggedIn_lt.setVisibility(View.VISIBLE);
                TextView noLoggedIn_txt = noLoggedIn_lt.findViewById(R.id.noLoggedIn_txt);
                noLoggedIn_txt.setText(getResources().getString(R.string.login_to_save_favorites));
            }
        } else {
            if(SharedData.isLoggedIn) {
                String url = "offset=" + curQueryOffset + "&limit=" + curQueryLimit;
                getSearchResults(url);
            } else {
                swipeRefreshLayout.setVisibility(View.GONE);
                noFavoritesLayout.setVisibility(View.GONE);
                noSearchLayout.setVisibility(View.GONE);
                noLoggedIn_lt.setVisibility(View.VISIBLE);
                TextView noLoggedIn_txt = noLoggedIn_lt.findViewById(R.id.noLoggedIn_txt);
                noLoggedIn_txt.setText(getResources().getString(R.string.login_to_save_search));
            }
        }
    }

    /**
     * This method is used to fetch favorite ads from the backend
     * @param requestParams URL params
     */
    private void getAuthorizedFavorites(String requestParams) {
        // The query string from getList is appended to the favorites path.
        String url = "/ads/favourites/all?"+requestParams;
        ApiRestClient.get(url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                try {
                    // A response that arrives after the user has switched away from the favorites
                    // tab is dropped, so it cannot fill the other tab's list.
                    if(tabLayout.getSelectedTabPosition() != 0){
                        return;
                    }
                    // A non-success outcome steps the offset back one page (40 → 20), never below
                    // 0, so the next scroll asks for the same page again.
                    if (jsonObject != null && jsonObject.has("outcome") && jsonObject.getString("outcome").equals("success")) {
                        JSONObject dataJson = jsonObject.getJSONObject("data");

                        // A count of 0 shows the empty-favorites pane instead of the list.
                        if(dataJson.getInt("count") == 0){
                            swipeRefreshLayout.setVisibility(View.GONE);
                            noFavoritesLayout.setVisibility(View.VISIBLE);
                            noSearchLayout.setVisibility(View.GONE);
                            noLoggedIn_lt.setVisibility(View.GONE);
                        } else {
                            swipeRefreshLayout.setVisibility(View.VISIBLE);
                            noFavoritesLayout.setVisibility(View.GONE);
                            noSearchLayout.setVisibility(View.GONE);
                            noLoggedIn_lt.setVisibility(View.GONE);
                            buildAdList(dataJson);
                        }
                    } else if (curQueryOffset > 0) curQueryOffset -= curQueryLimit;
                } catch (JSONException e) { }
                // Reached after both success and JSON errors, so the refresh spinner stops and
                // paging is unblocked.
                swipeRefreshLayout.setRefreshing(false);
                isLoadingData = false;
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                // Both failure overloads step the offset back and clear the flag, so a later scroll
                // or pull-to-refresh asks for the same page again.
                if (curQueryOffset > 0) curQueryOffset -= curQueryLimit;
                swipeRefreshLayout.setRefreshing(false);
                isLoadingData = false;
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject res) {
                if (curQueryOffset > 0) curQueryOffset -= curQueryLimit;
                swipeRefreshLayout.setRefreshing(false);
                isLoadingData = false;
            }
        });
    }

    /**
     * To fetch saved search results from the backend
     * @param requestParams URL params
     */
    private void getSearchResults(String requestParams) {
        // Same paging and pane logic as the favorites fetch, but for saved searches and tab
        // position 1.
        isLoadingData = true;
        String url = "/search-result?"+requestParams;
        ApiRestClient.get(url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject res) {
                try {
                    // Late responses for the searches tab are dropped once another tab is
                    // selected.
                    if(tabLayout.getSelectedTabPosition() != 1){
                        return;
                    }
                    if (res != null && res.has("outcome") && res.getString("outcome").equals("success")) {
                        JSONObject dataJson = res.getJSONObject("data");

                        if(dataJson.getInt("count") == 0){
                            swipeRefreshLayout.setVisibility(View.GONE);
                            noSearchLayout.setVisibility(View.VISIBLE);
                            noFavoritesLayout.setVisibility(View.GONE);
                            noLoggedIn_lt.setVisibility(View.GONE);
                        } else {
                            swipeRefreshLayout.setVisibility(View.VISIBLE);
                            noSearchLayout.setVisibility(View.GONE);
                            noFavoritesLayout.setVisibility(View.GONE);
                            noLoggedIn_lt.setVisibility(View.GONE);
                            // The list field is read as a string and parsed again into an array of
                            // saved-search objects.
                            JSONArray jsonArray = new JSONArray(dataJson.getString("list"));
                            buildSavedSearchAds(jsonArray);
                        }
                    } else if (curQueryOffset > 0) curQueryOffset -= curQueryLimit;
                } catch (JSONException e) { }
                swipeRefreshLayout.setRefreshing(false);
                isLoadingData = false;
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                if (curQueryOffset > 0) curQueryOffset -= curQueryLimit;
                swipeRefreshLayout.setRefreshing(false);
                isLoadingData = false;
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject res) {
                if (curQueryOffset > 0) curQueryOffset -= curQueryLimit;
                swipeRefreshLayout.setRefreshing(false);
                isLoadingData = false;
            }
        });
    }

    /**
     * To add ads item to the recycler list
     * @param dataJson JSONObject
     */
    public void buildAdList(JSONObject dataJson) {
        // Fills adArray from one page of favorites: the first page replaces the list, and later
        // pages are appended.
        try {
            JSONArray jsonArray = new JSONArray(dataJson.getString("list"));

            // One AdModel is built and reused to convert every item in the page.
            AdModel ad = new AdModel(activity, app);
            // Offset 0 means first page or refresh, so earlier contents (possibly of the other
            // tab) are dropped.
            if(curQueryOffset == 0){
                adArray.clear();
            }
            for (int i=0; i<jsonArray.length(); i++) {
                JSONObject item = (JSONObject)jsonArray.get(i);
                item = ad.build(item);

                // remove existing item if exists
                for(int j=0; j<adArray.size(); j++){
                    JSONObject itemTemp = (JSONObject)adArray.get(j);
                    if(itemTemp.has("ad_id") && item.getString("ad_id").equals(itemTemp.getString("ad_id"))){
                        adArray.remove(j);
                    }
                }
                adArray.add(item);
            }
            // The whole grid is rebound, since removals and additions can happen at any position.
            adsListAdapter.setData(adArray);
            adsListAdapter.notifyDataSetChanged();
        } catch (JSONException ignored) {
        }
    }

    /**
     * Adds one page of saved searches as SavedSearchAd objects: the first page replaces the list,
     * and later pages are appended and announced as a ranged insert.
     */
    public void buildSavedSearchAds(JSONArray data) {
        try {
            // The size is taken before any clear, so an append starts at the old end: with 20 rows
            // and 20 new, notifyItemRangeInserted(20, 20).
            int oldSize = adArray.size();
            if(curQueryOffset == 0){
                adArray.clear();
            }
            for (int i=0; i<data.length(); i++) {
                JSONObject item = (JSONObject)data.get(i);
                SavedSearchAd itemData = new SavedSearchAd(item);
                adArray.add(itemData);
            }
            adsListAdapter.setData(adArray);
            // Pooled item views are discarded before notifying, so every row is created fresh for
            // the new items.
            recyclerView.getRecycledViewPool().clear();
            if(curQueryOffset == 0){
                adsListAdapter.notifyDataSetChanged();
            } else {
                adsListAdapter.notifyItemRangeInserted(oldSize, data.length());
            }
        } catch (JSONException e) {
            Log.d("MyActivity", "AdArray JSONException = "+e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The ad detail screen reports a favorite change through the is_favorite extra; any OK
        // result carrying it reloads the current tab from the first page.
        if(resultCode == Activity.RESULT_OK){
            if (data != null && data.hasExtra("is_favorite")) {
                curQueryOffset = 0;
                getList();
            }
        }
    }

    @Override
    public void onItemClick(int position, Object current) {
        // position carries the adapter's intent: -1 asks for options on a saved search, -2 opens
        // its results, other positions on a saved search toggle notifications, and anything else
        // is an ad opened in the detail screen.
        try{
            if(position == -1){
                JSONObject currentTemp = ((SavedSearchAd)current).jsonObject;
                JSONArray actions = new JSONArray();
                // Each action carries the search id and an action_id of 1 or 2, matching
                // RENAME_SAVED_SEARCH_ID and DELETE_SAVED_SEARCH_ID, so bottomSheetItemClicked can
                // act from the options object alone.
                actions.put(new JSONObject().put("id", currentTemp.getInt("id")).put("action_id", 1).put("name", getResources().getString(R.string.rename)));
                actions.put(new JSONObject().put("id", currentTemp.getInt("id")).put("action_id", 2).put("name", getResources().getString(R.string.delete)));

                // A non-null, non-empty custom_title wins over the generated title.
                String searchTitle = (currentTemp.isNull("custom_title") || currentTemp.getString("custom_title").isEmpty()) ? currentTemp.getString("title") : currentTemp.getString("custom_title");

                ItemObj item = new ItemObj(getResources().getString(R.string.saved_search), searchTitle, 0,
                    "saved_search", false, false, -1);
                item.dataStr = actions.toString();

                // Kept in a field so bottomSheetItemClicked can dismiss it.
                bottomSheetSavedSearchOptions = new BottomSheetCustomFragment(item, actions, this.getActivity());
                bottomSheetSavedSearchOptions.setCallback(this);
                bottomSheetSavedSearchOptions.show(this.getActivity().getSupportFragmentManager(), bottomSheetSavedSearchOptions.getTag());
            } else if (current instanceof SavedSearchAd) {
                JSONObject itemData = ((SavedSearchAd) current).jsonObject;

                // Rebuilds the saved search as a filter map of {value, operator} objects, or
                // arrays of them for ranges, keyed by field, plus a sort index, and opens the
                // results screen with it.
                if(position == -2){
                    Iterator<String> keys = itemData.keys();
                    JSONObject filterData = new JSONObject();
                    Intent intent = new Intent(activity, AdsResultListActivity.class);
                    int selectedSingleFilter = 0;

                    while (keys.hasNext()) {
                        String key = keys.next();

                        // The polygon is stored as a string and is parsed into an array matched
                        // with "in".
                        if(key.equals("polygon") && !itemData.isNull("polygon")){
                            JSONObject jsonObj = new JSONObject();
                            jsonObj.put("value", new JSONArray(itemData.getString("polygon")));
                            jsonObj.put("operator", "in");
                            filterData.put("polygon", jsonObj);
                        } else if(!itemData.isNull(key) && !key.contains("text")) {
                            if (Utilities.isValidSavedSearchObj(itemData.get(key))) {
                                String[] splitKey = key.split("_");
                                String sanitizedKey = key;

                                // For keys matched against these suffixes, the part after the last
                                // underscore is cut, so price_from becomes price and
                                // rooms_multiple becomes rooms.
                                if (Utilities.stringContainsItemFromList(key, new String[]{"_text", "_multiple", "_from", "_to"})) {
                                    sanitizedKey = key.substring(0, key.lastIndexOf("_"));
                                }

                                // Array values become id lists, e.g. rooms_multiple
                                // [{id:2},{id:3}] gives rooms {value:[2,3], operator:"in"}.
                                if (itemData.get(key) instanceof JSONArray) {
                                    JSONArray itemValues = itemData.getJSONArray(key);
                                    JSONArray arr = new JSONArray();
                                    for (int i = 0; i < itemValues.length(); i++) {
                                        arr.put(itemValues.getJSONObject(i).getInt("id"));
                                    }
                                    JSONObject jsonObj = new JSONObject();
                                    jsonObj.put("value", arr);
                                    jsonObj.put("operator", "in");

                                    if (sanitizedKey.equals("child_district")) {
                                        sanitizedKey = "micro_district";
                                    }
                                    filterData.put(sanitizedKey, jsonObj);
                                } else {
                                    // A _from key builds the whole range: >= from, plus <= to when
                                    // a non-null _to exists. The filterData.has check makes
                                    // whichever of the pair comes first build the entry, so the
                                    // other is skipped; price_from 100 with price_to 500 gives
                                    // price [{100,">="},{500,"<="}].
                                    if (splitKey.length > 1 && key.substring(key.lastIndexOf("_"), key.length()).equals("_from") && !filterData.has(sanitizedKey)) {
                                        JSONObject jsonObj = new JSONObject();
                                        JSONObject jsonObjTo = new JSONObject();
                                        JSONArray jsonObjArr = new JSONArray();
                                        jsonObj.put("value", itemData.get(key));
                                        jsonObj.put("operator", ">=");
                                        jsonObjArr.put(jsonObj);

                                        if (itemData.has(sanitizedKey + "_to") && !itemData.isNull(sanitizedKey + "_to")) {
                                            jsonObjTo.put("value", itemData.get(sanitizedKey + "_to"));
                                            jsonObjTo.put("operator", "<=");
                                            jsonObjArr.put(jsonObjTo);
                                        }
                                        filterData.put(sanitizedKey, jsonObjArr);
                                    } else if (splitKey.length > 1 && key.substring(key.lastIndexOf("_"), key.length()).equals("_to") && !filterData.has(sanitizedKey)) {
                                        JSONObject jsonObj = new JSONObject();
                                        JSONObject jsonObjFrom = new JSONObject();
                                        JSONArray jsonObjArr = new JSONArray();

                                        if (itemData.has(sanitizedKey + "_from") && !itemData.isNull(sanitizedKey + "_from")) {
                                            jsonObjFrom.put("value", itemData.get(sanitizedKey + "_from"));
                                            jsonObjFrom.put("operator", ">=");
                                            jsonObjArr.put(jsonObjFrom);
                                        }

                                        jsonObj.put("value", itemData.get(key));
                                        jsonObj.put("operator", "<=");
                                        jsonObjArr.put(jsonObj);
                                        filterData.put(sanitizedKey, jsonObjArr);
                                    } else if (key.equals("sort_by")) {
                                        String[] sortBy = itemData.getString(key).split(" ");
                                        LinkedHashMap<String, JSONObject> sortList = app.getMapData("sort");
                                        selectedSingleFilter = Utilities.findIndexForSortArray(new JSONArray(sortList.values()), sortBy[0], sortBy[1]);
                                    } else if (itemData.get(key) instanceof Boolean && itemData.getBoolean(key)) {
                                        JSONObject jsonObj = new JSONObject();
                                        if (sanitizedKey.equals("has_video")) {
                                            jsonObj.put("value", "");
                                            jsonObj.put("operator", "!=");
                                            sanitizedKey = "video_url";
                                        } else if (sanitizedKey.equals("not_last_floor")) {
                                            jsonObj.put("value", "");
                                            jsonObj.put("operator", "!=");
                                            sanitizedKey = "last_floor";
                                        } else {
                                            if (sanitizedKey.equals("is_owner")) {
                                                sanitizedKey = "owner_type";
                                            }
                                            if (sanitizedKey.equals("has_exchange")) {
                                                sanitizedKey = "exchange";
                                            }
                                            if (sanitizedKey.equals("has_mortgage")) {
                                                sanitizedKey = "mortgage";
                                            }
                                            if (sanitizedKey.equals("has_cadastre_data")) {
                                                sanitizedKey = "cadastre_data";
                                            }
                                            jsonObj.put("value", Boolean.compare(itemData.getBoolean(key), false));
                                            jsonObj.put("operator", "=");
                                        }
                                        filterData.put(sanitizedKey, jsonObj);
                                    } else if (key.equals(sanitizedKey) && !(itemData.get(key) instanceof Boolean) && !(itemData.get(key) instanceof String)) {
                                        int objItemId;
                                        if (itemData.get(key) instanceof JSONObject) {
                                            objItemId = itemData.getJSONObject(key).getInt("id");
                                        } else {
                                            objItemId = itemData.getInt(key);
                                        }
                                        JSONObject jsonObj = new JSONObject();
                                        // time_created is stored under created_at: the id is
                                        // looked up in the created_at map, and its days count
                                        // becomes a ">=" date that many days back.
                                        if (sanitizedKey.equals("time_created")) {
                                            key = "created_at";
                                            JSONArray createdAtArr = new JSONArray(app.getMapData("created_at").values());
                                            JSONObject jsonObjTemp = Utilities.findObjByIdFromJSON(createdAtArr, objItemId);
                                            jsonObj.put("id", objItemId);
                                            jsonObj.put("operator", ">=");
                                            jsonObj.put("value", Utilities.getDateFromDaysAgo(jsonObjTemp.getInt("days")));
                                        } else {
                                            String operator = "=";
                                            // price_deviation is an upper bound; every other id is
                                            // matched exactly.
                                            if (sanitizedKey.equals("price_deviation")) {
                                                operator = "<=";
                                            }
                                            jsonObj.put("value", objItemId);
                                            jsonObj.put("operator", operator);
                                        }
                                        filterData.put(key, jsonObj);
                                    }
                                }
                            }
                        }
                    }
                    // currency is kept only when a price filter exists.
                    if (itemData.has("currency") && !filterData.has("price")) {
                        filterData.remove("currency");
                    }

                    // Uses are_price when it is present and non-null, otherwise m2_price; when
                    // that flag is true, the price filter moves under its key, e.g. m2_price true
                    // turns price [{100,">="}] into m2_price [{100,">="}].
                    String checkVal = itemData.has("are_price") && !itemData.isNull("are_price") ? "are_price" : "m2_price";
                    if(itemData.has(checkVal) && itemData.get(checkVal) instanceof Boolean && itemData.getBoolean(checkVal) && filterData.has("price")){
                        filterData.put(checkVal, filterData.get("price"));
                        filterData.remove("price");
                    }
                    // id and send_notifications can pass through the generic numeric branch above
                    // and are removed before the query is sent.
                    filterData.remove("id");
                    filterData.remove("send_notifications");

                    intent.putExtra("data", true);
                    // The results screen gets the filter as a JSON string, the sort index, and a
                    // flag to skip saving this search again.
                    intent.putExtra("isSkipSearchSave", true);
                    intent.putExtra("sortedChoiceIndex", selectedSingleFilter);
                    intent.putExtra("filterQueryStr", filterData.toString());
                    startActivity(intent);
                } else if(itemData.has("send_notifications")){
                    // Sends the item's current send_notifications value; no dialog is passed, so
                    // updateSavedSearch only shows a toast and does not reload.
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("send_notifications", itemData.getInt("send_notifications"));
                    updateSavedSearch(itemData.getInt("id"), jsonObject, null);
                }
            } else {
                // Any other item is a favorite ad; request code 1 lets onActivityResult reload
                // when the favorite state changes.
                JSONObject itemData = (JSONObject) current;
                Intent intent = new Intent(getContext(), AdDetailActivity.class);
                intent.putExtra("data", itemData.toString());
                startActivityForResult(intent, 1);
            }
        } catch (JSONException e) {
            Log.d("MyActivity", "JSONException e = " + e);
        }
    }

    @Override
    public void bottomSheetItemClicked(ItemObj item, int position, JSONObject options) {
        // options is one of the action objects built in onItemClick, carrying the search id and
        // the action_id.
        bottomSheetSavedSearchOptions.dismiss();
        try{
            final int id = options.getInt("id");
            final int actionId = options.getInt("action_id");
            if(actionId == RENAME_SAVED_SEARCH_ID){
                // item.title is prefilled into the rename field.
                showSaveSearchDialog(id, item.title);
            } else if(actionId == DELETE_SAVED_SEARCH_ID){
                showDeleteSavedSearchDialog(id);
            }
        } catch (JSONException ignored) { }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    /**
     * Asks for confirmation with a dialog that cannot be cancelled; only the yes button calls
     * deleteSavedSearch.
     */
    private void showDeleteSavedSearchDialog(final int id){
        final AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        alert.setMessage(activity.getResources().getString(R.string.delete_saved_search_dialog)).setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.yes), (dialog, id1) -> deleteSavedSearch(id)
                ).setNegativeButton(getResources().getString(R.string.no), (dialog, id1) -> dialog.dismiss());
        final AlertDialog alert11 = alert.create();
        alert11.show();
    }

    /**
     * Rename dialog built from the save-search layout with its notifications row hidden, so only
     * the title can be edited.
     */
    private void showSaveSearchDialog(final int id, String title){
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        LayoutInflater inflater = getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.dialog_save_search, null);
        builder.setView(dialogLayout);

        AlertDialog alertDialog = builder.create();
        final TextInputEditText searchName_txt = dialogLayout.findViewById(R.id.input_txt);
        searchName_txt.setText(title);
        RelativeLayout notifications_rl = dialogLayout.findViewById(R.id.notifications_rl);
        notifications_rl.setVisibility(View.GONE);
        Button save_search_btn = dialogLayout.findViewById(R.id.save_search_btn);
        save_search_btn.setOnClickListener((view) -> {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("custom_title", searchName_txt.getText());
                // The dialog is passed so a successful update reloads the list and closes it.
                updateSavedSearch(id, jsonObject, alertDialog);
            } catch (JSONException ignored) { }
        });

        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes every menu item, so this fragment shows no options menu.
        menu.clear();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    /**
     * These match the action_id values 1 and 2 put into the bottom-sheet actions.
     */
    final private int RENAME_SAVED_SEARCH_ID = 1;
    final private int DELETE_SAVED_SEARCH_ID = 2;

    /**
     * On success, shows a toast and reloads the current tab from the first page; failures are
     * ignored.
     */
    private void deleteSavedSearch(final int id){
        String url = "/search-result/"+id;
        ApiRestClient.delete(url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject res) {
                Utilities.showToastMsg(getActivity(), getResources().getString(R.string.search_deleted));
                curQueryOffset = 0;
                getList();
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) { }
            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) { }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject res) { }
        });
    }

    /**
     * PATCHes the given fields; a reload and dismissal follow only when a dialog is passed
     * (rename), not for the notifications toggle.
     */
    private void updateSavedSearch(final int id, JSONObject jsonObject, AlertDialog alert){
        String url = "/search-result/"+id;
        ApiRestClient.patchJsonBody(activity, url, jsonObject, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject res) {
                Utilities.showToastMsg(getActivity(), getResources().getString(R.string.search_updated));
                if(alert != null) {
                    curQueryOffset = 0;
                    getList();
                    alert.dismiss();
                }
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) { }
            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) { }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject res) { }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads when the fragment is visible or another screen has set the shared refresh flag,
        // then clears the flag so the next resume does not reload again.
        if(this.isVisible() || SharedData.refreshFavoritesCabinet){
            curQueryOffset = 0;
            getList();
            SharedData.refreshFavoritesCabinet = false;
        }
    }

    /**
     * Public entry point to reload the current tab from the first page.
     */
    public void refreshView() {
        curQueryOffset = 0;
        getList();
    }
}
