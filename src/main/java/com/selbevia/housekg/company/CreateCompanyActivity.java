/*
 * Lets a logged-in user pick a paid plan on a web page and then either pay it for an existing
 * dealer or fill in a form that creates a new company and pays for it. The WebView's URL handler
 * reads the chosen plan and duration, looks up the price in the cached products map, checks the
 * user's balance and fills postPayParams. Self-info loading calls init, which builds the form
 * rows. The URL handler relies on init having run, because it uses userObject, items, postAdapter
 * and mRecyclerView. Row edits arrive through onItemClick and bottomSheetItemClicked and are
 * copied into postParams. submitAd posts postParams, then uploads the logo, then the banner, then
 * calls doPay, so the payment is made only after the dealer id exists.
 */
package com.selbevia.housekg.company;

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
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;
import androidx.core.view.LayoutInflaterCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.housekg.R;
import com.selbevia.housekg.adapters.PostAdAdapter;
import com.selbevia.housekg.base.RootActivity;
import com.selbevia.housekg.common.Constants;
import com.selbevia.housekg.common.SharedData;
import com.selbevia.housekg.common.Utilities;
import com.selbevia.housekg.helpers.CustomProgressDialog;
import com.selbevia.housekg.helpers.bottomsheet.BottomSheetCustomFragment;
import com.selbevia.housekg.models.ItemObj;
import com.selbevia.housekg.network.ApiRestClient;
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

public class CreateCompanyActivity extends RootActivity implements
        PostAdAdapter.OnItemClicked, BottomSheetCustomFragment.CallbackClass, SharedData.SelfInfoListener {

    /**
     * Compared in onItemClick with the key of a switch row to decide whether that switch shows or
     * hides the optional fields listed in extraSettingsFields.
     */
    private final String EXTRA_SETTINGS_KEY = "extra_settings";
    /**
     * Map keys of the optional rows that toggleFields hides or shows together when the
     * extra-settings switch changes. All nine are created hidden in init.
     */
    private List<String> extraSettingsFields = new ArrayList<String>(Arrays.asList(
            "banner", "address", "website", "instagram", "facebook", "youtube", "autoup_time", "email",
            "welcome_message"));
    /**
     * The dropdown bottom sheet that is currently open. It is created in the type 2 branch of
     * onItemClick and dismissed first thing in bottomSheetItemClicked.
     */
    private BottomSheetCustomFragment bs;
    private PostAdAdapter postAdapter;
    private ImageView userImage_img;
    /**
     * Request body for POST /dealer. init creates it holding only source, and it then grows key by
     * key as rows are edited. Resets remove keys again, and submitAd prunes and renames some keys
     * just before sending.
     */
    public JSONObject postParams;
    /**
     * Form rows in display order. Insertion order matters: isValideToSubmit uses the iteration
     * index as the adapter position for notifyItemChanged and scrollToPosition.
     */
    public LinkedHashMap<String, ItemObj> items;
    /**
     * Set to this in init and used by the network callbacks for resources and dialogs, so it stays
     * null until self info has loaded.
     */
    public Activity activity;
    private Activity rootActivity;
    /**
     * While init runs it holds the account phones, one switch row per number. After that it is
     * replaced by a list of only the numbers the user switched on, and submitAd refuses to send
     * while that list is empty.
     */
    private List<String> phonesList;
    /**
     * Counter behind the phone row keys "phone_0", "phone_1" and so on. After init it equals the
     * number of account phones.
     */
    private int phoneKey;
    private CustomProgressDialog progressDialog;
    private ImageView bannerImage_img;
    /**
     * Picker type of the last image request, 34 for the logo and 35 for the banner. It is kept so
     * onRequestPermissionsResult can reopen the picker for the same row once permission is
     * granted.
     */
    private int imgType;
    private RecyclerView mRecyclerView;
    private JSONObject userObject;
    /**
     * Body for POST /dealer/{id}/pay. The WebView handler fills amount and product_id when a plan
     * is chosen, and doPay sends it unchanged, either right away or after the company has been
     * created.
     */
    private JSONObject postPayParams;
    private WebView webView;
    /**
     * Read from the "dealer_id" intent extra. A value above zero means the chosen plan is paid for
     * that existing dealer immediately and the form is never shown. Zero means a new company is
     * created first.
     */
    private int dealer_id = 0;


    protected void onCreate(Bundle savedInstanceState) {

        // Must run before super.onCreate, because a LayoutInflater accepts a factory only once.
        // Passing the AppCompat delegate lets the icon inflater still hand AppCompat widgets to
        // it.
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));

        super.onCreate(savedInstanceState);

        setContentViewWithCloseButton(R.layout.activity_create_company);
        setTitle(getResources().getString(R.string.choose_plan));

        // Users who are not logged in are sent to the login page and this screen is closed.
        if (!SharedData.isLoggedIn) {
            Utilities.openLoginPage(this);
            finish();
        }

        // Registers for the self-info callback and requests the data. onSelfInfoLoaded then calls
        // init, which builds the form and reads userObject, and the plan handler below depends on
        // both.
        app.onSelfInfoLoaded = this;
        app.getSelfInfo();

        rootActivity = this;
        progressDialog = new CustomProgressDialog(this, R.style.CustomProgressDialogTheme);
        postPayParams = new JSONObject();
        new HashMap<String, String>().put("Authorization", "Bearer " + SharedData.token);
        webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            // Acts only on a business-add or business-edit URL that carries both a plan and a
            // duration query parameter. It returns true only when the balance is too low, so every
            // other URL, including a handled one with enough balance, still loads in the WebView.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                Uri uri = Uri.parse(url);
                if (url.contains("business-add") || url.contains("business-edit")) {
                    if (uri.getQueryParameterNames().contains("plan") && uri.getQueryParameterNames().contains("duration")) {
                        int plan = Integer.valueOf(uri.getQueryParameter("plan"));
                        int duration = Integer.valueOf(uri.getQueryParameter("duration"));
                        // Products are keyed by plan id as a string. Each entry holds a name and a
                        // "plans" array whose entries pair a duration with a price.
                        LinkedHashMap<String, JSONObject> plansArr = app.getMapData("products");
                        if (plansArr.containsKey(String.valueOf(plan))) {
                            try {
                                JSONObject planInfo = plansArr.get(String.valueOf(plan));
                                int userBalance = userObject.getInt("balance");
                                // The price comes from the entry of the plan's "plans" array whose
                                // "duration" equals the requested duration. For example, duration
                                // 30 selects the entry with duration 30 and reads its price.
                                int amount = Utilities.findObjByIdAndKeyFromJSON(planInfo.getJSONArray("plans"), duration, "duration").getInt("price");
                                // Stored before the balance check, so that whichever path later
                                // reaches doPay sends the amount and product of the plan chosen
                                // last.
                                postPayParams.put("amount", amount);
                                postPayParams.put("product_id", plan);

                                // Example: with a balance of 500 and a price of 700, the
                                // fill-balance dialog shows the balance, the plan name, the
                                // duration and the price. Returning true keeps the WebView from
                                // loading the URL.
                                if (amount > userBalance) {
                                    String msg = getResources().getString(R.string.not_enough_balance_to_buy,
                                            userBalance, planInfo.getString("name"), duration, amount);

                                    Utilities.showFillBalanceDialog(CreateCompanyActivity.this, msg);
                                    return true;
                                } else {
                                    // An existing dealer is charged at once. Otherwise the web
                                    // page is replaced by the creation form, whose welcome-message
                                    // row is first adjusted to the chosen plan.
                                    if (dealer_id > 0) {
                                        doPay(dealer_id);
                                    } else {
                                        toggleWelcomeMsgItem(plan);
                                        webView.setVisibility(View.GONE);
                                        mRecyclerView.setVisibility(View.VISIBLE);
                                        setTitle(getResources().getString(R.string.create_company));
                                    }
                                }
                            } catch (JSONException e) {
                            }
                        }
                    }
                }
                return false;
            }

            @Override
            public void onLoadResource(WebView view, String url) {
            }

            @Override
            public void onPageFinished(WebView view, String url) {
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }
        });

        // Night mode adds isDark=1. The language "ru" gets no path segment and any other language
        // becomes a path prefix, for example "en" gives "/en".
        String isData = Utilities.isNightMode() ? "&isDark=1" : "";
        String lang = SharedData.language.equals("ru") ? "" : "/" + SharedData.language;
        Intent intent = getIntent();
        String url = "https://www.portal.example" + lang + "/business/promo?app_view=1" + isData;
        // The current plan and the business name go into the query string. The name is URI-encoded
        // so that spaces or ampersands cannot split the query.
        if (intent.hasExtra("plan_id")) {
            url += "&current_plan=" + intent.getIntExtra("plan_id", 0);
        }

        if (intent.hasExtra("name")) {
            url += "&business_name=" + Uri.encode(intent.getStringExtra("name"));
        }

        if (intent.hasExtra("dealer_id")) {
            dealer_id = intent.getIntExtra("dealer_id", 0);
        }

        webView.loadUrl(url);
        webView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onSelfInfoLoaded(JSONObject selfInfoObject) {
        init();
    }

    @Override
    public void onSelfProfileImageLoaded(Bitmap avatar) {

    }

    /**
     * Builds every form row in display order. The third ItemObj argument is the row type that
     * onItemClick dispatches on: 40 and 41 text, 39 textarea, 2 dropdown, 7 switch, 34 logo, 35
     * banner, 38 autoup, 48 welcome message and 8 save. The whole body sits in one try block, so a
     * JSONException stops the build and is only logged.
     */
    private void init() {

        try {
            postParams = new JSONObject();
            // Every request body starts with source set to 1.
            postParams.put("source", 1);
            activity = this;
            ItemObj item;
            items = new LinkedHashMap<String, ItemObj>();
            items.put("logo", new ItemObj(getResources().getString(R.string.company_logo), "", 34, "logo", true, true, -1));
            items.put("dealer_type_header", new ItemObj("", getResources().getString(R.string.company_type) + " " + getResources().getString(R.string.asteriskred), 0, "dealer_type_header", true, false, -1));
            items.put("dealer_type", new ItemObj(getResources().getString(R.string.type), "", 2, "dealer_type", true, true, -1));
            // The agent-name row starts hidden. bottomSheetItemClicked shows it only when the
            // chosen dealer type has id 3.
            item = new ItemObj(getResources().getString(R.string.agent_name), "", 40, "agent_name", true, true, -1);
            item.isHidden = true;
            items.put("agent_name", item);
            items.put("name", new ItemObj(getResources().getString(R.string.company_name), getResources().getString(R.string.company_name_hint), 40, "name", true, true, -1));
            items.put("description", new ItemObj(getResources().getString(R.string.about_company), "", 39, "description", true, true, -1));
            items.put("phone_header", new ItemObj("", getResources().getString(R.string.phone), 0, "phone_header", true, false, -1));
            // Adds one switch row per account phone, keyed phone_0, phone_1 and so on. addPhone
            // creates each one switched off, so the user must switch at least one on before
            // submitting.
            phoneKey = 0;
            //adding phone number from account
            phonesList = app.getPhones();
            for (int i = phoneKey; i < phonesList.size(); i++) {
                this.addPhone(phonesList.get(i));
                phoneKey++;
            }
            // From here on the list holds only the numbers whose switch the user turned on.
            phonesList = new ArrayList<String>();

            //space
            items.put("space", new ItemObj("", "", 0, "space", true, false, -1));

            // The extra-settings switch is stored under the map key "negotiable" but is built with
            // "extra_settings" as its key argument, the value that EXTRA_SETTINGS_KEY is compared
            // with.
            items.put("negotiable", new ItemObj("", getResources().getString(R.string.extra_settings), 7, "extra_settings", true, false, -1));


            // This row and the ones after it, up to the save button, start hidden and are the
            // fields that the extra-settings switch reveals through toggleFields.
            item = new ItemObj(getResources().getString(R.string.ad_cover), "", 35, "banner", true, false, -1);
            item.isHidden = true;
            items.put("banner", item);

            item = new ItemObj(getResources().getString(R.string.address), "", 40, "address", true, false, -1);
            item.isHidden = true;
            items.put("address", item);

            item = new ItemObj(Utilities.toCamelCase(getResources().getString(R.string.email)), "", 40, "email", true, false, -1);
            item.isHidden = true;
            items.put("email", item);

            item = new ItemObj(Utilities.toCamelCase(getResources().getString(R.string.website)), "", 40, "website", true, false, -1);
            item.isHidden = true;
            items.put("website", item);

            item = new ItemObj("Instagram", "", 41, "instagram", true, false, -1);
            item.isHidden = true;
            items.put("instagram", item);

            item = new ItemObj("Facebook", "", 41, "facebook", true, false, -1);
            item.isHidden = true;
            items.put("facebook", item);

            item = new ItemObj("Youtube", "", 41, "youtube", true, false, -1);
            item.isHidden = true;
            items.put("youtube", item);

            item = new ItemObj(getResources().getString(R.string.autoup_time), getResources().getString(R.string.turn_on_autoup), 38, "autoup_time", true, false, -1);
            item.isHidden = true;
            items.put("autoup_time", item);

            item = new ItemObj("", getResources().getString(R.string.turnon_msg), 48, "welcome_message", false, false, -1);
            item.isHidden = true;
            items.put("welcome_message", item);

            // The save button, type 8. onItemClick calls submitAd when it is clicked.
            items.put("savead", new ItemObj("", getResources().getString(R.string.create_company), 8, "savead", true, false, -1));

            postAdapter = new PostAdAdapter(this, items);
            LinearLayoutManager manager = new LinearLayoutManager(this);
            mRecyclerView = findViewById(R.id.recycle_view);
            // The view cache of 20 items is enough to keep every form row alive while scrolling.
            mRecyclerView.setNestedScrollingEnabled(false);
            mRecyclerView.setHasFixedSize(true);
            mRecyclerView.setItemViewCacheSize(20);
            mRecyclerView.setDrawingCacheEnabled(true);
            mRecyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

            mRecyclerView.setLayoutManager(manager);
            postAdapter.setOnClick(this);
            mRecyclerView.setAdapter(postAdapter);

            // Read after the rows are built. shouldOverrideUrlLoading reads its balance when a
            // plan is chosen.
            userObject = app.getUserObject();

        } catch (JSONException ex) {
            Log.d("MyActivity", "JSONException ex = " + ex);
        }

    }

    /**
     * Plan id 5 disables the welcome-message row and appends an availability note to its hint. Any
     * other plan enables the row and shows the plain description. A full refresh follows because
     * the row's position is not tracked here.
     */
    private void toggleWelcomeMsgItem(int plan) {

        boolean isActive = plan == 5 ? false : true;
        String welcome_msg = isActive ? getResources().getString(R.string.welcome_msg_desc)
                : getResources().getString(R.string.welcome_msg_desc) + " " + getResources().getString(R.string.welcome_msg_availability);
        ItemObj item = items.get("welcome_message");
        item.hint = welcome_msg;
        item.isEnabled = isActive;

        postAdapter.notifyDataSetChanged();
    }

    /**
     * Adapter callback. A clickType of -1 means reset the row; any other value is the row's
     * adapter position, which the dropdown branch keeps. Each branch copies the edited value into
     * the row and into postParams. A selectedIndex of 0 or more marks a row as filled for
     * isValideToSubmit. A JSONException ends the call with nothing reported.
     */
    @Override
    public void onItemClick(int clickType, ItemObj item) {
        if (clickType == -1) { //reset field
            item.selectedIndex = -1;
            item.title = "";
            item.adapterPosition = null;
            item.valStatus = "normal";
            item.obj = null;
            item.selectedData = null;
            // Dropdown rows keep dataStr, because for them it holds the option list that a parent
            // selection supplied. Clearing it would make the next open fall back to the full list
            // from the app data.
            if (item.type != 2) item.dataStr = null;
            // Clears the chain of rows that depend on this one through their subkey, so no stale
            // child value stays in postParams.
            this.resetDependencyItems(item);
            postParams.remove(item.key);
            // The position is looked up by key. If the key is not found, the whole list is
            // refreshed instead.
            int postAdapterPos = Utilities.getPositionFromHashMapByKey(items, item.key);
            if (postAdapterPos > -1) {
                postAdapter.notifyItemChanged(postAdapterPos);
            } else {
                postAdapter.notifyDataSetChanged();
            }
            return;
        }
        try {
            if (item.type == 8) { //save button

                this.submitAd();

            } else if (item.type == 1 || item.type == 40 || item.type == 41) { //if text field
                ItemObj curItem = items.get(item.key);
                curItem.dataStr = item.dataStr;
                curItem.selectedIndex = -1;
                // Non-empty text marks the row filled and clears its error state. Empty text
                // leaves selectedIndex at -1, so a required row fails validation. The empty string
                // is still put into postParams, and submitAd drops it later only if the row is
                // hidden.
                if (!(curItem.dataStr == null || curItem.dataStr.isEmpty())) {
                    curItem.valStatus = "normal";
                    curItem.selectedIndex = 0;
                }
                postParams.put(item.key, item.dataStr);

            } else if (item.type == 3 || item.type == 39) { //textarea field
                ItemObj curItem = items.get(item.key);
                curItem.dataStr = item.dataStr;
                curItem.selectedIndex = -1;
                if (!(curItem.dataStr == null || curItem.dataStr.isEmpty())) {
                    curItem.valStatus = "normal";
                    curItem.selectedIndex = 0;
                }
                postParams.put(item.key, item.dataStr);

            } else if (item.type == 2) { //select dropdown
                JSONArray itemList;
                // Options come from the app data map under the row key, unless a parent selection
                // stored a narrower option list in dataStr.
                if (item.dataStr == null) {
                    itemList = new JSONArray(app.getMapData(item.key).values());
                } else {
                    itemList = new JSONArray(item.dataStr);
                }
                // The position is stored so that bottomSheetItemClicked can refresh this row and
                // the row after it.
                item.adapterPosition = clickType;
                bs = new BottomSheetCustomFragment(item, itemList, this);
                bs.setCallback(this);
                bs.show(getSupportFragmentManager(), bs.getTag());

            } else if (item.type == 7) { //switch on/off

                // Switch rows carry JSON such as {"status":true}. Phone switches also carry the
                // number under "value".
                JSONObject data = new JSONObject(item.dataStr);
                boolean status = data.getBoolean("status");
                ItemObj curItem = items.get(item.key);
                if (curItem != null) {
                    JSONObject dataObj = new JSONObject();
                    dataObj.put("status", status);
                    curItem.dataStr = dataObj.toString();
                }
                // The extra-settings switch shows or hides the optional rows, so the whole list is
                // refreshed. Its state is sent as "0" or "1".
                if (item.key.equals(EXTRA_SETTINGS_KEY)) {
                    this.toggleFields(extraSettingsFields, status);
                    postAdapter.notifyDataSetChanged();
                    postParams.put(item.key, status == false ? "0" : "1");
                } else if (item.key.contains("phone")) {
                    String phone = data.getString("value");
                    if (status) {
                        if (!phonesList.contains(phone)) {
                            phonesList.add(phone);
                        }
                    } else {
                        phonesList.remove(phone);
                    }
                    curItem = items.get(item.key);
                    if (curItem != null) {
                        JSONObject dataObj = new JSONObject();
                        dataObj.put("status", status);
                        dataObj.put("value", phone);
                        curItem.dataStr = dataObj.toString();
                    }
                    JSONArray phonesArr = new JSONArray();
                    for (int i = 0; i < phonesList.size(); i++) {
                        JSONObject phoneObj = new JSONObject();
                        phoneObj.put("number", phonesList.get(i));
                        phonesArr.put(phoneObj);
                    }
                    postParams.put("phones", phonesArr);
                } else {
                    postParams.put(item.key, (status == false ? "0" : "1"));
                }
            } else if (item.type == 34) { //user image click
                // The row's ImageView comes in through item.obj and is kept, so the picked bitmap
                // can be shown in it and later read back for upload.
                userImage_img = (ImageView) item.obj;
                imgType = item.type;
                startMediaPicker(imgType);
            } else if (item.type == 35) { //banner image
                bannerImage_img = (ImageView) item.obj;
                imgType = item.type;
                startMediaPicker(imgType);
            } else if (item.type == 38) { //autoup settings
                ItemObj curItem = items.get(item.key);
                curItem.dataStr = item.dataStr;
                JSONObject data = new JSONObject(item.dataStr);
                if (data.has("is_autoup")) {
                    postParams.put("is_autoup", data.getInt("is_autoup"));
                }
                if (data.getString("autoup_time").isEmpty()) {
                    postParams.remove("autoup_time");
                } else {
                    postParams.put("autoup_time", data.getString("autoup_time"));
                }
            } else if (item.type == 48) { //welcome message
                ItemObj curItem = items.get(item.key);
                curItem.dataStr = item.dataStr;
                JSONObject data = new JSONObject(item.dataStr);
                // A missing or empty message removes the key, so no empty welcome_message is
                // posted.
                if (data.has("welcome_message") && !data.getString("welcome_message").isEmpty()) {
                    postParams.put("welcome_message", data.getString("welcome_message"));
                } else {
                    postParams.remove("welcome_message");
                }
            }
        } catch (JSONException ex) {
        }
    }

    /**
     * Handles a choice from the bottom sheet. If the row has a dependent row (subkey), that row is
     * enabled, reset and given the options stored under jsonkey in the chosen object. Its own key
     * and its subkey are removed from postParams, and it stays hidden when it has no options. The
     * row directly after this one is then refreshed.
     */
    @Override
    public void bottomSheetItemClicked(ItemObj item, int index, JSONObject obj) {
        bs.dismiss();
        ItemObj curItem = items.get(item.key);
        try {
            if (item.subkey != null && !item.subkey.isEmpty()) {
                ItemObj depItem = items.get(item.subkey);
                depItem.isEnabled = true;
                depItem.selectedIndex = -1;
                depItem.title = "";
                depItem.isHidden = false;
                depItem.dataStr = obj.getString(item.jsonkey);
                postParams.remove(depItem.key);
                postParams.remove(depItem.subkey);
                JSONArray data = new JSONArray(depItem.dataStr);
                if (data.length() < 1) {
                    depItem.isHidden = true;
                }

                if (item.adapterPosition != null) {
                    postAdapter.notifyItemChanged(item.adapterPosition + 1);
                }
            }
            // For multiple choice, the selected ids are posted as an array and the names are
            // joined for display. Example: selecting {id 2, "A"} and {id 5, "B"} posts [2,5] and
            // shows the title "A, B".
            if (item.inputType == 2 && item.selectedData != null) { //multiple choice
                curItem.selectedData = item.selectedData;
                JSONArray selectedJsonArray = new JSONArray(curItem.selectedData);
                List<String> titleArr = new ArrayList<>();
                JSONArray idsArr = new JSONArray();
                for (int i = 0; i < selectedJsonArray.length(); i++) {
                    JSONObject jsnObj = selectedJsonArray.getJSONObject(i);
                    titleArr.add(jsnObj.getString("name"));
                    idsArr.put(jsnObj.getInt("id"));
                }

                obj.put("name", titleArr.toString().replace("[", "").replace("]", ""));
                postParams.put(curItem.key, idsArr);
            } else {
                // For a single choice, the chosen id is posted as a string.
                postParams.put(curItem.key, obj.getString("id"));
            }
            curItem.title = obj.getString("name");
            curItem.selectedIndex = index;
            curItem.obj = item.obj;
            curItem.adapterPosition = item.adapterPosition;
            curItem.valStatus = "normal";

            if (item.adapterPosition != null) {
                postAdapter.notifyItemChanged(item.adapterPosition);
            }

            // A dealer type with id 3 shows the agent-name row and any other id hides it. The row
            // is refreshed only if it has a known adapter position.
            if (curItem.key.equals("dealer_type")) {
                ItemObj agentNameItem = items.get("agent_name");
                agentNameItem.isHidden = obj.getInt("id") != 3;
                if (agentNameItem.adapterPosition != null) {
                    postAdapter.notifyItemChanged(agentNameItem.adapterPosition);
                }
            }
        } catch (JSONException ex) {
        }
    }

    /**
     * Checks the required rows and that at least one phone is switched on, then prunes and posts
     * postParams. A successful reply leads to the logo upload, then the banner upload, then doPay
     * with the new dealer id, with the progress dialog left open between steps.
     */
    private void submitAd() {
        if (!this.isValideToSubmit()) {
            return;
        }
        if (phonesList.size() < 1) {
            Utilities.showDialog(CreateCompanyActivity.this, getResources().getString(R.string.one_phone_at_least_needed));
            return;
        }

        progressDialog.show();
        Utilities.showToastMsg(rootActivity, this.getResources().getString(R.string.data_loading));
        try {
            // names() returns a separate array, so removing keys inside the loop does not disturb
            // the iteration. It would return null for an empty object, but postParams always holds
            // source. Only empty values of hidden rows are dropped, so a field the user cleared
            // and then hid is not sent.
            JSONArray postKeys = postParams.names();
            for (int i = 0; i < postKeys.length(); i++ ) {
                String key = postKeys.getString(i);
                String value = postParams.getString(key);
                ItemObj item = items.get(key);
                if (value.isEmpty() && item != null && item.isHidden) {
                    postParams.remove(key);
                }
            }

            Bundle bundle = new Bundle();
            bundle.putString("content_type", "create_shop_submit_page");
            bundle.putString("item_id", app.getUserObject().getString("id"));
            mFirebaseAnalytics.logEvent("create_shop", bundle);

            // The server field is "type", so the selected dealer type id is moved there. getInt
            // converts the id string stored by bottomSheetItemClicked into a number.
            postParams.put("type", postParams.getInt("dealer_type"));
            postParams.remove("dealer_type");
        } catch (JSONException ex) {

        }

        ApiRestClient.postJsonBody("/dealer", postParams, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headerArray, JSONObject data) {
                try {
                    if (data != null && data.has("outcome") && data.getString("outcome").equals("success")) {
                        JSONObject replyData = data.getJSONObject("data");
                        String msg = activity.getResources().getString(R.string.post_company_success_msg);

                        // A token in the reply logs the user in again before the uploads start.
                        if (replyData.has("token")) {
                            app.loginUser(replyData.getString("token"), getContentResolver());
                        }

                        // The logo is uploaded first when one was picked, and its callbacks always
                        // go on to the banner. Without a logo, the banner is uploaded if one was
                        // picked; otherwise payment starts at once.
                        if (userImage_img != null) {
                            Bitmap userImgBitmap = ((BitmapDrawable) userImage_img.getDrawable()).getBitmap();
                            uploadLogo(replyData.getInt("dealer_id"), msg, replyData.getString("slug"), userImgBitmap);
                        } else if (bannerImage_img != null) {
                            uploadBanner(replyData.getInt("dealer_id"), msg, replyData.getString("slug"));
                        } else {
                            submitComplete(replyData.getInt("dealer_id"));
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
            public void onSuccess(int statusCode, Header[] headers, JSONArray data) {
                Utilities.showDialog(activity, getResources().getString(R.string.error_post_ad));
                progressDialog.hide();
            }

            @Override
            public void onProgress(long bytesWritten, long totalSize) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject data) {
                try {
                    if (data != null) {
                        // The server's user_message is shown when present, otherwise a fixed text.
                        // If the body is null or its outcome is not "error", no dialog appears and
                        // only the progress dialog is hidden.
                        if (data.has("outcome") && data.getString("outcome").equals("error")) {
                            JSONObject dataObj = data.getJSONObject("data");
                            String message = dataObj != null && dataObj.has("user_message") ? dataObj.getString("user_message") : "Ошибка регистрации";
                            Utilities.showDialog(rootActivity, message);
                        }
                    }
                } catch (JSONException ex) {
                    Utilities.showDialog(activity, getResources().getString(R.string.error_post_ad));
                }
                progressDialog.hide();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String message, Throwable throwable) {
                Utilities.showDialog(activity, getResources().getString(R.string.error_post_ad));
                progressDialog.hide();
            }
        });
    }

    /**
     * Items outside fieldKeys are all made visible, except agent_name, which only the dealer type
     * shows.
     */
    private void toggleFields(List<String> fieldKeys, boolean status) {
        // Example: with status false, the nine optional rows are hidden and every other row except
        // agent_name is set visible. This includes a dependent row that bottomSheetItemClicked had
        // hidden for lack of options.
        ItemObj item;
        for (Map.Entry<String, ItemObj> entry : items.entrySet()) {
            item = entry.getValue();
            String key = entry.getKey();
            if (fieldKeys.contains(key)) {
                item.isHidden = !status;
            } else if (!key.equals("agent_name")) {
                item.isHidden = false;
            }
        }
    }

    /**
     * Builds a switched-off phone switch row keyed phone_N from the current phoneKey and stores
     * the number under "value". The last constructor argument is 1 only for the first phone row.
     */
    private void addPhone(String defaultValue) {
        try {
            JSONObject dataObj = new JSONObject();
            dataObj.put("status", false);
            dataObj.put("value", defaultValue);
            String phoneKey = "phone_" + this.phoneKey;
            ItemObj item;
            item = new ItemObj("", defaultValue, 7, phoneKey, true, false, -1, this.phoneKey == 0 ? 1 : 0);
            item.dataStr = dataObj.toString();
            items.put(phoneKey, item);
        } catch (JSONException ex) {
        }
    }

    public void startMediaPicker(int imgType) {
        // Android 13 and later need a different set of media permissions. If they are missing,
        // permission is requested with code 123 and the method returns. onRequestPermissionsResult
        // then calls it again with the stored imgType.
        if (Build.VERSION.SDK_INT >= 33 && !Utilities.hasPermissions(this, Constants.STORAGE_PERMISSIONS_33)) {
            ActivityCompat.requestPermissions(this, Constants.STORAGE_PERMISSIONS_33, 123);
            return;
        }
        if (Build.VERSION.SDK_INT < 33 && !Utilities.hasPermissions(this, Constants.STORAGE_PERMISSIONS)) {
            ActivityCompat.requestPermissions(this, Constants.STORAGE_PERMISSIONS, 123);
            return;
        }

        try {
            Config config = new Config();
            config.setCameraHeight(R.dimen.app_camera_height);
            config.setToolbarTitleRes(R.string.custom_title);
            // The picker is limited to exactly one image. The type extra tells onActivityResult
            // which row the picture belongs to, and 13 is the request code it checks.
            config.setSelectionMin(1);
            config.setSelectionLimit(1);
            config.setSelectedBottomHeight(R.dimen.bottom_height);
            config.setSelectedCloseImage(R.drawable.close_ic);
            config.setFlashOn(false);
            ImagePickerActivity.setConfig(config);

            Intent intent = new Intent(this, ImagePickerActivity.class);
            intent.putExtra("type", imgType);

            this.startActivityForResult(intent, 13);
        } catch (SecurityException ex) {
            Utilities.showDialog(this, this.getResources().getString(R.string.error_occured_please_try_again));
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        if (requestCode == 123) {
            // Only the first grant result is checked. Any denial shows a generic error dialog and
            // the picker is not reopened.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.startMediaPicker(imgType);
            } else {
                Utilities.showDialog(this, this.getResources().getString(R.string.error_occured_please_try_again));
            }
        }
    }

    /**
     * Every outcome, success or failure, goes on to uploadBanner, so a failed logo upload does not
     * stop the banner upload or the payment.
     */
    private void uploadLogo(final int ad_id, final String msg, final String ad_slug, Bitmap userImgBitmap) {

        Utilities.showToastMsg(activity, getResources().getString(R.string.loading_logo));

        RequestParams params = getBitmapAsReqParams(userImgBitmap);
        ApiRestClient.postPhotos("/dealer/" + ad_id + "/image/logo", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject data) {
                uploadBanner(ad_id, msg, ad_slug);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray data) {
                uploadBanner(ad_id, msg, ad_slug);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject data) {
                uploadBanner(ad_id, msg, ad_slug);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String message, Throwable throwable) {
                uploadBanner(ad_id, msg, ad_slug);
            }

        });
    }

    /**
     * Without a banner, payment starts at once. Otherwise every outcome calls submitComplete,
     * except a JSON object reply whose outcome is not "success", which only hides the progress
     * dialog.
     */
    private void uploadBanner(final int ad_id, final String msg, final String ad_slug) {

        if (bannerImage_img == null) {
            this.submitComplete(ad_id);
            return;
        }

        Bitmap userImgBitmap = ((BitmapDrawable) bannerImage_img.getDrawable()).getBitmap();

        Utilities.showToastMsg(activity, getResources().getString(R.string.loading_bannner));
        RequestParams params = getBitmapAsReqParams(userImgBitmap);
        ApiRestClient.postPhotos("/dealer/" + ad_id + "/image/banner", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject data) {
                try {
                    if (data != null && data.has("outcome") && data.getString("outcome").equals("success")) {
                        submitComplete(ad_id);
                    }
                } catch (JSONException ex) {
                    submitComplete(ad_id);
                }
                progressDialog.hide();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray data) {
                submitComplete(ad_id);
                progressDialog.hide();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject data) {
                submitComplete(ad_id);
                progressDialog.hide();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String message, Throwable throwable) {
                submitComplete(ad_id);
                progressDialog.hide();
            }

        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 13 is the image picker. Each returned bitmap goes to doUploadImage with the type
        // the picker echoed back. Any other request that returns a "data" ItemObj copies its title
        // into the row named by the part of its key before "__", so the key "address__0" updates
        // the row "address".
        if (resultCode == Activity.RESULT_OK) {
            ItemObj item = null;
            if (requestCode == 13) {

                ArrayList<Uri> uris = data.getParcelableArrayListExtra("image_uris");

                ArrayList<Bitmap> bitMaps = Utilities.convertUriToBitmap(activity, uris, data);
                if (bitMaps != null && bitMaps.size() > 0) {
                    for (Bitmap bitMap : bitMaps) {
                        this.doUploadImage(bitMap, data.getIntExtra("type", 0));
                    }
                }
            } else if (data.hasExtra("data")) {
                item = items.get(((ItemObj) data.getSerializableExtra("data")).key.split("__")[0]);
                item.title = ((ItemObj) data.getSerializableExtra("data")).title;
            }
        }
    }

    /**
     * Nothing is sent to the server here. The bitmap is shown in the ImageView saved by
     * onItemClick, and the logo or banner row is marked filled. submitAd later reads the bitmap
     * back from that view and uploads it. Any other type is ignored.
     */
    public void doUploadImage(Bitmap bitmapImage, int imgType) {

        if (imgType == 34) {
            userImage_img.setImageBitmap(bitmapImage);
            ItemObj item = items.get("logo");
            item.selectedIndex = 0;
            item.valStatus = "normal";
        } else if (imgType == 35) {
            bannerImage_img.setImageBitmap(bitmapImage);
            ItemObj item = items.get("banner");
            item.selectedIndex = 0;
            item.valStatus = "normal";
        }
    }

    /**
     * Last step of the creation chain: charges the newly created dealer for the plan chosen on the
     * web page.
     */
    private void submitComplete(int dealer_id) {
        doPay(dealer_id);
    }

    /**
     * Compresses the bitmap to JPEG at quality 100 and adds the bytes under the "file" part. A
     * null bitmap, or a failure while compressing, gives params without a file.
     */
    private RequestParams getBitmapAsReqParams(Bitmap mBitmap) {
        RequestParams params = new RequestParams();
        if (mBitmap != null) {
            ByteArrayOutputStream bos = null;
            try {
                // convert to stream
                bos = new ByteArrayOutputStream();
                mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                byte[] bitmapdata = bos.toByteArray();
                ByteArrayInputStream inStream = new ByteArrayInputStream(bitmapdata);
                params.put("file", inStream);
                bos.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (bos != null) {
                    try {
                        bos.close();
                    } catch (Exception ex) {
                    }
                }
            }
        }
        return params;
    }

    /**
     * Walks the subkey chain recursively, clearing each dependent row and its postParams entry. It
     * stops at the first row whose subkey is empty or not present in items.
     */
    private void resetDependencyItems(ItemObj item) {
        ItemObj depItem;
        if (item.subkey != null && !item.subkey.isEmpty() && items.containsKey(item.subkey)) {
            depItem = items.get(item.subkey);
            depItem.selectedIndex = -1;
            depItem.title = "";
            depItem.dataStr = null;
            depItem.adapterPosition = null;
            depItem.valStatus = "normal";
            depItem.obj = null;
            depItem.selectedData = null;
            postParams.remove(depItem.key);
            resetDependencyItems(depItem);
        }
    }

    /**
     * Posts postPayParams to the dealer's pay endpoint. A reply with outcome "success" sets the
     * flag that makes the user cabinet refresh and closes this screen; any other JSON object reply
     * only hides the dialog. On failure, the server's user_message is shown when present. A body
     * without "outcome" throws inside the try and falls back to the try-again message.
     */
    private void doPay(int dealerId) {

        progressDialog.show();

        ApiRestClient.postJsonBody("/dealer/" + dealerId + "/pay", postPayParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject data) {
                try {
                    if (data != null) {
                        if (data.has("outcome") && data.getString("outcome").equals("success")) {
                            SharedData.refreshUserCabinet = true;
                            finish();
                        }
                    }
                } catch (JSONException ex)  { }
                progressDialog.hide();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject data) {
                try {
                    if (data != null && data.getString("outcome").equals("error")) {
                        JSONObject dataObj = data.getJSONObject("data");
                        String msg = dataObj != null && dataObj.has("user_message") ? dataObj.getString("user_message") : getResources().getString(R.string.error_message);
                        Utilities.showDialog(CreateCompanyActivity.this, msg);
                    } else {
                        Utilities.showDialog(CreateCompanyActivity.this, getResources().getString(R.string.error_message_try_again));
                    }
                } catch (JSONException ex) {
                    Utilities.showDialog(CreateCompanyActivity.this, getResources().getString(R.string.error_message_try_again));
                }
                progressDialog.hide();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String message, Throwable throwable) {
                Utilities.showDialog(CreateCompanyActivity.this, getResources().getString(R.string.error_message_try_again));
                progressDialog.hide();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray data) {
            }
        });
    }

    /**
     * Reports only the first required, visible row whose selectedIndex is still negative. That row
     * is marked as an error, refreshed, named by its hint in a toast and scrolled into view. The
     * index i counts every entry, hidden ones included, and is used as the adapter position.
     */
    private boolean isValideToSubmit() {
        if (items.size() < 1) {
            return false;
        }

        ItemObj item;
        int i = 0;
        for (Map.Entry<String, ItemObj> entry : items.entrySet()) {
            item = entry.getValue();
            if (item.isRequired && !item.isHidden && item.selectedIndex < 0) {
                item.valStatus = "error";
                postAdapter.notifyItemChanged(i);
                Utilities.showToastMsg(rootActivity, getResources().getString(R.string.field_not_filled) + "\n" + "\"" + item.hint + "\"");
                mRecyclerView.scrollToPosition(i);
                return false;
            }
            i++;
        }

        return true;
    }

    /**
     * Reports this screen to analytics each time the activity resumes.
     */
    protected void onResume() {
        super.onResume();
        mFirebaseAnalytics.setCurrentScreen(this, getResources().getString(R.string.create_company), null);
    }
}
