/*
 * Shows the paid promotion products for one ad and lets the user buy them one at a time. onCreate
 * reads the ad slug and a message from the launching intent. For each of eight product keys found
 * in the shared "products" map, it reveals a card, fills its title and HTML description, and wires
 * its button to open BuyProductActivity for a result. When a purchase comes back with a
 * product_id, getAd fetches the ad again and stores its expiry dates in adObj; only after that is
 * the matching card marked as bought, with its end date. The back key is ignored, and the menu
 * item leads to the user's active ads through skip().
 */
package com.selbevia.housekg.pages;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selbevia.housekg.R;
import com.selbevia.housekg.base.RootActivity;
import com.selbevia.housekg.network.ApiRestClient;
import com.selbevia.housekg.common.SharedData;
import com.selbevia.housekg.common.Utilities;
import com.selbevia.housekg.ads.MyAdsActivity;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds on RootActivity, which supplies setContentViewWithNoButton and the mFirebaseAnalytics
 * instance used in onResume.
 */
public class AddPaidServicesActivity extends RootActivity {

    /**
     * Application object, cast in onCreate; it supplies the cached "products" map that decides
     * which cards appear.
     */
    private SharedData app;
    /**
     * Text from the "msg" intent extra, shown unchanged at the top of the screen.
     */
    private String msg;
    /**
     * First path segment of the request built in getAd; onCreate sets it to "ads".
     */
    private String endpoint;
    /**
     * Slug from the launching intent. Every purchase intent carries it, and getAd uses it to fetch
     * the ad again after a purchase.
     */
    private String ad_slug;
    /**
     * Stays null until getAd succeeds. After that it holds six *_until strings, each either a
     * formatted date or "" when the server sent none.
     */
    private JSONObject adObj;

    /**
     * Each card layout is assigned only inside its containsKey branch in onCreate, so it stays
     * null when its product is absent. The switch in onActivityResult uses these fields without a
     * null check, so it relies on the returned product_id matching a card that was set up.
     */
    private LinearLayout vip_layout;
    private LinearLayout urgent_layout;
    private LinearLayout paint_layout;
    private LinearLayout autoup_layout;
    private LinearLayout totop_layout;
    private LinearLayout premium_layout;
    private LinearLayout instagrampost_layout;
    private LinearLayout instagrampromo_layout;
    
    /**
     * Purchase buttons, assigned together with their layouts. onActivityResult hides a button once
     * its product is bought, so the same service cannot be started twice from this screen.
     */
    private Button vip_btn;
    private Button urgent_btn;
    private Button paint_btn;
    private Button autoup_btn;
    private Button premium_btn;
    private Button totop_btn;
    private Button instagrampost_btn;
    private Button instagrampromo_btn;

    /**
     * Kept from onCreateOptionsMenu so the post-purchase callback can rename the submit item.
     */
    private Menu menu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflates the screen that holds every product card. Below, each card is made visible only
        // when its product key is present.
        setContentViewWithNoButton(R.layout.content_add_paid_services);

        setTitle(getResources().getString(R.string.sell_faster));

        app = (SharedData) getApplication();

        Intent intent = getIntent();
        ad_slug = intent.getStringExtra("ad_slug");
        msg = intent.getStringExtra("msg");

        adObj = null;

        endpoint = "ads";

        TextView message_txt = findViewById(R.id.message_txt);
        message_txt.setText(msg);

        // Product JSON objects keyed by the product id as a string, so String.valueOf(23) looks up
        // the entry "23".
        final LinkedHashMap<String, JSONObject> mapData = app.getMapData("products");
        // One try block covers all eight cards. If a product lacks "name" or "htmlDescription",
        // the JSONException ends setup at that card, and the cards checked after it stay unset.
        try {
            // Cards are checked in this order: 23, 1, 9, 19, 11, 2, 3, 4. Each block follows the
            // same pattern: show the layout, fill title and description, wire the button.
            if ( mapData.containsKey(String.valueOf(23)) ) {
                premium_layout = findViewById(R.id.premium_layout);
                premium_layout.setVisibility(View.VISIBLE);

                final JSONObject premiumProductObj = mapData.get(String.valueOf(23));
                TextView premium_ad_title_txt = premium_layout.findViewById(R.id.premium_title_txt);
                premium_ad_title_txt.setText(premiumProductObj.getString("name"));
                String premium_description = premiumProductObj.getString("htmlDescription");
                TextView premium_ad_description_txt = premium_layout.findViewById(R.id.premium_description_txt);
                Spanned html_premium_description;
                // Html.fromHtml turns the server's HTML description into styled text. The
                // LinkMovementMethod set on the next line is what makes links inside it respond to
                // taps.
                html_premium_description = Html.fromHtml(premium_description);
                premium_ad_description_txt.setMovementMethod(LinkMovementMethod.getInstance());
                premium_ad_description_txt.setText(html_premium_description);

                premium_btn = premium_layout.findViewById(R.id.premium_btn);
                // The listener captures the final product object and sends it whole, as a JSON
                // string, to BuyProductActivity. It also sends an empty date_until. Every card
                // uses request code 1, so onActivityResult tells cards apart by the returned
                // product_id, not by the request code.
                premium_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(AddPaidServicesActivity.this, BuyProductActivity.class);
                        intent.putExtra("ad_slug", ad_slug);
                        intent.putExtra("product", premiumProductObj.toString());
                        intent.putExtra("date_until", "");
                        startActivityForResult(intent, 1);
                    }
                });

            }

            // Same card setup for product key 1, using the vip_* views.
            if ( mapData.containsKey(String.valueOf(1)) ) {
                vip_layout = findViewById(R.id.vip_layout);
                vip_layout.setVisibility(View.VISIBLE);

                final JSONObject vipProductObj = mapData.get(String.valueOf(1));
                TextView vip_ad_title_txt = vip_layout.findViewById(R.id.vip_ad_title_txt);
                vip_ad_title_txt.setText(vipProductObj.getString("name"));
                String vip_description = vipProductObj.getString("htmlDescription");
                TextView vip_ad_description_txt = vip_layout.findViewById(R.id.vip_ad_description_txt);
                Spanned html_vip_description = Html.fromHtml(vip_description);
                vip_ad_description_txt.setMovementMethod(LinkMovementMethod.getInstance());
                vip_ad_description_txt.setText(html_vip_description);

                vip_btn = vip_layout.findViewById(R.id.vip_btn);
                vip_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(AddPaidServicesActivity.this, BuyProductActivity.class);
                        intent.putExtra("ad_slug", ad_slug);
                        intent.putExtra("product", vipProductObj.toString());
                        intent.putExtra("date_until", "");
                        startActivityForResult(intent, 1);
                    }
                });

            }

            // Same card setup for product key 9, using the totop_* views.
            if ( mapData.containsKey(String.valueOf(9)) ) {
                totop_layout = findViewById(R.id.totop_layout);
                totop_layout.setVisibility(View.VISIBLE);

                final JSONObject totopProductObj = mapData.get(String.valueOf(9));
                TextView totop_ad_title_txt = totop_layout.findViewById(R.id.totop_ad_title_txt);
                totop_ad_title_txt.setText(totopProductObj.getString("name"));
                String description = totopProductObj.getString("htmlDescription");
                TextView totop_ad_description_txt = totop_layout.findViewById(R.id.totop_ad_description_txt);
                Spanned ficha_html_desc = Html.fromHtml(description);
                totop_ad_description_txt.setMovementMethod(LinkMovementMethod.getInstance());
                totop_ad_description_txt.setText(ficha_html_desc);

                totop_btn = totop_layout.findViewById(R.id.totop_btn);
                totop_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(AddPaidServicesActivity.this, BuyProductActivity.class);
                        intent.putExtra("ad_slug", ad_slug);
                        intent.putExtra("product", totopProductObj.toString());
                        intent.putExtra("date_until", "");
                        startActivityForResult(intent, 1);
                    }
                });

            }

            // Same card setup for product key 19, using the instagrampost_* views.
            if ( mapData.containsKey(String.valueOf(19)) ) {
                instagrampost_layout = findViewById(R.id.instagrampost_layout);
                instagrampost_layout.setVisibility(View.VISIBLE);

                final JSONObject instagramPostProductObj = mapData.get(String.valueOf(19));
                TextView instagrampost_ad_title_txt = instagrampost_layout.findViewById(R.id.instagrampost_ad_title_txt);
                instagrampost_ad_title_txt.setText(instagramPostProductObj.getString("name"));
                String description = instagramPostProductObj.getString("htmlDescription");
                TextView instagrampost_ad_description_txt = instagrampost_layout.findViewById(R.id.instagrampost_ad_description_txt);
                Spanned instagrampost_html_description = Html.fromHtml(description);
                instagrampost_ad_description_txt.setMovementMethod(LinkMovementMethod.getInstance());
                instagrampost_ad_description_txt.setText(instagrampost_html_description);

                instagrampost_btn = instagrampost_layout.findViewById(R.id.instagrampost_btn);
                instagrampost_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(AddPaidServicesActivity.this, BuyProductActivity.class);
                        intent.putExtra("ad_slug", ad_slug);
                        intent.putExtra("product", instagramPostProductObj.toString());
                        intent.putExtra("date_until", "");
                        startActivityForResult(intent, 1);
                    }
                });

            }

            // Same card setup for product key 11, using the instagrampromo_* views.
            if ( mapData.containsKey(String.valueOf(11)) ) {
                instagrampromo_layout = findViewById(R.id.instagrampromo_layout);
                instagrampromo_layout.setVisibility(View.VISIBLE);

                final JSONObject instagramPromoProductObj = mapData.get(String.valueOf(11));
                TextView instagrampromo_ad_title_txt = instagrampromo_layout.findViewById(R.id.instagrampromo_ad_title_txt);
                instagrampromo_ad_title_txt.setText(instagramPromoProductObj.getString("name"));
                String description = instagramPromoProductObj.getString("htmlDescription");
                TextView instagrampromo_ad_description_txt = instagrampromo_layout.findViewById(R.id.instagrampromo_ad_description_txt);
                Spanned instagrampromo_html_description = Html.fromHtml(description);
                instagrampromo_ad_description_txt.setMovementMethod(LinkMovementMethod.getInstance());
                instagrampromo_ad_description_txt.setText(instagrampromo_html_description);

                instagrampromo_btn = instagrampromo_layout.findViewById(R.id.instagrampromo_btn);
                instagrampromo_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(AddPaidServicesActivity.this, BuyProductActivity.class);
                        intent.putExtra("ad_slug", ad_slug);
                        intent.putExtra("product", instagramPromoProductObj.toString());
                        intent.putExtra("date_until", "");
                        startActivityForResult(intent, 1);
                    }
                });

            }

            // Same card setup for product key 2, using the paint_* views.
            if ( mapData.containsKey(String.valueOf(2)) ) {
                paint_layout = findViewById(R.id.paint_layout);
                paint_layout.setVisibility(View.VISIBLE);

                final JSONObject colorProductObj = mapData.get(String.valueOf(2));
                TextView paint_ad_title_txt = paint_layout.findViewById(R.id.paint_ad_title_txt);
                paint_ad_title_txt.setText(colorProductObj.getString("name"));
                String description = colorProductObj.getString("htmlDescription");
                TextView paint_ad_description_txt = paint_layout.findViewById(R.id.paint_ad_description_txt);
                Spanned paint_html_description = Html.fromHtml(description);
                paint_ad_description_txt.setMovementMethod(LinkMovementMethod.getInstance());
                paint_ad_description_txt.setText(paint_html_description);

                paint_btn = paint_layout.findViewById(R.id.paint_btn);
                paint_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(AddPaidServicesActivity.this, BuyProductActivity.class);
                        intent.putExtra("ad_slug", ad_slug);
                        intent.putExtra("product", colorProductObj.toString());
                        intent.putExtra("date_until", "");
                        startActivityForResult(intent, 1);
                    }
                });
            }

            // Same card setup for product key 3, using the autoup_* views.
            if ( mapData.containsKey(String.valueOf(3)) ) {
                autoup_layout = findViewById(R.id.autoup_layout);
                autoup_layout.setVisibility(View.VISIBLE);

                final JSONObject autoupProductObj = mapData.get(String.valueOf(3));
                TextView autoup_ad_title_txt = autoup_layout.findViewById(R.id.autoup_ad_title_txt);
                autoup_ad_title_txt.setText(autoupProductObj.getString("name"));
                String autoup_description = autoupProductObj.getString("htmlDescription");
                TextView autoup_ad_description_txt = autoup_layout.findViewById(R.id.autoup_ad_description_txt);
                Spanned html_autoup_description = Html.fromHtml(autoup_description);
                autoup_ad_description_txt.setMovementMethod(LinkMovementMethod.getInstance());
                autoup_ad_description_txt.setText(html_autoup_description);

                autoup_btn = autoup_layout.findViewById(R.id.autoup_btn);
                autoup_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(AddPaidServicesActivity.this, BuyProductActivity.class);
                        intent.putExtra("ad_slug", ad_slug);
                        intent.putExtra("product", autoupProductObj.toString());
                        intent.putExtra("date_until", "");
                        startActivityForResult(intent, 1);
                    }
                });
            }

            // Same card setup for product key 4. urgentObj and urgentProductObj are read from the
            // same map entry: one fills the texts, the other goes to the purchase.
            if ( mapData.containsKey(String.valueOf(4)) ) {
                urgent_layout = findViewById(R.id.urgent_layout);
                urgent_layout.setVisibility(View.VISIBLE);

                final JSONObject urgentProductObj = mapData.get(String.valueOf(4));
                JSONObject urgentObj = mapData.get("4");
                TextView urgent_ad_title_txt = urgent_layout.findViewById(R.id.urgent_ad_title_txt);
                urgent_ad_title_txt.setText(urgentObj.getString("name"));
                String urgent_description = urgentObj.getString("htmlDescription");
                TextView urgent_ad_description_txt = urgent_layout.findViewById(R.id.urgent_ad_description_txt);
                Spanned html_urgent_description = Html.fromHtml(urgent_description);
                urgent_ad_description_txt.setMovementMethod(LinkMovementMethod.getInstance());
                urgent_ad_description_txt.setText(html_urgent_description);

                urgent_btn = urgent_layout.findViewById(R.id.urgent_btn);
                urgent_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(AddPaidServicesActivity.this, BuyProductActivity.class);
                        intent.putExtra("ad_slug", ad_slug);
                        intent.putExtra("product", urgentProductObj.toString());
                        intent.putExtra("date_until", "");
                        startActivityForResult(intent, 1);
                    }
                });
            }


        }
        catch (JSONException e) {
        }

    }

    /**
     * Opens MyAdsActivity with a filter passed as the JSON string extra "selectedData", then
     * closes this screen.
     */
    private void skip()
    {
        Intent intent = new Intent(this, MyAdsActivity.class);

        try {
            // The filter carries the STATUS_ACTIVE label as its name, value 0 and status 1. If
            // building it throws, the intent is still started, just without the extra.
            JSONObject filter = new JSONObject();
            filter.put("name", getResources().getString(R.string.STATUS_ACTIVE));
            filter.put("value", 0);
            filter.put("status", 1);
            intent.putExtra("selectedData", filter.toString());
        }
        catch (JSONException e)
        {

        }

        startActivity(intent);
        // Finishing means returning from My Ads does not land back on this promotion screen.
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_skip, menu);
        // Stored for later, because the purchase callback retitles menu_item_submit to the "done"
        // string.
        this.menu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The submit item calls skip(); the event is still passed to the superclass afterwards.
        if (id == R.id.menu_item_submit) {

            skip();
        }

        return super.onOptionsItemSelected(item);

    }

    /**
     * Left empty, so the back key does nothing on this screen; leaving is done through the menu
     * item.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Runs when BuyProductActivity returns. A successful purchase triggers a fresh fetch of the ad
     * so the card can show the server's new expiry date.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a RESULT_OK result whose intent carries "product_id" goes on. Cancelled or empty
        // results leave the cards unchanged.
        if ( resultCode != RESULT_OK || data == null || !data.hasExtra("product_id")) return;

        // Captured as final so the anonymous Runnable can read the highlight colour.
        final Resources resources = getResources();

        // The card update is wrapped in a callback because the expiry dates exist only after getAd
        // has replaced adObj. If the request fails or the outcome is not "success", the callback
        // never runs and the card stays as it was.
        getAd(ad_slug, new Runnable() {
            @Override
            public void run() {

                menu.findItem(R.id.menu_item_submit).setTitle(getResources().getString(R.string.done));

                int bgColor = resources.getColor(R.color.paid_product_color);

                // Stays "" when adObj has no matching key, so the bought text then shows an empty
                // date.
                String dateUntil = "";

                // Example: product_id 9 turns totop_layout to paid_product_color, hides totop_btn,
                // and shows service_bought_until filled with adObj's "topped_until". An id with no
                // case, or the default 0, changes nothing except the menu title already set above.
                switch ( data.getIntExtra("product_id", 0) )
                {
                    case 23:
                        premium_layout.setBackgroundColor(bgColor);
                        premium_btn.setVisibility(View.GONE);

                        try {
                            dateUntil = adObj.getString("premium_until");
                        }
                        catch (JSONException e) {
                        }

                        TextView premium_added_txt = premium_layout.findViewById(R.id.premium_added_txt);
                        premium_added_txt.setText(getResources().getString(R.string.service_bought_until, dateUntil));
                        premium_added_txt.setVisibility(View.VISIBLE);
                        break;
                    case 1:
                        vip_layout.setBackgroundColor(bgColor);
                        vip_btn.setVisibility(View.GONE);

                        try {
                            dateUntil = adObj.getString("vipped_until");
                        }
                        catch (JSONException e) {
                        }
                        TextView vip_added_txt = vip_layout.findViewById(R.id.vip_added_txt);
                        vip_added_txt.setText(getResources().getString(R.string.service_bought_until, dateUntil));
                        vip_added_txt.setVisibility(View.VISIBLE);
                        break;
                    case 9:
                        totop_layout.setBackgroundColor(bgColor);
                        totop_btn.setVisibility(View.GONE);

                        try {
                            dateUntil = adObj.getString("topped_until");
                        }
                        catch (JSONException e) {
                        }
                        TextView totop_added_txt = totop_layout.findViewById(R.id.totop_added_txt);
                        totop_added_txt.setText(getResources().getString(R.string.service_bought_until, dateUntil));
                        totop_added_txt.setVisibility(View.VISIBLE);
                        break;
                    // Products 19 and 11 have no expiry field in adObj, so their cards use the
                    // plain service_bought text with no date.
                    case 19:
                        instagrampost_layout.setBackgroundColor(bgColor);
                        instagrampost_btn.setVisibility(View.GONE);

                        TextView instagrampost_added_txt = instagrampost_layout.findViewById(R.id.instagrampost_added_txt);
                        instagrampost_added_txt.setText(getResources().getString(R.string.service_bought));
                        instagrampost_added_txt.setVisibility(View.VISIBLE);
                        break;
                    case 11:
                        instagrampromo_layout.setBackgroundColor(bgColor);
                        instagrampromo_btn.setVisibility(View.GONE);

                        TextView instagrampromo_added_txt = instagrampromo_layout.findViewById(R.id.instagrampromo_added_txt);
                        instagrampromo_added_txt.setText(getResources().getString(R.string.service_bought));
                        instagrampromo_added_txt.setVisibility(View.VISIBLE);
                        break;
                    case 2:

                        paint_layout.setBackgroundColor(bgColor);

                        paint_btn.setVisibility(View.GONE);

                        try {
                            dateUntil = adObj.getString("colored_until");
                        }
                        catch (JSONException e) {
                        }
                        TextView paint_added_txt = paint_layout.findViewById(R.id.paint_added_txt);
                        paint_added_txt.setText(getResources().getString(R.string.service_bought_until, dateUntil));
                        paint_added_txt.setVisibility(View.VISIBLE);
                        break;
                    case 3:
                        autoup_layout.setBackgroundColor(bgColor);
                        autoup_btn.setVisibility(View.GONE);

                        try {
                            dateUntil = adObj.getString("autoup_until");
                        }
                        catch (JSONException e) {
                        }
                        TextView autoup_added_txt = autoup_layout.findViewById(R.id.autoup_added_txt);
                        autoup_added_txt.setText(getResources().getString(R.string.service_bought_until, dateUntil));
                        autoup_added_txt.setVisibility(View.VISIBLE);
                        break;
                    case 4:
                        urgent_layout.setBackgroundColor(bgColor);
                        urgent_btn.setVisibility(View.GONE);

                        try {
                            dateUntil = adObj.getString("urgent_until");
                        }
                        catch (JSONException e) {
                        }
                        TextView urgent_added_txt = urgent_layout.findViewById(R.id.urgent_added_txt);
                        urgent_added_txt.setText(getResources().getString(R.string.service_bought_until, dateUntil));
                        urgent_added_txt.setVisibility(View.VISIBLE);
                        break;
                }

            }
        });

    }

    /**
     * Fetches one ad by slug and reduces it to the six *_until fields in adObj before running cb.
     * Nothing is reported back on failure.
     */
    private void getAd(String slug, final Runnable cb)
    {
        // For slug "abc" the request path is "/ads/slug/abc?no_counter=1". No extra request
        // parameters are sent.
        ApiRestClient.get("/" + endpoint + "/slug/" + slug + "?no_counter=1", null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                try {
                    // A response with no "outcome" key, or any outcome other than "success",
                    // leaves adObj untouched and skips cb.
                    if (response == null || !response.has("outcome")) return;
                    if ( response.getString("outcome").equals("success") )
                    {
                        JSONObject item = response.getJSONObject("data");
                        String premium_until = "";
                        String vipped_until = "";
                        String topped_until = "";
                        String colored_until = "";
                        String autoup_until = "";
                        String urgent_until = "";

                        // Each date is converted only when the key exists, is not JSON null, and
                        // is non-empty. Otherwise the field stays "", which the switch in
                        // onActivityResult then shows as an empty date.
                        if ( item.has("premium_until") && !item.isNull("premium_until") && item.getString("premium_until").length() > 0 ) premium_until = Utilities.parseDateToFullTimestamp(item.getString("premium_until"));
                        if ( item.has("vipped_until") && !item.isNull("vipped_until") && item.getString("vipped_until").length() > 0 ) vipped_until = Utilities.parseDateToFullTimestamp(item.getString("vipped_until"));
                        if ( item.has("topped_until") && !item.isNull("topped_until") && item.getString("topped_until").length() > 0 ) topped_until = Utilities.parseDateToFullTimestamp(item.getString("topped_until"));
                        if ( item.has("colored_until") && !item.isNull("colored_until") && item.getString("colored_until").length() > 0 ) colored_until = Utilities.parseDateToFullTimestamp(item.getString("colored_until"));
                        if ( item.has("autoup_until") && !item.isNull("autoup_until") && item.getString("autoup_until").length() > 0 ) autoup_until = Utilities.parseDateToFullTimestamp(item.getString("autoup_until"));
                        if ( item.has("urgent_until") && !item.isNull("urgent_until") && item.getString("urgent_until").length() > 0 ) urgent_until = Utilities.parseDateToFullTimestamp(item.getString("urgent_until"));

                        // A new object replaces any earlier adObj, so after each purchase the
                        // dates reflect the latest fetch only.
                        adObj = new JSONObject();
                        adObj.put("premium_until", premium_until);
                        adObj.put("vipped_until", vipped_until);
                        adObj.put("topped_until", topped_until);
                        adObj.put("colored_until", colored_until);
                        adObj.put("autoup_until", autoup_until);
                        adObj.put("urgent_until", urgent_until);

                        // Called inside the try block, so a JSONException thrown earlier in
                        // parsing means cb never runs.
                        cb.run();

                    }
                }
                catch (JSONException e) {
                }

            }

            // An array response is ignored, so cb does not run for it.
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {

            }

            // Both failure overloads do nothing, so a failed request leaves the bought card
            // unmarked and the menu title unchanged.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable throwable) {

            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Records this screen under a fixed screen name each time the activity comes to the
        // foreground.
        mFirebaseAnalytics.setCurrentScreen(this, "Промо продать быстрее", null /* class override */);
    }

}
