/*
 * Shows a dealer's profile page and a paged two-column grid of that dealer's ads. onCreate either
 * takes the dealer as JSON from the intent or fetches it by id or slug, and buildAdDetailActivity
 * then fills the header, rating stars, review, chat and contact actions, adds sale and rent tabs
 * from the ad counts, and sets up the grid and, for plans other than 5, a sort and filter row. All
 * ad loading goes through getAds, which turns filterQueryMap into the request's filter and hands
 * results to buildAdList. The scroll listener, tab changes, sort choices and the search screen's
 * result all share curQueryOffset and isLoadingData, so the scroll listener waits while a page is
 * loading and a failed page request can roll the offset back.
 */
package com.selbevia.housekg.company;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.view.LayoutInflaterCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.selbevia.housekg.R;
import com.selbevia.housekg.ads.AdDetailActivity;
import com.selbevia.housekg.ads.AdsListAdapter;
import com.selbevia.housekg.base.RootActivity;
import com.selbevia.housekg.chat.ChatActivity;
import com.selbevia.housekg.common.SharedData;
import com.selbevia.housekg.common.Utilities;
import com.selbevia.housekg.helpers.SpacesItemDecoration;
import com.selbevia.housekg.helpers.bottomsheet.BottomSheetCustomFragment;
import com.selbevia.housekg.login.LoginActivity;
import com.selbevia.housekg.models.AdModel;
import com.selbevia.housekg.models.ItemObj;
import com.selbevia.housekg.network.ApiRestClient;
import com.selbevia.housekg.reviews.ReviewsActivity;
import com.selbevia.housekg.reviews.ReviewsAddActivity;
import com.selbevia.housekg.search.SearchAdsActivity;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.koushikdutta.ion.Ion;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.mikepenz.iconics.context.IconicsLayoutInflater;

import cz.msebera.android.httpclient.Header;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CompanyDetailActivity extends RootActivity implements TabLayout.OnTabSelectedListener, AdsListAdapter.OnItemClicked
        , BottomSheetCustomFragment.CallbackClass
{
    /**
     * dealer_slug builds the copy and share links; curSortKey and curSortOrder are sent as orderby
     * and sort on every ad request and change only when a sort option is applied.
     */
    private String dealer_slug,
            curSortKey, curSortOrder;
    /**
     * selectedTabTag is 0 when the dealer has no sale or rent ads, 1 for the sale tab and 2 for
     * the rent tab; curQueryOffset is the offset of the last page requested.
     */
    private int dealer_id,
            selectedTabTag,
            curQueryOffset;

    private RecyclerView recyclerView;
    private AppBarLayout appBarLayout;
    /**
     * Set while the header is built and read each time the rating block is tapped, so
     * openRatingsView receives the current value.
     */
    private boolean isOwner;
    private HorizontalScrollView filters_hsv;
    private LinearLayout filter_sort_lt;
    private TextView filter_txt;
    /**
     * Guards the scroll listener against starting a second page request; getAds sets it and every
     * completion path of the request clears it.
     */
    private boolean isLoadingData = false;

    /**
     * The same list object is handed to the adapter, so buildAdList changes it in place and then
     * notifies the adapter.
     */
    private List<Object> adArray;
    private AdsListAdapter adsListAdapter;
    private TabLayout tabLayout;
    /**
     * Maps a filter key to a ready JSON fragment of the form "key":{"value":...,"operator":"="};
     * getAds joins the fragments into one object. Insertion order is kept, so the filter's key
     * order is stable.
     */
    private LinkedHashMap<String, String> filterQueryMap;

    /**
     * Stays null unless the plan shows the filter row; it then holds the current sort choice and
     * the full sort list as a string in dataStr.
     */
    private ItemObj sortObj = null;
    /**
     * Created only together with the filter row, so its click and result handlers can run only
     * when this exists.
     */
    private BottomSheetCustomFragment bottomSheetCustomFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before super.onCreate: a LayoutInflater accepts only one factory, and passing
        // the AppCompat delegate lets the iconics factory keep AppCompat's view inflation working.
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
        super.onCreate(savedInstanceState);

        setContentViewWithCollapseToolbar(R.layout.content_company_detail);

        appBarLayout = findViewById(R.id.app_bar);
        Intent intent = getIntent();
        try {
            // Source priority is data, then dealer_id, then dealer_slug; with ready data no dealer
            // request is made and the view is logged through logCompany instead of the log_view
            // query flag.
            if (intent.hasExtra("data"))
            {
                JSONObject dataJSON = new JSONObject(intent.getStringExtra("data"));
                buildAdDetailActivity(dataJSON);
                ApiRestClient.logCompany(dataJSON.getInt("id"));
                // The same object is captured by the contact button's listener, so this key is
                // included when that button later sends json.toString() to CompanyContactActivity.
                dataJSON.put("entity_type_id", 1);
            }
            else
            {
                if (intent.hasExtra("dealer_id")) {
                    // This local shadows the field; getAd stores the id in the field itself.
                    int dealer_id = intent.getIntExtra("dealer_id", 0);
                    getAd(dealer_id);
                }
                else
                {
                    if (intent.hasExtra("dealer_slug")) {
                        String dealer_slug = intent.getStringExtra("dealer_slug");
                        getAdBySlug(dealer_slug);
                    }
                }
            }
        }
        catch(org.json.JSONException e)
        {
            Log.d("MyActivity", "buildAdList() JSONException e = " + e);
        }
    }

    /**
     * Stores the id at once, then builds the page only when the reply has outcome "success"; any
     * other reply or failure leaves the page unbuilt.
     */
    private void getAd(int companyId)
    {
        dealer_id = companyId;
        ApiRestClient.get("/dealer/" + companyId + "?log_view=1", null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject ret) {
                try {
                    if(ret != null && ret.has("outcome") && ret.getString("outcome").equals("success")) {
                        JSONObject json = ret.getJSONObject("data");
                        buildAdDetailActivity(json);
                    }
                } catch (JSONException e) {
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            }
        });
    }

    private void getAdBySlug(String companySlug)
    {
        // Unlike the id request, this one also asks for categories; dealer_id is set later from
        // the reply in buildAdDetailActivity.
        ApiRestClient.get("/dealer/slug/" + companySlug + "?log_view=1&categories=1", null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject ret) {
                try {
                    if(ret != null && ret.has("outcome") && ret.getString("outcome").equals("success")) {
                        JSONObject json = ret.getJSONObject("data");
                        buildAdDetailActivity(json);
                    }
                } catch (JSONException e) {
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            }
        });
    }

    /**
     * Fills the whole page from one dealer object and must run before any ad loading, because it
     * creates filterQueryMap, adArray, the adapter and the tabs that getAds, buildAdList and the
     * tab listener rely on. A missing required key such as slug, logo_path, plan_id or
     * total_ad_count throws JSONException, which stops the build at that point and leaves the rest
     * of the page unset.
     */
    private void buildAdDetailActivity(JSONObject json)
    {
        int imgSrc;
        try
        {
            dealer_id = json.getInt("id");
            dealer_slug = json.getString("slug");
            setTitle(json.getString("name"));

            appBarLayout.setVisibility(View.VISIBLE);
            // A fresh map per build means filters from a previous dealer never carry over.
            filterQueryMap = new LinkedHashMap<>();
            CollapsingToolbarLayout collapsingToolbarLayout = findViewById(R.id.toolbar_layout);
            final String title = json.getString("name");
            collapsingToolbarLayout.setTitle(title);

            collapsingToolbarLayout.setCollapsedTitleTextAppearance(R.style.coll_toolbar_title);
            collapsingToolbarLayout.setExpandedTitleColor(ContextCompat.getColor(this, R.color.transparent));
            appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
                @Override
                public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                    // The bar is fully collapsed when the offset magnitude equals the scroll
                    // range, e.g. a range of 300 px and an offset of -300; at any smaller
                    // magnitude the dealer_back icon is used instead.
                    if(Math.abs(verticalOffset)==appBarLayout.getTotalScrollRange()) {
                        // Container Toolbar is completely collapsed.
                        // Set navigation icon as Arrow
                        toolbar.setNavigationIcon(androidx.appcompat.R.drawable.abc_ic_ab_back_material);
                    }else {
                        toolbar.setNavigationIcon(R.drawable.dealer_back);
                    }
                }
            });

            // The same placeholder serves as both the loading image and the error image for the
            // banner and the logo.
            if (Utilities.isNightMode())
                imgSrc = R.drawable.no_image_dark;
            else
                imgSrc = R.drawable.no_image;

            // The banner view is shown only when a non-null banner_path exists; the logo is always
            // loaded, so logo_path is required.
            if (json.has("banner_path") && !json.isNull("banner_path")) {
                ImageView banner_img = findViewById(R.id.banner_img);
                Ion.with(banner_img)
                        .placeholder(imgSrc)
                        .error(imgSrc)
                        .load(json.getString("banner_path"));
                banner_img.setVisibility(View.VISIBLE);
            }

            ImageView logo_img = findViewById(R.id.logo_img);
            Ion.with(logo_img)
                    .placeholder(imgSrc)
                    .error(imgSrc)
                    .load(json.getString("logo_path"));
            logo_img.setVisibility(View.VISIBLE);

            TextView title_txt = findViewById(R.id.title_txt);
            title_txt.setText(json.getString("name"));

            TextView user_since_txt = findViewById(R.id.user_since_txt);
            String currentFormattedDate = Utilities.parseToNameDate(json.getString("user_created_at"));
            user_since_txt.setText(getResources().getString(R.string.on_house_since, currentFormattedDate));

            TextView dealer_plan_type_txt = findViewById(R.id.dealer_plan_type_txt);
            dealer_plan_type_txt.setText(app.parseProperty("products", json.getInt("plan_id")));
            LinearLayout dealer_plan_type_lt = findViewById(R.id.dealer_plan_type_lt);

            // plan_id 7 gets the rounded_bg_type_dealer badge with white text; every other plan
            // gets rounded_bg_type_12 with dark grey text.
            if (json.getInt("plan_id") == 7) {
                dealer_plan_type_lt.setBackground(getResources().getDrawable(R.drawable.rounded_bg_type_dealer));
                dealer_plan_type_txt.setTextColor(Color.WHITE);
            }
            else
            {
                dealer_plan_type_lt.setBackground(getResources().getDrawable(R.drawable.rounded_bg_type_12));
                dealer_plan_type_txt.setTextColor(Color.DKGRAY);
            }

            TextView counter_txt = findViewById(R.id.counter_txt);
            int ads_number = json.getInt("total_ad_count");
            // The plural string is built even for zero, but in that case the counter is hidden
            // instead of showing it.
            String residueString = getResources().getQuantityString(R.plurals.number_of_ads, ads_number, ads_number);
            if (ads_number == 0)
                counter_txt.setVisibility(View.GONE);
            else
                counter_txt.setText(residueString);

            // A missing is_verified key counts as not verified; only the value 1 shows the badge
            // and its explanation dialog.
            if (json.has("is_verified") && json.getInt("is_verified") == 1) {
                LinearLayout dealer_verified_lt = findViewById(R.id.dealer_verified_lt);
                dealer_verified_lt.setVisibility(View.VISIBLE);
                dealer_verified_lt.setOnClickListener(v ->
                {
                    try {
                        Utilities.showCompanyVerifyDialog(this, getResources().getString(R.string.verified_company),
                                app.getDataFromHashMap("business_verification").getString("business_verification_verified"));
                    } catch (JSONException e) {
                    }
                });
            }

            int entityTypeId;
            // Defaults to 1 when the dealer object carries no entity_type_id; the value is passed
            // on to the review screens.
            if (json.has("entity_type_id"))
                entityTypeId = json.getInt("entity_type_id");
            else
                entityTypeId = 1;

            LinearLayout rating_lt = findViewById(R.id.rating_lt);
            TextView rating_score_txt = findViewById(R.id.rating_score_txt);
            TextView rating_rate_count_txt = findViewById(R.id.rating_rate_count_txt);
            TableRow rating_value_tr = findViewById(R.id.rating_value_tr);
            Context context  = getApplicationContext();

            // Null rating and review_count are replaced with 0 so the float parse and getInt calls
            // below see numbers instead of null.
            if (json.isNull("rating"))
            {
                json.put("rating", 0);
            }
            if (json.isNull("review_count"))
            {
                json.put("review_count", 0);
            }

            // Formats with at most one decimal and always a dot, whatever the locale: 4.0 shows as
            // "4" and 4.56 as "4.6".
            DecimalFormat df  = new DecimalFormat ("0.#");
            DecimalFormatSymbols dfs = df.getDecimalFormatSymbols();
            dfs.setDecimalSeparator('.');
            df.setDecimalFormatSymbols(dfs);

            float rating = Float.parseFloat(json.getString("rating"));

            // Clears the row first so the five stars added below are the only ones in it.
            rating_value_tr.removeAllViews();
            if (rating == 0)
            {
                rating_score_txt.setVisibility(View.GONE);
            }
            else
            {
                // Going through String.valueOf turns the float into the double of its printed
                // decimal form before formatting.
                rating_score_txt.setText(df.format(Double.parseDouble(String.valueOf(rating))));
            }
            // One LayoutParams object is shared by all five stars: 16 dp square with a 3 dp gap on
            // the right.
            TableRow.LayoutParams llp = new TableRow.LayoutParams(Utilities.dpToPx(context, 16), Utilities.dpToPx(context, 16));

            for (int i=1; i<=5; i++)
            {
                ImageView imageView = new ImageView(context);
                // With no rating the score text is hidden, and the stars get a bottom margin of 5
                // raw pixels instead of 0.
                llp.setMargins(0, 0, Utilities.dpToPx(context, 3), (rating == 0 ? 5 : 0));
                // Stars up to the rounded rating are filled: 3.5 rounds to 4 and gives four filled
                // and one empty star, while 3.4 gives three.
                imageView.setImageResource(i <= Math.round(rating) ? R.drawable.star_filled : R.drawable.star_empty);
                imageView.setLayoutParams(llp);
                rating_value_tr.addView(imageView);
            }

            isOwner = false;

            Button button = findViewById(R.id.write_btn);
            JSONObject userObject = app.getUserObject();

            // The owner sees neither the write button nor the review prompt; the review count
            // appears only once a rating exists.
            if (userObject != null && Utilities.isDealerOwner(dealer_id, userObject))
            {
                button.setVisibility(View.GONE);
                rating_rate_count_txt.setVisibility(View.GONE);

                isOwner = true;

                if (rating > 0) {
                    Spanned spanned = Html.fromHtml(getResources().getQuantityString(R.plurals.review_based_count, json.getInt("review_count"), json.getInt("review_count")));
                    rating_rate_count_txt.setText(new SpannableStringBuilder(spanned));
                    rating_rate_count_txt.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                String leave_text_string;
                String html_text;
                // The prompt text comes from the server when present, otherwise from resources,
                // and an existing my_review replaces either with the edit-review title.
                if (json.has("leave_text_string"))
                    leave_text_string = json.getString("leave_text_string");
                else
                    leave_text_string = getResources().getString(R.string.leave_review);

                if (json.has("my_review"))
                    leave_text_string = getResources().getString(R.string.review_edit_title);

                // Without a rating the prompt is shown bold and underlined; with a rating the text
                // is the plural review count instead.
                if (rating == 0)
                    html_text = "<b><u>" + leave_text_string + "</u></b>";
                else
                    html_text = getResources().getQuantityString(R.plurals.review_based_count, json.getInt("review_count"), json.getInt("review_count"));

                Spanned spanned = Html.fromHtml(html_text);
                rating_rate_count_txt.setText(new SpannableStringBuilder(spanned));
                rating_rate_count_txt.setVisibility(View.VISIBLE);

                button.setVisibility(View.VISIBLE);
                // Despite its id, this button opens a chat addressed to the dealer's user_hash.
                button.setOnClickListener(view -> {

                    Intent mIntent = null;
                    try {
                        mIntent = new Intent(this, ChatActivity.class);
                        mIntent.putExtra("to_uh", json.getString("user_hash"));
                        startActivity(mIntent);
                    } catch (JSONException e) {
                    }
                });

                // With the isAutoPush extra, a non-owner is taken straight to the add-review or
                // reviews screen as soon as the page is built.
                if (getIntent().getBooleanExtra("isAutoPush", false))
                    openRatingsView(rating, entityTypeId, isOwner);
            }
            // Copied into an effectively final local so the click lambda can capture it; rating is
            // captured the same way, while isOwner is a field read at click time.
            int finalEntityTypeId = entityTypeId;
            rating_lt.setOnClickListener(v ->
            {
                openRatingsView(rating, finalEntityTypeId, isOwner);
            });

            rating_lt.setVisibility(View.VISIBLE);
            // A null description becomes an empty string, and the more button appears only for
            // non-empty text.
            final String description = json.isNull("description") ? "" : json.getString("description");

            TextView desc_txt = findViewById(R.id.desc_txt);
            desc_txt.setText(description);
            if (!description.isEmpty())
            {
                Button more_btn = findViewById(R.id.more_btn);
                more_btn.setPaintFlags(more_btn.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                more_btn.setVisibility(View.VISIBLE);
                more_btn.setOnClickListener(v -> {
                    Intent mIntent = new Intent(this, CompanyAboutActivity.class);
                    mIntent.putExtra("title", title);
                    mIntent.putExtra("description", description);
                    startActivity(mIntent);
                });
            }

            Button contact_btn = findViewById(R.id.contact_btn);
            contact_btn.setOnClickListener(v -> {
                Intent mIntent = new Intent(this, CompanyContactActivity.class);
                mIntent.putExtra("data", json.toString());
                startActivity(mIntent);
            });

            // Collects an id and name entry for each tab that exists; the filter button sends it
            // to the search screen as dealer_ad_types.
            JSONArray adTypesArr = new JSONArray();

            tabLayout = findViewById(R.id.tabLayout);

            selectedTabTag = 0;
            // A tab is added only for a positive count; the first tab added becomes the starting
            // selection, sale before rent, and with neither present selectedTabTag stays 0 and no
            // ads are loaded.
            if (json.has("sale_ad_count") && !json.isNull("sale_ad_count") && json.getInt("sale_ad_count") > 0)
            {
                // Tab titles combine the upper-cased type name and the count, and each tab's tag
                // holds its type id for onTabSelected and onActivityResult.
                TabLayout.Tab tabSale = tabLayout.newTab().setText(getResources().getString(R.string.sell).toUpperCase() + " - " + json.getInt("sale_ad_count"));
                tabSale.setTag(1);
                tabLayout.addTab(tabSale);

                selectedTabTag = 1;

                JSONObject adType = new JSONObject().put("id", 1).put("name", getResources().getString(R.string.sell));
                adTypesArr.put(adType);
            }
            if (json.has("rent_ad_count") && !json.isNull("rent_ad_count") && json.getInt("rent_ad_count") > 0)
            {
                TabLayout.Tab tabRent = tabLayout.newTab().setText(getResources().getString(R.string.rent).toUpperCase() + " - " + json.getInt("rent_ad_count"));
                tabRent.setTag(2);
                tabLayout.addTab(tabRent);

                if (selectedTabTag <= 0) {
                    selectedTabTag = 2;
                }

                JSONObject adType = new JSONObject().put("id", 2).put("name", getResources().getString(R.string.rent));
                adTypesArr.put(adType);
            }

            // Registered after the tabs are added, so TabLayout's automatic selection of the first
            // tab fires no callback here; the first load is started explicitly at the end of this
            // method.
            tabLayout.addOnTabSelectedListener(this);

            curQueryOffset = 0;
            adArray = new ArrayList<>();
            adsListAdapter = new AdsListAdapter(this, adArray);
            adsListAdapter.setIsMyAds(false, app);
            adsListAdapter.setOnClick(this);

            StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);

            recyclerView = findViewById(R.id.recycle_view);
            // use this setting to improve performance if you know that changes
            // in content do not change the layout size of the RecyclerView
            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(layoutManager);
            SpacesItemDecoration decoration = new SpacesItemDecoration(getResources().getDimensionPixelSize(R.dimen.grid_item_space));
            recyclerView.addItemDecoration(decoration);

            recyclerView.setAdapter(adsListAdapter);
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy)
                {
                    // Only downward scrolls can trigger a page load, and only when no load is
                    // running and the last item is visible; the offset moves forward by one page
                    // of curQueryLimit before the request.
                    if(dy > 0) //check for scroll down
                    {
                        if (!isLoadingData) {
                            if (isLastItemDisplayingInStaggeredGridLayout(recyclerView))
                            {
                                isLoadingData = true;
                                curQueryOffset += curQueryLimit;

                                getAds();
                            }
                        }
                    }
                }


            });
            // Every plan except 5 gets a taller app bar (510 dp) and a toolbar pushed up by 100 dp
            // to fit the sort and filter row; for plan 5 the row and the fields it sets stay null.
            if (json.getInt("plan_id") != 5)
            {
                ViewGroup.LayoutParams params = appBarLayout.getLayoutParams();
                params.height = Utilities.dpToPx(context,510);
                appBarLayout.setLayoutParams(params);

                ViewGroup.MarginLayoutParams toolBarParams = (ViewGroup.MarginLayoutParams) toolbar.getLayoutParams();
                toolBarParams.setMargins(0,0,0,Utilities.dpToPx(context,100));
                toolbar.setLayoutParams(toolBarParams);

                filters_hsv = findViewById(R.id.filters_hsv);
                filters_hsv.setVisibility(View.VISIBLE);

                LinearLayout filter_lt = filters_hsv.findViewById(R.id.filter_lt);
                filter_sort_lt = filters_hsv.findViewById(R.id.filter_sort_lt);
                // The bottom sheet lists the sort options and reports the choice to
                // bottomSheetItemClicked; the tap is also logged as an analytics event carrying
                // the dealer slug.
                filter_sort_lt.setOnClickListener(v -> {

                    bottomSheetCustomFragment.show(getSupportFragmentManager(), bottomSheetCustomFragment.getTag());

                    try {
                        Bundle bundle = new Bundle();
                        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "dealer_details_page");
                        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, json.getString("slug"));
                        mFirebaseAnalytics.logEvent("open_dealer_search_sorting", bundle);
                    } catch (JSONException e) {
                    }
                });
                filter_txt = filter_lt.findViewById(R.id.filter_txt);

                // Every sort entry from the shared sort map goes into one JSON array; list
                // positions are the indexes later stored in sortObj.selectedIndex.
                final LinkedHashMap<String, JSONObject> mapData = app.getMapData("sort");
                final JSONArray sortArr = new JSONArray(mapData.values());

                sortObj = new ItemObj(getResources().getString(R.string.sort_on), getResources().getString(R.string.new_ads), 2, "sort", true, false, 0, 3);
                sortObj.isShowClearIcon = false;
                sortObj.dataStr = sortArr.toString();

                bottomSheetCustomFragment = new BottomSheetCustomFragment(sortObj, sortArr, this);
                bottomSheetCustomFragment.setCallback(this);

                // Opens the search screen with this dealer's current filter and sort index, marked
                // not to be saved as a search; its result comes back through onActivityResult.
                filter_lt.setOnClickListener(v -> {
                    Intent mIntent;
                    try {
                        mIntent = new Intent(this, SearchAdsActivity.class);
                        String sortIndex = "";

                        if (sortObj != null) {
                            // The selected sort position is appended after the serialized filter
                            // so the search screen can preselect the same sort.
                            sortIndex = "&sortIndex=" + sortObj.selectedIndex;
                        }

                        JSONObject condObj = new JSONObject();
                        condObj.put("value", dealer_id);
                        condObj.put("operator", "=");

                        // dealer, category_id and dealer_ad_types are added only for the search
                        // screen. getAds strips all three again because the dealer id is already
                        // in its URL path. category_id carries the current tab tag.
                        filterQueryMap.put("dealer", "\"dealer\":" + condObj);

                        condObj = new JSONObject();
                        // Stored as a number here, unlike the type_id value, which doTabSelection
                        // stores as a string.
                        condObj.put("value", selectedTabTag);
                        condObj.put("operator", "=");

                        filterQueryMap.put("category_id", "\"category_id\":" + condObj);
                        filterQueryMap.put("dealer_ad_types", "\"dealer_ad_types\":" + adTypesArr);

                        // The three search-only keys stay in the map until the next getAds call
                        // removes them.
                        String filterQueryStr = Utilities.convertHashMapToStr(filterQueryMap);

                        mIntent.putExtra("isSkipSearchSave", true);
                        mIntent.putExtra("filterQueryStr", filterQueryStr + sortIndex);

                        startActivityForResult(mIntent, 1);

                        Bundle bundle = new Bundle();
                        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "dealer_detail_page");
                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "filters_button");
                        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, json.getString("slug"));
                        mFirebaseAnalytics.logEvent("open_dealer_search_form", bundle);
                    } catch (JSONException e) {
                    }
                });
            }

            // Starts the first load for the preselected tab, since no tab callback fired while the
            // tabs were added.
            if (selectedTabTag > 0)
            {
                doTabSelection(selectedTabTag);
            }
        }
        catch(org.json.JSONException e)
        {
            Log.d("MyActivity", "JSONException e = " + e);
        }
    }

    /**
     * With no rating an owner gets no action; a guest is sent to login, and a logged-in non-owner
     * goes to the add-review screen. With a rating anyone opens the reviews list, which receives
     * the entity id and type as a JSON string.
     */
    private void openRatingsView(float rating, int entityTypeId, boolean isOwner)
    {
        if (rating == 0 && isOwner)
        {

        }
        else
        {
            try {
                Intent mIntent;
                if (rating == 0)
                {
                    if (!SharedData.isLoggedIn)
                    {
                        mIntent = new Intent(this, LoginActivity.class);
                        startActivity(mIntent);
                        return;
                    }

                    mIntent = new Intent(this, ReviewsAddActivity.class);
                    mIntent.putExtra("entity_id", dealer_id);
                    mIntent.putExtra("entity_type_id", entityTypeId);
                }
                else
                {
                    mIntent = new Intent(this, ReviewsActivity.class);
                    JSONObject entityObj = new JSONObject();

                    entityObj.put("entity_id", dealer_id);
                    entityObj.put("entity_type_id", entityTypeId);

                    mIntent.putExtra("data", entityObj.toString());
                }
                startActivity(mIntent);
            } catch (JSONException e) {
            }
        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Tags are always 1 or 2, set when the tabs are created, so the cast cannot meet a null
        // tag.
        selectedTabTag = (int) tab.getTag();

        doTabSelection(selectedTabTag);
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    /**
     * Replaces the type_id condition, resets paging to the first page, scrolls the grid to the top
     * and reloads; for tag 2 the fragment is "type_id":{"value":"2","operator":"="}.
     */
    private void doTabSelection(int selectedTabTag)
    {
        try {
            JSONObject condObj = new JSONObject();
            condObj.put("value", String.valueOf(selectedTabTag));
            condObj.put("operator", "=");

            filterQueryMap.put("type_id", "\"type_id\":" + condObj);
        } catch (JSONException e) {
        }

        curQueryOffset = 0;
        recyclerView.smoothScrollToPosition(0);
        getAds();
    }

    private void getAds()
    {
        isLoadingData = true;
        // Removes the keys that exist only for the search screen, since the dealer id is already
        // in the URL path.
        filterQueryMap.remove("dealer");
        filterQueryMap.remove("category_id");
        filterQueryMap.remove("dealer_ad_types");

        String filterParam = "";
        // Joins the fragments into one JSON object, e.g. the single entry for type_id gives
        // {"type_id":{"value":"2","operator":"="}}; an empty map sends an empty filter value.
        if (filterQueryMap.size() > 0)
        {
            Iterator iterator = filterQueryMap.entrySet().iterator();
            String queryStr = "{";
            while (iterator.hasNext())
            {
                Map.Entry mapElement = (Map.Entry) iterator.next();
                queryStr += mapElement.getValue();
                queryStr += ",";
            }
            // Drops the trailing comma left by the loop before the closing brace.
            queryStr =  queryStr.substring(0, queryStr.length() - 1);
            queryStr += "}";
            filterParam = queryStr;
        }

        // Captures the offset this request was made for, so the handlers can tell whether a newer
        // request has changed curQueryOffset since.
        final int requestOffset = curQueryOffset;
        ApiRestClient.get("/dealer/" + dealer_id + "/ads?filter=" + filterParam + "&offset=" + curQueryOffset + "&limit=" + curQueryLimit + "&orderby=" + curSortKey + "&sort=" + curSortOrder, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject ret) {

                try {
                    if(ret != null && ret.has("outcome") && ret.getString("outcome").equals("success")) {
                        JSONObject dataJSON = ret.getJSONObject("data");
                        int count = dataJSON.getInt("count");
                        // A count of zero empties the grid; any other count passes the page to
                        // buildAdList.
                        if (count == 0)
                        {
                            adArray.clear();
                            adsListAdapter.notifyDataSetChanged();
                        }
                        else
                        {
                            buildAdList(dataJSON);
                        }
                    } else if (requestOffset > 0 && curQueryOffset == requestOffset)
                        curQueryOffset = requestOffset - curQueryLimit;
                } catch (JSONException e) {
                }

                // Cleared after every JSON reply, including one that failed to parse.
                isLoadingData = false;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // The same rollback as for a non-success reply: a first-page request (offset 0) or
                // one already replaced by a newer request leaves the offset alone.
                if (requestOffset > 0 && curQueryOffset == requestOffset)
                    curQueryOffset = requestOffset - curQueryLimit;
                isLoadingData = false;
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (requestOffset > 0 && curQueryOffset == requestOffset)
                    curQueryOffset = requestOffset - curQueryLimit;
                isLoadingData = false;
            }
        });
    }

    /**
     * Replaces the list when the current offset is 0 and appends otherwise; the decision uses
     * curQueryOffset at the time the response arrives. Each ad object is passed through
     * AdModel.build before it is stored.
     */
    public void buildAdList(JSONObject dataJSON) {
        try
        {
            JSONArray data = new JSONArray(dataJSON.getString("list"));

            AdModel adModel = new AdModel(this, app);

            if (curQueryOffset == 0)
                adArray.clear();

            // The size before appending is where the inserted range starts: with 20 ads shown and
            // 20 new ones, items 20 to 39 are reported as inserted.
            int curListSize = adArray.size();

            for(int i = 0; i < data.length(); i ++) {
                JSONObject json = data.getJSONObject(i);
                json = adModel.build(json);
                adArray.add(json);
            }

            adsListAdapter.setData(adArray);
            if (curQueryOffset == 0)
            {
                adsListAdapter.notifyDataSetChanged();
            }
            else
            {
                adsListAdapter.notifyItemRangeInserted(curListSize, data.length());
            }
        }
        catch(org.json.JSONException e)
        {
            Log.d("MyActivity", "buildAdList() JSONException e = " + e);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_userseller, menu);

        // The complain entry is hidden on this screen.
        MenuItem item = menu.findItem(R.id.menu_item_complain);
        item.setVisible(false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == R.id.menu_item_copy) {

            // The copied link and the shared link are both formed from the site root followed by
            // the dealer slug.
            String textToCopy = "https://www.realty.example/" + dealer_slug;
            Utilities.copyToClipboard(this, textToCopy, getResources().getString(R.string.link_copied));
        }
        else if (itemId == R.id.menu_item_share)
        {
            String urlToShare = "https://www.realty.example/" + dealer_slug;
            Utilities.share(urlToShare, this, mFirebaseAnalytics);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(int position, Object item) {
        Intent mIntent;
        // Items in adArray are the JSON objects produced by buildAdList, so the cast holds for
        // them.
        JSONObject json = (JSONObject) item;

        mIntent = new Intent(this, AdDetailActivity.class);
        mIntent.putExtra("data", json.toString());
        // Uses the same request code as the search screen, and onActivityResult does not check the
        // code, so any OK result carrying data from the ad screen is handled the same way.
        startActivityForResult(mIntent, 1);
    }

    @Override
    public void bottomSheetItemClicked(ItemObj sortObj, int selectedIndex, JSONObject tagDic) {
        updateSortAndFilterButton(sortObj, selectedIndex, tagDic);
        if (bottomSheetCustomFragment.isAdded()) {
            bottomSheetCustomFragment.dismiss();
        }

        curQueryOffset = 0;
        getAds();
    }

    private void updateButtonLook(int id, String title, LinearLayout buttonLt)
    {
        // The button's tag is expected to hold at least two parts separated by "__"; the second
        // part is the name of the drawable used as its icon.
        String[] subStrings = buttonLt.getTag().toString().split("__");

        TextView buttonTitle = buttonLt.findViewWithTag("title");
        ImageView buttonImg  = buttonLt.findViewWithTag("icon");
        ImageView buttonDropDownImg  = buttonLt.findViewWithTag("dropdown");

        // Sort id 1 keeps the neutral look with the plain icon; any other choice gets the
        // highlighted look, where "_ico" in the icon name becomes "_filled_ico", e.g. "sort_ico"
        // becomes "sort_filled_ico".
        if (id == 1)
        {
            buttonLt.setBackground(getResources().getDrawable(R.drawable.rounded_bg_type_5));
            buttonTitle.setTextColor(getResources().getColor(R.color.dark_grey));
            buttonTitle.setText(title);
            int resID = getResources().getIdentifier("@drawable/" + subStrings[1], null, getPackageName());
            buttonImg.setBackground(getResources().getDrawable(resID));
            buttonDropDownImg.setBackground(getResources().getDrawable(R.drawable.down_ico));
        }
        else
        {
            buttonLt.setBackground(getResources().getDrawable(R.drawable.rounded_bg_type_1));
            buttonTitle.setTextColor(Color.WHITE);
            buttonTitle.setText(title);

            String iconName = subStrings[1];
            iconName = iconName.replace("_ico", "_filled_ico");

            int resID = getResources().getIdentifier("@drawable/" + iconName, null, getPackageName());
            buttonImg.setBackground(getResources().getDrawable(resID));
            buttonDropDownImg.setBackground(getResources().getDrawable(R.drawable.down_white_ico));
        }

        // Delayed 100 ms, then scrolls the filter row by the button's left offset to bring the
        // button into view.
        filters_hsv.postDelayed(() -> { filters_hsv.smoothScrollBy(buttonLt.getLeft(), 0); }, 100);
    }

    private void updateSortAndFilterButton(ItemObj sortObj, int selectedIndex, JSONObject tagDic)
    {
        try {
            // key and order are sent with every later ad request as orderby and sort.
            curSortKey = tagDic.getString("key");
            curSortOrder = tagDic.getString("order");

            String title;

            // Sort id 1 is labelled with the local "new ads" string; every other option uses its
            // own name from the sort entry.
            if (tagDic.getInt("id") == 1)
            {
                title = getResources().getString(R.string.new_ads);
            }
            else
            {
                title = tagDic.getString("name");
            }

            updateButtonLook(tagDic.getInt("id"), title, filter_sort_lt);

            // The selected index and the option's JSON are stored on the object passed in, which
            // then replaces the field.
            sortObj.selectedIndex = selectedIndex;
            sortObj.filterStr = tagDic.toString();
            this.sortObj = sortObj;
        } catch (JSONException ignored) {
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Cancelled results or results without data change nothing; otherwise paging restarts from
        // the first page.
        if (resultCode == Activity.RESULT_OK && intent != null) {
            try {
                curQueryOffset = 0;
                if (intent.hasExtra("filterQueryMap")) {
                    filterQueryMap = Utilities.convertJsonStrToHashMap(intent.getStringExtra("filterQueryMap"));
                }

                if (filters_hsv != null)
                {
                    // The sort index falls back to 0 when the search screen returns none, and the
                    // sort is rebuilt from the list stored in dataStr.
                    int sortSelectedIndex = intent.hasExtra("sortSelectedIndex") ? intent.getIntExtra("sortSelectedIndex", 0) : 0;
                    sortObj.selectedIndex = sortSelectedIndex;
                    final JSONArray sortArr = new JSONArray(sortObj.dataStr);

                    JSONObject tagDic = sortArr.getJSONObject(sortObj.selectedIndex);
                    updateSortAndFilterButton(sortObj, sortObj.selectedIndex, tagDic);

                    // The badge counts only user-chosen filters: keys in the exception list are
                    // subtracted, so a map with type_id, price, rooms and currency gives 4 - 2 =
                    // 2.
                    int size = filterQueryMap.size();

                    String[] exceptionArr = new String[]{"currency", "service_category_id", "category_id", "dealer", "dealer_ad_types", "type_id"};

                    for (Map.Entry<String, String> entry : filterQueryMap.entrySet())
                    {
                        for (int i = 0; i < exceptionArr.length; i++) {
                            if (exceptionArr[i].equals(entry.getKey())) {
                                size--;
                            }
                        }
                    }

                    String filterObj = filterQueryMap.get("type_id");
                    if (filterObj != null) {
                        JSONObject j = new JSONObject("{" + filterObj + "}");

                        Utilities.isJsonObj(j.getString("type_id"));
                    }

                    // A zero or negative count clears and hides the badge.
                    if (size > 0)
                    {
                        filter_txt.setText(String.valueOf(size));
                        filter_txt.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        filter_txt.setText("");
                        filter_txt.setVisibility(View.GONE);
                    }
                }
                // The returned type decides what reloads; without a type_id entry the sale type 1
                // is assumed.
                String filterObj = filterQueryMap.get("type_id");

                int typeId = 1;

                if (filterObj != null) {
                    JSONObject j = new JSONObject("{" + filterObj + "}");

                    JSONObject condObj = j.getJSONObject("type_id");
                    // getInt also accepts the string form that doTabSelection writes, so "2" reads
                    // as 2.
                    typeId = condObj.getInt("value");
                }

                // When the type matches the current tab, the list reloads in place; otherwise
                // selecting the matching tab fires onTabSelected, which reloads. If no tab has
                // that type, nothing is reloaded.
                if (selectedTabTag == typeId) {
                    curQueryOffset = 0;
                    getAds();
                }
                else
                {
                    for (int i=0; i<tabLayout.getTabCount(); i++)
                    {
                        if (Integer.valueOf(tabLayout.getTabAt(i).getTag().toString()) == typeId)
                            tabLayout.getTabAt(i).select();
                    }
                }
            } catch (JSONException e) {
                Log.d("MyActivity", "JSONException e = " + e);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports this screen to analytics under the name from the buildings string each time it
        // resumes.
        mFirebaseAnalytics.setCurrentScreen(this, getResources().getString(R.string.buildings), null);
    }
}
