/*
 * Adds an email address or a phone number to the account in two steps, with the mode taken from
 * the intent's type extra. submit posts the entered login to /sso/phone_check. On success the
 * login is copied into login_txt, the inputs are hidden, the code field appears and startTimer
 * begins a 60-second resend countdown. A fourth character typed into the code field calls verify,
 * which posts that login with the code to /sso/phone. On success it signs the user in with the
 * returned token and ends with RESULT_OK. Both requests share one postParams object.
 */
package com.selbevia.housekg.userprofile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.view.LayoutInflaterCompat;

import com.selbevia.housekg.R;
import com.selbevia.housekg.base.RootActivity;
import com.selbevia.housekg.common.Utilities;
import com.selbevia.housekg.helpers.CustomProgressDialog;
import com.selbevia.housekg.helpers.CustomSpinnerAdapter;
import com.selbevia.housekg.helpers.PhoneTextFormatter;
import com.selbevia.housekg.models.CountryCodeItem;
import com.selbevia.housekg.network.ApiRestClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.mikepenz.iconics.context.IconicsLayoutInflater;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserAddPhoneEmailActivity extends RootActivity {

    private LinearLayout phoneinput_layout, code_layout;
    private Spinner phonecode_sp;
    private Activity activity;
    private Button sendCode_btn, login_btn;
    // The countdown of startTimer; onDestroy cancels it, so no tick reaches a closed screen.
    private Timer timer;
    private EditText phone_txt, email_txt, code_txt, login_txt;
    private PhoneTextFormatter phoneTextFormatter;

    /**
     * Country records in the same order as the spinner entries, so a spinner position indexes
     * straight into this array.
     */
    private JSONArray countriesArray;
    private CustomProgressDialog progressDialog;

    /**
     * Holds either email or phone, and also serves as the request parameter name under which the
     * login is sent.
     */
    private String inputTypeMode;
    /**
     * The login last built by submit; verify works from its own copy read out of login_txt
     * instead.
     */
    private String login;

    /**
     * Shared by submit and verify. put replaces a key's value, so a repeated send overwrites keys
     * instead of adding duplicates.
     */
    private RequestParams postParams;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
        super.onCreate(savedInstanceState);
        setContentViewWithBackButton(R.layout.content_user_add_phone_email);

        progressDialog = new CustomProgressDialog(this, R.style.CustomProgressDialogTheme);
        final TextView login_lb = findViewById(R.id.login_lb);
        phoneinput_layout = findViewById(R.id.phoneinput_layout);
        final TextView send_with_code_lb = findViewById(R.id.send_with_code_lb);
        login_btn = findViewById(R.id.login_btn);
        login_txt = findViewById(R.id.login_txt);
        phone_txt = findViewById(R.id.phone_txt);
        email_txt = findViewById(R.id.email_txt);
        code_txt = findViewById(R.id.code_txt);
        code_layout = findViewById(R.id.code_layout);


        // check which screen to open
        inputTypeMode = getIntent().getStringExtra("type");
        // The type extra must be present, because equals is called on it directly. Values other
        // than email and phone leave the layout as inflated and set no title.
        if (inputTypeMode.equals("email")) {
            login_lb.setText(getResources().getString(R.string.email));
            phoneinput_layout.setVisibility(View.GONE);
            email_txt.setVisibility(View.VISIBLE);
            send_with_code_lb.setText(getResources().getString(R.string.send_mail_with_code));
            code_txt.setHint(getResources().getString(R.string.code_from_mail));
            setTitle(getResources().getString(R.string.add_email));
        }
        else if (inputTypeMode.equals("phone")) {
            login_lb.setText(getResources().getString(R.string.phone_number));
            phoneinput_layout.setVisibility(View.VISIBLE);
            send_with_code_lb.setText(getResources().getString(R.string.send_sms_with_code));
            email_txt.setVisibility(View.GONE);
            code_txt.setHint(getResources().getString(R.string.code_from_phone));
            setTitle(getResources().getString(R.string.add_phone));
        }

        activity = this;
        phonecode_sp = findViewById(R.id.phonecode_sp);
        ArrayList phoneList = new ArrayList<>();

        try {
            // The map's values are turned into the collection's bracketed string form and parsed
            // again as a JSON array. The iteration order of those values fixes each country's
            // spinner position.
            countriesArray = new JSONArray(app.getMapData("country").values().toString());

            int defaultMaskId = 0;
            for (int i = 0; i < countriesArray.length(); i++) {
                JSONObject c = (JSONObject) countriesArray.get(i);
                // Each entry shows "+dial_code name" and keeps "+dial_code" as its id, which
                // submit later puts in front of the number.
                CountryCodeItem item = new CountryCodeItem("+" + c.getString("dial_code") + " " + c.getString("name"), "+" + c.getString("dial_code"));
                phoneList.add(item);
                // Only the text 1, in any case, marks the default country; if several are marked,
                // the last one gets the initial selection.
                boolean isDefault = c.getString("is_default").equalsIgnoreCase("1");
                if (isDefault) {
                    defaultMaskId = i;
                    phoneTextFormatter = new PhoneTextFormatter(phone_txt, c.getString("mask"));
                    phone_txt.addTextChangedListener(phoneTextFormatter);
                }
            }

            final CustomSpinnerAdapter adapter = new CustomSpinnerAdapter(activity, R.layout.custom_spinner_item, phoneList);
            phonecode_sp.setAdapter(adapter);
            // When no country is marked as default, the first entry stays selected.
            phonecode_sp.setSelection(defaultMaskId);
            phonecode_sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long itemId) {
                    try {
                        JSONObject c = (JSONObject) countriesArray.get(position);
                        // The entered number followed the previous country's mask, so the field is
                        // cleared before the selected country's mask formatter replaces the old
                        // one.
                        phone_txt.setText("");
                        phone_txt.removeTextChangedListener(phoneTextFormatter);
                        phoneTextFormatter = new PhoneTextFormatter(phone_txt, c.getString("mask"));
                        phone_txt.addTextChangedListener(phoneTextFormatter);
                    } catch (JSONException e) {

                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {

                }
            });
        } catch (JSONException e) {

        }

        postParams = new RequestParams();

        // send code to phone
        login_btn.setOnClickListener(view -> submit());
        // send code to phone
        sendCode_btn = findViewById(R.id.sendCode_btn);
        // This button sends the same check request, so after the countdown it asks for a new code
        // for a login rebuilt from the inputs, which are hidden but still filled.
        sendCode_btn.setOnClickListener(view -> submit());

        code_txt.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String code = s.toString();
                int codeLength = code.length();
                // Fires on every change that leaves exactly four characters, so erasing one
                // character and typing it again sends another verify request. Shorter or longer
                // input never does.
                if(codeLength == 4) {
                    verify();
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        ImageButton cancelBtn = findViewById(R.id.clear_btn);
        cancelBtn.setOnClickListener(view -> finish());

        Utilities.hideKeyboard(this);
    }

    /**
     * Builds the login from the input that belongs to the mode and, when it is not empty, asks the
     * server to send a code to it. The reply decides whether the code step is shown.
     */
    public void submit() {

        boolean isEmptyValue;

        if (inputTypeMode.equals("email")) {
            login = email_txt.getText().toString();

            isEmptyValue = login.isEmpty();
        }
        else {
            // Mask separators are removed and the selected dial code is put in front. Example: id
            // +7 with text 900 12-34 becomes +79001234.
            String phone = phone_txt.getText().toString().replace("-", "").replace(" ", "");
            CountryCodeItem cci = (CountryCodeItem) phonecode_sp.getSelectedItem();
            String phoneCodeStr = cci != null ? cci.getId() : "";
            login = phoneCodeStr + phone;
            // A phone login counts as empty when no digits remain or no country is selected; an
            // email is checked only for emptiness.
            isEmptyValue = phone.isEmpty() || cci == null;
        }

        if (!isEmptyValue) {

            postParams.put(inputTypeMode, login);
            // site_id and source go out with the fixed values 2 and 1 on both requests from this
            // screen.
            postParams.put("site_id", 2);
            postParams.put("source", 1);

            progressDialog.show();
            ApiRestClient.postEncodedWithToken("/sso/phone_check", postParams, new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                            // login_txt becomes the value verify sends, so the code is checked
                            // against exactly the login the server just accepted.
                            login_txt.setText(login);
                            login_btn.setVisibility(View.GONE);
                            phoneinput_layout.setVisibility(View.GONE);
                            email_txt.setVisibility(View.GONE);
                            code_layout.setVisibility(View.VISIBLE);
                            startTimer();
                        }
                        else {
                            // Any reply without outcome success, including one with no outcome
                            // key, is reported with the no-connection message.
                            String error_title = getResources().getString(R.string.no_connection);
                            Utilities.showDialog(activity, error_title);
                        }
                    } catch (JSONException e) {
                        String error_title = getResources().getString(R.string.error_message);
                        Utilities.showDialog(activity, error_title);
                    }
                    progressDialog.hide();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, org.json.JSONArray response) {
                    progressDialog.hide();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    try {
                        // A null body gets the no-connection message. A missing outcome key or
                        // data object throws and ends in the generic error text; otherwise a
                        // data.user_message from the server replaces the generic text.
                        if (errorResponse != null && errorResponse.getString("outcome").equals("error")) {
                            String user_message = getResources().getString(R.string.error_message);
                            JSONObject data = errorResponse.getJSONObject("data");
                            if (data != null && data.has("user_message")) {
                                user_message = data.getString("user_message");
                            }
                            Utilities.showDialog(activity, user_message);
                        }
                        else {
                            String error_title = getResources().getString(R.string.no_connection);
                            Utilities.showDialog(activity, error_title);
                        }
                    } catch (JSONException e) {
                        String error_title = getResources().getString(R.string.error_message);
                        Utilities.showDialog(activity, error_title);
                    }
                    progressDialog.hide();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable throwable) {
                    // A failure whose body is not JSON always shows the generic error message.
                    String error_title = getResources().getString(R.string.error_message);
                    Utilities.showDialog(activity, error_title);
                    progressDialog.hide();
                }
            });
        }
        else {
            String entered_values_alert = getResources().getString(R.string.check_entered_values);
            Utilities.showDialog(activity, entered_values_alert);
        }
    }

    /**
     * Locks the resend button and moves focus to the code field, then ticks once a second on the
     * Timer's own thread. Each tick posts its work to the UI thread, because views may only be
     * changed there.
     */
    public void startTimer() {
        sendCode_btn.setEnabled(false);
        sendCode_btn.setVisibility(View.VISIBLE);
        code_txt.requestFocus();
        // Kept in a local so that the task cancels its own timer, and in the field so that
        // onDestroy can cancel it.
        final Timer timer = this.timer = new Timer();
        // count down 60 seconds before the code can be requested again
        timer.scheduleAtFixedRate(new TimerTask() {
            String labelSec;
            int sec = 60;
            @Override
            public void run() {
                runOnUiThread(() -> {
                    // The first tick runs at once and shows 59, the tick at about 59 s shows 00,
                    // and the one at 60 s cancels the timer and enables the button again. Values
                    // under 10 are padded, so 5 shows as 05.
                    if (sec > 0) {
                        sec--;
                        labelSec = sec < 10 ? "0" + String.valueOf(sec) : String.valueOf(sec);
                        String buttonLabel = getResources().getString(R.string.send_code_after, labelSec);
                        sendCode_btn.setText(buttonLabel);
                    } else {
                        timer.cancel();
                        sendCode_btn.setText(getResources().getString(R.string.send_code_again));
                        // The button is enabled only here, after its timer has cancelled itself,
                        // so a successful resend starts a new countdown with no older one still
                        // running.
                        sendCode_btn.setEnabled(true);
                    }
                });
            }
        }, 0, 1000);
    }

    /**
     * Sends the login stored in login_txt together with the typed code. It makes the code area
     * visible first, although by then it is normally already shown.
     */
    public void verify() {
        code_layout.setVisibility(View.VISIBLE);
        final String login = login_txt.getText().toString();
        final String code =  code_txt.getText().toString();
        if (!login.isEmpty() && !code.isEmpty()) {
            // postParams still holds the keys from submit; these puts overwrite them and add the
            // code.
            postParams.put(inputTypeMode, login);
            postParams.put("code", code);
            postParams.put("site_id", 2);
            postParams.put("source", 1);

            progressDialog.show();
            ApiRestClient.postEncodedWithToken("/sso/phone", postParams, new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                            JSONObject commObj = response.getJSONObject("data");

                            // Only phone mode records the number in the application object; both
                            // modes sign in with the returned user_token.
                            if (inputTypeMode.equals("phone")) app.addPhone(login);
                            app.loginUser(commObj.getString("user_token"), getContentResolver());

                            Intent mInt = new Intent();
                            // The login travels under the phone key in both modes, and type tells
                            // the caller which kind it is.
                            mInt.putExtra("phone", login);
                            mInt.putExtra("type", inputTypeMode);
                            setResult(Activity.RESULT_OK, mInt);

                            // Dismissed before finish so that the dialog does not outlive the
                            // activity.
                            progressDialog.dismiss();
                            finish();
                        }
                        else {
                            String error_title = getResources().getString(R.string.no_connection);
                            Utilities.showDialog(activity, error_title);
                        }

                    } catch (JSONException e) {
                        String error_title = getResources().getString(R.string.error_message);
                        Utilities.showDialog(activity, error_title);
                    }
                    progressDialog.hide();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, org.json.JSONArray response) {
                    progressDialog.hide();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    try {
                        // Same outcome and user_message handling as the failure path of submit's
                        // check request.
                        if (errorResponse != null && errorResponse.getString("outcome").equals("error")) {
                            String user_message = getResources().getString(R.string.error_message);
                            JSONObject data = errorResponse.getJSONObject("data");
                            if (data != null && data.has("user_message")) {
                                user_message = data.getString("user_message");
                            }
                            Utilities.showDialog(activity, user_message);
                        }
                        else {
                            String error_title = getResources().getString(R.string.no_connection);
                            Utilities.showDialog(activity, error_title);
                        }
                    } catch (JSONException e) {
                        String error_title = getResources().getString(R.string.error_message);
                        Utilities.showDialog(activity, error_title);
                    }
                    progressDialog.hide();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable throwable) {
                    String error_title = getResources().getString(R.string.error_message);
                    Utilities.showDialog(activity, error_title);
                    progressDialog.hide();
                }
            });
        }
        else {
            String entered_values_alert = getResources().getString(R.string.check_entered_values);
            Utilities.showDialog(activity, entered_values_alert);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        String eventName = "";
        // Modes other than email and phone report an empty screen name.
        if (inputTypeMode.equals("email")) eventName = getResources().getString(R.string.add_email);
        else if (inputTypeMode.equals("phone")) eventName = getResources().getString(R.string.add_phone);
        // Set screen name.
        mFirebaseAnalytics.setCurrentScreen(this, eventName, null);

    }

    @Override
    protected void onDestroy() {
        // The progress dialog is dismissed so that it is not left attached to a window that is
        // being destroyed.
        progressDialog.dismiss();
        if (timer != null) timer.cancel();
        super.onDestroy();
    }
}
