package com.selbevia.housekg.reviews;

import android.content.Intent;
import android.os.Bundle;

import com.selbevia.housekg.R;
import com.selbevia.housekg.base.RootActivity;

/**
 * Writes a review, or the owner's reply to a review. Extras: int "entity_id", int
 * "entity_type_id", optional int "review_id" (a reply to that review). Returns RESULT_OK when sent.
 */
public class ReviewsAddActivity extends RootActivity {
    private int entity_id, entity_type_id, review_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithBackButton(R.layout.content_review_post);

        Intent intent = getIntent();
        entity_id = intent.getIntExtra("entity_id", 0);
        entity_type_id = intent.getIntExtra("entity_type_id", 0);
        review_id = intent.getIntExtra("review_id", 0);

        if (review_id > 0)
            setTitle(getResources().getString(R.string.review_reply_title));
        else
            setTitle(getResources().getString(R.string.leave_review));
    }
}
