/*
 * Shows one magazine article in a JavaScript-enabled WebView, using the "title" extra as the
 * screen title and building the page address from the "type" and "slug" extras, the app language
 * and night mode.
 */
package com.selbevia.housekg.pages;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selbevia.housekg.R;
import com.selbevia.housekg.base.RootActivity;
import com.selbevia.housekg.common.SharedData;
import com.selbevia.housekg.common.Utilities;

public class MagazineArticleActivity extends RootActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle bundle = getIntent().getExtras();

        super.onCreate(savedInstanceState);
        setContentViewWithBackButton(R.layout.content_webview);
        setTitle(bundle.getString("title"));

        WebView webview = findViewById(R.id.webview);
        webview.setWebViewClient(new WebViewClient());
        webview.getSettings().setJavaScriptEnabled(true);

        // This replaces the plain client set just above, so only this one handles the page.
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // let us open all links contained in web-view into favorite browser
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // Links followed inside the page open in an outside browser, if one takes them, and
                // returning true keeps the WebView on the article. The first loadUrl does not pass
                // through here.
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException ignored) {
                }
                return true;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Defers to the default handling only; load errors get no reaction of their own.
                super.onReceivedError(view, request, error);
            }

        });

        if (bundle != null) {
            String isDark = Utilities.isNightMode() ? "&isDark=1" : "";
            // Russian adds no language segment, while any other language adds "/" and its code, so
            // "en" gives ".../en/magazine/<type>/<slug>?app_view=1", with "&isDark=1" appended in
            // night mode.
            webview.loadUrl("https://www.listings.example" + (SharedData.language.equals("ru") ? "" : "/" + SharedData.language) + "/magazine/" + bundle.getString("type") + "/" + bundle.getString("slug") + "?app_view=1" + isDark);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
