/*
 * Lets a user report another user, who is identified by the "user_hash" intent extra. onCreate
 * wires up the complaint and email fields and sets a hint on the complaint field. submit rejects a
 * blank complaint, then posts the trimmed text with a source of 1 to that user's complaint path
 * while the progress dialog shows. A JSON object whose outcome is "success" opens a non-cancelable
 * thank-you dialog whose OK goes back through okPressed. Array bodies and failures open the error
 * dialog and keep the form.
 */
package com.selbevia.housekg;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.core.view.LayoutInflaterCompat;

import com.selbevia.housekg.common.ApiRestClient;
import com.selbevia.housekg.common.CustomProgressDialog;
import com.selbevia.housekg.common.Utilities;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.mikepenz.iconics.context.IconicsLayoutInflater;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ComplainUserActivity extends RootActivity {
    /**
     * Taken as-is from the intent and placed in the request path between "/user/" and "/complain".
     */
    private String user_hash;
    private EditText complaint_txt;
    private EditText email_txt;
    /**
     * Reused across submits; "complaint" and "source" are overwritten on each attempt.
     */
    private RequestParams params;
    private CustomProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before super.onCreate so the Iconics factory exists before any view is
        // inflated.
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
        super.onCreate(savedInstanceState);

        setContentViewWithBackButton(R.layout.content_complain_user);
        setTitle(getResources().getString(R.string.complain));
        progressDialog = new CustomProgressDialog(this, R.style.CustomProgressDialogTheme);


        user_hash = getIntent().getStringExtra("user_hash");


        params = new RequestParams();

        complaint_txt = (EditText)findViewById(R.id.complaint_txt);
        email_txt = (EditText)findViewById(R.id.email_txt);

        complaint_txt.setHint(getResources().getString(R.string.write_what_was_wrong_in_user));

        Utilities.hideKeyboard(this);
    }

    public void submit() {
        // Trimming means whitespace-only input counts as empty and is rejected before anything is
        // sent.
        String complaint = complaint_txt.getText().toString().trim();
        if (complaint.isEmpty()) {
            Utilities.showDialog(this, getResources().getString(R.string.complain_cannot_be_empty));
            return;
        }
        // Shown only after validation, so the early return above never leaves a progress dialog
        // open.
        progressDialog.show();
        params.put("complaint", complaint);
        params.put("source", 1);
        // With user_hash "abc", the post goes to "/user/abc/complain".
        ApiRestClient.post("/user/"+user_hash+"/complain", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // Only an object with outcome "success" opens the thank-you dialog.
                    if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                        showDialog(ComplainUserActivity.this, getResources().getString(R.string.thank_you_for_review_moderator_will_check));
                    }
                } catch (JSONException e) {
                    Utilities.showDialog(ComplainUserActivity.this, getResources().getString(R.string.error_complain));
                }
                // Runs after the outcome check on every object response, whether or not a dialog
                // was shown.
                progressDialog.hide();
                Utilities.hideKeyboard(ComplainUserActivity.this);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray timeline) {
                // An array body is not the expected object, so it is reported as an error.
                Utilities.showDialog(ComplainUserActivity.this, getResources().getString(R.string.error_complain));
                progressDialog.hide();
                Utilities.hideKeyboard(ComplainUserActivity.this);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject jsonObject) {
                Utilities.showDialog(ComplainUserActivity.this, getResources().getString(R.string.error_complain));
                progressDialog.hide();
                Utilities.hideKeyboard(ComplainUserActivity.this);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String rawJsonData, Throwable throwable) {
                Utilities.showDialog(ComplainUserActivity.this, getResources().getString(R.string.error_complain));
                progressDialog.hide();
                Utilities.hideKeyboard(ComplainUserActivity.this);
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
        // Submits on the send item, then still passes the item to the superclass for base handling
        // such as the back arrow.
        int id = item.getItemId();
        if (id == R.id.menu_item_submit) {
            submit();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called from the thank-you dialog's OK; going back closes this screen.
     */
    public void okPressed() {
        this.onBackPressed();
    }

    /**
     * setCancelable(false) means back or an outside tap cannot close the dialog, so OK is the only
     * way out.
     */
    public void showDialog(Context context, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(msg)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        okPressed();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Logs the screen to analytics on each resume, using the same localized title as onCreate.
        mFirebaseAnalytics.setCurrentScreen(this,  getResources().getString(R.string.complain), null);
    }
}
