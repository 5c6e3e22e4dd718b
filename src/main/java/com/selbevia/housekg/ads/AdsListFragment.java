package com.selbevia.housekg.ads;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selbevia.housekg.R;
import com.selbevia.housekg.base.BaseFragment;
import com.selbevia.housekg.chat.ChatActivity;
import com.selbevia.housekg.common.SharedData;
import com.selbevia.housekg.common.Utilities;
import com.selbevia.housekg.helpers.AdsListSpacesItemDecoration;
import com.selbevia.housekg.helpers.AlertDialogRadio;
import com.selbevia.housekg.helpers.bottomsheet.BottomSheetCustomFragment;
import com.selbevia.housekg.houseplus.CreateHousePlusActivity;
import com.selbevia.housekg.models.AdModel;
import com.selbevia.housekg.models.ItemObj;
import com.selbevia.housekg.models.SelectLocationSlot;
import com.selbevia.housekg.models.TopCategorySlot;
import com.selbevia.housekg.models.YandexAdSlot;
import com.selbevia.housekg.network.ApiRestClient;
import com.selbevia.housekg.pages.CategorySelectActivity;
import com.selbevia.housekg.pages.PriceAnalyticsActivity;
import com.selbevia.housekg.pages.PriceStatsActivity;
import com.selbevia.housekg.realtycheck.RealEstateCheckActivity;
import com.selbevia.housekg.reviews.ReviewsActivity;
import com.selbevia.housekg.search.SearchAdsActivity;
import com.selbevia.housekg.userprofile.UserBalanceActivity;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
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

public class AdsListFragment extends BaseFragment implements AlertDialogRadio.AlertPositiveListener, AdsListAdapter.OnItemClicked, BottomSheetCustomFragment.CallbackClass {

    //region Declarations
    private RecyclerView recyclerView;
    private JSONArray regionArray;
    private TextView sort_txt;
    private SwipeRefreshLayout swipeRefreshLayout;
    private Activity activity;
    private AdsListAdapter adsListAdapter;
    private List<Object> adArray;
    private NativeAdLoader nativeAdLoader;

    private Point pointSize;
    private Map<String, String> extraHeaders;
    private WebView netkgWebView;
    private int netkgPageCount;

    private String curSortKey, curSortOrder;
    private int adsTimestamp, curSortedChoiceIndex, curQueryOffset;
    private boolean isLoadingData = false;
    private BottomSheetCustomFragment bottomSheetCustomFragment;
    private ArrayList<JSONObject> sortList;
    private JSONObject curSortedChoice;
    private LinkedHashMap<String, String> filterQueryMap;

    private AdsListActivity adsListActivity;
    private AdsListActivity adsListView;
    //endregion

    //region Fragment Lifecycle Methods
    public static AdsListFragment newInstance(int type_id, String refPath, String data, String filterQueryStr, int sortedChoiceIndex) {
        AdsListFragment f = new AdsListFragment();
        Bundle args = new Bundle();
        args.putInt("type_id", type_id);
        args.putString("refPath", refPath);
        args.putString("data", data);
        args.putString("filterQueryStr", filterQueryStr);
        // The index is stored only when it is 0 or above, so its absence marks that no sort was
        // chosen.
        if (sortedChoiceIndex >= 0)
            args.putInt("sortedChoiceIndex", sortedChoiceIndex);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The point starts at 0,0, and nothing in this class sets it, so getNetKgUrl always
        // receives those values from here.
        pointSize = new Point();
        netkgPageCount = 0;
        extraHeaders = new LinkedHashMap<>();
        extraHeaders.put("Cookie", "astratop=1; path=/");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.content_ads_list, container, false);
        activity = getActivity();
        adsListActivity = ((AdsListActivity) getActivity());

        netkgWebView = v.findViewById(R.id.netkg_webview);
        netkgWebView.getSettings().setJavaScriptEnabled(true);
        netkgWebView.getSettings().setLoadWithOverviewMode(true);
        netkgWebView.getSettings().setUseWideViewPort(true);

        Intent intent = getActivity().getIntent();

        if (intent.hasExtra("doSwitchLanguage")) {
            app.setLanguage(activity);
        }

        try {
            // Sort & Filter Section
            sortList = new ArrayList<>();

            JSONObject sortObj1 = new JSONObject();
            sortObj1.put("name", getResources().getString(R.string.new_ads));
            sortObj1.put("key", "upped_at");
            sortObj1.put("order", "desc");
            sortList.add(sortObj1);

            JSONObject sortObj2 = new JSONObject();
            sortObj2.put("name", getResources().getString(R.string.price_cheap_ads));
            sortObj2.put("key", "price");
            sortObj2.put("order", "asc");
            sortList.add(sortObj2);

            JSONObject sortObj3 = new JSONObject();
            sortObj3.put("name", getResources().getString(R.string.price_expensive_ads));
            sortObj3.put("key", "price");
            sortObj3.put("order", "desc");
            sortList.add(sortObj3);

            JSONObject sortObj4 = new JSONObject();
            sortObj4.put("name", getResources().getString(R.string.top_viewed));
            sortObj4.put("key", "counter");
            sortObj4.put("order", "desc");
            sortList.add(sortObj4);

            curSortedChoiceIndex = 0;
            curSortedChoice = sortList.get(curSortedChoiceIndex);

            sort_txt = v.findViewById(R.id.sort_txt);
            LinearLayout sort_order_layout = v.findViewById(R.id.sort_order_layout);
            sort_order_layout.setOnClickListener(v1 -> {
                AlertDialogRadio alert = new AlertDialogRadio();
                Bundle bundle = new Bundle();
                bundle.putInt("position", curSortedChoiceIndex);
                bundle.putString("title", getResources().getString(R.string.sort_on));
                bundle.putString("list", sortList.toString());
                alert.setArguments(bundle);
                alert.show(activity.getFragmentManager(), "alert_dialog_radio");
            });
            // Sort & Filter Section - End

            // Apply Filters
            filterQueryMap = new LinkedHashMap<>();
            adArray = new ArrayList<>();
            adsListAdapter = new AdsListAdapter(activity, adArray);
            adsListAdapter.setIsMyAds(false, app);
            adsListAdapter.setOnClick(this);

            nativeAdLoader = new NativeAdLoader(activity);

            recyclerView = v.findViewById(R.id.recycle_view);
            // This needs sortList, sort_txt and recyclerView to be set already. It also replaces
            // the empty filterQueryMap above with one that holds only the type_id filter.
            resetQueryData();
            // The grid has two staggered columns, and the item decoration spaces them.
            StaggeredGridLayoutManager StaggeredLayoutManager = new StaggeredGridLayoutManager(
                    2, StaggeredGridLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(StaggeredLayoutManager);

            recyclerView.addItemDecoration(new AdsListSpacesItemDecoration(getResources().getDimensionPixelSize(R.dimen.grid_item_space)));

            recyclerView.setNestedScrollingEnabled(true);
            recyclerView.setHasFixedSize(true);
            recyclerView.setItemViewCacheSize(20);
            recyclerView.setDrawingCacheEnabled(true);
            recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
            recyclerView.setAdapter(adsListAdapter);
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                    if (dy > 0) { // scroll is down
                        // A page is requested only on a downward scroll that reaches the last item
                        // while no request is running. The offset advances by one limit first, so
                        // a limit of 20 gives offsets 0, 20, 40.
                        if (!isLoadingData && isLastItemDisplaying(rv)) {
                            isLoadingData = true;
                            curQueryOffset += curQueryLimit;
                            sortList("offset=" + curQueryOffset + "&limit=" + curQueryLimit + "&orderby=" + curSortKey + "&sort=" + curSortOrder);
                        }
                    }
                }
            });
            swipeRefreshLayout = v.findViewById(R.id.swipeContainer);
            // A pull to refresh restarts at offset 0 without a timestamp, so buildAdList clears
            // the list.
            swipeRefreshLayout.setOnRefreshListener(() -> {
                curQueryOffset = 0;
                adsTimestamp = 0;
                netkgPageCount = 0;
                sortList("offset=" + curQueryOffset + "&limit=" + curQueryLimit + "&orderby=" + curSortKey + "&sort=" + curSortOrder);
            });

            regionArray = new JSONArray(app.getMapData("region").values());
            regionArray = Utilities.addEmptyJsonObjToJsonArray(regionArray, getResources().getString(R.string.all_regions));

            // The pref holds a whole region object, not only an id. It is resolved again against
            // regionArray and saved back so that the stored name matches the list.
            JSONObject regionObj = new JSONObject(app.getStringFromPref("region_id"));
            regionObj = Utilities.findObjByIdFromJSON(regionArray, regionObj.getInt("id"));
            app.saveStringToPref("region_id", regionObj.toString());

            // Only an id above 0 adds a region filter. Any other id means all regions.
            if (regionObj.getInt("id") > 0) {
                JSONObject obj1 = new JSONObject();
                obj1.put("value", regionObj.getInt("id"));
                obj1.put("operator", "=");
                filterQueryMap.put("region", "\"region\":" + obj1);
            } else {
                filterQueryMap.remove("region");
            }

            adsListView = ((AdsListActivity) getActivity());
            adsListView.toolbar_txt.setText(regionObj.getString("name"));
            adsListView.arrow_down_img.setVisibility(View.VISIBLE);
            adsListView.toolbar.setOnClickListener(v2 -> {
                // The region dialog opens only while the arrow is shown.
                if (adsListView.arrow_down_img.getVisibility() == View.VISIBLE) {
                    showRegionSelectionDialog();
                }
            });

            adsListView.arrow_down_img.setVisibility(View.VISIBLE);

            LinearLayout on_map_btn = v.findViewById(R.id.on_map_btn);
            on_map_btn.setVisibility(View.VISIBLE);

            on_map_btn.setOnClickListener(v2 -> {
                Intent i = new Intent(activity, AdsResultListActivity.class);
                i.putExtra("filterQueryStr", Utilities.convertHashMapToStr(filterQueryMap));
                i.putExtra("adListingSelectedSegment", 1);
                startActivity(i);
            });

            loadDefaultList(); // Load Ads List

            // Open Ad Detail if came from Deep Link
            if (intent.hasExtra("appLinkData")) {
                // The last path segment of the link is taken as the ad slug. The extra is removed
                // so that the ad does not open again when the view is recreated.
                Intent i = new Intent(activity, AdDetailActivity.class);
                String appLinkData = intent.getStringExtra("appLinkData");
                Uri uri = Uri.parse(appLinkData);
                List<String> pathSegments = uri.getPathSegments();
                i.putExtra("ad_slug", pathSegments.get(pathSegments.size() - 1));
                startActivity(i);
                intent.removeExtra("appLinkData");
            }

        } catch (JSONException e) {
        }
        return v;
    }

    private void resetQueryData() {
        // clear filters
        filterQueryMap = new LinkedHashMap<>();

        // apply type_id filter
        try {
            JSONObject obj1 = new JSONObject();
            // The type_id filter is always sent with the values 1 and 2 and the "in" operator.
            obj1.put("value", new JSONArray().put(1).put(2));
            obj1.put("operator", "in");
            filterQueryMap.put("type_id", "\"type_id\":" + obj1);
        } catch (JSONException e) {
        }

        adsTimestamp = 0;
        curQueryOffset = 0;
        recyclerView.scrollToPosition(0);

        netkgPageCount = 0;
        curSortedChoiceIndex = 0;
        curSortedChoice = sortList.get(curSortedChoiceIndex);

        JSONObject _sortObj = sortList.get(curSortedChoiceIndex);
        sort_txt.setText(getSortName(_sortObj));
    }

    private String getSortName(JSONObject sortObj) {
        String sortName = "";
        try {
            sortName = sortObj.getString("name");
        } catch (JSONException ignored) {
        }
        return sortName;
    }

    private void loadYandexAd(String adUnitID, int position) {
        // The loader keeps one listener, so each call replaces the one set before.
        nativeAdLoader.setNativeAdLoadListener(new NativeAdLoadListener() {
            @Override
            public void onAdLoaded(@NonNull NativeAd nativeAd) {
                insertYandexAds(nativeAd, position);
            }

            @Override
            public void onAdFailedToLoad(@NonNull AdRequestError adRequestError) {
            }
        });

        final NativeAdRequestConfiguration nativeAdRequestConfiguration =
                new NativeAdRequestConfiguration.Builder(adUnitID).build();
        nativeAdLoader.loadAd(nativeAdRequestConfiguration);
    }

    /**
     * Nothing is placed when the list is empty.
     */
    private void insertYandexAds(@NonNull NativeAd nativeAd, int position) {
        if (adArray.size() < 1)
            return;

        // The ad arrives after the request, and the list may have been cleared or shortened since
        // then. The placeholder is replaced only when that index still exists.
        if (adArray.size() > position && adArray.get(position) instanceof YandexAdSlot) {
            adArray.set(position, nativeAd);
            adsListAdapter.notifyItemChanged(position);
        }
    }

    private void loadDefaultList() {
        try {
            JSONObject obj1 = new JSONObject();
            obj1.put("value", new JSONArray().put(1).put(2));
            obj1.put("operator", "in");
            // Key and order come from the current choice and are used by every later page request.
            curSortKey = curSortedChoice.getString("key");
            curSortOrder = curSortedChoice.getString("order");

            sortList("offset=" + curQueryOffset + "&limit=" + curQueryLimit + "&orderby=" + curSortKey + "&sort=" + curSortOrder);
        } catch (JSONException e) {
        }
    }

    private void sortList(String customQuery) {
        // This flag blocks the scroll listener from starting another page until this response
        // ends.
        isLoadingData = true;
        final int requestOffset = curQueryOffset;

        String api_url = "/ads?filter=" + Utilities.convertHashMapToStr(filterQueryMap) + "&" + customQuery;
        // The first response supplies a timestamp, and later pages send it back. Every reset sets
        // it to 0 so that the next request starts without it.
        if (adsTimestamp > 0)
            api_url += "&timestamp=" + adsTimestamp;
        // The WebView page counter advances once per list request and is reset together with the
        // offset.
        netkgPageCount++;
        // extraHeaders sends the cookie set in onCreate with every WebView load.
        netkgWebView.loadUrl(Utilities.getNetKgUrl("page=" + netkgPageCount, pointSize.x, pointSize.y), extraHeaders);

        ApiRestClient.get(api_url, null, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    String outcome = "";
                    if (response != null && response.has("outcome"))
                        outcome = response.getString("outcome");

                    // The flags are cleared once the response is read, whatever the outcome, or
                    // when the JSON cannot be parsed.
                    if (outcome.equals("success")) {
                        JSONObject data = response.getJSONObject("data");
                        if (data.has("timestamp"))
                            adsTimestamp = Integer.parseInt(data.getString("timestamp"));
                        buildAdList(data);
                    } else if (requestOffset > 0 && curQueryOffset == requestOffset)
                        curQueryOffset -= curQueryLimit;
                    isLoadingData = false;
                    swipeRefreshLayout.setRefreshing(false);
                } catch (JSONException e) {
                    isLoadingData = false;
                    swipeRefreshLayout.setRefreshing(false);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                // On 401 the session is dropped and the default list is requested again. The post
                // runs it after this callback returns.
                if (statusCode == 401) {
                    app.logout();
                    swipeRefreshLayout.post(AdsListFragment.this::loadDefaultList);
                } else {
                    Utilities.showDialog(activity, activity.getResources().getString(R.string.no_connection));
                    swipeRefreshLayout.setRefreshing(false);
                    if (requestOffset > 0 && curQueryOffset == requestOffset)
                        curQueryOffset -= curQueryLimit;
                    isLoadingData = false;
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable throwable) {
                Utilities.showDialog(activity, activity.getResources().getString(R.string.no_connection));
                if (requestOffset > 0 && curQueryOffset == requestOffset)
                    curQueryOffset -= curQueryLimit;
                isLoadingData = false;
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    @Override
    public void onPositiveClick(int curSortedChoiceIndex) {
        try {
            JSONObject _sortObj = sortList.get(curSortedChoiceIndex);
            sort_txt.setText(getSortName(_sortObj));
            this.curSortedChoiceIndex = curSortedChoiceIndex;
            curSortedChoice = _sortObj;
            // Changing the sort restarts at offset 0 without a timestamp, so the next response
            // replaces the list.
            adsTimestamp = 0;
            curQueryOffset = 0;
            recyclerView.smoothScrollToPosition(0);
            curSortKey = _sortObj.getString("key");
            curSortOrder = _sortObj.getString("order");
            sortList("offset=" + curQueryOffset + "&limit=" + curQueryLimit + "&orderby=" + curSortKey + "&sort=" + curSortOrder);
        } catch (JSONException e) {
        }
    }

    public void buildAdList(JSONObject data) {
        try {
            JSONArray jsonArray = new JSONArray(data.getString("list"));
            AdModel adModel = new AdModel(activity, app);
            // Offset 0 means a fresh first page from a refresh, a sort change, a region change or
            // the first load, so old items are dropped.
            if (curQueryOffset == 0) {
                adArray.clear();
            }

            int currentCount = adArray.size(), newItemCount = jsonArray.length();
            boolean removedRows = false;
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject adObj = (JSONObject) jsonArray.get(i);
                adObj = adModel.build(adObj); // Get full Ad data

                // Remove duplicate Ad items
                for (int j = 0; j < adArray.size(); j++) {
                    if (adArray.get(j) instanceof NativeAd || adArray.get(j) instanceof YandexAdSlot
                        || adArray.get(j) instanceof TopCategorySlot
                        || adArray.get(j) instanceof SelectLocationSlot) {
                        continue;
                    }

                    JSONObject item = (JSONObject) adArray.get(j);
                    if (item != null && item.has("ad_id")
                            && (adObj.getString("ad_id").equals(item.getString("ad_id")))) {
                        adArray.remove(j);
                        newItemCount--;
                        removedRows = true;
                    }
                }

                // Insert Top Categories at the start of the first page
                if (curQueryOffset == 0 && i == 0) {
                    TopCategorySlot slot = new TopCategorySlot(app.getMainCategories(), activity);
                    adArray.add(slot);
                    newItemCount++;
                }

                // One ad placeholder goes before the fifth ad of every page. The native ad loads
                // asynchronously and later replaces the placeholder at the index given here.
                if (i == 4) {
                    YandexAdSlot slot = new YandexAdSlot();
                    adArray.add(slot);
                    newItemCount++;

                    if (curQueryOffset > 0) {
                        // A later page has no category slot, so the ad slot lands right after four
                        // new ads. With currentCount 20 the slot sits at index 24, which is
                        // currentCount + i.
                        loadYandexAd("R-M-XXXXXX-3", currentCount + i);
                    } else {
                        // On the first page the category slot takes index 0 and the first four ads
                        // take 1 to 4, so the ad slot sits at 5, which is 0 + 4 + 1.
                        loadYandexAd("R-M-XXXXXX-2", currentCount + i + 1);
                    }

                }
                adArray.add(adObj);
            }

            adsListAdapter.setData(adArray);

            // The first page, or any page that removed duplicate rows, replaces the whole list.
            // Otherwise a later page only announces the range appended after the old size.
            if (curQueryOffset == 0 || removedRows) {
                adsListAdapter.notifyDataSetChanged();
            } else {
                adsListAdapter.notifyItemRangeInserted(currentCount, newItemCount);
            }
        } catch (JSONException e) {
        }
    }

    @Override
    public void onItemClick(int position, Object item) {
        // Open Ad Detail
        JSONObject adObj = (JSONObject) item;

        // Check if clicked on the item which contains categories
        if (adObj.has("topCategoryId") && adObj.has("topCategoryName")) {
            try {
                String type_name = adObj.getString("topCategoryName");
                int type_id = adObj.getInt("topCategoryId");

                switch (type_id) {
                    case 6:
                        Utilities.openMagazinePage(activity, true);
                        break;
                    case 5: // Kompanii
                        Utilities.openCompaniesPage(activity, true);
                        break;
                    case 4: {
                        Utilities.openBuildersPage(activity, true);
                        break;
                    }
                    case 3: { // Zastroishiki
                        Utilities.openBuildingsPage(activity, true);
                        break;
                    }
                    case 10: {
                        if (SharedData.isLoggedIn) {
                            startActivity(new Intent(activity, PriceStatsActivity.class));
                        } else {
                            Utilities.openLoginPage(activity, getResources().getString(R.string.login_to_see_page));
                        }
                        break;
                    }
                    case 13: { // Аналитика по цене
                        if (SharedData.isLoggedIn) {
                            startActivity(new Intent(activity, PriceAnalyticsActivity.class));
                        } else {
                            Utilities.openLoginPage(activity, getResources().getString(R.string.login_to_see_page));
                        }
                        break;
                    }
                    case 9: { // Service page i.e. realty check
                        Intent i = new Intent(activity, RealEstateCheckActivity.class);
                        i.putExtra("isBack", true);
                        startActivity(i);
                        break;
                    }
                    case 14: { // Urgent ads
                        Intent i = new Intent(activity, UrgentAdsActivity.class);
                        i.putExtra("isBack", true);
                        startActivity(i);
                        break;
                    }
                    case 15: { // Post New Ad
                        adsListActivity.postaAdWizard();
                        break;
                    }
                    default: {
                        Intent i = new Intent(activity, CategorySelectActivity.class);
                        String itemTag = "cat_" + type_id;
                        // The tag "cat_" + id plus the matching main category JSON lets the
                        // selection screen open on that category.
                        ItemObj itemObj = new ItemObj("", type_name, 17, itemTag, false, false, -1);
                        JSONObject itemJson = Utilities.findObjByIdFromJSON(app.getMainCategories(), type_id);
                        itemObj.dataStr = itemJson.toString();
                        itemObj.isShowArrowIcon = true;
                        i.putExtra("itemObj", itemObj);
                        i.putExtra("isAdsListing", true);
                        startActivityForResult(i, 1);
                        break;
                    }
                }
            } catch (JSONException e) {
            }
        } else {
            Intent i = new Intent(activity, AdDetailActivity.class);
            i.putExtra("data", adObj.toString());
            startActivityForResult(i, 1);
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
        // The menu is cleared first so that only this fragment's items show.
        menu.clear();

        menuInflater.inflate(R.menu.menu_ads_list, menu);
        MenuItem item = menu.findItem(R.id.menu_item);
        item.setIcon(new IconicsDrawable(activity).icon(GoogleMaterial.Icon.gmd_search).color(Color.WHITE).sizeDp(20));
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull final MenuItem item) {
        final int itemId = item.getItemId();

        if (itemId == R.id.menu_item) {
            Intent i = new Intent(activity, SearchAdsActivity.class);
            // A drawn polygon area is passed on to search, and that search is not saved.
            if (filterQueryMap.containsKey("polygon")) {
                String filterQueryStr = Utilities.convertHashMapToStr(filterQueryMap);
                i.putExtra("isSkipSearchSave", true);
                i.putExtra("filterQueryStr", filterQueryStr);
            }
            startActivityForResult(i, 1);
        }
        // This returns false even after handling the search item.
        return false;
    }
    //endregion

    private void doAutoPush(int comment_id, int ad_id) {
        Intent intent = new Intent(activity, AdDetailActivity.class);
        intent.putExtra("isAutoPush", true);
        intent.putExtra("comment_id", comment_id);
        // Nothing opens unless the ad id is positive.
        if (ad_id > 0) {
            intent.putExtra("ad_id", ad_id);
            startActivityForResult(intent, 1);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && data != null) {
            // The reload keeps the current offset. Past the first page, new items are appended and
            // duplicates are removed rather than the list being cleared.
            if (data.hasExtra("doRefresh")) {
                sortList("offset=" + curQueryOffset + "&limit=" + curQueryLimit + "&orderby=" + curSortKey + "&sort=" + curSortOrder);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Intent intent = getActivity().getIntent();
        // Process push message if there are any
        if (intent.hasExtra("pushData")) {
            Bundle pushData = intent.getBundleExtra("pushData");
            if (pushData.containsKey("type")) {
                handlePush(pushData);
            }
            intent.removeExtra("pushData");
            loadDefaultList();
        }
    }

    /**
     * Bundle values are read with get().toString() and then parsed. Numeric ids work whether they
     * arrive as strings or numbers, and a non-numeric value throws NumberFormatException. A type
     * with no case does nothing.
     */
    private void handlePush(Bundle pushData) {
        if (pushData == null) return;

        String type = pushData.getString("type");

        switch (type) {
            case "ad_block":
            case "archive_reminder":
                // Mark notification as read and open Ad Details page
                ApiRestClient.doReadByOwner("/notification/" + Integer.parseInt(pushData.get("notification_id").toString()) + "/read", app);
                Intent adIntent = new Intent(activity, AdDetailActivity.class);
                adIntent.putExtra("ad_id", Integer.parseInt(pushData.get("ad_id").toString()));
                startActivity(adIntent);
                break;

            case "review":
                try {
                    Intent ri = new Intent(activity, ReviewsActivity.class);
                    JSONObject obj = new JSONObject();
                    obj.put("entity_id", Integer.parseInt(pushData.get("entity_id").toString()));
                    obj.put("entity_type_id", Integer.parseInt(pushData.get("entity").toString()));

                    ri.putExtra("data", obj.toString());
                    startActivity(ri);
                } catch (JSONException ignored) {
                }
                break;
            case "product_expired":
                ApiRestClient.doReadByOwner("/notification/" + Integer.parseInt(pushData.get("notification_id").toString()) + "/read", app);
                Intent expiredIntent = new Intent(activity, AdDetailActivity.class);
                expiredIntent.putExtra("ad_id", Integer.parseInt(pushData.get("ad_id").toString()));
                expiredIntent.putExtra("product_id", Integer.parseInt(pushData.get("product_id").toString()));
                startActivity(expiredIntent);
                break;
            case "marketing":
                // Mark notification as read and open the link
                ApiRestClient.doReadByOwner("/notification/" + Integer.parseInt(pushData.get("notification_id").toString()) + "/read", app);
                // The link is opened only when it is present and non-empty.
                if (pushData.containsKey("link") && !pushData.getString("link").isEmpty()) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(pushData.getString("link"))));
                }
                break;
            case "update":
                ApiRestClient.doReadByOwner("/notification/" + Integer.parseInt(pushData.get("notification_id").toString()) + "/read", app);
                Utilities.openPlayGoogle(activity);
                break;
            case "balance":
                startActivity(new Intent(activity, UserBalanceActivity.class));
                break;
            case "house_plus":
                startActivity(new Intent(activity, CreateHousePlusActivity.class));
                break;
            case "comment":
                // Both ids are needed, and doAutoPush still does nothing unless ad_id is above 0.
                if (pushData.containsKey("comment_id") && pushData.containsKey("ad_id")) {
                    doAutoPush(Integer.valueOf(pushData.get("comment_id").toString()),
                            Integer.parseInt(pushData.get("ad_id").toString()));
                }
                break;
            case "message":
                Intent ai = new Intent(activity, ChatActivity.class);
                ai.putExtra("userHash", pushData.get("userHash").toString());
                startActivity(ai);
                break;
            case "search":
                Intent i2 = new Intent(activity, AdsResultListActivity.class);
                i2.putExtra("isChatSavedSearchResults", true);
                i2.putExtra("hash", pushData.get("batch_id").toString());
                startActivity(i2);
                break;
        }
    }

    public void scrollToTop() {
        // The list may not exist yet if this is called before the view is created.
        if (recyclerView != null)
            recyclerView.scrollToPosition(0);
    }

    @Override
    public void bottomSheetItemClicked(ItemObj curItemObj, int itemType, JSONObject child_itemJson) {
        bottomSheetCustomFragment.dismiss();

        try {
            // Like the other resets, this starts at the first page without a timestamp so that the
            // list is rebuilt.
            curQueryOffset = 0;
            adsTimestamp = 0;
            netkgPageCount = 0;
            int id = Integer.valueOf(child_itemJson.getString("id"));

            adsListView.toolbar_txt.setText(child_itemJson.getString("name"));
            adsListView.arrow_down_img.setVisibility(View.VISIBLE);

            // Id 0 means all regions, so the region filter is removed.
            if (id == 0) {
                filterQueryMap.remove("region");
            } else {
                JSONObject obj1 = new JSONObject();
                obj1.put("value", id);
                obj1.put("operator", "=");
                filterQueryMap.put("region", "\"region\":" + obj1);
            }
            // The object is copied so that removing "towns" does not change the entry inside
            // regionArray. Only the copy is stored in the pref.
            JSONObject json = new JSONObject(child_itemJson.toString());
            json.remove("towns");
            app.saveStringToPref("region_id", json.toString());
            sortList("offset=" + curQueryOffset + "&limit=" + curQueryLimit + "&orderby=" + curSortKey + "&sort=" + curSortOrder);
        } catch (JSONException e) {
        }
    }

    private void showRegionSelectionDialog() {
        try {
            // This guards against stacking a second sheet while one is visible.
            if (bottomSheetCustomFragment != null && bottomSheetCustomFragment.isVisible()) return;

            JSONObject regionObj = new JSONObject(app.getStringFromPref("region_id"));
            // The saved region is preselected in the sheet.
            int pos = Utilities.getPositionIndex(regionArray, regionObj.getString("id"));
            ItemObj curItemObj = new ItemObj(getResources().getString(R.string.region), "", 0, "region", false, false, pos);
            curItemObj.dataStr = regionArray.toString();
            bottomSheetCustomFragment = new BottomSheetCustomFragment(curItemObj, regionArray, getActivity());
            bottomSheetCustomFragment.setCallback(this);
            bottomSheetCustomFragment.show(getActivity().getSupportFragmentManager(), bottomSheetCustomFragment.getTag());
        } catch (JSONException e) {
        }
    }
}
