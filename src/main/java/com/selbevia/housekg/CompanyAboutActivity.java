/*
 * Shows a company's title and description passed in the launching intent, behind a back button.
 * Both extras are optional: without a title the default one stays, and without a description the
 * view keeps its layout text. The description scrolls inside its own TextView.
 */
package com.selbevia.housekg;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;

public class CompanyAboutActivity extends RootActivity {

    private TextView desc_txt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithBackButton(R.layout.content_company_info);
        desc_txt = (TextView) findViewById(R.id.desc_txt);
        Intent intent = getIntent();
        if(intent.hasExtra("title")){
            String title = intent.getStringExtra("title");
            setTitle(title);
        }
        if(intent.hasExtra("description")){
            String description = intent.getStringExtra("description");
            desc_txt.setMovementMethod(new ScrollingMovementMethod());
            desc_txt.setText(description);
        }
    }

}
