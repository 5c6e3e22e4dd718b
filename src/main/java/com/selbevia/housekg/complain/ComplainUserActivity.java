/*
 * Lets a user report another user with free text, posted to "/user/" plus the hash from the
 * launching intent plus "/complain". Submit trims and checks the text, then sends it with a fixed
 * source value. Unlike the ad complaint, no user id is sent. The response callbacks show either
 * the thank-you dialog, whose OK button leaves through okPressed, or an error, and each one hides
 * the progress dialog.
 */
package com.selbevia.housekg.complain;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.core.view.LayoutInflaterCompat;

import com.selbevia.housekg.R;
import com.selbevia.housekg.base.RootActivity;
import com.selbevia.housekg.common.Utilities;
import com.selbevia.housekg.helpers.CustomProgressDialog;
import com.selbevia.housekg.network.ApiRestClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.mikepenz.iconics.context.IconicsLayoutInflater;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ComplainUserActivity extends RootActivity {
    private EditText complaint_txt;
    private RequestParams params;
    /**
     * getStringExtra gives null when the extra is missing, and string concatenation then puts
     * "null" into the path.
     */
    private String user_hash;
    private CustomProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LayoutInflaterCompat.setFactory(getLayoutInflater(),
                new IconicsLayoutInflater(getDelegate())
        );
        super.onCreate(savedInstanceState);
        setContentViewWithBackButton(R.layout.content_complain_user);
        setTitle(getResources().getString(R.string.complain));

        progressDialog = new CustomProgressDialog(this, R.style.CustomProgressDialogTheme);

        Intent intent = getIntent();
        user_hash = intent.getStringExtra("user_hash");

        // Reused across submit attempts; both keys are put again on each try, overwriting the
        // earlier values.
        params = new RequestParams();

        complaint_txt = findViewById(R.id.complaint_txt);
        complaint_txt.setHint(getResources().getString(R.string.write_what_was_wrong_in_user));
        Utilities.hideKeyboard(this);
    }

    /**
     * Text that is empty after trimming shows an error and stops before any dialog or request
     * starts.
     */
    public void submit() {
        String complaint = complaint_txt.getText().toString().trim();
        if (complaint.isEmpty()) {
            Utilities.showDialog(this, getResources().getString(R.string.complain_cannot_be_empty));
            return;
        }

        // Shown before the request is posted; each callback below hides it again.
        progressDialog.show();

        params.put("complaint", complaint);
        params.put("source", 1);

        // With hash "ab12" the request goes to "/user/ab12/complain".
        ApiRestClient.post("/user/" + user_hash + "/complain", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // Only an outcome of "success" leads to the thank-you dialog; a missing key,
                    // another value or a null response shows the error.
                    if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                        showDialog(ComplainUserActivity.this, getResources().getString(R.string.thank_you_for_review_moderator_will_check));
                    } else {
                        Utilities.showDialog(ComplainUserActivity.this, getResources().getString(R.string.error_complain));
                    }
                } catch (JSONException e) {
                    Utilities.showDialog(ComplainUserActivity.this, getResources().getString(R.string.error_complain));
                }

                progressDialog.hide();
                Utilities.hideKeyboard(ComplainUserActivity.this);
            }

            // A JSON array reply is treated as an error, like a failure.
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                Utilities.showDialog(ComplainUserActivity.this, getResources().getString(R.string.error_complain));
                progressDialog.hide();
                Utilities.hideKeyboard(ComplainUserActivity.this);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Utilities.showDialog(ComplainUserActivity.this, getResources().getString(R.string.error_complain));
                progressDialog.hide();
                Utilities.hideKeyboard(ComplainUserActivity.this);
            }

            // This failure variant receives a non-JSON error body as a string; it shows the same
            // error as the JSON one.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Utilities.showDialog(ComplainUserActivity.this, getResources().getString(R.string.error_complain));
                progressDialog.hide();
                Utilities.hideKeyboard(ComplainUserActivity.this);
            }

        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_send, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_item_submit) {
            submit();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Called from the success dialog's OK button to leave the screen.
     */
    public void okPressed() {
        onBackPressed();
    }

    /**
     * Not cancellable, so the user must press OK, which ends in okPressed.
     */
    public void showDialog(Context context, String text) {
        AlertDialog.Builder dialog;
        dialog = new AlertDialog.Builder(context);
        dialog.setMessage(text)
                .setCancelable(false)
                .setPositiveButton("OK",
                        (dialog1, id) -> okPressed());

        AlertDialog alert = dialog.create();
        alert.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mFirebaseAnalytics.setCurrentScreen(this, getResources().getString(R.string.complain), null);
    }

    /**
     * Dismisses the progress dialog so its window does not outlive the activity.
     */
    @Override
    protected void onDestroy() {
        progressDialog.dismiss();
        super.onDestroy();
    }
}
