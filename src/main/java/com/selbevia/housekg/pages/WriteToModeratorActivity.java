package com.selbevia.housekg.pages;

import android.content.Intent;
import android.os.Bundle;

import com.selbevia.housekg.R;
import com.selbevia.housekg.base.RootActivity;

/**
 * A message to the moderator about a blocked ad. Extra "ad_slug"; started for result, and a
 * sent message returns RESULT_OK with "writeModerator".
 */
public class WriteToModeratorActivity extends RootActivity {
    private String ad_slug;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithBackButton(R.layout.content_write_to_moderator);
        setTitle(getResources().getString(R.string.write_to_moderator));

        Intent intent = getIntent();
        ad_slug = intent.getStringExtra("ad_slug");
    }

    protected void finishSent() {
        Intent intent = new Intent();
        intent.putExtra("writeModerator", true);
        setResult(RESULT_OK, intent);
        finish();
    }
}
