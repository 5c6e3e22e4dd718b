/*
 * Fills an about screen with text fetched from the server, the installed version name, and two
 * buttons that open other apps by package name. The text request is asynchronous, so the version
 * and buttons are set up while it runs. The response callback later writes into desc_txt, which
 * must be looked up before the request starts. A JSON object whose outcome is "success" fills the
 * text. A JSON array body or any failure shows an error dialog. Any other object leaves the text
 * unchanged.
 */
package com.selbevia.housekg.pages;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.selbevia.housekg.R;
import com.selbevia.housekg.base.RootActivity;
import com.selbevia.housekg.network.ApiRestClient;
import com.selbevia.housekg.common.Utilities;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AboutView extends RootActivity {

    /**
     * Kept as a field so the asynchronous response handler can write into it after onCreate
     * returns.
     */
    private TextView desc_txt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentViewWithBackButton(R.layout.content_about_view);
        setTitle(getResources().getString(R.string.about_app));

        desc_txt = findViewById(R.id.desc_txt);

        // Request parameters are null. The handler picks which onSuccess overload runs from
        // whether the body parses as a JSON object or as an array.
        ApiRestClient.getRaw("/public/data/about", null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
                try {
                    // Any other outcome, or a missing "outcome" or "data" key, leaves the text as
                    // laid out, with no dialog.
                    if (json.getString("outcome").equals("success")) {
                        // Html.fromHtml turns the markup into styled spans. Calling toString on
                        // the next lines keeps only the plain text, so tags are dropped and no
                        // formatting is shown.
                        Spanned htmlContent = Html.fromHtml(json.getString("data"));
                        // The scrolling movement method lets long text scroll inside the TextView
                        // itself.
                        desc_txt.setMovementMethod(new ScrollingMovementMethod());
                        desc_txt.setText(htmlContent.toString());
                    }
                } catch (JSONException e) {
                }

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray array) {
                Utilities.showDialog(AboutView.this, getResources()
                        .getString(R.string.error_about_app));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject json) {
                Utilities.showDialog(AboutView.this, getResources()
                        .getString(R.string.error_about_app));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Utilities.showDialog(AboutView.this, getResources()
                        .getString(R.string.error_about_app));
            }
        });

        try {
            // Looks up this app's own package with no extra flags; only versionName is used and
            // shown as text.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            TextView build_version_txt = findViewById(R.id.build_version_txt);
            build_version_txt.setText(version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        ImageButton goMashina_btn = findViewById(R.id.goMashina_btn);
        goMashina_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The package name is passed to Utilities.openApp.
                Utilities.openApp(AboutView.this, "com.selbevia.mashinakg");
            }
        });

        ImageButton goBazar_btn = findViewById(R.id.goBazar_btn);
        goBazar_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utilities.openApp(AboutView.this, "com.selbevia.bazarkg");
            }
        });
    }
}
