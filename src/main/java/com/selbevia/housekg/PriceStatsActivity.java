/*
 * Shows a price statistics page from house.kg in a WebView. The page path is taken from the
 * optional "slug" intent extra, and the URL also carries the app language and night mode. Links
 * containing "yandex" open in an external viewer, and all other links load inside the same
 * WebView. A progress dialog covers loading and closes one second after a page finishes.
 */
package com.selbevia.housekg;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selbevia.housekg.common.SharedData;
import com.selbevia.housekg.common.Utilities;

public class PriceStatsActivity extends RootActivity {

    private ProgressDialog progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentViewWithBackButton(R.layout.activity_price_stats);
        setTitle(getResources().getString(R.string.price_analysis));

        Intent intent = getIntent();
        // Without a "slug" extra the URL becomes "/statistics/?app=1", which is the bare
        // statistics path.
        String slug = "";
        if (intent.hasExtra("slug"))
            slug = intent.getStringExtra("slug");

        progressBar = ProgressDialog.show(this, "", getResources().getString(R.string.loading));

        WebView wv = (WebView) findViewById(R.id.webView);
        wv.setBackgroundColor(getResources().getColor(R.color.white));

        wv.getSettings().setJavaScriptEnabled(true);

        wv.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Links that match leave the app; everything else is reloaded in this WebView.
                // Returning true stops the default handling, so each link is loaded only once.
                if (url.contains("yandex"))
                {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(browserIntent);
                } else
                    view.loadUrl(url);

                return true;
            }

            @Override
            public void onPageFinished(WebView view, String destinationUrl) {

                // Checked so that a later page finish does not post a dismiss for a dialog that is
                // already closed.
                if (progressBar.isShowing()) {
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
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

            @Override
            public void onLoadResource(final WebView view, String url) {}
        });

        String app_view_is_dark = "";
        if (Utilities.isNightMode())
            app_view_is_dark += "&isDark=1";
        String url = "https://www.house.kg";
        // Russian is served without a path prefix; any other language inserts "/<language>".
        if (!SharedData.language.equals("ru"))
            url += "/" + SharedData.language;
        url += "/statistics/" + slug + "?app=1" + app_view_is_dark;
        wv.loadUrl(url);
    }
}
