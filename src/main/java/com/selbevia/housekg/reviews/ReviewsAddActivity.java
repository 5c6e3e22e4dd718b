package com.selbevia.housekg.reviews;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.selbevia.housekg.R;
import com.selbevia.housekg.base.RootActivity;
import com.selbevia.housekg.common.Utilities;
import com.selbevia.housekg.network.ApiRestClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cz.msebera.android.httpclient.Header;

/**
 * Writes a review, or the owner's reply to a review. Extras: int "entity_id", int
 * "entity_type_id", optional int "review_id" (a reply to that review). Returns RESULT_OK when sent.
 * A review needs a rating and a text of at least MIN_REVIEW_LENGTH characters; the user's own
 * review of the entity, if he has one (the top-level "my_review" of GET /reviews), is loaded and
 * edited instead of a new one. POST /reviews, PATCH /reviews/{id}, POST /reviews/{id}/reply.
 */
public class ReviewsAddActivity extends RootActivity {
    private static final int MIN_REVIEW_LENGTH = 10;

    private int entity_id, entity_type_id, review_id;
    // The id of the user's own review when it is being edited, else 0.
    private int myReviewId = 0;
    private RatingBar rating_select_small;
    private EditText review_txt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithBackButton(R.layout.content_review_post);

        Intent intent = getIntent();
        entity_id = intent.getIntExtra("entity_id", 0);
        entity_type_id = intent.getIntExtra("entity_type_id", 0);
        review_id = intent.getIntExtra("review_id", 0);

        rating_select_small = findViewById(R.id.rating_select_small);
        review_txt = findViewById(R.id.review_txt);
        TextView title_txt = findViewById(R.id.title_txt);

        if (review_id > 0) {
            // A reply has no rating.
            setTitle(getResources().getString(R.string.review_reply_title));
            findViewById(R.id.rating_lt).setVisibility(View.GONE);
            title_txt.setText(getResources().getString(R.string.review_reply_txt));
        } else {
            setTitle(getResources().getString(R.string.leave_review));
            title_txt.setText(getResources().getString(R.string.your_review));
            review_txt.setHint(getResources().getString(R.string.please_fill_your_review));
            loadMyReview();
        }
    }

    private void loadMyReview() {
        ApiRestClient.get("/reviews/" + entity_type_id + "/" + entity_id + "?limit=0&offset=0", null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response != null && response.has("outcome") && response.getString("outcome").equals("success")
                            && response.has("my_review") && !response.isNull("my_review")) {
                        JSONObject myReview = response.getJSONObject("my_review");
                        myReviewId = myReview.getInt("id");
                        setTitle(getResources().getString(R.string.review_edit_title));
                        rating_select_small.setRating(Math.round(Float.parseFloat(myReview.getString("rating"))));
                        review_txt.setText(myReview.getString("body"));
                    }
                } catch (JSONException ignored) {
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_review, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_item_submit) {
            submit();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void submit() {
        String body = review_txt.getText().toString().trim();
        JSONObject params = new JSONObject();
        try {
            params.put("body", body);
            params.put("source", 1);

            if (review_id > 0) {
                if (body.isEmpty()) {
                    Utilities.showDialog(this, getResources().getString(R.string.reply_cannot_be_empty));
                    return;
                }
                ApiRestClient.postJsonBody("/reviews/" + review_id + "/reply", params,
                        handler(R.string.review_reply_sent, R.string.review_reply_unable_sent));
                return;
            }

            int rating = Math.round(rating_select_small.getRating());
            if (rating == 0) {
                Utilities.showDialog(this, getResources().getString(R.string.rating_select_small));
                return;
            }
            if (body.isEmpty()) {
                Utilities.showDialog(this, getResources().getString(R.string.please_fill_your_review));
                return;
            }
            if (body.length() < MIN_REVIEW_LENGTH) {
                Utilities.showDialog(this, getResources().getString(R.string.write_your_review_limit));
                return;
            }
            params.put("rating", rating);
            params.put("entity_id", entity_id);
            params.put("entity_type_id", entity_type_id);
        } catch (JSONException e) {
            return;
        }

        if (myReviewId > 0) {
            ApiRestClient.patchJsonBody(this, "/reviews/" + myReviewId, params, handler(R.string.review_edited, R.string.review_unable_sent));
        } else {
            ApiRestClient.postJsonBody("/reviews", params, handler(R.string.review_sent, R.string.review_unable_sent));
        }
    }

    /**
     * Success shows sentMsg and returns RESULT_OK; an error shows the server's user_message, else
     * failedMsg, and keeps the screen open.
     */
    private JsonHttpResponseHandler handler(final int sentMsg, final int failedMsg) {
        return new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                        Utilities.hideKeyboard(ReviewsAddActivity.this);
                        Utilities.showToastMsg(ReviewsAddActivity.this, getResources().getString(sentMsg));
                        setResult(RESULT_OK);
                        finish();
                        return;
                    }
                } catch (JSONException ignored) {
                }
                Utilities.showDialog(ReviewsAddActivity.this, getResources().getString(failedMsg));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                Utilities.showDialog(ReviewsAddActivity.this, getResources().getString(failedMsg));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                String msg = getResources().getString(failedMsg);
                if (errorResponse != null && errorResponse.optJSONObject("data") != null
                        && errorResponse.optJSONObject("data").has("user_message")) {
                    msg = errorResponse.optJSONObject("data").optString("user_message");
                }
                Utilities.showDialog(ReviewsAddActivity.this, msg);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Utilities.showDialog(ReviewsAddActivity.this, getResources().getString(failedMsg));
            }
        };
    }
}
