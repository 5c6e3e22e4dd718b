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
import com.selbevia.housekg.ads.AdsResultListActivity;
import com.selbevia.housekg.base.RootActivity;
import com.selbevia.housekg.common.SharedData;
import com.selbevia.housekg.common.Utilities;
import com.selbevia.housekg.houseplus.CreateHousePlusActivity;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PriceAnalyticsActivity extends RootActivity implements SharedData.SelfInfoListener {
    private ProgressDialog progressBar;
    private WebView webView;
    /**
     * Set by onReceivedError when the host lookup fails, and read in onPageFinished to swap the
     * page for a no-internet dialog.
     */
    private boolean isPageError;

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithBackButton(R.layout.activity_price_stats);
        setTitle(getResources().getString(R.string.districts_bishkek));

        // A user who is not logged in is sent to the login screen and this activity is asked to
        // finish.
        if (!SharedData.isLoggedIn) {

            Utilities.openLoginPage(this);
            finish();
        }

        // Shown before the first load and closed by onPageFinished or onDestroy; onActivityResult
        // shows it again before a reload.
        this.progressBar = ProgressDialog.show(this, "", getResources().getString(R.string.loading));

        this.webView = findViewById(R.id.webView);
        this.webView.setBackgroundColor(getResources().getColor(R.color.white));

        this.isPageError = false;

        this.webView.getSettings().setJavaScriptEnabled(true);

        this.webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Each branch below ends by returning true, so the WebView itself never follows a
                // tapped link; this activity decides what opens.
                if (url.contains("yandex")) {

                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(i);

                } else if (url.contains("callback://offerHousePlus")) {

                    Intent i = new Intent(PriceAnalyticsActivity.this, CreateHousePlusActivity.class);
                    i.putExtra("feature", "price_analytics");
                    // onActivityResult ignores request code 1 and acts only on RESULT_OK.
                    startActivityForResult(i, 1);

                } else {
                    // Turn the page's query parameters into a search filter for the ads list
                    Uri uri = Uri.parse(url);
                    // Example: "?rooms=1,2&category_id=3&price_type=1&app_view=1" becomes
                    // {"rooms":{"operator":"in","value":[1,2]},"category":{"operator":"=","value":"3"}}.
                    JSONObject filter = new JSONObject();

                    try {

                        for (String key : uri.getQueryParameterNames()) {
                            // app_view is the flag loadUrl adds to the page address, so it is not
                            // a search field.
                            if (key == null || key.equals("app_view")) {
                                continue;
                            }

                            String value = uri.getQueryParameter(key);

                            if (value == null) {
                                continue;
                            }

                            // These two keys are page settings and are left out of the filter.
                            if (Arrays.asList("from_dist", "price_type").contains(key)) {
                                continue;
                            }

                            JSONObject obj = new JSONObject();
                            // These keys hold comma-separated integer lists and use the "in"
                            // operator; child_district is renamed to micro_district before it is
                            // stored.
                            if (Arrays.asList("rooms", "serie", "district", "child_district").contains(key)) {
                                if (key.equals("child_district")) {
                                    key = "micro_district";
                                }

                                String[] stringsArr = value.split(",");
                                JSONArray intArr = new JSONArray();
                                for (int i = 0; i < stringsArr.length; i++) {
                                    // A non-numeric entry such as "1,a" or an empty piece throws
                                    // NumberFormatException; the catch below takes it and no list
                                    // is opened.
                                    intArr.put(Integer.parseInt(stringsArr[i]));
                                }

                                obj.put("operator", "in");
                                obj.put("value", intArr);
                            } else {
                                obj.put("operator", "=");
                                obj.put("value", value);
                            }

                            // category_id is renamed only after its operator object is built, so
                            // it keeps the "=" form with a string value.
                            if (key.equals("category_id")) {
                                key = "category";
                            }

                            filter.put(key, obj);

                        }

                        Intent i = new Intent(PriceAnalyticsActivity.this, AdsResultListActivity.class);
                        // filterQueryStr carries the filter as a JSON string; the two flags travel
                        // with it to AdsResultListActivity.
                        i.putExtra("data", true);
                        i.putExtra("isSkipSearchSave", true);
                        i.putExtra("filterQueryStr", filter.toString());
                        startActivity(i);

                    } catch (JSONException | NumberFormatException e) {

                    }
                }

                return true;
            }

            public void onPageFinished (WebView view, String url) {
                if (progressBar.isShowing()) {
                    // The dismiss waits one second; while the dialog is still showing, each
                    // finished page posts another dismiss.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> progressBar.dismiss(), 1000);
                }
                // On a failed host lookup the WebView is hidden and a no-internet dialog is shown
                // in its place.
                if (isPageError) {
                    webView.setVisibility(View.GONE);
                    Utilities.showDialog(PriceAnalyticsActivity.this, getResources().getString(R.string.no_internet));
                }
            }

            @RequiresApi(23)
            @Override
            public void onReceivedError(WebView webView, WebResourceRequest request,
                                        WebResourceError error) {
                super.onReceivedError(webView, request, error);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // -2 is WebViewClient.ERROR_HOST_LOOKUP; other error codes leave the page
                    // visible. The runtime check repeats the API 23 limit of the annotation.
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

        String app_view_param = "&app_view=1";
        String plusParam = app_view_param + (app.isHousePlus() ? "&plus=1" : "");
        String themeParam = plusParam + (Utilities.isNightMode() ? "&isDark=1" : "");
        String locale = SharedData.language.equals("ru") ? "" : "/" + SharedData.language;

        this.webView.loadUrl("https://www.house.kg" + locale + "/rajony-bishkeka?price_type=1&date_range=2&type_id=1" + themeParam);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Registering as listener before getSelfInfo makes onSelfInfoLoaded run when the refreshed
        // info arrives.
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

        // Rebuilds the URL, so the plus and theme flags are read again after the user info is
        // refreshed.
        loadUrl();
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed here, so it does not outlive the activity when it closes
        // mid-load.
        if (progressBar != null && progressBar.isShowing())
            progressBar.dismiss();
        super.onDestroy();
    }
}
