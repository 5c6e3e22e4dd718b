/*
 * Shows a builder or housing-complex page from the site in a WebView and turns its links into app
 * navigation. onCreate reads id, name and endpoint from the intent, configures the WebView and
 * installs a client that intercepts link clicks. It then loads the page for that endpoint and id,
 * with language and dark-mode parameters. Links on the same endpoint that carry an action query
 * open the reviews list, the add-review screen, or login first. Other same-endpoint links load in
 * place. Links to other complexes or builders reopen the detail flow through Utilities, and
 * anything else goes to an external app.
 */
package com.selbevia.housekg.building;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selbevia.housekg.R;
import com.selbevia.housekg.base.RootActivity;
import com.selbevia.housekg.common.SharedData;
import com.selbevia.housekg.common.Utilities;
import com.selbevia.housekg.login.LoginActivity;
import com.selbevia.housekg.reviews.ReviewsActivity;
import com.selbevia.housekg.reviews.ReviewsAddActivity;

import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BuildingDetailActivity extends RootActivity {

    /**
     * Defaults to 0 when the id extra is missing. It is sent as the review entity id and forms the
     * last path part of the page URL.
     */
    private int buildingId = 0;
    /**
     * Path segment of the page, such as zastroishiki from BuildersActivity. It also decides which
     * links count as this page's own.
     */
    private String endpoint;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithBackButton(R.layout.content_building_detail);

        Intent intent = getIntent();

        if (intent.hasExtra("id"))
            buildingId = intent.getIntExtra("id", 0);

        if (intent.hasExtra("name")) {
            String pageName = intent.getStringExtra("name");
            setTitle(pageName);
        }

        if (intent.hasExtra("endpoint"))
            endpoint = intent.getStringExtra("endpoint");

        WebView webView = findViewById(R.id.webView);
        webView.setBackgroundColor(getResources().getColor(R.color.white));

        WebSettings webSettings = webView.getSettings();
        // JavaScript and DOM storage are on for the page. Mixed content is blocked, so http
        // resources do not load inside the https page.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
            }

            @Override
            public void onLoadResource(WebView view, String url) {
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }

            // Returns true for every URL, so the WebView never follows a link by itself. Each
            // branch decides what happens, and same-endpoint links without an action are loaded
            // explicitly with loadUrl.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri loadedUrl = Uri.parse(url);
                // A plain substring test on the full URL, so any URL that contains the endpoint
                // text anywhere, including in its query, takes this branch.
                if (url.contains(endpoint)) {
                    if (loadedUrl.getQueryParameterNames().contains("action")) {
                        String actionStr = loadedUrl.getQueryParameter("action");
                        // Review entity type is taken from the page path
                        int entityTypeId;
                        // jilie-kompleksy gives 3, zastroishiki gives 2 and any other path gives
                        // 1. This value goes to the reviews screens together with buildingId.
                        if(loadedUrl.getPathSegments().contains("jilie-kompleksy")){
                            entityTypeId = 3;
                        } else if(loadedUrl.getPathSegments().contains("zastroishiki")) {
                            entityTypeId = 2;
                        } else {
                            entityTypeId = 1;
                        }

                        // An action value matching neither case does nothing, and the link is
                        // still consumed.
                        switch (actionStr) {
                            case "show_reviews":
                                try {
                                    // The reviews list gets both ids packed into one JSON string
                                    // extra, while add-review below gets them as separate int
                                    // extras.
                                    Intent intent = new Intent(BuildingDetailActivity.this, ReviewsActivity.class);
                                    JSONObject jsonObject = new JSONObject();
                                    jsonObject.put("entity_id", buildingId);
                                    jsonObject.put("entity_type_id", entityTypeId);
                                    intent.putExtra("data", jsonObject.toString());
                                    startActivityForResult(intent, 1);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                break;
                            case "add_review":
                                // Logged-out users are sent to login without a result request, and
                                // this code does not resume the add-review action afterwards.
                                if (!SharedData.isLoggedIn) {
                                    Intent intent = new Intent(BuildingDetailActivity.this, LoginActivity.class);
                                    startActivity(intent);
                                } else {
                                    Intent intent = new Intent(BuildingDetailActivity.this, ReviewsAddActivity.class);
                                    intent.putExtra("entity_id", buildingId);
                                    intent.putExtra("entity_type_id", entityTypeId);
                                    startActivityForResult(intent, 1);
                                }
                                break;
                        }
                    } else {
                        view.loadUrl(url);
                    }
                } else {
                    // For a link to another complex, the last path segment must parse as an
                    // integer id, for example .../jilie-kompleksy/42 gives 42. The name comes from
                    // the app's shared building data. A non-numeric segment throws
                    // NumberFormatException and the link is dropped.
                    if(loadedUrl.getPathSegments().contains("jilie-kompleksy")){
                        try {
                            Integer id = Integer.valueOf(loadedUrl.getLastPathSegment());
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("id", id.intValue());
                            jsonObject.put("name", app.parseProperty("buildings", id));
                            jsonObject.put("endpoint", "jilie-kompleksy");

                            Utilities.openBuildersDetailPage(BuildingDetailActivity.this, jsonObject);
                        } catch (JSONException | NumberFormatException e){
                        }
                    } else if(loadedUrl.getPathSegments().contains("zastroishiki")){
                        try {
                            // Builder links carry a slug instead of an id, so the builder is found
                            // by its slug among the app's cached builder map. A JSONException
                            // while reading its id or name drops the link.
                            String slug = loadedUrl.getLastPathSegment();
                            LinkedHashMap<String, JSONObject> builders = app.getMapData("builder");
                            JSONArray jsonArray = new JSONArray(builders.values());
                            JSONObject jsonObject = Utilities.findObjByKeyFromJSON(jsonArray, slug, "slug");
                            JSONObject jsonObj = new JSONObject();
                            jsonObj.put("id", jsonObject.getInt("id"));
                            jsonObj.put("name", jsonObject.getString("name"));
                            jsonObj.put("endpoint", "zastroishiki");

                            Utilities.openBuildersDetailPage(BuildingDetailActivity.this, jsonObj);
                        } catch (JSONException e){
                        }
                    } else {
                        // Links outside complexes and builders open in another app, if one takes them.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        // When no app can take the URL, the link is still consumed and nothing
                        // happens.
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException ignored) {
                        }
                    }
                }

                return true;
            }
        });
        // Russian adds no prefix, and any other language adds /<code> before the endpoint, so "en"
        // gives /en/....
        String langParam = !SharedData.language.equals("ru") ? "/" + SharedData.language : "";
        // Example: language en, endpoint zastroishiki, id 7 and night mode give the path
        // /en/zastroishiki/7?app_view&isDark=1.
        String darkParam = Utilities.isNightMode() ? "&isDark=1" : "";
        webView.loadUrl("https://www.realty.example" + langParam + "/" + endpoint + "/" + buildingId + "?app_view" + darkParam);
    }
}
