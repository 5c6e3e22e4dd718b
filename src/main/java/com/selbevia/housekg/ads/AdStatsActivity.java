/*
 * Shows an ad's statistics as a web page inside this screen. onCreate reads the ad's slug from the
 * launching intent and puts up a modal loading dialog. It then loads a URL built from the current
 * language, the slug and the night-mode flag into a WebView. The WebView client keeps every
 * navigation inside the view and closes the dialog one second after a page finishes loading.
 */
package com.selbevia.housekg.ads;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selbevia.housekg.R;
import com.selbevia.housekg.base.RootActivity;
import com.selbevia.housekg.common.SharedData;
import com.selbevia.housekg.common.Utilities;

public class AdStatsActivity extends RootActivity {

    /**
     * Assigned in onCreate before the WebView client is attached, because that client's
     * onPageFinished callback reads this field.
     */
    private ProgressDialog progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithBackButton(R.layout.activity_price_stats);
        setTitle(getResources().getString(R.string.stats));

        Intent intent = getIntent();
        // Starts as an empty string when the intent has no "slug" extra, so the URL still builds,
        // ending in "/details/?app_view_stat=1".
        String slug = "";
        if (intent.hasExtra("slug")) {
            slug = intent.getStringExtra("slug");
        }

        progressBar = ProgressDialog.show(AdStatsActivity.this, "", getResources().getString(R.string.loading));

        final WebView webView = findViewById(R.id.webView);
        webView.setBackgroundColor(getResources().getColor(R.color.white));

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the URL in this same view and returning true keeps links inside the
                // WebView instead of handing them to another app.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The dismissal is scheduled only while the dialog is still up, and it runs 1000
                // ms later on the main thread.
                if (progressBar.isShowing()) {
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        public void run() {
                            progressBar.dismiss();
                        }
                    }, 1000);
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }

            public void onLoadResource(final WebView view, String url) {}
        });

        // The separator is "&" because the URL already carries "?app_view_stat=1".
        String darkModeParm = Utilities.isNightMode() ? "&isDark=1" : "";

        // With language "ru" no path prefix is added, giving "/details/abc?app_view_stat=1"; with
        // "en" in night mode the path is "/en/details/abc?app_view_stat=1&isDark=1".
        webView.loadUrl("https://www.house.kg" + (SharedData.language.equals("ru") ? "" : "/" + SharedData.language) + "/details/" + slug + "?app_view_stat=1" + darkModeParm);
    }
}
