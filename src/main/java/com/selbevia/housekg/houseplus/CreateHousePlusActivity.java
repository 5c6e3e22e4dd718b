package com.selbevia.housekg.houseplus;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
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
import com.selbevia.housekg.helpers.CustomProgressDialog;
import com.selbevia.housekg.network.ApiRestClient;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateHousePlusActivity extends RootActivity implements SharedData.SelfInfoListener {

    private WebView webView;
    private ProgressDialog progressBar;
    private CustomProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithBackButton(R.layout.activity_price_stats);

        toolbar.setNavigationOnClickListener(v -> onBackPressed());
        setTitle(getResources().getString(R.string.house_plus));

        // Blocking spinner shown until the first page finishes; onActivityResult shows it again
        // while user info reloads after login.
        progressBar = ProgressDialog.show(this, "", getResources().getString(R.string.loading));
        // Separate dialog used only around the pay request.
        progressDialog = new CustomProgressDialog(this, R.style.CustomProgressDialogTheme);

        Intent intent = getIntent();
        // A missing extra becomes an empty string, so loadUrl can test isEmpty without a null
        // check.
        String feature = intent.hasExtra("feature") ? intent.getStringExtra("feature") : "";

        webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Matching uses contains, so the callback marker can sit anywhere in the URL;
                // callback links are never loaded in the view.
                if (url.contains("callback://housePlusPurchase")) {
                    doPay();

                } else if (url.contains("callback://authRequired")) {
                    Utilities.openLoginPageForResult(CreateHousePlusActivity.this, "");

                } else {
                    // Any other URL loads in this same WebView; returning true tells WebView the
                    // navigation was handled here.
                    view.loadUrl(url);
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Dismissal waits one second after a finished page; the isShowing check avoids
                // queuing it when the spinner is already closed.
                if (progressBar.isShowing()) {
                    new Handler(Looper.getMainLooper()).postDelayed(() -> progressBar.dismiss(), 1000);
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
            }
        });

        loadUrl(feature);
    }

    private void loadUrl(String feature) {
        try {
            String params = "";

            if (!SharedData.isLoggedIn) {
                params += "authRequired=1&";
            }

            if (app.isHousePlus()) {
                params += "extend=1&";

                // If the user object lacks "plus" or "end", the JSONException jumps to the catch
                // and no URL is loaded at all.
                JSONObject plus_obj = app.getUserObject().getJSONObject("plus");
                String end_time = plus_obj.getString("end");
                // An empty end date leaves only extend=1.
                if (!end_time.isEmpty()) {
                    params += "end=" + Utilities.parseToNameDate(end_time) + "&";
                }
            }

            if (!feature.isEmpty()) {
                params += "feature=" + feature + "&";
            }

            String daylight = Utilities.isNightMode() ? "?isDark=1&" : "?";
            // Only languages other than "ru" add a "/<language>" path segment.
            String language = !SharedData.language.equals("ru") ? "/" + SharedData.language : "";
            String url = "https://www.house.kg" + language + "/app/house-plus" + daylight + params;
            webView.loadUrl(url);

        } catch (JSONException e) {

        }
    }

    /**
     * Posts the House Plus pay request with source 1, plus an amount when the cached products map
     * has product 35. An analytics event is logged before the request is sent.
     */
    private void doPay() {

        try {
            JSONObject object = new JSONObject();
            object.put("source", 1);

            LinkedHashMap<String, JSONObject> products = app.getMapData("products");

            // Without product 35 in the cached map, the request goes out with no amount field.
            if (products.containsKey(String.valueOf(35))) {
                JSONObject product = products.get(String.valueOf(35));
                object.put("amount", product.getInt("amount"));
            }

            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "ad");
            params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Был осуществлен вызов кнопки Оплатить с диалогового окна "
                            + getResources().getString(R.string.house_plus));
            mFirebaseAnalytics.logEvent("product_paid", params);

            // The JSONObject success handler and both failure handlers close this dialog again.
            progressDialog.show();

            ApiRestClient.postJsonBody("/self/plus/pay", object, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        // Only an explicit "outcome" of "success" counts; any other object just
                        // closes the dialog with no message.
                        if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {

                            String pay_template = getResources().getString(R.string.thank_you_service_has_been_activated,
                                    getResources().getString(R.string.house_plus));
                            // Reloads user info in the background and sets the shared flag that
                            // user cabinet data needs refreshing.
                            app.getSelfInfo();

                            SharedData.refreshUserCabinet = true;

                            doReturn(pay_template);
                        }

                    } catch (JSONException e) {
                    }

                    progressDialog.dismiss();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                    try {
                        // An error body shows data.user_message when present, or else a generic
                        // message. Any other body, or a missing "outcome" or "data" key that
                        // throws, shows the try-again message.
                        if (response != null && response.getString("outcome").equals("error")) {
                            String error_msg = null;
                            JSONObject main_obj = response.getJSONObject("data");
                            if (main_obj != null && main_obj.has("user_message")) {
                                error_msg = main_obj.getString("user_message");
                            } else {
                                error_msg = getResources().getString(R.string.error_message);
                            }
                            Utilities.showDialog(CreateHousePlusActivity.this, error_msg);
                        } else {
                            Utilities.showDialog(CreateHousePlusActivity.this, getResources().getString(R.string.error_message_try_again));
                        }
                    } catch (JSONException e) {
                        Utilities.showDialog(CreateHousePlusActivity.this, getResources().getString(R.string.error_message_try_again));
                    }

                    progressDialog.hide();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                    Utilities.showDialog(CreateHousePlusActivity.this, getResources().getString(R.string.error_message_try_again));
                    progressDialog.hide();
                }
            });

        } catch (JSONException e) {
        }
    }

    /**
     * Shows a non-cancelable message whose OK button returns RESULT_OK with product_id 35 and
     * finishes. The try keeps a failing show, such as one after the activity window is gone, from
     * crashing.
     */
    private void doReturn(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton("OK", (dialog, id) -> {
                    Intent intent = new Intent();
                    intent.putExtra("product_id", 35);
                    setResult(RESULT_OK, intent);
                    finish();
                });

        AlertDialog alert = builder.create();
        try {
            alert.show();
        } catch (Exception e) {
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any request with a RESULT_OK result triggers the reload. The listener is registered
        // before getSelfInfo so that onSelfInfoLoaded gets the fresh user data.
        if (resultCode == RESULT_OK) {
            progressBar.show();

            app.onSelfInfoLoaded = this;
            app.getSelfInfo();
        }
    }

    @Override
    public void onSelfInfoLoaded(JSONObject user_obj) {
        // Rebuilds the URL with the refreshed login and House Plus state; onPageFinished then
        // closes the spinner shown in onActivityResult.
        loadUrl(getIntent().hasExtra("feature") ? getIntent().getStringExtra("feature") : "");
    }

    @Override
    public void onBackPressed() {
        // Back always reports RESULT_OK with product_id 35, whether or not a purchase happened.
        Intent intent = new Intent();
        intent.putExtra("product_id", 35);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onSelfProfileImageLoaded(Bitmap photo) {
    }
}
