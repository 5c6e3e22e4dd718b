package com.selbevia.housekg.comments;

import android.content.Intent;
import android.os.Bundle;

import com.selbevia.housekg.R;
import com.selbevia.housekg.base.RootActivity;

/**
 * Writes a comment on an ad. Extras: int "ad_id", int "comment_id" (the parent for a reply, the
 * comment itself for a complaint), String "endpoint", int "comment_type" (1 new, 2 reply,
 * 3 complaint), String "pageTitle". Returns RESULT_OK when sent.
 */
public class CommentPostActivity extends RootActivity {
    private int ad_id, comment_id, comment_type;
    private String endpoint;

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
    }
}
