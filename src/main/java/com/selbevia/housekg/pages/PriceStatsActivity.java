/*
 * Shows the price statistics web page for one ad, named by the "slug" intent extra, inside a
 * WebView. The setup, loading dialog, error handling and House Plus refresh flow match
 * PriceAnalyticsActivity. Here links that are neither "yandex" nor the offerHousePlus callback
 * load in the same WebView. loadUrl builds the address from the slug, the language and the plus
 * and night-mode flags.
 */
package com.selbevia.housekg.pages;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.RequiresApi;

import com.selbevia.housekg.R;
import com.selbevia.housekg.base.RootActivity;
import com.selbevia.housekg.common.SharedData;
import com.selbevia.housekg.common.Utilities;
import com.selbevia.housekg.houseplus.CreateHousePlusActivity;

import org.json.JSONObject;

public class PriceStatsActivity extends RootActivity implements SharedData.SelfInfoListener {
    private String ad_slug;
    private ProgressDialog progressBar;
    private WebView webView;
    private boolean isPageError;

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithBackButton(R.layout.activity_price_stats);
        setTitle(this.getResources().getString(R.string.price_analysis));

        if (!SharedData.isLoggedIn) {

            Utilities.openLoginPage(this);
            finish();
        }

        // The slug is empty unless the intent carries it; the URL then ends in
        // "/statistics/m2/?app=1".
        this.ad_slug = "";

        Intent intent = getIntent();
        if (intent.hasExtra("slug")) {
            this.ad_slug = intent.getStringExtra("slug");
        }

        this.progressBar = ProgressDialog.show(this, "", getResources().getString(R.string.loading));

        this.webView = findViewById(R.id.webView);
        this.webView.setBackgroundColor(getResources().getColor(R.color.white));

        this.isPageError = false;

        this.webView.getSettings().setJavaScriptEnabled(true);

        this.webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.contains("yandex")) {

                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(i);

                } else if (url.contains("callback://offerHousePlus")) {

                    Intent i = new Intent(PriceStatsActivity.this, CreateHousePlusActivity.class);
                    // The feature value differs from the district page's "price_analytics".
                    // Request code 1 is ignored by onActivityResult, which checks only RESULT_OK.
                    i.putExtra("feature", "price_statistics");
                    startActivityForResult(i, 1);

                } else {
                    // Ordinary links load in place. Returning true below means this WebView loads
                    // them itself instead of the default handling.
                    view.loadUrl(url);
                }
                return true;
            }

            public void onPageFinished (WebView view, String url) {
                if (progressBar.isShowing()) {
                    new Handler(Looper.getMainLooper()).postDelayed(() -> progressBar.dismiss(), 1000);
                }
                // isPageError is set only by onReceivedError for a host lookup failure (-2); in
                // that case the page is hidden and a no-internet dialog is shown.
                if (isPageError) {
                    webView.setVisibility(View.GONE);
                    Utilities.showDialog(PriceStatsActivity.this, getResources().getString(R.string.no_internet));
                }
            }

            @RequiresApi(23)
            @Override
            public void onReceivedError(WebView webView, WebResourceRequest request,
                                        WebResourceError error) {
                super.onReceivedError(webView, request, error);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (error.getErrorCode() == -2) {
                        isPageError = true;
                    }
                }

            }

            public void onLoadResource (WebView view, String url) {

            }

        });

        loadUrl();
    }

    private void loadUrl(){

        String app_view_param = "?app=1";
        String plusParam = app_view_param + (app.isHousePlus() ? "&plus=1" : "");
        String themeParam = plusParam + (Utilities.isNightMode() ? "&isDark=1" : "");
        String locale = SharedData.language.equals("ru") ? "" : "/" + SharedData.language;

        this.webView.loadUrl("https://www.house.kg" + locale + "/statistics/m2/" + ad_slug + themeParam);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // After CreateHousePlusActivity returns RESULT_OK, the user info is fetched again and
        // onSelfInfoLoaded reloads the statistics page.
        if (resultCode == RESULT_OK) {
            this.progressBar.show();
            app.onSelfInfoLoaded = this;
            app.getSelfInfo();
        }
    }

    @Override
    public void onSelfProfileImageLoaded(Bitmap bitmap) {


    }

    @Override
    public void onSelfInfoLoaded(JSONObject userObj) {

        loadUrl();
    }

    @Override
    protected void onDestroy() {
        // The dialog is closed before the activity is destroyed, so it does not outlive it.
        if (progressBar != null && progressBar.isShowing())
            progressBar.dismiss();
        super.onDestroy();
    }
}
