/*
 * Runs the signed-in user's settings screen: avatar upload and removal, display name, phone and
 * email lists, interface language, four notification switches, password change and logout.
 * onCreate builds the screen from the "userdata" JSON extra and from the phones and language data
 * held by the app object, then wires each control to its handler. The name and the switches all go
 * through updateNotificationSettings as a PATCH of /self/info, while phone and email deletions use
 * an SSO endpoint and log the user in again with the token the server returns. Results from the
 * image picker (request 13) and the add phone/email screen (request 1) arrive in onActivityResult
 * and are merged into the two adapter lists. Storage permission prompts use request code 123.
 */
package com.selbevia.housekg.userprofile;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.view.LayoutInflaterCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.housekg.R;
import com.selbevia.housekg.base.BaseActivity;
import com.selbevia.housekg.common.Constants;
import com.selbevia.housekg.common.SharedData;
import com.selbevia.housekg.common.Utilities;
import com.selbevia.housekg.helpers.bottomsheet.BottomSheetCustomFragment;
import com.selbevia.housekg.models.ItemObj;
import com.selbevia.housekg.models.UserPhoneItem;
import com.selbevia.housekg.network.ApiRestClient;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.gun0912.tedpicker.Config;
import com.gun0912.tedpicker.ImagePickerActivity;
import com.koushikdutta.ion.Ion;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.context.IconicsLayoutInflater;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for both phone and email adapters and as the callback of the
 * language bottom sheet. The two row lists are fields of this class; each change is made to the
 * list and then followed by notifyDataSetChanged on the matching adapter.
 */
public class UserSettingsActivity extends BaseActivity
        implements UserPhoneEmailAdapter.OnItemClicked, BottomSheetCustomFragment.CallbackClass {

    /**
     * True when the profile has no medium image, so a tap on the avatar opens the picker directly
     * instead of offering delete or replace. It is set from userdata in onCreate and set to true
     * after a successful delete.
     */
    private boolean isNoUserImage;
    /**
     * Kept as a field so bottomSheetItemClicked can dismiss the same sheet that the language
     * button showed.
     */
    private BottomSheetCustomFragment bottomSheetCustomFragment;
    private TextInputEditText username_txt;
    private ImageView user_image;
    /**
     * Phone rows: one type-51 row per number, followed by a single type-53 add row that stays
     * last, because new numbers are inserted just before it.
     */
    private List<UserPhoneItem> userPhoneArray;
    /**
     * Email rows: holds one item at a time, either the user's email (type 52) or the type-54 add
     * row when no email is set.
     */
    private List<UserPhoneItem> userEmailArray;
    private UserPhoneEmailAdapter userPhoneEmailAdapter;
    /**
     * Second instance of the same adapter class, bound to userEmailArray; both adapters report
     * clicks to onItemClick, which tells rows apart by their type.
     */
    private UserPhoneEmailAdapter userEmailAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A LayoutInflater accepts only one factory, so the Iconics factory, which is given the
        // AppCompat delegate, is installed before super.onCreate and before the layout is
        // inflated.
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));

        super.onCreate(savedInstanceState);
        setContentViewWithBackButton(R.layout.content_user_settings);
        setTitle(this.getResources().getString(R.string.settings));

        FrameLayout upload_image = this.findViewById(R.id.upload_image);
        upload_image.setOnClickListener(v -> uploadImage());

        isNoUserImage = false;
        user_image = this.findViewById(R.id.user_image);

        userPhoneArray = new ArrayList<>();

        // Item types: 51 phone, 52 email, 53 "add phone" row, 54 "add email" row
        List<String> phones = this.app.getPhones();
        // Each stored phone becomes a type-51 row. The add row appended after the loop keeps the
        // list non-empty even when there are zero phones.
        for (int i = 0; i < phones.size(); i++) {
            UserPhoneItem item = new UserPhoneItem(phones.get(i), 51);
            userPhoneArray.add(item);
        }
        UserPhoneItem item = new UserPhoneItem("", 53);
        userPhoneArray.add(item);

        userPhoneEmailAdapter = new UserPhoneEmailAdapter(this, userPhoneArray);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        RecyclerView phonesRecycleView = this.findViewById(R.id.phonesRecycleView);
        phonesRecycleView.setLayoutManager(mLayoutManager);

        phonesRecycleView.setItemAnimator(new DefaultItemAnimator());
        phonesRecycleView.setAdapter(userPhoneEmailAdapter);
        userPhoneEmailAdapter.setOnClick(this);

        // Stays null when the extra is absent. Every later read checks for null, so the email list
        // falls back to the add row and the name field and switches keep their layout defaults.
        JSONObject userdata = null;
        // A JSONException anywhere in this block skips all the setup below it. For example, a
        // userdata without an "image" object leaves the email list, name field, language picker
        // and switches without their adapters and listeners.
        try {
            Intent intent = getIntent();
            if (intent.hasExtra("userdata")) {
                userdata = new JSONObject(intent.getStringExtra("userdata"));
                JSONObject imageJSON = userdata.getJSONObject("image");
                // A JSON null at image.medium means there is no avatar; otherwise the medium value
                // is handed to setImage for loading.
                if (imageJSON.isNull("medium")) {
                    isNoUserImage = true;
                } else {
                    isNoUserImage = false;
                    setImage(userdata.getJSONObject("image").getString("medium"));
                }

            }

            userEmailArray = new ArrayList<>();

            // JSONObject.NULL.equals(null) is true, so this test rejects an explicit JSON null as
            // well as a missing key.
            if (userdata != null && userdata.has("email") && !userdata.get("email").equals(null)) {
                UserPhoneItem itemEmail = new UserPhoneItem(userdata.getString("email"), 52);
                userEmailArray.add(itemEmail);
            } else {
                UserPhoneItem itemEmail = new UserPhoneItem("", 54);
                userEmailArray.add(itemEmail);
            }

            userEmailAdapter = new UserPhoneEmailAdapter(this, userEmailArray);

            RecyclerView.LayoutManager mLayoutManagerEmail = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
            RecyclerView emailsRecycleView = this.findViewById(R.id.emailsRecycleView);
            emailsRecycleView.setLayoutManager(mLayoutManagerEmail);

            emailsRecycleView.setItemAnimator(new DefaultItemAnimator());
            emailsRecycleView.setAdapter(userEmailAdapter);
            userEmailAdapter.setOnClick(this);

            username_txt = this.findViewById(R.id.username_txt);
            TextInputLayout username_hint_txt = this.findViewById(R.id.username_hint_txt);
            // A grey 18dp check mark from the Material icon font becomes the field's custom end
            // icon, and tapping it saves the name.
            IconicsDrawable editIc = new IconicsDrawable(this)
                    .icon(GoogleMaterial.Icon.gmd_done)
                    .color(Color.GRAY)
                    .sizeDp(18);
            username_hint_txt.setEndIconMode(TextInputLayout.END_ICON_CUSTOM);
            username_hint_txt.setEndIconDrawable(editIc);

            if (userdata != null && userdata.has("name") && !userdata.get("name").equals(null)) {
                username_txt.setText(userdata.getString("name"));
            }

            username_hint_txt.setEndIconOnClickListener(v -> saveUsername(username_txt.getText().toString()));

            // Saves on Done, on Search or on a hardware Enter key-down, but not on Shift+Enter.
            // Returning false leaves the event to the default editor handling as well.
            username_txt.setOnEditorActionListener((v, actionId, event) -> {

                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        actionId == EditorInfo.IME_ACTION_SEARCH ||
                        (event != null && (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
                    if ((event == null || !event.isShiftPressed())) {
                        saveUsername(v.getText().toString());
                    }
                }
                return false;
            });

            ImageButton editLang_btn = this.findViewById(R.id.editLang_btn);

            // Building the array from the LinkedHashMap values keeps the map's insertion order,
            // and both the position index and the bottom sheet receive this same array.
            LinkedHashMap<String, JSONObject> languages = this.app.getMapData("languages");
            JSONArray items = new JSONArray(languages.values());

            // Index of the current SharedData.language within items, passed to ItemObj with the
            // "locale" tag. bottomSheetItemClicked acts only when the item's key is "locale".
            int positionIndex = Utilities.getPositionIndex(items, SharedData.language);
            ItemObj itemObj = new ItemObj(this.getResources().getString(R.string.choose_language), "", 0, "locale", false, false, positionIndex);

            // The label is looked up by the saved "locale" preference, while the sheet's
            // preselected position comes from SharedData.language. bottomSheetItemClicked writes
            // both values together.
            JSONObject lang_obj = Utilities.findObjByIdFromJSON(items, this.app.getStringFromPref("locale"));
            TextView lang_txt = this.findViewById(R.id.lang_txt);
            lang_txt.setText(lang_obj.getString("name"));


            bottomSheetCustomFragment = new BottomSheetCustomFragment(itemObj, items, this);
            bottomSheetCustomFragment.setCallback(this);

            editLang_btn.setOnClickListener(v -> bottomSheetCustomFragment.show(getSupportFragmentManager(), bottomSheetCustomFragment.getTag()));

            Switch notification_message_sw = findViewById(R.id.notification_message_sw);

            // The stored state is applied before the listener is attached, so this setChecked
            // sends no PATCH. Any positive value counts as on: notification_message 2 checks the
            // switch, and 0 leaves it off.
            if (userdata != null && userdata.has("notification_message") && !userdata.isNull("notification_message")) {
                notification_message_sw.setChecked(userdata.getInt("notification_message") > 0);
            }
            // Each toggle sends a one-key body of 1 or 0 with an empty success message, so a
            // successful save shows no toast.
            notification_message_sw.setOnCheckedChangeListener((buttonView, isChecked) -> {
                try {
                    JSONObject jsonBody = new JSONObject();
                    jsonBody.put("notification_message", isChecked ? 1 : 0);
                    updateNotificationSettings(jsonBody, "");
                } catch (JSONException exception) {
                    Log.d("MyActivity", "JSONException e = " + exception);
                }
            });

            Switch push_sw = findViewById(R.id.push_sw);

            if (userdata != null && userdata.has("notification_comment") && !userdata.isNull("notification_comment")) {
                push_sw.setChecked(userdata.getInt("notification_comment") > 0);
            }
            // Follows the same pattern as the message switch, for notification_comment. If put
            // throws, the exception is swallowed and nothing is sent.
            push_sw.setOnCheckedChangeListener((buttonView, isChecked) -> {
                try {
                    JSONObject jsonBody = new JSONObject();
                    jsonBody.put("notification_comment", isChecked ? 1 : 0);
                    updateNotificationSettings(jsonBody, "");
                } catch (JSONException ignored) {
                }
            });

            Switch saved_search_sw = findViewById(R.id.saved_search_sw);

            if (userdata != null && userdata.has("notification_search") && !userdata.isNull("notification_search")) {
                saved_search_sw.setChecked(userdata.getInt("notification_search") > 0);
            }
            saved_search_sw.setOnCheckedChangeListener((buttonView, isChecked) -> {
                try {
                    JSONObject jsonBody = new JSONObject();
                    jsonBody.put("notification_search", isChecked ? 1 : 0);
                    updateNotificationSettings(jsonBody, "");
                } catch (JSONException ignored) {
                }
            });

            Switch adstatus_sw = findViewById(R.id.adstatus_sw);

            if (userdata != null && userdata.has("notification_status") && !userdata.isNull("notification_status")) {
                adstatus_sw.setChecked(userdata.getInt("notification_status") > 0);
            }
            adstatus_sw.setOnCheckedChangeListener((buttonView, isChecked) -> {
                try {
                    JSONObject jsonBody = new JSONObject();
                    jsonBody.put("notification_status", isChecked ? 1 : 0);
                    updateNotificationSettings(jsonBody, "");
                } catch (JSONException ignored) {
                }
            });

        } catch (JSONException ignored) {
        }

        Button change_pass_btn = this.findViewById(R.id.change_pass_btn);

        // The password screen is started without a request code, so this activity does nothing
        // when it closes.
        change_pass_btn.setOnClickListener(view -> {
            Intent intent = new Intent(this, UserChangePasswordActivity.class);
            startActivity(intent);
        });

        Button logout_btn = this.findViewById(R.id.logout_btn);
        // Logs out through the app object, refreshes the inherited login menu item, then closes
        // this screen.
        logout_btn.setOnClickListener(v -> {
            this.app.logout();
            updateLoginMenuItem();
            finish();
        });

        Utilities.hideKeyboard(this);
    }

    /**
     * Sends the name through the same /self/info PATCH as the switches, with a toast text for
     * success. An empty field still makes a one-key body ({"name": ""}), so the length check lets
     * it through. refreshUserCabinet is raised when the request is sent, not when it succeeds, and
     * focus is cleared before any response arrives.
     */
    private void saveUsername(String userName) {
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("name", userName);
            updateNotificationSettings(jsonBody, this.getResources().getString(R.string.your_name_changed));

            SharedData.refreshUserCabinet = true;
        } catch (JSONException ignored) {
        }
        username_txt.clearFocus();
    }

    /**
     * With no current avatar this goes straight to the picker. Otherwise the dialog's positive
     * button deletes the image and its negative button picks a new one.
     */
    private void uploadImage() {
        if (isNoUserImage) {
            startMediaPicker();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(this.getResources().getString(R.string.avatar))
                    .setCancelable(true)
                    .setPositiveButton(this.getResources().getString(R.string.delete_image),
                            (dialog, id) -> deleteImage())
                    .setNegativeButton(this.getResources().getString(R.string.upload_image), (dialog, id) -> startMediaPicker());
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Only a JSON-object success changes state: the avatar falls back to the default drawable,
     * isNoUserImage becomes true so the next tap skips the dialog, and the app's stored copy is
     * deleted. Failures and array replies are ignored and leave the screen unchanged.
     */
    private void deleteImage() {
        ApiRestClient.delete("/self/image", null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                isNoUserImage = true;
                user_image.setImageResource(R.drawable.account_avatar_ic);
                app.deleteProfileImage();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorObject) {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
            }
        });
    }

    /**
     * On API 33 (TIRAMISU) and later it checks STORAGE_PERMISSIONS_33, and below that it checks
     * STORAGE_PERMISSIONS. When a permission is missing it requests the set under code 123 and
     * returns; onRequestPermissionsResult calls this method again once access is granted.
     */
    public void startMediaPicker() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !Utilities.hasPermissions(this, Constants.STORAGE_PERMISSIONS_33)) {
            ActivityCompat.requestPermissions(this, Constants.STORAGE_PERMISSIONS_33, 123);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && !Utilities.hasPermissions(this, Constants.STORAGE_PERMISSIONS)) {
            ActivityCompat.requestPermissions(this, Constants.STORAGE_PERMISSIONS, 123);
        } else {
            try {
                // Limits the picker to exactly one image (minimum and maximum 1) with flash off.
                // The config is set through a static call on ImagePickerActivity, so it is applied
                // before the activity is started.
                Config config = new Config();
                config.setCameraHeight(R.dimen.app_camera_height);
                config.setToolbarTitleRes(R.string.custom_title);
                config.setSelectionMin(1);
                config.setSelectionLimit(1);
                config.setSelectedBottomHeight(R.dimen.bottom_height);
                config.setSelectedCloseImage(R.drawable.close_ic);
                config.setFlashOn(false);

                ImagePickerActivity.setConfig(config);
                Intent intent = new Intent(this, ImagePickerActivity.class);
                // onActivityResult matches request code 13 to treat the result as picked images.
                startActivityForResult(intent, 13);
            } catch (SecurityException e) {
                Utilities.showDialog(this, getResources().getString(R.string.error_occured_please_try_again));
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first grant result is checked. On a grant, startMediaPicker runs again and
        // repeats its own permission check before opening the picker; on a denial, a generic error
        // dialog is shown.
        if (requestCode == 123) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startMediaPicker();
            } else {
                Utilities.showDialog(this, getResources().getString(R.string.error_occured_please_try_again));
            }
        }
    }

    /**
     * Encodes the bitmap as JPEG at quality 100 into memory and attaches the bytes as the "file"
     * part; with a null bitmap the POST is still sent, with no file. The view and the app's saved
     * image change only when the server answers with outcome "success". Every other object reply
     * or failure shows the same network toast, and an array reply does nothing.
     */
    public void doUploadImage(final Bitmap bitmap) {
        RequestParams params = new RequestParams();
        if (bitmap != null) {
            ByteArrayOutputStream byteStream = null;
            try {
                byteStream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteStream);
                byte[] bMapArray = byteStream.toByteArray();
                ByteArrayInputStream bs = new ByteArrayInputStream(bMapArray);
                params.put("file", bs);
                byteStream.close();
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    if (byteStream != null) {
                        byteStream.close();
                    }
                } catch (Exception ignored) {
                }
            } finally {
                try {
                    if (byteStream != null) {
                        byteStream.close();
                    }
                } catch (Exception ignored) {
                }
            }
        }
        ApiRestClient.postPhotos("/self/image", params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                        // Shows the local bitmap instead of downloading it again. FIT_CENTER fits
                        // the whole picked image inside the view, whatever its aspect ratio.
                        user_image.setImageBitmap(bitmap);
                        user_image.setScaleType(ImageView.ScaleType.FIT_CENTER);

                        app.saveProfileImage(bitmap);
                    } else {
                        Utilities.showToastMsg(UserSettingsActivity.this, getResources().getString(R.string.photos_cannot_be_uploaded_because_network_issues));
                    }
                } catch (JSONException ignored) {
                    Utilities.showToastMsg(UserSettingsActivity.this, getResources().getString(R.string.photos_cannot_be_uploaded_because_network_issues));
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                Utilities.showToastMsg(UserSettingsActivity.this, getResources().getString(R.string.photos_cannot_be_uploaded_because_network_issues));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorObject) {
                Utilities.showToastMsg(UserSettingsActivity.this, getResources().getString(R.string.photos_cannot_be_uploaded_because_network_issues));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
            }
        });
    }

    /**
     * Ion loads the path asynchronously into user_image and shows the default avatar drawable both
     * while loading and when loading fails.
     */
    private void setImage(String path) {
        Ion.with(user_image)
                .placeholder(R.drawable.account_avatar_ic)
                .error(R.drawable.account_avatar_ic)
                .load(path);
    }

    /**
     * The sheet is dismissed for any item, but only the "locale" key does more. It saves the
     * chosen id to the "locale" preference, removes the searchFormItems20 and searchFormFilter20
     * preferences, updates SharedData.language and restarts the app before finishing this screen.
     */
    @Override
    public void bottomSheetItemClicked(ItemObj itemObj, int position, JSONObject selectedItem) {
        bottomSheetCustomFragment.dismiss();
        if (itemObj.key.equals("locale")) {
            try {
                this.app.saveStringToPref("locale", selectedItem.getString("id"));
                this.app.removeStringFromPref("searchFormItems20");
                this.app.removeStringFromPref("searchFormFilter20");
                SharedData.language = selectedItem.getString("id");
                Utilities.restartApp(this);
                finish();
            } catch (JSONException ignored) {
            }
        }
    }

    /**
     * position is the row index captured when the confirm dialog was built, and the row is removed
     * by that index only after a success outcome. On success, the app drops the phone the server
     * echoes back, the user is logged in again with the returned user_token, and
     * refreshUserCabinet is raised. An empty value never reaches the server. The progress dialog
     * is shown before the request and hidden in every callback.
     */
    public void deletePhone(final int position, String phone) {
        if (!phone.isEmpty()) {
            progressDialog.show();

            ApiRestClient.deleteSSO("/sso/phone/" + phone, null, new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {

                            JSONObject data = response.getJSONObject("data");

                            app.removePhone(data.getString("phone"));

                            userPhoneArray.remove(position);
                            // notifyDataSetChanged rebinds every row, because the removal shifts
                            // the index of each row after position.
                            userPhoneEmailAdapter.notifyDataSetChanged();


                            app.loginUser(data.getString("user_token"), getContentResolver());
                            SharedData.refreshUserCabinet = true;

                        } else {
                            // A 2xx reply whose outcome is not "success" is shown as the
                            // no-connection message.
                            Utilities.showDialog(rootActivity, getResources().getString(R.string.no_connection));
                        }
                    } catch (JSONException ignored) {
                        Utilities.showDialog(rootActivity, getResources().getString(R.string.error_message));
                    }
                    progressDialog.hide();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    progressDialog.hide();
                }

                // An error body with outcome "error" shows data.user_message when present,
                // otherwise the generic error. A body with no outcome or no data makes the getter
                // throw and also ends at the generic error, and a null body gives the
                // no-connection message.
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorObject) {
                    try {
                        if (errorObject != null && errorObject.getString("outcome").equals("error")) {
                            String userMessage;
                            JSONObject data = errorObject.getJSONObject("data");
                            if (data != null && data.has("user_message")) {
                                userMessage = data.getString("user_message");
                            } else {
                                userMessage = getResources().getString(R.string.error_message);
                            }
                            Utilities.showDialog(rootActivity, userMessage);
                        } else {
                            Utilities.showDialog(rootActivity, getResources().getString(R.string.no_connection));
                        }
                    } catch (JSONException ignored) {
                        Utilities.showDialog(rootActivity, getResources().getString(R.string.error_message));
                    }
                    progressDialog.hide();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                    Utilities.showDialog(rootActivity, getResources().getString(R.string.error_message));
                    progressDialog.hide();
                }
            });
        } else {
            Utilities.showDialog(rootActivity, getResources().getString(R.string.check_entered_values));
        }
    }

    /**
     * Mirrors deletePhone for the email row; the phone parameter carries the email row's data. On
     * success it differs: the email row is replaced by the type-54 add row so the list keeps its
     * single item, and the app's phone list and refreshUserCabinet are left as they are.
     */
    public void deleteEmail(final int position, String phone) {
        if (!phone.isEmpty()) {
            progressDialog.show();
            ApiRestClient.deleteSSO("/sso/phone/" + phone, null, new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {

                            JSONObject data = response.getJSONObject("data");

                            userEmailArray.remove(position);

                            // Appending the add row after the removal keeps the email list at one
                            // item, so the user can add an address again.
                            UserPhoneItem itemEmail = new UserPhoneItem("", 54);
                            userEmailArray.add(itemEmail);

                            userEmailAdapter.notifyDataSetChanged();

                            app.loginUser(data.getString("user_token"), getContentResolver());
                        } else {
                            Utilities.showDialog(rootActivity, getResources().getString(R.string.no_connection));
                        }
                    } catch (JSONException ignored) {
                        Utilities.showDialog(rootActivity, getResources().getString(R.string.error_message));
                    }
                    progressDialog.hide();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    progressDialog.hide();
                }

                // Uses the same error mapping as deletePhone: the server's user_message when one
                // is given, otherwise a generic or no-connection dialog.
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorObject) {
                    try {
                        if (errorObject != null && errorObject.getString("outcome").equals("error")) {
                            String userMessage;
                            JSONObject data = errorObject.getJSONObject("data");
                            if (data != null && data.has("user_message")) {
                                userMessage = data.getString("user_message");
                            } else {
                                userMessage = getResources().getString(R.string.error_message);
                            }
                            Utilities.showDialog(rootActivity, userMessage);
                        } else {
                            Utilities.showDialog(rootActivity, getResources().getString(R.string.no_connection));
                        }
                    } catch (JSONException ignored) {
                        Utilities.showDialog(rootActivity, getResources().getString(R.string.error_message));
                    }
                    progressDialog.hide();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                    Utilities.showDialog(rootActivity, getResources().getString(R.string.error_message));
                    progressDialog.hide();
                }
            });
        } else {
            Utilities.showDialog(rootActivity, getResources().getString(R.string.check_entered_values));
        }
    }

    /**
     * Dispatches on row type. The two add rows open UserAddPhoneEmailActivity with type "phone" or
     * "email" under request code 1, and phone and email rows ask for confirmation before calling
     * deletePhone or deleteEmail. The confirmation text is a formatted resource string rendered as
     * HTML, and any exception thrown by show() is dropped.
     */
    @Override
    public void onItemClick(int p, UserPhoneItem phoneItem) {
        if (phoneItem.type == 53) {
            Intent intent = new Intent(this, UserAddPhoneEmailActivity.class);
            intent.putExtra("type", "phone");
            startActivityForResult(intent, 1);
        } else if (phoneItem.type == 54) {
            Intent intent = new Intent(this, UserAddPhoneEmailActivity.class);
            intent.putExtra("type", "email");
            startActivityForResult(intent, 1);
        } else if (phoneItem.type == 51) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(Html.fromHtml(getResources().getString(R.string.confirm_phone_delete, phoneItem.data)))
                    .setCancelable(true)
                    .setPositiveButton(this.getResources().getString(R.string.yes),
                            (dialog, id) -> deletePhone(p, phoneItem.data))
                    .setNegativeButton(this.getResources().getString(R.string.no), (dialog, id) -> dialog.dismiss());
            AlertDialog alert = builder.create();
            try {
                alert.show();
            } catch (Exception ignored) {
            }
        } else if (phoneItem.type == 52) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(Html.fromHtml(getResources().getString(R.string.confirm_mail_delete, phoneItem.data)))
                    .setCancelable(true)
                    .setPositiveButton(this.getResources().getString(R.string.yes), (dialog, id) -> deleteEmail(p, phoneItem.data))
                    .setNegativeButton(this.getResources().getString(R.string.no), (dialog, id) -> dialog.dismiss());
            AlertDialog alert = builder.create();
            try {
                alert.show();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Shared PATCH of /self/info for the name and the four switches. An empty body is refused with
     * a dialog and no request is made. On outcome "success" the user is logged in again with
     * data.token, and successMsg is shown as a toast only when it is non-empty, so switch changes
     * stay silent.
     */
    public void updateNotificationSettings(JSONObject jsonBody, String successMsg) {
        if (jsonBody.length() > 0) {
            Utilities.hideKeyboard(this);

            ApiRestClient.patchJsonBody(this, "/self/info", jsonBody, new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {

                            JSONObject data = response.getJSONObject("data");
                            // This reply carries the token under "token", while the delete calls
                            // read "user_token".
                            app.loginUser(data.getString("token"), getContentResolver());
                            if (!successMsg.isEmpty()) {
                                Utilities.showToastMsg(rootActivity, successMsg);
                            }
                        } else {
                            Utilities.showDialog(rootActivity, getResources().getString(R.string.no_connection));
                        }
                    } catch (JSONException ignored) {
                        Utilities.showDialog(rootActivity, getResources().getString(R.string.error_message));
                    }
                    progressDialog.hide();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    progressDialog.hide();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorObject) {
                    try {
                        if (errorObject != null && errorObject.getString("outcome").equals("error")) {
                            String userMessage;
                            JSONObject data = errorObject.getJSONObject("data");
                            if (data != null && data.has("user_message")) {
                                userMessage = data.getString("user_message");
                            } else {
                                userMessage = getResources().getString(R.string.error_message);
                            }
                            Utilities.showDialog(rootActivity, userMessage);
                        } else {
                            Utilities.showDialog(rootActivity, getResources().getString(R.string.no_connection));
                        }
                    } catch (JSONException ignored) {
                        Utilities.showDialog(rootActivity, getResources().getString(R.string.error_message));
                    }
                    progressDialog.hide();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                    Utilities.showDialog(rootActivity, getResources().getString(R.string.error_message));
                    progressDialog.hide();
                }
            });
        } else {
            Utilities.showDialog(rootActivity, getResources().getString(R.string.error_occured_please_try_again));
        }
    }

    /**
     * Only RESULT_OK is handled. Code 13 turns the returned image_uris into bitmaps and uploads
     * each one, and any other code is read as the add phone/email result carrying "phone" and
     * "type" extras.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 13 && resultCode == RESULT_OK) {
                ArrayList<Bitmap> bitmaps = Utilities.convertUriToBitmap(this, data.getParcelableArrayListExtra("image_uris"), data);

                // The picker allows only one image, so this loop normally runs once; each bitmap
                // it receives starts its own upload.
                if (bitmaps != null && bitmaps.size() > 0) {
                    for (Bitmap bitmap : bitmaps) {
                        doUploadImage(bitmap);
                    }
                }
            } else {
                if (data.hasExtra("phone") && data.hasExtra("type")) {
                    String phone = data.getExtras().getString("phone");
                    String type = data.getExtras().getString("type");
                    // For an email, the single item is replaced by the new address, whether it was
                    // the add row or an older email.
                    if (type.equals("email")) {
                        UserPhoneItem itemEmail = new UserPhoneItem(phone, 52);
                        userEmailArray.clear();
                        userEmailArray.add(itemEmail);
                        userEmailAdapter.notifyDataSetChanged();
                    } else if (type.equals("phone")) {
                        UserPhoneItem item = new UserPhoneItem(phone, 51);
                        // A new phone goes in at size() - 1, just before the add row. For example,
                        // two phones plus the add row gives size 3, so the new phone lands at
                        // index 2 and the add row moves to 3.
                        userPhoneArray.add(userPhoneArray.size() - 1, item);
                        SharedData.refreshUserCabinet = true;
                        userPhoneEmailAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports this screen to Firebase Analytics under the localized settings title each time
        // it comes back to the foreground.
        mFirebaseAnalytics.setCurrentScreen(this, this.getResources().getString(R.string.settings), null /* class override */);
    }
}
