/*
 * Builds an editable company profile form from the JSON passed in the launching intent, and sends
 * the edits to the server. onCreate asks the application for the user's own info. Only when that
 * info arrives does init fill the LinkedHashMap of ItemObj rows that PostAdAdapter shows in a
 * RecyclerView. Row clicks and bottom-sheet choices come back through onItemClick and
 * bottomSheetItemClicked, which update both the rows and the shared postParams request body. Save
 * runs submitAd: local validation, a PATCH of postParams, then the logo upload, the banner upload
 * and submitComplete, chained in that order through the HTTP callbacks.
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
import com.gun0912.tedpicker.Config;
import com.gun0912.tedpicker.ImagePickerActivity;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.mikepenz.iconics.context.IconicsLayoutInflater;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the adapter's click listener, the bottom sheet's callback and the self-info listener, so
 * all three routes into the form land on the same items and postParams.
 */
public class EditCompanyActivity extends RootActivity implements PostAdAdapter.OnItemClicked,
        BottomSheetCustomFragment.CallbackClass, SharedData.SelfInfoListener {
    /**
     * Kept as a context for the HTTP callbacks; it is set in init, so it stays null until the self
     * info has loaded.
     */
    public Activity activity;
    private RecyclerView mRecyclerView;
    private ImageView bannerImage_img;
    private ImageView userImage_img;
    private CustomProgressDialog progressDialog;
    /**
     * Request body for the PATCH, keyed by each row's key; init seeds it with source and the
     * company id, and it is then changed key by key as rows are edited.
     */
    public JSONObject postParams;
    /**
     * Company record parsed from the intent's data extra; it is read only while init builds the
     * rows.
     */
    private JSONObject dataObject;
    /**
     * Numbers currently checked for the company, each with a leading plus; submitAd refuses to
     * proceed while it is empty.
     */
    private List<String> phonesList;
    private BottomSheetCustomFragment bottomSheetCustomFragment;
    /**
     * Counter used while init adds phone rows, giving the keys phone_0, phone_1 and so on.
     */
    private int phoneKey;
    /**
     * Type of the image row tapped last, kept so the picker can be reopened with it after a
     * permission prompt.
     */
    private int imgType;
    private PostAdAdapter postAdAdapter;
    /**
     * Rows by key; LinkedHashMap keeps insertion order, which is the order init adds them and the
     * index isValideToSubmit uses as an adapter position.
     */
    public LinkedHashMap<String, ItemObj> items;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Installed before super.onCreate, because AppCompat sets its own inflater factory there
        // and a LayoutInflater accepts only one factory; this one lets layouts use Iconics icons.
        LayoutInflaterCompat.setFactory(this.getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
        super.onCreate(savedInstanceState);
        setContentViewWithCloseButton(R.layout.content_edit_ad);
        this.setTitle(getResources().getString(R.string.my_company));

        // A logged-out user is sent to the login page and the activity is finished.
        if (!SharedData.isLoggedIn) {
            Utilities.openLoginPage(this);
            finish();
        }

        // The form is built from the listener callback rather than here, because init reads the
        // user's phones from app, and those need the self info loaded first.
        app.onSelfInfoLoaded = this;
        app.getSelfInfo();
    }

    @Override
    public void onSelfInfoLoaded(JSONObject userInfoData) {
        // If the self info is delivered again, init rebuilds items, postParams and the adapter
        // from scratch.
        init();
    }

    /**
     * Any JSONException jumps to the catch below, for example a missing name or description key
     * read with getString. The rows after the failing line and the RecyclerView adapter are then
     * never set up.
     */
    private void init() {
        try {
            Intent intent = getIntent();
            dataObject = new JSONObject(intent.getStringExtra("data"));
            postParams = new JSONObject();
            // source 1 and the company id are part of every save; the id ties the PATCH to this
            // company.
            postParams.put("source", 1);
            postParams.put("id", dataObject.getInt("id"));

            activity = this;
            progressDialog = new CustomProgressDialog(this, R.style.CustomProgressDialogTheme);
            items = new LinkedHashMap<>();

            ItemObj itemObj = new ItemObj(getResources().getString(R.string.company_logo), "", 34, "logo", true, false, -1);
            // A stored logo counts as filled: selectedIndex 0 passes the selectedIndex check in
            // isValideToSubmit.
            if (dataObject.has("logo_path") && !dataObject.isNull("logo_path")) {
                itemObj.dataStr = dataObject.getString("logo_path");
                itemObj.selectedIndex = 0;
                itemObj.valStatus = "normal";
            }
            items.put("logo", itemObj);

            ItemObj itemObj_type_head = new ItemObj("", getResources().getString(R.string.company_type) + " " +
                    getResources().getString(R.string.asteriskred), 0, "dealer_type_header", true, false, -1);
            items.put("dealer_type_header", itemObj_type_head);

            int selectedIndex = -1;
            String fieldDataStr = "";
            boolean isHidden = true;

            // org.json stores a JSON null as JSONObject.NULL, whose equals(null) is true, so this
            // branch runs only when type holds a real value; get throws if the key is absent.
            if (!dataObject.get("type").equals(null)) {
                // Dealer type options come from app's map data in its iteration order.
                // selectedIndex is the stored type's place in that list, and the matching option's
                // id goes into postParams.
                JSONArray jsonModelData = new JSONArray(app.getMapData("dealer_type").values());
                selectedIndex = Utilities.getPositionIndex(jsonModelData, dataObject.getString("type"));
                JSONObject item = (JSONObject) jsonModelData.get(selectedIndex);
                postParams.put("dealer_type", item.getString("id"));
                fieldDataStr = item.getString("name");
                // The agent name row is shown only for the option with id 3: id 3 gives isHidden
                // false, while any other id, or a null type, keeps it hidden.
                isHidden = item.getInt("id") != 3;
            }

            ItemObj itemObj_dealer_type = new ItemObj(getResources().getString(R.string.type), fieldDataStr, 2,
                    "dealer_type", true, true, selectedIndex);
            items.put("dealer_type", itemObj_dealer_type);


            ItemObj agentName = new ItemObj(getResources().getString(R.string.agent_name), "", 40, "agent_name", true, true, -1);
            agentName.isHidden = isHidden;
            agentName.dataStr = dataObject.getString("agent_name");
            items.put("agent_name", agentName);

            ItemObj companyName = new ItemObj(getResources().getString(R.string.company_name), "", 40, "name", true, true, -1);
            companyName.dataStr = dataObject.getString("name");
            // selectedIndex mirrors whether the text is empty. An empty name stays at -1, which
            // isValideToSubmit treats as unfilled when the row is required and visible.
            companyName.selectedIndex = companyName.dataStr.isEmpty() ? -1 : 0;
            items.put("name", companyName);

            ItemObj aboutCompany = new ItemObj(getResources().getString(R.string.about_company), "", 39, "description", true, true, -1);
            aboutCompany.dataStr = dataObject.getString("description");
            aboutCompany.selectedIndex = aboutCompany.dataStr.isEmpty() ? -1 : 0;
            items.put("description", aboutCompany);

            ItemObj itemObj_phone_head = new ItemObj("", getResources().getString(R.string.phone), 0, "phone_header", true, false, -1);
            items.put("phone_header", itemObj_phone_head);

            List<String> userPhonesList = app.getPhones();
            // A JSON null phones value is treated as an empty list; any other value must be a
            // JSONArray or the cast fails.
            JSONArray myPhones = dataObject.isNull("phones") ? new JSONArray() : (JSONArray) dataObject.get("phones");
            List<String> validPhonesList = new ArrayList<>();
            for (int i = 0; i < myPhones.length(); i++) {
                // Each entry may be a JSON object with a number field or a plain string; both
                // reduce to the number text.
                String number = Utilities.isJSONValid(myPhones.getString(i)) ? myPhones.getJSONObject(i).getString("number") : myPhones.getString(i);
                // Every non-digit is stripped, so a non-empty result never starts with a plus and
                // one is always prepended; for example "8 (700) 12-34" becomes "87001234", then
                // "+87001234".
                number = number.replaceAll("\\D+", "");
                if (!number.substring(0, 1).equals("+")) number = "+" + number;
                // Only numbers that also appear in the user's own phone list are kept as checked.
                if (userPhonesList.indexOf(number) != -1) {
                    validPhonesList.add(number);
                }
            }
            phonesList = validPhonesList;

            phoneKey = 0;
            // One checkbox row is added per user phone, checked when it is among the kept numbers;
            // by insertion order these rows sit between phone_header and banner.
            for (int i = 0; i < userPhonesList.size(); i++) {
                boolean _isSelected = phonesList.indexOf(userPhonesList.get(i)) != -1;
                addPhone(userPhonesList.get(i), _isSelected);
                phoneKey++;
            }

            JSONArray postPhones = new JSONArray();
            for (int i = 0; i < phonesList.size(); i++) {
                JSONObject item = new JSONObject();
                item.put("number", phonesList.get(i));
                postPhones.put(item);
            }

            // postParams starts with the kept numbers as plain strings; any later checkbox change
            // in onItemClick replaces this with objects holding a number field.
            postParams.put("phones", new JSONArray(phonesList));

            ItemObj coverImage = new ItemObj(getResources().getString(R.string.ad_cover), "", 35, "banner", true, false, -1);
            if (dataObject.has("banner_path") && !dataObject.isNull("banner_path")) {
                coverImage.dataStr = dataObject.getString("banner_path");
            }
            items.put("banner", coverImage);

            ItemObj address = new ItemObj(getResources().getString(R.string.address), "", 40, "address", true, false, -1);
            if (dataObject.has("address") && !dataObject.isNull("address")) {
                address.dataStr = dataObject.getString("address");
            }
            items.put("address", address);

            ItemObj email = new ItemObj(Utilities.toCamelCase(getResources().getString(R.string.email)), "", 40, "email", true, false, -1);
            if (dataObject.has("email") && !dataObject.isNull("email")) {
                email.dataStr = dataObject.getString("email");
            }
            items.put("email", email);

            ItemObj website = new ItemObj(Utilities.toCamelCase(getResources().getString(R.string.website)), "", 40, "website", true, false, -1);
            if (dataObject.has("website") && !dataObject.isNull("website")) {
                website.dataStr = dataObject.getString("website");
            }
            items.put("website", website);

            ItemObj instagram = new ItemObj("Instagram", "", 41, "instagram", true, false, -1);
            if (dataObject.has("instagram") && !dataObject.isNull("instagram")) {
                instagram.dataStr = dataObject.getString("instagram");
            }
            items.put("instagram", instagram);

            ItemObj facebook = new ItemObj("Facebook", "", 41, "facebook", true, false, -1);
            if (dataObject.has("facebook") && !dataObject.isNull("facebook")) {
                facebook.dataStr = dataObject.getString("facebook");
            }
            items.put("facebook", facebook);

            ItemObj youtube = new ItemObj("Youtube", "", 41, "youtube", true, false, -1);
            if (dataObject.has("youtube") && !dataObject.isNull("youtube")) {
                youtube.dataStr = dataObject.getString("youtube");
            }
            items.put("youtube", youtube);

            ItemObj itemObj_autoup = new ItemObj(getResources().getString(R.string.autoup_time), getResources().getString(R.string.turn_on_autoup),
                    38, "autoup_time", true, false, -1);
            // Auto-up data is stored only when is_autoup is 1. It is kept as a JSON string with
            // is_autoup and, when non-empty, autoup_time; otherwise dataStr stays as the
            // constructor left it.
            if (dataObject.has("is_autoup") && !dataObject.isNull("is_autoup") && dataObject.getInt("is_autoup") == 1) {
                JSONObject autoup_dataStr = new JSONObject();
                autoup_dataStr.put("is_autoup", dataObject.getInt("is_autoup"));

                if (dataObject.has("autoup_time") && !dataObject.isNull("autoup_time") && !dataObject.getString("autoup_time").isEmpty()) {
                    autoup_dataStr.put("autoup_time", dataObject.getString("autoup_time"));
                }

                itemObj_autoup.dataStr = autoup_dataStr.toString();
            }
            items.put("autoup_time", itemObj_autoup);

            ItemObj itemObj_postad = new ItemObj("", getResources().getString(R.string.save), 8, "postad", true, false, -1);
            items.put("postad", itemObj_postad);

            // The adapter is given this map; later code changes rows in place and then notifies
            // the adapter by position.
            postAdAdapter = new PostAdAdapter(EditCompanyActivity.this, items);
            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
            mRecyclerView = (RecyclerView) findViewById(R.id.recycle_view);
            mRecyclerView.setNestedScrollingEnabled(false);
            mRecyclerView.setHasFixedSize(true);
            mRecyclerView.setItemViewCacheSize(20);
            mRecyclerView.setDrawingCacheEnabled(true);
            mRecyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
            mRecyclerView.setLayoutManager(mLayoutManager);
            postAdAdapter.setOnClick(this);
            mRecyclerView.setAdapter(postAdAdapter);
        } catch (JSONException ex) {
            Log.d("MyActivity", "EditCompanyActivity onCreate() JSONException ex = " + ex.toString());
        }
    }

    /**
     * Clears the row named by itemObj's subkey and its postParams entry, then follows that row's
     * own subkey, so a whole chain of dependent rows is reset. The recursion ends only at a row
     * with no subkey, or one whose subkey is missing from items, so subkey links must not form a
     * loop.
     */
    private void resetDependencyItems(ItemObj itemObj) {
        if (itemObj.subkey != null && !itemObj.subkey.isEmpty() && items.containsKey(itemObj.subkey)) {
            ItemObj itemObj_dependency = items.get(itemObj.subkey);
            itemObj_dependency.selectedIndex = -1;
            itemObj_dependency.title = "";
            itemObj_dependency.dataStr = null;
            itemObj_dependency.adapterPosition = null;
            itemObj_dependency.valStatus = "normal";
            itemObj_dependency.obj = null;
            itemObj_dependency.selectedData = null;
            postParams.remove(itemObj_dependency.key);
            resetDependencyItems(itemObj_dependency);
        }
    }

    /**
     * A position of -1 clears the row: its selection, its postParams entry and every dependent
     * row. Any other position is an edit or tap, handled by the row's type.
     */
    @Override
    public void onItemClick(int position, ItemObj itemObj) {
        if (position == -1) {
            itemObj.selectedIndex = -1;
            itemObj.title = "";
            itemObj.adapterPosition = null;
            itemObj.valStatus = "normal";
            itemObj.obj = null;
            itemObj.selectedData = null;
            // Type 2 rows keep dataStr because it holds their option list as a JSON array, which
            // is read when the bottom sheet opens.
            if (itemObj.type != 2) itemObj.dataStr = null;
            resetDependencyItems(itemObj);
            postParams.remove(itemObj.key);

            // Only the changed row is redrawn when its index is found; otherwise the whole list is
            // refreshed.
            int idx = Utilities.getPositionFromHashMapByKey(items, itemObj.key);
            if (idx > -1) {
                postAdAdapter.notifyItemChanged(idx);
            } else {
                postAdAdapter.notifyDataSetChanged();
            }
            return;
        }

        try {
            // Text rows: the typed text replaces dataStr and goes straight into postParams.
            // selectedIndex becomes 0 only for non-empty text, so clearing a field makes it count
            // as unfilled again.
            if (itemObj.type == 1 || itemObj.type == 40 || itemObj.type == 41) {
                ItemObj itemObj_tmp = items.get(itemObj.key);
                itemObj_tmp.dataStr = itemObj.dataStr;
                itemObj_tmp.selectedIndex = -1;

                if (itemObj_tmp.dataStr != null && !itemObj_tmp.dataStr.isEmpty()) {
                    itemObj_tmp.valStatus = "normal";
                    itemObj_tmp.selectedIndex = 0;
                }
                postParams.put(itemObj.key, itemObj.dataStr);
            } else if (itemObj.type == 3 || itemObj.type == 39) {
                ItemObj itemObj_dealer_type = items.get(itemObj.key);
                itemObj_dealer_type.dataStr = itemObj.dataStr;
                itemObj_dealer_type.selectedIndex = -1;

                if (itemObj_dealer_type.dataStr != null && !itemObj_dealer_type.dataStr.isEmpty()) {
                    itemObj_dealer_type.valStatus = "normal";
                    itemObj_dealer_type.selectedIndex = 0;
                }

                postParams.put(itemObj.key, itemObj.dataStr);
            } else if (itemObj.type == 2) {
                // A null dataStr means the row uses the app's stored options for its key;
                // otherwise dataStr itself is the option array, as set for child rows in
                // bottomSheetItemClicked.
                JSONArray jsonModelData = itemObj.dataStr == null ?
                        new JSONArray(app.getMapData(itemObj.key).values()) :
                        new JSONArray(itemObj.dataStr);

                // The row's position is stored on the item so bottomSheetItemClicked can redraw
                // this row and the one after it.
                itemObj.adapterPosition = position;
                bottomSheetCustomFragment = new BottomSheetCustomFragment(itemObj, jsonModelData, this);
                bottomSheetCustomFragment.setCallback(this);
                bottomSheetCustomFragment.show(getSupportFragmentManager(), bottomSheetCustomFragment.getTag());
            } else if (itemObj.type == 7) {
                // Checkbox rows send JSON with status and, for phones, value.
                JSONObject obj = new JSONObject(itemObj.dataStr);
                boolean isChecked = obj.getBoolean("status");
                ItemObj targetItemObj = items.get(itemObj.key);
                if (targetItemObj != null) {
                    JSONObject item = new JSONObject();
                    item.put("status", isChecked);
                    targetItemObj.dataStr = item.toString();
                }

                // Phone rows are recognised by key. For example, checking phone_1 with value
                // "+87001234" adds that number once to phonesList, and unchecking removes it.
                // phones is then rebuilt from the whole list as objects with a number field.
                if (itemObj.key.contains("phone")) {
                    String phone = obj.getString("value");
                    if (isChecked) {
                        if (!phonesList.contains(phone)) phonesList.add(phone);
                    } else {
                        phonesList.remove(phone);
                    }

                    targetItemObj = items.get(itemObj.key);
                    if (targetItemObj != null) {
                        // For phone rows dataStr ends as the plain text true or false, overwriting
                        // the JSON set just above.
                        targetItemObj.dataStr = isChecked ? "true" : "false";
                    }

                    JSONArray postPhones = new JSONArray();
                    for (int i = 0; i < phonesList.size(); i++) {
                        JSONObject item = new JSONObject();
                        item.put("number", phonesList.get(i));
                        postPhones.put(item);
                    }

                    postParams.put("phones", postPhones);
                } else {
                    // Other checkboxes are sent as the strings 1 or 0.
                    postParams.put(itemObj.key, isChecked ? "1" : "0");
                }
            } else if (itemObj.type == 8) {
                submitAd();
            } else if (itemObj.type == 34) {
                // The row's obj is its ImageView. Keeping it here lets the picked bitmap be shown
                // in it and read back for upload at save time.
                userImage_img = (ImageView) itemObj.obj;
                imgType = itemObj.type;
                startMediaPicker(imgType);
            } else if (itemObj.type == 35) {
                bannerImage_img = (ImageView) itemObj.obj;
                imgType = itemObj.type;
                startMediaPicker(imgType);
            } else if (itemObj.type == 38) {
                // The auto-up row sends JSON with is_autoup and autoup_time, and an empty time
                // removes autoup_time from the request. A missing time key throws, so the change
                // stops after is_autoup.
                items.get(itemObj.key).dataStr = itemObj.dataStr;
                JSONObject obj = new JSONObject(itemObj.dataStr);
                if (obj.has("is_autoup")) {
                    postParams.put("is_autoup", obj.getInt("is_autoup"));
                }
                if (obj.getString("autoup_time").isEmpty()) {
                    postParams.remove("autoup_time");
                } else {
                    postParams.put("autoup_time", obj.getString("autoup_time"));
                }
            }
        } catch (JSONException ignore) {
        }
    }

    /**
     * Applies a choice made in the bottom sheet opened by onItemClick; itemObj is the row passed
     * to that sheet, while currentItem is the row held in items.
     */
    @Override
    public void bottomSheetItemClicked(ItemObj itemObj, int position, JSONObject selectedObj) {
        bottomSheetCustomFragment.dismiss();
        ItemObj currentItem = items.get(itemObj.key);

        try {
            // A row with a subkey fills its child row. The child's options are taken from the
            // chosen option's field named by jsonkey, its old values are dropped from postParams,
            // and it is hidden when that array is empty.
            if (itemObj.subkey != null && !itemObj.subkey.isEmpty()) {
                ItemObj subItem = items.get(itemObj.subkey);
                subItem.isEnabled = true;
                subItem.selectedIndex = -1;
                subItem.title = "";
                subItem.isHidden = false;
                subItem.dataStr = selectedObj.getString(itemObj.jsonkey);
                postParams.remove(subItem.key);
                postParams.remove(subItem.subkey);

                JSONArray chJsonModelData = new JSONArray(subItem.dataStr);
                int chItemCount = chJsonModelData.length();
                if (chItemCount < 1) {
                    subItem.isHidden = true;
                }

                if (itemObj.adapterPosition != null) {
                    // The child row is redrawn at the next adapter position.
                    postAdAdapter.notifyItemChanged(itemObj.adapterPosition + 1);
                }
            }

            // Multi-select rows post an array of ids and show the names joined by commas. For
            // example, picks with ids 4 and 7 named A and B post [4,7] and show "A, B", since the
            // list's text form "[A, B]" has its brackets removed.
            if (itemObj.inputType == 2 && itemObj.selectedData != null) {
                currentItem.selectedData = itemObj.selectedData;

                JSONArray selectedItems = new JSONArray(currentItem.selectedData);
                List<String> selectedItemsName = new ArrayList<String>();
                JSONArray idJSONArray = new JSONArray();
                for (int i = 0; i < selectedItems.length(); i++) {
                    JSONObject jsonObj = selectedItems.getJSONObject(i);
                    selectedItemsName.add(jsonObj.getString("name"));
                    idJSONArray.put(jsonObj.getInt("id"));
                }

                selectedObj.put("name", selectedItemsName.toString().replace("[", "").replace("]", ""));
                postParams.put(currentItem.key, idJSONArray);
            } else {
                // Single choices post the option's id as a string.
                postParams.put(currentItem.key, selectedObj.getString("id"));
            }

            // The shown title prefers the option's value field and falls back to name.
            currentItem.title = selectedObj.has("value") ? selectedObj.getString("value") : selectedObj.getString("name");
            currentItem.selectedIndex = position;
            currentItem.obj = itemObj.obj;
            currentItem.adapterPosition = itemObj.adapterPosition;
            currentItem.valStatus = "normal";

            if (itemObj.adapterPosition != null) {
                postAdAdapter.notifyItemChanged(itemObj.adapterPosition);
            }

            // Choosing a dealer type also decides whether the agent name row shows, using the same
            // id 3 rule as init.
            if (currentItem.key.equals("dealer_type")) {
                ItemObj agentItem = items.get("agent_name");
                agentItem.isHidden = selectedObj.getInt("id") != 3;
                if (agentItem.adapterPosition != null) {
                    postAdAdapter.notifyItemChanged(agentItem.adapterPosition);
                }
            }
        } catch (JSONException ignore) {
        }
    }

    /**
     * Adds one checkbox row keyed phone_ plus the current phoneKey. Its dataStr holds the checked
     * state and the number, the JSON shape onItemClick reads for type 7. The caller must advance
     * phoneKey after each call, because a repeated key would replace the earlier row.
     */
    private void addPhone(String phone, boolean isSelected) {
        try {
            JSONObject item = new JSONObject();
            item.put("status", isSelected);
            item.put("value", phone);

            String phoneKeyStr = "phone_" + phoneKey;
            ItemObj phoneCheckItemObj = new ItemObj("", phone, 7, phoneKeyStr, true, false, -1, phoneKey == 0 ? 1 : 0);

            phoneCheckItemObj.dataStr = item.toString();
            items.put(phoneKeyStr, phoneCheckItemObj);
        } catch (JSONException ignore) {
        }
    }

    /**
     * Opens the image picker for a single image when storage permission is held. Otherwise it asks
     * for the permission set for the running Android version, and onRequestPermissionsResult calls
     * back here with imgType. The result returns to onActivityResult with request code 13.
     */
    public void startMediaPicker(int type) {
        // Android 13 and later use the separate permission list in STORAGE_PERMISSIONS_33.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !Utilities.hasPermissions(this, Constants.STORAGE_PERMISSIONS_33)) {
            ActivityCompat.requestPermissions(this, Constants.STORAGE_PERMISSIONS_33, 123);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && !Utilities.hasPermissions(this, Constants.STORAGE_PERMISSIONS)) {
            ActivityCompat.requestPermissions(this, Constants.STORAGE_PERMISSIONS, 123);
        } else {
            try {
                Config config = new Config();
                config.setCameraHeight(R.dimen.app_camera_height);
                config.setToolbarTitleRes(R.string.custom_title);
                // With a minimum and limit of 1, the picker returns exactly one image.
                config.setSelectionMin(1);
                config.setSelectionLimit(1);
                config.setSelectedBottomHeight(R.dimen.bottom_height);
                config.setSelectedCloseImage(R.drawable.ic_clear);
                config.setFlashOn(false);

                ImagePickerActivity.setConfig(config);
                Intent intent = new Intent(this, ImagePickerActivity.class);
                // type travels with the intent so onActivityResult can tell whether the logo or
                // the banner was picked.
                intent.putExtra("type", type);
                startActivityForResult(intent, 13);
            } catch (SecurityException ex) {
                Utilities.showDialog(this, getResources().getString(R.string.error_occured_please_try_again));
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first grant result is checked; on grant the picker reopens for the image row
        // tapped last.
        if (requestCode == 123) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startMediaPicker(imgType);
            } else {
                Utilities.showDialog(this, getResources().getString(R.string.error_occured_please_try_again));
            }
        }
    }

    /**
     * Packs a bitmap as a multipart part named file, encoded as JPEG at quality 100. A null bitmap
     * gives empty params, and a compression error is printed and also leaves params without the
     * file.
     */
    private RequestParams getBitmapAsReqParams(Bitmap bitmap) {
        RequestParams params = new RequestParams();
        if (bitmap != null) {
            ByteArrayOutputStream byteArrayOutputStream = null;
            InputStream fis;

            try {
                byteArrayOutputStream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                byte[] byteArray = byteArrayOutputStream.toByteArray();
                fis = new ByteArrayInputStream(byteArray);

                params.put("file", fis);
                byteArrayOutputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (byteArrayOutputStream != null) {
                        byteArrayOutputStream.close();
                    }
                } catch (Exception e) {
                }
            }
        }

        return params;
    }

    /**
     * First step of the upload chain: logo, then banner, then submitComplete. The chain moves on
     * to the banner after every reply.
     */
    private void uploadLogo(int ad_id, String message, String ad_slug, Bitmap bitmap) {
        Utilities.showToastMsg(activity, getResources().getString(R.string.loading_logo));
        RequestParams params = getBitmapAsReqParams(bitmap);

        String request = "/dealer/" + ad_id + "/image/logo";
        ApiRestClient.postPhotos(request, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                        uploadBanner(ad_id, message, ad_slug);
                    } else {
                        uploadBanner(ad_id, message, ad_slug);
                    }
                } catch (JSONException ignore) {
                    // Only a JSONException while reading the reply adds the photos note to the
                    // message passed along.
                    uploadBanner(ad_id, message + " " + getResources().getString(R.string.photos_cannot_be_uploaded_because_network_issues), ad_slug);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray timeline) {
                uploadBanner(ad_id, message, ad_slug);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                uploadBanner(ad_id, message, ad_slug);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                uploadBanner(ad_id, message, ad_slug);
            }
        });
    }

    /**
     * Goes straight to submitComplete when no banner view was ever set, which happens when the
     * banner row was never tapped. The bitmap is read back from the view's drawable, so that
     * drawable must be a BitmapDrawable.
     */
    private void uploadBanner(int ad_id, String message, String ad_slug) {
        if (bannerImage_img == null) {
            submitComplete(ad_id, message, ad_slug);
            return;
        }

        Bitmap bitmap = ((BitmapDrawable) bannerImage_img.getDrawable()).getBitmap();
        Utilities.showToastMsg(activity, getResources().getString(R.string.loading_bannner));
        RequestParams params = getBitmapAsReqParams(bitmap);

        String request = "/dealer/" + ad_id + "/image/banner";
        ApiRestClient.postPhotos(request, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // Here only a success outcome, or a JSONException while reading the reply,
                    // leads to submitComplete; the progress dialog is hidden either way.
                    if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                        submitComplete(ad_id, message, ad_slug);
                    }
                } catch (JSONException ignore) {
                    submitComplete(ad_id, message + " " + getResources().getString(R.string.photos_cannot_be_uploaded_because_network_issues), ad_slug);
                }

                progressDialog.hide();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray timeline) {
                // An array reply or any failure still finishes the save, since this chain starts
                // only after the PATCH reported success.
                submitComplete(ad_id, message, ad_slug);
                progressDialog.hide();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                submitComplete(ad_id, message, ad_slug);
                progressDialog.hide();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                submitComplete(ad_id, message, ad_slug);
                progressDialog.hide();
            }
        });
    }

    /**
     * Request code 13 carries picked images; other results with a data extra carry an edited
     * ItemObj.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 13 && resultCode == RESULT_OK) {
                // Each picked URI is decoded to a bitmap and shown in the logo or banner view
                // named by the returned type extra; with a limit of 1 the loop runs once.
                ArrayList<Uri> imageUris = data.getParcelableArrayListExtra("image_uris");
                ArrayList<Bitmap> bitmaps = Utilities.convertUriToBitmap(activity, imageUris, data);
                if (bitmaps != null && bitmaps.size() > 0) {
                    for (Bitmap bmp : bitmaps) {
                        doUploadImage(bmp, data.getIntExtra("type", 0));
                    }
                }
            } else if (data.hasExtra("data")) {
                ItemObj itemObj = (ItemObj) data.getSerializableExtra("data");
                // The returned key may join parent and child keys with a double underscore; only
                // the part before it, for example a in a__b, names the row to update.
                String[] parent_child_keys = itemObj.key.split("__");

                ItemObj currentItem = items.get(parent_child_keys[0]);
                currentItem.title = itemObj.title;
                currentItem.selectedIndex = itemObj.selectedIndex;
                currentItem.valStatus = "normal";

                // With a known position only that row is redrawn; otherwise the whole list is.
                if (itemObj.adapterPosition != null) {
                    currentItem.adapterPosition = itemObj.adapterPosition;
                    postAdAdapter.notifyItemChanged(itemObj.adapterPosition);
                } else {
                    postAdAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Only displays the bitmap in the logo or banner view; nothing is sent until save, when
     * uploadLogo and uploadBanner read it back from these views. The view must first be set by a
     * tap on its row, so type 34 needs userImage_img and type 35 needs bannerImage_img.
     */
    public void doUploadImage(Bitmap bitmap, int type) {
        if (type == 34) {
            userImage_img.setImageBitmap(bitmap);
        } else if (type == 35) {
            bannerImage_img.setImageBitmap(bitmap);
        }
    }

    /**
     * Validates the rows and requires at least one checked phone. It then PATCHes postParams to
     * /dealer and, on success, starts the image chain or finishes.
     */
    private void submitAd() {
        if (!isValideToSubmit()) return;

        if (phonesList.size() < 1) {
            Utilities.showDialog(this, getResources().getString(R.string.one_phone_at_least_needed));
            return;
        }

        progressDialog.show();

        JSONArray propertyNames = null;
        try {
            // names() returns a separate array of keys, so removing keys inside the loop does not
            // disturb it. Empty values of hidden rows are dropped, such as an agent name typed and
            // then cleared while its row is hidden.
            propertyNames = postParams.names();
            for (int i = 0; i < propertyNames.length(); i++) {
                String key = propertyNames.getString(i);
                String val = postParams.getString(key);
                ItemObj tmpItm = items.get(key);
                if (val.isEmpty() && tmpItm != null && tmpItm.isHidden) {
                    postParams.remove(key);
                }
            }

            // The server field is type, so dealer_type is renamed; getInt converts the stored id
            // string, for example "2" to 2. If dealer_type is absent, getInt throws and the
            // request goes out without a type.
            postParams.put("type", postParams.getInt("dealer_type"));
            postParams.remove("dealer_type");
        } catch (JSONException ignore) {
        }

        String request = "/dealer";
        ApiRestClient.patchJsonBody(this, request, postParams, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                        JSONObject json_data = response.getJSONObject("data");
                        String message = getResources().getString(R.string.edit_company_success_msg);

                        // A returned token is used to log the user in again.
                        if (json_data.has("token")) {
                            app.loginUser(json_data.getString("token"), EditCompanyActivity.this.getContentResolver());
                        }

                        // With a logo view the chain is logo, banner, submitComplete; with only a
                        // banner view it starts at the banner; with neither it ends now. The
                        // uploads use the dealer_id and slug from this reply.
                        if (userImage_img != null) {
                            Bitmap bitmap = ((BitmapDrawable) userImage_img.getDrawable()).getBitmap();
                            uploadLogo(json_data.getInt("dealer_id"), message, json_data.getString("slug"), bitmap);
                        } else if (bannerImage_img != null) {
                            uploadBanner(json_data.getInt("dealer_id"), message, json_data.getString("slug"));
                        } else {
                            progressDialog.dismiss();
                            submitComplete(json_data.getInt("dealer_id"), message, json_data.getString("slug"));
                            Utilities.showToastMsg(activity, message);
                        }
                    }
                } catch (JSONException ignore) {
                    Utilities.showDialog(activity, getResources().getString(R.string.error_message));
                    progressDialog.hide();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray timeline) {
                Utilities.showDialog(activity, getResources().getString(R.string.error_message));
                progressDialog.hide();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
                Utilities.showDialog(activity, getResources().getString(R.string.error_message));
                progressDialog.hide();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                try {
                    // An error outcome shows the server's user_message when present, or a fixed
                    // fallback text; other failures only hide the dialog.
                    if (errorResponse != null && errorResponse.has("outcome") && errorResponse.getString("outcome").equals("error")) {
                        JSONObject json_data = errorResponse.getJSONObject("data");
                        String msg = "Ошибка регистрации";
                        if (json_data != null && json_data.has("user_message")) {
                            msg = json_data.getString("user_message");
                        }
                        Utilities.showDialog(activity, msg);
                    }
                } catch (JSONException ignore) {
                    Utilities.showDialog(activity, getResources().getString(R.string.error_message));
                }

                progressDialog.hide();
            }

            @Override
            public void onProgress(long bytesWritten, long totalSize) {
            }
        });
    }

    /**
     * Sets a shared flag so the user cabinet reloads, then closes this screen.
     */
    private void submitComplete(int ad_id, String message, String ad_slug) {
        SharedData.refreshUserCabinet = true;
        this.finish();
    }

    /**
     * Walks the rows in map order and stops at the first required, visible row whose selectedIndex
     * is below 0. That row is marked error, redrawn, named in a toast and scrolled to. idx counts
     * each entry, hidden ones included, and is used as the adapter position.
     */
    private boolean isValideToSubmit() {
        // An empty map, as when init never ran, never validates.
        if (items.size() < 1) return false;

        int idx = 0;
        for (Map.Entry<String, ItemObj> entry : items.entrySet()) {
            ItemObj ob = entry.getValue();
            if (ob.isRequired && !ob.isHidden) {
                if (ob.selectedIndex < 0) {
                    ob.valStatus = "error";
                    postAdAdapter.notifyItemChanged(idx);
                    Utilities.showToastMsg(activity, getResources().getString(R.string.field_not_filled) + "\n\"" + ob.hint + "\"");
                    mRecyclerView.scrollToPosition(idx);
                    return false;
                }
            }

            idx++;
        }

        return true;
    }

    /**
     * Reports the screen to Firebase Analytics on each resume, under the post_ad title string.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mFirebaseAnalytics.setCurrentScreen(this, getResources().getString(R.string.post_ad), null);
    }

    /**
     * Part of the self-info listener; this form does nothing with the profile image.
     */
    @Override
    public void onSelfProfileImageLoaded(Bitmap bitmap) {
    }
}
