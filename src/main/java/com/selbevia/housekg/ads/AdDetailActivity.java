/*
 * Shows one property listing in full and offers the actions its viewer or its owner can take on
 * it. The listing arrives either as a JSON string in the "data" extra, or as an id or slug that
 * triggers an API fetch whose result goes through AdModel.build. In every case
 * buildAdDetailActivity fills the slider, prices, property rows, contacts, map, average-price
 * block, native banner, status buttons and similar-ads grid from the JSON it keeps in adObject. A
 * second response, from getAd, getAdBySlug or incrementVisitor, goes to buildExtraDataAdDetails,
 * which fills the seller row, dealer rating and comment count. Owner actions are added to
 * editAdActionList as each show*Btn method runs, so the action dialog and onPositiveClick index
 * the same list. Results from child screens return through onActivityResult, which may rebuild the
 * page, and onBackPressed passes a doRefresh or is_favorite result back to the caller.
 */
package com.selbevia.housekg.ads;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ShareActionProvider;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.view.LayoutInflaterCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.Tricks.ViewPagerEx;
import com.selbevia.housekg.R;
import com.selbevia.housekg.base.RootActivity;
import com.selbevia.housekg.helpers.AlertDialogRadio;
import com.selbevia.housekg.network.ApiRestClient;
import com.selbevia.housekg.helpers.bottomsheet.BottomSheetContactFragment;
import com.selbevia.housekg.helpers.bottomsheet.BottomSheetCustomFragment;
import com.selbevia.housekg.helpers.CustomProgressDialog;
import com.selbevia.housekg.helpers.sliders.CustomSliderView;
import com.selbevia.housekg.helpers.FullScreenView;
import com.selbevia.housekg.common.SharedData;
import com.selbevia.housekg.common.Utilities;
import com.selbevia.housekg.helpers.youtube.YoutubePlayerActivity;
import com.selbevia.housekg.helpers.SpacesItemDecoration;
import com.selbevia.housekg.helpers.WebViewTouchClickListener;
import com.selbevia.housekg.login.LoginActivity;
import com.selbevia.housekg.chat.ChatActivity;
import com.selbevia.housekg.comments.CommentsAdActivity;
import com.selbevia.housekg.company.CompanyDetailActivity;
import com.selbevia.housekg.complain.ComplainAdActivity;
import com.selbevia.housekg.pages.BuyProductActivity;
import com.selbevia.housekg.pages.MapSelectActivity;
import com.selbevia.housekg.pages.PriceStatsActivity;
import com.selbevia.housekg.pages.TermsActivity;
import com.selbevia.housekg.pages.WriteToModeratorActivity;
import com.selbevia.housekg.realtycheck.RealEstateCheckActivity;
import com.selbevia.housekg.reviews.ReviewsActivity;
import com.selbevia.housekg.reviews.ReviewsAddActivity;
import com.selbevia.housekg.search.SearchAdsActivity;
import com.selbevia.housekg.models.AdModel;
import com.selbevia.housekg.models.ItemObj;
import com.selbevia.housekg.models.BasicMapView;
import com.google.android.gms.common.util.ArrayUtils;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.koushikdutta.ion.Ion;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.context.IconicsLayoutInflater;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.nativeads.NativeAd;
import com.yandex.mobile.ads.nativeads.NativeAdException;
import com.yandex.mobile.ads.nativeads.NativeAdLoadListener;
import com.yandex.mobile.ads.nativeads.NativeAdLoader;
import com.yandex.mobile.ads.nativeads.NativeAdRequestConfiguration;
import com.yandex.mobile.ads.nativeads.NativeAdView;
import com.yandex.mobile.ads.nativeads.NativeAdViewBinder;

import cz.msebera.android.httpclient.Header;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Because it implements the slider click and page-change callbacks, the radio-dialog positive
 * click, both bottom-sheet callbacks, the similar-ads item click and overrides such as
 * doPlayVideo, doLastAdBanner and sendAdLastViewedEvent, each of those components calls back into
 * this one activity, and they all share its fields.
 */
public class AdDetailActivity extends RootActivity implements BaseSliderView.OnSliderClickListener, ViewPagerEx.OnPageChangeListener, AlertDialogRadio.AlertPositiveListener, BottomSheetContactFragment.CallbackClass, FullScreenView.AdapterCallback, AdsListAdapter.OnItemClicked, BottomSheetCustomFragment.CallbackClass {

    /**
     * Contact-options sheet for one phone number; the listeners wired in bottomSheetDone dismiss
     * it through this field, so it must be assigned before the sheet shows.
     */
    private BottomSheetContactFragment bottomSheetFragment;
	/**
	 * Reused both for the phone chooser and for the deactivate-reason list; bottomSheetItemClicked
	 * dismisses whichever was shown last and uses the ItemObj key to tell the two apart.
	 */
	private BottomSheetCustomFragment bottomSheetChoosePhone;
	/**
	 * The built listing JSON that nearly every method reads. It is replaced by
	 * buildAdDetailActivity and updateAdPaidDates, and onActivityResult changes its status locally
	 * to 1 after an activation purchase.
	 */
	private JSONObject adObject;
	private CustomProgressDialog progressDialog;
	/**
	 * Set in onCreate and again in onResume to the instance in front. A similar-ad tap starts another AdDetailActivity, so
	 * with stacked screens this points at the top one, not necessarily the instance whose handler
	 * is running.
	 */
	public static Activity activity;
	private boolean is_favorite;
    private SliderLayout mDemoSlider;
	/**
	 * Normalized copy of the ad's phones: each entry is {id: index, name: number with a leading
	 * "+"}, the shape the phone-chooser sheet lists and returns in its extra.
	 */
	private JSONArray phones;
	/**
	 * Empty request parameters sent with the add-favourite POST.
	 */
	private RequestParams postParams;
	/**
	 * user_id and loggedin_dealer_id stay 0 while logged out, so owner checks against the ad's
	 * user_id fail. curSliderPosition follows onPageSelected and is what onSliderClick uses to
	 * decide what a tap does.
	 */
	private int user_id, ad_user_id, ad_id, dealer_id, loggedin_dealer_id, curSliderPosition;
	/**
	 * phoneNumber is the number last chosen. The sheet listeners and onRequestPermissionsResult
	 * read it at click time, so it must be set before the contact sheet is shown.
	 */
	private String title, phoneNumber;
    private RelativeLayout content_ad_detail_layout;
    private LinearLayout contactHolder_row, seller_layout;
    private TextView current_img_slide_txt;
    /**
     * Array of {medium, big} entries behind the slides. It may have a banner entry appended at the
     * end and a video thumbnail placed at position 1, so its length can be larger than
     * lengthOfImages.
     */
    private JSONArray images;
    /**
     * isFavoriteAction makes onBackPressed return is_favorite. hasYandexBanner means a blank
     * native-ad slide sits after the image slides. isLastAdCall makes onCall dial the banner's
     * phone instead of the seller's.
     */
    private boolean isFavoriteAction, hasYandexBanner, isLastAdCall;
    private Button comments_btn, complain_btn;
    /**
     * Denominator of the "n/N" counter. It counts photos plus the video thumbnail, but not the
     * banner or the native slide. For example, 3 photos, a video and a banner give images.length()
     * 5 but lengthOfImages 4.
     */
    private int lengthOfImages;
    private SharedData app;
    /**
     * isEditSuccess comes from the edit screen's result, isAutoPush from the launch intent, and
     * isRestoredSuccess is set after a product purchase result; onBackPressed checks the first and
     * last of these.
     */
    private boolean isEditSuccess = false, isAutoPush, isRestoredSuccess;
    /**
     * Assigned in showPaidServicesBadge, which every build calls before the user can swipe, so
     * onPageSelected can hide it on the native slide.
     */
    private LinearLayout urgent_ad_badge_layout;
    /**
     * Any value other than 1, 2 or 3 makes the comments button do nothing. Only 2 makes
     * buildExtraDataAdDetails skip counting comments.
     */
    private int comment_allowed = 1; // 1, 3 - comments open, 2 - disabled by author. Default - 1
    private MenuItem favoriteMenuItem;
    /**
     * Rebuilt empty on every build and filled in the order the show*Btn methods run.
     * AlertDialogRadio receives its toString and returns an index into it, so the list must not
     * change while that dialog is open.
     */
    private ArrayList<JSONObject> editAdActionList;
    /**
     * numOfComments counts top-level comments plus their children. comment_id is passed to the
     * comments screen unchanged.
     */
    private int numOfComments, comment_id;
    public String ad_slug;
    /**
     * Reset to "" on each build and set only when both video_url and video_thumbnail are
     * non-empty. A non-empty value means slide 1, or the only slide when there are no photos, is
     * the video.
     */
    private String video_url = ""; // youtube url if exists
    /**
     * Stays null until onCreateOptionsMenu runs. showEditLayout returns early while it is null,
     * which is why both the build and onCreateOptionsMenu call it; whichever of them runs last
     * takes effect.
     */
    private Menu menu = null;
    /**
     * Overwritten by each product in buildPaidServicesActions and by openProduct; readers use it
     * right after it is set.
     */
    private String productName; // selected product name
    private int type_id;
    /**
     * Base URL that already holds the filter; getSimilarAds appends offset, limit and timestamp on
     * each request.
     */
    private String similarAdsUrl;
    private RecyclerView similarAdsRecycleview;
    private List<Object> similarAdsArray;
    private AdsListAdapter similarAdsAdapter;
    /**
     * The offset grows by the limit at each scroll to the end, for example 0, 10, 20. The
     * timestamp returned by the server is sent back on later pages.
     */
    private int similarAdsCurQueryOffset, similarAdsCurQueryLimit, similarAdsTimestamp;
    /**
     * Keeps repeated scroll events from starting a second page request while one is in flight;
     * each failure handler and the JSON-object success handler clear it.
     */
    private boolean isLoadingSimilarAds = false;
    private NestedScrollView nestedScrollView;
	private ShareActionProvider mShareActionProvider;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		// Must run before super.onCreate: AppCompat installs its own inflater factory there, and a
		// LayoutInflater accepts only one factory. Wrapping getDelegate lets Iconics handle icons
		// while AppCompat's view substitution keeps working.
		LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
        super.onCreate(savedInstanceState);
        setContentViewWithBackButton(R.layout.content_ad_detail);

        // Root of the detail content. It is hidden while a fetch by id or slug runs, so a
        // half-filled page is never shown.
        content_ad_detail_layout = findViewById(R.id.content_ad_detail_item_layout);
        // force title to hide
        setTitle("");

        // The launch extras are checked in the order ad_id, ad_slug, data, and the first one
        // present decides how the page loads. The isAutoPush, comment_id and product_id extras are
        // read separately.
        final Intent intent = getIntent();
        isAutoPush = intent.getBooleanExtra("isAutoPush", false);
        // Set before any fetch starts, so the response handlers that use the static activity field
        // get this instance.
        activity = this;
        app = (SharedData) getApplication();
        app.refreshIfNeeded();
        
        // Created once and reused by every add-favourite request.
        postParams = new RequestParams();

        is_favorite = false;
        progressDialog = new CustomProgressDialog(this, R.style.CustomProgressDialogTheme);
        // Kept only as a fallback: buildAdDetailActivity replaces it when the listing JSON carries
        // its own comment_id.
        if (intent.hasExtra("comment_id")) {
            comment_id = intent.getIntExtra("comment_id", 0);
        }
        if (intent.hasExtra("ad_id")) {
            // Each of getAd's four response handlers makes the layout visible again, whether the
            // request succeeded or failed, so it never stays hidden after a response.
            content_ad_detail_layout.setVisibility(View.INVISIBLE);
            getAd(intent.getIntExtra("ad_id", 0));
        } else if(intent.hasExtra("ad_slug")) {
            content_ad_detail_layout.setVisibility(View.INVISIBLE);
            getAdBySlug(intent.getStringExtra("ad_slug"));
        } else if (intent.hasExtra("data")) {
		    // The data path builds at once from the given string. incrementVisitor("") then
		    // requests the ad again without no_counter, and its response fills the seller and
		    // comment details.
		    buildAdDetailActivity(intent.getStringExtra("data"));
		    incrementVisitor("");
        }
    }

    /**
     * Stores the id, fetches the ad with no_counter=1, runs the payload through AdModel.build for
     * the page, and passes the raw server data to buildExtraDataAdDetails. A JSONException is
     * swallowed and the layout is shown anyway, with whatever had been filled by then.
     */
    private void getAd(int ad_id) {
        this.ad_id = ad_id;
        ApiRestClient.get("/ads/" + this.ad_id + "?no_counter=1", null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if(response!=null && response.has("outcome") && response.getString("outcome").equals("success")) {
                        JSONObject dataObject = response.getJSONObject("data");
                        AdModel adModel = new AdModel(activity, app);
                        JSONObject itemObject = adModel.build(dataObject);
                        // buildAdDetailActivity takes a string, so the built item is serialized
                        // here and parsed again into a separate adObject.
                        buildAdDetailActivity(itemObject.toString());
                        // Uses the raw server object rather than the built item, because the
                        // seller fields it reads come straight from the API payload.
                        buildExtraDataAdDetails(dataObject);
                    }
                } catch (JSONException e) {}
                content_ad_detail_layout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray timeline) {
                content_ad_detail_layout.setVisibility(View.VISIBLE);
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {content_ad_detail_layout.setVisibility(View.VISIBLE);}
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {content_ad_detail_layout.setVisibility(View.VISIBLE);}
        });
    }

    /**
     * Unlike getAd, this requires "data" to be an object with an id, and it allows access only to
     * the ad's owner or when the status is 1. A missing ad or a non-success outcome shows "not
     * found" and finishes the screen.
     */
    private void getAdBySlug(String ad_slug) {
        ApiRestClient.get("/ads/slug/" + ad_slug + "?no_counter=1", null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if(response!=null && response.has("outcome") && response.getString("outcome").equals("success") && Utilities.isJsonObj(response.getString("data")) && response.getJSONObject("data").has("id")) {
                        JSONObject dataObject = response.getJSONObject("data");
                        // user_id has to be filled here because buildAdDetailActivity sets it only
                        // later. A logged-out viewer keeps 0, so the owner test below fails for
                        // them.
                        if (SharedData.isLoggedIn) {
                            JSONObject userObject = app.getUserObject();
                            user_id = userObject.getInt("id");
                        }
                        // check if ad belong to user, or ad is published - only in these cases we allow access
                        if (dataObject.getInt("user_id") == user_id || checkAdStatus(dataObject.getInt("status"))) {
                            AdModel adModel = new AdModel(activity, app);
                            JSONObject itemObject = adModel.build(dataObject);
                            buildAdDetailActivity(itemObject.toString());
                            buildExtraDataAdDetails(dataObject);
                        }
                    } else {
                        Utilities.showToastMsg(activity,getResources().getString(R.string.ad_not_found));
                        activity.finish();
                    }
                } catch (JSONException e) {}
                // Runs even after finish() above; the layout is made visible on a screen that is
                // closing.
                content_ad_detail_layout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray timeline) {
                content_ad_detail_layout.setVisibility(View.VISIBLE);
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {content_ad_detail_layout.setVisibility(View.VISIBLE);}
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {content_ad_detail_layout.setVisibility(View.VISIBLE);}
        });
    }

    /**
     * Returns true only for status 1. Any other status leaves the screen through onBackPressed,
     * which may still set a refresh result, and then shows "not found". For example, a non-owner
     * opening a status 5 slug goes back, sees the toast and gets false.
     */
    private boolean checkAdStatus(int status) {
        if (status == 1) return true;
        onBackPressed();
        Utilities.showToastMsg(this,getResources().getString(R.string.ad_not_found));
        return false;
    }

    /**
     * Builds the whole page from one listing JSON string and is called again after an edit result.
     * Lists are cleared before they are refilled (slides, property rows, contact rows, action
     * list), so a rebuild does not duplicate entries. Any JSONException stops the build where it
     * happens and is only logged, and the views not yet reached keep their earlier content.
     */
    private void buildAdDetailActivity(String data) {
        if (data == null) return;
	    View view = null;
        try {
            adObject = new JSONObject(data);
            // A "banner" of "false" means no banner: drop it, so every banner check below sees none.
            if (adObject.has("banner") && adObject.getString("banner").equals("false")) adObject.remove("banner");
            // Reset here because the show*Btn calls in the status branch below append to it.
            editAdActionList = new ArrayList<>();
            isRestoredSuccess = false;
            ad_id = adObject.getInt("ad_id");
            dealer_id = adObject.getInt("dealer_id");
            // A comment_id in the listing wins; otherwise the one from the launch intent is kept.
            comment_id = adObject.has("comment_id") ? adObject.getInt("comment_id") : comment_id;
            ad_user_id = adObject.getInt("user_id");
	        ad_slug = adObject.getString("slug");
            video_url = "";
            hasYandexBanner = false;

            JSONArray phonesTmp = (JSONArray) adObject.get("phones");
            phones = new JSONArray();
            // Adds a "+" only when it is missing, so "+12345" stays as it is and "12345" becomes
            // "+12345". The loop index becomes the entry's id.
            for (int i = 0; i < phonesTmp.length(); i++) {
                String phoneNumber = (phonesTmp.getString(i).substring(0,1).equals("+")) ? phonesTmp.getString(i) : "+" + phonesTmp.getString(i);
                JSONObject phoneObj = new JSONObject().put("id", i).put("name", phoneNumber);
                phones.put(phoneObj);
            }
            images = new JSONArray(adObject.getString("images"));
            mDemoSlider = findViewById(R.id.image_slider);
	        // Clears the slides from any earlier build before the new slides are added.
	        mDemoSlider.removeAllSliders();

	        nestedScrollView = findViewById(R.id.nested_scrollview);
	        // A rebuilt page, for example after an edit, starts again at the top.
	        nestedScrollView.smoothScrollTo(0 , 0);

            LinearLayout photo_counter_layout = findViewById(R.id.photo_counter_layout);
            lengthOfImages = images.length();
            // Set ad images slider data
            if (lengthOfImages > 0) {
                photo_counter_layout.setVisibility(View.VISIBLE);

                // The banner's image goes at the end of images. onSliderClick and onPageSelected
                // therefore treat the last index as the banner whenever adObject has one.
                if (adObject.has("banner")) {
                    JSONObject banner = (JSONObject) adObject.get("banner");
                    JSONObject image = new JSONObject();
                    image.put("medium", banner.getString("image_url"));
                    image.put("big", banner.getString("image_url"));
                    images.put(image);
                }
                // add youtube video thumbnail as second element
                if (!adObject.isNull("video_url") && !adObject.isNull("video_thumbnail") && adObject.getString("video_url").length() > 0 && adObject.getString("video_thumbnail").length() > 0) {
                    JSONObject image = new JSONObject();
                    image.put("medium", adObject.getString("video_thumbnail"));
                    image.put("big", adObject.getString("video_thumbnail"));
                    images = Utilities.addToJsonArrayPos(1, image, images);
                    lengthOfImages++;
                    video_url = adObject.getString("video_url");
                }

	            // Each entry becomes a click-enabled slide. The video flag is set only for index 1
	            // and only when a video was found above.
	            for (int i = 0; i < images.length(); i++) {
		            JSONObject image = (JSONObject)images.get(i);
		            CustomSliderView customSliderView;
                    boolean isVideo = false;
                    if (video_url.length() > 0 && i == 1) {
                        isVideo = true;
                    }
                    customSliderView = new CustomSliderView(this, isVideo, false);
                    customSliderView
                        .image(image.getString("medium"))
                        .setScaleType(BaseSliderView.ScaleType.CenterCrop)
                        .setOnSliderClickListener(this);
                    mDemoSlider.addSlider(customSliderView);
	            }

                // yandex banner set only if there is no other ads which are paid
                if (
                    (!adObject.has("banner") || (adObject.has("banner") && adObject.getString("banner").equals("false"))) &&
                        (adObject.isNull("is_urgent") || (!adObject.isNull("is_urgent") && adObject.getInt("is_urgent") == 0)) &&
                        (adObject.isNull("is_autoup") || (!adObject.isNull("is_autoup") && adObject.getInt("is_autoup") == 0)) &&
                        (adObject.isNull("is_vip") || (!adObject.isNull("is_vip") && adObject.getInt("is_vip") == 0)) &&
                        (adObject.isNull("is_premium") || (!adObject.isNull("is_premium") && adObject.getInt("is_premium") == 0)) &&
                        dealer_id == 0
                    ||
                    (dealer_id > 0 && adObject.getInt("dealer_plan_id") == 5)
                ) {
                    hasYandexBanner = true;
                    CustomSliderView customSliderView;
                    // Added after every image slide, so its position equals images.length(), which
                    // onPageSelected tests.
                    customSliderView = new CustomSliderView(activity, false, true);
                    mDemoSlider.addSlider(customSliderView);
                 }

                mDemoSlider.setPresetTransformer(SliderLayout.Transformer.ZoomOutSlide);
                mDemoSlider.setDuration(8000); // 8sec
		        mDemoSlider.addOnPageChangeListener(this);
                // Auto-cycling is stopped right after setup, so slides change only when the user
                // swipes.
                mDemoSlider.stopAutoCycle();
                curSliderPosition = 0;
                // counters
                current_img_slide_txt = findViewById(R.id.current_img_slide_txt);
                // The counter starts at "1/N" with N = lengthOfImages. The banner and native
                // slides are not counted; onPageSelected replaces the counter text on them.
                current_img_slide_txt.setText(String.valueOf(curSliderPosition + 1) + "/" +  lengthOfImages);
            } else {
                // With no photos there is no counter, and neither a banner nor a native slide is
                // added. The slider holds one slide: the video or a placeholder.
                photo_counter_layout.setVisibility(View.GONE);

                if (!adObject.isNull("video_url") && !adObject.isNull("video_thumbnail") && adObject.getString("video_url").length() > 0 && adObject.getString("video_thumbnail").length() > 0) {
                    JSONObject image = new JSONObject();
                    image.put("medium", adObject.getString("video_thumbnail"));
                    image.put("big", adObject.getString("video_thumbnail"));
                    // Here the video becomes the only entry, at index 0. onSliderClick and
                    // onPageSelected spot this case through images.length() == 1.
                    images.put(image);
                    lengthOfImages++;
                    video_url = adObject.getString("video_url");

                    CustomSliderView customSliderView;
                    customSliderView = new CustomSliderView(this, true, false);
                    customSliderView
                        .image(image.getString("medium"))
                        .setScaleType(BaseSliderView.ScaleType.CenterCrop)
                        .setOnSliderClickListener(this);
                    mDemoSlider.addSlider(customSliderView);
                } else {
                    // Set placeholder image
                    int placeholder = Utilities.isNightMode() ? R.drawable.no_image_dark : R.drawable.no_image;
	                CustomSliderView customSliderView;
	                customSliderView = new CustomSliderView(this, false, false);
	                customSliderView
                        .image(placeholder)
                        .setScaleType(BaseSliderView.ScaleType.CenterCrop);
                    mDemoSlider.addSlider(customSliderView);
                }
                mDemoSlider.stopAutoCycle();
                mDemoSlider.setClickable(false);
                mDemoSlider.setEnabled(false);
            }

            TextView seller_txt   = findViewById(R.id.seller_txt);
            seller_layout   = findViewById(R.id.seller_layout);
            seller_layout.setVisibility(View.VISIBLE);
            String seller_name = "";
            String drawableName = "";
            // Dealers always use background 4. Private sellers use owner_type_id, or 1 when it is
            // null. An id with no rounded_bg_type_<n> drawable shows the first type's.
            if (adObject.getInt("dealer_id") > 0) {
                seller_name = adObject.getString("dealer_name");
                drawableName = "@drawable/rounded_bg_type_" + 4;
            } else {
                seller_name = adObject.getString("owner_type");
                int ownerId = adObject.isNull("owner_type_id") ? 1 : adObject.getInt("owner_type_id");
                drawableName = "@drawable/rounded_bg_type_" + ownerId;
            }
                // The same badge holds the dealer name or the owner type; only the colour drawable
                // differs.
                seller_txt.setText(seller_name);
                //  show seller background color according owner type
                Resources resources = this.getResources();
                int drawableId = resources.getIdentifier(drawableName, null, this.getPackageName());
                final Drawable drawable = resources.getDrawable(drawableId != 0 ? drawableId : R.drawable.rounded_bg_type_1);
                seller_layout.setBackground(drawable);
                 // Only dealer ads navigate on tap; for a private seller the click does nothing.
                 seller_layout.setOnClickListener(new View.OnClickListener() {
                     public void onClick(View view) {
                         if (dealer_id > 0) {
                             Intent intent = new Intent(AdDetailActivity.this, CompanyDetailActivity.class);
                             intent.putExtra("dealer_id", dealer_id);
                             startActivity(intent);
                         }
                     }
                 });

            // check if Ad is already favorite
            if(SharedData.isLoggedIn) {
                // The server's is_favourite flag is used only for logged-in users; logged-out
                // users always start with false here. A user object without a "dealer" key gives
                // loggedin_dealer_id 0.
                is_favorite = (adObject.getInt("is_favourite") == 1);
                JSONObject userObject = app.getUserObject();
                user_id = userObject.getInt("id");
                loggedin_dealer_id = userObject.has("dealer") ? userObject.getJSONObject("dealer").getInt("id") : 0;
            } else {
                is_favorite = false;
            }

            // Set ad basic info
            title = adObject.getString("title");
            TextView title_txt   = findViewById(R.id.title_txt);
            title_txt.setText(title);
            // The listing title now replaces the empty title forced in onCreate.
            setTitle(title);
            TextView counter_txt   = findViewById(R.id.counter_txt);
            counter_txt.setText(adObject.getString("counter"));

            // Set paid services badges
            showPaidServicesBadge(0);
            TextView price_default_txt = findViewById(R.id.price_default_txt);
            price_default_txt.setText(adObject.getString("price_default"));
            TextView price_other_txt   = findViewById(R.id.price_other_txt);
            price_other_txt.setText(adObject.getString("price_other"));
            TextView price_default_m2_txt   = findViewById(R.id.price_default_m2_txt);
            price_default_m2_txt.setText(adObject.getString("price_default_m2"));
            TextView price_other_m2_txt   = findViewById(R.id.price_other_m2_txt);
            price_other_m2_txt.setText(adObject.getString("price_other_m2"));

            // The building is looked up in the app's cached "buildings" map by its id as a string.
            // The name label and the logo both open the same builder page with the same id, name
            // and endpoint.
            if (adObject.has("building_id") && !adObject.isNull("building_id")) {
                final int building_id = adObject.getInt("building_id");
                final JSONObject buildingObj = (JSONObject)app.getMapData("buildings").get(String.valueOf(building_id));
                TextView building_txt = findViewById(R.id.building_txt);
                building_txt.setText(buildingObj.getString("name"));
                building_txt.setVisibility(View.VISIBLE);
                building_txt.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        try {
                            JSONObject selectedBuilding = new JSONObject();
                            selectedBuilding.put("id", building_id);
                            selectedBuilding.put("name", app.parseProperty("buildings", building_id));
                            selectedBuilding.put("endpoint", "jilie-kompleksy");
                            Utilities.openBuildersDetailPage(AdDetailActivity.this, selectedBuilding);
                        } catch (JSONException e) {}
                    }
                });

                LinearLayout rating_lt = findViewById(R.id.rating_layout);
                rating_lt.setVisibility(View.VISIBLE);
                // Payload for the shared rating widget, built from the cached building's rating
                // and review count; entity type 3 is passed through unchanged.
                JSONObject object = new JSONObject();
                object.put("id", building_id);
                object.put("rating", buildingObj.get("rating"));
                object.put("review_count", buildingObj.get("reviews"));
                object.put("entity_type_id", 3);
                object.put("leave_text_string", getResources().getString(R.string.leave_review_on_jk));
                Utilities.ratingHelper(rating_lt, object,"details", this);

                // The logo is loaded only when the building's image string is non-empty;
                // placeholder and error both use no_image.
                if (!buildingObj.getString("image").isEmpty()) {
                    ImageView buildingLogo_img = findViewById(R.id.buildingLogo_img);
                    buildingLogo_img.setVisibility(View.VISIBLE);
                    Ion.with(buildingLogo_img)
                        .placeholder(R.drawable.no_image)
                        .error(R.drawable.no_image)
                        .load(buildingObj.getString("image"));
                    buildingLogo_img.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            try {
                                JSONObject selectedBuilding = new JSONObject();
                                selectedBuilding.put("id", building_id);
                                selectedBuilding.put("name", app.parseProperty("buildings", building_id));
                                selectedBuilding.put("endpoint", "jilie-kompleksy");
                                Utilities.openBuildersDetailPage(AdDetailActivity.this, selectedBuilding);
                            } catch (JSONException e) {}
                        }
                    });
                }
            }

            TextView location_txt   = findViewById(R.id.location_txt);
            location_txt.setText(adObject.getString("location"));

            TextView created_txt   = findViewById(R.id.created_txt);
            created_txt.setText(getResources().getString(R.string.added) + " " +  adObject.getString("created_at_human"));

            // The upped row appears only when the two human-readable date strings differ; it
            // compares text, not times.
            if (!adObject.getString("created_at_human").equals(adObject.getString("upped_at_human"))) {
	            LinearLayout upped_at_layout = findViewById(R.id.upped_at_layout);
                upped_at_layout.setVisibility(View.VISIBLE);
                TextView upped_txt   = upped_at_layout.findViewById(R.id.upped_txt);
                upped_txt.setText(getResources().getString(R.string.upped) + " " +  adObject.getString("upped_at_human"));
            }

      	    ImageView upped_icon   = findViewById(R.id.upped_at_icon);
            if (adObject.getString("upped_at_icon").equals("1")) {
                upped_icon.setVisibility(View.VISIBLE);
            } else {
                upped_icon.setVisibility(View.GONE);
            }


            WebView mapView = findViewById(R.id.mapView);
	        String activeMap = Utilities.getActiveMap(app.mapData, adObject);

            // The map helper gets "lat,lng,16" as one string, for example "42.8,74.6,16", with 16
            // passed as its third element.
            String latlng = adObject.getString("latitude") + "," + adObject.getString("longitude") + ",16";
            BasicMapView mapObjModel = new BasicMapView(mapView, latlng, this, 2, activeMap, false);

            JSONObject mapDataObj = new JSONObject();
            mapDataObj.put("latitude",  adObject.get("latitude"));
            mapDataObj.put("longitude",  adObject.get("longitude"));

            // Carries the coordinates as a JSON string in dataStr, plus the map model, to
            // MapSelectActivity. Its result comes back through onActivityResult with request code
            // 1.
            final ItemObj mapObj = new ItemObj(getResources().getString(R.string.place_coord_on_map), "", 10, "map", true, true,
                1, 2);
            mapObj.dataStr = mapDataObj.toString();
            mapObj.obj = mapObjModel;

	        // The WebView's touch listener opens the map picker only when the callback reports
	        // isClicked.
	        mapView.setOnTouchListener(new WebViewTouchClickListener(AdDetailActivity.this, new WebViewTouchClickListener.TouchClickCallBack() {
		        @Override
		        public void isClicked() {
			        Intent intent = new Intent(AdDetailActivity.this, MapSelectActivity.class);
			        intent.putExtra("itemObj", mapObj);
			        intent.putExtra("isHiddenMenu", true);
			        intent.putExtra("activeMapProvider", activeMap);
			        startActivityForResult(intent, 1);
		        }
	        }));

            // The array order is the order the property rows appear in. Each name is both a key in
            // adObject and the name of a string resource: getIdentifier returns 0 for a missing
            // resource, and getString(0) would throw, so every name here needs a matching string.
            String[] itemsToGetProperty = {"rental_term", "rooms", "room_location", "parking_type", "room_option", "serie", "building", "floor_full", "floors", "square_full", "land_square", "land_location",
                    "land_amenities", "land_options", "condition", "heating", "phone_info", "internet", "toilet", "canalization", "water", "electricity",
                    "gas", "balcony", "door", "parking", "furniture", "irrigation", "flooring", "ceiling_height", "safety",
                    "options", "document", "flat_options", "installment", "mortgage", "exchange"};
            LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout general_info_list = findViewById(R.id.general_info_list);
            // Clears the rows from any earlier build.
            general_info_list.removeAllViews();
            for (int i = 0; i < itemsToGetProperty.length; i++) {
                String fieldName = itemsToGetProperty[i];
                // Skips keys that are absent, empty, or JSON null. org.json's NULL equals null,
                // and getString on it returns the non-empty text "null", so the empty check alone
                // would not catch it.
                if (adObject.has(fieldName) && !adObject.getString(fieldName).isEmpty() && !adObject.get(fieldName).equals(null)) {
                    int id = getResources().getIdentifier(fieldName, "string", getPackageName());
                    String translatedFieldName = getResources().getString(id);
                    String fieldValue = "";
                    // These fields hold a JSON array of ids as a string. Each id is looked up in
                    // the app's map data, its name has quotes removed and is lowercased, and
                    // unknown ids are skipped. The names are joined with ", " and the trailing
                    // separator is cut off: ids ["3","7"] named "Guard" and "Video" give "guard,
                    // video".
                    if (Arrays.asList("safety", "flat_options", "room_option", "options", "land_amenities", "land_options", "document").contains(fieldName)) {
                        JSONArray fieldValueObj = new JSONArray(adObject.getString(fieldName));
                        int fieldLength = fieldValueObj.length();
                        if (fieldLength > 0) {
                            for (int m = 0; m < fieldLength; m++) {
                                JSONObject obj = (JSONObject)app.getMapData(fieldName).get(fieldValueObj.getString(m));
                                if (obj != null) {
	                                fieldValue += obj.getString("name").replaceAll ("\"", "").toLowerCase();
	                                fieldValue += ", ";
                                }
                            }
                        }
                        if (fieldValue.length() > 0) fieldValue = fieldValue.substring(0, fieldValue.length() - 2);
                    } else if (fieldName.equals("installment") || fieldName.equals("mortgage")) {
                        // The stored integer becomes a yes/no style text through the helper.
                        fieldValue = Utilities.convertIntToBoolText(Integer.valueOf(adObject.getString(fieldName)), this);
                    } else if (fieldName.equals("room_location") || fieldName.equals("parking_type")) {
                        // The id is turned into its display name through parseProperty, then
                        // lowercased.
                        fieldValue = app.parseProperty(fieldName, adObject.get(fieldName)).toLowerCase();
                    } else if (fieldName.equals("floors") && adObject.has("floor_full") && !adObject.getString("floor_full").isEmpty() && !adObject.get("floor_full").equals(null)){
                        fieldValue = "";
                    } else {
                        fieldValue = adObject.getString(fieldName).toLowerCase();
                    }
                    // A field whose value works out empty, such as a multi-select with only
                    // unknown ids, gets no row.
                    if (fieldValue.length() > 0) {
                        view = inflater.inflate(R.layout.content_detail_key_value_list, null, true);
                        ((TextView)view.findViewById(R.id.key_txt)).setText(translatedFieldName);
                        ((TextView)view.findViewById(R.id.value_txt)).setText(fieldValue);
                        general_info_list.addView(view);
                    }
                }
            }
            // Skipped when description is JSON null. Otherwise a divider and a padded TextView are
            // added, and Linkify turns phone numbers in the text into tappable links.
            if (!adObject.get("description").equals(null)) {
                view = inflater.inflate(R.layout.divider_view, null, true);
                general_info_list.addView(view);
                TextView desc_txt = new TextView (this);
                desc_txt.setText(adObject.getString("description"));
                Linkify.addLinks(desc_txt, Linkify.PHONE_NUMBERS);
                desc_txt.setLinksClickable(true);
                desc_txt.setTextColor(getResources().getColor(R.color.dark_grey));
                // convert to physical pixel
                int px =  activity.getResources().getDimensionPixelSize(R.dimen.ad_detail_padding);
                desc_txt.setPadding(px, px, px, px);
                general_info_list.addView(desc_txt);
            }

	        // Whether product 22 exists in the cached products map decides if the realty-check
	        // block and button appear.
	        LinkedHashMap<String, JSONObject> productsObj3 = app.getMapData("products");

	        if (productsObj3.containsKey(String.valueOf(22))) {
		        TextView realty_check_header_txt = findViewById(R.id.realty_check_header_txt);
		        LinearLayout realty_check_layout = findViewById(R.id.realty_check_layout);
		        realty_check_header_txt.setVisibility(View.VISIBLE);
		        realty_check_layout.setVisibility(View.VISIBLE);
		        Button realty_check_btn = findViewById(R.id.realty_check_btn);
		        realty_check_btn.setVisibility(View.VISIBLE);
		        realty_check_btn.setOnClickListener(new View.OnClickListener() {
			        public void onClick(View v) {
				        Intent intent = new Intent(AdDetailActivity.this, RealEstateCheckActivity.class);
				        startActivity(intent);
			        }
		        });
	        }

            contactHolder_row = findViewById(R.id.contactHolder_row);
            // Cleared first, since a rebuild would otherwise append a second set of rows.
            contactHolder_row.removeAllViews();
            // Requires at least one phone: with an empty array, getJSONObject(0) throws a
            // JSONException and the rest of the build is skipped.
            phoneNumber = (String)phones.getJSONObject(0).getString("name");
            for (int k = 0; k < phones.length(); k++) {
                String phoneNumber_plus = (String)phones.getJSONObject(k).getString("name");
                view = getLayoutInflater().inflate(R.layout.contact_seller_row, null);
                ((TextView)view.findViewById(R.id.contact_phone_txt)).setText(phoneNumber_plus);
                // Each row keeps its own number in its tag, so the single listener shape knows
                // which number was tapped. The tap opens the contact sheet and logs a call.
                view.setTag(phoneNumber_plus);
                view.setOnClickListener(new View.OnClickListener() {
                    public void onClick(final View view) {
                        phoneNumber = view.getTag().toString();
	                    showContactOptionsBottomSheet(phoneNumber);
	                    // log phone click
	                    ApiRestClient.logCall(ad_id);
                    }
                });
                contactHolder_row.addView(view);
                // Dividers go only between rows, never after the last one.
                if (k != phones.length() - 1) {
                    view = inflater.inflate(R.layout.divider_view, null, true);
		            contactHolder_row.addView(view);
	            }
            }

            LinearLayout contact_btn = findViewById(R.id.contact_btn);
	        phoneNumber = (String)phones.getJSONObject(0).getString("name");
            contact_btn.setTag(phoneNumber);
            contact_btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                  	// With one phone this opens the contact sheet directly; with several it opens
                  	// a chooser first.
                  	showPhoneOptionsBottomSheet();
                }
            });

            LinearLayout write_btn = findViewById(R.id.write_btn);
            // Only non-owners get the chat button. An owner's layout drops it and gives the
            // contact button 50dp side margins so it fills the row.
            if (adObject.getInt("user_id") != user_id) {
                write_btn.setTag(phoneNumber);
                write_btn.setVisibility(View.VISIBLE);
                write_btn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        try {
                            // The chat screen is keyed by the ad slug, and the message is logged
                            // against the ad id.
                            Intent intent = new Intent(AdDetailActivity.this, ChatActivity.class);
                            intent.putExtra("slug", adObject.getString("slug"));
                            startActivity(intent);

                            ApiRestClient.logMessage(ad_id, "ads");
                        } catch (JSONException e) {}
                    }
                });
            } else {
                write_btn.setVisibility(View.GONE);
                LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams)contact_btn.getLayoutParams();
                llp.setMargins(Utilities.dpToPx(activity,50), 0, Utilities.dpToPx(activity,50), 0);
                contact_btn.setLayoutParams(llp);
            }


	        // The average-price block is built only for categories 1, 2 and 6, and only when the
	        // rental term is neither 1 nor 2; an absent or null term counts as 0. The filter is
	        // JSON built as text and left without its closing brace, which getAveragePrice adds.
	        int[] restrictedCategoriesIds = { 1, 2, 6 };
	        int rental_term_id = adObject.has("rental_term_id") && !adObject.isNull("rental_term_id") ? adObject.getInt("rental_term_id") : 0;
	        if (ArrayUtils.contains(restrictedCategoriesIds, adObject.getInt("category_id")) && rental_term_id != 1 && rental_term_id != 2) {
		        String filter = "";
		        // After the required clauses the text looks like
		        // {"type_id":{"value":1,"operator":"="},"category":{"value":2,"operator":"="},...
		        // with no closing brace.
		        filter += "{\"type_id\":{\"value\":" + adObject.getString("type_id") + ",\"operator\":\"=\"}";
		        filter += ",\"category\":{\"value\":" + adObject.getString("category_id") + ",\"operator\":\"=\"}";
		        filter += ",\"region_id\":{\"value\":" + adObject.getString("region_id") + ",\"operator\":\"=\"}";
		        filter += ",\"town_id\":{\"value\":" + adObject.getString("town_id") + ",\"operator\":\"=\"}";
		        filter += ",\"rooms\":{\"value\":" + adObject.getString("rooms_id") + ",\"operator\":\"=\"}";
		        if (!adObject.isNull("serie_id")) filter += ",\"serie\":{\"value\":" + adObject.getString("serie_id") + ",\"operator\":\"=\"}";
		        // A micro-district clause takes the place of the district clause; the district is
		        // used only when no micro-district is set.
		        if (!adObject.isNull("micro_district_id")) {
			        filter += ",\"micro_district_id\":{\"value\":" + adObject.getString("micro_district_id") + ",\"operator\":\"=\"}";
		        } else {
			        if (!adObject.isNull("district_id")) {
				        filter += ",\"district_id\":{\"value\":" + adObject.getString("district_id") + ",\"operator\":\"=\"}";
			        }
		        }
                // Excludes this ad from its own comparison. It is kept apart from the filter so
                // that only the analytics request, and not the search link, carries it.
                String filterSubstring = ",\"id\":{\"value\":" + adObject.getString("ad_id") + ",\"operator\":\"<>\"}";
                getAveragePrice(filter, rental_term_id, filterSubstring);
	        }

            // The screen width and height in pixels are passed into the web view's URL.
            Display display = this.getWindowManager().getDefaultDisplay();
            Point point = new Point();
            display.getSize(point);

		    WebView netKgWebView = findViewById(R.id.netkg_webview);
		    Map<String, String> headersMap = new LinkedHashMap<>();
		    // The cookie header goes only with this first load. JavaScript and the wide viewport
		    // are turned on before loadUrl so the page renders with them.
		    headersMap.put("Cookie", "astratop=1; path=/");
		    netKgWebView.getSettings().setJavaScriptEnabled(true);
		    netKgWebView.getSettings().setLoadWithOverviewMode(true);
		    netKgWebView.getSettings().setUseWideViewPort(true);
		    String netKgUrl = Utilities.getDetailNetKgUrl("kupit", "/details/" + this.ad_slug, point.x, point.y);
		    netKgWebView.loadUrl(netKgUrl, headersMap);

            Button copyLink_btn = findViewById(R.id.copyLink_btn);
            copyLink_btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // The link is built from the slug at click time, so it follows a slug changed
                    // by a rebuild.
                    String adPermaLink = "https://www.realty-listings.example/details/" + ad_slug;
                    copyToClipboard(adPermaLink, getResources().getString(R.string.link_copied));
                }
            });

	        final RelativeLayout yandex_ads_layout = findViewById(R.id.yandex_ads_layout);
	        // Hidden until an ad loads; a new loader is created on each build. A loaded ad is
	        // bound and shown, and a failed one leaves the layout hidden.
	        yandex_ads_layout.setVisibility(View.GONE);
	        NativeAdLoader localNativeAdLoader = new NativeAdLoader(activity);
	        localNativeAdLoader.setNativeAdLoadListener(new NativeAdLoadListener() {
		        @Override
		        public void onAdLoaded(final NativeAd nativeAd) {
			        bindNativeBanner(nativeAd, yandex_ads_layout);
		        }

		        @Override
		        public void onAdFailedToLoad(final AdRequestError error) {
			        yandex_ads_layout.setVisibility(View.GONE);
		        }
	        });
	        NativeAdRequestConfiguration localNativeAdRequestConfiguration = new NativeAdRequestConfiguration.Builder("YANDEX_NATIVE_AD_UNIT_ID").build();
	        localNativeAdLoader.loadAd(localNativeAdRequestConfiguration);

            // counters
            if (adObject.isNull("favourite_counter") == false && adObject.getInt("favourite_counter") > 0) {
                LinearLayout counter_layout = findViewById(R.id.favourite_counter_layout);
	            TextView counter_txt_item   = counter_layout.findViewById(R.id.favourite_counter_txt);
	            counter_layout.setVisibility(View.VISIBLE);
                counter_txt_item.setText(adObject.getString("favourite_counter"));
            }
            if (adObject.isNull("comment_count") == false && adObject.getInt("comment_count") > 0) {
                LinearLayout comment_counter_layout = findViewById(R.id.commentCounter_layout);
	            TextView comment_counter_txt   = comment_counter_layout.findViewById(R.id.numOfTotalComments_txt);
                comment_counter_layout.setVisibility(View.VISIBLE);
                comment_counter_txt.setText(adObject.getString("comment_count"));
            }

            comments_btn = findViewById(R.id.comments_btn);
            // The label is reset on each build and changed only for the disabled case;
            // buildExtraDataAdDetails later replaces it with counts unless comments are disabled.
            comments_btn.setText(getResources().getString(R.string.comments));
            if (adObject.isNull("comment_allowed") == false) {
                comment_allowed = adObject.getInt("comment_allowed");
                if (comment_allowed == 2) {
                    comments_btn.setText(getResources().getString(R.string.comments_not_allowed));
                }
            }
            comments_btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Values 1 and 3 open comments, 2 shows the author's refusal, and any other
                    // value does nothing.
                    if (comment_allowed == 1 || comment_allowed == 3) {
                        showComments(isAutoPush);
                    } else if (comment_allowed == 2) {
                        Utilities.showDialog(AdDetailActivity.this, getResources().getString(R.string.comments_disabled_by_author));
                    }
                }
            });

            complain_btn = findViewById(R.id.complain_btn);
            complain_btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Intent intent = new Intent(AdDetailActivity.this, ComplainAdActivity.class);
                    intent.putExtra("ad_id", ad_id);
                    startActivity(intent);
                }
            });

	        // Does nothing if the options menu does not exist yet; onCreateOptionsMenu calls it
	        // again once the menu exists.
	        showEditLayout(menu);

            // Show Edit Ad Buttons according status code
            hideUserActionBtns();
            // Status 5 with the owner viewing: edit, activate and delete, plus a tappable message
            // that opens product 24. For anyone else the contact, chat, link, comments and
            // complaint actions are hidden and the ad reads as not found.
            if (adObject.getInt("status") == 5) { // inactive ad
                if (SharedData.isLoggedIn && adObject.getInt("user_id") == user_id) {
                    showEditbtn();
                    showActivateBtn();
                    showDeleteBtn();
                    showBlockMessage(getResources().getString(R.string.ad_inactive), true, 24);
                } else {
                    // hide all actions except favorite wish
                    contact_btn.setVisibility(View.GONE);
                    write_btn.setVisibility(View.GONE);
                    copyLink_btn.setVisibility(View.GONE);
                    comments_btn.setVisibility(View.GONE);
                    contactHolder_row.setVisibility(View.GONE);
                    complain_btn.setVisibility(View.GONE);
                    showBlockMessage(getResources().getString(R.string.ad_not_found), false, 24);
                }
            } else if (adObject.getInt("status") == 4) { // unpaid ad
                if (SharedData.isLoggedIn && (adObject.getInt("user_id") == user_id || loggedin_dealer_id == adObject.getInt("dealer_id"))) {
                    showEditbtn();
                    showPayBtn();
                    showDeleteBtn();
                    showBlockMessage(getResources().getString(R.string.ad_is_unpaid), true, 30);
                } else {
                    // hide all actions except favorite wish
                    contact_btn.setVisibility(View.GONE);
                    write_btn.setVisibility(View.GONE);
                    copyLink_btn.setVisibility(View.GONE);
                    comments_btn.setVisibility(View.GONE);
                    contactHolder_row.setVisibility(View.GONE);
                    complain_btn.setVisibility(View.GONE);
                    showBlockMessage(getResources().getString(R.string.ad_not_found), false, 30);
                }
            } else if (adObject.getInt("status") == 0) { // deleted
                // hide all actions except favorite wish
                contact_btn.setVisibility(View.GONE);
                write_btn.setVisibility(View.GONE);
                copyLink_btn.setVisibility(View.GONE);
                comments_btn.setVisibility(View.GONE);
                contactHolder_row.setVisibility(View.GONE);
                complain_btn.setVisibility(View.GONE);
                showBlockMessage(getResources().getString(R.string.ad_is_deleted), false, 0);
            } else if (adObject.getInt("status") == 6) { // inreview
                showBlockMessage(getResources().getString(R.string.ad_is_inreview), false, 0);
                showEditbtn();
                showStatsBtn();
            } else if (adObject.getInt("status") == 7) { // moderated ad
	            String adBlockReason = getResources().getString(R.string.ad_blocked_due_to_rules);
	            if (adObject.has("block_reason") && !adObject.getString("block_reason").isEmpty()) {
		            adBlockReason = Html.fromHtml(getResources().getString(R.string.ad_blocked_due_following_rules,
			            adObject.getString("block_reason"))).toString();
	            }
	            LinearLayout blockMsg = showBlockMessage(adBlockReason, false, 0);
	            blockMsg.setBackground(getResources().getDrawable(R.drawable.rounded_bg_type_3));
                showDeleteBtn();
                showStatsBtn();
                showUserModerationOptions();
            } else if (adObject.getInt("status") == 3) { // moderated ad
	            // rejected ad
	            String adBlockReason = getResources().getString(R.string.ad_is_rejected);
	            if (adObject.has("block_reason") && !adObject.getString("block_reason").isEmpty()) {
		            adBlockReason = Html.fromHtml(getResources().getString(R.string.ad_is_rejected_due_following_rules,
			            adObject.getString("block_reason"))).toString();
		            adBlockReason = adBlockReason.trim();
	            }
	            showBlockMessage(adBlockReason, false, 0);
	            showEditbtn();
	            showDeleteBtn();
	            showStatsBtn();
	            showUserModerationOptions();
            } else { // published ad
                showUpBtn();
                showEditbtn();
                showInactivateBtn();
                showStatsBtn();
            }
            // Paid-service offers are built only for status 1.
            if (adObject.getInt("status") == 1) {
				buildPaidServicesActions();
			}

	        // load similar ads
            similarAdsTimestamp = 0;
            similarAdsCurQueryOffset = 0;
	        similarAdsCurQueryLimit = 10;
            similarAdsUrl = "";
            // A dealer whose plan is not 5 gets a list of the same seller's other ads, looked up
            // by user_hash and excluding this ad. Every other ad gets a site-wide search by
            // category, type, region and town that excludes this ad, with rooms added for category
            // 1.
            if (dealer_id > 0 && adObject.getInt("dealer_plan_id") != 5) { // if dealer and not yandex
                similarAdsUrl = "/user/" + adObject.getString("user_hash") + "/info?filter={\"id\":{\"value\":" + adObject.getString("ad_id") + ",\"operator\":\"<>\"}}";
            } else {
	            similarAdsUrl = "/ads?similar=true&filter={\"category\":{\"value\":" + adObject.getInt("category_id") + ",\"operator\":\"=\"}";
	            similarAdsUrl += ",\"type_id\":{\"value\":" + adObject.getInt("type_id") + ",\"operator\":\"=\"}";
	            similarAdsUrl += ",\"region\":{\"value\":" + adObject.getInt("region_id") + ",\"operator\":\"=\"}";
	            similarAdsUrl += ",\"town\":{\"value\":" + adObject.getInt("town_id") + ",\"operator\":\"=\"}";
	            similarAdsUrl += ",\"id\":{\"value\":" + adObject.getInt("ad_id") + ",\"operator\":\"<>\"}";
	            // add rooms
                if (adObject.getInt("category_id") == 1) {
                    similarAdsUrl += ",\"rooms\":{\"value\":" + adObject.getInt("rooms_id") + ",\"operator\":\"=\"}";
                }
                // also add the stored region if set
                JSONObject storedRegion = new JSONObject(app.getStringFromPref("region_id"));
                int region_id = storedRegion.getInt("id");
                if (region_id > 0) {
                    similarAdsUrl += ",\"region\":{\"value\":" + storedRegion.getInt("id") + ",\"operator\":\"=\"}";
                }
                // Only this branch closes the filter object; the seller URL above is complete
                // already.
                similarAdsUrl += "}";
            }
	        if (!similarAdsUrl.isEmpty()) {
		        // init and load similar ads
		        similarAdsArray = new ArrayList<Object>();
		        similarAdsRecycleview = findViewById(R.id.similar_ads_view);
                // Two-column staggered grid. The spacing decoration is added only when none
                // exists, so rebuilds do not stack padding. Nested scrolling is off so that the
                // outer NestedScrollView does the scrolling.
                StaggeredGridLayoutManager mLayoutManager =  new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
		        similarAdsRecycleview.setLayoutManager(mLayoutManager);
		        // add spacing between items in list
                int largePadding = getResources().getDimensionPixelSize(R.dimen.grid_item_space);
                if (similarAdsRecycleview.getItemDecorationCount() == 0) {
                    similarAdsRecycleview.addItemDecoration(new SpacesItemDecoration(largePadding));
                }
		        similarAdsRecycleview.setNestedScrollingEnabled(false);
		        similarAdsAdapter = new AdsListAdapter(this, similarAdsArray);
		        similarAdsAdapter.setOnClick(this);
		        similarAdsRecycleview.setAdapter(similarAdsAdapter);


		        // Loads the next page when the scroll reaches the bottom (scrollY equals content
		        // height minus viewport height), no request is in flight, and the grid's last item
		        // is visible. The offset grows by the limit before the request, for example from 0
		        // to 10.
		        nestedScrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
			        @Override
			        public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                        if (scrollY == ((v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight())) && !isLoadingSimilarAds) {
                            if (isLastItemDisplaying(similarAdsRecycleview)) {
                                isLoadingSimilarAds = true;
                                similarAdsCurQueryOffset += similarAdsCurQueryLimit;
                                getSimilarAds(similarAdsUrl);
                            }
                        }
			        }
		        });

		        getSimilarAds(similarAdsUrl);
	        }

	        // check if received product id, then open product page
	        final Intent received = getIntent();
	        if (received.hasExtra("product_id")) {
		        int receivedProductId = received.getIntExtra("product_id", 0);
		        received.removeExtra("product_id");
		        openProduct(receivedProductId);
	        }

            // after editing, move the slider to the end and then forward so it can flip to any item again
            if (mDemoSlider.getCurrentPosition() > 0 && isEditSuccess) {
                if (lengthOfImages > 1) {
                    mDemoSlider.setCurrentPosition(lengthOfImages - 1, false);
                }
                mDemoSlider.moveNextPosition();
            }
        } catch (JSONException ex) {
            Log.d("MyActivity", "AdDetailActivity JSONException = "+ex.toString());
        }
    }

	/**
	 * A MEDIA-type ad hides both template layouts, shows the local ads button and binds only the
	 * media and title views. Every other type shows the full template and binds all of its views.
	 * A binding failure is only logged, and the layout has already been made visible.
	 */
	private void bindNativeBanner(NativeAd nativeAd, RelativeLayout layout) {
    	try {
		    layout.setVisibility(View.VISIBLE);
		    NativeAdViewBinder binder = null;
		    NativeAdView adView = layout.findViewById(R.id.yandex_banner);

		    // top template layout
		    RelativeLayout nativeTemplateTop = adView.findViewById(R.id.nativeTemplateTop_rt);
		    // bottom template layout
		    LinearLayout nativeTemplateBottom = adView.findViewById(R.id.nativeTemplateBottom_lt);
		    final ImageButton local_ads_btn = layout.findViewById(R.id.local_ads_btn);
		    switch (nativeAd.getAdType()) {
			    case MEDIA:
				    nativeTemplateTop.setVisibility(View.GONE);
				    nativeTemplateBottom.setVisibility(View.GONE);
				    local_ads_btn.setVisibility(View.VISIBLE);
				    local_ads_btn.setOnClickListener(new View.OnClickListener() {
					    public void onClick(View v) {
						    Utilities.openAdsPage(activity);
					    }
				    });
				    binder = new NativeAdViewBinder.Builder(adView)
						    .setMediaView(adView.findViewById(R.id.ad_media))
						    .setTitleView(adView.findViewById(R.id.ad_headline))
						    .build();
				    break;
			    default:
				    nativeTemplateTop.setVisibility(View.VISIBLE);
				    nativeTemplateBottom.setVisibility(View.VISIBLE);
				    local_ads_btn.setVisibility(View.GONE);
				    binder = new NativeAdViewBinder.Builder(adView)
						    .setBodyView(adView.findViewById(R.id.ad_body))
						    .setMediaView(adView.findViewById(R.id.ad_media))
						    .setDomainView(adView.findViewById(R.id.ad_domain))
						    .setFeedbackView(adView.findViewById(R.id.ad_feedback))
						    .setSponsoredView(adView.findViewById(R.id.ad_advertiser))
						    .setTitleView(adView.findViewById(R.id.ad_headline))
						    .setCallToActionView(adView.findViewById(R.id.ad_call_to_action))
						    .setIconView(adView.findViewById(R.id.ad_icon))
						    .setWarningView(adView.findViewById(R.id.ad_warning))
						    .setAgeView(adView.findViewById(R.id.ad_age))
						    .setFaviconView(adView.findViewById(R.id.ad_favicon))
						    .build();
				    break;
		    }
		    // Both switch branches assign binder, so it is non-null here.
		    nativeAd.bindNativeAd(binder);
	    }  catch (NativeAdException localNativeAdException) {
		    Log.d("MyActivity", "AdDetail bindNativeBanner() exception = "+ localNativeAdException.getMessage());
	    }
    }

    /**
     * params is the unclosed filter from the build. filterString, sent to analytics, adds the
     * self-exclusion; searchString, used by the search link, does not. For rentals the analytics
     * request asks for terms 3, 4 and 5, while the search link uses this ad's own term.
     */
    private void getAveragePrice(final String params, final int rental_term_id, String filterSubstring) {
        try {
            String filterString = "";
            String searchString = "";
	        if (rental_term_id > 0) {
                // for rent request the rental terms 3, 4, 5
                filterString = params + filterSubstring + ",\"rental_term\":{\"value\":[3,4,5],\"operator\":\"in\"}" + "}";
                searchString = params + ",\"rental_term\":{\"value\":" + adObject.getInt("rental_term_id") + ",\"operator\":\"=\"}}";
            } else {
		        filterString = params + filterSubstring + "}";
		        searchString = params + "}";
            }
            // Removes every "_id" from the search filter, so "type_id" becomes "type", "region_id"
            // becomes "region" and "micro_district_id" becomes "micro_district", the key names the
            // search screen receives.
            final String finalFilterString = searchString.replaceAll("_id", "");

            ApiRestClient.getRaw("/public/analytics?filter=" + filterString, null, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
	                    if(response!=null && response.has("outcome") && response.getString("outcome").equals("success")) {
		                    JSONObject searchData = response.getJSONObject("data");
		                    int totalSearchData = Integer.parseInt(searchData.getString("count"));
		                    // With fewer than 2 comparable ads the block stays hidden and nothing
		                    // more is done.
		                    if (totalSearchData < 2) return;

		                    TextView average_price_title_txt = findViewById(R.id.average_price_title_txt);
		                    LinearLayout average_price_lt = findViewById(R.id.average_price_lt);
		                    average_price_title_txt.setVisibility(View.VISIBLE);
		                    average_price_lt.setVisibility(View.VISIBLE);

		                    TextView average_price_default_txt = findViewById(R.id.average_price_default_txt);
		                    TextView average_price_other_txt = findViewById(R.id.average_price_other_txt);
		                    TextView average_price_default_m2_txt = findViewById(R.id.average_price_default_m2_txt);
		                    TextView average_price_other_m2_txt = findViewById(R.id.average_price_other_m2_txt);

		                    // Dividing by rate turns the server's averages into the dollar
		                    // figures. For example, an average_price of 8950000 with rate 89.5
		                    // gives 100000.
		                    float rate = Float.parseFloat(searchData.getString("rate"));
		                    double baseCurrency_price_id = (Float.parseFloat(searchData.getString("average_price")) / rate);
		                    double baseCurrency_m2_price = (Float.parseFloat(searchData.getString("average_m2_price")) / rate);
		                    JSONObject currencyObj = Utilities.findObjByIdFromMap(app.getMapData("currency"), 1);
		                    double local_price = 0, local_m2_price = 0;
		                    // When currency_id is "1", the ad's own prices are divided by rate
		                    // like the averages. Any other currency id is used as it is. Both
		                    // branches write the same average texts.
		                    if (adObject.getString("currency_id").equals("1")) {
			                    local_price = adObject.getDouble("price_id") / rate;
			                    local_m2_price = adObject.getDouble("price_m2_id") / rate;

			                    // Math.round gives a long, so dividing by 100 drops the fraction:
			                    // 100000.567 becomes round(10000056.7) = 10000057, then / 100 =
			                    // 100000.
			                    average_price_default_txt.setText("$ " + Utilities.formatToThousands((long) (Math.round((searchData.getDouble("average_price") / rate) * 100) / 100)));
			                    average_price_default_m2_txt.setText("$ " + Utilities.formatToThousands((long) (Math.round((searchData.getDouble("average_m2_price") / rate) * 100) / 100)) + "/" + getResources().getString(R.string.square_short));
		                    } else {
			                    local_price = adObject.getDouble("price_id");
			                    local_m2_price = adObject.getDouble("price_m2_id");

			                    average_price_default_txt.setText("$ " + Utilities.formatToThousands((long) (Math.round((searchData.getDouble("average_price") / rate) * 100) / 100)));
			                    average_price_default_m2_txt.setText("$ " + Utilities.formatToThousands((long) (Math.round((searchData.getDouble("average_m2_price") / rate) * 100) / 100)) + "/" +  getResources().getString(R.string.square_short));
		                    }
		                    // The second line shows the averages without dividing by rate, with
		                    // the sign of the currency whose id is 1.
		                    average_price_other_txt.setText((Utilities.formatToThousands(Math.round(searchData.getDouble("average_price") * 100) / 100) + " " + currencyObj.getString("sign")));
		                    average_price_other_m2_txt.setText((Utilities.formatToThousands(Math.round(searchData.getDouble("average_m2_price") * 100) / 100) + " " + currencyObj.getString("sign") + "/" + getResources().getString(R.string.square_short)));

		                    // show main detail compare text
		                    String given_price_title = "";
		                    // Prices count as equal when both round to the same whole number.
		                    if (Math.round(baseCurrency_price_id) == Math.round(local_price)) {
			                    given_price_title += getResources().getString(R.string.price_equals_with_average_price) + "<br />";
		                    } else {
			                    String equationStr = "";
			                    if (local_price < baseCurrency_price_id) {
				                    // The percentage keeps two decimals: an average of 100000
				                    // against 90000 gives 0.1, round(0.1 * 10000) = 1000, and 1000
				                    // / 100 = 10.0, so "10.0" is shown as cheaper.
				                    double percClose = ((baseCurrency_price_id - local_price) / baseCurrency_price_id);
				                    percClose = (double) Math.round(percClose * 100 * 100);
				                    equationStr = "<font color='#32771c'>" + getResources().getString(R.string.at_cheaper, String.valueOf(percClose / 100)) + "</font>";
			                    } else {
				                    double percFurther = ((local_price - baseCurrency_price_id) / baseCurrency_price_id);
				                    percFurther = (double) Math.round(percFurther * 100 * 100);
				                    equationStr = "<font color='#ff0000'>" + getResources().getString(R.string.at_expensive, String.valueOf(percFurther / 100)) + "</font>";
			                    }
			                    // Category 2 takes the this_1 wording and every other category
			                    // takes this_3.
			                    String categoryTextStr = (adObject.getInt("category_id") == 2) ? getResources().getString(R.string.this_1) : getResources().getString(R.string.this_3);
			                    given_price_title += "• " + categoryTextStr + " " + adObject.getString("category").toLowerCase() + " <b>" + equationStr + "</b> " + getResources().getString(R.string.similar) + "<br />";

			                    if (local_m2_price < baseCurrency_m2_price) {
				                    double percClose = ((baseCurrency_m2_price - local_m2_price) / baseCurrency_m2_price);
				                    percClose = (double) Math.round(percClose * 100 * 100);
				                    String m2EquationStr = "<b><font color='#32771c'>" + getResources().getString(R.string.at_cheaper, String.valueOf(percClose / 100)) + "</font></b>";
				                    int category_id = adObject.getInt("category_id");
				                    // The per-square-metre line needs a string named
				                    // this_cat_<category_id> for every category that reaches this
				                    // block.
				                    int textResourceId = getResources().getIdentifier("this_cat_" + category_id, "string", getPackageName());
				                    given_price_title += "• " + getResources().getString(textResourceId, m2EquationStr) + "<br />";

			                    } else {
				                    double percFurther = ((local_m2_price - baseCurrency_m2_price) / baseCurrency_m2_price);
				                    percFurther = (double) Math.round(percFurther * 100 * 100);
				                    String m2EquationStr = "<b><font color='#ff0000'>" + getResources().getString(R.string.at_expensive, String.valueOf(percFurther / 100)) + "</font></b>";
				                    int category_id = adObject.getInt("category_id");
				                    int textResourceId = getResources().getIdentifier("this_cat_" + category_id, "string", getPackageName());
				                    given_price_title += "• " + getResources().getString(textResourceId, m2EquationStr) + "<br />";
			                    }
		                    }

		                    String accuracyPercTitle = "";
		                    // Accuracy bands by comparable-ad count: 2 to 10 is low, 11 to 30 is
		                    // middle, above 30 is high.
		                    if (totalSearchData <= 10) {
			                    accuracyPercTitle = getResources().getString(R.string.estimate_low);
		                    } else if (totalSearchData <= 30) {
			                    accuracyPercTitle = getResources().getString(R.string.estimate_middle);
		                    } else if (totalSearchData > 30) {
			                    accuracyPercTitle = getResources().getString(R.string.estimate_high);
		                    }
		                    // show series if set
		                    String series = "";
		                    if (!adObject.isNull("serie_id")) {
			                    series = adObject.getString("serie") + ", ";
		                    }

		                    // Bold header made of type, category, rooms, the series if set, town,
		                    // and then the micro-district or else the district.
		                    String givenInfoDesc = "<b>" +
				                    Utilities.toCamelCase(adObject.getString("type")) + ", " +
				                    adObject.getString("category").toLowerCase() + ", " +
				                    adObject.getString("rooms") + "-" + getResources().getString(R.string.num_rooms) + ", " +
				                    series +
				                    adObject.getString("town");
		                    if (!adObject.isNull("micro_district_id")) {
			                    givenInfoDesc += ", " + adObject.getString("micro_district");
		                    } else if (!adObject.isNull("district_id")) {
			                    givenInfoDesc += ", " + adObject.getString("district");
		                    }
		                    givenInfoDesc += "</b><br />";
		                    String givenSpecialDetails = "";
		                    givenSpecialDetails += given_price_title + "<br />";
		                    // The count goes inside an anchor so that its span can be swapped
		                    // below for one that opens the search. The plural form is chosen by
		                    // the same count.
		                    String numOfFoundAdsStr = "<b><a href='#'><font color='#008ac9'>" + searchData.getString("count");
		                    int numberOfAdsFound = searchData.getInt("count");
		                    givenSpecialDetails += getResources().getQuantityString(R.plurals.we_compared_x_ads, numberOfAdsFound, numOfFoundAdsStr) + "</font></a></b><br />";
		                    String analyseErrorPerc = getResources().getString(R.string.analysis_accuracy, "<b><font color='#5ca9a1'>" + accuracyPercTitle + "</font></b>");
		                    givenSpecialDetails += "" + analyseErrorPerc;
		                    TextView average_price_subtitle_txt = findViewById(R.id.average_price_subtitle_txt);
		                    average_price_subtitle_txt.setText(Html.fromHtml(givenInfoDesc));

		                    TextView average_price_txt = findViewById(R.id.average_price_txt);
                            // replace links with a click opening the search results
                            CharSequence sequence = Html.fromHtml(givenSpecialDetails);
                            SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
                            URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
                            // Each URLSpan is replaced with a ClickableSpan over the same range
                            // and flags that opens SearchAdsActivity with the search filter.
                            // LinkMovementMethod is needed for those spans to receive taps.
                            for (URLSpan span : urls) {
                                int start = strBuilder.getSpanStart(span);
                                int end = strBuilder.getSpanEnd(span);
                                int flags = strBuilder.getSpanFlags(span);
                                ClickableSpan clickable = new ClickableSpan() {
                                    public void onClick(View view) {
                                        Intent intent = new Intent(AdDetailActivity.this, SearchAdsActivity.class);
                                        intent.putExtra("params", finalFilterString);
                                        startActivity(intent);
                                    }
                                };
                                strBuilder.setSpan(clickable, start, end, flags);
                                strBuilder.removeSpan(span);
                            }
                            average_price_txt.setText(strBuilder);
                            average_price_txt.setMovementMethod(LinkMovementMethod.getInstance());

		                    // chart image
		                    if (searchData.has("chart") && !searchData.isNull("chart")) {
			                    String chartImage = (Utilities.isNightMode()) ? searchData.getString("chart_dark") : searchData.getString("chart");
			                    final RelativeLayout chart_lt = findViewById(R.id.price_stats_image_lt);
			                    chart_lt.setVisibility(View.VISIBLE);
			                    ImageView chart_image_view = chart_lt.findViewById(R.id.price_stats_image_view);
			                    Ion.with(chart_image_view)
                                    .placeholder(R.drawable.no_image_dark)
                                    .error(R.drawable.no_image_dark)
                                    .load(chartImage);
			                    chart_lt.setOnClickListener(new View.OnClickListener() {
				                    public void onClick(View view) {
					                    Intent intent = new Intent(AdDetailActivity.this, PriceStatsActivity.class);
					                    intent.putExtra("slug", ad_slug);
					                    startActivity(intent);
				                    }
			                    });
		                    }

                            Button price_stats_btn = findViewById(R.id.price_stats_btn);
                            price_stats_btn.setVisibility(View.VISIBLE);
                            price_stats_btn.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View view) {
                                    Intent intent = new Intent(AdDetailActivity.this, PriceStatsActivity.class);
                                    intent.putExtra("slug", ad_slug);
                                    startActivity(intent);
                                }
                            });
	                    }
                    } catch (JSONException e) {
                        Log.d("MyActivity", "getAveragePrice() JSONException ex = " + e.toString());
                    }
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray timeline) {}
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {}
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {}
            });
        } catch (JSONException e) {}
    }

    /**
     * Opens the purchase screen only when the id exists in the cached products map; an unknown id
     * does nothing. The result comes back to onActivityResult with request code 1, and date_until
     * is sent empty from here.
     */
    private void openProduct(int product_id) {

        try {
            LinkedHashMap<String, JSONObject> productsObj = app.getMapData("products");
            if (productsObj.containsKey(String.valueOf(product_id))) {
                JSONObject productObj = (JSONObject) productsObj.get(String.valueOf(product_id));
                productName = productObj.getString("name");
                Intent intent = new Intent(AdDetailActivity.this, BuyProductActivity.class);
                intent.putExtra("ad_slug", ad_slug);
                intent.putExtra("type_id", type_id);
                intent.putExtra("product", productObj.toString());
                intent.putExtra("date_until", "");
                startActivityForResult(intent, 1);
            }
        } catch (JSONException e) {
            Log.d("MyActivity", "openProduct() JSONException e "+e.toString());
        }
    }

    // Check if the given recyclerview list has reached the end
    private boolean isLastItemDisplaying(RecyclerView recyclerView) {
        // A staggered grid reports one last-visible position per span. The largest of them must
        // equal the adapter's last index, and an empty adapter always gives false.
        if (recyclerView.getAdapter().getItemCount() != 0) {
            final int lastVisibleItemPosition = getLastVisibleItem(((StaggeredGridLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPositions(null));
            if (lastVisibleItemPosition != RecyclerView.NO_POSITION && lastVisibleItemPosition == recyclerView.getAdapter().getItemCount() - 1) {
                return true;
            }
        }
        return false;
    }

    // Gets maximum last multi visible item position from list
    protected int getLastVisibleItem(int[] into) {
        // Returns the largest entry, so [7, 8] gives 8 and a -1 from an empty span loses to any
        // real position. An empty array gives 0.
        int last_visible_item = 0;
        for (int i = 0; i < into.length; i++) {
            if (i == 0) {
                last_visible_item = into[i];
            } else if (into[i] > last_visible_item) {
                last_visible_item = into[i];
            }
        }
        return last_visible_item;
    }

    // Get similar ads after loading detail page
    private void getSimilarAds(final String url) {
        // For example "&offset=10&limit=10", plus "&timestamp=..." once a response has supplied
        // one.
        String queryString = "&offset=" + this.similarAdsCurQueryOffset + "&limit=" + this.similarAdsCurQueryLimit;
        if (this.similarAdsTimestamp > 0) {
            queryString += "&timestamp=" + this.similarAdsTimestamp;
        }
        String finalUrl = url + queryString;
        ApiRestClient.get(finalUrl, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                        JSONObject dataObject = response.getJSONObject("data");
                        JSONArray itemList;
                        // The seller-info endpoint nests the list under data.ads.data.list, while
                        // the search endpoint has it at data.list.
                        if (dataObject.has("ads")) {
                            JSONObject adsObject = dataObject.getJSONObject("ads");
                            JSONObject data = adsObject.getJSONObject("data");
                            itemList = new JSONArray(data.getString("list"));
                        } else {
                            itemList = new JSONArray(dataObject.getString("list"));
                        }

                        // The size before the merge decides below whether a ranged insert is
                        // enough.
                        int curSize = similarAdsArray.size();

                        if (dataObject.has("timestamp")) {
                            similarAdsTimestamp = Integer.parseInt(dataObject.getString("timestamp"));
                        }
                        if (itemList != null && itemList.length() > 0) {
                            // check for same ad and remove
                            AdModel adModel = new AdModel(AdDetailActivity.this, app);
                            // Each new item is built through AdModel. Any item already in the list
                            // with the same ad_id is removed before the new one is appended, so an
                            // ad repeated across pages moves to the end.
                            for(int m = 0; m < itemList.length(); m++) {
                                JSONObject itemObject = adModel.build((JSONObject)itemList.get(m));
                                for(int l = 0; l < similarAdsArray.size(); l++) {
                                    JSONObject otherItemObject = (JSONObject)similarAdsArray.get(l);
                                    if (otherItemObject.has("ad_id")) {
                                        if(itemObject.getString("ad_id").equals(otherItemObject.getString("ad_id"))) {
                                            similarAdsArray.remove(l);
                                        }
                                    }
                                }
                                similarAdsArray.add(itemObject);
                            }

                            similarAdsAdapter.setData(similarAdsArray);
                            similarAdsRecycleview.getRecycledViewPool().clear();
                            // The first page, or a merge that removed duplicates, gets a full
                            // refresh. Otherwise the new items are inserted at the old end: 10
                            // items plus 10 new ones with no repeats insert positions 10 to 19.
                            if (similarAdsCurQueryOffset == 0 || similarAdsArray.size() - curSize != itemList.length()) {
                                similarAdsAdapter.notifyDataSetChanged();
                            } else {
                                similarAdsAdapter.notifyItemRangeInserted(curSize, itemList.length());
                            }
                            similarAdsRecycleview.setVisibility(View.VISIBLE);
                            TextView similar_ads_title = findViewById(R.id.similar_ads_title);
                            String similarAdsTitleStr = "";
                            // The title names the dealer for the seller-list case and is generic
                            // otherwise, matching how the URL was chosen.
                            if (dealer_id > 0 && adObject.getInt("dealer_plan_id") != 5) {
	                            similarAdsTitleStr = getResources().getString(R.string.similar_ads_from, adObject.getString("dealer_name"));
                            } else {
	                            similarAdsTitleStr = getResources().getString(R.string.similar_ads);
                            }
                            similar_ads_title.setText(Html.fromHtml(similarAdsTitleStr));
                            similar_ads_title.setVisibility(View.VISIBLE);
                        }
                    }
                } catch (JSONException e) {
                    Log.d("MyActivity", "JSONException ex = " + e.toString());
                }
                // Runs after both a parsed and an unparsed response, so the next scroll can load
                // again.
                isLoadingSimilarAds = false;
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray timeline) {}

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                isLoadingSimilarAds = false;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                isLoadingSimilarAds = false;
            }
        });
    }

    // RecycleView on similar ads item
    @Override
    public void onItemClick(int position, Object obj) {
        // The tapped item is already in built form, so the new screen takes the data path: it
        // builds without a fetch and then calls incrementVisitor.
        JSONObject adObject = (JSONObject)obj;
        Intent intent = new Intent(AdDetailActivity.this, AdDetailActivity.class);
        intent.putExtra("data", adObject.toString());
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Makes the static field point at this screen again when it returns to the front, for
        // example after a stacked similar-ad screen closes.
        activity = this;
	    mFirebaseAnalytics.setCurrentScreen(this, getResources().getString(R.string.ad_details), null /* class override */);
    }

    /**
     * Fills the single shared message area and returns it so the caller can restyle it. Only
     * clickable calls attach a listener: product 30 opens the pay dialog and any other id goes to
     * openProduct.
     */
    private LinearLayout showBlockMessage(String message, boolean isClickable, final int product_id) {
	    LinearLayout blockMessage = findViewById(R.id.blockMsg_layout);
	    TextView blockMessage_txt = blockMessage.findViewById(R.id.blockMsg_txt);
	    if (isClickable) {
		    blockMessage.setOnClickListener(new View.OnClickListener() {
			    public void onClick(View view) {
				    if (product_id == 30) {
					    Utilities.showPayDialog(null, activity, ad_slug);
				    } else {
					    openProduct(product_id);
				    }
			    }
		    });
	    }
	    blockMessage_txt.setText(message);
	    blockMessage.setVisibility(View.VISIBLE);
	    return blockMessage;
    }

    private void showUserModerationOptions() {
        // Shown for statuses 3 and 7. The rules button opens the terms screen, and the moderator
        // screen receives the slug and returns its result with request code 1.
        Button ad_rules_btn = findViewById(R.id.ad_rules_btn);
        ad_rules_btn.setVisibility(View.VISIBLE);
        ad_rules_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(AdDetailActivity.this, TermsActivity.class);
                startActivity(intent);
            }
        });
        Button write_moderator_btn = findViewById(R.id.write_moderator_btn);
        write_moderator_btn.setVisibility(View.VISIBLE);
        write_moderator_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(AdDetailActivity.this, WriteToModeratorActivity.class);
                intent.putExtra("ad_slug", ad_slug);
                startActivityForResult(intent, 1);
            }
        });
    }
    private void hideUserModerationOptions() {
	    Button ad_rules_btn = findViewById(R.id.ad_rules_btn);
	    ad_rules_btn.setVisibility(View.GONE);
	    Button write_moderator_btn = findViewById(R.id.write_moderator_btn);
	    write_moderator_btn.setVisibility(View.GONE);
    }

    private void hideUserActionBtns() {
        // Hides the six owner buttons that the status branches may show, so the branch that
        // follows decides which of them appear.
        Button up_btn = findViewById(R.id.up_btn);
        up_btn.setVisibility(View.GONE);
        Button edit_btn = findViewById(R.id.edit_btn);
        edit_btn.setVisibility(View.GONE);
        Button active_btn = findViewById(R.id.active_btn);
        active_btn.setVisibility(View.GONE);
        Button inactivate_btn = findViewById(R.id.inactivate_btn);
        inactivate_btn.setVisibility(View.GONE);
        Button pay_ad_btn = findViewById(R.id.pay_ad_btn);
        pay_ad_btn.setVisibility(View.GONE);
        Button delete_btn = findViewById(R.id.delete_btn);
        delete_btn.setVisibility(View.GONE);
    }

    /**
     * Each show*Btn method makes its button visible and appends a {name, key} entry;
     * onPositiveClick acts on that key. The call order decides the order of entries in the action
     * dialog.
     */
    private void showUpBtn() {
        Button up_btn = findViewById(R.id.up_btn);
        up_btn.setVisibility(View.VISIBLE);
        up_btn.setOnClickListener(new View.OnClickListener() {
              public void onClick(View view) {
                  doUp();
               }
        });
        // A JSONException while adding the entry is ignored; the button stays visible but has no
        // dialog entry.
        try {
            JSONObject editAdObj = new JSONObject();
            editAdObj.put("name", getResources().getString(R.string.do_up));
            editAdObj.put("key", "up");
            editAdActionList.add(editAdObj);
        } catch (JSONException e) {}
    }

    private void showEditbtn() {
        Button edit_btn = findViewById(R.id.edit_btn);
        edit_btn.setVisibility(View.VISIBLE);
        edit_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                doEdit();
            }
        });
        try {
            JSONObject editAdObj = new JSONObject();
            editAdObj.put("name", getResources().getString(R.string.edit));
            editAdObj.put("key", "edit");
            editAdActionList.add(editAdObj);
        } catch (JSONException e) {}
    }

    private void showStatsBtn() {
        Button stats_btn = findViewById(R.id.stats_btn);
        stats_btn.setVisibility(View.VISIBLE);
        stats_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showStats();
            }
        });
        try {
            JSONObject editAdObj = new JSONObject();
            editAdObj.put("name", getResources().getString(R.string.stats));
            editAdObj.put("key", "stats");
            editAdActionList.add(editAdObj);
        } catch (JSONException e) {}
    }

    /**
     * The button and its dialog entry appear only when product 24 is in the cached products map.
     * The label formats the product's amount into the string, and both the tap and the dialog
     * entry open that product.
     */
    private void showActivateBtn() {
        try {
            LinkedHashMap<String, JSONObject> productsObj = app.getMapData("products");
            if(productsObj.containsKey(String.valueOf(24))) {
                JSONObject productObj = (JSONObject)productsObj.get(String.valueOf(24));
                int amount = productObj.getInt("amount");
                String btnName = getResources().getString(R.string.active_btn, amount);
                Button active_btn = findViewById(R.id.active_btn);
                active_btn.setVisibility(View.VISIBLE);
                active_btn.setText(btnName);
                active_btn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        openProduct(24); // opens product window
                    }
                });
                JSONObject editAdObj = new JSONObject();
                editAdObj.put("name", btnName);
                editAdObj.put("key", "activate");
                editAdActionList.add(editAdObj);
            }
        } catch (JSONException e) {
            Log.d("MyActivity", "openProduct() JSONException e "+e.toString());
        }
    }

    /**
     * Same pattern for product 30, but a tap opens the pay dialog for the slug instead of the
     * purchase screen.
     */
    private void showPayBtn() {
        try {
            LinkedHashMap<String, JSONObject> productsObj = app.getMapData("products");
            if(productsObj.containsKey(String.valueOf(30))) {
                JSONObject productObj = (JSONObject)productsObj.get(String.valueOf(30));
                int amount = productObj.getInt("amount");
                String btnName = activity.getResources().getString(R.string.pay_amount_money, amount);
                Button pay_ad_btn = findViewById(R.id.pay_ad_btn);
                pay_ad_btn.setVisibility(View.VISIBLE);
                pay_ad_btn.setText(btnName);
                pay_ad_btn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        Utilities.showPayDialog(null, activity, ad_slug);
                    }
                });
                JSONObject editAdObj = new JSONObject();
                editAdObj.put("name", btnName);
                editAdObj.put("key", "pay");
                editAdActionList.add(editAdObj);
            }
        } catch (JSONException e) {
            Log.d("MyActivity", "openProduct() JSONException e "+e);
        }
    }

    /**
     * The confirmation leads to the reason sheet, and the chosen reason reaches doInactivate
     * through bottomSheetItemClicked.
     */
    private void showInactivateBtn() {
        Button inactivate_btn = findViewById(R.id.inactivate_btn);
        inactivate_btn.setVisibility(View.VISIBLE);
        inactivate_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showInActivateDialog(AdDetailActivity.this,
                    getResources().getString(R.string.are_you_sure_to_inactivate_ad));
            }
        });
        try {
            JSONObject editAdObj = new JSONObject();
            editAdObj.put("name", getResources().getString(R.string.deactivate_ad));
            editAdObj.put("key", "deactivate");
            editAdActionList.add(editAdObj);
        } catch (JSONException e) {}
    }

    /**
     * The confirmation's yes runs doDelete, which finishes the screen with a refresh result when
     * it succeeds.
     */
    private void showDeleteBtn() {
        Button delete_btn = findViewById(R.id.delete_btn);
        delete_btn.setVisibility(View.VISIBLE);
        delete_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showDeleteDialog(AdDetailActivity.this, getResources().getString(R.string.are_you_sure_to_delete_ad));
            }
        });
        try {
            JSONObject editAdObj = new JSONObject();
            editAdObj.put("name", getResources().getString(R.string.delete_ad));
            editAdObj.put("key", "delete");
            editAdActionList.add(editAdObj);
        } catch (JSONException e) {}
    }

    /**
     * Shows a purchase row for each paid product present in the cached products map. Each tap
     * opens BuyProductActivity with the slug, the product JSON and the matching *_until date,
     * which is read from adObject at click time, so a refetch by updateAdPaidDates is picked up.
     * One try covers every row, so a JSONException stops all rows after it.
     */
    private void buildPaidServicesActions() {
        try {
           // premium
            LinkedHashMap<String, JSONObject> productsObj = app.getMapData("products");
            TextView paid_services_title_txt = findViewById(R.id.paid_services_title_txt);
            paid_services_title_txt.setVisibility(View.VISIBLE);
            if (productsObj.containsKey(String.valueOf(23))) {
                final JSONObject productObj = (JSONObject)productsObj.get(String.valueOf(23));
                productName = productObj.getString("name");
                LinearLayout premium = findViewById(R.id.product_premium_layout);
                premium.setVisibility(View.VISIBLE);
                premium.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        try {
                            Intent intent = new Intent(AdDetailActivity.activity, BuyProductActivity.class);
                            intent.putExtra("ad_slug", ad_slug);
                            intent.putExtra("type_id", type_id);
                            intent.putExtra("product", productObj.toString());
                            intent.putExtra("date_until", adObject.getString("premium_until"));
                            startActivityForResult(intent, 1);
                        } catch (JSONException e) {}
                    }
                });
	            TextView premium_txt  = findViewById(R.id.product_premium_txt);
                premium_txt.setText(getResources().getString(R.string.premium));
            }
            // vip
	        if (productsObj.containsKey(String.valueOf(1))) {
		        final JSONObject productObj = (JSONObject)productsObj.get(String.valueOf(1));
		        productName = productObj.getString("name");
		        LinearLayout vip_ad = findViewById(R.id.product_vip_ad_layout);
		        vip_ad.setVisibility(View.VISIBLE);
                vip_ad.setOnClickListener(new View.OnClickListener() {
                   public void onClick(View view) {
                       try {
                           Intent intent = new Intent(AdDetailActivity.this, BuyProductActivity.class);
                           intent.putExtra("ad_slug", ad_slug);
                           intent.putExtra("product", productObj.toString());
                           intent.putExtra("date_until", adObject.getString("vipped_until"));
                           startActivityForResult(intent, 1);
                       } catch (JSONException e) {}
                   }
                });
                TextView vip_ad_txt  = findViewById(R.id.product_vip_txt);
                // An ad with is_vip "1" shows the product's name; any other ad shows the make-VIP
                // offer.
                if (adObject.getString("is_vip").equals("1")) {
                    vip_ad_txt.setText(productName);
                } else {
                    vip_ad_txt.setText(getResources().getString(R.string.make_vip));
                }
	        }
            // to top
	        if (productsObj.containsKey(String.valueOf(9))) {
		        final JSONObject productObj = (JSONObject)productsObj.get(String.valueOf(9));
		        productName = productObj.getString("name");
		        LinearLayout vip_ad = findViewById(R.id.product_toTop_ad_layout);
		        vip_ad.setVisibility(View.VISIBLE);
		        vip_ad.setOnClickListener(new View.OnClickListener() {
			        public void onClick(View view) {
				        try {
					        Intent intent = new Intent(AdDetailActivity.this, BuyProductActivity.class);
					        intent.putExtra("ad_slug", ad_slug);
					        // Unlike premium, this row sends no type_id.
					        intent.putExtra("product", productObj.toString());
					        intent.putExtra("date_until", adObject.getString("topped_until"));
					        startActivityForResult(intent, 1);
				        } catch (JSONException e) {}
			        }
		        });
		        TextView vip_ad_txt   = findViewById(R.id.product_toTop_txt);
		        vip_ad_txt.setText(productName);
	        }
            // instagram post
	        if (productsObj.containsKey(String.valueOf(19))) {
		        final JSONObject productObj = (JSONObject)productsObj.get(String.valueOf(19));
		        productName = productObj.getString("name");
		        LinearLayout instagram_post_ad = findViewById(R.id.product_instagram_post_layout);
		        instagram_post_ad.setVisibility(View.VISIBLE);
		        instagram_post_ad.setOnClickListener(new View.OnClickListener() {
			        public void onClick(View view) {
				        Intent intent = new Intent(AdDetailActivity.this, BuyProductActivity.class);
				        // This row and the next send no date_until.
				        intent.putExtra("ad_slug", ad_slug);
				        intent.putExtra("type_id", type_id);
				        intent.putExtra("product", productObj.toString());
				        startActivityForResult(intent, 1);
			        }
		        });
		        TextView instagram_ad_txt   = findViewById(R.id.product_instagram_post_txt);
		        instagram_ad_txt.setText(productName);
	        }
            // instagram promo
	        if (productsObj.containsKey(String.valueOf(11))) {
		        final JSONObject productObj = (JSONObject)productsObj.get(String.valueOf(11));
		        productName = productObj.getString("name");
		        LinearLayout instagram_promo_ad = findViewById(R.id.product_instagrampromo_ad_layout);
		        instagram_promo_ad.setVisibility(View.VISIBLE);
		        instagram_promo_ad.setOnClickListener(new View.OnClickListener() {
			        public void onClick(View view) {
				        Intent intent = new Intent(AdDetailActivity.this, BuyProductActivity.class);
				        intent.putExtra("ad_slug", ad_slug);
				        intent.putExtra("product", productObj.toString());
				        startActivityForResult(intent, 1);
			        }
		        });
		        TextView instagram_promo_txt   = findViewById(R.id.product_instagrampromo_ad_txt);
		        instagram_promo_txt.setText(productName);
	        }
            // color
	        if (productsObj.containsKey(String.valueOf(2))) {
		        final JSONObject productObj = (JSONObject)productsObj.get(String.valueOf(2));
		        productName = productObj.getString("name");
		        LinearLayout paint_ad = findViewById(R.id.product_paint_ad_layout);
		        paint_ad.setVisibility(View.VISIBLE);
                paint_ad.setOnClickListener(new View.OnClickListener() {
                   public void onClick(View view) {
                       try {
                           Intent intent = new Intent(AdDetailActivity.this, BuyProductActivity.class);
                           intent.putExtra("ad_slug", ad_slug);
                           intent.putExtra("product", productObj.toString());
                           intent.putExtra("date_until", adObject.getString("colored_until"));
                           startActivityForResult(intent, 1);
                       } catch (JSONException e) {}
                   }
                });
                TextView paint_ad_txt = findViewById(R.id.product_paint_ad_txt);
                // An ad that already has a colour shows the painted text instead of the product
                // name.
                if (!adObject.isNull("ad_color") && adObject.getString("ad_color").length() > 0) {
                    paint_ad_txt.setText(getResources().getString(R.string.painted_ad_txt));
                } else {
                    paint_ad_txt.setText(productName);
                }
	        }
            // autoup
	        if (productsObj.containsKey(String.valueOf(3))) {
		        final JSONObject productObj = (JSONObject)productsObj.get(String.valueOf(3));
		        productName = productObj.getString("name");
		        LinearLayout autoup_ad = findViewById(R.id.product_autoup_ad_layout);
			    autoup_ad.setVisibility(View.VISIBLE);
                autoup_ad.setOnClickListener(new View.OnClickListener() {
                   public void onClick(View view) {
                       try {
                           Intent intent = new Intent(AdDetailActivity.this, BuyProductActivity.class);
                           intent.putExtra("ad_slug", ad_slug);
                           intent.putExtra("product", productObj.toString());
                           intent.putExtra("date_until", adObject.getString("autoup_until"));
                           startActivityForResult(intent, 1);
                       } catch (JSONException e) {}
                   }
                });
                TextView autoup_ad_txt   = findViewById(R.id.product_autoup_txt);
                autoup_ad_txt.setText(productName);
	        }
	        // urgent
	        if (productsObj.containsKey(String.valueOf(4))) {
                final JSONObject productObj = (JSONObject)productsObj.get(String.valueOf(4));
		        productName = productObj.getString("name");
		        LinearLayout urgent_ad = findViewById(R.id.product_urgent_ad_layout);
		        urgent_ad.setVisibility(View.VISIBLE);
		        urgent_ad.setOnClickListener(new View.OnClickListener() {
			        public void onClick(View view) {
				        try {
					        Intent intent = new Intent(AdDetailActivity.this, BuyProductActivity.class);
					        intent.putExtra("ad_slug", ad_slug);
					        intent.putExtra("product", productObj.toString());
					        intent.putExtra("date_until", adObject.getString("urgent_until"));
					        startActivityForResult(intent, 1);
				        } catch (JSONException e) {}
			        }
		        });
		        TextView urgent_ad_txt   = findViewById(R.id.product_urgent_ad_txt);
		        urgent_ad_txt.setText(productName);
	        }
        } catch (JSONException e) {}
    }

    /**
     * Fetches the ad again with no_counter=1 and replaces adObject with the built result. The
     * callback runs only after a successful outcome; on failure nothing changes, and the page
     * itself is never rebuilt here.
     */
    private void updateAdPaidDates(int ad_id, final Runnable callback) {
        ApiRestClient.get("/ads/" + ad_id + "?no_counter=1", null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                        JSONObject dataObject = response.getJSONObject("data");
                        AdModel adModel = new AdModel(AdDetailActivity.this, app);
                        JSONObject itemObject = adModel.build(dataObject);
                        adObject = new JSONObject(itemObject.toString());
                        callback.run();
                    }
                } catch (JSONException e) {}
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray timeline) {}
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {}
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {}
        });
    }

    /**
     * Fills the seller row. A tap opens the company page when dealer_id is positive and the
     * seller's ad list by user_hash otherwise. An empty name falls back to the generic user
     * string.
     */
    private void setUserSellerRow(String user_image, String user_name, final String user_hash, int user_ads_count, final int dealer_id, int user_last_activity, JSONObject user_message_data) {
        ImageView userAvatar_img = findViewById(R.id.userAvatar_img);
	    int placeholder = Utilities.isNightMode() ? R.drawable.account_avatar_ic : R.drawable.account_avatar_ic;
        Ion.with(userAvatar_img)
            .placeholder(placeholder)
            .error(placeholder)
            .load(user_image);
	    TextView user_name_txt   = findViewById(R.id.username_txt);
        user_name_txt.setText(user_name.isEmpty() ? getResources().getString(R.string.user) : user_name);
        LinearLayout userinfo_layout = findViewById(R.id.userinfo_layout);
        userinfo_layout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent;
	            if (dealer_id > 0) {
                    intent = new Intent(AdDetailActivity.this, CompanyDetailActivity.class);
                    intent.putExtra("dealer_id", dealer_id);
	            } else {
                    intent = new Intent(AdDetailActivity.this, AdsSellerActivity.class);
                    intent.putExtra("user_hash", user_hash);
	            }
	            startActivity(intent);
            }
        });

        TextView user_ads_amount_txt   = findViewById(R.id.user_ads_amount_txt);
	    String plural_str = "";
	    if (dealer_id > 0) {
	        // The dealer and private plural resources are both filled with the same count for the
	        // quantity and the number.
	        plural_str = activity.getResources().getQuantityString(R.plurals.number_of_business_ads, user_ads_count, user_ads_count);
	    } else {
            plural_str = activity.getResources().getQuantityString(R.plurals.number_of_user_ads, user_ads_count, user_ads_count);
	    }
        user_ads_amount_txt.setText(plural_str);

        try {
	        TextView user_last_activity_txt   = findViewById(R.id.user_last_activity_txt);
	        String last_activity_text = Utilities.getLastActivityText(activity, user_last_activity);
	        // An empty activity text hides the row. A text equal to the "online" string also shows
	        // the online dot.
	        if (!last_activity_text.isEmpty()) {
		        user_last_activity_txt.setText(Html.fromHtml(last_activity_text));
		        if (last_activity_text.equals(activity.getResources().getString(R.string.online))) {
			        findViewById(R.id.online_status).setVisibility(View.VISIBLE);
		        }
	        } else {
		        user_last_activity_txt.setVisibility(View.GONE);
	        }

            TextView reply_percentage_txt = findViewById(R.id.reply_percentage_txt);
            TextView reply_time_txt = findViewById(R.id.reply_time_txt);
            // Without message data, both reply statistics are hidden. Otherwise the reply time
            // goes through the helper and the reply percentage is formatted into the string.
            if (user_message_data == null) {
                reply_percentage_txt.setVisibility(View.GONE);
                reply_time_txt.setVisibility(View.GONE);
            } else {
                reply_time_txt.setText(Utilities.getReplyTimeText(activity, user_message_data.getInt("reply_time")));
                reply_percentage_txt.setText(activity.getResources().getString(R.string.for_several_days_ago, user_message_data.getInt("reply_percentage")));
            }
        } catch (JSONException e) {

        }
    }

    /**
     * The rating block is hidden when dealer_rating is null or 0. Otherwise the score is formatted
     * with "0.#" and a '.' separator, so 4.26 shows as "4.3", and five stars are drawn, filled up
     * to Math.round of the rating: 3.5 fills 4.
     */
    private void setDealerRating(JSONObject dataObject) {
        try {
            LinearLayout rating_lt = findViewById(R.id.rating_lt);
            rating_lt.setVisibility(View.VISIBLE);

            TableRow stars_tr = findViewById(R.id.rating_value_tr);
            final TextView rating_score_txt = findViewById(R.id.rating_score_txt);
            TextView rating_rate_count_txt = findViewById(R.id.rating_rate_count_txt);

            if (dataObject.isNull("dealer_rating") || dataObject.getInt("dealer_rating") == 0) {
                rating_lt.setVisibility(View.GONE);
            } else {
	            if (dataObject.isNull("dealer_rating")) dataObject.put("dealer_rating", 0);
	            if (dataObject.isNull("dealer_review_count")) dataObject.put("dealer_review_count", 0);
	            DecimalFormat decim = new DecimalFormat("0.#");
	            DecimalFormatSymbols otherSymbols = decim.getDecimalFormatSymbols();
	            otherSymbols.setDecimalSeparator('.');
	            decim.setDecimalFormatSymbols(otherSymbols);

	            // show rating
	            final float ratingValue = Float.parseFloat(dataObject.getString("dealer_rating"));
	            stars_tr.removeAllViews();
	            if (ratingValue == 0) {
		            rating_score_txt.setVisibility(View.GONE);
	            } else {
		            rating_score_txt.setText(decim.format(Double.parseDouble(String.valueOf(ratingValue))));
	            }
	            TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(Utilities.dpToPx(activity,10), Utilities.dpToPx(activity,10));
	            // Every star shares one 10dp layout params object with a 3dp right margin.
	            for (int k = 1; k <= 5; k++) {
		            ImageView starImg = new ImageView(activity);
		            // convert dp to pixels
		            layoutParams.setMargins(0, 0, Utilities.dpToPx(activity,3), (ratingValue == 0) ? 5 : 0);
		            starImg.setImageResource(k <= Math.round(ratingValue) ? R.drawable.star_filled : R.drawable.star_empty);
		            starImg.setLayoutParams(layoutParams);
		            stars_tr.addView(starImg);
	            }

                // The review count is read after any null has been replaced with 0 above, so
                // getInt does not fail on it.
                int reviewCount = dataObject.getInt("dealer_review_count");
                rating_rate_count_txt.setText(activity.getResources().getQuantityString(R.plurals.review_count, reviewCount, reviewCount));
                rating_lt.setVisibility(View.VISIBLE);

                // With a rating, a tap opens the reviews list for the entity id and type from the
                // payload; the add-review path first sends logged-out users to the login screen.
                rating_lt.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        Intent intent;
                        try {
	                        if (ratingValue == 0) {
		                        // if user not loggedin - open login activity
		                        if(!SharedData.isLoggedIn) {
			                        intent = new Intent(activity, LoginActivity.class);
			                        startActivity(intent);
			                        return;
		                        }
		                        intent = new Intent(activity, ReviewsAddActivity.class);
		                        intent.putExtra("entity_id", dataObject.getInt("id"));
		                        intent.putExtra("entity_type_id", dataObject.getInt("entity"));
	                        } else {
		                        intent = new Intent(activity, ReviewsActivity.class);
		                        JSONObject params = new JSONObject();
		                        params.put("entity_id", dataObject.getInt("id"));
		                        params.put("entity_type_id", dataObject.getInt("entity"));
		                        intent.putExtra("data", params.toString());
	                        }
                            startActivity(intent);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (JSONException e) {
            Log.d("MyActivity", "JSONException ex = " + e.getMessage());
        }
    }

    // request the ad again to update its view counter and load the extra details
    private void incrementVisitor(String query) {
        // The query is "" on first load from data and "?no_counter=1" after an edit result. Only
        // the seller and comment extras are rebuilt from the response, not the main page.
        ApiRestClient.get("/ads/" + ad_id + query, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if(response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                        JSONObject dataObject = response.getJSONObject("data");
                        buildExtraDataAdDetails(dataObject);
                    }
                } catch (JSONException e) {}
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray timeline) {}
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {}
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {}
        });
    }

    private void buildExtraDataAdDetails(JSONObject dataObject) {
        try {
        // Dealer name and image are used when present and non-null; otherwise the user's are used.
        String userName = dataObject.getString(!dataObject.has("dealer_name") || dataObject.isNull("dealer_name") ? "user_name" : "dealer_name");
        String image = dataObject.getString(!dataObject.has("dealer_image") || dataObject.isNull("dealer_image") ? "user_image" : "dealer_image");
        // A local dealer_id that only feeds the seller row; the dealer_id field is left unchanged.
        int dealer_id = dataObject.has("dealer_id") && !dataObject.isNull("dealer_id") && dataObject.getInt("dealer_id") > 0 ? dataObject.getInt("dealer_id") : 0;
        int user_ads_count = dataObject.has("user_ads_count") && !dataObject.isNull("user_ads_count") ? dataObject.getInt("user_ads_count") : 0;
        int user_last_activity = (dataObject.isNull("user_last_activity")) ? 0 : dataObject.getInt("user_last_activity");
        JSONObject user_message_data = (dataObject.isNull("user_message_data")) ? null : dataObject.getJSONObject("user_message_data");

        setUserSellerRow(image, userName, dataObject.getString("user_hash"), user_ads_count, dealer_id, user_last_activity, user_message_data);

        setDealerRating(dataObject);

        // When comments are disabled, the counts and the auto-open are skipped entirely.
        if (comment_allowed != 2) {
            JSONArray records = dataObject.getJSONArray("comments");
            numOfComments = 0;
            // Each record counts once, plus its children. For example, 2 comments with 3 replies
            // in all give 5.
            for (int j = 0; j < records.length(); j++) {
                numOfComments += 1;
                JSONArray answers = ((JSONObject) records.get(j)).getJSONArray("children");
                numOfComments += answers.length();
            }
            Button comments_btn = findViewById(R.id.comments_btn);
            if (numOfComments > 0) {
                JSONObject userObject = app.getUserObject();
                int unread_count = 0;
                // The unread count is shown only when the logged-in user owns the ad; everyone
                // else sees 0 new.
                if (userObject.has("id") && adObject != null) {
                    if (adObject.getInt("user_id") == userObject.getInt("id")) {
                        unread_count = adObject.getInt("unread_count");
                    }
                }
                comments_btn.setText(Utilities.commentsTotalAndNew(numOfComments, unread_count, this));
            } else {
                comments_btn.setText(getResources().getString(R.string.no_comments));
            }
            // An auto-push launch opens the comments once, as soon as they are first counted.
            if (isAutoPush && getIntent().getBooleanExtra("isAutoPush", false)) {
                getIntent().removeExtra("isAutoPush");
                showComments(isAutoPush);
            }
        }
        } catch (JSONException e) {
            Log.d("MyActivity", "JSONException e = "+e.toString());
        }
    }

    /**
     * Sends the ids, owner and dealer data, counts, permission value and comment id as one JSON
     * string extra, and records the flag it was opened with.
     */
    private void showComments(boolean isAutoPush) {
        try {
            Intent intent = new Intent(AdDetailActivity.this, CommentsAdActivity.class);
            JSONObject params = new JSONObject();
            params.put("ad_id", ad_id);
            params.put("ad_user_id", ad_user_id);
            params.put("user_id", user_id);
            params.put("loggedin_dealer_id", loggedin_dealer_id);
            params.put("dealer_id", dealer_id);
            params.put("endpoint", "ads");
            params.put("numOfComments", numOfComments);
            params.put("comment_allowed", comment_allowed);
            params.put("isAutoPush", isAutoPush);
            params.put("comment_id", comment_id);
            intent.putExtra("data", params.toString());
            startActivityForResult(intent, 1);
            this.isAutoPush = isAutoPush;
        } catch (JSONException e) {
            Log.d("MyActivity", "JSONException ex = " + e.getMessage());
        }
    }

    /**
     * Puts the text on the clipboard as a plain-text clip labelled "text", then shows the given
     * toast.
     */
    private void copyToClipboard(String text, String message) {
        ClipboardManager clipboard = (ClipboardManager) this.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("text", text);
        clipboard.setPrimaryClip(clip);
        Utilities.showToastMsg(this, message);
    }

	private void setShareIntent(Intent shareIntent) {
		// Does nothing while no provider has been set.
		if (this.mShareActionProvider != null) {
			this.mShareActionProvider.setShareIntent(shareIntent);
		}
	}

	@Override
	public void onSliderClick(BaseSliderView slider) {
        Intent intent = new Intent(this, FullScreenView.class);
        try {
            if ((video_url.length() > 0 && curSliderPosition == 1) || (video_url.length() > 0 && images.length() == 1)) {
                doPlayVideo(activity);
            } else if (adObject.has("banner")) {
	            if (curSliderPosition == images.length() - 1) {
	            	doLastAdBanner(activity);
                } else {
                    // The banner case sends the banner JSON to the gallery but no isYandex flag;
                    // the plain case below sends isYandex and no banner.
                    intent.putExtra("banner", adObject.get("banner").toString());
		            intent.putExtra("title", title);
		            intent.putExtra("position", String.valueOf(curSliderPosition));
		            intent.putExtra("images", images.toString());
                    intent.putExtra("video_url", video_url);
		            intent.putExtra("class", activity.getClass().getSimpleName());
		            startActivity(intent);
	            }
            } else {
	            intent.putExtra("title", title);
	            intent.putExtra("position", String.valueOf(curSliderPosition));
	            intent.putExtra("images", images.toString());
                intent.putExtra("video_url", video_url);
                intent.putExtra("isYandex", hasYandexBanner);
	            intent.putExtra("class", activity.getClass().getSimpleName());
	            startActivity(intent);
            }
        } catch (JSONException e) {}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

    @Override
    public void onPageSelected(int position) {
        // The counter is written first and then replaced with the ad label on the banner and
        // native slides.
        String counter_str = String.valueOf(position + 1) + "/" + lengthOfImages;
        current_img_slide_txt.setText(counter_str);
        curSliderPosition = position;
        // The seller badge is hidden on the video slide.
        if ((video_url.length() > 0 && curSliderPosition == 1) || (video_url.length() > 0 && images.length() == 1)) {
            seller_layout.setVisibility(View.GONE);
        } else {
            // With a banner, the last index is the banner: it is labelled as an ad and an
            // impression event is sent each time it is selected.
            if (adObject.has("banner") && (curSliderPosition == images.length() - 1)) {
                current_img_slide_txt.setText(getResources().getString(R.string.ad));
                seller_layout.setVisibility(View.GONE);
                sendAdLastViewedEvent();
            } else if (hasYandexBanner && curSliderPosition == images.length()) {
                current_img_slide_txt.setText(getResources().getString(R.string.ad));
                urgent_ad_badge_layout.setVisibility(View.GONE);
                seller_layout.setVisibility(View.GONE);
            } else {
                seller_layout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Runs only when the user is logged in and both the ad and the menu exist. It then requires
     * the viewer to be the owner, a dealer matching the ad's dealer, or user id 135. It swaps the
     * favourite item for edit, shows the edit area and hides the complaint button, and nothing
     * here hides them again.
     */
    private void showEditLayout(Menu menu) {
	    try {
		    if (!SharedData.isLoggedIn || adObject == null || menu == null) {
			    return;
		    }
		    if (adObject.getInt("user_id") != user_id && (loggedin_dealer_id <= 0 || loggedin_dealer_id != adObject.getInt("dealer_id"))
                && user_id != 135) {
			    return;
		    }
		    MenuItem menuItemFav = menu.findItem(R.id.menu_item_favorite);
		    menuItemFav.setVisible(false);
            MenuItem editMenuItem = menu.findItem(R.id.menu_item_edit);
		    editMenuItem.setVisible(true);
		    LinearLayout edit_layout = findViewById(R.id.edit_layout);
		    edit_layout.setVisibility(View.VISIBLE);
		    complain_btn = findViewById(R.id.complain_btn);
		    complain_btn.setVisibility(View.GONE);
	    } catch (JSONException e) {
		    Log.d("MyActivity", "showEditLayout() JSONException e = "+e.toString());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_ad_detail, menu);
	    // Stored so that a build finishing later can call showEditLayout with a real menu.
	    this.menu = menu;
	    MenuItem item = menu.findItem(R.id.menu_item_favorite);

        MenuItem shareItem = menu.findItem(R.id.menu_item_share);
        shareItem.setIcon(new IconicsDrawable(this).icon(GoogleMaterial.Icon.gmd_share).color(Color.WHITE).sizeDp(20));
	    MenuItem editMenuItem = menu.findItem(R.id.menu_item_edit);
	    editMenuItem.setIcon(new IconicsDrawable(this).icon(GoogleMaterial.Icon.gmd_edit).color(Color.WHITE).color(Color.WHITE).sizeDp(20));
	    // Hidden by default; showEditLayout makes it visible for the people allowed to edit.
	    editMenuItem.setVisible(false);
	    showEditLayout(menu); // if editable - show edit buttons according status for loggedin users

	    // The favourite icon is drawn from is_favorite, which a build may already have set.
	    if (item != null) {
            // store a reference to menu item
            this.favoriteMenuItem = item;
            setFavoriteMenuItem();
        }
        return true;
    }

	private void showPhoneOptionsBottomSheet() {
        try {
	        // One phone skips the chooser. Several phones open the list sheet, whose pick returns
	        // through bottomSheetItemClicked under the "select_phone" key. A call is logged in
	        // both cases.
	        if (phones.length() == 1) { // auto show call options if number count = 1
		        phoneNumber = (String)phones.getJSONObject(0).getString("name");
		        showContactOptionsBottomSheet(phoneNumber);
	        } else {
	        	// Show list of phones bottom sheet
		        ItemObj itemObj = new ItemObj(getResources().getString(R.string.select_phone), "", 0, "select_phone", false, false, -1);
		        bottomSheetChoosePhone = new BottomSheetCustomFragment(itemObj, phones, this);
		        bottomSheetChoosePhone.setCallback(this);
		        bottomSheetChoosePhone.show(getSupportFragmentManager(), bottomSheetChoosePhone.getTag());
	        }
	        ApiRestClient.logCall(ad_id);
        } catch (JSONException e) {}
	}

	@Override
	public void bottomSheetItemClicked(ItemObj selector, int position, JSONObject extra) {
	    // Dismisses whichever list sheet was shown last, the phone chooser or the reason list.
	    if (bottomSheetChoosePhone != null) bottomSheetChoosePhone.dismiss();
	    try {
		    if (selector.key == "select_phone") {
			    phoneNumber = (String)extra.getString("name");
			    showContactOptionsBottomSheet(phoneNumber);
		    } else if (selector.key.equals("select_deactivate_reason")) { // show deactivate ad reason page
			    doInactivate(extra.getInt("id"));
		    }
	    } catch (JSONException e) {}
    }

    /**
     * A new sheet is made for each number, with the number as its title; it then calls
     * bottomSheetDone with its view so the actions can be wired.
     */
    public void showContactOptionsBottomSheet(String phoneNumber) {
        bottomSheetFragment = new BottomSheetContactFragment(this);
        Bundle bundle = new Bundle();
        bundle.putString("title", phoneNumber);
        bottomSheetFragment.setArguments(bundle);
        bottomSheetFragment.show(getSupportFragmentManager(), bottomSheetFragment.getTag());
    }

    @Override
    public void bottomSheetDone(View view) {
        //Called from BottomSheetContactFragment callback
        LinearLayout call_action_lt = view.findViewById(R.id.call_action_lt);
        call_action_lt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
	            isLastAdCall = false;
                onCall(phoneNumber);
                bottomSheetFragment.dismiss();
            }
        });

        LinearLayout copy_action_lt = view.findViewById(R.id.copy_action_lt);
        copy_action_lt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                copyToClipboard(phoneNumber, getResources().getString(R.string.number_copied));
                bottomSheetFragment.dismiss();
            }
        });

	    LinearLayout sms_action_lt = view.findViewById(R.id.sms_action_lt);
	    sms_action_lt.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View view) {
			    try {
                    Bundle mBundle = new Bundle();
                    mBundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "ad");
                    mBundle.putString(FirebaseAnalytics.Param.ITEM_ID, ad_slug);
                    mFirebaseAnalytics.logEvent("sms_send", mBundle);
				    // Opens the messaging app at the number with a prefilled body and logs an
				    // event; a SecurityException shows the generic error dialog instead.
				    Intent intent = new Intent(Intent.ACTION_VIEW);
				    intent.setData(Uri.parse("sms:" + phoneNumber));
				    intent.putExtra("sms_body", getResources().getString(R.string.request_from_mashina));
				    startActivity(intent);
				    bottomSheetFragment.dismiss();
			    } catch (SecurityException e) {
				    Utilities.showDialog(AdDetailActivity.this, getResources().getString(R.string.error_occured_please_try_again));
			    }
		    }
	    });

	    // whatsapp
        LinearLayout whatsapp_action_lt = view.findViewById(R.id.whatsapp_action_lt);
        whatsapp_action_lt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The WhatsApp link is opened only inside that app, and the event is logged only
                // then; without the app a dialog explains why. The sheet closes in both cases.
                String url = "https://api.whatsapp.com/send?phone=" + phoneNumber + "&text=";
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                if (Utilities.isAppInstalled(activity, "com.whatsapp")) {
                    i.setPackage("com.whatsapp");
                    startActivity(i);
                    Bundle mBundle = new Bundle();
                    mBundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "ad");
                    mBundle.putString(FirebaseAnalytics.Param.ITEM_ID, ad_slug);
                    mFirebaseAnalytics.logEvent("whatsapp", mBundle);
                } else {
                    Utilities.showDialog(activity,
                        getResources().getString(R.string.whatsapp_not_installed));
                }
                bottomSheetFragment.dismiss();
            }
        });

	    // whatsapp business
	    LinearLayout whatsapp_business_action_lt = view.findViewById(R.id.whatsapp_business_action_lt);
        // The business option is shown only when that app is installed, and it is rewired on every
        // sheet.
        if (Utilities.isAppInstalled(activity, "com.whatsapp.w4b")) {
            whatsapp_business_action_lt.setVisibility(View.VISIBLE);
            whatsapp_business_action_lt.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    String url = "https://api.whatsapp.com/send?phone=" + phoneNumber + "&text=";
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    i.setPackage("com.whatsapp.w4b");
                    startActivity(i);
                    Bundle mBundle = new Bundle();
                    mBundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "ad");
                    mBundle.putString(FirebaseAnalytics.Param.ITEM_ID, ad_slug);
                    mFirebaseAnalytics.logEvent("whatsapp_business", mBundle);
                    bottomSheetFragment.dismiss();
                }
            });
        } else {
            whatsapp_business_action_lt.setVisibility(View.GONE);
        }
	}

	@Override
	public void onPageScrollStateChanged(int state) {}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        int id = item.getItemId();
        // Logged-in users toggle the favourite, and isFavoriteAction makes the result reach the
        // caller on back. Logged-out users get a toast and the login page.
        if(id == R.id.menu_item_favorite) {
            if (SharedData.isLoggedIn) {
	            isFavoriteAction = true;
                if (is_favorite) {
                    removeFavorite();
                } else {
                    addFavorite();
                }
            } else {
                Utilities.showToastMsg(activity, getResources().getString(R.string.login_to_save_favorites));
                Utilities.openLoginPage(activity);
            }
        } else if (id == R.id.menu_item_edit) {
            edit();
        } else if (id == R.id.menu_item_share) {
            share();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the collected actions as a radio list; position -1 clears any earlier selection. The
     * chosen index returns through onPositiveClick.
     */
    private void edit() {
		// Show edit alertbox list
	    FragmentManager fm = getFragmentManager();
        AlertDialogRadio alertDialogRadio = new AlertDialogRadio();
	    Bundle args = new Bundle();
	    args.putString("title", getResources().getString(R.string.action));
	    args.putInt("position", -1); // set to -1 to clear previous selected item
	    args.putString("list", editAdActionList.toString());
        alertDialogRadio.setArguments(args);
	    alertDialogRadio.show(fm, "alert_dialog_radio");
    }

    @Override
    public void onPositiveClick(int position) {
        try {
            JSONObject editAdObj = editAdActionList.get(position);
            if (editAdObj.getString("key").equals("up")) {
                doUp();
            } else if (editAdObj.getString("key").equals("edit")) {
                doEdit();
            } else if (editAdObj.getString("key").equals("deactivate")) {
                showInActivateDialog(AdDetailActivity.this, getResources().getString(R.string.are_you_sure_to_inactivate_ad));
            } else if (editAdObj.getString("key").equals("activate")) {
			    openProduct(24);
            } else if (editAdObj.getString("key").equals("stats")) {
                showStats();
            } else if (editAdObj.getString("key").equals("pay")) {
                Utilities.showPayDialog(null, activity, ad_slug);
            } else if (editAdObj.getString("key").equals("delete")) {
                showDeleteDialog(AdDetailActivity.this, getResources().getString(R.string.are_you_sure_to_delete_ad));
            }
        } catch (JSONException e) {}
    }

    /**
     * True when the ad id, as a string, is in the locally stored favourites set.
     */
    private boolean checkLocalFavorite() {
        Set<String> favorites = app.getStringSet("favorites");
        List<String> items = new ArrayList<>(favorites);
        return items.contains(String.valueOf(this.ad_id));
    }

    private void setFavoriteMenuItem() {
        // Does nothing until the options menu has stored the item.
        if(this.favoriteMenuItem == null) return;
        IconicsDrawable icon = (is_favorite)
            ? new IconicsDrawable(this).icon(GoogleMaterial.Icon.gmd_favorite).color(Color.WHITE).sizeDp(20)
        : new IconicsDrawable(this).icon(GoogleMaterial.Icon.gmd_favorite_border).color(Color.WHITE).sizeDp(20);
        this.favoriteMenuItem.setIcon(icon);
    }

    public void addFavorite() {
        // Ads without a positive id are ignored. Logged-in users send a POST. Otherwise the id is
        // added to a new copy of the stored set, where a repeated id collapses, and the copy is
        // saved. Every path hides the progress dialog; a success response with a non-success
        // outcome changes nothing and shows no error.
        if(this.ad_id > 0) {
            progressDialog.show();
            if (SharedData.isLoggedIn) {
                ApiRestClient.post("/ads/" + this.ad_id + "/favourite", postParams, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        try {
                            if(response!=null && response.has("outcome") && response.getString("outcome").equals("success")) {
                                addFavoriteSuccess();
                            }
                        } catch (JSONException e) {
                            Utilities.showDialog(AdDetailActivity.this, getResources().getString(R.string.error_favorite_add));
                        }
                        progressDialog.hide();
                    }
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONArray timeline) {
                        progressDialog.hide();
                    }
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        Utilities.showDialog(AdDetailActivity.this, getResources().getString(R.string.error_favorite_add));
                        progressDialog.hide();
                    }
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        Utilities.showDialog(AdDetailActivity.this, getResources().getString(R.string.error_favorite_add));
                        progressDialog.hide();
                    }
                });
            } else {
                Set<String> favorites = app.getStringSet("favorites");
                List<String> items = new ArrayList<>(favorites);
                items.add(String.valueOf(this.ad_id));
                Set<String> set = new HashSet<String>();
                set.addAll(items);
                app.saveSetToPref("favorites",set);
                addFavoriteSuccess();
                progressDialog.hide();
            }
        }
    }

    public void removeFavorite() {
        // Mirror of addFavorite: a DELETE for logged-in users, otherwise the id is removed from a
        // copy of the local set, which is then saved.
        if(this.ad_id > 0) {
            progressDialog.show();
            if (SharedData.isLoggedIn) {
                ApiRestClient.delete("/ads/" + this.ad_id + "/favourite", null, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        try {
                            if(response!=null && response.has("outcome") && response.getString("outcome").equals("success")) {
                                removeFavoriteSuccess();
                            }
                        } catch (JSONException e) {
                            Utilities.showDialog(AdDetailActivity.this, getResources().getString(R.string.error_favorite_remove));
                        }
                        progressDialog.hide();
                    }
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONArray timeline) {
                        progressDialog.hide();
                    }
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        Utilities.showDialog(AdDetailActivity.this, getResources().getString(R.string.error_favorite_remove));
                        progressDialog.hide();
                    }
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        Utilities.showDialog(AdDetailActivity.this, getResources().getString(R.string.error_favorite_remove));
                        progressDialog.hide();
                    }
                });
            } else {
                Set<String> favorites = app.getStringSet("favorites");
                List<String> items = new ArrayList<>(favorites);
                items.remove(String.valueOf(this.ad_id));
                Set<String> set = new HashSet<String>();
                set.addAll(items);
                app.saveSetToPref("favorites",set);
                removeFavoriteSuccess();
                progressDialog.hide();
            }
        }
    }

    /**
     * Besides updating the icon, sets the shared flag that makes the favourites cabinet load a
     * fresh list from the server.
     */
    private void addFavoriteSuccess() {
        is_favorite = true;
        setFavoriteMenuItem();
	    Utilities.showToastMsg(this, getResources().getString(R.string.ad_added_to_favorites));
	    // clear state of favorite list to request new list from backend
	    SharedData.refreshFavoritesCabinet = true;
    }

    private void removeFavoriteSuccess() {
        is_favorite = false;
        setFavoriteMenuItem();
		// clear state of favorite list to request new list from backend
	    SharedData.refreshFavoritesCabinet = true;
    }

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results are handled, and the extras are checked in this order: data,
        // writeModerator, product_id.
        if (resultCode == RESULT_OK) {
	        if (data.hasExtra("data")) {
		        final String params = data.getStringExtra("data");
		        isEditSuccess = data.getBooleanExtra("isEditSuccess", false);
		        // An edited listing comes back as data: the page is rebuilt from it and extras are
		        // fetched without counting a view.
		        buildAdDetailActivity(params);
		        // don't count stats on editing
		        incrementVisitor("?no_counter=1");
	        } else if (data.hasExtra("writeModerator")) { // emulate success and go back
		        Intent intent = new Intent();
		        intent.putExtra("doRefresh", true);
		        setResult(Activity.RESULT_OK, intent);
		        finish();
	        } else if (data.hasExtra("product_id")) {
                // Products 24 and 30 end by activating the ad here: the owner buttons switch to
                // the published set, the status is set to 1 locally and back will ask the caller
                // to refresh. Any other product refetches the ad and then redraws the paid rows
                // and the badge for that product.
                if (data.getIntExtra("product_id", 0) == 24 || data.getIntExtra("product_id", 0) == 30) {
                    try {
	                    Utilities.showToastMsg(activity, activity.getResources().getString(R.string.ad_has_been_activated));
		                nestedScrollView = findViewById(R.id.nested_scrollview);
		                nestedScrollView.smoothScrollTo(0 , 0);
		                setButtonsToActiveAd();
		                adObject.put("status", 1); // 1 - published
                        isRestoredSuccess = true;
                    } catch (JSONException e) {}
                } else {
                    isRestoredSuccess = true;
                    updateAdPaidDates(ad_id, new Runnable() {
                        @Override
                        public void run() {
                            // rebuild paid services
                            buildPaidServicesActions();
                            // apply badge to detail image slider
                            showPaidServicesBadge(data.getIntExtra("product_id", 0));
                        }
                    });
                }
            }
        }
    }

    /**
     * Resets the action list and shows the same owner buttons as a status 1 build, then hides the
     * message, delete and activate controls from the earlier status.
     */
    private void setButtonsToActiveAd() {
		// switch the action buttons to the active ad state
	    editAdActionList = new ArrayList<>();
		showUpBtn();
		showEditbtn();
		showStatsBtn();
		showInactivateBtn();

		LinearLayout blockMessage = findViewById(R.id.blockMsg_layout);
		blockMessage.setVisibility(View.GONE);
		Button delete_btn = findViewById(R.id.delete_btn);
		delete_btn.setVisibility(View.GONE);
		Button active_btn = findViewById(R.id.active_btn);
		active_btn.setVisibility(View.GONE);
    }

	public void onCall(String phone) {
    	// by default phone is not a banner's phone - unless this is last banner ads
    	if (isLastAdCall) {
		    try {
			    JSONObject banner = (JSONObject) adObject.get("banner");
			    String mobile = banner.getString("phone");
			    if (mobile != null && !mobile.equals("")) {
				    phone = mobile;
			    }
		    } catch (JSONException e) {}
        }
	    try {
		    // ACTION_DIAL only opens the dialer and places no call, so it needs no call
		    // permission; the number is trimmed and URI-encoded first.
		    Intent callIntent = new Intent(Intent.ACTION_DIAL);
		    callIntent.setData(Uri.parse("tel:" + Uri.encode(phone.trim())));
		    startActivity(callIntent);
            Bundle mBundle = new Bundle();
            mBundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "ad");
            mBundle.putString(FirebaseAnalytics.Param.ITEM_ID, ad_slug);
            mFirebaseAnalytics.logEvent("call_start", mBundle);
	    } catch (SecurityException e) {
			Utilities.showDialog(this, getResources().getString(R.string.error_occured_please_try_again));
	    }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 123 with the first permission granted dials the number chosen last.
        if (requestCode == 123) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                onCall(this.phoneNumber);
			}
        }
    }

    /**
     * Confirmation dialog whose yes runs doDelete and whose no only closes it.
     */
    private void showDialog(Context context, String message) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setMessage(message)
            .setCancelable(false)
            .setPositiveButton(getResources().getString(R.string.yes),new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int id) {
                    doDelete();
                }
            })
            .setNegativeButton(getResources().getString(R.string.no),new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int which) {
                    dialog.dismiss();
                }
            });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }


    /**
     * Shares the slug's permalink as plain text through the system chooser and logs the share.
     */
    private void share() {
	    String adPermaLink = "https://www.realty-listings.example/details/" + ad_slug;
	    Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
	    shareIntent.setType("text/plain");

	    shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
	    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, adPermaLink);
	    startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_with)));
        Bundle mBundle = new Bundle();
        mBundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "ad");
        mBundle.putString(FirebaseAnalytics.Param.ITEM_ID, ad_slug);
        mFirebaseAnalytics.logEvent("share_action", mBundle);
    }

    /**
     * Builds three reasons with ids 1 to 3, each picking its text by type_id - 1 from two-entry
     * arrays, so type_id must be 1 or 2. The sheet uses the shared field so that
     * bottomSheetItemClicked can dismiss it.
     */
    private void showDeactivateReason() {
        try {
            JSONArray reasons = new JSONArray();

            String[] sale_reasons_arr = {getResources().getString(R.string.sold_on_housekg), getResources().getString(R.string.rent_on_housekg)};
            String[] sale_elsewhere_arr = {getResources().getString(R.string.sold_on_elsewhere), getResources().getString(R.string.rent_on_elsewhere)};
            String[] sale_withdrawn_arr = {getResources().getString(R.string.sold_on_withdrawn), getResources().getString(R.string.rent_on_withdrawn)};

            JSONObject reasonObj = new JSONObject().put("id", 1).put("name", sale_reasons_arr[adObject.getInt("type_id") - 1]);
            reasons.put(reasonObj);
            reasonObj = new JSONObject().put("id", 2).put("name", sale_elsewhere_arr[adObject.getInt("type_id") - 1]);
            reasons.put(reasonObj);
            reasonObj = new JSONObject().put("id", 3).put("name", sale_withdrawn_arr[adObject.getInt("type_id") - 1]);
            reasons.put(reasonObj);

            ItemObj itemObj = new ItemObj(getResources().getString(R.string.why_deactivate_reason), "", 0, "select_deactivate_reason", false, false, -1);
            bottomSheetChoosePhone = new BottomSheetCustomFragment(itemObj, reasons, activity);
            bottomSheetChoosePhone.setCallback(this);
            bottomSheetChoosePhone.show(getSupportFragmentManager(), bottomSheetChoosePhone.getTag());
        } catch (JSONException e) {}
    }

    /**
     * Its yes opens product 24, the same product the activate button uses.
     */
    private void showActivateDialog(Context context, String message) {
        android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(context);
        alertDialogBuilder.setMessage(message)
            .setCancelable(false)
            .setPositiveButton(getResources().getString(R.string.yes),new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int id) {
                    openProduct(24);
                }
            })
            .setNegativeButton(getResources().getString(R.string.no),new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int which) {
                    dialog.dismiss();
                }
            });
        android.app.AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    private void showInActivateDialog(Context context, String message) {
        android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(context);
        alertDialogBuilder.setMessage(message)
            .setCancelable(false)
            .setPositiveButton(getResources().getString(R.string.yes),new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int id) {
                    showDeactivateReason();
                }
            })
            .setNegativeButton(getResources().getString(R.string.no),new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int which) {
                    dialog.dismiss();
                }
            });
        android.app.AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    private void showDeleteDialog(Context context, String message) {
        android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(context);
        alertDialogBuilder.setMessage(message)
            .setCancelable(false)
            .setPositiveButton(getResources().getString(R.string.yes),new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int id) {
                    doDelete();
                }
            })
            .setNegativeButton(getResources().getString(R.string.no),new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int which) {
                    dialog.dismiss();
                }
            });
        android.app.AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Success shows a toast and finishes with doRefresh. A JSON error whose outcome is "error"
     * shows the server's user_message; other failures are silent.
     */
    private void doUp() {
        ApiRestClient.post("/ads/" + ad_slug + "/up", null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Utilities.showToastMsg(AdDetailActivity.this, getResources().getString(R.string.ad_has_been_upped));
                Intent intent = new Intent();
                intent.putExtra("doRefresh", true);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray timeline) {}
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                try {
                    if (errorResponse != null && errorResponse.getString("outcome").equals("error")) {
                        JSONObject dataObject = errorResponse.getJSONObject("data");
                        Utilities.showToastMsg(AdDetailActivity.this, dataObject.getString("user_message"));
                    }
                } catch (JSONException e) {}
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {}
        });
    }

    /**
     * The editor gets the current listing JSON; its result comes back as data with isEditSuccess
     * and triggers a rebuild.
     */
    private void doEdit() {
        Intent intent = new Intent(this, EditAdActivity.class);
        intent.putExtra("type_id", type_id);
        intent.putExtra("data", adObject.toString());
        startActivityForResult(intent, 1);
    }

    private void showStats() {
	    Intent intent = new Intent(activity, AdStatsActivity.class);
	    intent.putExtra("slug", ad_slug);
	    startActivity(intent);
    }

    /**
     * Success finishes the screen with doRefresh; failures show nothing.
     */
    private void doActivate() {
        ApiRestClient.patch("/ads/" + ad_slug + "/activate", null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Utilities.showToastMsg(AdDetailActivity.this, getResources().getString(R.string.ad_has_been_activated));
                Intent intent = new Intent();
                intent.putExtra("doRefresh", true);
	            setResult(Activity.RESULT_OK, intent);
	            finish();
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray timeline) {}
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {}
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {}
        });
    }

    /**
     * The chosen reason id goes as the "reason" parameter; success finishes with doRefresh.
     */
    private void doInactivate(int reason_id) {
	    RequestParams data = new RequestParams();
	    data.put("reason", reason_id);

        ApiRestClient.patch("/ads/" + ad_slug + "/deactivate", data, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Utilities.showToastMsg(AdDetailActivity.this, getResources().getString(R.string.ad_has_been_inactivated));
                Intent intent = new Intent();
                intent.putExtra("doRefresh", true);
	            setResult(Activity.RESULT_OK, intent);
	            finish();
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray timeline) {}
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {}
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {}
        });
    }

    /**
     * Deletes by slug; success finishes with doRefresh and failures are silent.
     */
    private void doDelete() {
        ApiRestClient.delete("/ads/" + ad_slug, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Utilities.showToastMsg(AdDetailActivity.this, getResources().getString(R.string.ad_has_been_deleted));
                Intent intent = new Intent();
                intent.putExtra("doRefresh", true);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray timeline) {}
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {}
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {}
        });
    }

	@Override
	public void onBackPressed() {
    	// ask the caller to refresh when the ad was edited, restored or its favorite state changed
		if (isEditSuccess) {
			Intent intent = new Intent();
			intent.putExtra("doRefresh", true);
			setResult(Activity.RESULT_OK, intent);
			finish();
		} else if (isFavoriteAction) {
            Intent intent = new Intent();
            intent.putExtra("is_favorite", (is_favorite) ? 1 : 0);
            setResult(Activity.RESULT_OK, intent);
            finish();
		} else if (isRestoredSuccess) {
			Intent intent = new Intent();
			intent.putExtra("doRefresh", true);
			setResult(Activity.RESULT_OK, intent);
			finish();
		} else {
            super.onBackPressed();
		}
	}

	@Override
    public void sendAdLastViewedEvent() {
        try {
            JSONObject banner = (JSONObject) adObject.get("banner");
            final String campaign = banner.getString("campaign");
            Bundle mBundle = new Bundle();
            mBundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "ad");
            mBundle.putString(FirebaseAnalytics.Param.ITEM_ID, ad_slug);
            mBundle.putString("campaign", campaign);
            mBundle.putString("banner", "last-photo");
            mFirebaseAnalytics.logEvent("banner_impression", mBundle);
        } catch (JSONException e) {}
    }

	@Override
    public void doLastAdBanner(Context context) {
		try {
			JSONObject banner = (JSONObject) adObject.get("banner");
            final String campaign = banner.getString("campaign");
		    if (banner.isNull("phone") || banner.getString("phone").isEmpty()) {
			    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(banner.getString("url")));
			    startActivity(intent);
			    Bundle mBundle = new Bundle();
	            mBundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "ad");
	            mBundle.putString(FirebaseAnalytics.Param.ITEM_ID, ad_slug);
	            mBundle.putString("campaign", campaign);
	            mBundle.putString("banner", "last-photo");
	            mFirebaseAnalytics.logEvent("banner_click", mBundle);
            } else { // make a call option
                final Object phone = banner.get("phone");
                android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(context);
                alertDialogBuilder.setMessage("+" + phone.toString())
                    .setCancelable(true)
                    .setPositiveButton(getResources().getString(R.string.call),new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int id) {
                            isLastAdCall = true;
                            onCall(phone.toString());
                            Bundle mBundle = new Bundle();
                            mBundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "ad");
                            mBundle.putString(FirebaseAnalytics.Param.ITEM_ID, ad_slug);
                            mBundle.putString("campaign", campaign);
                            mBundle.putString("banner", "last-photo");
                            mFirebaseAnalytics.logEvent("banner_call", mBundle);

                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.cancel),new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int which) {
                            dialog.dismiss();
                        }
                    });
                android.app.AlertDialog alertDialog = alertDialogBuilder.create();
                try {
                    alertDialog.show();
                } catch (Exception e) {}
            }
		} catch (JSONException e) {}
    }

	@Override
    public void doPlayVideo(Context context) {
		try {
            if (video_url.length() > 0) {
                String videoId = Utilities.extractVideoId(adObject.get("video_url").toString());
                Intent intent = new Intent(this, YoutubePlayerActivity.class);
                intent.putExtra("video_id", videoId);
                startActivityForResult(intent, 1);
            }
		} catch (JSONException e) {}
    }

    /**
     * The product_id argument forces the badge of a just-bought product even before the ad's flags
     * change. Premium and VIP exclude each other, and premium wins when both apply; colour, autoup
     * and urgent are independent. This method only ever shows badges, and each tap opens that
     * product's promo dialog if the product is cached.
     */
    private void showPaidServicesBadge(int product_id) {
    	try {
        LinkedHashMap<String, JSONObject> productsObj = app.getMapData("products");
        if (product_id == 23 || (!adObject.isNull("is_premium") && adObject.getInt("is_premium") == 1)) {
            ImageView premium_img = findViewById(R.id.premium_img);
            premium_img.setVisibility(View.VISIBLE);
            premium_img.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (productsObj.containsKey(String.valueOf(23))) {
                        JSONObject productObj = (JSONObject)productsObj.get(String.valueOf(23));
                        Utilities.showProductPromoDialog(activity, productObj, 23, 20);
                        Bundle mBundle = new Bundle();
                        mBundle.putString(FirebaseAnalytics.Param.ITEM_ID, "service");
                        mBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "premium");
                        mFirebaseAnalytics.logEvent("details_service_icon_click", mBundle);
                    }
                }
            });
        } else if (product_id == 1 || (!adObject.isNull("is_vip") && adObject.getInt("is_vip") == 1)) {
            ImageView vip_img = findViewById(R.id.vip_img);
            vip_img.setVisibility(View.VISIBLE);
            vip_img.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (productsObj.containsKey(String.valueOf(1))) {
                        JSONObject productObj = (JSONObject)productsObj.get(String.valueOf(1));
                        Utilities.showProductPromoDialog(activity, productObj, 1, 10);
                        Bundle mBundle = new Bundle();
                        mBundle.putString(FirebaseAnalytics.Param.ITEM_ID, "service");
                        mBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "vip");
                        mFirebaseAnalytics.logEvent("details_service_icon_click", mBundle);
                    }
                }
            });
        }
        if (product_id == 2 || (!adObject.isNull("ad_color") && !adObject.getString("ad_color").isEmpty())) {
            ImageView color_img = findViewById(R.id.color_img);
            color_img.setVisibility(View.VISIBLE);
            color_img.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (productsObj.containsKey(String.valueOf(2))) {
                        JSONObject productObj = (JSONObject)productsObj.get(String.valueOf(2));
                        Utilities.showProductPromoDialog(activity, productObj, 2, 0);
                        Bundle mBundle = new Bundle();
                        mBundle.putString(FirebaseAnalytics.Param.ITEM_ID, "service");
                        mBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "ad_color");
                        mFirebaseAnalytics.logEvent("details_service_icon_click", mBundle);
                    }
                }
            });
        }
        if (product_id == 3 || (!adObject.isNull("is_autoup") && adObject.getInt("is_autoup") == 1)) {
            ImageView autoup_img = findViewById(R.id.autoup_img);
            autoup_img.setVisibility(View.VISIBLE);
            autoup_img.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (productsObj.containsKey(String.valueOf(3))) {
                        JSONObject productObj = (JSONObject)productsObj.get(String.valueOf(3));
                        Utilities.showProductPromoDialog(activity, productObj, 3, 0);
                        Bundle mBundle = new Bundle();
                        mBundle.putString(FirebaseAnalytics.Param.ITEM_ID, "service");
                        mBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "autoup");
                        mFirebaseAnalytics.logEvent("details_service_icon_click", mBundle);
                    }
                }
            });
        }
        // Assigned on every call so onPageSelected can hide it on the native slide; it is made
        // visible only for urgent ads.
        urgent_ad_badge_layout = findViewById(R.id.urgent_ad_layout);
        if (product_id == 4 || (!adObject.isNull("is_urgent") && adObject.getInt("is_urgent") == 1)) {
            ImageView urgent_img = findViewById(R.id.urgent_img);
            urgent_img.setVisibility(View.VISIBLE);
		    urgent_ad_badge_layout.setVisibility(View.VISIBLE);
            urgent_img.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (productsObj.containsKey(String.valueOf(4))) {
                        JSONObject productObj = (JSONObject)productsObj.get(String.valueOf(4));
                        Utilities.showProductPromoDialog(activity, productObj, 4, 0);
                        Bundle mBundle = new Bundle();
                        mBundle.putString(FirebaseAnalytics.Param.ITEM_ID, "service");
                        mBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "urgent");
                        mFirebaseAnalytics.logEvent("details_service_icon_click", mBundle);
                    }
                }
            });
        }
	} catch (JSONException e) {}
	}
}
