/*
 * Sells a business plan and, when needed, creates the business profile it applies to, in two
 * stages on one screen. A WebView first shows the plan page; when it navigates to a business-add
 * or business-edit address carrying plan and duration, the price is checked against the user's
 * balance and stored in postPayParams. The user is then either charged at once for an existing
 * dealer, or shown a form built from ItemObj rows. Adapter and bottom-sheet callbacks write the
 * answers into the shared items map and postParams. Submitting posts the profile, uploads the logo
 * and then the banner, and finally pays, closing the screen when payment succeeds.
 */
package com.selbevia.housekg;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;
import androidx.core.view.LayoutInflaterCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.housekg.common.ApiRestClient;
import com.selbevia.housekg.common.BottomSheetCustomFragment;
import com.selbevia.housekg.common.Constants;
import com.selbevia.housekg.common.CustomProgressDialog;
import com.selbevia.housekg.common.SharedData;
import com.selbevia.housekg.common.Utilities;
import com.selbevia.housekg.models.ItemObj;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.gun0912.tedpicker.Config;
import com.gun0912.tedpicker.ImagePickerActivity;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.mikepenz.iconics.context.IconicsLayoutInflater;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives row events from PostAdAdapter, list picks from BottomSheetCustomFragment, and the
 * self-info callback that builds the form.
 */
public class CreateCompanyActivity extends RootActivity implements PostAdAdapter.OnItemClicked, BottomSheetCustomFragment.CallbackClass, SharedData.SelfInfoListener {

    /**
     * Set to this in init and used as the Context for dialogs and toasts inside network callbacks.
     */
    public Activity activity;
    private Activity rootActivity;
    private WebView webView;
    private RecyclerView mRecyclerView;
    private PostAdAdapter postAdAdapter;
    /**
     * Insertion order is row order in the adapter, and isValideToSubmit uses that same order to
     * find a row's position; most lookups use the map key.
     */
    public LinkedHashMap<String, ItemObj> items;
    /**
     * Request body for the create call, filled field by field as rows change; submitAd prunes and
     * renames some keys before sending.
     */
    public JSONObject postParams;
    /**
     * Holds amount and product_id taken from the chosen plan; doPay sends it as the payment body.
     */
    private JSONObject postPayParams;
    /**
     * Remembers which image row asked for the picker, so the picker can be reopened with the same
     * type once storage permission is granted.
     */
    private int imgType;
    private ImageView userImage_img, bannerImage_img;
    private BottomSheetCustomFragment bottomSheetCustomFragment;
    private CustomProgressDialog progressDialog;
    /**
     * During init it briefly holds the saved phones; after that it holds only the numbers whose
     * switch is on, and at least one is needed to submit.
     */
    private List<String> phonesList;
    /**
     * Counter that numbers the phone rows, so keys run phone_0, phone_1 and so on.
     */
    private int phoneKey;
    /**
     * Map keys of the optional rows that the extra-settings switch shows or hides together.
     */
    private List<String> extraSettingsFields = new ArrayList<>(Arrays.asList("banner", "address", "website", "instagram", "facebook", "youtube", "autoup_time", "email"));
    private final String EXTRA_SETTINGS_KEY = "extra_settings";
    private JSONObject userObject;
    /**
     * Comes from the dealer_id intent extra; a value above zero means the business already exists,
     * so buying a plan goes straight to payment.
     */
    private int dealer_id = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The Iconics inflater factory must be set before super.onCreate and before any layout is
        // inflated, or icon fonts in the layout are not processed.
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
        super.onCreate(savedInstanceState);
        setContentViewWithCloseButton(R.layout.activity_create_company);
        setTitle(getResources().getString(R.string.choose_plan));

        if(!SharedData.isLoggedIn) {
            Utilities.openLoginPage(this);
            finish();
        }

        // Registering before calling getSelfInfo means init runs once the user's info arrives; the
        // form and userObject do not exist before that callback.
        app.onSelfInfoLoaded = this;
        app.getSelfInfo();

        rootActivity = this;
        progressDialog = new CustomProgressDialog(this, R.style.CustomProgressDialogTheme);
        postPayParams = new JSONObject();

        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + SharedData.token);

        webView = findViewById(R.id.webView);
        WebSettings webSettings = webView.getSettings();
        // JavaScript is enabled because the plan page runs in app_view mode and its navigation is
        // driven by the page itself.
        webSettings.setJavaScriptEnabled(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                if ((url.contains("business-add") || url.contains("business-edit"))
                ) {
                    if(uri.getQueryParameterNames().contains("plan") && uri.getQueryParameterNames().contains("duration")) {

                        // Both values are parsed as ints; plan is used as a string key into the
                        // cached products map, and duration is the field value looked up among
                        // that product's plans.
                        int plan_id = Integer.valueOf(uri.getQueryParameter("plan"));
                        int duration = Integer.valueOf(uri.getQueryParameter("duration"));

                        // Catalogue of products keyed by product id as a string; an unknown plan
                        // id skips everything and the URL loads as usual.
                        LinkedHashMap<String, JSONObject> productsMap = app.getMapData("products");

                        if (productsMap.containsKey(String.valueOf(plan_id))) {
                            try {
                                JSONObject obj = productsMap.get(String.valueOf(plan_id));

                                // This reads userObject and later touches mRecyclerView, so it
                                // relies on init having run from the self-info callback.
                                int balance = userObject.getInt("balance");
                                JSONArray all_plans = obj.getJSONArray("plans");

                                // Picks the entry in the product's plans array whose duration
                                // field equals the requested duration, for example duration 30 out
                                // of plans of 7, 30 and 90.
                                JSONObject plan_obj = Utilities.findObjByIdAndKeyFromJSON(all_plans, duration, "duration");
                                int plan_price = plan_obj.getInt("price");

                                // The payment body is filled even if the balance check below then
                                // refuses, but doPay is only reached once the check passes.
                                postPayParams.put("amount", plan_price);
                                postPayParams.put("product_id", plan_id);

                                // Example: balance 500 and plan_price 800 shows the
                                // not-enough-balance dialog and returns true, so the WebView
                                // cancels that navigation and stays on the plan page.
                                if (plan_price > balance) {
                                    String msg = getResources().getString(R.string.not_enough_balance_to_buy, balance, obj.getString("name"), duration, plan_price);
                                    Utilities.showDialog(CreateCompanyActivity.this, msg);
                                    return true;
                                }

                                // An existing dealer is charged at once; a new one first has to
                                // fill and submit the form, and payment follows the create call.
                                if (dealer_id > 0) {
                                    doPay(dealer_id);
                                } else {
                                    // Swaps the plan page for the form; the method then returns
                                    // false, so the hidden WebView still loads the target URL.
                                    webView.setVisibility(View.GONE);
                                    mRecyclerView.setVisibility(View.VISIBLE);
                                    setTitle(getResources().getString(R.string.create_company));
                                }

                            } catch (JSONException e) {
                            }
                        }
                    }
                }
                return false;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }

            @Override
            public void onLoadResource(final WebView view, String url) {

            }

            @Override
            public void onPageFinished(WebView view, String url) {

            }
        });

        // Adds the isDark flag so the page can match the app's night mode.
        String darkMode = Utilities.isNightMode() ? "&isDark=1" : "";
        // A language other than "ru" becomes a path prefix; for example "en" gives
        // "/en/business/promo", while "ru" uses no prefix.
        String language = !SharedData.language.equals("ru") ? "/" + SharedData.language : "";

        final Intent intent = getIntent();

        String url = "https://www.realty.example" + language + "/business/promo?app_view=1" + darkMode;
        // Passes the current plan so the page can mark it; 0 is sent if the extra exists with
        // another type.
        if(intent.hasExtra("plan_id")) {
            url+= "&current_plan=" + intent.getIntExtra("plan_id", 0);
        }
        if(intent.hasExtra("name")){
            // The name is URL-encoded so spaces or ampersands cannot break the query string.
            url+= "&business_name=" + Uri.encode(intent.getStringExtra("name"));
        }
        if (intent.hasExtra("dealer_id")) {
            dealer_id = intent.getIntExtra("dealer_id", 0);
        }

        webView.loadUrl(url);
        webView.setVisibility(View.VISIBLE);
        
        // This button offers the form without buying a plan first, gated on how many ads the user
        // already has.
        final Button create_magazine_btn = findViewById(R.id.create_company_btn);
        create_magazine_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if(!SharedData.isLoggedIn){
                        Utilities.openLoginPage(CreateCompanyActivity.this);
                        return;
                    }

                    // Example: ad_count 12 reveals the form and logs an analytics event, while
                    // ad_count 9 shows the limit dialog with "10" filled in.
                    if (userObject.getInt("ad_count") >= 10) {
                        webView.setVisibility(View.GONE);
                        mRecyclerView.setVisibility(View.VISIBLE);
                        create_magazine_btn.setVisibility(View.GONE);
                        setTitle(getResources().getString(R.string.create_company));

                        Bundle bundle = new Bundle();
                        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "create_company_promo_page");
                        // The user's id is logged as the item id; a missing id throws
                        // JSONException, which is only logged below.
                        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, app.getUserObject().getString("id"));
                        mFirebaseAnalytics.logEvent("create_company", bundle);
                    } else {
                        Utilities.showDialog(CreateCompanyActivity.this, getResources().getString(R.string.create_company_limit_msg, String.valueOf(10)));
                    }
                } catch (JSONException e) {
                    Log.d("MyActivity", "JSONException e = " + e.getMessage());
                }
            }
        });

    }

    @Override
    public void onSelfInfoLoaded(JSONObject data) {
        // The data argument is not used; init reads the same profile back from the selfInfoData
        // preference.
        init();
    }

    @Override
    public void onSelfProfileImageLoaded(Bitmap data) {
    }

    private void init(){
        try {
            //default settings
            postParams = new JSONObject();
            // Every request starts with source set to 1, whatever the user fills in.
            postParams.put("source", 1);

            activity = this;
            //Create Ad Items
            items = new LinkedHashMap<>();
            //logo
            items.put(
                    "logo",
                    new ItemObj(
                            getResources().getString(R.string.company_logo),
                            "",
                            34,
                            "logo",
                            true,
                            true,
                            -1
                    )
            );
            //dealer type
            items.put(
                    "dealer_type_header",
                    new ItemObj(
                            "",
                            getResources().getString(R.string.company_type) + " " + getResources().getString(R.string.asteriskred),
                            0,
                            "dealer_type_header",
                            true,
                            false,
                            -1
                    )
            );
            // Kept in a local because the bottom-sheet handler later looks it up by key and uses
            // the chosen id to show or hide agent_name.
            ItemObj dealer_type = new ItemObj(
                    getResources().getString(R.string.type),
                    "",
                    2,
                    "dealer_type",
                    true,
                    true,
                    -1
            );
            items.put(
                    "dealer_type",
                    dealer_type
            );
            //agent name
            ItemObj agent_name = new ItemObj(
                    getResources().getString(R.string.agent_name),
                    "",
                    40,
                    "agent_name",
                    true,
                    true,
                    -1
            );
            // Starts hidden, and isValideToSubmit skips hidden rows; it is shown only when dealer
            // type id 3 is picked.
            agent_name.isHidden = true;
            items.put(
                    "agent_name",
                    agent_name
            );
            //name
            items.put(
                    "name",
                    new ItemObj(
                            getResources().getString(R.string.company_name),
                            getResources().getString(R.string.company_name_hint),
                            40,
                            "name",
                            true,
                            true,
                            -1
                    )
            );
            //description
            items.put(
                    "description",
                    new ItemObj(
                            getResources().getString(R.string.about_company),
                            "",
                            39,
                            "description",
                            true,
                            true,
                            -1
                    )
            );
            //phones
            items.put(
                    "phone_header",
                    new ItemObj(
                            "",
                            getResources().getString(R.string.phone),
                            0,
                            "phone_header",
                            true,
                            false,
                            -1
                    )
            );

            // addPhone reads phoneKey for the row key, so the counter is raised after each call;
            // two saved phones give phone_0 and phone_1 and leave phoneKey at 2.
            phoneKey = 0;
            phonesList = app.getPhones();
            for (int i = phoneKey; i < phonesList.size(); i++) {
                addPhone(phonesList.get(i));
                phoneKey++;
            }
            // Reset so the list only collects numbers the user switches on; all phone rows start
            // switched off.
            phonesList = new ArrayList<>();

            // Space
            items.put(
                    "space",
                    new ItemObj(
                            "",
                            "",
                            0,
                            "space",
                            true,
                            false,
                            -1
                    )
            );

            //extra-settings
            items.put(
                    "negotiable",
                    new ItemObj(
                            "",
                            getResources().getString(R.string.extra_settings),
                            7,
                            EXTRA_SETTINGS_KEY,
                            true,
                            false,
                            -1
                    )
            );
            //banner
            ItemObj banner = new ItemObj(
                    getResources().getString(R.string.ad_cover),
                    "",
                    35,
                    "banner",
                    true,
                    false,
                    -1
            );
            // This and the rows below are listed in extraSettingsFields, so each starts hidden and
            // appears only while the extra-settings switch is on.
            banner.isHidden = true;
            items.put(
                    "banner",
                    banner
            );
            //address
            ItemObj address = new ItemObj(
                    getResources().getString(R.string.address),
                    "",
                    40,
                    "address",
                    true,
                    false,
                    -1
            );
            address.isHidden = true;
            items.put(
                    "address",
                    address
            );

            //email
            ItemObj email = new ItemObj(
                    Utilities.toCamelCase(getResources().getString(R.string.email)),
                    "",
                    40,
                    "email",
                    true,
                    false,
                    -1
            );
            email.isHidden = true;
            items.put(
                    "email",
                    email
            );
            //website
            ItemObj website = new ItemObj(
                    Utilities.toCamelCase(getResources().getString(R.string.website)),
                    "",
                    40,
                    "website",
                    true,
                    false,
                    -1
            );
            website.isHidden = true;
            items.put(
                    "website",
                    website
            );
            //instagram
            ItemObj instagram = new ItemObj(
                    "Instagram",
                    "",
                    41,
                    "instagram",
                    true,
                    false,
                    -1
            );
            instagram.isHidden = true;
            items.put(
                    "instagram",
                    instagram
            );
            //facebook
            ItemObj facebook = new ItemObj(
                    "Facebook",
                    "",
                    41,
                    "facebook",
                    true,
                    false,
                    -1
            );
            facebook.isHidden = true;
            items.put(
                    "facebook",
                    facebook
            );
            //youtube
            ItemObj youtube = new ItemObj(
                    "Youtube",
                    "",
                    41,
                    "youtube",
                    true,
                    false,
                    -1
            );
            youtube.isHidden = true;
            items.put(
                    "youtube",
                    youtube
            );
            //autoup-time
            ItemObj up_time = new ItemObj(
                    getResources().getString(R.string.autoup_time),
                    getResources().getString(R.string.turn_on_autoup),
                    38,
                    "autoup_time",
                    true,
                    false,
                    -1
            );
            up_time.isHidden = true;
            items.put(
                    "autoup_time",
                    up_time
            );

            // Post Ad
            items.put(
                    "postad",
                    new ItemObj(
                            "",
                            getResources().getString(R.string.create_company),
                            8,
                            "postad",
                            true,
                            false,
                            -1
                    )
            );

            // The adapter is given the same map, so later changes to these ItemObj instances show
            // up after a notify call.
            postAdAdapter = new PostAdAdapter(this, items);
            LinearLayoutManager mLayoutManager;

            mLayoutManager = new LinearLayoutManager(this);
            mRecyclerView = findViewById(R.id.recycle_view);
            mRecyclerView.setNestedScrollingEnabled(false);
            // Fixed size plus a 20-view cache keep rows from being rebuilt while scrolling through
            // the short form.
            mRecyclerView.setHasFixedSize(true);
            mRecyclerView.setItemViewCacheSize(20);
            mRecyclerView.setDrawingCacheEnabled(true);
            mRecyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
            mRecyclerView.setLayoutManager(mLayoutManager);
            postAdAdapter.setOnClick(this);
            mRecyclerView.setAdapter(postAdAdapter);

            // Profile used for balance and ad_count checks; a malformed preference ends init here
            // through the catch below.
            userObject = new JSONObject(app.getStringFromPref("selfInfoData"));

        } catch (JSONException ex) {
            Log.d("MyActivity", "JSONException ex = " + ex.toString());
        }
    }

    @Override
    public void onItemClick(int position, ItemObj itemObj) {
        // Position -1 is the adapter's clear signal: the row goes back to empty and its value
        // leaves the request.
        if (position == -1) { // reset item
            itemObj.selectedIndex = -1;
            itemObj.title = "";
            itemObj.adapterPosition = null;
            itemObj.valStatus = "normal";
            itemObj.obj = null;
            itemObj.selectedData = null;
            // List rows keep dataStr because it can hold their option list; the picker falls back
            // to the cached map data only when dataStr is null.
            if (itemObj.type != 2) {
                itemObj.dataStr = null;
            }
            // Clears the chain of rows that depend on this one through subkey, so a cleared parent
            // leaves no stale child choice.
            resetDependencyItems(itemObj);
            postParams.remove(itemObj.key);
            // Updates only this row when its position is found, otherwise redraws the whole list.
            int updasteAt = Utilities.getPositionFromHashMapByKey(items, itemObj.key);
            if (updasteAt > -1) {
                postAdAdapter.notifyItemChanged(updasteAt);
            } else {
                postAdAdapter.notifyDataSetChanged();
            }
            return;
        }

        try {
            // The row type decides the action; the postad row submits the form.
            if (itemObj.type == 8) {
                submitAd();
            } else if (itemObj.type == 1 || itemObj.type == 40 || itemObj.type == 41 || itemObj.type == 3 || itemObj.type == 39) {
                // text inputs
                ItemObj item = items.get(itemObj.key);
                // Copies the text into the map's row; selectedIndex 0 marks it filled for
                // validation, so an empty string leaves -1 and a required visible row then fails
                // isValideToSubmit.
                item.dataStr = itemObj.dataStr;
                item.selectedIndex = -1;
                if (item.dataStr != null && !item.dataStr.isEmpty()) {
                    item.valStatus = "normal";
                    item.selectedIndex = 0;
                }
                // The value is stored even when empty; submitAd later drops empty values of hidden
                // rows.
                postParams.put(itemObj.key, itemObj.dataStr);
            }  else if (itemObj.type == 2) {
                // list selection
                JSONArray data = itemObj.dataStr == null ? new JSONArray(app.getMapData(itemObj.key).values()) : new JSONArray(itemObj.dataStr);
                // The position is stored so bottomSheetItemClicked can refresh this row, and the
                // row after it, once a choice is made.
                itemObj.adapterPosition = position;
                bottomSheetCustomFragment = new BottomSheetCustomFragment(itemObj, data, this);
                bottomSheetCustomFragment.setCallback(this);
                bottomSheetCustomFragment.show(getSupportFragmentManager(), bottomSheetCustomFragment.getTag());
            } else if (itemObj.type == 2) {
                JSONArray data = itemObj.dataStr == null ? new JSONArray(app.getMapData(itemObj.key).values()) : new JSONArray(itemObj.dataStr);
                itemObj.adapterPosition = position;
                bottomSheetCustomFragment = new BottomSheetCustomFragment(itemObj, data, this);
                bottomSheetCustomFragment.setCallback(this);
                bottomSheetCustomFragment.show(getSupportFragmentManager(), bottomSheetCustomFragment.getTag());
            } else if (itemObj.type == 7) {
                // switch
                JSONObject dataObj = new JSONObject(itemObj.dataStr);
                boolean isChecked = dataObj.getBoolean("status");
                // May be null when the event's key is not a map key, hence the check.
                ItemObj item = items.get(itemObj.key);
                if (item != null) {
                    JSONObject jo = new JSONObject();
                    jo.put("status", isChecked);
                    item.dataStr = jo.toString();
                }
                if (itemObj.key.equals(EXTRA_SETTINGS_KEY)) {
                    // Shows or hides the optional rows, then redraws everything because many rows
                    // change at once.
                    toggleFields(extraSettingsFields, isChecked);
                    postAdAdapter.notifyDataSetChanged();
                    postParams.put(itemObj.key, isChecked ? "1" : "0");
                } else if (itemObj.key.contains("phone")) {
                    String phone = dataObj.getString("value");
                    if (isChecked) {
                        // The contains check keeps a number from being listed twice if its switch
                        // reports on again.
                        if (!phonesList.contains(phone)) {
                            phonesList.add(phone);
                        }
                    } else {
                        phonesList.remove(phone);
                    }

                    item = items.get(itemObj.key);
                    if (item != null) {
                        JSONObject jo = new JSONObject();
                        jo.put("status", isChecked);
                        jo.put("value", phone);
                        item.dataStr = jo.toString();
                    }

                    // The phones array is rebuilt from scratch each time; for example, turning A
                    // on, B on, then A off gives [{"number": B}].
                    JSONArray numbers = new JSONArray();
                    for (int i = 0; i < phonesList.size(); i++) {
                        JSONObject numObj = new JSONObject();
                        numObj.put("number", phonesList.get(i));
                        numbers.put(numObj);
                    }
                    postParams.put("phones", numbers);
                } else {
                    postParams.put(itemObj.key, isChecked ? "1" : "0");
                }

            } else if (itemObj.type == 34) {
                // logo image
                userImage_img = (ImageView) itemObj.obj;
                imgType = itemObj.type;
                startMediaPicker(imgType);
            }  else if (itemObj.type == 35) {
                // banner image
                bannerImage_img = (ImageView) itemObj.obj;
                imgType = itemObj.type;
                startMediaPicker(imgType);
            } else if (itemObj.type == 38) {
                // auto-up time
                items.get(itemObj.key).dataStr = itemObj.dataStr;
                JSONObject dataObj = new JSONObject(itemObj.dataStr);
                if (dataObj.has("is_autoup")) {
                    postParams.put("is_autoup", dataObj.getInt("is_autoup"));
                }
                if (dataObj.getString("autoup_time").isEmpty()) {
                    postParams.remove("autoup_time");
                } else {
                    postParams.put("autoup_time", dataObj.getString("autoup_time"));
                }
            }

        } catch (JSONException e) {
        }
    }

    @Override
    public void bottomSheetItemClicked(ItemObj item, int position, JSONObject secondLevel) {
        // Closed first so the sheet is gone before the rows below are redrawn.
        bottomSheetCustomFragment.dismiss();
        JSONArray newItemArr;

        ItemObj returnedObj = items.get(item.key);
        try {
            // A row with a subkey feeds its child row: the child is reset, given options from the
            // chosen entry's jsonkey field, and made visible.
            if (item.subkey != null && !item.subkey.isEmpty()) {
                ItemObj subDataItemObj = items.get(item.subkey);
                subDataItemObj.isEnabled = true;
                subDataItemObj.selectedIndex = -1;
                subDataItemObj.title = "";
                subDataItemObj.isHidden = false;
                subDataItemObj.dataStr = secondLevel.getString(item.jsonkey);
                // The child's old answer, and its own child's key, are cleared because the options
                // they came from have changed.
                postParams.remove(subDataItemObj.key);
                postParams.remove(subDataItemObj.subkey);
                newItemArr = new JSONArray(subDataItemObj.dataStr);
                // A choice with no sub-options keeps the child hidden, so validation does not ask
                // for it.
                if (newItemArr.length() < 1) {
                    subDataItemObj.isHidden = true;
                }

                if (item.adapterPosition != null) {
                    // Refreshes position + 1, which assumes the child row sits right after its
                    // parent in the list.
                    postAdAdapter.notifyItemChanged(item.adapterPosition + 1);
                }
            }

            // Multi-select: selectedData is a JSON array of objects with id and name.
            if (item.inputType == 2 && item.selectedData != null) {
                returnedObj.selectedData = item.selectedData;
                JSONArray jsonArr = new JSONArray(returnedObj.selectedData);
                List<String> listdata = new ArrayList<>();
                JSONArray ds = new JSONArray();
                for (int i = 0; i < jsonArr.length(); i++) {
                    JSONObject jo = jsonArr.getJSONObject(i);
                    listdata.add(jo.getString("name"));
                    ds.put(jo.getInt("id"));
                }

                // Example: [{"id":4,"name":"A"},{"id":7,"name":"B"}] gives the title "A, B", since
                // the brackets of "[A, B]" are stripped, and sends [4, 7] under the row's key.
                secondLevel.put("name", listdata.toString().replace("[", "").replace("]", ""));
                postParams.put(returnedObj.key, ds);
            } else {
                // Single choice sends the chosen id as a string.
                postParams.put(returnedObj.key, secondLevel.getString("id"));
            }

            returnedObj.title = secondLevel.getString("name");
            returnedObj.selectedIndex = position;
            returnedObj.obj = item.obj;
            returnedObj.adapterPosition = item.adapterPosition;
            returnedObj.valStatus = "normal";
            if (item.adapterPosition != null) {
                postAdAdapter.notifyItemChanged(item.adapterPosition);
            }

            if (returnedObj.key.equals("dealer_type")) {
                ItemObj agent_name = items.get("agent_name");
                // Agent name is asked for only when the chosen dealer type id is 3.
                agent_name.isHidden = secondLevel.getInt("id") == 3 ? false : true;
                if (agent_name.adapterPosition != null) {
                    postAdAdapter.notifyItemChanged(agent_name.adapterPosition);
                }
            }

        } catch (JSONException e) {
        }
    }

    private void submitAd() {
        // Validation marks the first missing row and scrolls to it, so nothing else happens here.
        if (!isValideToSubmit()) {
            return;
        }

        // At least one phone switch must be on.
        if (phonesList.size() < 1) {
            Utilities.showDialog(this, getResources().getString(R.string.one_phone_at_least_needed));
            return;
        }

        progressDialog.show();
        Utilities.showToastMsg(rootActivity, getResources().getString(R.string.data_loading));
        try {

            // names() gives a separate array of keys, so removing entries inside the loop does not
            // disturb it.
            JSONArray jIntro = this.postParams.names();
            for (int i = 0; i < jIntro.length(); i++) {
                String key = jIntro.getString(i);
                String val = this.postParams.getString(key);
                ItemObj item = items.get(key);
                //remove Irrelevant fields from request body;
                if (val.isEmpty() && item != null && item.isHidden) {
                    this.postParams.remove(key);
                }
            }

            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "create_shop_submit_page");
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, app.getUserObject().getString("id"));
            mFirebaseAnalytics.logEvent("create_shop", bundle);

            // The server expects the dealer type under "type" as an int, so the key is renamed
            // before sending.
            this.postParams.put("type", postParams.getInt("dealer_type"));
            this.postParams.remove("dealer_type");

        } catch (JSONException e) {
        }

        ApiRestClient.postJsonBody("/dealer", this.postParams, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // On success the response data gives dealer_id and slug, which drive the
                    // uploads and the payment.
                    if (response != null && response.has("outcome")
                            && response.getString("outcome").equals("success")
                    ) {
                        JSONObject data = response.getJSONObject("data");

                        String user_message = getResources().getString(R.string.post_company_success_msg);

                        // A returned token replaces the current login.
                        if (data.has("token")) {
                            app.loginUser(data.getString("token"), getContentResolver());
                        }

                        // Chains logo, then banner, then payment; with no logo it goes to the
                        // banner, and with no images straight to payment.
                        if (userImage_img != null) {
                            Bitmap bitmap = ((BitmapDrawable) userImage_img.getDrawable()).getBitmap();
                            uploadLogo(data.getInt("dealer_id"), user_message, data.getString("slug"), bitmap);
                        } else if (bannerImage_img != null){
                            uploadBanner(data.getInt("dealer_id"), user_message, data.getString("slug"));
                        } else {
                            submitComplete(data.getInt("dealer_id"), user_message, data.getString("slug"));
                        }

                    } else {
                        Utilities.showDialog(activity, getResources().getString(R.string.error_post_ad));
                        progressDialog.hide();
                    }
                } catch (JSONException ex) {
                    Utilities.showDialog(activity, getResources().getString(R.string.error_post_ad));
                    progressDialog.hide();
                }

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray timeline) {
                // An array reply is treated as a failed create.
                Utilities.showDialog(activity, getResources().getString(R.string.error_post_ad));
                progressDialog.hide();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                Utilities.showDialog(activity, getResources().getString(R.string.error_post_ad));
                progressDialog.hide();
            }

            @Override
            public void onProgress(long bytesWritten, long totalSize) {

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                try {
                    if (errorResponse != null && errorResponse.has("outcome")
                            && errorResponse.getString("outcome").equals("error")
                    ) {
                        JSONObject data = errorResponse.getJSONObject("data");
                        // Shows the server's user_message when it has one, else a fixed fallback
                        // text.
                        String user_message = data != null && data.has("user_message") ? data.getString("user_message") : "Ошибка регистрации";
                        Utilities.showDialog(rootActivity, user_message);
                    }
                } catch (JSONException ex) {
                    Utilities.showDialog(activity, getResources().getString(R.string.error_post_ad));
                }
                progressDialog.hide();
            }
        });
    }

    /**
     * Rows whose keys are listed become hidden when the switch is off and visible when it is on.
     * Every other row except agent_name is set visible, not left as it was.
     */
    private void toggleFields(List<String> keys, boolean isChecked) {
        for (Map.Entry<String,ItemObj> obj : items.entrySet()) {
            ItemObj item = obj.getValue();
            if (keys.contains(obj.getKey())) {
                item.isHidden = !isChecked;
            } else if (!obj.getKey().equals("agent_name")) {
                item.isHidden = false;
            }
        }
    }

    private void addPhone(String phone) {
        try {
            JSONObject jo = new JSONObject();
            // Each phone row starts switched off, so no number is sent until the user turns one
            // on.
            jo.put("status", false);
            jo.put("value", phone);
            // Map key and row key are the same, which the switch handler relies on to find and
            // update the row.
            String key = "phone_" + phoneKey;
            ItemObj item = new ItemObj("", phone, 7, key, true, false, -1, phoneKey == 0 ? 1 : 0);
            item.dataStr = jo.toString();
            items.put(key, item);

        } catch (JSONException e) {
        }
    }

    public void startMediaPicker(final int type) {
        // Android 13 and later use the STORAGE_PERMISSIONS_33 set; older versions use
        // STORAGE_PERMISSIONS. Both requests use code 123, which onRequestPermissionsResult
        // checks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !Utilities.hasPermissions(this, Constants.STORAGE_PERMISSIONS_33)) {
            ActivityCompat.requestPermissions(this, Constants.STORAGE_PERMISSIONS_33, 123);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && !Utilities.hasPermissions(this, Constants.STORAGE_PERMISSIONS)) {
            ActivityCompat.requestPermissions(this, Constants.STORAGE_PERMISSIONS, 123);
        } else {
            try {
                Config config = new Config();
                config.setCameraHeight(R.dimen.app_camera_height);
                config.setToolbarTitleRes(R.string.custom_title);
                config.setSelectionMin(1);

                // One image per pick, since each image row holds a single picture.
                int limit = 1;
                config.setSelectionLimit(limit);
                config.setSelectedBottomHeight(R.dimen.bottom_height);
                config.setSelectedCloseImage(R.drawable.ic_clear);
                config.setFlashOn(false);
                ImagePickerActivity.setConfig(config);

                Intent intent = new Intent(this, ImagePickerActivity.class);
                // The type goes with the request and is read back from the result intent; a result
                // without it yields 0, which matches neither image row.
                intent.putExtra("type", type);

                // Request code 13 is what onActivityResult matches to handle the picked images.
                startActivityForResult(intent, 13);
            } catch (SecurityException e) {
                Utilities.showDialog(this, getResources().getString(R.string.error_occured_please_try_again));
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        if (requestCode == 123) {
            // Only the first result is checked; if it is granted, the picker reopens for the row
            // saved in imgType.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startMediaPicker(imgType);
            } else {
                Utilities.showDialog(this, getResources().getString(R.string.error_occured_please_try_again));
            }
        }
    }

    private void uploadLogo(final int ad_id, final String user_message, final String ad_slug, Bitmap bitmap) {
        Utilities.showToastMsg(activity, getResources().getString(R.string.loading_logo));
        // The bitmap is re-encoded from the ImageView, not read from the original file.
        RequestParams params = getBitmapAsReqParams(bitmap);
        ApiRestClient.postPhotos("/dealer/" + ad_id + "/image/logo", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, org.json.JSONObject response) {
                try {
                    if (response != null && response.has("outcome")
                            && response.getString("outcome").equals("success")
                    ) {
                        uploadBanner(ad_id, user_message, ad_slug);
                    }
                } catch (JSONException e) {
                    // If the reply cannot be parsed, a note about the photos is added to the
                    // message and the chain goes on to the banner.
                    uploadBanner(ad_id, user_message + " " + getResources().getString(R.string.photos_cannot_be_uploaded_because_network_issues), ad_slug);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, org.json.JSONArray timeline) {
                uploadBanner(ad_id, user_message, ad_slug);
            }

            // Failures also go on to the banner, so a failed logo upload does not stop the
            // payment.
            @Override
            public void onFailure(int statusCode, Header[] headers, java.lang.Throwable e, org.json.JSONObject errorResponse) {
                uploadBanner(ad_id, user_message, ad_slug);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, java.lang.String responseString, java.lang.Throwable throwable) {
                uploadBanner(ad_id, user_message, ad_slug);
            }
        });
    }

    private void uploadBanner(final int ad_id, final String user_message, final String ad_slug) {

        // No banner picked means nothing to upload here, so payment follows at once.
        if (bannerImage_img == null) {
            submitComplete(ad_id, user_message, ad_slug);
            return;
        }

        Bitmap bitmap = ((BitmapDrawable) bannerImage_img.getDrawable()).getBitmap();
        Utilities.showToastMsg(activity, getResources().getString(R.string.loading_bannner));
        RequestParams params = getBitmapAsReqParams(bitmap);
        ApiRestClient.postPhotos("/dealer/" + ad_id + "/image/banner", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, org.json.JSONObject response) {
                try {
                    if (response != null && response.has("outcome")
                            && response.getString("outcome").equals("success")
                            ) {
                        submitComplete(ad_id, user_message, ad_slug);
                    }
                } catch (JSONException e) {
                    // Parse errors still lead to payment, with the photo note added to the
                    // message.
                    submitComplete(ad_id, user_message + " " + getResources().getString(R.string.photos_cannot_be_uploaded_because_network_issues), ad_slug);
                }
                progressDialog.hide();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, org.json.JSONArray timeline) {
                submitComplete(ad_id, user_message, ad_slug);
                progressDialog.hide();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, java.lang.Throwable e, org.json.JSONObject errorResponse) {
                // Upload failures still lead to payment.
                submitComplete(ad_id, user_message, ad_slug);
                progressDialog.hide();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, java.lang.String responseString, java.lang.Throwable throwable) {
                submitComplete(ad_id, user_message, ad_slug);
                progressDialog.hide();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {

            // Each picked image is decoded from its URI and routed by the type sent with the
            // picker request.
            if (requestCode == 13 && resultCode == RESULT_OK) {
                ArrayList<Uri> imgs = data.getParcelableArrayListExtra("image_uris");
                ArrayList<Bitmap> bitmaps = Utilities.convertUriToBitmap(activity, imgs, data);
                if (bitmaps != null && bitmaps.size() > 0) {
                    for (Bitmap bitmap : bitmaps) {
                        doUploadImage(bitmap, data.getIntExtra("type", 0));
                    }
                }

            } else {
                if (data.hasExtra("data")) {
                    ItemObj item = (ItemObj) data.getSerializableExtra("data");
                    String[] keys = item.key.split("__");
                    ItemObj returnedItem = null;
                    returnedItem.title = item.title;
                    returnedItem.selectedIndex = item.selectedIndex;
                    returnedItem.valStatus = "normal";
                    if (item.adapterPosition != null) {
                        returnedItem.adapterPosition = item.adapterPosition;
                        postAdAdapter.notifyItemChanged(item.adapterPosition);
                    } else {
                        postAdAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    public void doUploadImage(Bitmap bitmap, int type) {
        // Type 34 is the logo row and 35 the banner; the ImageView saved in onItemClick shows the
        // image and is where uploads read it from later.
        if (type==34) {
            userImage_img.setImageBitmap(bitmap);
            ItemObj item = items.get("logo");
            // selectedIndex 0 marks the image row filled for isValideToSubmit.
            item.selectedIndex = 0;
            item.valStatus = "normal";

        } else if (type==35) {
            bannerImage_img.setImageBitmap(bitmap);
            ItemObj item = items.get("banner");
            item.selectedIndex = 0;
            item.valStatus = "normal";

        }
    }

    private void submitComplete(int ad_id, String user_message, String ad_slug) {
        // The id, message and slug are passed in, but only the dealer id is used here, for
        // payment.
        doPay(ad_id);
    }

    private RequestParams getBitmapAsReqParams(Bitmap bitmap) {
        RequestParams params = new RequestParams();
        if (bitmap != null) {
            ByteArrayOutputStream stream = null;
            try {
                stream = new ByteArrayOutputStream();
                // JPEG at quality 100 keeps full quality at the cost of upload size; the bytes are
                // sent as the "file" part.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                byte[] byteArray = stream.toByteArray();
                params.put("file", new ByteArrayInputStream(byteArray));
                stream.close();

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (Exception e2) {
                    }
                }
            }
        }
        // A null bitmap returns empty params with no file part.
        return params;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports this screen to analytics each time it comes to the front.
        mFirebaseAnalytics.setCurrentScreen(this, getResources().getString(R.string.create_company), null);
    }

    private void resetDependencyItems(ItemObj item) {
        // Follows subkey links down, clearing each child and its request value, and stops at a row
        // with no subkey or a subkey missing from the map.
        if (item.subkey != null && !item.subkey.isEmpty()) { // if item has subkey reset that Item
            if (items.containsKey(item.subkey)) {
                ItemObj subItem = items.get(item.subkey);
                subItem.selectedIndex = -1;
                subItem.title = "";
                subItem.dataStr = null;
                subItem.adapterPosition = null;
                subItem.valStatus = "normal";
                subItem.obj = null;
                subItem.selectedData = null;
                postParams.remove(subItem.key);
                resetDependencyItems(subItem);
            }
        }
    }

    private void doPay(int id) {
        progressDialog.show();
        // Sends amount and product_id collected from the plan page for the given dealer id.
        ApiRestClient.postJsonBody("/dealer/" + id + "/pay", postPayParams, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response != null && response.has("outcome")
                            && response.getString("outcome").equals("success")
                    ) {
                        // The flag lets the cabinet screen reload, and finish leaves this screen
                        // only when the outcome is success.
                        SharedData.refreshUserCabinet = true;
                        finish();
                    }

                } catch (JSONException ex) {}
                progressDialog.hide();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray timeline) {

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                Utilities.showDialog(CreateCompanyActivity.this, getResources().getString(R.string.error_message_try_again));
                progressDialog.hide();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                try {
                    // Shows the server's user_message if present, otherwise a general error text.
                    if (errorResponse != null && errorResponse.getString("outcome").equals("error")
                    ) {
                        JSONObject data = errorResponse.getJSONObject("data");
                        String user_message = data != null && data.has("user_message") ? data.getString("user_message") : getResources().getString(R.string.error_message);
                        Utilities.showDialog(CreateCompanyActivity.this, user_message);
                    } else {
                        Utilities.showDialog(CreateCompanyActivity.this, getResources().getString(R.string.error_message_try_again));
                    }
                } catch (JSONException ex) {
                    Utilities.showDialog(CreateCompanyActivity.this, getResources().getString(R.string.error_message_try_again));
                }
                progressDialog.hide();
            }
        });
    }

    private boolean isValideToSubmit(){
        // An empty map, before init has built the form, never passes.
        if (items.size() < 1) {
            return false;
        }
        // Counts entries in map order and uses that count as the row's adapter position for the
        // refresh and scroll below.
        int index = 0;
        // validate
        for (Map.Entry<String,ItemObj> obj : items.entrySet()) {
            ItemObj item = obj.getValue();
            // A row fails when it is required, visible and still has selectedIndex below zero;
            // only the first such row is flagged and its hint is shown in a toast.
            if (item.isRequired && !item.isHidden && item.selectedIndex < 0) {
                item.valStatus = "error";
                postAdAdapter.notifyItemChanged(index);
                Utilities.showToastMsg(rootActivity, getResources().getString(R.string.field_not_filled) + "\n" + '"' + item.hint+'"');
                mRecyclerView.scrollToPosition(index);
                return false;
            }
            index++;
        }
        return true;
    }
}
