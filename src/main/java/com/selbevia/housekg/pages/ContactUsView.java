/*
 * Collects an optional reply email and a required feedback text and posts them to the server's
 * feedback endpoint. The send item in the options menu triggers submit, which checks the text,
 * shows a progress dialog and sends the request. The response handler then clears the progress
 * dialog and the keyboard. It shows either an error dialog or, on a success outcome, a thank-you
 * dialog whose OK button leaves the screen.
 */
package com.selbevia.housekg.pages;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.selbevia.housekg.R;
import com.selbevia.housekg.base.RootActivity;
import com.selbevia.housekg.common.Utilities;
import com.selbevia.housekg.helpers.CustomProgressDialog;
import com.selbevia.housekg.network.ApiRestClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactUsView extends RootActivity {
    private EditText email_txt;
    private EditText feedback_txt;

    /**
     * Created once in onCreate and filled again with the same keys on each submit.
     */
    private RequestParams params;
    private CustomProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithBackButton(R.layout.content_contact_us_view);

        setTitle(getResources().getString(R.string.write_to_us));

        progressDialog = new CustomProgressDialog(this, R.style.CustomProgressDialogTheme);
        params = new RequestParams();

        email_txt = findViewById(R.id.email_txt);
        feedback_txt = findViewById(R.id.feedback_txt);
        email_txt.setHint(getResources().getString(R.string.email_to_answer));
        feedback_txt.setHint(getResources().getString(R.string.write_your_review));

        Utilities.hideKeyboard(this);
    }

    public void submit() {
        // Only the feedback is required; the email may be empty and is still sent.
        String email_str = email_txt.getText().toString().trim();
        String feedback_str = feedback_txt.getText().toString().trim();

        if (feedback_str.length() < 1) {
            Utilities.showDialog(this, getResources().getString(R.string.please_fill_your_review));
            return;
        }

        progressDialog.show();

        params.put("email", email_str);
        params.put("feedback", feedback_str);
        params.put("source", "1");

        String BASE_URL = "/user/feedback";
        // The reply is routed by its shape: a JSON object is read as the real answer, while a JSON
        // array or any failure is reported as an error.
        ApiRestClient.post(BASE_URL, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // Only an outcome of exactly "success" shows the thank-you dialog. A missing
                    // or different outcome shows nothing, and the user stays on the form with the
                    // text intact.
                    if (response != null && response.has("outcome")) {
                        if (response.getString("outcome").equals("success")) {
                            showDialog(ContactUsView.this, getResources().getString(R.string.thank_you_for_review));
                        }
                    }
                }
                catch (JSONException e) {
                    // Reached only if reading the outcome value fails.
                    Utilities.showDialog(ContactUsView.this, getResources().getString(R.string.error_contact_us));
                }

                // Runs for every object reply, whatever its outcome.
                progressDialog.dismiss();
                Utilities.hideKeyboard(ContactUsView.this);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray timeline) {
                // An array reply is not the expected shape, so it is reported the same way as a
                // failure.
                Utilities.showDialog(ContactUsView.this, getResources().getString(R.string.error_contact_us));
                progressDialog.hide();
                Utilities.hideKeyboard(ContactUsView.this);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                Utilities.showDialog(ContactUsView.this, getResources().getString(R.string.error_contact_us));
                progressDialog.hide();
                Utilities.hideKeyboard(ContactUsView.this);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable e) {
                Utilities.showDialog(ContactUsView.this, getResources().getString(R.string.error_contact_us));
                progressDialog.hide();
                Utilities.hideKeyboard(ContactUsView.this);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_send, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Submit is handled here, but the item is still passed on to the parent class.
        if (id == R.id.menu_item_submit) {
            submit();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The dialog cannot be cancelled, so it closes only with OK, which goes back and leaves the
     * screen; it is used only for the success message.
     */
    public void showDialog(Context context, String message) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

        alertDialogBuilder.setMessage(message).setCancelable(false).setPositiveButton("OK", (dialog, id) -> this.onBackPressed());

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports this screen to Firebase Analytics each time it becomes visible.
        mFirebaseAnalytics.setCurrentScreen(this, "Связаться с нами", null);
    }
}
