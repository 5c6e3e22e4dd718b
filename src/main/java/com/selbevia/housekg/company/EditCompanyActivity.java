/*
 * Presents a company (dealer) profile for editing, builds a PATCH request from the user's changes,
 * and then uploads the logo and banner images before closing. onCreate waits for the self-info
 * callback, which calls init; init reads the company JSON from the intent's "data" extra into an
 * ordered map of form rows shown through PostAdAdapter, and seeds postParams. The adapter and
 * bottom-sheet callbacks keep each row and postParams in step as the user edits. submitAd
 * validates and sends the PATCH. On success the uploads run as a chain, logo then banner, and the
 * chain ends in submitComplete, which finishes the activity.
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditCompanyActivity extends RootActivity implements PostAdAdapter.OnItemClicked,
        BottomSheetCustomFragment.CallbackClass,
        SharedData.SelfInfoListener{
    /**
     * Set to this in init and used as the Context inside the network callbacks, where this would
     * refer to the handler.
     */
    public Activity activity;
    /**
     * Request body for the PATCH. Only id, source, dealer_type, phones and fields the user
     * actually edits are put here; values shown at load time are not copied in.
     */
    public JSONObject postParams;
    private RecyclerView mRecyclerView;
    private CustomProgressDialog progressDialog;
    private PostAdAdapter postAdAdapter;
    private BottomSheetCustomFragment bottomSheetCustomFragment;
    private ImageView userImage_img;
    private ImageView bannerImage_img;
    /**
     * Row type of the last image request (34 logo, 35 banner), kept so the picker can be reopened
     * once a permission is granted.
     */
    private int imgType;
    /**
     * Numbers currently ticked; init fills it and each phone checkbox toggle edits it before
     * "phones" is rebuilt from it.
     */
    private List<String> phonesList;
    /**
     * Insertion order is the display order, and isValideToSubmit counts its way through this order
     * to get an adapter position.
     */
    public LinkedHashMap<String, ItemObj> items;
    /**
     * Counter used to build the phone row keys phone_0, phone_1 and so on.
     */
    private int phoneKey;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Installed before super.onCreate so the Iconics factory is in place before any inflation;
        // wrapping getDelegate keeps AppCompat's own view creation.
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
        super.onCreate(savedInstanceState);

        setContentViewWithCloseButton(R.layout.content_edit_ad);
        setTitle(getResources().getString(R.string.my_company));

        // check if logged in
        if(!SharedData.isLoggedIn){
            // finish() does not return from onCreate, so the listener registration and getSelfInfo
            // below still run.
            Utilities.openLoginPage(this);
            finish();
        }
        // Building the form is deferred to onSelfInfoLoaded, so init runs only after that callback
        // fires.
        app.onSelfInfoLoaded = this;
        app.getSelfInfo();
    }
    @Override
    public void onSelfInfoLoaded(JSONObject res) { init(); }

    @Override
    public void onSelfProfileImageLoaded(Bitmap bitmap) {}

    private void init(){
        try{
            Intent data = getIntent();
            // getInt and getString throw on a missing key, so the extra must carry id, agent_name,
            // name, description and plan_id; otherwise the catch at the end of init leaves the
            // list without an adapter.
            JSONObject postObj = new JSONObject(data.getStringExtra("data"));

            postParams = new JSONObject();
            postParams.put("source", 1);
            postParams.put("id", postObj.getInt("id"));

            this.activity = this;
            progressDialog = new CustomProgressDialog(activity, R.style.CustomProgressDialogTheme);

            items = new LinkedHashMap<>();
            // logo
            ItemObj logo = new ItemObj(getResources().getString(R.string.company_logo), "", 34, "logo", true, false, -1);
            if(postObj.has("logo_path") && !postObj.isNull("logo_path")) {
                logo.dataStr = postObj.getString("logo_path");
                // selectedIndex 0 is the marker this class uses for a filled row.
                logo.selectedIndex = 0;
                logo.valStatus = "normal";
            }
            items.put("logo", logo);
            // Header for company type
            ItemObj dealerTypeHeader = new ItemObj("", getResources().getString(R.string.company_type) + " " + getResources().getString(R.string.asteriskred), 0, "dealer_type_header", true, false, -1);
            items.put("dealer_type_header", dealerTypeHeader);
            JSONArray typeList;
            // this is for specifying if the agent name should be hidden or not
            boolean isHiddenAgentName = true;
            int dealerSelectedIndex = -1;
            String dealerTypeName = "";
            if(!postObj.isNull("type")){
                // Resolves the stored type against the dealer_type map values. The index becomes
                // the row's selection, and the entry's id is what gets posted. For example, an
                // entry with id 3 sets isHiddenAgentName to false, so the agent row is shown.
                typeList = new JSONArray(app.getMapData("dealer_type").values());
                dealerSelectedIndex = Utilities.getPositionIndex(typeList, postObj.getString("type"));
                JSONObject selectedItem = (JSONObject) typeList.get(dealerSelectedIndex);
                postParams.put("dealer_type", selectedItem.getString("id"));
                dealerTypeName = selectedItem.getString("name");
                // agent name is shown only for dealer type 3
                isHiddenAgentName = selectedItem.getInt("id") != 3;
            }
            // With no stored type the selection stays -1, so this required row blocks submitAd
            // until the user picks a type.
            ItemObj dealerTypeObj = new ItemObj(getResources().getString(R.string.type),dealerTypeName,2, "dealer_type", true, true, dealerSelectedIndex);
            items.put("dealer_type", dealerTypeObj);

            // agent name
            ItemObj agentName = new ItemObj(getResources().getString(R.string.agent_name), "", 40, "agent_name", true, true, -1);
            // Hidden required rows are skipped by isValideToSubmit, so the agent name is only
            // enforced for type 3.
            agentName.isHidden = isHiddenAgentName;
            agentName.dataStr = postObj.getString("agent_name");
            items.put("agent_name", agentName);
            // company name
            ItemObj companyName = new ItemObj(getResources().getString(R.string.company_name), "", 40, "name", true, true, -1);
            companyName.dataStr = postObj.getString("name");
            // A non-empty loaded name counts as filled, so validation passes without the user
            // retyping it.
            if(!companyName.dataStr.isEmpty()) companyName.selectedIndex = 0;
            items.put("name", companyName);
            // about company
            ItemObj about = new ItemObj(getResources().getString(R.string.about_company), "", 39, "description", true, true, -1);
            about.dataStr = postObj.getString("description");
            if(!about.dataStr.isEmpty()) about.selectedIndex = 0;
            items.put("description", about);
            // Header "телефон"
            ItemObj phonesHeader = new ItemObj("", getResources().getString(R.string.phone), 0, "phone_header", true, false, -1);
            items.put("phone_header", phonesHeader);

            List<String> allPhones = app.getPhones();
            JSONArray removePhones;
            // A null "phones" entry is treated as an empty list, leaving nothing preselected.
            if(postObj.isNull("phones")){
                removePhones = new JSONArray();
            }else{
                removePhones = (JSONArray) postObj.get("phones");
            }
            List<String> selectedPhones = new ArrayList<String>();
            for (int i = 0; i < removePhones.length(); i++) {
                // Entries may be objects carrying "number" or bare strings. When
                // Utilities.isJSONValid accepts the entry, the number is read from the object.
                String phoneItem = Utilities.isJSONValid(removePhones.getString(i)) ? removePhones.getJSONObject(i).getString("number") : removePhones.getString(i);
                // Stripping non-digits also strips any leading "+", so the check below always
                // prepends one. For example, "+996 555 123" becomes "996555123" and then
                // "+996555123".
                phoneItem = phoneItem.replaceAll("\\D+","");
                String firstChar = phoneItem.substring(0,1);
                if(!firstChar.equals("+")) phoneItem = "+"+phoneItem;
                // Only numbers that also appear in app.getPhones() are kept as selected, so the
                // form matches the user's own phone list.
                if(allPhones.indexOf(phoneItem) != -1 ){
                    selectedPhones.add(phoneItem);
                }
            }
            phonesList = selectedPhones;
            phoneKey = 0;
            boolean isSelected = false;
            // One checkbox row per known phone, ticked when preselected. Because these rows are
            // added here, they sit right after phone_header in map order.
            for (int i = 0; i < allPhones.size(); i++) {
                String phoneItem = allPhones.get(i);
                isSelected = phonesList.indexOf(phoneItem) != -1;
                addPhone(allPhones.get(i), isSelected);
                phoneKey++;
            }
            // post values
            JSONArray phoneNumbers = new JSONArray();
            for (int i = 0; i < phonesList.size(); i++) {
                JSONObject asd = new JSONObject();
                asd.put("number", phonesList.get(i));
                phoneNumbers.put(asd);
            }
            // "phones" is sent as an array of {"number": ...} objects, as onItemClick rebuilds it
            // on every toggle.
            postParams.put("phones", phoneNumbers);
            // cover photo
            ItemObj cover = new ItemObj(getResources().getString(R.string.ad_cover), "", 35, "banner", true, false, -1);
            // Only the path is kept; selectedIndex stays -1, which does not matter because this
            // row is not required.
            if(postObj.has("banner_path") && !postObj.isNull("banner_path")) cover.dataStr = postObj.getString("banner_path");
            items.put("banner", cover);
            // address
            ItemObj address = new ItemObj(getResources().getString(R.string.address), "", 40, "address", true, false, -1);
            if(postObj.has("address") && !postObj.isNull("address")) address.dataStr = postObj.getString("address");
            items.put("address", address);
            // email
            ItemObj email = new ItemObj(Utilities.toCamelCase(getResources().getString(R.string.email)), "", 40, "email", true, false, -1);
            if(postObj.has("email") && !postObj.isNull("email")) email.dataStr = postObj.getString("email");
            items.put("email", email);
            // website
            ItemObj website = new ItemObj(Utilities.toCamelCase(getResources().getString(R.string.website)), "", 40, "website", true, false, -1);
            if(postObj.has("website") && !postObj.isNull("website")) website.dataStr = postObj.getString("website");
            items.put("website", website);

            // Instagram
            ItemObj insta = new ItemObj("Instagram", "", 41, "instagram", true, false, -1);
            if(postObj.has("instagram") && !postObj.isNull("instagram")) insta.dataStr = postObj.getString("instagram");
            items.put("instagram", insta);
            // Facebook
            ItemObj facebook = new ItemObj("Facebook", "", 41, "facebook", true, false, -1);
            if(postObj.has("facebook") && !postObj.isNull("facebook")) facebook.dataStr = postObj.getString("facebook");
            items.put("facebook", facebook);
            // Youtube
            ItemObj youtube = new ItemObj("Youtube", "", 41, "youtube", true, false, -1);
            if(postObj.has("youtube") && !postObj.isNull("youtube")) youtube.dataStr = postObj.getString("youtube");
            items.put("youtube", youtube);

            ItemObj autoUp = new ItemObj(getResources().getString(R.string.autoup_time),getResources().getString(R.string.turn_on_autoup),38, "autoup_time", true, false, -1);
            // dataStr holds JSON with is_autoup and, when present, autoup_time, the same shape
            // that the type 38 branch of onItemClick parses. When autoup is off, dataStr stays
            // unset.
            if(postObj.has("is_autoup") && !postObj.isNull("is_autoup") && postObj.getInt("is_autoup") == 1){
                JSONObject autoUpData = new JSONObject();
                autoUpData.put("is_autoup", postObj.getInt("is_autoup"));
                if(postObj.has("autoup_time") && !postObj.isNull("autoup_time") && !postObj.getString("autoup_time").isEmpty()){
                    autoUpData.put("autoup_time", postObj.getString("autoup_time"));
                }
                autoUp.dataStr = autoUpData.toString();
            }
            items.put("autoup_time", autoUp);

            // A plan_id of 5 disables the welcome-message row and appends the availability note to
            // its title.
            boolean isEnabled = postObj.getInt("plan_id") != 5;
            String welcomeMessageTitle = getResources().getString(R.string.welcome_msg_desc);
            if(!isEnabled) welcomeMessageTitle += " " + getResources().getString(R.string.welcome_msg_availability);
            ItemObj welcomeMessage = new ItemObj(welcomeMessageTitle,getResources().getString(R.string.turnon_msg),48, "welcome_message", isEnabled, false, -1);
            // Wrapped as {"welcome_message": ...} to match what the type 48 branch of onItemClick
            // reads back.
            if(postObj.has("welcome_message") && !postObj.isNull("welcome_message") && !postObj.getString("welcome_message").isEmpty()){
                JSONObject welcMsg = new JSONObject();
                welcMsg.put("welcome_message", postObj.getString("welcome_message"));
                welcomeMessage.dataStr = welcMsg.toString();
            }
            items.put("welcome_message", welcomeMessage);

            // save ad button
            ItemObj saveAd = new ItemObj("", getResources().getString(R.string.save), 8, "savead", true, false, -1);
            items.put("savead", saveAd);

            postAdAdapter = new PostAdAdapter(this, items);

            LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
            mRecyclerView = findViewById(R.id.recycle_view);
            mRecyclerView.setNestedScrollingEnabled(false);
            // The list's own size does not depend on its content, and caching 20 row views keeps
            // off-screen rows from being rebound while scrolling.
            mRecyclerView.setHasFixedSize(true);
            mRecyclerView.setItemViewCacheSize(20);
            mRecyclerView.setDrawingCacheEnabled(true);
            mRecyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
            mRecyclerView.setLayoutManager(mLayoutManager);

            postAdAdapter.setOnClick(this);
            mRecyclerView.setAdapter(postAdAdapter);
        } catch (final JSONException e) {
            // Any JSON error in init is only logged, leaving the screen without its form.
            Log.d("MyActivity", "EditCompanyActivity onCreate() JSONException ex = " + e);
        }
    }
    /**
     * Walks the subkey chain: each dependent row is cleared and its key dropped from postParams,
     * and the walk continues from that row. For example, if A's subkey is B and B's subkey is C,
     * clearing A resets B and then C. The walk stops at an empty subkey or one missing from items.
     */
    private void resetDependencyItems(ItemObj mitem){
        if(mitem.subkey != null && !mitem.subkey.isEmpty() && items.containsKey(mitem.subkey)){
            ItemObj subitem = items.get(mitem.subkey);
            subitem.selectedIndex = -1;
            subitem.title = "";
            subitem.dataStr = null;
            subitem.adapterPosition = null;
            subitem.valStatus = "normal";
            subitem.obj = null;
            subitem.selectedData = null;
            postParams.remove(subitem.key);
            resetDependencyItems(subitem);
        }
    }

    @Override
    public void onItemClick(int position, ItemObj item) {
        // Position -1 is the adapter's request to clear a row. A type 2 row keeps its dataStr,
        // because that string holds the option list the bottom sheet is built from.
        if(position == -1){
            item.selectedIndex = -1;
            item.title = "";
            item.adapterPosition = null;
            item.valStatus = "normal";
            item.obj = null;
            item.selectedData = null;
            if(item.type != 2) item.dataStr = null;
            resetDependencyItems(item);
            postParams.remove(item.key);

            // The row is refreshed in place when its map index is found; otherwise the whole list
            // is redrawn.
            int index = Utilities.getPositionFromHashMapByKey(items, item.key);
            if(index > -1){
                postAdAdapter.notifyItemChanged(index);
            }else{
                postAdAdapter.notifyDataSetChanged();
            }
            return;
        }
        try {
            // Text rows: a non-empty value marks the stored row filled, and an empty one resets it
            // to -1, so required rows fail validation. A null dataStr makes put remove the key
            // from postParams.
            if(item.type == 1 || item.type == 40 || item.type == 41){
                ItemObj mItem = items.get(item.key);
                mItem.dataStr = item.dataStr;
                mItem.selectedIndex = -1;
                if(mItem.dataStr != null && !mItem.dataStr.isEmpty()){
                    mItem.valStatus = "normal";
                    mItem.selectedIndex = 0;
                }
                postParams.put(item.key, item.dataStr);
            }else if(item.type == 3 || item.type == 39){
                ItemObj mItem = items.get(item.key);
                mItem.dataStr = item.dataStr;
                mItem.selectedIndex = -1;
                if(mItem.dataStr != null && !mItem.dataStr.isEmpty()){
                    mItem.valStatus = "normal";
                    mItem.selectedIndex = 0;
                }
                postParams.put(item.key, item.dataStr);
            }else if(item.type == 2){
                // Options come from dataStr when a parent selection filled it (see
                // bottomSheetItemClicked); otherwise they come from the app map for this key.
                // adapterPosition is recorded so the callback can refresh this row.
                JSONArray mList = item.dataStr == null ? new JSONArray(app.getMapData(item.key).values()) : new JSONArray(item.dataStr);
                item.adapterPosition = position;
                bottomSheetCustomFragment = new BottomSheetCustomFragment(item, mList, this);
                bottomSheetCustomFragment.setCallback(this);
                bottomSheetCustomFragment.show(getSupportFragmentManager(), bottomSheetCustomFragment.getTag());
            }else if(item.type == 7) {
                // dataStr carries {"status": bool, "value": ...}. The stored row is first
                // rewritten with the status only.
                JSONObject selected = new JSONObject(item.dataStr);
                boolean isChecked = selected.getBoolean("status");
                ItemObj mItem = items.get(item.key);
                if(mItem != null){
                    JSONObject selectedData = new JSONObject();
                    selectedData.put("status", isChecked);
                    mItem.dataStr = selectedData.toString();
                }
				// Phone rows (keys phone_N) update phonesList without duplicates and put the value
				// back into the row's dataStr, then rebuild "phones". Any other checkbox is posted
				// as "1" or "0".
				if(item.key.contains("phone")){
					String phoneNumber = selected.getString("value");
					if(isChecked){
						if(!phonesList.contains(phoneNumber)) phonesList.add(phoneNumber);
					}else{
						phonesList.remove(phoneNumber);
					}
					mItem = items.get(item.key);
					if(mItem != null) mItem.dataStr = new JSONObject().put("status", isChecked).put("value", phoneNumber).toString();
					JSONArray phoneNumbers = new JSONArray();
					for (int i = 0; i < phonesList.size(); i++) {
						JSONObject asd = new JSONObject();
						asd.put("number", phonesList.get(i));
						phoneNumbers.put(asd);
					}
					postParams.put("phones", phoneNumbers);
				}else{
					postParams.put(item.key, isChecked ? "1" : "0");
				}
            }else if(item.type == 8){
                submitAd();
            }else if(item.type == 34){
                // The adapter passes the row's ImageView in obj. Keeping it lets the picked bitmap
                // be shown there, and submitAd later reads the bitmap back from it for upload.
                userImage_img = (ImageView) item.obj;
                imgType = item.type;
                startMediaPicker(imgType);
            }else if(item.type == 35) {
                bannerImage_img = (ImageView) item.obj;
                imgType = item.type;
                startMediaPicker(imgType);
            }else if(item.type == 38) {
                // The row's dataStr is stored before parsing, so it is kept even if parsing fails.
                // A missing autoup_time makes getString throw into the empty catch, skipping the
                // updates below.
                items.get(item.key).dataStr = item.dataStr;
                JSONObject chosenData = new JSONObject(item.dataStr);
                if(chosenData.has("is_autoup")) postParams.put("is_autoup", chosenData.getInt("is_autoup"));
                // An empty time removes the key, so no autoup_time is sent.
                if(chosenData.getString("autoup_time").isEmpty()){
                    postParams.remove("autoup_time");
                }else{
                    postParams.put("autoup_time", chosenData.getString("autoup_time"));
                }
            }else if(item.type == 48) {
                items.get(item.key).dataStr = item.dataStr;
                JSONObject data = new JSONObject(item.dataStr);
                // A missing or empty message removes the key from the request.
                if(data.has("welcome_message") && !data.getString("welcome_message").isEmpty()){
                    postParams.put("welcome_message", data.getString("welcome_message"));
                }else{
                    postParams.remove("welcome_message");
                }
            }
        }catch (final JSONException e) {}

    }
    @Override
    public void bottomSheetItemClicked(ItemObj item, int itemId, JSONObject itemObj) {
        // Dismissed first, so the sheet closes even if processing below throws.
        bottomSheetCustomFragment.dismiss();
        ItemObj mItem  = items.get(item.key);
        // if the bottom sheet has a subkey, then enables the subitem
        try{
            // A choice with a dependent row enables and unhides that row and fills it with the
            // option list found under jsonkey in the chosen entry. Its old selection is cleared
            // from postParams, and it is hidden again when that list is empty. The refresh targets
            // the row right after this one, where the dependent row is expected.
            if(item.subkey != null && !item.subkey.isEmpty()){
                ItemObj subItem = items.get(item.subkey);
                subItem.isEnabled = true;
                subItem.selectedIndex = -1;
                subItem.title = "";
                subItem.isHidden = false;
                subItem.dataStr = itemObj.getString(item.jsonkey);
                postParams.remove(subItem.key);
                postParams.remove(subItem.subkey);
                JSONArray subItemArray = new JSONArray(subItem.dataStr);
                if(subItemArray.length() < 1) subItem.isHidden = true;
                if(item.adapterPosition != null){
                    postAdAdapter.notifyItemChanged(item.adapterPosition+1);
                }
            }
			// Multi-select: selectedData is a JSON array of {id, name}. For example,
			// [{"id":4,"name":"A"},{"id":7,"name":"B"}] gives the title "A, B" and posts [4,7].
			if (item.inputType == 2 && item.selectedData != null) {
                mItem.selectedData = item.selectedData;
				JSONArray copy = new JSONArray(mItem.selectedData);
				List<String> names = new ArrayList<String>();
				JSONArray ids = new JSONArray();
				for (int i=0; i<copy.length(); i++)
				{
					JSONObject obj = copy.getJSONObject(i);
					names.add(obj.getString("name"));
					ids.put(obj.getInt("id"));
				}
				itemObj.put("name", names.toString().replace("[", "").replace("]", ""));
				postParams.put(mItem.key, ids);
			} else {
            	// Single choice posts the entry's id as a string; submitAd later converts
            	// dealer_type to an int.
            	postParams.put(mItem.key, itemObj.getString("id"));
			}
            
            // The title prefers "value" and falls back to "name".
            mItem.title = (itemObj.has("value")) ? itemObj.getString("value") : itemObj.getString("name");
            mItem.selectedIndex = itemId;
            mItem.obj = item.obj;
            mItem.adapterPosition = item.adapterPosition;
            mItem.valStatus = "normal";
            if(item.adapterPosition != null) postAdAdapter.notifyItemChanged(item.adapterPosition);
            // Changing the company type re-evaluates agent-row visibility with the same id 3 rule
            // as init. The refresh runs only when the agent row has a recorded adapterPosition.
            if(mItem.key.equals("dealer_type")){
                mItem = items.get("agent_name");
                mItem.isHidden = itemObj.getInt("id") != 3;
                if(mItem.adapterPosition != null) postAdAdapter.notifyItemChanged(mItem.adapterPosition);
            }

        }catch (final JSONException e) {
        }
    }
    /**
     * Builds a checkbox row (type 7) keyed phone_N from the current phoneKey, so the caller must
     * advance phoneKey between calls. The last argument is 1 for the first phone row and 0 for the
     * others.
     */
    private void addPhone(final String phone, boolean isSelected){
        try {
            JSONObject dataObj = new JSONObject();
            dataObj.put("status", isSelected);
            dataObj.put("value", phone);
            String itemKey = "phone_"+ phoneKey;
            ItemObj phoneItem = new ItemObj("", phone, 7, itemKey, true, false,-1, phoneKey==0 ? 1 : 0);
            phoneItem.dataStr = dataObj.toString();
            items.put(itemKey, phoneItem);
        } catch (final JSONException e) {
        }
    }
    public void startMediaPicker(int type){
        // API 33 and above checks a separate permission set. Request code 123 routes the answer to
        // onRequestPermissionsResult, which retries with imgType.
        if(Build.VERSION.SDK_INT >= 33 && !Utilities.hasPermissions(this,Constants.STORAGE_PERMISSIONS_33)){
            ActivityCompat.requestPermissions(this,Constants.STORAGE_PERMISSIONS_33,123);
            return;
        }else if(Build.VERSION.SDK_INT < 33 && !Utilities.hasPermissions(this,Constants.STORAGE_PERMISSIONS)){
            ActivityCompat.requestPermissions(this,Constants.STORAGE_PERMISSIONS,123);
            return;
        }
        try{
            Config config = new Config();
            config.setCameraHeight(R.dimen.app_camera_height);
            config.setToolbarTitleRes(R.string.custom_title);
            // Minimum and limit of 1 restrict the picker to exactly one image.
            config.setSelectionMin(1);
            config.setSelectionLimit(1);
            config.setSelectedBottomHeight(R.dimen.bottom_height);
            config.setSelectedCloseImage(R.drawable.close_ic);
            config.setFlashOn(false);

            ImagePickerActivity.setConfig(config);

            Intent intent = new Intent(this, ImagePickerActivity.class);
            // The row type travels in the intent; onActivityResult reads it back from the result
            // to choose which ImageView shows the bitmap.
            intent.putExtra("type", type);
            startActivityForResult(intent, 13);
        }catch (SecurityException e) {
            Utilities.showDialog(this, getResources().getString(R.string.error_occured_please_try_again));
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(requestCode == 123) {
            // Only the first grant result is checked.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startMediaPicker(imgType);
            }else{
                Utilities.showDialog(this, getResources().getString(R.string.error_occured_please_try_again));
            }
        }
    }
    /**
     * Encodes the bitmap as JPEG at quality 100 and sends it as a stream under "file". A null
     * bitmap yields empty params.
     */
    private RequestParams getBitmapAsReqParams(Bitmap bitmap){
        RequestParams params = new RequestParams();
        if(bitmap != null){
            ByteArrayOutputStream byteArrayOutputStream = null;
            try{
                byteArrayOutputStream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);

                byte bitmapdata[] = byteArrayOutputStream.toByteArray();
                ByteArrayInputStream bs = new ByteArrayInputStream(bitmapdata);

                params.put("file", bs);

                byteArrayOutputStream.close();
            }catch (Exception e){
                e.printStackTrace();
            }finally {
                if(byteArrayOutputStream != null) try{byteArrayOutputStream.close();}catch (Exception ce){}
            }
        }
        return params;
    }
    /**
     * Posts the logo to /dealer/{id}/image/logo. Every outcome, success or failure, continues to
     * uploadBanner, so a failed logo does not stop the banner upload or the finish.
     */
    private void uploadLogo(final int ad_id, final String message, final String ad_slug, Bitmap bitmap){
        Utilities.showToastMsg(activity, getResources().getString(R.string.loading_logo));

        RequestParams params = getBitmapAsReqParams(bitmap);

        ApiRestClient.postPhotos("/dealer/"+ad_id+"/image/logo", params, new JsonHttpResponseHandler() {
            @Override public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                uploadBanner(ad_id, message, ad_slug);
            }
            @Override public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                uploadBanner(ad_id, message, ad_slug);
            }
            @Override @SuppressWarnings("deprecation") public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                uploadBanner(ad_id, message, ad_slug);
            }
            @Override public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                uploadBanner(ad_id, message, ad_slug);
            }
        });
    }
    private void uploadBanner(final int ad_id, final String message, final String ad_slug){
        // bannerImage_img is set as soon as the banner row is tapped, whether or not a picture was
        // picked; the view's current drawable is what gets sent.
        if(bannerImage_img == null) {
            submitComplete(ad_id, message, ad_slug);
            return;
        }
        Bitmap bitmap = ((BitmapDrawable)bannerImage_img.getDrawable()).getBitmap();

        Utilities.showToastMsg(activity, getResources().getString(R.string.loading_bannner));

        RequestParams imageParams = getBitmapAsReqParams(bitmap);

        ApiRestClient.postPhotos("/dealer/"+ad_id+"/image/banner", imageParams, new JsonHttpResponseHandler() {
            @Override public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try{
                    // A JSON object reply finishes only when outcome is "success"; otherwise the
                    // dialog is hidden and the screen stays open. In this class, every failure
                    // callback still proceeds to submitComplete.
                    if(response != null && response.has("outcome") && response.getString("outcome").equals("success")){
                        submitComplete(ad_id, message, ad_slug);
                    }
                }catch (JSONException ex){
                    submitComplete(ad_id, message + " " + getResources().getString(R.string.photos_cannot_be_uploaded_because_network_issues), ad_slug);
                }
                progressDialog.hide();
            }
            @Override public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                submitComplete(ad_id, message, ad_slug);
                progressDialog.hide();
            }
            @Override @SuppressWarnings("deprecation") public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                submitComplete(ad_id, message, ad_slug);
                progressDialog.hide();
            }
            @Override public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                submitComplete(ad_id, message, ad_slug);
                progressDialog.hide();
            }
        });
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled results are ignored. Request 13 is the image picker; any other request is
        // treated as an edited row returned under "data".
        if (resultCode == Activity.RESULT_OK) {
            if(requestCode == 13) {
                final ArrayList<Uri> image_uris = data.getParcelableArrayListExtra("image_uris");
                // Each returned bitmap is only displayed here; the upload happens later from the
                // ImageView during submitAd.
                ArrayList<Bitmap> bitmaps = Utilities.convertUriToBitmap(activity, image_uris, data);

                if(bitmaps != null && bitmaps.size() > 0){
                    for(final Bitmap bitmap : bitmaps){
                        doUploadImage(bitmap, data.getIntExtra("type", 0));
                    }
                }
            }else{
                // item was edited
                if(data.hasExtra("data")){
                    ItemObj returnedItem = (ItemObj) data.getSerializableExtra("data");
                    // Returned keys may carry a "__" suffix; only the part before it is used to
                    // look up the row.
                    String[] keys = returnedItem.key.split("__");
                    ItemObj mItem = items.get(keys[0]);
                    mItem.title = returnedItem.title;
                }
            }
        }
    }
    /**
     * Type 0, the default when the extra is missing, changes neither view.
     */
    public void doUploadImage(Bitmap bitmap, int type){
        if(type == 34){
            userImage_img.setImageBitmap(bitmap);
        }else if(type == 35){
            bannerImage_img.setImageBitmap(bitmap);
        }
    }
    private void submitAd(){
        // Order matters: required fields are checked first, then at least one phone must be
        // ticked, and only then is the progress dialog shown.
        if(!isValideToSubmit()) return;

        if(phonesList.size() < 1){
            Utilities.showDialog(this, getResources().getString(R.string.one_phone_at_least_needed));
            return;
        }
        progressDialog.show();
        try{
            JSONArray postParamsKeys = postParams.names();
            for (int i = 0; i < postParamsKeys.length(); i++) {
                String key = postParamsKeys.getString(i);
                // getString renders non-string values such as the phones array as text, so only
                // values that are truly empty strings get removed, and only for hidden rows.
                String val = postParams.getString(key);
                ItemObj mItem = items.get(key);
                // if the inner item is empty, then just delete it from the postParams
                if(val.isEmpty() && mItem != null && mItem.isHidden){
                    postParams.remove(key);
                }
            }
            // Renames dealer_type to the numeric field "type"; for example "2" becomes 2. If
            // dealer_type is absent, getInt throws and the body is sent without "type".
            postParams.put("type", postParams.getInt("dealer_type"));
            postParams.remove("dealer_type");
        }catch (final JSONException e) {
        }
        ApiRestClient.patchJsonBody(this,"/dealer", postParams, new JsonHttpResponseHandler() {
            @Override public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try{
                    if(response != null && response.has("outcome") && response.getString("outcome").equals("success")){
                        JSONObject responseData = response.getJSONObject("data");
                        final String message = getResources().getString(R.string.edit_company_success_msg);

                        // A returned token re-logs the user in before the uploads start.
                        if(responseData.has("token")){
                            app.loginUser(responseData.getString("token"), getContentResolver());
                        }

                        // Starts the upload chain at the first image row that was tapped: logo,
                        // then banner. With neither, it finishes right away.
                        if(userImage_img != null){
                            Bitmap bitmap = ((BitmapDrawable)userImage_img.getDrawable()).getBitmap();
                            uploadLogo(responseData.getInt("dealer_id"), message, responseData.getString("slug"), bitmap);
                        }else if(bannerImage_img != null){
                            uploadBanner(responseData.getInt("dealer_id"), message, responseData.getString("slug"));
                        }else{
                            progressDialog.dismiss();
                            submitComplete(responseData.getInt("dealer_id"), message, responseData.getString("slug"));
                            Utilities.showToastMsg(activity, message);
                        }
                    }
                }catch (JSONException ex){
                    Utilities.showDialog(activity, getResources().getString(R.string.error_message));
                    progressDialog.hide();
                }
            }
            @Override public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                Utilities.showDialog(activity, getResources().getString(R.string.error_message));
                progressDialog.hide();
            }
            @Override public void onProgress(long bytesWritten, long totalSize) { }
            @Override @SuppressWarnings("deprecation") public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Fallback title shown when the error reply carries no user_message.
                final String errorTitle = "Ошибка регистрации";
                try{
                    // Only replies whose outcome is "error" show a dialog; the progress dialog is
                    // hidden in every case.
                    if(errorResponse != null && errorResponse.has("outcome") && errorResponse.getString("outcome").equals("error")){
                        JSONObject responseData = errorResponse.getJSONObject("data");
                        String errorMsg = responseData != null && responseData.has("user_message") ? responseData.getString("user_message") : errorTitle;
                        Utilities.showDialog(activity, errorMsg);
                    }
                }catch (JSONException ex){
                    Utilities.showDialog(activity, getResources().getString(R.string.error_message));
                }
                progressDialog.hide();
            }
            @Override public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                Utilities.showDialog(activity, getResources().getString(R.string.error_message));
                progressDialog.hide();
            }
            @Override public void onStart() {}
        });
    }
    /**
     * Marks the user cabinet for refresh and closes the screen; the id, message and slug passed in
     * are not read here.
     */
    private void submitComplete(int ad_id, String message, String ad_slug){
        SharedData.refreshUserCabinet = true;
        finish();
    }

    private boolean isValideToSubmit(){
        int ind = 0;
        // An empty map counts as invalid.
        if(items.size() < 1) return false;
        for (Map.Entry<String, ItemObj> entry : items.entrySet()) {
            ItemObj item = entry.getValue();
            // Stops at the first required, visible row with no selection. ind counts map entries
            // and is used as the adapter position to redraw the row in its error state and scroll
            // to it.
            if(item.isRequired && !item.isHidden && item.selectedIndex < 0){
                item.valStatus = "error";
                postAdAdapter.notifyItemChanged(ind);

                String errorMessage = getResources().getString(R.string.field_not_filled) + "\n\"" + item.hint + "\"";
                Utilities.showToastMsg(activity, errorMessage);
                mRecyclerView.scrollToPosition(ind);
                return false;
            }
            ind++;
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports this screen to analytics under the post_ad string each time it resumes.
        mFirebaseAnalytics.setCurrentScreen(this, getResources().getString(R.string.post_ad), null /* class override */);
    }
}
