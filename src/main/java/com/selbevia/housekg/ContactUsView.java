/*
 * Feedback form with an email field and a required text field. submit rejects blank feedback, then
 * posts the email, the feedback and source "1" to /user/feedback while the progress dialog shows.
 * A JSON object whose outcome is "success" opens a non-cancelable thank-you dialog whose OK goes
 * back. Array bodies and failures show error_contact_us and keep the form open for another try.
 * The send item in the options menu is the only path into submit.
 */
package com.selbevia.housekg;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.selbevia.housekg.common.ApiRestClient;
import com.selbevia.housekg.common.CustomProgressDialog;
import com.selbevia.housekg.common.Utilities;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactUsView extends RootActivity {

    private EditText feedback_txt;
    private EditText email_txt;
    /**
     * Created once in onCreate; each submit overwrites the same three keys.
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

        email_txt = (EditText)findViewById(R.id.email_txt);
        feedback_txt = (EditText)findViewById(R.id.feedback_txt);

        email_txt.setHint(getResources().getString(R.string.email_to_answer));
        feedback_txt.setHint(getResources().getString(R.string.write_your_review));

        Utilities.hideKeyboard(this);
    }

    public void submit() {
        String email = email_txt.getText().toString().trim();
        String feedback = feedback_txt.getText().toString().trim();
        // Checked after trimming, so "   " becomes "" with length 0 and shows
        // please_fill_your_review.
        if (feedback.length() < 1) {
            Utilities.showDialog(this, getResources().getString(R.string.please_fill_your_review));
            return;
        }
        // Shown only after validation passes, so the early return never leaves it open.
        progressDialog.show();

        // No check is made on the email; an empty or malformed value is sent as typed.
        params.put("email", email);
        params.put("feedback", feedback);
        // Put as the string "1"; in a form-encoded body it reads the same as the integer 1 the
        // complaint screens send.
        params.put("source", "1");
        ApiRestClient.post("/user/feedback", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // Only an object with outcome "success" opens the thank-you dialog.
                    if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                        showDialog(ContactUsView.this, getResources().getString(R.string.thank_you_for_review));
                    }
                } catch (JSONException e) {
                    Utilities.showDialog(ContactUsView.this, getResources().getString(R.string.error_contact_us));
                }
                // Runs on every object response after the outcome check, whether or not a dialog
                // was shown.
                progressDialog.hide();
                Utilities.hideKeyboard(ContactUsView.this);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray timeline) {
                // An array body is not the expected object, so it is reported as an error.
                Utilities.showDialog(ContactUsView.this, getResources().getString(R.string.error_contact_us));
                progressDialog.hide();
                Utilities.hideKeyboard(ContactUsView.this);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject jsonObject) {
                Utilities.showDialog(ContactUsView.this, getResources().getString(R.string.error_contact_us));
                progressDialog.hide();
                Utilities.hideKeyboard(ContactUsView.this);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String rawJsonData, Throwable throwable) {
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
        if (id == R.id.menu_item_submit) {
            submit();
        }
        return super.onOptionsItemSelected(item);
    }



    /**
     * Non-cancelable, so only OK closes it, and OK goes back, leaving the screen after feedback is
     * sent.
     */
    public void showDialog(Context context, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(msg)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        onBackPressed();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Unlike the other screens, the name is a literal rather than a resource, so analytics
        // gets the same value in every locale.
        mFirebaseAnalytics.setCurrentScreen(this,  "Связаться с нами", null);
    }
}
