/*
 * Shows a back-button screen whose title and description come from the optional "title" and
 * "description" intent extras.
 */
package com.selbevia.housekg.company;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;

import com.selbevia.housekg.R;
import com.selbevia.housekg.base.RootActivity;

public class CompanyAboutActivity extends RootActivity {
    @Override
    protected void onCreate
            (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithBackButton(R.layout.content_company_info);
        TextView descTxt = findViewById(R.id.desc_txt);
        Intent intent = getIntent();
        if (intent.hasExtra("title"))
            setTitle(intent.getStringExtra("title"));
        if (intent.hasExtra("description")) {
            String description = intent.getStringExtra("description");
            // Scrolling movement lets long text scroll inside the TextView; without the extra the
            // text is left as the layout sets it.
            descTxt.setMovementMethod(new ScrollingMovementMethod());
            descTxt.setText(description);
        }
    }
}
