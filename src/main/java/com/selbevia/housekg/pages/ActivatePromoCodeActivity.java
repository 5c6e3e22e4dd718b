/*
 * Lets the user redeem a promo code. The button calls submit, which trims the input and builds a
 * JSON body with the code, a source of 1 and, when logged in, the user id. It posts that body to
 * the redeem endpoint. When the outcome is "success", the screen shows a toast, hands the new
 * balance back to the caller with RESULT_OK and finishes. Failures show a dialog holding the
 * server's user_message when one is present, or else generic text.
 */
package com.selbevia.housekg.pages;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.selbevia.housekg.R;
import com.selbevia.housekg.base.RootActivity;
import com.selbevia.housekg.network.ApiRestClient;
import com.selbevia.housekg.common.SharedData;
import com.selbevia.housekg.common.Utilities;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivatePromoCodeActivity extends RootActivity {

    /**
     * Read afresh by submit on each tap, so the latest typed code is sent.
     */
    private EditText promocode_et;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithCloseButton(R.layout.content_activate_promocode);
        setTitle(getResources().getString(R.string.activate_promocode));

        promocode_et = findViewById(R.id.promocode);
        Button activate_btn = findViewById(R.id.activate_btn);

        activate_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    public void submit() {
        String promocode = promocode_et.getText().toString().trim();
        // Empty or whitespace-only input returns quietly: no request is sent and no message is
        // shown.
        if (promocode.isEmpty()) {
            return;
        }

        JSONObject data = new JSONObject();
        try {
            // user_id is added only for a logged-in user; otherwise the body holds just the code
            // and the source.
            if (SharedData.isLoggedIn) {
                data.put("user_id", app.getUserObject().getInt("id"));
            }
            data.put("code", promocode);
            data.put("source", 1);
        } catch (JSONException ignored) {
        }

        ApiRestClient.postJsonBody("/promo/redeem", data, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // A 200 response with any outcome other than "success" changes nothing; the
                    // activity stays open and only the keyboard is hidden.
                    if (response != null && response.has("outcome")
                            && response.getString("outcome").equals("success")) {
                        Utilities.showToastMsg(ActivatePromoCodeActivity.this, getResources().getString(R.string.activate_promocode_success));

                        Intent data = new Intent();
                        // For {"outcome":"success","data":{"userBalance":150}}, the caller
                        // receives the extra userBalance=150. If data or userBalance is missing,
                        // getInt throws after the toast has already shown, so no result is set,
                        // the activity stays open and the error dialog appears.
                        data.putExtra("userBalance", response.getJSONObject("data").getInt("userBalance"));
                        setResult(Activity.RESULT_OK, data);
                        finish();
                    }
                } catch (JSONException e) {
                    Utilities.showDialog(ActivatePromoCodeActivity.this, getResources().getString(R.string.error_message));
                }

                // Runs after both the success path and the JSONException path of this handler.
                Utilities.hideKeyboard(ActivatePromoCodeActivity.this);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray timeline) {
                Utilities.showDialog(ActivatePromoCodeActivity.this, getResources().getString(R.string.error_message));
                Utilities.hideKeyboard(ActivatePromoCodeActivity.this);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                try {
                    // A null body, or an outcome other than "error", gives the try-again message.
                    // A missing "outcome" key throws and ends in the same message through the
                    // catch.
                    if (errorResponse != null && errorResponse.getString("outcome").equals("error")) {

                        // getJSONObject throws when "data" is absent, which also leads to the
                        // try-again message.
                        JSONObject errorResponseData = errorResponse.getJSONObject("data");

                        String msg = getResources().getString(R.string.error_message);
                        // The server's own user_message is preferred over the generic error text
                        // when the data object carries it.
                        if (errorResponseData != null && errorResponseData.has("user_message")) {
                            msg = errorResponseData.getString("user_message");
                        }

                        Utilities.showDialog(ActivatePromoCodeActivity.this, msg);
                    } else {
                        Utilities.showDialog(ActivatePromoCodeActivity.this, getResources().getString(R.string.error_message_try_again));
                    }
                } catch (JSONException e) {
                    Utilities.showDialog(ActivatePromoCodeActivity.this, getResources().getString(R.string.error_message_try_again));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                Utilities.showDialog(ActivatePromoCodeActivity.this, getResources().getString(R.string.error_message));
                Utilities.hideKeyboard(ActivatePromoCodeActivity.this);
            }
        });
    }
}
