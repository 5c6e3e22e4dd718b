/*
 * Shows ad search results either as a two-column grid or as clustered pins on a map inside a
 * WebView, with a segment switch between the two modes. The launch intent sets the filter, the
 * category, the sort and the data source: a fresh query, results already stored in SharedData, a
 * list of ids, or a saved-search hash. List requests go through sortList, which joins
 * filterQueryMap, the paging offset, the server timestamp and the chosen sort into one GET, and
 * then buildAdList merges the rows and adds native-ad placeholders. Map requests go through
 * loadMapPins, driven by the map's move, area and bounds callbacks. Both paths share
 * filterQueryMap, curQueryOffset and isLoadingData, and a location-permission flow centres the map
 * on the user.
 */
package com.selbevia.housekg.ads;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.view.LayoutInflaterCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selbevia.housekg.R;
import com.selbevia.housekg.base.BaseActivity;
import com.selbevia.housekg.common.Constants;
import com.selbevia.housekg.common.SharedData;
import com.selbevia.housekg.common.Utilities;
import com.selbevia.housekg.helpers.AdsListSpacesItemDecoration;
import com.selbevia.housekg.helpers.AlertDialogRadio;
import com.selbevia.housekg.models.AdModel;
import com.selbevia.housekg.models.ExtendedMapView;
import com.selbevia.housekg.models.ItemObj;
import com.selbevia.housekg.models.MapBounds;
import com.selbevia.housekg.models.YandexAdSlot;
import com.selbevia.housekg.network.ApiRestClient;
import com.selbevia.housekg.search.SearchAdsActivity;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.material.chip.Chip;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.context.IconicsLayoutInflater;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.nativeads.NativeAd;
import com.yandex.mobile.ads.nativeads.NativeAdLoadListener;
import com.yandex.mobile.ads.nativeads.NativeAdLoader;
import com.yandex.mobile.ads.nativeads.NativeAdRequestConfiguration;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdsResultListActivity extends BaseActivity implements AlertDialogRadio.AlertPositiveListener,
        AdsListAdapter.OnItemClicked, RadioGroup.OnCheckedChangeListener, ExtendedMapView.DGMapWebViewDelegate,
        ExtendedMapView.OnMapMoved {

    private RecyclerView recyclerView;
    private AdsListAdapter adsListAdapter;
    /**
     * Mixed item list shared with the adapter: JSONObject ad rows, YandexAdSlot placeholders, and
     * NativeAd objects that replace those placeholders once loaded.
     */
    private List<Object> adArray;

    /**
     * curQueryOffset grows by curQueryLimit per scrolled page, and 0 means the next response
     * replaces the list. adsTimestamp holds the server's "timestamp" from an earlier response and
     * is sent back on later requests; 0 means none is sent.
     */
    private int curQueryOffset, adsTimestamp;
    /**
     * Sort options from the app's "sort" map data. curSelectedSortChoice is an index into this
     * array, and curSelectedSortJsonObj is the chosen entry, whose "key" and "order" become
     * orderby and sort; null means no ordering parameter is sent.
     */
    private JSONArray sortList;
    private JSONObject curSelectedSortJsonObj = null;
    private int curSelectedSortChoice;

    private SwipeRefreshLayout swipeRefreshLayout;
    private TextView sort_txt;
    private LinearLayout noAdsLayout, sort_order_layout;
    /**
     * Reloaded with a new page number on every list or map request, using the netkgPageCount
     * counter and the cookie header in extraHeaders.
     */
    private WebView netkgWebView;
    private NativeAdLoader nativeAdLoader;

    /**
     * Set while a request is in flight so the scroll listener does not start a second page
     * request.
     */
    private boolean isLoadingData = false;
    /**
     * Path segment for list requests. onCreate switches it to "ads/ids" or to
     * "search-result/batch/" plus a hash, depending on the intent.
     */
    private String ENDPOINT = "ads";
    private RelativeLayout ads_list_rt, mapView_lt;
    /**
     * 0 selects the grid list and 1 selects the map. onCheckedChanged also saves it to
     * preferences.
     */
    private int adListingSelectedSegment = 0;
    private ExtendedMapView mapViewObj;
    private Location userLocation = null;
    private String userLocationMapProvider = null;
    private AlertDialog alertPermDialog;
    private FusedLocationProviderClient mFusedLocationClient;
    /**
     * Last zoom reported by the map. The zoom buttons step from it, and loadMapPins asks for
     * ungrouped pins from 18 upward.
     */
    private int curZoom = 15;
    private MapBounds mapBounds;
    private TextView mapFilterLabel_txt, mapCounterLabel_txt;
    /**
     * mapModeGrouped records whether the previous map response was grouped, so the next response
     * can tell which markers to clear. isMapResults marks an instance opened from a map cluster to
     * list its ads: it has no paging, no refresh and no sort.
     */
    private boolean mapModeGrouped, isMapResults = false;
    /**
     * Ads behind each map marker, keyed by the marker's "latitude,longitude" string, read back in
     * onMarkerClicked.
     */
    private Map<String, JSONArray> mapItems;
    private JSONObject catObj, mapCoordObj = null;
    /**
     * Filter parts keyed by field name, each value a ready JSON fragment such as "region" mapped
     * to "\"region\":{...}"; Utilities.convertHashMapToStr joins them into the filter parameter in
     * insertion order.
     */
    private LinkedHashMap<String, String> filterQueryMap;
    private boolean isSkipSearchSave = false;

    private int netkgPageCount;
    /**
     * Created as a new Point and not resized in this class; its x and y are passed as the size to
     * every getNetKgUrl call.
     */
    private Point pointSize;
    private Map<String, String> extraHeaders;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The Iconics inflater factory is installed before super.onCreate, so it is in place
        // before any layout of this activity is inflated.
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
        super.onCreate(savedInstanceState);
        setContentViewWithBackButton(R.layout.content_ads_list);

        app = (SharedData) getApplication();

        pointSize = new Point();

        netkgWebView = findViewById(R.id.netkg_webview);
        extraHeaders = new LinkedHashMap<>();
        // Sent as a header with every netkg page load.
        extraHeaders.put("Cookie", "astratop=1; path=/");
        netkgWebView.getSettings().setJavaScriptEnabled(true);
        netkgWebView.getSettings().setLoadWithOverviewMode(true);
        netkgWebView.getSettings().setUseWideViewPort(true);
        netkgPageCount = 0;

        LinkedHashMap<String, JSONObject> sortHashMap = app.getMapData("sort");
        // Options keep the map's iteration order, so an index from the radio dialog, from
        // sortedChoiceIndex or from the saved search form refers to a position in this array.
        sortList = new JSONArray(sortHashMap.values());

        sort_txt = findViewById(R.id.sort_txt);

        curSelectedSortJsonObj = null;

        sort_order_layout = findViewById(R.id.sort_order_layout);
        // Shows a single-choice dialog seeded with the current choice; the picked index comes back
        // through onPositiveClick.
        sort_order_layout.setOnClickListener(view -> {

            FragmentManager fragmentManager = getFragmentManager();
            AlertDialogRadio alertRadioFragment = new AlertDialogRadio();
            Bundle args = new Bundle();
            args.putInt("position", curSelectedSortChoice);
            args.putString("title", getResources().getString(R.string.sort_on));
            args.putString("list", sortList.toString());
            alertRadioFragment.setArguments(args);
            alertRadioFragment.show(fragmentManager, "alert_dialog_radio");
        });

        noAdsLayout = findViewById(R.id.noAds_layout);
        ads_list_rt = findViewById(R.id.ads_list_rt);

        recyclerView = findViewById(R.id.recycle_view);
        recyclerView.setHasFixedSize(true);

        StaggeredGridLayoutManager gaggeredGridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(gaggeredGridLayoutManager);

        AdsListSpacesItemDecoration decoration = new AdsListSpacesItemDecoration((int) getResources().getDimensionPixelSize(R.dimen.grid_item_space));
        recyclerView.addItemDecoration(decoration);

        swipeRefreshLayout = findViewById(R.id.swipeContainer);

        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        adArray = new ArrayList<>();

        // Fixed to false here, so the adapter treats every row as someone else's listing.
        boolean isMyAds = false;
        adsListAdapter = new AdsListAdapter(this, adArray);
        adsListAdapter.setIsMyAds(isMyAds, app);
        adsListAdapter.setOnClick(this);

        nativeAdLoader = new NativeAdLoader(this);

        recyclerView.setAdapter(adsListAdapter);

        // Must run before the intent is read. It rebuilds filterQueryMap with the stored region
        // and zeroes the offset and timestamp; a filterQueryStr extra then replaces the whole map.
        resetQueryData();
        try {
            Intent intent = getIntent();
            if (intent.hasExtra("filterQueryStr")) {
                String queryString = intent.getStringExtra("filterQueryStr");
                filterQueryMap = Utilities.convertJsonStrToHashMap(queryString);
                // mapCoordObj is still null here, so map coordinates are derived from the filter
                // only when isSkipSearchSave is also supplied; a "mapCoordObj" extra read later
                // still overrides them.
                if (intent.hasExtra("isSkipSearchSave")) {
                    isSkipSearchSave = intent.getBooleanExtra("isSkipSearchSave", false);
                    if (mapCoordObj == null) {
                        mapCoordObj = this.getMapCoordinates(new JSONObject(queryString));
                    }
                }
            }
            if (intent.hasExtra("isMapResults") && intent.getBooleanExtra("isMapResults", false)) {
                isMapResults = true;
            }
            // Normal results get infinite scroll, pull-to-refresh, sorting and the list/map
            // switch; map-results mode shows one fixed list with all of these off.
            if (!isMapResults) {
                setTitle("");
                recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {

                        // Fires only on downward scrolls that reach the last item. With a limit of
                        // 20, successive pages request offsets 20, 40, 60; setting isLoadingData
                        // here blocks further triggers until the response handler clears it.
                        if (dy > 0) {
                            if (!isLoadingData && isLastItemDisplayingInStaggeredGridLayout(recyclerView)) {
                                isLoadingData = true;
                                curQueryOffset += curQueryLimit;
                                String queryStr = "offset=" + curQueryOffset + "&limit=" + curQueryLimit;
                                sortList(queryStr);
                            }
                        }
                    }
                });

                swipeRefreshLayout.setRefreshing(false);
                swipeRefreshLayout.setEnabled(true);
                swipeRefreshLayout.setOnRefreshListener(() -> {

                    // Zeroing the offset makes buildAdList clear the list, and zeroing the
                    // timestamp stops the old value from being sent, so the refresh starts from a
                    // fresh first page.
                    curQueryOffset = 0;
                    adsTimestamp = 0;
                    netkgPageCount = 0;
                    sortList("offset=" + curQueryOffset + "&limit=" + curQueryLimit);
                });

                sort_order_layout.setVisibility(View.VISIBLE);

                mapView_lt = findViewById(R.id.mapView_lt);
                mapFilterLabel_txt = mapView_lt.findViewById(R.id.mapFilterLabel_txt);
                mapCounterLabel_txt = mapView_lt.findViewById(R.id.mapCounterLabel_txt);

                // An explicit segment extra wins. Otherwise a polygon in the filter forces map
                // mode and loads the map at once, and the offset-0 fetch below is skipped because
                // the segment is 1.
                if (intent.hasExtra("adListingSelectedSegment")) {
                    adListingSelectedSegment = intent.getIntExtra("adListingSelectedSegment", 0);
                } else if (filterQueryMap.containsKey("polygon")) {
                    adListingSelectedSegment = 1;
                    loadDefaultList();
                }

                adViewTypeSegmentGroup = findViewById(R.id.adViewTypeSegmentGroup);
                // The radio button is checked before the listener is attached, so this does not
                // trigger onCheckedChanged or a second load.
                setSegmentSwitch(adListingSelectedSegment);
                adViewTypeSegmentGroup.setVisibility(View.VISIBLE);
                adViewTypeSegmentGroup.setOnCheckedChangeListener(this);

            } else {
                swipeRefreshLayout.setRefreshing(false);
                swipeRefreshLayout.setEnabled(false);
                sort_order_layout.setVisibility(View.GONE);
            }

            if (intent.hasExtra("mapCoordObj")) {
                mapCoordObj = new JSONObject(intent.getStringExtra("mapCoordObj"));
            }

            // The category chip's close icon acts as Back. The category then adds its own filter
            // parts on top of those from filterQueryStr.
            if (intent.hasExtra("catObj")) {
                // A broken category object only skips the category setup
                try {
                    LinearLayout categoryLayout;
                    String categoryName;
                    catObj = new JSONObject(intent.getStringExtra("catObj"));
                    @SuppressLint("InflateParams") Chip chip = (Chip) getLayoutInflater().inflate(R.layout.cat_chip_item, null, false);
                    categoryName = catObj.getString("name");
                    chip.setText(categoryName);
                    chip.setChipBackgroundColor(getResources().getColorStateList(R.color.white));
                    chip.setRippleColor(getResources().getColorStateList(R.color.white));
                    chip.setCheckable(false);
                    chip.setOnCloseIconClickListener(view -> onBackPressed());

                    categoryLayout = findViewById(R.id.topnav_category_layout);
                    categoryLayout.setVisibility(View.VISIBLE);
                    categoryLayout.addView(chip);

                    if (!isMapResults) {
                        JSONObject labelObj = new JSONObject();
                        if (catObj.getInt("type_id") == 1) {
                            labelObj.put("type", getResources().getString(R.string.sell));
                        } else {
                            labelObj.put("type", getResources().getString(R.string.rent));
                        }
                        labelObj.put("category", categoryName);
                        setMapFilterLabelText(labelObj);
                    }
                    // Ids 11 and 12 get fixed filters instead of a category filter. Id 11 filters
                    // on region 2 with type_id 2 and centres the map on region 2's stored record;
                    // id 12 filters on rental_term 2 with type_id 2. Any other id filters by its
                    // own id and type_id.
                    switch (catObj.getInt("id")) {
                        case 11:
                            JSONObject regionParams1 = new JSONObject();
                            regionParams1.put("value", 2);
                            regionParams1.put("operator", "=");
                            filterQueryMap.put("region", "\"region\":" + regionParams1);
                            JSONArray typeDataList = new JSONArray(app.getMapData("region").values());
                            mapCoordObj = Utilities.findObjByIdFromJSON(typeDataList, 2);

                            JSONObject typeParams = new JSONObject();
                            typeParams.put("value", 2);
                            typeParams.put("operator", "=");
                            filterQueryMap.put("type_id", "\"type_id\":" + typeParams);
                            break;
                        case 12:
                            JSONObject catParams1 = new JSONObject();
                            catParams1.put("value", 2);
                            catParams1.put("operator", "=");
                            filterQueryMap.put("rental_term", "\"rental_term\":" + catParams1);

                            JSONObject typeParams1 = new JSONObject();
                            typeParams1.put("value", 2);
                            typeParams1.put("operator", "=");
                            filterQueryMap.put("type_id", "\"type_id\":" + typeParams1);
                            break;
                        default:
                            JSONObject catParams2 = new JSONObject();
                            catParams2.put("value", catObj.getInt("id"));
                            catParams2.put("operator", "=");
                            filterQueryMap.put("category", "\"category\":" + catParams2);

                            JSONObject typeParams2 = new JSONObject();
                            typeParams2.put("value", catObj.getInt("type_id"));
                            typeParams2.put("operator", "=");
                            filterQueryMap.put("type_id", "\"type_id\":" + typeParams2);
                            break;
                    }
                    setTitle(getResources().getString(R.string.search_results));
                } catch (JSONException ignored) {
                }
            }

            // A "data" extra means results were already fetched and left in SharedData. They are
            // built at once and cleared so they are read once; if none are stored, a fetch runs
            // unless the map segment is active.
            if (intent.hasExtra("data") || intent.hasExtra("ids")) {
                setTitle("");
                if (intent.hasExtra("data")) {
                    if (intent.hasExtra("sortedChoiceIndex")) {
                        // Restores the sort index handed back by a results screen's onBackPressed
                        // before the list is built.
                        int varSortIndex = intent.getIntExtra("sortedChoiceIndex", 0);
                        setSortValues(varSortIndex);
                    }
                    String data;
                    if ((data = app.getSearchApiResponse()) != null) {
                        JSONArray jsonArray = new JSONArray(data);
                        buildAdList(jsonArray);
                        app.setSearchApiResponse(null);
                    } else if (adListingSelectedSegment != 1) {
                        String queryStr = "offset=" + curQueryOffset + "&limit=" + curQueryLimit;
                        sortList(queryStr);
                    }
                    intent.removeExtra("data");
                }
                if (intent.hasExtra("mapLabelObj")) {
                    String mapLabelObj = intent.getStringExtra("mapLabelObj");
                    setMapFilterLabelText(new JSONObject(mapLabelObj));
                    intent.removeExtra("mapLabelObj");
                }
                // Id lists use their own endpoint and pass the ids as an extra query parameter
                // next to offset and limit.
                if (intent.hasExtra("ids")) {
                    ENDPOINT = "ads/ids";
                    String queryStr = "offset=" + curQueryOffset + "&limit=" + curQueryLimit + "&ids=" + intent.getStringExtra("ids");
                    sortList(queryStr);
                }
            } else if (intent.hasExtra("isChatSavedSearchResults")) {
                setTitle(getResources().getString(R.string.subscriptions_to_search));
                ENDPOINT = "search-result/batch/" + intent.getStringExtra("hash");
                adViewTypeSegmentGroup.setVisibility(View.GONE);
                sort_order_layout.setVisibility(View.GONE);

                String queryStr = "offset=" + curQueryOffset + "&limit=" + curQueryLimit;
                sortList(queryStr);
            } else {
                setTitle("");
                loadDefaultList();
            }

        } catch (JSONException e) {
            // A JSON error anywhere above is only logged, and any setup after the failing step is
            // skipped.
            Log.d("MyActivity", "JSONException ex = " + e);
        }
    }

    /**
     * Picks the most specific area in the filter: micro_district (first id of its value array),
     * then town, then region. It returns that area's latitude, longitude and zoom from the app map
     * data, plus "map" for town and region when present, and null when none of the keys exists. On
     * a JSON error it returns whatever was built so far, which may be null or a partly filled
     * object.
     */
    private JSONObject getMapCoordinates(JSONObject jsonObject) {
        JSONObject filterObj = jsonObject;
        JSONObject coordObj = null;
        try {
            if (filterObj.has("micro_district")) {
                String regionId = filterObj.getJSONObject("micro_district").getJSONArray("value").getString(0);
                JSONObject mapDistrictObj = app.getJsonObjFromMapData("micro_district", regionId);
                coordObj = new JSONObject();
                coordObj.put("latitude", mapDistrictObj.getDouble("latitude"));
                coordObj.put("longitude", mapDistrictObj.getDouble("longitude"));
                coordObj.put("zoom", mapDistrictObj.getInt("zoom"));
                return coordObj;
            } else if (filterObj.has("town")) {
                String regionId = filterObj.getJSONObject("town").getString("value");
                JSONObject mapTownObj = app.getJsonObjFromMapData("town", regionId);
                coordObj = new JSONObject();
                coordObj.put("latitude", mapTownObj.getDouble("latitude"));
                coordObj.put("longitude", mapTownObj.getDouble("longitude"));
                coordObj.put("zoom", mapTownObj.getInt("zoom"));
                if (mapTownObj.has("map")) {
                    coordObj.put("map", mapTownObj.getString("map"));
                }
                return coordObj;
            } else if (filterObj.has("region")) {
                String regionId = filterObj.getJSONObject("region").getString("value");
                JSONObject mapRegionObj = app.getJsonObjFromMapData("region", regionId);
                coordObj = new JSONObject();
                coordObj.put("latitude", mapRegionObj.getDouble("latitude"));
                coordObj.put("longitude", mapRegionObj.getDouble("longitude"));
                coordObj.put("zoom", mapRegionObj.getInt("zoom"));
                if (mapRegionObj.has("map")) {
                    coordObj.put("map", mapRegionObj.getString("map"));
                }
                return coordObj;
            } else {
                return null;
            }
        } catch (JSONException ignored) {
        }
        return coordObj;
    }

    /**
     * Stores the index first, then the option, the label and a zero offset. An index outside
     * sortList makes get throw, and the exception is swallowed after the index has already
     * changed, so the previous option and label stay.
     */
    public void setSortValues(int int_data) {
        try {
            curSelectedSortChoice = int_data;
            curSelectedSortJsonObj = (JSONObject) sortList.get(curSelectedSortChoice);
            sort_txt.setText(getSortName(curSelectedSortJsonObj));
            curQueryOffset = 0;

        } catch (JSONException je) {
        }
    }

    /**
     * Applies the sort, jumps to the top and refetches from offset 0 with no timestamp, so the
     * response replaces the list.
     */
    @Override
    public void onPositiveClick(int position) {

        setSortValues(position);

        recyclerView.scrollToPosition(0);
        adsTimestamp = 0;
        String queryStr = "offset=" + curQueryOffset + "&limit=" + curQueryLimit;
        sortList(queryStr);

        // Persist the chosen sort in the saved search form
        LinkedHashMap<String, ItemObj> itemsMap = app.getItemMapFromPref("searchFormItems20");
        // Without the saved form map or its "sort" entry, the new sort only applies to this
        // screen.
        if (itemsMap == null) {
            return;
        }
        ItemObj itemObj = itemsMap.get("sort");
        if (itemObj != null) {
            try {
                itemObj.title = curSelectedSortJsonObj.getString("name");
                itemObj.selectedIndex = position;
                app.saveItemMapToPref("searchFormItems20", itemsMap);
            } catch (JSONException je) {
            }
        }
    }

    /**
     * Returns "" when the option has no name.
     */
    private String getSortName(JSONObject object) {
        String nameStr = "";
        try {
            nameStr = object.getString("name");
        } catch (JSONException je) {
        }
        return nameStr;
    }

    /**
     * Rebuilds the filter from the stored "region_id" JSON: an id above 0 adds an equality filter
     * on region, and any other id leaves no region part. If the stored value does not parse, the
     * filter stays empty.
     */
    private void resetQueryData() {
        /* reset filterQueryMap */
        filterQueryMap = new LinkedHashMap<>();
        try {
            JSONObject filterObj = new JSONObject(app.getStringFromPref("region_id"));
            if (filterObj.getInt("id") > 0) {
                JSONObject regionParams = new JSONObject();
                regionParams.put("value", filterObj.getInt("id"));
                regionParams.put("operator", "=");
                filterQueryMap.put("region", "\"region\":" + regionParams);
            } else {
                filterQueryMap.remove("region");
            }
        } catch (JSONException e) {
        }
        adsTimestamp = 0;
        curQueryOffset = 0;

        recyclerView.scrollToPosition(0);
    }

    /**
     * Each call installs a fresh listener on the shared loader that captures this call's position.
     * A failed load changes nothing, so the YandexAdSlot placeholder stays in the list.
     */
    private void loadYandexAd(String adUnitId, int position) {
        nativeAdLoader.setNativeAdLoadListener(new NativeAdLoadListener() {
            @Override
            public void onAdLoaded(@NonNull NativeAd nativeAd) {
                insertYandexAds(nativeAd, position);
            }

            @Override
            public void onAdFailedToLoad(@NonNull AdRequestError adRequestError) {
            }
        });
        final NativeAdRequestConfiguration nativeAdRequestConfiguration = new NativeAdRequestConfiguration.Builder(adUnitId).build();
        nativeAdLoader.loadAd(nativeAdRequestConfiguration);
    }

    private void insertYandexAds(NativeAd ad, int index) {
        if (adArray.size() < 1) {
            return;
        }
        // The ad arrives asynchronously. It replaces the placeholder only if that index still
        // exists and still holds a placeholder, because a refresh may have cleared or changed the
        // list in the meantime. An empty list ignores the ad.
        if (adArray.size() > index && adArray.get(index) instanceof YandexAdSlot) {
            adArray.set(index, ad);
            adsListAdapter.notifyItemChanged(index);
        }
    }

    /**
     * Values other than 0 and 1 check nothing. Checking a button while the listener is attached
     * also fires onCheckedChanged.
     */
    private void setSegmentSwitch(int selected) {
        switch (selected) {
            case 1:
                RadioButton mapRadioButton = adViewTypeSegmentGroup.findViewById(R.id.mapView_rb);
                mapRadioButton.setChecked(true);
                break;
            case 0:
                RadioButton listRadioButton = adViewTypeSegmentGroup.findViewById(R.id.listView_rb);
                listRadioButton.setChecked(true);
                break;
        }
    }

    /**
     * Map mode creates the map once and only shows it; its pins arrive later through the map's
     * callbacks. List mode fetches from the current offset.
     */
    private void loadDefaultList() {

        switch (adListingSelectedSegment) {
            case 1:
                if (mapViewObj == null) {
                    initMap();
                }
                switchViewMode("adsMapViewListing");
                break;
            case 0:
                switchViewMode("adsListViewListing");
                String queryStr = "offset=" + curQueryOffset + "&limit=" + curQueryLimit;
                sortList(queryStr);
                break;
        }
    }


    /**
     * Sets up the zoom and locate buttons, picks the start position from mapCoordObj or the stored
     * region, and loads the map with any polygon from the filter. The activity is registered for
     * map callbacks after loadMap is called.
     */
    private void initMap() {
        try {
            WebView mapWebView = findViewById(R.id.mapView);
            mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
            ImageButton zoomInBtn = mapView_lt.findViewById(R.id.zoomIn_btn);
            ImageButton zoomOutBtn = mapView_lt.findViewById(R.id.zoomOut_btn);
            ImageButton locationBtn = mapView_lt.findViewById(R.id.locate_btn);
            // Zoom steps are relative to the zoom last reported through onMapMoved, not read back
            // from the map.
            zoomInBtn.setOnClickListener(v -> mapViewObj.setZoom(curZoom + 1));
            zoomOutBtn.setOnClickListener(v -> mapViewObj.setZoom(curZoom - 1));
            // Locating the user drops the region filter. A known location is reused; otherwise a
            // fix is requested, and without permission the no-permission mode opens its dialog.
            locationBtn.setOnClickListener(v -> {
                if (checkPermissions()) {
                    filterQueryMap.remove("region");
                    if (userLocation != null) {
                        mapViewObj.setView(userLocation.getLatitude(), userLocation.getLongitude(), 0, userLocationMapProvider);
                    } else {
                        getLastLocation();
                    }
                } else {
                    switchViewMode("adsNoPermMapViewListing");
                }
            });

            JSONObject filterObj;
            if (mapCoordObj != null) {
                filterObj = mapCoordObj;
            } else {
                filterObj = new JSONObject(app.getStringFromPref("region_id"));
            }
            String polygonStr = "";
            // The stored fragment "\"polygon\":{...}" is wrapped in braces to become a parseable
            // object; its "value" array is then read back as a string for loadMap.
            if (filterQueryMap.containsKey("polygon")) {
                String polygonFilter = "{" + filterQueryMap.get("polygon") + "}";
                JSONObject polygonObj = new JSONObject(polygonFilter);
                polygonStr = polygonObj.getJSONObject("polygon").getString("value");
            }
            mapViewObj = new ExtendedMapView(mapWebView, this, 1);
            // A stored region with id 0 opens at the default location with zoom 15; any other
            // source must supply latitude, longitude and zoom, or the JSON error is logged.
            if (filterObj.has("id") && filterObj.getInt("id") == 0) {
                mapViewObj.loadMap(Constants.DEFAULT_MAP_LOCATION.latitude, Constants.DEFAULT_MAP_LOCATION.longitude, 15, 8, "", null, false);
            } else {
                String map = "";
                if (filterObj.has("map")) {
                    map = filterObj.getString("map");
                }
                mapViewObj.loadMap(filterObj.getDouble("latitude"), filterObj.getDouble("longitude"), filterObj.getInt("zoom"), 8, polygonStr, map, false);
            }
            mapViewObj.setCallback(this);
            mapViewObj.setOnMapMove(this);
            mapItems = new LinkedHashMap<>();

        } catch (JSONException e) {
            Log.d("MyActivity", "JSONException = e " + e);
        }
    }

    /**
     * Sends one list page request. The path is "/" + ENDPOINT + "?filter=" + filter + "&" +
     * queryStr, followed by "&timestamp=T" when a timestamp is held and "&orderby=K&sort=O" when a
     * sort is chosen.
     */
    private void sortList(String queryStr) {

        isLoadingData = true;
        // The offset is captured so that a failed or unsuccessful page can undo its step, but only
        // if no other request has moved the offset since. With a limit of 20, a failed page at 40
        // returns the offset to 20 and the next scroll retries 40; offset 0 is never rolled back.
        final int requestOffset = curQueryOffset;

        String filterQueryStr = Utilities.convertHashMapToStr(filterQueryMap);

        String pagingStr = "/" + ENDPOINT + "?filter=" + filterQueryStr + "&" + queryStr;

        if (adsTimestamp > 0) {
            pagingStr += "&timestamp=" + adsTimestamp;
        }

        // The counter is advanced before the load, so the first request loads page 1.
        netkgPageCount++;
        netkgWebView.loadUrl(Utilities.getNetKgUrl("page="+netkgPageCount, pointSize.x, pointSize.y), extraHeaders);

        try {
            if (curSelectedSortJsonObj != null) {
                pagingStr += "&orderby=" + curSelectedSortJsonObj.getString("key") + "&sort=" + curSelectedSortJsonObj.getString("order");
            }
        } catch (JSONException je) {
        }

        ApiRestClient.get(pagingStr, null, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONObject response) {
                try {
                    if (response != null && response.has("outcome")) {
                        final String outcome = response.getString("outcome");
                        if (outcome.equals("success")) {
                            // A list response that arrives after switching to the map is dropped
                            // without touching the grid.
                            if (adListingSelectedSegment == 1) {
                                return;
                            }
                            JSONObject dataObj = response.getJSONObject("data");
                            // A count of 0 hides the grid and shows the empty-state text instead
                            // of clearing the list.
                            if (dataObj.getInt("count") == 0) {
                                ads_list_rt.setVisibility(View.GONE);
                                noAdsLayout.setVisibility(View.VISIBLE);
                                TextView noAdsText = noAdsLayout.findViewById(R.id.noAds_txt);
                                noAdsText.setText(getResources().getString(R.string.no_search_ads));
                            } else {
                                ads_list_rt.setVisibility(View.VISIBLE);
                                noAdsLayout.setVisibility(View.GONE);
                                // A timestamp in the response replaces the stored one and is sent
                                // with the following pages.
                                if (dataObj.has("timestamp")) {
                                    String timestamp = dataObj.getString("timestamp");
                                    adsTimestamp = Integer.parseInt(timestamp);
                                }
                                JSONArray dataArr = dataObj.getJSONArray("list");
                                buildAdList(dataArr);

                            }
                        } else if (requestOffset > 0 && curQueryOffset == requestOffset)
                            curQueryOffset -= curQueryLimit;
                    }
                } catch (JSONException je) {
                }
                isLoadingData = false;
                swipeRefreshLayout.setRefreshing(false);
            }

            // On a transport failure a no-connection dialog is shown, the page step is undone
            // under the same rule as above, and the loading flag and spinner are cleared.
            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, String res, Throwable t) {
                Utilities.showDialog(AdsResultListActivity.this, getResources().getString(R.string.no_connection));
                if (requestOffset > 0 && curQueryOffset == requestOffset)
                    curQueryOffset -= curQueryLimit;
                isLoadingData = false;
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers,
                                  Throwable throwable, JSONObject errorResponse) {

                Utilities.showDialog(AdsResultListActivity.this, getResources().getString(R.string.no_connection));
                if (requestOffset > 0 && curQueryOffset == requestOffset)
                    curQueryOffset -= curQueryLimit;
                isLoadingData = false;
                swipeRefreshLayout.setRefreshing(false);
            }

            // A response whose top level is a JSON array is not handled.
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONArray response) {
            }
        });
    }

    /**
     * Merges one page of raw ads into adArray and notifies the adapter. onCreate also calls it
     * directly for results handed over in SharedData, where the offset is 0 and the list is
     * cleared first.
     */
    public void buildAdList(JSONArray dataArr) {
        try {
            AdModel adModel = new AdModel(this, app);

            // Offset 0 means a first page, so earlier rows and ad slots are dropped.
            if (curQueryOffset == 0) {
                adArray.clear();
            }
            int worldSize = adArray.size();
            int sizeToInsert = dataArr.length();
            boolean removedRows = false;

            for (int i = 0; i < dataArr.length(); i++) {

                JSONObject adObj = adModel.build(dataArr.getJSONObject(i));

                // Ad slots and loaded native ads are skipped, since only JSON rows carry an ad_id.
                for (int j = 0; j < adArray.size(); j++) {
                    if (adArray.get(j) instanceof YandexAdSlot || adArray.get(j) instanceof NativeAd) {
                        continue;
                    }
                    JSONObject adObj1 = (JSONObject) adArray.get(j);
                    // A stored row with the same ad_id is removed, so the fresh copy appended
                    // below replaces it. A new row without ad_id makes getString throw, which ends
                    // the whole build before the adapter is notified.
                    if (adObj1.has("ad_id") && adObj.getString("ad_id").equals(adObj1.getString("ad_id"))) {
                        adArray.remove(j);
                        sizeToInsert--;
                        removedRows = true;
                    }
                }

                // Before the fifth ad of every fetched page, a YandexAdSlot placeholder is
                // appended and a native ad is requested for it. The slot's own position in the
                // list, after any removals, is the index passed to loadYandexAd.
                if (i == 4) {
                    YandexAdSlot yaSlot = new YandexAdSlot();
                    adArray.add(yaSlot);
                    sizeToInsert++;
                    String adId;
                    // The first-page unit id is used at offset 0 and the next-page unit id on
                    // every later page.
                    if (curQueryOffset > 0) {
                        adId = "YANDEX_AD_UNIT_ID_NEXT_PAGE";
                    } else {
                        adId = "YANDEX_AD_UNIT_ID_FIRST_PAGE";
                    }
                    loadYandexAd(adId, adArray.size() - 1);
                }
                adArray.add(adObj);
            }

            // The adapter receives the same list object that holds the ad slots, so later slot
            // replacements in insertYandexAds act on the adapter's data.
            adsListAdapter.setData(adArray);
            // A first page (offset 0), or any page that removed duplicate rows, replaces the whole
            // list. Otherwise a later page reports only the appended range, starting at the old
            // size. For example, 20 new rows and one ad slot give 20 + 1 = 21 inserted items.
            if (curQueryOffset == 0 || removedRows) {
                adsListAdapter.notifyDataSetChanged();
            } else {
                adsListAdapter.notifyItemRangeInserted(worldSize, sizeToInsert);
            }

        } catch (JSONException je) {
        }
    }

    /**
     * Only ad rows are expected here. Request code 1 brings the detail screen's result back to
     * onActivityResult, where "doRefresh" triggers a refetch.
     */
    @Override
    public void onItemClick(int p, Object obj) {
        JSONObject dataObj = (JSONObject) obj;
        Intent intent = new Intent(this, AdDetailActivity.class);
        intent.putExtra("data", dataObj.toString());

        startActivityForResult(intent, 1);
    }

    /**
     * The search icon is hidden in map-results mode and when the list/map switch is hidden, as on
     * saved-search results. isMapResults is tested first, so the switch is not read in map-results
     * mode.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_ads_list, menu);
        MenuItem menuItem = menu.findItem(R.id.menu_item);

        if (isMapResults || adViewTypeSegmentGroup.getVisibility() == View.GONE) {
            menuItem.setVisible(false);
        } else {
            menuItem.setIcon(new IconicsDrawable(this)
                    .icon(GoogleMaterial.Icon.gmd_search)
                    .color(Color.WHITE)
                    .sizeDp(20));
            menuItem.setVisible(true);
        }
        return true;
    }

    /**
     * Opens the search form with the current filter, segment, map bounds and category. Its result
     * returns through onActivityResult as "doRefresh" or "mapRefresh".
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();

        if (id == R.id.menu_item) {
            Intent intent = new Intent(this, SearchAdsActivity.class);

            if (catObj != null) {
                intent.putExtra("catObj", catObj.toString());
            }
            // The sort is sent by its position in sortList, appended after the serialized filter
            // as "&sortIndex=N", for example "&sortIndex=2".
            int sortIndex = 0;
            String sortIndexStr = "";
            try {
                if (curSelectedSortJsonObj != null) {
                    sortIndex = Utilities.getPositionIndex(sortList, curSelectedSortJsonObj.getString("id"));
                    sortIndexStr = "&sortIndex=" + sortIndex;
                }
            } catch (JSONException ignored) {
            }
            intent.putExtra("filterQueryStr", Utilities.convertHashMapToStr(filterQueryMap) + sortIndexStr);
            intent.putExtra("adListingSelectedSegment", adListingSelectedSegment);
            intent.putExtra("mapBounds", Utilities.convertMapBoundsToString(mapBounds));
            intent.putExtra("isSkipSearchSave", isSkipSearchSave);

            startActivityForResult(intent, 1);
        }

        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Any button other than the list button selects the map. The choice is saved to preferences
     * before the view reloads.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {

        adListingSelectedSegment = 0;
        if (checkedId != R.id.listView_rb) {
            adListingSelectedSegment = 1;
        }
        app.saveIntToPref("ads_listing_selected_key", adListingSelectedSegment);

        loadDefaultList();
    }

    /**
     * At most one permission dialog is shown at a time. Its enable button asks for location
     * permission, and a granted result dismisses it in onRequestPermissionsResult.
     */
    private void openMapPermissDialog() {

        if (alertPermDialog != null && alertPermDialog.isShowing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DialogTheme);

        @SuppressLint("InflateParams") View dialogView = getLayoutInflater().inflate(R.layout.dialog_map_noperm, null);
        builder.setView(dialogView);
        alertPermDialog = builder.create();
        alertPermDialog.setCanceledOnTouchOutside(true);
        alertPermDialog.show();

        ImageButton closeBtn = dialogView.findViewById(R.id.closeGeo_btn);
        closeBtn.setOnClickListener(v -> alertPermDialog.dismiss());

        Button requestPermBtn = dialogView.findViewById(R.id.enableGeo_btn);
        requestPermBtn.setOnClickListener(v -> requestPermissions());
    }

    /**
     * The list and map modes swap which layout is visible. The no-permission mode acts only while
     * the map segment is selected, showing the map with the permission dialog; any other mode
     * string does nothing.
     */
    private void switchViewMode(String mode) {

        if (mode.equals("adsListViewListing")) {
            ads_list_rt.setVisibility(View.VISIBLE);
            sort_order_layout.setVisibility(View.VISIBLE);
            mapView_lt.setVisibility(View.GONE);

        } else if (mode.equals("adsMapViewListing")) {
            ads_list_rt.setVisibility(View.GONE);
            sort_order_layout.setVisibility(View.GONE);
            mapView_lt.setVisibility(View.VISIBLE);

        } else if (mode.equals("adsNoPermMapViewListing")) {
            if (adListingSelectedSegment != 0) {
                ads_list_rt.setVisibility(View.GONE);
                sort_order_layout.setVisibility(View.GONE);
                mapView_lt.setVisibility(View.VISIBLE);

                openMapPermissDialog();
            }
        }
    }

    /**
     * Requests map pins for the current filter and view from "/map-cluster", with at most 30
     * points per request.
     */
    private void loadMapPins() {

        isLoadingData = true;
        String filterQueryStr = Utilities.convertHashMapToStr(filterQueryMap);
        // From zoom 18 upward the server is asked not to group pins.
        int disableGroups = curZoom < 18 ? 0 : 1;
        String paginationStr = "&offset=" + curQueryOffset + "&limit=" + curQueryLimit + "&disable_groups=" + disableGroups;
        String pagingStr = "/map-cluster?max_points=" + 30 + "&mobile_view=1&filter=" + filterQueryStr + paginationStr;

        // Corners are sent crosswise. A top-left of (10.0, 20.0) and a bottom-right of (9.0, 21.0)
        // give start_coordinate "10.0,21.0" and end_coordinate "9.0,20.0".
        if (mapBounds != null) {
            pagingStr += "&start_coordinate=" + mapBounds.getTopLeft().latitude + "," + mapBounds.getBottomRight().longitude;
            pagingStr += "&end_coordinate=" + mapBounds.getBottomRight().latitude + "," + mapBounds.getTopLeft().longitude;
        }

        // Map and list requests share this counter, so netkg pages keep counting up across both
        // modes.
        netkgPageCount++;
        netkgWebView.post(() -> {
            netkgWebView.loadUrl(Utilities.getNetKgUrl("page="+netkgPageCount, pointSize.x, pointSize.y), extraHeaders);
        });

        ApiRestClient.get(pagingStr, null, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONObject response) {

                try {
                    if (response != null && response.has("outcome")) {
                        final String outcome = response.getString("outcome");
                        if (outcome.equals("success")) {
                            final JSONObject dataObject = response.getJSONObject("data");
                            // Clearing depends on how the grouping changed. Grouped to ungrouped
                            // empties the grouped layer, ungrouped to grouped removes every
                            // marker, and ungrouped to ungrouped removes only off-screen markers;
                            // grouped to grouped clears nothing here.
                            boolean isPreviousModeGrouped = mapModeGrouped;
                            mapModeGrouped = dataObject.getBoolean("group");

                            if (isPreviousModeGrouped && !mapModeGrouped) {
                                mapViewObj.setGroupedMarkers(new JSONArray());
                            } else if (!isPreviousModeGrouped && mapModeGrouped) {
                                mapViewObj.removeAllMarkers();
                            } else if (!mapModeGrouped && !isPreviousModeGrouped) {
                                mapViewObj.removeOffscreenMarkers();
                            }

                            JSONArray dataArr = dataObject.getJSONArray("list");

                            for (int i = 0; i < dataArr.length(); i++) {
                                JSONObject obj = dataArr.getJSONObject(i);
                                double latitude = obj.getDouble("latitude");
                                double longitude = obj.getDouble("longitude");
                                JSONArray markerDataArray = new JSONArray();
                                // A point's "list" can be a single object or an array, and it is
                                // stored as an array either way. The key is built from the
                                // doubles, so 9.5 and 20.25 give "9.5,20.25", and onMarkerClicked
                                // must build the same string to find it.
                                if (obj.has("list")) {
                                    if (obj.get("list") instanceof JSONObject) {
                                        markerDataArray.put(obj.getJSONObject("list"));
                                    } else {
                                        markerDataArray = obj.getJSONArray("list");
                                    }
                                    mapItems.put(latitude + "," + longitude, markerDataArray);
                                }
                            }

                            int counter;
                            if (mapModeGrouped) {
                                // The count, sent as a string or a number, selects the
                                // plural form of the counter label.
                                counter = Integer.parseInt(response.getJSONObject("data").getString("count"));
                                mapViewObj.setGroupedMarkers(dataArr);
                            } else {
                                counter = Integer.parseInt(response.getJSONObject("data").getString("count"));
                                mapViewObj.setNonGroupedMarkers(dataArr);
                            }
                            // The count both selects the plural form and fills the number in the
                            // label.
                            mapCounterLabel_txt.setText(getResources().getQuantityString(R.plurals.found_geo_records, counter, counter));

                            isLoadingData = false;
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    }
                } catch (JSONException ignored) {
                    isLoadingData = false;
                    swipeRefreshLayout.setRefreshing(false);
                }
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, String res, Throwable t) {

                Utilities.showDialog(AdsResultListActivity.this, getResources().getString(R.string.no_connection));
                isLoadingData = false;
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers,
                                  Throwable throwable, JSONObject errorResponse) {
                Utilities.showDialog(AdsResultListActivity.this, getResources().getString(R.string.no_connection));
                isLoadingData = false;
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONArray response) {
            }
        });
    }

    /**
     * The default label joins the sell and rent strings. A "type" replaces it and a "category" is
     * appended after " - ", so type "A" with category "B" gives "A - B", and category "B" alone
     * gives the default followed by " - B".
     */
    private void setMapFilterLabelText(JSONObject filterObj) {
        try {
            String text = getResources().getString(R.string.sell) + ", " + getResources().getString(R.string.rent);
            if (filterObj != null) {
                if (filterObj.has("type")) {
                    text = filterObj.getString("type");
                }
                if (filterObj.has("category")) {
                    text += " - " + filterObj.getString("category");
                }
            }
            mapFilterLabel_txt.setText(text);
        } catch (JSONException e) {
        }
    }

    /**
     * Each move or zoom stores the new bounds and zoom, then refetches pins for them.
     */
    @Override
    public void onMapMoved(int zoom, MapBounds mapBounds, double latitude, double longitude) {
        this.mapBounds = mapBounds;
        curZoom = zoom;
        loadMapPins();
    }

    /**
     * A non-empty drawn area becomes an "in" filter on polygon, kept as a fragment that initMap
     * and onActivityResult read back. An empty list removes the filter, and pins are reloaded in
     * both cases.
     */
    @Override
    public void onAreaChange(String coordinateList) {

        try {
            JSONArray jsonArray = new JSONArray(coordinateList);
            if (jsonArray.length() > 0) {
                JSONObject filterObj = new JSONObject();
                filterObj.put("value", jsonArray);
                filterObj.put("operator", "in");
                filterQueryMap.put("polygon", "\"polygon\":" + filterObj);
            } else {
                filterQueryMap.remove("polygon");
            }
            loadMapPins();
        } catch (JSONException e) {
        }
    }

    /**
     * The map reports its bounds, and pins are loaded for that area.
     */
    @Override
    public void onGetBounds(MapBounds mapBounds) {
        this.mapBounds = mapBounds;
        loadMapPins();
    }

    /**
     * Registers the icon used for the user's position and centres on mapCoordObj when one is set.
     */
    @Override
    public void onMapLoaded() {
        mapViewObj.addIcon("user", "https://www.listings.example/map/user_location.svg", 30, 30);
        try {
            if (mapCoordObj != null) {
                mapViewObj.setView(mapCoordObj.getDouble("latitude"), mapCoordObj.getDouble("longitude"), mapCoordObj.getInt("zoom"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // In map mode the stored location is dropped, so the locate button asks for a fresh fix.
        if (adListingSelectedSegment != 0) {
            userLocation = null;
        }
    }

    /**
     * Looks up the ads stored for the marker's coordinates in mapItems.
     */
    @Override
    public void onMarkerClicked(String id, double latitude, double longitude) {

        String key = latitude + "," + longitude;
        JSONArray dataArray = mapItems.get(key);
        // A single ad opens its detail screen by id. Several ads open another instance of this
        // activity in map-results mode, with the array passed through SharedData and read once by
        // that instance's onCreate.
        if (dataArray.length() == 1) {
            try {
                JSONObject dataObj = dataArray.getJSONObject(0);
                Intent intent = new Intent(this, AdDetailActivity.class);
                intent.putExtra("ad_id", dataObj.getInt("id"));
                startActivityForResult(intent, 1);
            } catch (JSONException ignored) {
            }
        } else {
            Intent intent = new Intent(this, AdsResultListActivity.class);
            intent.putExtra("isMapResults", true);
            app.setSearchApiResponse(dataArray.toString());
            intent.putExtra("data", true);
            intent.putExtra("filterQueryStr", Utilities.convertHashMapToStr(filterQueryMap));
            intent.putExtra("adListingSelectedSegment", adListingSelectedSegment);
            startActivity(intent);
        }
    }

    /**
     * Asks the map for its zoom at the tapped group; the answer arrives in onGetZoom.
     */
    @Override
    public void onGroupedMarkerClicked(String id, double latitude, double longitude) {
        mapViewObj.getZoom(latitude, longitude);
    }

    /**
     * Centres on the group one zoom level closer, for example from 12 to 13, which splits the
     * group into smaller clusters or single pins.
     */
    @Override
    public void onGetZoom(double latitude, double longitude, int zoom) {
        mapViewObj.setView(latitude, longitude, (zoom + 1), null);
    }


// Location permissions

    private void getLastLocation() {
        // check if permissions are given
        if (checkPermissions()) {

            // check if location is enabled
            if (isLocationEnabled()) {

                // With no cached fix, a fresh single update is requested. With a fix, the map
                // shows the user, then a geocode lookup picks the map provider for that point and
                // zooms to 16; if the lookup fails or is unsuccessful, the map zooms to 16 without
                // a provider.
                mFusedLocationClient.getLastLocation().addOnCompleteListener(
                        task -> {
                            Location location = task.getResult();
                            if (location == null) {
                                mapViewObj.invalidateSize();
                                requestNewLocationData();
                            } else {
                                switchViewMode("adsMapViewListing");

                                mapViewObj.showUserLocation("user", location.getLatitude(), location.getLongitude());
                                userLocation = location;

                                String pagingStr = "/map-geocode?latitude=" + location.getLatitude() + "&longitude=" + location.getLongitude();
                                ApiRestClient.get(pagingStr, null, new JsonHttpResponseHandler() {

                                    @Override
                                    public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONObject response) {

                                        try {
                                            if (response != null && response.has("outcome")
                                                    && response.getString("outcome").equals("success")) {
                                                final JSONObject dataObj = response.getJSONObject("data");
                                                // The provider is kept so that a later tap on the
                                                // locate button reuses it with the stored location.
                                                userLocationMapProvider = Utilities.getActiveMap(app.mapData, dataObj);
                                                mapViewObj.setView(location.getLatitude(), location.getLongitude(), 16, userLocationMapProvider);
                                            } else {
                                                mapViewObj.setView(location.getLatitude(), location.getLongitude(), 16);
                                            }
                                        } catch (JSONException ignored) {
                                        }
                                    }

                                    @Override
                                    public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable t, JSONObject errorResponse) {
                                        mapViewObj.setView(location.getLatitude(), location.getLongitude(), 16);
                                    }

                                    @Override
                                    public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, String res, Throwable t) {
                                        mapViewObj.setView(location.getLatitude(), location.getLongitude(), 16);
                                    }

                                    @Override
                                    public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONArray response) {
                                    }
                                });
                            }
                        }
                );
            } else {
                // When both GPS and network location are off, a toast explains why and the system
                // location settings open.
                Toast.makeText(this, getResources().getString(R.string.enable_geo), Toast.LENGTH_LONG).show();
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
            }
        } else {
            // if permissions aren't available, request for permissions
            switchViewMode("adsNoPermMapViewListing");
            mapViewObj.invalidateSize();
        }
    }

    /**
     * Asks for one high-accuracy update with a 5 ms interval and no minimum spacing. The result
     * arrives in mLocationCallback on the calling thread's looper.
     */
    @SuppressLint("MissingPermission")
    private void requestNewLocationData() {

        // Initializing LocationRequest
        // object with appropriate methods
        LocationRequest mLocationRequest = new LocationRequest();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(5);
        mLocationRequest.setFastestInterval(0);
        mLocationRequest.setNumUpdates(1);

        // setting LocationRequest
        // on FusedLocationClient
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper());
    }

    /**
     * A fresh fix is stored and shown as the user marker; the view is not moved to it.
     */
    private LocationCallback mLocationCallback = new LocationCallback() {

        @Override
        public void onLocationResult(LocationResult locationResult) {
            Location lastLocation = locationResult.getLastLocation();

            userLocation = lastLocation;
            mapViewObj.showUserLocation("user", userLocation.getLatitude(), userLocation.getLongitude());
        }
    };

    /**
     * Both coarse and fine location must be granted.
     */
    private boolean checkPermissions() {
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    /**
     * Request code 44 must match the local constant in onRequestPermissionsResult.
     */
    private void requestPermissions() {
        final int PERMISSION_ID = 44;
        ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_ID);
    }

    /**
     * Either GPS or network location counts as enabled.
     */
    private boolean isLocationEnabled() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Only the first result is checked, and it corresponds to coarse location, the first
     * permission requested. A grant closes the dialog and fetches the location.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        final int PERMISSION_ID = 44;
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == PERMISSION_ID) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                alertPermDialog.dismiss();
                getLastLocation();
            }
        }
    }

    /**
     * Handles results from the detail screen and the search form, both started with request code
     * 1.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            // "doRefresh" refetches at the current offset, so returned rows replace earlier ones
            // with the same ad_id in buildAdList.
            if (data != null && data.hasExtra("doRefresh")) {
                String queryStr = "offset=" + curQueryOffset + "&limit=" + curQueryLimit;
                sortList(queryStr);

            } else if (data != null && data.hasExtra("mapRefresh")) {
                // A polygon drawn on the map outlives a new filter from the search form. If the
                // returned filter still has a polygon key, the earlier fragment is put back; if it
                // has none, the drawn polygons are erased.
                String previousPolygon = "";
                if (data.hasExtra("filterQueryStr")) {
                    if (filterQueryMap.containsKey("polygon")) {
                        previousPolygon = filterQueryMap.get("polygon");
                    }
                    // Called for its zero offset, zero timestamp and scroll to top; the map it
                    // builds is replaced on the next line.
                    resetQueryData();
                    filterQueryMap = Utilities.convertJsonStrToHashMap(data.getStringExtra("filterQueryStr"));
                    if (filterQueryMap.containsKey("polygon")) {
                        filterQueryMap.put("polygon", previousPolygon);
                    } else if (!previousPolygon.isEmpty()) {
                        mapViewObj.deletePolygons();
                    }
                } else {
                    // "mapRefresh" without a filter clears the drawn area and its filter.
                    mapViewObj.deletePolygons();
                    filterQueryMap.remove("polygon");
                }

                try {
                    // Markers are cleared according to the last grouping mode, so the next
                    // response starts from an empty map.
                    if (mapModeGrouped) {
                        mapViewObj.setGroupedMarkers(new JSONArray());
                    } else {
                        mapViewObj.removeAllMarkers();
                    }
                    // New coordinates re-centre the map only when no polygon limits the search;
                    // otherwise pins load directly for the current view.
                    if (data.hasExtra("mapCoordObj") && !filterQueryMap.containsKey("polygon")) {
                        JSONObject filterObj = new JSONObject(data.getStringExtra("mapCoordObj"));
                        String map = "";
                        if (filterObj.has("map")) {
                            map = filterObj.getString("map");
                        }
                        mapViewObj.setView(filterObj.getDouble("latitude"), filterObj.getDouble("longitude"), filterObj.getInt("zoom"), map, true);
                    } else {
                        loadMapPins();
                    }
                    setMapFilterLabelText(new JSONObject(data.getStringExtra("mapLabelObj")));
                } catch (JSONException e) {
                    Log.d("MyActivity", "JSONException e = " + e);
                }
            }
        }
    }

    /**
     * Reports the screen name to analytics and marks the activity as resumed in SharedData;
     * onPause marks it paused.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mFirebaseAnalytics.setCurrentScreen(this, getResources().getString(R.string.ads_listing), null);
        SharedData.activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        SharedData.activityPaused();
    }

    /**
     * Stores the new intent so later getIntent calls see it; onCreate does not run again, so
     * nothing reloads here.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    /**
     * With a sort chosen, Back returns its index as "sortedChoiceIndex", which a caller can pass
     * to a new results screen so it opens with the same sort.
     */
    @Override
    public void onBackPressed() {
        if (curSelectedSortJsonObj != null) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("sortedChoiceIndex", curSelectedSortChoice);
            setResult(RESULT_OK, resultIntent);
            finish();
        } else {
            super.onBackPressed();
        }
    }
}
