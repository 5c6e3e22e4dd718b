/*
 * Shows one magazine article in a WebView, titled from the "title" extra. The page path is built
 * from the "type" and "slug" extras. A language segment is added for any language other than "ru",
 * and the query carries "app_view=1", plus "isDark=1" in night mode. Links tapped inside the page
 * go to an external ACTION_VIEW intent instead of loading in the WebView.
 */
package com.selbevia.housekg;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selbevia.housekg.common.SharedData;
import com.selbevia.housekg.common.Utilities;

public class MagazineArticleActivity  extends RootActivity {

    private WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle b = getIntent().getExtras();

        super.onCreate(savedInstanceState);

        setContentViewWithBackButton(R.layout.content_webview);

        setTitle(b.getString("title"));

        webView = (WebView) findViewById(R.id.webview);
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);

        // Returning true stops the WebView from following any link itself; if no app can open the
        // link, the tap does nothing.
        webView.setWebViewClient(new WebViewClient() {
            // links inside the article open in an external app, if one takes them
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Intent myIntent = new Intent(Intent.ACTION_VIEW , Uri.parse(url));
                try {
                    startActivity(myIntent);
                } catch (ActivityNotFoundException ignored) {
                }
                return true;
            }


            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }

        });

        if (b != null) {
            String isDarkMode = (Utilities.isNightMode()) ? "&isDark=1" : "";
            // Example: language "en", type "news", slug "a" gives the path
            // "/en/magazine/news/a?app_view=1", while "ru" gets no language segment.
            String language = (SharedData.language.equals("ru")) ? "" : "/" + SharedData.language;
            webView.loadUrl("https://www.listings-portal.example"+language+"/magazine/"+b.getString("type")+"/"+b.getString("slug") + "?app_view=1"+isDarkMode);

        }

    }




    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }


}
