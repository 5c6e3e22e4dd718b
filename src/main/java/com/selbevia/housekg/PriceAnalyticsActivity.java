/*
 * Shows a district price page from house.kg in a WebView and turns taps inside it into a native ad
 * search. The starting URL is built from the app language and night mode. shouldOverrideUrlLoading
 * catches every navigation: links containing "yandex" go to an external viewer, and any other URL
 * has its query parameters converted into a filter JSON that is handed to AdsResultListActivity.
 * The WebView itself never navigates away from the first page. A progress dialog covers the
 * initial load.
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

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PriceAnalyticsActivity extends RootActivity {

    private ProgressDialog progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentViewWithBackButton(R.layout.activity_price_stats);
        setTitle(getResources().getString(R.string.districts_bishkek));

        progressBar = ProgressDialog.show(this, "", getResources().getString(R.string.loading));

        WebView wv = (WebView) findViewById(R.id.webView);
        wv.setBackgroundColor(getResources().getColor(R.color.white));

        wv.getSettings().setJavaScriptEnabled(true);

        wv.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Returning true at the end means the WebView never follows any link itself; every
                // URL ends in one of these two branches.
                if (url.contains("yandex"))
                {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(browserIntent);
                } else {
                    Uri uri = Uri.parse(url);
                    JSONObject fitlerDataObj = new JSONObject();
                    try {
                        // Example: ?rooms=1,2&category_id=3&price_type=1 becomes
                        // {"rooms":{"operator":"in","value":[1,2]},"category":{"operator":"=","value":"3"}}.
                        // Parameters with no value are skipped.
                        Set<String> sParameterNames = uri.getQueryParameterNames();
                        for (String key: sParameterNames) {
                            if (key == null)
                                continue;

                            String value = uri.getQueryParameter(key);
                            if (value == null)
                                continue;

                            // These page-only parameters are not passed on to the ad search.
                            List<String> excluded = Arrays.asList(new String[]{"from_dist", "price_type"});
                            if (excluded.contains(key)) continue;

                            JSONObject attribute = new JSONObject();
                            List<String> lst = Arrays.asList(new String[]{"rooms", "serie", "district", "child_district"});
                            // List-type keys take comma-separated integers and use the "in"
                            // operator. child_district is renamed to micro_district before it is
                            // stored.
                            if (lst.contains(key)){
                                if (key.equals("child_district")) key = "micro_district";
                                String [] resArr = value.split(",");
                                JSONArray toArr = new JSONArray();
                                for (int i = 0; i < resArr.length; i++)
                                    toArr.put(Integer.parseInt(resArr[i]));

                                attribute.put("operator", "in");
                                attribute.put("value", toArr);
                            } else {
                                attribute.put("operator", "=");
                                attribute.put("value", value);
                            }

                            // The rename happens after the operator is chosen, so category_id is
                            // still treated as a single "=" value.
                            if (key.equals("category_id")) key = "category";
                            fitlerDataObj.put(key, attribute);
                        }

                        Intent intent = new Intent(PriceAnalyticsActivity.this, AdsResultListActivity.class);
                        intent.putExtra("data", true);
                        intent.putExtra("isSavedSearchResults", true);
                        // The filter is passed as a query-string fragment prefixed with
                        // "&filter=", together with the two boolean extras.
                        intent.putExtra("filterQueryStr", "&filter=" + fitlerDataObj.toString());
                        startActivity(intent);

                    } catch (JSONException e) {}
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String destinationUrl) {

                // The dialog is dismissed one second after a page finishes, and only if it is
                // still showing.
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
        if (Utilities.isNightMode()) app_view_is_dark += "&isDark=1";

        // Russian is served without a path prefix; any other language inserts "/<language>" before
        // the page path.
        String url = "https://www.house.kg";
        if (!SharedData.language.equals("ru"))
            url += "/" + SharedData.language;
        url += "/rajony-bishkeka?price_type=1&date_range=0&type_id=1&app_view=1" + app_view_is_dark;
        wv.loadUrl(url);
    }
}
