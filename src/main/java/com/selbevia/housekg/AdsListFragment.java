/*
 * Shows a paged, two-column list of property ads, lets the user sort it and filter it by region,
 * and routes list taps, deep links and push payloads to other screens. Every load goes through
 * sortList, which builds the request from filterQueryMap and the sort and paging fields. It also
 * loads the next netkg page in the web view. buildAdList then merges the JSON page into adArray,
 * dropping repeated ads and inserting a category slot and a native ad slot. Offset, timestamp and
 * netkg page count are shared state: a zero offset means a fresh list, and scroll, refresh, sort
 * and region changes each set these fields before reloading.
 */
package com.selbevia.housekg;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selbevia.housekg.common.AdsListSpacesItemDecoration;
import com.selbevia.housekg.common.AlertDialogRadio;
import com.selbevia.housekg.common.ApiRestClient;
import com.selbevia.housekg.common.BottomSheetCustomFragment;
import com.selbevia.housekg.common.Utilities;
import com.selbevia.housekg.models.AdModel;
import com.selbevia.housekg.models.AdsMapViewObj;
import com.selbevia.housekg.models.ItemObj;
import com.selbevia.housekg.models.MapBounds;
import com.selbevia.housekg.models.SelectLocationSlot;
import com.selbevia.housekg.models.TopCategorySlot;
import com.selbevia.housekg.models.YandexAdSlot;
import com.selbevia.housekg.userprofile.UserBalanceActivity;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.nativeads.NativeAd;
import com.yandex.mobile.ads.nativeads.NativeAdLoadListener;
import com.yandex.mobile.ads.nativeads.NativeAdLoader;
import com.yandex.mobile.ads.nativeads.NativeAdRequestConfiguration;

import cz.msebera.android.httpclient.Header;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the sort dialog's listener, the adapter's click listener and the region bottom sheet's
 * callback, so the whole reload cycle is driven from this fragment.
 */
public class AdsListFragment extends BaseFragment implements AlertDialogRadio.AlertPositiveListener, AdsListAdapter.OnItemClicked,
        BottomSheetCustomFragment.CallbackClass {

    private View view;
    private Activity activity;
    private RecyclerView recyclerView;
    private StaggeredGridLayoutManager staggeredGridLayoutManager;
    /**
     * Set before each request and cleared on every outcome of that request except a 401, where the
     * follow-up reload clears it; it keeps scroll events from starting a second page while one is
     * in flight.
     */
    private boolean isLoadingData = false;

    /**
     * Sort key and order sent as orderby and sort; they are taken from curSortedChoice by
     * loadDefaultList and onPositiveClick and reused by scroll, refresh and result reloads.
     */
    private String curSortKey, curSortOrder;
    private int curSortedChoiceIndex;
    private JSONObject curSortedChoice;
    /**
     * Page size is fixed at 20; the offset grows by that amount per scroll page and returns to 0
     * on any fresh load, which makes buildAdList clear the list.
     */
    private int curQueryLimit, curQueryOffset;
    /**
     * Server timestamp from the last successful response, added to later requests while above
     * zero; fresh loads reset it to 0 so it is left out.
     */
    private int adsTimestamp;
    private ArrayList<JSONObject> sortList;
    private TextView sort_txt;
    private LinearLayout sort_order_layout;

    public SegmentedGroup adViewTypeSegmentGroup;

    private int adListingSelectedSegment;

    private MapBounds mapBounds;

    private JSONArray regionArray;
    /**
     * Filters keyed by name; each value is a ready JSON fragment such as "region": followed by an
     * object with value and operator, joined by Utilities.convertHashMapToStr into the filter
     * parameter.
     */
    private Map<String, JSONArray> mapItems;

    private LinearLayout noAdsLayout;

    private SwipeRefreshLayout swipeRefreshLayout;

    private LinearLayout on_map_btn;
    private AdsListActivity adsListActivity, adsListView;

    private boolean mapModeGrouped;

    private WebView mapView, netkgWebView;

    private AdsListAdapter adsListAdapter;
    /**
     * Mixed rows: ad JSON objects, category and native ad slot objects, and loaded native ads that
     * replace their slots.
     */
    private List<Object> adArray;

    private FusedLocationProviderClient mFusedLocationClient;
    private Location userLocation = null;
    private String userLocationMapProvider = null;
    private int curZoom = 15;
    private int disableGroupZoom = 18;

    private LinkedHashMap<String, String> filterQueryMap;
    private String filterTypeIds;

    private RelativeLayout mapView_lt;
    private AdsMapViewObj mapViewObj;
    private TextView mapFilterLabel_txt, mapCounterLabel_txt;
    private BottomSheetCustomFragment bottomSheetCustomFragment;
    /**
     * Page number for the netkg web view, incremented on every sortList call and reset to 0 on
     * refresh, region change and resetQueryData.
     */
    private int netkgPageCount;
    /**
     * Headers passed with every netkg web view page load.
     */
    private Map<String, String> extraHeaders;
    private Point pointSize;

    private NativeAdLoader nativeAdLoader;

    /**
     * Enables the options menu so the search item from onCreateOptionsMenu is shown.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        pointSize = new Point();
        netkgPageCount = 0;

        // create headers to be sent
        extraHeaders = new LinkedHashMap<>();
        extraHeaders.put("Cookie", "astratop=1; path=/");

    }

    /**
     * Packs the listing arguments into a Bundle; a negative sortedChoiceIndex leaves that key out
     * entirely, so a reader can tell an absent choice from index 0.
     */
    public static AdsListFragment newInstance(int type_id, String refPath, String dataStr, String filterQueryStr, int sortedChoiceIndex) {
        AdsListFragment adsListFragment = new AdsListFragment();
        Bundle args = new Bundle();
        args.putInt("type_id", type_id);
        args.putString("refPath", refPath);
        args.putString("data", dataStr);
        args.putString("filterQueryStr", filterQueryStr);

        if (sortedChoiceIndex >= 0)
            args.putInt("sortedChoiceIndex", sortedChoiceIndex);

        adsListFragment.setArguments(args);
        return adsListFragment;
    }

    // Inflate the layout for this fragment
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the sort list, list view, refresh handling and region filter, then starts the
        // first load through loadDefaultList and handles any pending deep link; a JSONException
        // anywhere in the try skips the remaining setup, but the view is still returned.
        view = inflater.inflate(R.layout.content_ads_list, container, false);
        activity = getActivity();
        adsListActivity = (AdsListActivity) getActivity();

        netkgWebView = view.findViewById(R.id.netkg_webview);
        WebSettings webSettings = netkgWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);

        Intent activityIntent = getActivity().getIntent();
        // Reapplies the app language only when the launching intent asks for it.
        if (activityIntent.hasExtra("doSwitchLanguage")) {
            app.setLanguage(activity);
        }

        // The order of sortList entries defines the dialog positions: 0 newest, 1 cheapest, 2 most
        // expensive, 3 most viewed; index 0 is the default choice.
        try {
            sortList = new ArrayList<>();
            JSONObject sortObj = new JSONObject();
            sortObj.put("name", getResources().getString(R.string.new_ads));
            sortObj.put("key", "upped_at");
            sortObj.put("order", "desc");
            sortList.add(sortObj);


            sortObj = new JSONObject();
            sortObj.put("name", getResources().getString(R.string.price_cheap_ads));
            sortObj.put("key", "price");
            sortObj.put("order", "asc");
            sortList.add(sortObj);

            sortObj = new JSONObject();
            sortObj.put("name", getResources().getString(R.string.price_expensive_ads));
            sortObj.put("key", "price");
            sortObj.put("order", "desc");
            sortList.add(sortObj);

            sortObj = new JSONObject();
            sortObj.put("name", getResources().getString(R.string.top_viewed));
            sortObj.put("key", "counter");
            sortObj.put("order", "desc");
            sortList.add(sortObj);

            noAdsLayout = view.findViewById(R.id.noAds_layout);


            curSortedChoiceIndex = 0;

            curQueryLimit = 20;
            curSortedChoice = sortList.get(0);

            sort_txt = view.findViewById(R.id.sort_txt);

            sort_order_layout = view.findViewById(R.id.sort_order_layout);
            // Opens the radio dialog with the current index preselected and the whole sort list as
            // a JSON string; onPositiveClick below applies a chosen index.
            sort_order_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // Create an instance of the dialog fragment
                    getFragmentManager();
                    AlertDialogRadio alert = new AlertDialogRadio();
                    Bundle args = new Bundle();
                    args.putInt("position", curSortedChoiceIndex);
                    args.putString("title", getResources().getString(R.string.sort_on));
                    args.putString("list", sortList.toString());

                    alert.setArguments(args);
                    alert.show(activity.getFragmentManager(), "alert_dialog_radio");
                }
            });

            // resetQueryData replaces this map again a few lines below, so the type filter it adds
            // is the starting filter.
            filterQueryMap = new LinkedHashMap<>();

            adArray = new ArrayList<>();
            // The adapter is given the same list object that buildAdList and insertYandexAds later
            // change in place.
            adsListAdapter = new AdsListAdapter(activity, (ArrayList<Object>) adArray);
            adsListAdapter.setOnClick(this);

            nativeAdLoader = new NativeAdLoader(activity);

            recyclerView = view.findViewById(R.id.recycle_view);

            // Must run after sortList, sort_txt and recyclerView are assigned, since it reads
            // sortList and sets text and scroll position on those views.
            resetQueryData();

            // Two vertical columns; items can differ in height, which the staggered layout allows.
            staggeredGridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(staggeredGridLayoutManager);
            recyclerView.addItemDecoration(new AdsListSpacesItemDecoration(getResources().getDimensionPixelSize(R.dimen.grid_item_space)));

            // ensuring smooth scrolling
            recyclerView.setNestedScrollingEnabled(true);

            // improve performance if you know that changes in content
            // do not change the size of the RecyclerView
            recyclerView.setHasFixedSize(true);

            // number of items to hold in cache, improves performance
            recyclerView.setItemViewCacheSize(20);
            recyclerView.setDrawingCacheEnabled(true);

            recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
            recyclerView.setAdapter(adsListAdapter);

            // Pages on downward scroll only: when no load is running and isLastItemDisplaying
            // reports true, the offset moves one page, for example from 20 to 40, and the next
            // page is requested.
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    if (dy > 0) {
                        if (!isLoadingData) {
                            if (isLastItemDisplaying(recyclerView)) {
                                // Set here as well as in sortList so further scroll events during
                                // this frame are ignored at once.
                                isLoadingData = true;
                                curQueryOffset += curQueryLimit;
                                String queryParams = "offset=" + curQueryOffset + "&limit=" + curQueryLimit + "&orderby=" + curSortKey + "&sort=" + curSortOrder;
                                sortList(queryParams);
                            }
                        }
                    }
                }
            });


            swipeRefreshLayout = view.findViewById(R.id.swipeContainer);
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {

                    // Offset 0 makes buildAdList clear the list, and a zero timestamp leaves it
                    // out of the request, so the refresh loads the first page anew.
                    curQueryOffset = 0;
                    adsTimestamp = 0;
                    netkgPageCount = 0;
                    String queryParams = "offset=" + curQueryOffset + "&limit=" + curQueryLimit + "&orderby=" + curSortKey + "&sort=" + curSortOrder;
                    sortList(queryParams);

                }
            });

            // Prepare data for display
            // Region dropdown list
            regionArray = new JSONArray(app.getMapData("region").values());
            // Adds an entry labelled all regions to the region list used for both the lookup below
            // and the region sheet.
            regionArray = Utilities.addEmptyJsonObjToJsonArray(regionArray, getResources().getString(R.string.all_regions));

            // The stored region is a JSON object; its id is looked up in regionArray and the
            // matched object is written back, so the pref holds the list's own entry.
            JSONObject region_id = new JSONObject(app.getStringFromPref("region_id"));
            JSONObject regionObj = Utilities.findObjByIdFromJSON(regionArray, region_id.getInt("id"));
            app.saveStringToPref("region_id", regionObj.toString());

            // A positive id adds an equality filter, for example region 5 gives "region" with
            // value 5 and operator =; any other id drops the region filter.
            if (regionObj.getInt("id") > 0) {
                JSONObject filter_region_filter = new JSONObject();
                filter_region_filter.put("value", regionObj.getInt("id"));
                filter_region_filter.put("operator", "=");
                filterQueryMap.put("region", "\"region\":" + filter_region_filter);
            }
            else
                filterQueryMap.remove("region");

            adsListView = (AdsListActivity) getActivity();
            adsListView.toolbar_txt.setText(regionObj.getString("name"));
            adsListView.arrow_down_img.setVisibility(View.VISIBLE);

            // The toolbar opens the region sheet only while the arrow is visible.
            adsListView.toolbar.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (adsListView.arrow_down_img.getVisibility() == View.VISIBLE)
                        showRegionSelectionDialog();
                }
            });

            adsListView.arrow_down_img.setVisibility(View.VISIBLE);


            on_map_btn = view.findViewById(R.id.on_map_btn);
            on_map_btn.setVisibility(View.VISIBLE);
            // Opens the results screen in segment 1 with the current filters encoded as one
            // string.
            on_map_btn.setOnClickListener((v) -> {
                Intent intent = new Intent(activity, AdsResultListActivity.class);
                intent.putExtra("filterQueryStr", Utilities.convertHashMapToStr(filterQueryMap));
                intent.putExtra("adListingSelectedSegment", 1);
                startActivity(intent);
            });
            // Sets curSortKey and curSortOrder and starts the first page; the paging and refresh
            // handlers read those fields later.
            loadDefaultList();

            // Handle deep link
            if (activityIntent.hasExtra("appLinkData")) {
                // The last path segment of the link is taken as the ad slug, for example a path
                // ending in some-flat gives ad_slug some-flat.
                Uri data = Uri.parse(activityIntent.getStringExtra("appLinkData"));
                List<String> params = data.getPathSegments();

                Intent intent = new Intent(activity, AdDetailActivity.class);
                intent.putExtra("ad_slug", params.get(params.size() - 1));
                startActivity(intent);
                // Removing the extra keeps the same link from opening the ad again when the view
                // is recreated.
                activityIntent.removeExtra("appLinkData");
            }

        } catch (JSONException e) {

        }
        return view;
    }

    /**
     * Returns the filters, paging, web view page count and sort choice to their starting state;
     * the type filter is an in operator over type ids 1 and 2.
     */
    private void resetQueryData() {

        filterQueryMap = new LinkedHashMap<>();

        try {
            JSONObject type_filter = new JSONObject();
            JSONArray typeIds = new JSONArray();
            typeIds.put(1);
            typeIds.put(2);
            type_filter.put("value", typeIds);
            type_filter.put("operator", "in");
            filterQueryMap.put("type_id", "\"type_id\":" + type_filter);
        } catch (JSONException e) {
        }

        adsTimestamp = 0;
        curQueryOffset = 0;
        // Scrolls to the top so the view does not sit partway through a list that is about to be
        // rebuilt.
        recyclerView.scrollToPosition(0);
        netkgPageCount = 0;

        curSortedChoiceIndex = 0;
        curSortedChoice = sortList.get(0);
        sort_txt.setText(getSortName(sortList.get(curSortedChoiceIndex)));
    }

    /**
     * Returns an empty string when the sort object has no name.
     */
    private String getSortName(JSONObject sortObj) {
        String res = "";
        try {
            res = sortObj.getString("name");
        } catch (JSONException e) {
        }
        return res;
    }

    /**
     * Requests one native ad for the given unit id; when it loads, insertYandexAds puts it at the
     * given list position.
     */
    private void loadYandexAd(final String adId, int position) {
        // The listener is set on the shared loader before each request.
        nativeAdLoader.setNativeAdLoadListener(new NativeAdLoadListener() {
            @Override
            public void onAdLoaded(final NativeAd nativeAd) {

                // Show the loaded ad
                insertYandexAds(nativeAd, position);
            }

            // A failed ad leaves the slot object in place.
            @Override
            public void onAdFailedToLoad(final AdRequestError adRequestError) {
            }
        });

        // Creating an ad request
        NativeAdRequestConfiguration nativeAdRequestConfiguration = new NativeAdRequestConfiguration.Builder(adId).build();

        // Loading an ad
        nativeAdLoader.loadAd(nativeAdRequestConfiguration);
    }

    private void insertYandexAds(final NativeAd nativeAd, final int position) {
        // The list may have been cleared or shortened by a refresh before the ad arrived; a
        // position beyond the list has nothing to replace.
        if (position >= adArray.size())
            return;
        // Replaces the slot row with the loaded ad and redraws only that row.
        adArray.set(position, nativeAd);
        adsListAdapter.notifyItemChanged(position);
    }

    /**
     * Copies the chosen sort key and order into the current fields and requests a page at the
     * current offset.
     */
    private void loadDefaultList() {

        try {
            JSONObject both_filter = new JSONObject();
            JSONArray typeIds = new JSONArray();
            typeIds.put(1);
            typeIds.put(2);
            both_filter.put("value", typeIds);
            both_filter.put("operator", "in");

            curSortKey = curSortedChoice.getString("key");
            curSortOrder = curSortedChoice.getString("order");

            String queryParams = "offset=" + curQueryOffset + "&limit=" + curQueryLimit + "&orderby=" + curSortKey + "&sort=" + curSortOrder;

            sortList(queryParams);
        } catch (JSONException e) {

        }
    }

    /**
     * Builds the ads request from the filter map and the paging and sort parameters, then fetches
     * it; a success with outcome success feeds buildAdList, and other outcomes end the loading
     * state.
     */
    private void sortList(String queryParams) {
        isLoadingData = true;
        // Captures the offset this request was made for, so the handlers can tell whether a later
        // action has already changed it.
        final int requestOffset = curQueryOffset;

        String url = "/ads?filter=" + Utilities.convertHashMapToStr(filterQueryMap) + "&" + queryParams;

        // Leaves the timestamp out while it is 0, as after any fresh load.
        if (adsTimestamp > 0)
            url += "&timestamp=" + adsTimestamp;

        // increment netkg page count and load page
        netkgPageCount += 1;
        // Each load also moves the netkg web view to the next page number, sending the extra
        // headers.
        netkgWebView.loadUrl(Utilities.getNetKgUrl("page=" + netkgPageCount, pointSize.x, pointSize.y), extraHeaders);

        ApiRestClient.get(url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // Only an object whose outcome is the string success is treated as data;
                    // anything else is handled as a failed page.
                    if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                        JSONObject data = response.getJSONObject("data");
                        // The timestamp is read as a string and parsed, so a non-numeric value
                        // throws NumberFormatException out of this handler.
                        if (data.has("timestamp"))
                            adsTimestamp = Integer.parseInt(data.getString("timestamp"));
                        buildAdList(data);
                        isLoadingData = false;
                        swipeRefreshLayout.setRefreshing(false);
                    } else {
                        // Rolls back a failed paging request, for example 40 back to 20, so the
                        // next scroll asks for offset 40 again; it is skipped for first pages and
                        // when the offset has moved on since.
                        if (requestOffset > 0 && curQueryOffset == requestOffset)
                            curQueryOffset -= curQueryLimit;
                        isLoadingData = false;
                        swipeRefreshLayout.setRefreshing(false);
                    }

                } catch (JSONException e) {
                    isLoadingData = false;
                    swipeRefreshLayout.setRefreshing(false);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // A 401 logs out and reloads with the current sort and offset; isLoadingData stays
                // true until that reload ends.
                if (statusCode == 401) {
                    app.logout();

                    // The reload is posted to the refresh view's message queue, so it runs after
                    // this handler has returned.
                    swipeRefreshLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            loadDefaultList();
                        }
                    });
                }
                else {
                    Utilities.showDialog(activity, getResources().getString(R.string.no_connection));
                    swipeRefreshLayout.setRefreshing(false);
                    if (requestOffset > 0 && curQueryOffset == requestOffset)
                        curQueryOffset -= curQueryLimit;
                    isLoadingData = false;
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Utilities.showDialog(activity, getResources().getString(R.string.no_connection));
                if (requestOffset > 0 && curQueryOffset == requestOffset)
                    curQueryOffset -= curQueryLimit;
                isLoadingData = false;
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Applies the sort chosen in the dialog: the index and object become current, offset and
     * timestamp return to 0 so the list is rebuilt, and the first page is requested in the new
     * order.
     */
    @Override
    public void onPositiveClick(int position) {
        try {
            JSONObject sort = sortList.get(position);
            sort_txt.setText(getSortName(sort));
            curSortedChoiceIndex = position;
            curSortedChoice = sort;
            adsTimestamp = 0;
            curQueryOffset = 0;
            // Scrolls back to the top because the reloaded list starts from its first row.
            recyclerView.smoothScrollToPosition(0);

            curSortKey = sort.getString("key");
            curSortOrder = sort.getString("order");

            String queryParams = "offset=" + curQueryOffset + "&limit=" + curQueryLimit + "&orderby=" + curSortKey + "&sort=" + curSortOrder;

            sortList(queryParams);

        } catch (JSONException e) {
        }
    }

    /**
     * Merges one page into adArray; offset 0 clears the list first. Each incoming ad removes any
     * row with the same ad_id. The first page gets a category slot before its first ad, and any
     * page with at least five ads gets a native ad slot before its fifth.
     */
    public void buildAdList(JSONObject data) {
        try {
            JSONArray adList = new JSONArray(data.getString("list"));

            // build ad data
            AdModel adModel = new AdModel(activity, app);
            // A fresh load starts an empty list, so nothing before adStartIndex exists.
            if (curQueryOffset == 0)
                adArray.clear();
            // adStartIndex is where this page begins. adEndIndex counts the rows this page adds:
            // the number of ads, minus duplicates removed from this page, plus any inserted slots. It is passed
            // as the count to notifyItemRangeInserted.
            int adStartIndex = adArray.size();
            int adEndIndex = adList.length();

            for (int i = 0; i < adList.length(); i++) {

                JSONObject ad = adModel.build((JSONObject) adList.get(i));

                // Only JSON ad rows are compared; slot and native ad rows are skipped.
                for (int j = 0; j < adArray.size(); j++) {
                    if (adArray.get(j) instanceof NativeAd || adArray.get(j) instanceof YandexAdSlot || adArray.get(j) instanceof TopCategorySlot || adArray.get(j) instanceof SelectLocationSlot)
                        continue;
                    JSONObject tempAd = (JSONObject) adArray.get(j);
                    if (tempAd != null && tempAd.has("ad_id") && ad.getString("ad_id").equals(tempAd.getString("ad_id"))) {
                        adArray.remove(j);
                        // A removed row before this page shifts the page start down and is
                        // reported at once; a row inside this page lowers the count of added rows.
                        // For example, with start 25 and twenty ads of which one repeats row 3,
                        // start becomes 24 and the count becomes 19.
                        if (j < adStartIndex) {
                            --adStartIndex;
                            adsListAdapter.notifyItemRemoved(j);
                        } else
                            --adEndIndex;
                    }
                }

                // Only on the first page and only if it has at least one ad, so the category slot
                // is row 0.
                if (curQueryOffset == 0 && i == 0) {
                    TopCategorySlot topCategorySlot = new TopCategorySlot(app.getMainCategories(), activity);
                    adArray.add(topCategorySlot);
                    ++adEndIndex;
                }

                // The slot goes in before ad index 4 is added, so ads 0 to 3 come before it.
                if (i == 4) {
                    // insert yandex ad slot before the fifth ad of this page
                    YandexAdSlot yandexAdSlot = new YandexAdSlot();
                    adArray.add(yandexAdSlot);
                    ++adEndIndex;

                    // Computes where the slot lands: on the first page the category slot adds one
                    // row, so the slot is at 0 + 4 + 1 = 5; on later pages it is at adStartIndex +
                    // 4, for example 24 + 4 = 28.
                    if (curQueryOffset > 0)
                        loadYandexAd("R-M-XXXXXX-3", adStartIndex + i);
                    else
                        loadYandexAd("R-M-XXXXXX-2", adStartIndex + i + 1);
                }

                adArray.add(ad);
            }

            // A fresh list is redrawn in full, while a later page reports only the added range,
            // from adStartIndex for adEndIndex rows.
            adsListAdapter.setData(adArray);
            if (curQueryOffset == 0)
                adsListAdapter.notifyDataSetChanged();
            else
                adsListAdapter.notifyItemRangeInserted(adStartIndex, adEndIndex);

        } catch (JSONException e) {
        }
    }

    /**
     * Items with both topCategoryId and topCategoryName are category entries routed by id; any
     * other item is treated as an ad and opened in detail with its JSON, expecting a result.
     */
    @Override
    public void onItemClick(int pos, Object item) {
        JSONObject ad = (JSONObject) item;
        if (ad.has("topCategoryId") && ad.has("topCategoryName")) {
            try {
                String categoryName = ad.getString("topCategoryName");
                int categoryId = ad.getInt("topCategoryId");

                // Ids 10, 13, 3, 4, 6, 5, 9, 14 and 15 each open a fixed screen or action; any
                // other id opens category selection for that category.
                switch(categoryId) {

                    case 10:
                        startActivity(new Intent(activity, PriceStatsActivity.class));
                        break;

                    case 13:
                        startActivity(new Intent(activity, PriceAnalyticsActivity.class));
                        break;

                    case 3:
                        Utilities.openBuildingsPage(activity, true);
                        break;

                    case 4:
                        Utilities.openBuildersPage(activity, true);
                        break;

                    case 6:
                        Utilities.openMagazinePage(activity, true);
                        break;

                    case 5:
                        Utilities.openCompaniesPage(activity, true);
                        break;

                    case 9:
                        Intent intent = new Intent(activity, RealEstateCheckActivity.class);
                        intent.putExtra("isBack", true);
                        startActivity(intent);
                        break;

                    case 14:
                        intent = new Intent(activity, UrgentAdsActivity.class);
                        intent.putExtra("isBack", true);
                        startActivity(intent);
                        break;

                    case 15:
                        adsListActivity.postaAdWizard();
                        break;

                    // Builds the category item from the main category matching the id and opens
                    // selection in listing mode, expecting a result.
                    default:

                        Intent intent1 = new Intent(activity, CategorySelectActivity.class);
                        String obj_id = "cat_" + categoryId;
                        ItemObj itemObj = new ItemObj("", categoryName, 17, obj_id, false, false, -1);
                        itemObj.dataStr = Utilities.findObjByIdFromJSON(app.getMainCategories(), categoryId).toString();
                        itemObj.isShowArrowIcon = true;
                        intent1.putExtra("itemObj", itemObj);
                        intent1.putExtra("isAdsListing", true);
                        startActivityForResult(intent1, 1);
                }
            } catch (JSONException e) {
            }
        } else {
            Intent intent = new Intent(activity, AdDetailActivity.class);
            intent.putExtra("data", ad.toString());
            startActivityForResult(intent, 1);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clear the existing menu items
        menu.clear();
        inflater.inflate(R.menu.menu_ads_list,menu);
        // Sets a white search icon on the inflated menu item.
        MenuItem menuItem = menu.findItem(R.id.menu_item);
        menuItem.setIcon(new IconicsDrawable(activity).icon(GoogleMaterial.Icon.gmd_search).color(Color.WHITE).sizeDp(20));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Opens search with the current segment and map bounds; the filter string is passed only
        // when a polygon filter exists. The method always returns false.
        if (item.getItemId() == R.id.menu_item) {
            Intent intent = new Intent(activity, SearchAdsActivity.class);
            intent.putExtra("adListingSelectedSegment", adListingSelectedSegment);
            intent.putExtra("mapBounds", Utilities.convertMapBoundsToString(mapBounds));
            if (filterQueryMap.containsKey("polygon"))
                intent.putExtra("filterQueryStr", Utilities.convertHashMapToStr(filterQueryMap));
            startActivityForResult(intent, 1);
        }
        return false;
    }

    /**
     * Opens the ad detail in auto-push mode for a comment, only when the ad id is positive.
     */
    private void doAutoPush(int comment_id, int ad_id) {
        Intent intent = new Intent(activity, AdDetailActivity.class);
        intent.putExtra("isAutoPush", true);
        intent.putExtra("comment_id", comment_id);
        intent.putExtra("parentClassName", this.getClass().getSimpleName());
        if (ad_id > 0) {
            intent.putExtra("ad_id", ad_id);
            startActivityForResult(intent, 1);
        }
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A child screen that returns OK with doRefresh reloads the current page; buildAdList
        // removes the rows that were already in the list before adding the returned ads.
        if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra("doRefresh")) {
            String queryParams = "offset=" + curQueryOffset + "&limit=" + curQueryLimit + "&orderby=" + curSortKey + "&sort=" + curSortOrder;
            sortList(queryParams);
        }
    }

    /**
     * Handles a push payload left on the activity intent, with its type handled only when the
     * payload has one; it removes the extra so it is handled once and then reloads the list.
     */
    @Override
    public void onResume() {
        super.onResume();

        // check push data
        Intent intent = getActivity().getIntent();
        if (intent.hasExtra("pushData")) {
            Bundle pushData = intent.getBundleExtra("pushData");

            if (pushData.containsKey("type"))
                handlePush(pushData);

            intent.removeExtra("pushData");

            loadDefaultList();
        }
    }

    /**
     * Routes a push by its type string; unknown types do nothing. Ids are parsed with
     * Integer.parseInt from the Bundle values, so a missing key throws NullPointerException and a
     * non-numeric value throws NumberFormatException.
     */
    private void handlePush(Bundle pushData) {
        if (pushData == null)
            return;

        String type = pushData.getString("type");

        switch (type) {

            case "search":
                Intent chatSearchIntent = new Intent(activity, AdsResultListActivity.class);
                chatSearchIntent.putExtra("isChatSavedSearchResults", true);
                chatSearchIntent.putExtra("hash", pushData.get("batch_id").toString());
                startActivity(chatSearchIntent);

                break;

            case "product_expired":
                // Marks the notification read before opening the ad and product it names.
                int notificationId = Integer.parseInt(pushData.get("notification_id").toString()); // notification_id
                ApiRestClient.doReadByOwner("/notification/" + notificationId + "/read", app);

                Intent intent = new Intent(activity, AdDetailActivity.class);
                intent.putExtra("ad_id", Integer.parseInt(pushData.get("ad_id").toString()));
                intent.putExtra("product_id", Integer.parseInt(pushData.get("product_id").toString()));

                startActivity(intent);
                break;

            case "marketing":
                notificationId = Integer.parseInt(pushData.get("notification_id").toString()); // notification_id
                ApiRestClient.doReadByOwner("/notification/" + notificationId + "/read", app);

                // Opens the link in a viewer only when it is present and non-empty.
                if (pushData.containsKey("link") && !pushData.getString("link").isEmpty()) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(pushData.getString("link")));
                    startActivity(browserIntent);
                }
                break;

            case "message":
                intent = new Intent(activity, ChatActivity.class);
                intent.putExtra("userHash", pushData.get("userHash").toString());
                startActivity(intent);
                break;

            case "ad_block":
            case "archive_reminder":
                notificationId = Integer.parseInt(pushData.get("notification_id").toString()); // notification_id
                ApiRestClient.doReadByOwner("/notification/" + notificationId + "/read", app);

                intent = new Intent(activity, AdDetailActivity.class);
                intent.putExtra("ad_id", Integer.parseInt(pushData.get("ad_id").toString()));

                startActivity(intent);

                break;

            case "comment":
                // Does nothing unless both comment_id and ad_id are present.
                if (pushData.containsKey("comment_id") && pushData.containsKey("ad_id"))
                    doAutoPush(Integer.valueOf(pushData.get("comment_id").toString()), Integer.parseInt(pushData.get("ad_id").toString()));
                break;

            case "update":
                notificationId = Integer.parseInt(pushData.get("notification_id").toString()); // notification_id
                ApiRestClient.doReadByOwner("/notification/" + notificationId + "/read", app);

                Utilities.openPlayGoogle(activity);
                break;

            case "balance":
                intent = new Intent(activity, UserBalanceActivity.class);
                startActivity(intent);
                break;

            case "review":
                try {
                    intent = new Intent(activity, ReviewsActivity.class);
                    JSONObject data = new JSONObject();
                    data.put("entity_id", Integer.parseInt(pushData.get("entity_id").toString()));
                    data.put("entity_type_id", Integer.parseInt(pushData.get("entity").toString()));

                    intent.putExtra("data", data.toString());
                    startActivity(intent);
                } catch (JSONException e) {
                }
                break;

        }
    }

    /**
     * Shows sell and rent by default; a type replaces that text and a category is appended, for
     * example type Sale and category Flats give Sale - Flats.
     */
    private void setMapFilterLabelText(JSONObject itemObj) {
        try {
            String title = getResources().getString(R.string.sell);
            title += ", ";
            title += getResources().getString(R.string.rent);

            if (itemObj != null) {
                if (itemObj.has("type"))
                    title = itemObj.getString("type");
                if (itemObj.has("category"))
                    title += " - " + itemObj.getString("category");
            }

            mapFilterLabel_txt.setText(title);
        } catch (JSONException e) {
        }
    }

    public void scrollToTop() {
        recyclerView.scrollToPosition(0);
    }

    public void setSegmentGroup(SegmentedGroup segmentGroup) {
        adViewTypeSegmentGroup = segmentGroup;
    }

    // region BottomSheetCustomFragment CallbackClass
    // Callback from BottomSheetCustomFragment
    @Override
    public void bottomSheetItemClicked(ItemObj itemObj, int position, JSONObject jsonObject) {
        // Closes the sheet, resets offset, timestamp and page count for a fresh list, then applies
        // and stores the chosen region and reloads with the current sort.
        bottomSheetCustomFragment.dismiss();

        try {
            curQueryOffset = 0;
            adsTimestamp = 0;
            netkgPageCount = 0;

            // selected region result
            Integer region_id = Integer.valueOf(jsonObject.getString("id"));
            adsListView.toolbar_txt.setText(jsonObject.getString("name"));
            adsListView.arrow_down_img.setVisibility(View.VISIBLE);

            // Region id 0 removes the region filter; any other id sets an equality filter on it.
            if (region_id == 0)
                filterQueryMap.remove("region");
            else {
                JSONObject filter_region_filter = new JSONObject();
                filter_region_filter.put("value", region_id);
                filter_region_filter.put("operator", "=");
                filterQueryMap.put("region", "\"region\":" + filter_region_filter);
            }

            // Stores a copy without the towns array, so the saved pref does not include the
            // region's town list.
            JSONObject regionJSONObj = new JSONObject(jsonObject.toString());
            regionJSONObj.remove("towns");
            app.saveStringToPref("region_id", regionJSONObj.toString());

            String queryParams = "offset=" + curQueryOffset + "&limit=" + curQueryLimit + "&orderby=" + curSortKey + "&sort=" + curSortOrder;
            sortList(queryParams);

        } catch (JSONException e) {
        }
    }
    // endregion

    private void showRegionSelectionDialog() {
        // Does nothing if a region sheet is already visible, which keeps repeated toolbar taps
        // from stacking sheets.
        try {
            if (bottomSheetCustomFragment != null && bottomSheetCustomFragment.isVisible())
                return;

            JSONObject region_id = new JSONObject(app.getStringFromPref("region_id"));
            // Finds the stored region's position in regionArray so the sheet opens with it
            // selected.
            int selectedPosition = Utilities.getPositionIndex(regionArray, region_id.getString("id"));

            ItemObj itemObj = new ItemObj(getResources().getString(R.string.region), "", 0, "region", false, false, selectedPosition);
            itemObj.dataStr = regionArray.toString();
            bottomSheetCustomFragment = new BottomSheetCustomFragment(itemObj, regionArray, this.getActivity());
            bottomSheetCustomFragment.setCallback(this);
            bottomSheetCustomFragment.show(this.getActivity().getSupportFragmentManager(), bottomSheetCustomFragment.getTag());
        } catch (JSONException e) {
        }
    }
}
