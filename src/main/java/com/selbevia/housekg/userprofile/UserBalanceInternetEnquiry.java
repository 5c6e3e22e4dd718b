/*
 * Tops up the user's balance through one of three payment providers, chosen by the "key" intent
 * extra, in two steps on one screen: phone entry, then a one-time code. onCreate builds the phone
 * form, and the continue button passes the typed number to submit, which sends a create or check
 * request. When the reply says to proceed, nextStep hides the phone layout, shows the code layout
 * and installs a watcher. Once the typed code reaches the provider's length, the watcher calls
 * verify, which sends the confirming request and, on success, finishes with RESULT_OK. Both
 * requests share key, amount and progressDialog, and back press returns from the code step to the
 * phone step.
 */
package com.selbevia.housekg.userprofile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Selection;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selbevia.housekg.R;
import com.selbevia.housekg.base.RootActivity;
import com.selbevia.housekg.common.Utilities;
import com.selbevia.housekg.helpers.CustomProgressDialog;
import com.selbevia.housekg.network.ApiRestClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the state that links the phone step to the code step: the provider key, the amount, both
 * layouts and the active code watcher.
 */
public class UserBalanceInternetEnquiry extends RootActivity {

    private Activity activity;
    /**
     * Provider key from the intent; it picks the title, logo drawable, request paths and how each
     * reply is parsed. The branches handle "mbank", "bakai" and "megapay".
     */
    private String key;
    /**
     * Amount from the intent (default 0); shown in the label and sent unchanged in both requests.
     */
    private int amount;
    private CustomProgressDialog progressDialog;
    private LinearLayout enter_phone_lt;
    private LinearLayout enter_code_lb;
    /**
     * Kept so that a repeated nextStep can detach the previous watcher first; otherwise several
     * watchers would each call verify for the same code.
     */
    private TextWatcher codeWatcher;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithBackButton(R.layout.content_internet_enquiry);
        Intent intent = getIntent();
        // The caller must supply a "key" extra, since this line and every later branch call
        // key.equals on it.
        key = intent.getStringExtra("key");
        amount = intent.getIntExtra("amount", 0);
        if (key.equals("megapay")) {
            this.setTitle("MegaPay");
        } else {
            this.setTitle(key);
        }
        progressDialog = new CustomProgressDialog(this, R.style.CustomProgressDialogTheme);
        activity = this;


        ImageView logo_img = findViewById(R.id.logo_img);
        // The drawable name is derived from the key, e.g. key "mbank" in night mode gives
        // "mbank_dark_ic"; a drawable with that name must exist for every key, or the lookup below
        // fails.
        String drawable = Utilities.isNightMode() ? key + "_dark_ic" : key + "_ic";
        logo_img.setImageDrawable(getResources().getDrawable(getResources().getIdentifier(drawable, "drawable", getPackageName())));

        enter_phone_lt = findViewById(R.id.enter_phone_lt);
        TextView enter_phone_lb = enter_phone_lt.findViewById(R.id.enter_phone_lb);
        // fromHtml lets the string resources carry markup, with the key or amount substituted into
        // them.
        enter_phone_lb.setText(Html.fromHtml(getResources().getString(R.string.enter_account_number_for, key)));

        TextView fill_amount_lb = enter_phone_lt.findViewById(R.id.fill_amount_lb);
        fill_amount_lb.setText(Html.fromHtml(getResources().getString(R.string.fill_balance_amount, amount)));


        final EditText enter_phone_txt = enter_phone_lt.findViewById(R.id.enter_phone_txt);
        // Starts with the "+996" prefix, which the first stored phone replaces when the app has
        // one.
        enter_phone_txt.setText("+996");
        List<String> phones = app.getPhones();

        if (phones.size() > 0) {
            enter_phone_txt.setText(phones.get(0));
        }

        // Puts the cursor at the end so typing continues after the prefilled text.
        Selection.setSelection(enter_phone_txt.getText(), enter_phone_txt.getText().length());
        enter_phone_txt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                // If an edit removes the "+996" prefix, the field is reset to just the prefix,
                // dropping the rest of the text. The nested setText fires this watcher again, but
                // the new text starts with the prefix, so it stops after one pass.
                if (!s.toString().startsWith("+996")) {
                    enter_phone_txt.setText("+996");
                    Selection.setSelection(enter_phone_txt.getText(), enter_phone_txt.getText().length());
                }
            }
        });

        Button continue_btn = findViewById(R.id.continue_btn);
        continue_btn.setOnClickListener(view -> {
            // Only empty input is skipped here; the length check happens in submit.
            if (!enter_phone_txt.getText().toString().isEmpty())
                submit(enter_phone_txt.getText().toString());
        });

        enter_code_lb = findViewById(R.id.enter_code_lb);

    }

    private void submit(String phone) {
        String path = "";
        // Normalizes the number, e.g. "+996 555-123-456" becomes "996555123456", which has 12
        // characters and passes the next check.
        phone = phone.replace("-", "").replace("+", "").replace(" ", "");
        if (phone.length() != 12) {
            Utilities.showDialog(this, getResources().getString(R.string.check_entered_values));
            return;
        }

        // The amount and source=1 go with the phone number; the same pair is repeated in every
        // verify request.
        String params = "phone=" + phone + "&amount=" + amount + "&source=1";

        progressDialog.show();

        // mbank and bakai start with a "create" call, while megapay starts with a "check" call.
        if (key.equals("mbank") || key.equals("bakai")) {
            path = key + "/create";
        } else if (key.equals("megapay")) {
            path = key + "/check";
        }
        // A final copy is needed because phone was reassigned above and the anonymous handler can
        // only capture effectively final locals.
        final String finalPhone = phone;
        ApiRestClient.get("/secured/payment/"+path+"?"+params, null, 60*1000, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // Only outcome "success" goes on to the provider checks; any other body shows
                    // the no-connection dialog.
                    if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                        JSONObject data = response.getJSONObject("data");
                        if (key.equals("mbank")) {
                            // mbank proceeds on code 110. Its quid becomes the identifier for
                            // verify, and the code length is 4.
                            if (data.getInt("code") == 110) {
                                nextStep(data.getString("quid"), data.getString("displayName"), 4);
                            } else {
                                Utilities.showDialog(UserBalanceInternetEnquiry.this, data.getString("comment"));
                            }

                        } else if (key.equals("megapay")) {
                            // megapay reads a nested data object. Because the identifier passed on
                            // is the normalized phone, verify sends it back as the phone
                            // parameter.
                            if (data.getJSONObject("data").has("payment_confirmation") && data.getJSONObject("data").getBoolean("payment_confirmation")) {
                                nextStep(finalPhone, data.getString("message"), 4);
                            } else {
                                Utilities.showDialog(UserBalanceInternetEnquiry.this, data.getJSONObject("data").getString("message"));
                            }
                        } else if (key.equals("bakai")) {
                            // bakai proceeds when status is "waiting" in any letter case. Its id
                            // is passed on, its order_id is shown as the display name, and the
                            // code length is 5.
                            if (data.has("status") && data.getString("status").toLowerCase().equals("waiting")) {
                                nextStep(data.getString("id"), data.getString("order_id"), 5);
                            } else {
                                Utilities.showDialog(UserBalanceInternetEnquiry.this, data.getString("detail"));
                            }
                        }

                    } else {
                        Utilities.showDialog(UserBalanceInternetEnquiry.this, getResources().getString(R.string.no_connection));
                    }

                } catch (JSONException e) {
                    // A missing or wrongly typed field in any branch ends here with the generic
                    // error.
                    Utilities.showDialog(UserBalanceInternetEnquiry.this, getResources().getString(R.string.error_message));
                }
                // The dialog shown before the request is dismissed after every branch, including
                // the exception path.
                progressDialog.dismiss();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                // An array body only closes the dialog, without any message.
                progressDialog.dismiss();
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable throwable, JSONObject error) {
                try {
                    // getString throws when "outcome" is absent, so such bodies fall to the catch
                    // below.
                    if (error != null && error.getString("outcome").equals("error")) {
                        JSONObject data = error.getJSONObject("data");
                        // Uses the server's user_message when present; otherwise it shows the
                        // generic error text.
                        String user_message = data != null && data.has("user_message") ? data.getString("user_message") : getResources().getString(R.string.error_message) ;
                        Utilities.showDialog(UserBalanceInternetEnquiry.this, user_message);
                    } else {
                        Utilities.showDialog(UserBalanceInternetEnquiry.this, getResources().getString(R.string.no_connection));
                    }
                } catch (JSONException e) {
                    Utilities.showDialog(UserBalanceInternetEnquiry.this, getResources().getString(R.string.error_message));
                }
                progressDialog.dismiss();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                // A non-JSON failure body shows the generic error.
                Utilities.showDialog(UserBalanceInternetEnquiry.this, getResources().getString(R.string.error_message));
                progressDialog.dismiss();
            }
        });

    }

    /**
     * quid is an opaque identifier that is handed unchanged to verify; displayName is only shown;
     * codeLength decides when verify fires.
     */
    private void nextStep(final String quid, String displayName, final int codeLength) {
        enter_phone_lt.setVisibility(View.GONE);
        enter_code_lb.setVisibility(View.VISIBLE);
        Spanned span =  Html.fromHtml(UserBalanceInternetEnquiry.this.getResources().getString(R.string.client, displayName));
        TextView client_lb = enter_code_lb.findViewById(R.id.client_lb);
        client_lb.setText(span);
        final EditText enter_code_from_sms_txt = enter_code_lb.findViewById(R.id.enter_code_from_sms_txt);
        // Detaches the watcher from an earlier pass, e.g. after the user goes back and submits
        // again.
        if (codeWatcher != null) enter_code_from_sms_txt.removeTextChangedListener(codeWatcher);
        codeWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            // Fires on every edit, so verify runs each time the text reaches exactly codeLength.
            // Deleting a digit and retyping it sends another request.
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                String code = charSequence.toString();
                // Verify as soon as the full code has been typed
                if (code.length() == codeLength)
                    verify(code, quid);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        };
        enter_code_from_sms_txt.addTextChangedListener(codeWatcher);
        // Focus moves to the code field so the user can type straight away.
        enter_code_from_sms_txt.requestFocus();
    }

    private void verify(String code, String quid) {
        String path = "";
        String params = "";
        // The watcher always passes codeLength characters, so this guard matters only for an empty
        // code.
        if (code.length() > 0) {
            progressDialog.show();
        } else {
            Utilities.showDialog(activity, getResources().getString(R.string.check_entered_values));
            return;
        }
        // Each provider names the identifier differently: mbank's quid, megapay's phone, bakai's
        // id.
        if (key.equals("mbank")) {
            path = key + "/confirm";
            params = "quid=" + quid + "&otp=" + code + "&amount=" + amount + "&source=1";
        } else if (key.equals("megapay")) {
            path = key + "/create";
            params = "phone=" + quid + "&sms_code=" + code + "&amount=" + amount + "&source=1";
        } else if (key.equals("bakai")) {
            path = key + "/confirm";
            params = "id=" + quid + "&otp=" + code + "&amount=" + amount + "&source=1";
        }
        ApiRestClient.get("/secured/payment/"+path+"?"+params, null, 60*1000, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                        JSONObject data = response.getJSONObject("data");
                        if (key.equals("mbank")) {
                            // mbank confirms with code 330, and the new userBalance goes back in
                            // the result intent.
                            if (data.getInt("code") == 330) {
                                Utilities.showToastMsg(UserBalanceInternetEnquiry.this, getResources().getString(R.string.balance_has_been_filled));
                                Intent intent = new Intent();
                                intent.putExtra("userBalance", data.getInt("userBalance"));
                                setResult(Activity.RESULT_OK, intent);
                                finish();
                            } else {
                                Utilities.showDialog(UserBalanceInternetEnquiry.this, data.getString("comment"));
                            }

                        } else if (key.equals("megapay")) {
                            // For megapay and bakai, the result carries only the "return" flag
                            // rather than a balance.
                            if (data.getString("status").equalsIgnoreCase("success")) {
                                Utilities.showToastMsg(UserBalanceInternetEnquiry.this, getResources().getString(R.string.balance_has_been_filled));
                                Intent intent = new Intent();
                                intent.putExtra("return", true);
                                setResult(Activity.RESULT_OK, intent);
                                finish();
                            } else {
                                Utilities.showDialog(UserBalanceInternetEnquiry.this, data.getJSONObject("data").getString("message"));
                            }

                        } else if (key.equals("bakai")) {
                            // bakai succeeds on status "executed"; otherwise its detail is shown
                            // if non-empty, else the generic error.
                            if (data.has("status") && data.getString("status").toLowerCase().equals("executed")) {
                                Utilities.showToastMsg(UserBalanceInternetEnquiry.this, getResources().getString(R.string.balance_has_been_filled));
                                Intent intent = new Intent();
                                intent.putExtra("return", true);
                                setResult(Activity.RESULT_OK, intent);
                                finish();
                            } else {
                                if (data.has("detail") && !data.getString("detail").isEmpty()) {
                                    Utilities.showDialog(UserBalanceInternetEnquiry.this, data.getString("detail"));
                                } else {
                                    Utilities.showDialog(UserBalanceInternetEnquiry.this, getResources().getString(R.string.error_message));
                                }
                            }
                        }

                    } else {
                        // activity is the same instance as this, set in onCreate.
                        Utilities.showDialog(activity, getResources().getString(R.string.no_connection));
                    }
                } catch (JSONException e) {
                    Utilities.showDialog(activity, getResources().getString(R.string.error_message));
                }
                progressDialog.dismiss();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                progressDialog.dismiss();
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable throwable, JSONObject error) {
                try {
                    // Same error parsing as in submit: user_message when present, otherwise
                    // generic or no-connection text.
                    if (error != null && error.getString("outcome").equals("error")) {
                        JSONObject data = error.getJSONObject("data");
                        String user_message = data != null && data.has("user_message") ? data.getString("user_message") :getResources().getString(R.string.error_message) ;
                        Utilities.showDialog(activity, user_message);
                    } else {
                        Utilities.showDialog(activity, getResources().getString(R.string.no_connection));
                    }
                } catch (JSONException e) {
                    Utilities.showDialog(activity, getResources().getString(R.string.error_message));
                }
                progressDialog.dismiss();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                Utilities.showDialog(activity, getResources().getString(R.string.error_message));
                progressDialog.dismiss();
            }
        });
    }


    @Override
    public void onBackPressed() {
        // On the phone step, back press leaves the screen; on the code step, it returns to phone
        // entry.
        if (enter_phone_lt.getVisibility() == View.VISIBLE) super.onBackPressed();
        else {
            enter_phone_lt.setVisibility(View.VISIBLE);
            enter_code_lb.setVisibility(View.GONE);
            final EditText enter_code_from_sms_txt = enter_code_lb.findViewById(R.id.enter_code_from_sms_txt);
            // Clearing fires the watcher with length 0, which never equals 4 or 5, so no verify is
            // sent. The watcher stays attached until the next nextStep replaces it.
            enter_code_from_sms_txt.setText("");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
