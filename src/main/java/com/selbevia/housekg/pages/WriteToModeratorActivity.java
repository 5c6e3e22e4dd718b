package com.selbevia.housekg.pages;

import android.content.Intent;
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

import org.json.JSONObject;

import cz.msebera.android.httpclient.Header;

/**
 * A message to the moderator about a blocked ad. Extra "ad_slug"; started for result, and a
 * sent message returns RESULT_OK with "writeModerator". Sends POST /ads/{slug}/write-moderator (message).
 */
public class WriteToModeratorActivity extends RootActivity {
    private String ad_slug;
    private EditText body_txt;
    private CustomProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithBackButton(R.layout.content_write_to_moderator);
        setTitle(getResources().getString(R.string.write_to_moderator));

        Intent intent = getIntent();
        ad_slug = intent.getStringExtra("ad_slug");
        body_txt = findViewById(R.id.body_txt);
        progressDialog = new CustomProgressDialog(this, R.style.CustomProgressDialogTheme);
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

    public void submit() {
        String message = body_txt.getText().toString().trim();
        if (message.isEmpty()) {
            Utilities.showDialog(this, getResources().getString(R.string.message_cannot_be_empty));
            return;
        }
        RequestParams params = new RequestParams();
        params.put("message", message);
        progressDialog.show();
        ApiRestClient.post("/ads/" + ad_slug + "/write-moderator", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                progressDialog.hide();
                if (response != null && response.optString("outcome").equals("success")) {
                    Utilities.showToastMsg(WriteToModeratorActivity.this, getResources().getString(R.string.moderator_will_review_your_message));
                    finishSent();
                } else {
                    Utilities.showDialog(WriteToModeratorActivity.this, getResources().getString(R.string.error_occured_please_try_again));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                progressDialog.hide();
                Utilities.showDialog(WriteToModeratorActivity.this, getResources().getString(R.string.error_occured_please_try_again));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                progressDialog.hide();
                Utilities.showDialog(WriteToModeratorActivity.this, getResources().getString(R.string.error_occured_please_try_again));
            }
        });
    }

    protected void finishSent() {
        Intent intent = new Intent();
        intent.putExtra("writeModerator", true);
        setResult(RESULT_OK, intent);
        finish();
    }
}
