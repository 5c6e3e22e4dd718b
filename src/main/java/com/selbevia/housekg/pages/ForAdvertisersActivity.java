/*
 * Shows the advertising information page in a JavaScript-enabled WebView. The URL depends on the
 * app language and on night mode, and links to other pages are sent to external apps.
 */
package com.selbevia.housekg.pages;

import android.annotation.SuppressLint;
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

public class ForAdvertisersActivity extends RootActivity {

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithBackButton(R.layout.content_for_advertisers);
        setTitle(getResources().getString(R.string.for_advertisers));

        WebView webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only the advertising page itself stays in the WebView. Every other link opens in
                // an external app, if one takes it.
                if(url.contains("reklama/?app_view")) {
                    view.loadUrl(url);
                }else{
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException ignored) {
                    }
                }
                // Returning true in both branches tells the WebView this method has handled the
                // navigation itself.
                return true;
            }

            @Override
            public void onLoadResource(WebView view, String url) { }

            @Override
            public void onPageFinished(WebView view, String url) { }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }
        });

        // Russian uses the root path, and any other language adds its code as a prefix. For
        // example, "en" gives "/en/reklama/?app_view". Night mode appends "&isDark=1".
        String suffix = SharedData.language.equals("ru") ? "" : "/"+SharedData.language;
        String darkMode = Utilities.isNightMode() ?  "&isDark=1" : "";
        webView.loadUrl("https://www.portal.example"+suffix+"/reklama/?app_view"+darkMode);
    }
}
