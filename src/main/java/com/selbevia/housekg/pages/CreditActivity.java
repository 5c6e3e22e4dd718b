/*
 * Shows the server's lead request form for one listing in a WebView. The listing id and slug come
 * from the launching intent. The URL is built with the app language, the logged-in user's id, the
 * first stored phone number and a dark-mode flag. A progress dialog covers loading until one
 * second after the page finishes, and it is dismissed on destroy if it is still shown.
 */
package com.selbevia.housekg.pages;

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

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CreditActivity extends RootActivity {
    private ProgressDialog progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentViewWithBackButton(R.layout.content_for_advertisers);

        progressBar = ProgressDialog.show(this, "", getResources().getString(R.string.loading));

        WebView webView = findViewById(R.id.webView);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onLoadResource(WebView view, String url) {
            }

            // Every link is loaded inside this WebView rather than handed to another app.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            // Dismissal is delayed by 1000 ms on the main thread, and the isShowing check skips
            // the post once the dialog is gone.
            @Override
            public void onPageFinished(WebView view, String url)
            {
                // dismiss progress dialog after a short delay
                if (progressBar.isShowing())
                    new Handler(Looper.getMainLooper()).postDelayed(() -> progressBar.dismiss(), 1000);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }
        });

        Intent i = getIntent();

        setTitle(getResources().getString(R.string.send_request));

        String isDark = "";
        if (Utilities.isNightMode())
            isDark = "&isDark=1";

        // Russian gets no path segment, and every other language is prefixed with a slash.
        String lang = SharedData.language.equals("ru") ? "" : "/" + SharedData.language;

        String phone = "";
        List<String> phones = app.getPhones();
        if (phones.size() > 0)
            phone = phones.get(0);

        String param;
        String slug = i.getStringExtra("slug");
        // id falls back to 0 when the intent has no id extra.
        int id = i.getIntExtra("id", 0);

        // For language "en", id 12 and slug "flat", the path ends in "/en/app/leads/12/flat".
        String url = "https://www.listings.example" + lang + "/app/leads/" + id + "/" + slug;

        if (SharedData.isLoggedIn)  {
            try {
                JSONObject userObject = app.getUserObject();
                // If the stored user has no readable id, the user_id part is dropped, the same as
                // when logged out.
                param = "source=1" + "&user_id=" + userObject.getInt("id");
            }
            catch (JSONException e) { param = "source=1"; }
        }
        else {
            param = "source=1";
        }

        // The phone's plus sign is stripped, and an empty phone list gives an empty value. User 7,
        // phone "+100" and night mode give source=1&user_id=7&phone=100&isDark=1.
        param += "&phone=" + phone.replace("+", "");
        param += isDark;
        webView.loadUrl(url + "?" + param);
    }

    @Override
    protected void onDestroy() {
        // Dismissed here so the dialog does not outlive the activity, including when the delayed
        // dismissal has not run yet.
        if (progressBar != null && progressBar.isShowing())
            progressBar.dismiss();
        super.onDestroy();
    }
}
