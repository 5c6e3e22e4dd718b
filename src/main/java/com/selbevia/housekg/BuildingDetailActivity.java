/*
 * Shows one building or builder page in a WebView and turns the page's links into app navigation.
 * onCreate reads the id, name and endpoint extras and enables JavaScript and DOM storage. It then
 * builds the page address from the language, endpoint, id and night-mode flag, and loads it. Every
 * link the page follows passes through shouldOverrideUrlLoading, which returns true, so the
 * WebView never navigates on its own. Same-endpoint links either load in place or, with an
 * "action" query parameter, open the reviews screens; other links open a detail page or an outside
 * app.
 */
package com.selbevia.housekg;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selbevia.housekg.common.SharedData;
import com.selbevia.housekg.common.Utilities;
import com.selbevia.housekg.login.LoginActivity;

import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BuildingDetailActivity extends RootActivity {

    private String slug = "";
    /**
     * Taken from the "id" extra, and 0 if absent; it is the last path segment of the loaded page
     * and the entity_id sent to the reviews screens.
     */
    private int buildingId = 0;
    /**
     * Path segment such as "jilie-kompleksy" or "zastroishiki"; it chooses which page is loaded
     * and which links count as part of this page.
     */
    private String endpoint;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentViewWithBackButton(R.layout.content_building_detail);
        Intent intent = getIntent();

        if (intent.hasExtra("id")) {
            buildingId = intent.getIntExtra("id", 0);
        }

        if (intent.hasExtra("slug")) {
            slug = intent.getStringExtra("slug");
        }

        if (intent.hasExtra("name")) {
            setTitle(intent.getStringExtra("name"));
        }

        if (intent.hasExtra("endpoint")) {
            endpoint = intent.getStringExtra("endpoint");
        }


        WebView wv = findViewById(R.id.webView);
        wv.setBackgroundColor(getResources().getColor(R.color.white));

        WebSettings ws = wv.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From API 21 the WebView blocks mixed content by default; compatibility mode lets the
            // page load some plain-HTTP subresources instead.
            ws.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }


        wv.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }


            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {

                final Uri uri = Uri.parse(urlNewString);

                // This is a plain substring test, so any link whose text contains the endpoint
                // name is handled as this entity's own page.
                if (urlNewString.contains(endpoint)) {

                    if (uri.getQueryParameterNames().contains("action")) {

                        String action = uri.getQueryParameter("action");
                        // review entity type: 3 = residential complex, 2 = builder, 1 = other
                        int entity_type_id = 1;

                        if (uri.getPathSegments().contains("jilie-kompleksy")) {
                            entity_type_id = 3;
                        } else if (uri.getPathSegments().contains("zastroishiki")) {
                            entity_type_id = 2;
                        }

                        // Only "show_reviews" and "add_review" do anything; any other action is
                        // dropped silently, because the method still returns true.
                        switch (action) {

                            case "show_reviews":

                                try {
                                    Intent intent = new Intent(BuildingDetailActivity.this, ReviewsActivity.class);
                                    // ReviewsActivity receives its ids packed as one JSON string
                                    // in the "data" extra, while ReviewsAddActivity below takes
                                    // them as separate int extras.
                                    JSONObject data_obj = new JSONObject();
                                    data_obj.put("entity_id", buildingId);
                                    data_obj.put("entity_type_id", entity_type_id);
                                    intent.putExtra("data", data_obj.toString());
                                    BuildingDetailActivity.this.startActivityForResult(intent, 1);

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                break;
                                
                            case "add_review":

                                // A user who is not logged in is sent to the login screen instead
                                // of the add-review form.
                                if (!SharedData.isLoggedIn) {
                                    Intent intent = new Intent(BuildingDetailActivity.this, LoginActivity.class);
                                    BuildingDetailActivity.this.startActivity(intent);

                                } else {

                                    Intent intent = new Intent(BuildingDetailActivity.this, ReviewsAddActivity.class);
                                    intent.putExtra("entity_id", buildingId);
                                    intent.putExtra("entity_type_id", entity_type_id);
                                    BuildingDetailActivity.this.startActivityForResult(intent, 1);
                                }

                                break;

                            default:
                        }

                    } else {
                        // Same-endpoint links without an action load inside this WebView.
                        view.loadUrl(urlNewString);
                    }

                } else {

                    if (uri.getPathSegments().contains("jilie-kompleksy")) {

                        try {

                            // The last path segment must be a numeric id, e.g.
                            // .../jilie-kompleksy/42 gives 42; a non-numeric segment throws
                            // NumberFormatException and the tap is ignored.
                            int building_id = Integer.valueOf(uri.getLastPathSegment());

                            JSONObject data_obj = new JSONObject();
                            data_obj.put("id", building_id);
                            // The display name comes from the app's cached "buildings" data,
                            // looked up by that id.
                            data_obj.put("name", app.parseProperty("buildings", building_id));
                            data_obj.put("endpoint", "jilie-kompleksy");

                            Utilities.openBuildersDetailPage(BuildingDetailActivity.this, data_obj);

                        } catch (JSONException | NumberFormatException e) {}

                    } else if (uri.getPathSegments().contains("zastroishiki")) {

                        try {
                            // Builder links carry a slug rather than an id, so the builder is
                            // found by its "slug" field in the cached builder map to recover its
                            // id and name.
                            String slug = uri.getLastPathSegment();
                            LinkedHashMap<String, JSONObject> builderMap = app.getMapData("builder");
                            JSONArray builderArr = new JSONArray(builderMap.values());
                            JSONObject item_obj = Utilities.findObjByKeyFromJSON(builderArr, slug, "slug");

                            JSONObject data_obj = new JSONObject();
                            data_obj.put("id", item_obj.getInt("id"));
                            data_obj.put("name", item_obj.getString("name"));
                            data_obj.put("endpoint", "zastroishiki");


                            Utilities.openBuildersDetailPage(BuildingDetailActivity.this, data_obj);

                        } catch (JSONException e) {}

                    } else {
                        // Any other link goes to an outside app; if no app can handle it, the tap
                        // is dropped.
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlNewString));
                        try {
                            BuildingDetailActivity.this.startActivity(browserIntent);
                        } catch (ActivityNotFoundException ignored) {
                        }
                    }
                }

                // Returning true on every path means the WebView itself never follows a link.
                return true;
            }

            @Override
            public void onPageFinished(final WebView view, final String url) {

            }

            @Override
            public void onLoadResource(WebView view, String url) {
            }
        });

        // In night mode the query gets isDark=1.
        String theme_query = (Utilities.isNightMode()) ? "&isDark=1" : "";
        // A language segment is added only for languages other than "ru", e.g. language "en",
        // endpoint "jilie-kompleksy" and id 5 give the path /en/jilie-kompleksy/5?app_view.
        String url = "https://www.house.kg" + ((!SharedData.language.equals("ru")) ? "/" + SharedData.language : "") + "/" + endpoint + "/" + buildingId + "?app_view" + theme_query;

        wv.loadUrl(url);
    }


    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();


    }

}
