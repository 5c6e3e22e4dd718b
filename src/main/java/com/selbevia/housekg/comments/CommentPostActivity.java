package com.selbevia.housekg.comments;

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

import org.json.JSONException;
import org.json.JSONObject;

import cz.msebera.android.httpclient.Header;

/**
 * Writes a comment on an ad. Extras: int "ad_id", int "comment_id" (the parent for a reply, the
 * comment itself for a complaint), String "endpoint", int "comment_type" (1 new, 2 reply,
 * 3 complaint), String "pageTitle". Returns RESULT_OK when sent.
 * New comment and reply: POST /{endpoint}/{ad_id}/comments (body[, parent_id]); complaint:
 * POST /{endpoint}/{ad_id}/comments/{comment_id}/complain (complaint, source=1).
 */
public class CommentPostActivity extends RootActivity {
    private int ad_id, comment_id, comment_type;
    private String endpoint;
    private EditText body_txt;
    private CustomProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithBackButton(R.layout.content_comment_post);

        Intent intent = getIntent();
        ad_id = intent.getIntExtra("ad_id", 0);
        comment_id = intent.getIntExtra("comment_id", 0);
        comment_type = intent.getIntExtra("comment_type", 1);
        endpoint = intent.hasExtra("endpoint") ? intent.getStringExtra("endpoint") : "ads";

        if (intent.hasExtra("pageTitle"))
            setTitle(intent.getStringExtra("pageTitle"));
        else
            setTitle(getResources().getString(R.string.add_comment));

        progressDialog = new CustomProgressDialog(this, R.style.CustomProgressDialogTheme);
        body_txt = findViewById(R.id.body_txt);
        if (comment_type == 1) body_txt.setHint(getResources().getString(R.string.comment_add_instruction));
        else if (comment_type == 3) body_txt.setHint(getResources().getString(R.string.write_what_was_wrong_in_ad));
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
        String text = body_txt.getText().toString().trim();
        if (text.isEmpty()) {
            int empty = comment_type == 2 ? R.string.reply_cannot_be_empty
                    : comment_type == 3 ? R.string.complain_cannot_be_empty : R.string.message_cannot_be_empty;
            Utilities.showDialog(this, getResources().getString(empty));
            return;
        }
        RequestParams params = new RequestParams();
        String url;
        if (comment_type == 3) {
            params.put("complaint", text);
            params.put("source", 1);
            url = "/" + endpoint + "/" + ad_id + "/comments/" + comment_id + "/complain";
        } else {
            params.put("body", text);
            if (comment_type == 2) params.put("parent_id", comment_id);
            url = "/" + endpoint + "/" + ad_id + "/comments";
        }
        progressDialog.show();
        ApiRestClient.post(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                progressDialog.dismiss();
                try {
                    if (response != null && response.getString("outcome").equals("success")) {
                        Utilities.showToastMsg(CommentPostActivity.this, getResources().getString(comment_type == 3
                                ? R.string.thank_you_for_review_moderator_will_check : R.string.comment_sent));
                        Utilities.hideKeyboard(CommentPostActivity.this);
                        setResult(RESULT_OK, new Intent().putExtra("comment_type", comment_type));
                        finish();
                        return;
                    }
                } catch (JSONException ignored) {
                }
                failed(response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                progressDialog.hide();
                failed(errorResponse);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                progressDialog.hide();
                failed(null);
            }
        });
    }

    private void failed(JSONObject response) {
        String message = getResources().getString(comment_type == 3 ? R.string.error_complain : R.string.comment_unable_sent);
        if (response != null && response.optJSONObject("data") != null && response.optJSONObject("data").has("user_message")) {
            message = response.optJSONObject("data").optString("user_message");
        }
        Utilities.showDialog(this, message);
    }
}
