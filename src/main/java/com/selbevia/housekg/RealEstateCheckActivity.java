package com.selbevia.housekg;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selbevia.housekg.common.ApiRestClient;
import com.selbevia.housekg.common.CustomProgressDialog;
import com.selbevia.housekg.common.SharedData;
import com.selbevia.housekg.common.Utilities;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;

import java.nio.charset.Charset;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RealEstateCheckActivity extends RootActivity {

    private CustomProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithBackButton(R.layout.content_for_advertisers);
        setTitle(getResources().getString(R.string.realty_check));
        progressDialog = new CustomProgressDialog(this, R.style.CustomProgressDialogTheme);

        WebView webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // The whole URL is parsed as a form-encoded string, so the first pair's name runs
                // up to the first '=' and its value is the decoded JSON payload.
                if (url.contains("callback://realtyCheck")) {
                    Charset utf8 = Charset.forName("UTF-8");
                    List<NameValuePair> params = URLEncodedUtils.parse(url, utf8);
                    try {
                        JSONObject postParams = new JSONObject(params.get(0).getValue());
                        doPay(postParams);
                    } catch (JSONException e) {
                    }
                } else if (url.contains("callback://authRequired"))
                    Utilities.openLoginPage(RealEstateCheckActivity.this);
                else if (url.contains("reklamaInfoFiles")) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(browserIntent);
                } else
                    view.loadUrl(url);

                return true;

            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {

                super.onReceivedError(view, request, error);
            }

            @Override
            public void onLoadResource(final WebView view, String url) {}

            @Override
            public void onPageFinished(WebView view, String destinationUrl) {}
        });


        String url = "https://www.house.kg";
        if (!SharedData.language.equals("ru"))
            url += "/" + SharedData.language;
        // Each optional flag is appended together with a trailing '&'. authRequired=1 tells the
        // page that nobody is logged in.
        url += "/proverka-nedvijimosti?app_view=1&";
        if (!SharedData.isLoggedIn) url += "authRequired=1&";
        if (Utilities.isNightMode()) url += "isDark=1&";

        webView.loadUrl(url);
    }

    private void doPay(JSONObject postParams) {
        try {
            // The page sends the identifier as "eni" and the request body uses "code". If "eni" is
            // absent, the catch skips the analytics event and the dialog, and the POST below is
            // still sent with the body unchanged.
            postParams.put("code", postParams.getString("eni"));
            postParams.remove("eni");

            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "realty_check");
            params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Был осуществлен вызов кнопки Оплатить Услуга Проверка Недвижимости");
            super.mFirebaseAnalytics.logEvent("product_paid", params);

            progressDialog.show();
        } catch (JSONException e){}

        ApiRestClient.postJsonBody("/report/purchase", postParams, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                try {
                    // Only an outcome of "success" opens the result dialog. Any other body just
                    // hides the progress dialog and shows no message.
                    if (response != null && response.has("outcome") && response.getString("outcome").equals("success")){
                        final String title = getResources().getString(R.string.realty_check_success);
                        doReturn(title);
                    }
                } catch (JSONException e) {}
                progressDialog.hide();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray timeline) {}

            @Override
            public void onFailure(int statusCode, Header[] headers, String rawJsonData, Throwable throwable){

                Utilities.showDialog(RealEstateCheckActivity.this,
                        RealEstateCheckActivity.this.getResources().getString(R.string.error_message_try_again));
                progressDialog.hide();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject jsonResponse) {

                try {
                    // An "error" outcome shows the server's data.user_message when one is present
                    // and the generic error text otherwise. A missing outcome or data field throws
                    // and falls through to the try-again message.
                    if (jsonResponse != null && jsonResponse.getString("outcome").equals("error")) {
                        JSONObject dataArray = jsonResponse.getJSONObject("data");
                        String message = dataArray != null && dataArray.has("user_message") ? dataArray.getString("user_message") :
                                getResources().getString(R.string.error_message);

                        Utilities.showDialog(RealEstateCheckActivity.this, message);
                    } else
                        Utilities.showDialog(RealEstateCheckActivity.this,
                                RealEstateCheckActivity.this.getResources().getString(R.string.error_message_try_again));
                } catch (JSONException e) {
                    Utilities.showDialog(RealEstateCheckActivity.this,
                            RealEstateCheckActivity.this.getResources().getString(R.string.error_message_try_again));
                }
                // The progress dialog is hidden on every failure path after the message is shown.
                progressDialog.hide();
            }
        });
    }

    private void doReturn(final String title){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog is not cancelable, so OK is the only way out, and OK returns RESULT_OK to the
        // caller and closes the screen.
        builder.setMessage(title)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent data = new Intent();
                        setResult(RESULT_OK, data);
                        finish();
                    }
                });
        AlertDialog alert = builder.create();

        // Any exception thrown while showing the dialog is swallowed; the screen then stays open
        // with no dialog.
        try {
            alert.show();
        } catch (Exception e){
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_my_reports, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The reports list needs a login; users who are not logged in get the login page instead.
        if (item.getItemId() == R.id.menu_item_reports) {
            if (!SharedData.isLoggedIn)
                Utilities.openLoginPage(this);
            else
                startActivity(new Intent(this, MyRealtyReportsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
