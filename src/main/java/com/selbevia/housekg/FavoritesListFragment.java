/*
 * Shows the signed-in user's favorite ads and saved searches in a two-column grid, with two tabs
 * to switch between them and pages of 20 loaded from the server as the user scrolls. getList picks
 * the endpoint from the selected tab and the login state. The response handlers choose whether the
 * grid or one of three placeholder layouts is visible, and pass the rows to buildAdList or
 * buildSavedSearchAds, which fill the shared adArray that the adapter shows. The scroll listener,
 * pull-to-refresh, tab changes and server callbacks all share curQueryOffset and isLoadingData:
 * setting the offset to 0 makes the next build clear the list, and a failed page moves the offset
 * back. Tapping an item opens an ad's detail screen, turns a saved search into a filter query for
 * the results screen, toggles its notifications, or offers rename and delete through a bottom
 * sheet.
 */
package com.selbevia.housekg;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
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

import com.selbevia.housekg.common.ApiRestClient;
import com.selbevia.housekg.common.BottomSheetCustomFragment;
import com.selbevia.housekg.common.SharedData;
import com.selbevia.housekg.common.Utilities;
import com.selbevia.housekg.libs.SpacesItemDecoration;
import com.selbevia.housekg.models.AdModel;
import com.selbevia.housekg.models.ItemObj;
import com.selbevia.housekg.models.SavedSearchAd;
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

/**
 * Serves as the adapter's click listener, the tab listener and the bottom sheet callback, so the
 * callbacks from all three arrive in this one object.
 */
public class FavoritesListFragment extends BaseFragment implements AdsListAdapter.OnItemClicked, TabLayout.OnTabSelectedListener, BottomSheetCustomFragment.CallbackClass {
    private LinearLayout noFavoritesLayout, noSearchLayout, noLoggedIn_lt;
    private RecyclerView recyclerView;
    private TabLayout tabLayout;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Holds JSONObject ads on the ads tab and SavedSearchAd objects on the searches tab, which is
     * why the element type is Object. The adapter receives this same list instance.
     */
    private List<Object> adArray;
    private AdsListAdapter adsListAdapter;
    private Activity activity;
    /**
     * curQueryLimit is the page size. curQueryOffset is moved forward by the limit before the next
     * page is requested and moved back by the same amount when that request fails.
     */
    private int curQueryLimit, curQueryOffset;
    /**
     * Set while a request is in flight so that scrolling does not start a second page load at the
     * same time.
     */
    private boolean isLoadingData = false;
    private BottomSheetCustomFragment bottomSheetSavedSearchOptions;
    /**
     * Action ids placed in each bottom sheet row in onItemClick and matched again in
     * bottomSheetItemClicked.
     */
    private final int RENAME_SAVED_SEARCH_ID = 1, DELETE_SAVED_SEARCH_ID = 2;

    /**
     * Only the presence of the stored string is checked, in onCreateView, where it selects the
     * searches tab; the query's content is not read in this class. A null query leaves the bundle
     * empty, so the ads tab is loaded instead.
     */
    public static FavoritesListFragment newInstance(JSONObject searchFilterQuery) {
        FavoritesListFragment favoritesListFragment = new FavoritesListFragment();
        Bundle args = new Bundle();
        if (searchFilterQuery != null) {
            args.putString("isChatSavedSearchResults", searchFilterQuery.toString());
        }
        favoritesListFragment.setArguments(args);

        return favoritesListFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // app is the inherited field that AdModel and the sort and created_at lookups read map
        // data from.
        app = (SharedData) getActivity().getApplication();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.content_favorite_ads, container, false);
        activity = getActivity();
        // Paging starts again from the first page of 20 every time the view is created.
        curQueryLimit = 20;
        curQueryOffset = 0;

        noFavoritesLayout = view.findViewById(R.id.noFavorites_layout);
        noSearchLayout = view.findViewById(R.id.noSearch_lt);
        noLoggedIn_lt = view.findViewById(R.id.noLoggedIn_lt);
        ((Button) noLoggedIn_lt.findViewById(R.id.login_btn)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Utilities.openLoginPage(getActivity());
            }
        });
        recyclerView = view.findViewById(R.id.recycle_view);
        recyclerView.setHasFixedSize(true);

        // Two vertical columns; items of different heights are packed into a staggered grid.
        StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(staggeredGridLayoutManager);

        int spacingInPixels = getResources().getDimensionPixelSize(R.dimen.grid_item_space);
        recyclerView.addItemDecoration(new SpacesItemDecoration(spacingInPixels));

        adArray = new ArrayList<>();
        // The adapter shares adArray itself, so changes made by the build methods become visible
        // after the notify calls.
        adsListAdapter = new AdsListAdapter(activity, (ArrayList)adArray);
        adsListAdapter.setOnClick(FavoritesListFragment.this);
        recyclerView.setAdapter(adsListAdapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Loads the next page only on a downward scroll with no request pending, once the
                // last item is on screen. For example, after the first page the offset goes from 0
                // to 20, so the request asks for offset=20&limit=20.
                if (dy > 0 && !isLoadingData) {
                    if (isLastItemDisplaying(recyclerView)) {
                        curQueryOffset = curQueryOffset + curQueryLimit;
                        getList();
                    }
                }
            }
        });

        tabLayout = view.findViewById(R.id.tabLayout);
        // The tags 0 and 1 match the tab positions that getList and the response handlers compare
        // against.
        TabLayout.Tab adsTab = tabLayout.newTab().setText(getResources().getString(R.string.ads));
        adsTab.setTag(0);
        tabLayout.addTab(adsTab);

        TabLayout.Tab searchesTab = tabLayout.newTab().setText(getResources().getString(R.string.searches));
        searchesTab.setTag(1);
        tabLayout.addTab(searchesTab);

        // The listener is registered after both tabs are added, so the automatic selection of the
        // first tab does not start a load; the first load is made explicitly below.
        tabLayout.addOnTabSelectedListener(this);

        swipeRefreshLayout = view.findViewById(R.id.swipeContainer);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
             @Override
             public void onRefresh() {
                 // Going back to offset 0 makes the next build clear the list and replace it,
                 // instead of appending to it.
                 curQueryOffset = 0;
                 getList();
             }
        });

        // Selecting tab 1 fires onTabSelected, which already calls getList, so only the other
        // branch loads directly. This avoids requesting the data twice.
        if (getArguments() != null && getArguments().getString("isChatSavedSearchResults") != null) {
            //open the searches tab
            tabLayout.getTabAt(1).select();
        } else {
            getList();
        }

        return view;
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Hides the grid and all placeholders until the response for the new tab decides what to
        // show. The offset reset makes that response clear the other tab's rows.
        curQueryOffset = 0;
        swipeRefreshLayout.setVisibility(View.GONE);
        noFavoritesLayout.setVisibility(View.GONE);
        noSearchLayout.setVisibility(View.GONE);
        noLoggedIn_lt.setVisibility(View.GONE);
        getList();
    }

    /**
     * Sends the request for the selected tab, with a query such as offset=40&limit=20. A
     * logged-out user gets the login prompt instead, with text that depends on the tab.
     */
    private void getList() {
        isLoadingData = true;
        if (tabLayout.getSelectedTabPosition() == 0) {
            if (SharedData.isLoggedIn) {
                getAuthorizedFavorites("offset=" + curQueryOffset + "&limit=" + curQueryLimit);
            } else {
                swipeRefreshLayout.setVisibility(View.GONE);
                noFavoritesLayout.setVisibility(View.GONE);
                noSearchLayout.setVisibility(View.GONE);
                noLoggedIn_lt.setVisibility(View.VISIBLE);
                ((TextView) noLoggedIn_lt.findViewById(R.id.noLoggedIn_txt)).setText(getResources().getString(R.string.login_to_save_favorites));
            }
        } else {
            if (SharedData.isLoggedIn) {
                getSearchResults("offset=" + curQueryOffset + "&limit=" + curQueryLimit);
            } else {
                swipeRefreshLayout.setVisibility(View.GONE);
                noFavoritesLayout.setVisibility(View.GONE);
                noSearchLayout.setVisibility(View.GONE);
                noLoggedIn_lt.setVisibility(View.VISIBLE);
                ((TextView) noLoggedIn_lt.findViewById(R.id.noLoggedIn_txt)).setText(getResources().getString(R.string.login_to_save_search));
            }
        }
    }

    /**
     * Requests one page of favorite ads. The handler updates the visible layout, hands the data to
     * buildAdList, and always stops the refresh spinner afterwards.
     */
    private void getAuthorizedFavorites(String query) {
        ApiRestClient.get("/ads/favourites/all?" + query, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject jObj) {
                try {
                    // If the user has switched to the searches tab while this request was pending,
                    // the response is dropped so that ads do not land in the saved-search list.
                    if (tabLayout.getSelectedTabPosition() == 0) {
                        if (jObj != null && jObj.has("outcome") && jObj.getString("outcome").equals("success")) {
                            JSONObject jDataObj = jObj.getJSONObject("data");
                            // A count of zero shows the empty-favorites placeholder. Otherwise the
                            // grid is shown and the page is added to the list.
                            if (jDataObj.getInt("count") == 0) {
                                //no favorite ads
                                swipeRefreshLayout.setVisibility(View.GONE);
                                noFavoritesLayout.setVisibility(View.VISIBLE);
                                noSearchLayout.setVisibility(View.GONE);
                                noLoggedIn_lt.setVisibility(View.GONE);
                            } else {
                                //favorite ads to display
                                swipeRefreshLayout.setVisibility(View.VISIBLE);
                                noFavoritesLayout.setVisibility(View.GONE);
                                noSearchLayout.setVisibility(View.GONE);
                                noLoggedIn_lt.setVisibility(View.GONE);
                                buildAdList(jDataObj);
                            }
                        } else if (curQueryOffset > 0) curQueryOffset -= curQueryLimit;
                    }
                } catch (JSONException e) {
                }
                // Runs after success, after an unsuccessful outcome and after a JSONException, so
                // the spinner stops and scrolling can trigger loads again.
                swipeRefreshLayout.setRefreshing(false);
                isLoadingData = false;
            }

            // A response whose top level is a JSON array is ignored.
            @Override
            public void onSuccess(int statusCode, Header[] headers, org.json.JSONArray timeline) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Moves the offset back one page so the next scroll asks for the same page again.
                // For example, 40 becomes 20. At 0 nothing is subtracted, so the offset never goes
                // negative.
                if (curQueryOffset > 0) curQueryOffset -= curQueryLimit;
                swipeRefreshLayout.setRefreshing(false);
                isLoadingData = false;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                if (curQueryOffset > 0) curQueryOffset -= curQueryLimit;
                swipeRefreshLayout.setRefreshing(false);
                isLoadingData = false;
            }
        });
    }

    /**
     * Requests one page of saved searches. It follows the same pattern as getAuthorizedFavorites,
     * but checks tab 1 and builds SavedSearchAd rows.
     */
    private void getSearchResults(String query) {
        isLoadingData = true;
        ApiRestClient.get("/search-result?" + query, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject jObj) {
                try {
                    if (tabLayout.getSelectedTabPosition() == 1) {
                        if (jObj != null && jObj.has("outcome") && jObj.getString("outcome").equals("success")) {
                            JSONObject jDataObj = jObj.getJSONObject("data");
                            if (jDataObj.getInt("count") == 0) {
                                //no saved searches
                                swipeRefreshLayout.setVisibility(View.GONE);
                                noSearchLayout.setVisibility(View.VISIBLE);
                                noFavoritesLayout.setVisibility(View.GONE);
                                noLoggedIn_lt.setVisibility(View.GONE);
                            } else {
                                //saved searches to display
                                swipeRefreshLayout.setVisibility(View.VISIBLE);
                                noSearchLayout.setVisibility(View.GONE);
                                noFavoritesLayout.setVisibility(View.GONE);
                                noLoggedIn_lt.setVisibility(View.GONE);

                                // The list is read from the text of data.list and then parsed into
                                // an array.
                                JSONArray jResultListArray = new JSONArray(jDataObj.getString("list"));
                                buildSavedSearchAds(jResultListArray);
                            }
                        } else if (curQueryOffset > 0) curQueryOffset -= curQueryLimit;
                    }
                } catch (JSONException e) {
                }
                swipeRefreshLayout.setRefreshing(false);
                isLoadingData = false;
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, org.json.JSONArray timeline) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (curQueryOffset > 0) curQueryOffset -= curQueryLimit;
                swipeRefreshLayout.setRefreshing(false);
                isLoadingData = false;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                if (curQueryOffset > 0) curQueryOffset -= curQueryLimit;
                swipeRefreshLayout.setRefreshing(false);
                isLoadingData = false;
            }
        });
    }

    /**
     * Turns each raw ad into a row through AdModel.build. The page replaces the list when the
     * offset is 0 and is appended to it otherwise. An existing entry with the same ad_id is
     * removed before the new row is added, so an ad that shows up again on a later page moves to
     * the end instead of appearing twice.
     */
    public void buildAdList(JSONObject dataObj) {
        try {
            JSONArray dataArray = new JSONArray(dataObj.getString("list"));
            AdModel adObj = new AdModel(activity, app);
            if (curQueryOffset == 0) {
                adArray.clear();
            }
            for (int i = 0; i < dataArray.length(); i++) {
                JSONObject itemAdObj = adObj.build((JSONObject)(dataArray.get(i)));
                for (int j = 0; j < adArray.size(); j++) {
                    // The entries are cast to JSONObject. This depends on the list being cleared
                    // whenever the tab changes, because onTabSelected sets the offset to 0, so no
                    // SavedSearchAd is left in it.
                    JSONObject obj = (JSONObject)adArray.get(j);
                    if (obj.has("ad_id") && itemAdObj.getString("ad_id").equals(obj.getString("ad_id"))) {
                        adArray.remove(j);
                    }
                }
                adArray.add(itemAdObj);
            }
            // The whole grid is redrawn, because rows may have been removed as well as added.
            adsListAdapter.setData(adArray);
            adsListAdapter.notifyDataSetChanged();
        }
        catch (JSONException e) {
        }
    }

    /**
     * Wraps each saved search in a SavedSearchAd and replaces or appends the list in the same way
     * as buildAdList, but without removing duplicates.
     */
    public void buildSavedSearchAds(JSONArray dataArray) {
        try {
            // The size is taken before any clear, so when appending it marks where the new rows
            // begin. For example, with 20 rows present and 20 new ones,
            // notifyItemRangeInserted(20, 20) is called.
            int start = adArray.size();
            if (curQueryOffset == 0) {
                adArray.clear();
            }
            for (int i = 0; i < dataArray.length(); i++) {
                JSONObject jsonObject = (JSONObject)dataArray.get(i);
                SavedSearchAd savedSearchAd = new SavedSearchAd(jsonObject);
                adArray.add(savedSearchAd);
            }
            adsListAdapter.setData(adArray);
            // Empties the pool of cached row views before notifying the adapter of the changes.
            recyclerView.getRecycledViewPool().clear();
            if (curQueryOffset == 0) {
                adsListAdapter.notifyDataSetChanged();
            } else {
                adsListAdapter.notifyItemRangeInserted(start, adArray.size() - start);
            }
        }
        catch (JSONException e) {
            Log.d("MyActivity", "AdArray JSONException = " + e);
        }
    }

    /**
     * The ad detail screen is started with request code 1. When it returns an is_favorite extra,
     * the list is reloaded from the first page. The request code is not checked.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra("is_favorite")) {
            curQueryOffset = 0;
            getList();
        }
    }

    @Override
    public void onItemClick(int position, Object object) {
        try {
            if (position == -1) {
                JSONObject dataObj = ((SavedSearchAd)object).jsonObject;
                JSONArray jItemsArray = new JSONArray();
                // Both rows carry the saved search id along with their action id, and
                // bottomSheetItemClicked reads both back.
                jItemsArray.put(new JSONObject().put("id", dataObj.getInt("id")).put("action_id", RENAME_SAVED_SEARCH_ID).put("name", getResources().getString(R.string.rename)));
                jItemsArray.put(new JSONObject().put("id", dataObj.getInt("id")).put("action_id", DELETE_SAVED_SEARCH_ID).put("name", getResources().getString(R.string.delete)));

                // A non-empty custom_title takes precedence; otherwise the server-side title is
                // used.
                String title = (!dataObj.isNull("custom_title") && !dataObj.getString("custom_title").isEmpty()) ? dataObj.getString("custom_title") : dataObj.getString("title");
                ItemObj item = new ItemObj(getResources().getString(R.string.saved_search), title, 0, "saved_search", false, false, -1);
                item.dataStr = jItemsArray.toString();

                bottomSheetSavedSearchOptions = new BottomSheetCustomFragment(item, jItemsArray, getActivity());
                bottomSheetSavedSearchOptions.setCallback(this);
                bottomSheetSavedSearchOptions.show(getActivity().getSupportFragmentManager(), bottomSheetSavedSearchOptions.getTag());
            } else if (object instanceof SavedSearchAd) {
                //Saved Searches

                JSONObject jsonObject = ((SavedSearchAd)object).jsonObject;
                // Each saved-search field becomes an entry in a filter object. An entry is either
                // a single {value, operator} object or an array of such objects for a range. The
                // search's position in the sort list is worked out at the same time.
                if (position == -2) {
                    //open saved search results
                    Iterator<String> iterator = jsonObject.keys();
                    JSONObject jFilterQueryStr = new JSONObject();
                    int sortedChoiceIndex = 0;
                    Intent searchIntent = new Intent(activity, AdsResultListActivity.class);
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        // The polygon is stored as text, so it is parsed into an array and matched
                        // with the "in" operator.
                        if (key.equals("polygon") && !jsonObject.isNull("polygon")) {
                            JSONObject jDataObj = new JSONObject();
                            jDataObj.put("value", new JSONArray(jsonObject.getString("polygon")));
                            jDataObj.put("operator", "in");
                            jFilterQueryStr.put("polygon", jDataObj);
                            continue;
                        }
                        // Null values, keys containing "text" and values that
                        // Utilities.isValidSavedSearchObj rejects produce no filter.
                        if (jsonObject.isNull(key) || key.contains("text") || !Utilities.isValidSavedSearchObj(jsonObject.get(key))) {
                            continue;
                        }
                        String[] arr = key.split("_");
                        String originalKey = key;
                        // For keys that carry one of these suffixes, as decided by
                        // Utilities.stringContainsItemFromList, everything from the last
                        // underscore onwards is cut off. For example, price_from becomes price and
                        // rooms_multiple becomes rooms.
                        if (Utilities.stringContainsItemFromList(key, new String[]{"_text", "_multiple", "_from", "_to"})) {
                            originalKey = key.substring(0, key.lastIndexOf("_"));
                        }
                        // A list of selected objects is reduced to their ids. For example,
                        // [{"id":3},{"id":7}] becomes {"value":[3,7],"operator":"in"}.
                        if (jsonObject.get(key) instanceof JSONArray) {
                            JSONArray jsonArray = jsonObject.getJSONArray(key);
                            JSONArray resultArray = new JSONArray();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonAd = jsonArray.getJSONObject(i);
                                resultArray.put(jsonAd.getInt("id"));
                            }
                            JSONObject jDataObj = new JSONObject();
                            jDataObj.put("value", resultArray);
                            jDataObj.put("operator", "in");
                            if (originalKey.equals("child_district")) {
                                originalKey = "micro_district";
                            }
                            jFilterQueryStr.put(originalKey, jDataObj);
                        } else if (arr.length > 1 && key.substring(key.lastIndexOf("_"), key.length()).equals("_from") && !jFilterQueryStr.has(originalKey)) {
                            // Whichever of _from and _to is met first builds the whole range, and
                            // the has(originalKey) check skips the other one. For example,
                            // price_from 1000 with price_to 5000 gives price: [{1000, ">="},
                            // {5000, "<="}].
                            JSONObject jDataObj = new JSONObject();
                            jDataObj.put("value", jsonObject.get(key));
                            jDataObj.put("operator", ">=");

                            JSONArray jFilterArray = new JSONArray();
                            jFilterArray.put(jDataObj);
                            if (jsonObject.has(originalKey + "_to") && !jsonObject.isNull(originalKey + "_to")) {
                                jDataObj = new JSONObject();
                                jDataObj.put("value", jsonObject.get(originalKey + "_to"));
                                jDataObj.put("operator", "<=");
                                jFilterArray.put(jDataObj);
                            }
                            jFilterQueryStr.put(originalKey, jFilterArray);
                        } else if (arr.length > 1 && key.substring(key.lastIndexOf("_"), key.length()).equals("_to") && !jFilterQueryStr.has(originalKey)) {
                            // Builds the same range when the _to key comes first, still putting
                            // the ">=" bound before the "<=" bound, so the array order does not
                            // depend on the key order.
                            JSONArray jFilterArray = new JSONArray();
                            if (jsonObject.has(originalKey + "_from") && !jsonObject.isNull(originalKey + "_from")) {
                                JSONObject jDataObj = new JSONObject();
                                jDataObj.put("value", jsonObject.get(originalKey + "_from"));
                                jDataObj.put("operator", ">=");
                                jFilterArray.put(jDataObj);
                            }
                            JSONObject jDataObj = new JSONObject();
                            jDataObj.put("value", jsonObject.get(key));
                            jDataObj.put("operator", "<=");
                            jFilterArray.put(jDataObj);

                            jFilterQueryStr.put(originalKey, jFilterArray);
                        } else if (key.equals("sort_by")) {
                            //index of the active sorting choice
                            String[] sortArr = jsonObject.getString(key).split(" ");
                            // sort_by holds a field and a direction separated by a space, for
                            // example "price asc". Its index in the app's sort map is passed to
                            // the results screen as sortedChoiceIndex.
                            LinkedHashMap<String, JSONObject> sortMap = app.getMapData("sort");
                            sortedChoiceIndex = Utilities.findIndexForSortArray(new JSONArray(sortMap.values()), sortArr[0], sortArr[1]);
                        } else if (jsonObject.get(key) instanceof Boolean && jsonObject.getBoolean(key) == true) {
                            //checkbox
                            JSONObject jDataObj = new JSONObject();
                            // Only checkboxes that are true become filters. has_video and
                            // not_last_floor become "not empty" conditions on video_url and
                            // last_floor.
                            if (originalKey.equals("has_video")) {
                                originalKey = "video_url";
                                jDataObj.put("value", "");
                                jDataObj.put("operator", "!=");
                            } else if (originalKey.equals("not_last_floor")) {
                                originalKey = "last_floor";
                                jDataObj.put("value", "");
                                jDataObj.put("operator", "!=");
                            } else {
                                //mapping for local keys
                                if (originalKey.equals("is_owner")) {
                                    originalKey = "owner_type";
                                }
                                if (originalKey.equals("has_exchange")) {
                                    originalKey = "exchange";
                                }
                                if (originalKey.equals("has_mortgage")) {
                                    originalKey = "mortgage";
                                }
                                // Boolean.compare(true, false) gives 1, so a checked box is sent
                                // as the number 1 with "=" under its server key.
                                jDataObj.put("value", Boolean.compare(jsonObject.getBoolean(key), false));
                                jDataObj.put("operator", "=");
                            }
                            jFilterQueryStr.put(originalKey, jDataObj);
                        } else if (key.equals(originalKey) && !(jsonObject.get(key) instanceof Boolean) && !(jsonObject.get(key) instanceof String)) {
                            //single id values
                            int id;
                            // Single-id fields are those whose key had no suffix cut off and whose
                            // value is neither a boolean nor a string. An object value contributes
                            // its id.
                            if (jsonObject.get(key) instanceof JSONObject) {
                                id = jsonObject.getJSONObject(key).getInt("id");
                            } else {
                                id = jsonObject.getInt(key);
                            }
                            JSONObject jDataObj = new JSONObject();
                            // time_created becomes a created_at lower bound. The id is looked up
                            // in the created_at map, and that entry's days value is turned into a
                            // date that many days ago; for example, 7 days gives the date a week
                            // earlier.
                            if (originalKey.equals("time_created")) {
                                key = "created_at";
                                JSONArray ar = new JSONArray(app.getMapData("created_at").values());
                                JSONObject jsonCreatedAt = Utilities.findObjByIdFromJSON(ar, id);
                                jDataObj.put("id", id);
                                jDataObj.put("operator", ">=");
                                jDataObj.put("value", Utilities.getDateFromDaysAgo(jsonCreatedAt.getInt("days")));
                            } else {
                                jDataObj.put("value", id);
                                jDataObj.put("operator", "=");
                            }
                            jFilterQueryStr.put(key, jDataObj);
                        }
                    }
                    // currency only means something next to a price filter, so it is dropped when
                    // there is none.
                    if (jsonObject.has("currency") && !jFilterQueryStr.has("price")) {
                        //remove currency key, leave only if price key exists
                        jFilterQueryStr.remove("currency");
                    }
                    // When m2_price is true, the price range applies to the price per square
                    // metre, so the price entry is moved under m2_price.
                    if (jsonObject.has("m2_price") && jsonObject.get("m2_price") instanceof Boolean && jsonObject.getBoolean("m2_price") == true && jFilterQueryStr.has("price")) {
                        //m2_price is set to true, rename price key
                        jFilterQueryStr.put("m2_price", jFilterQueryStr.get("price"));
                        jFilterQueryStr.remove("price");
                    }
                    //remove keys that are not filters
                    jFilterQueryStr.remove("id");
                    jFilterQueryStr.remove("send_notifications");
                    // The results screen receives the filter as JSON text, together with the sort
                    // index.
                    searchIntent.putExtra("data", true);
                    searchIntent.putExtra("isSavedSearchResults", true);
                    searchIntent.putExtra("sortedChoiceIndex", sortedChoiceIndex);
                    searchIntent.putExtra("filterQueryStr", jFilterQueryStr.toString());
                    startActivity(searchIntent);
                } else if (jsonObject.has("send_notifications")) {
                    //update saved search notifications setting
                    JSONObject jDataObj = new JSONObject();
                    // Only the notifications flag is sent. No dialog is passed, so the list is not
                    // reloaded.
                    jDataObj.put("send_notifications", jsonObject.getInt("send_notifications"));
                    updateSavedSearch(jsonObject.getInt("id"), jDataObj, null);
                }
            } else {
                //Favorite ads
                JSONObject adObj = (JSONObject) object;
                // Uses request code 1 so that onActivityResult can reload the list when the ad's
                // favorite state has changed.
                Intent navigate = new Intent(getContext(), AdDetailActivity.class);
                navigate.putExtra("data", adObj.toString());
                startActivityForResult(navigate, 1);
            }
        } catch (JSONException e) {
            Log.d("MyActivity", "JSONException e = " + e);
        }
    }

    /**
     * Closes the sheet and then runs the action chosen in it. The id and action_id are taken from
     * the row JSON built in onItemClick, and item.title is used as the starting text for renaming.
     */
    @Override
    public void bottomSheetItemClicked(ItemObj item, int position, JSONObject jObj) {
        bottomSheetSavedSearchOptions.dismiss();
        try {
            int id = jObj.getInt("id");
            int actionId = jObj.getInt("action_id");
            if (actionId == RENAME_SAVED_SEARCH_ID) {
                showSaveSearchDialog(id, item.title);
            } else if (actionId == DELETE_SAVED_SEARCH_ID) {
                showDeleteSavedSearchDialog(id);
            }
        } catch (JSONException e) {
        }
    }

    /**
     * Asks for confirmation before deleting. The dialog cannot be dismissed with the back key, so
     * the user has to choose Yes or No.
     */
    private void showDeleteSavedSearchDialog(int id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(activity.getResources().getString(R.string.delete_saved_search_dialog)).setCancelable(false).setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id2) {
                deleteSavedSearch(id);
            }
        }).setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id2) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * The dialog offers only the title for editing, because the notifications row is hidden. The
     * dialog is passed to updateSavedSearch, so a successful save reloads the list and closes it,
     * while a failed save leaves it open.
     */
    private void showSaveSearchDialog(int id, String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_save_search, null);
        builder.setView(dialogView);
        final AlertDialog alert = builder.create();
        final TextInputEditText input_txt = dialogView.findViewById(R.id.input_txt);
        input_txt.setText(title);

        RelativeLayout notifications_rl = dialogView.findViewById(R.id.notifications_rl);
        notifications_rl.setVisibility(View.GONE);

        Button save_search_btn = dialogView.findViewById(R.id.save_search_btn);
        save_search_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                try {
                    //build obj with the new title
                    JSONObject jDataObj = new JSONObject();
                    jDataObj.put("custom_title", input_txt.getText());
                    updateSavedSearch(id, jDataObj, alert);
                } catch (JSONException e) {
                }
            }
        });

        alert.setCanceledOnTouchOutside(true);
        alert.show();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes any menu items already added, so this screen shows no options menu.
        menu.clear();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    /**
     * Deletes the saved search. On success it shows a toast and reloads from the first page;
     * failures show nothing to the user.
     */
    private void deleteSavedSearch(int id) {
        ApiRestClient.delete("/search-result/" + id, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Utilities.showToastMsg(getActivity(), getResources().getString(R.string.search_deleted));
                curQueryOffset = 0;
                getList();
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray timeline) {}
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {}
            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {}
        });
    }

    /**
     * Sends a PATCH request with the changed fields. A non-null dialog, which only rename passes,
     * triggers a reload from offset 0 and then closes the dialog. With null, as for the
     * notifications toggle, the list is left as it is.
     */
    private void updateSavedSearch(int id, JSONObject params, AlertDialog alert) {
        ApiRestClient.patchJsonBody(activity, "/search-result/" + id, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject jObj) {
                Utilities.showToastMsg(getActivity(), getResources().getString(R.string.search_updated));
                if (alert != null) {
                    //refresh list when title changed via dialog
                    curQueryOffset = 0;
                    getList();
                    alert.dismiss();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, org.json.JSONArray timeline) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads when the fragment is visible or when the shared flag asks for a refresh. The
        // flag is then cleared, so it causes only one forced reload.
        if (isVisible() || SharedData.refreshFavoritesCabinet) {
            //refresh data when page is visible or when update is required
            curQueryOffset = 0;
            getList();
            SharedData.refreshFavoritesCabinet = false;
        }
    }

    /**
     * Reloads the selected tab at the current offset without resetting it.
     */
    public void refreshView() {
        getList();
    }
}
