/*
 * A realty-check screen with two modes switched by a segmented control. One mode is a native form
 * that sends an entered code to RealEstateCheckResultsActivity; the other is a WebView showing the
 * portal's check page. The WebView catches "callback" URLs. realtyCheck carries JSON that doPay
 * posts to /report/purchase, and authRequired opens the login page. Both are acted on only while
 * the page shown has PORTAL_URL's scheme and host. Product rows come from the app's "products"
 * map: the embedded fragment shows keys 31 to 33, and key 22 becomes a row whose tap switches to
 * web mode.
 */
package com.selbevia.housekg.realtycheck;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.view.LayoutInflaterCompat;
import androidx.fragment.app.Fragment;

import com.selbevia.housekg.R;
import com.selbevia.housekg.base.RootActivity;
import com.selbevia.housekg.common.SharedData;
import com.selbevia.housekg.common.Utilities;
import com.selbevia.housekg.helpers.CustomProgressDialog;
import com.selbevia.housekg.network.ApiRestClient;
import com.selbevia.housekg.userpages.MyRealtyReportsActivity;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.context.IconicsLayoutInflater;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RealEstateCheckActivity extends RootActivity implements RadioGroup.OnCheckedChangeListener {

    /**
     * isPortalPage compares scheme and host against this value, so changing it also changes which
     * pages may trigger callbacks.
     */
    private static final String PORTAL_URL = "https://www.realty-portal.example";

    private SegmentedGroup segmentedGroup;
    private ScrollView eni_sv;
    private WebView webView;
    /**
     * Shown before the purchase request, closed by the response handlers, and dismissed again in
     * onDestroy.
     */
    private CustomProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate because a LayoutInflater accepts a factory only once. Passing
        // the delegate lets AppCompat still create its own views.
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
        super.onCreate(savedInstanceState);


        setContentViewWithBackButton(R.layout.content_realty_estate_check);
        setTitle(getResources().getString(R.string.realty_check));

        progressDialog = new CustomProgressDialog(this, R.style.CustomProgressDialogTheme);
        eni_sv = findViewById(R.id.eni_sv);
        ImageButton about_eni_btn = findViewById(R.id.about_eni_btn);
        about_eni_btn.setOnClickListener((View v) -> {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            LayoutInflater inflater = getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.dialog_about_eni, null);
            alertDialog.setView(dialogView);
            final AlertDialog dialog = alertDialog.create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        });

        segmentedGroup = findViewById(R.id.check_sc);
        segmentedGroup.setOnCheckedChangeListener(this);

        final EditText input_txt = findViewById(R.id.input_txt);
        // Input is capped at 18 characters and turned to upper case as it is typed; pasted longer
        // text keeps only its first 18 characters.
        input_txt.setFilters(new InputFilter[] {new InputFilter.LengthFilter(18), new InputFilter.AllCaps()});
        input_txt.addTextChangedListener(
            new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
                @Override
                public void afterTextChanged(Editable s) {}
            }
        );

        final Button submit_btn = findViewById(R.id.submit_btn);
        submit_btn.setOnClickListener(v -> {
            // The text is not trimmed, so submit rejects only a field that is truly empty.
            submit(input_txt.getText().toString());
        });

        webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            // Every navigation returns true, so the WebView never loads a URL on its own. Callback
            // URLs are acted on, links containing "reklamaInfoFiles" go to an outside app through
            // ACTION_VIEW, and every other URL is loaded in this same WebView.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                //handle url here then return true as you have handled the  url
                Uri target = Uri.parse(url);
                if (isCallback(target, "realtyCheck")) {
                    // view.getUrl() is the page now shown, not the target. A callback from any
                    // other host is dropped without feedback.
                    if (isPortalPage(view.getUrl())) {
                        // The whole URL is parsed as a form-encoded string. The first pair's
                        // value, which is the text after the first '=' decoded as UTF-8, must be a
                        // JSON object; a parse failure drops the request without feedback.
                        List<NameValuePair> params = URLEncodedUtils.parse(url, Charset.forName("UTF-8"));
                        try {
                            JSONObject data = new JSONObject(params.get(0).getValue());
                            doPay(data);
                        } catch (JSONException e) {
                        }
                    }
                } else if (isCallback(target, "authRequired")) {
                    if (isPortalPage(view.getUrl())) {
                        Utilities.openLoginPage(RealEstateCheckActivity.this);
                    }
                } else {
                    if (url.contains("reklamaInfoFiles")) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        startActivity(i);
                    } else {
                        view.loadUrl(url);
                    }
                }
                return true;
            }

            @Override
            public void onLoadResource(WebView view, String url) {

            }

            @Override
            public void onPageFinished(WebView view, String url) {

            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }

        });

        // Every added piece ends in '&', so the finished URL has a trailing '&'. For example, with
        // language "en", logged out and in day mode, it is PORTAL_URL +
        // "/en/proverka-nedvijimosti?app_view=1&authRequired=1&".
        String url = PORTAL_URL;

        String lang_path = "";
        // Only a language other than "ru" adds a path segment.
        if (!SharedData.language.equals("ru")) {
            lang_path = "/" + SharedData.language;
        }

        url += (lang_path + "/proverka-nedvijimosti?app_view=1&");

        if (!SharedData.isLoggedIn) {
            url += "authRequired=1&";
        }

        String dark = "";
        if (Utilities.isNightMode()) {
            dark = "isDark=1&";
        }

        webView.loadUrl(url + dark);

        // The same map feeds the fragment rows and the key-22 row below.
        LinkedHashMap<String, JSONObject> product_list = app.getMapData("products");

        // The cast requires the fragment at cadasterProducts_fr to be a CadastreProductsFragment.
        // Passing true shows the sample-report buttons.
        Fragment frag = getSupportFragmentManager().findFragmentById(R.id.cadasterProducts_fr);
        ((CadastreProductsFragment) frag).showProducts(app.getMapData("products"), true);

        try {
            LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Tapping this row checks lawyer_btn, and onCheckedChanged then shows the WebView. A
            // missing name or amount means the row is not added.
            if (product_list.containsKey(String.valueOf(22))) {
                JSONObject item = product_list.get(String.valueOf(22));

                View row = inflater.inflate(R.layout.row_type_realestate_product, null, true);
                TextView title_txt = ((TextView) row.findViewById(R.id.title_txt));
                title_txt.setText(item.getString("name"));

                int price = item.getInt("amount");
                TextView price_txt = row.findViewById(R.id.price_txt);
                price_txt.setText(price + " " + getResources().getString(R.string.edinits));
                price_txt.setVisibility(View.VISIBLE);

                row.setOnClickListener((View v) -> {
                    segmentedGroup.check(R.id.lawyer_btn);
                });

                ((LinearLayout) findViewById(R.id.product_wrapper_lawyer_lt)).addView(row);
            }
        } catch (JSONException e) {
        }

        // Only the extra's presence is checked, not its value. The listener was set earlier, so
        // this check also runs onCheckedChanged and switches the visible view.
        if (getIntent().hasExtra("showLawyerCheck")) {
            segmentedGroup.check(R.id.lawyer_btn);
        }

    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Any other id leaves visibility as it is, so the starting state comes from the layout.
        if (checkedId == R.id.cadastr_btn) {
            eni_sv.setVisibility(View.VISIBLE);
            webView.setVisibility(View.GONE);
        } else if (checkedId == R.id.lawyer_btn) {
            eni_sv.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The text is sent as the "eni" extra. An empty string shows a dialog asking for the code
     * instead.
     */
    public void submit(String eni) {
        if (!eni.isEmpty()) {
            Intent intent = new Intent(this, RealEstateCheckResultsActivity.class);
            intent.putExtra("eni", eni);
            startActivity(intent);
        } else {
            Utilities.showDialog(this, getResources().getString(R.string.enter_eni_code));
        }
    }

    /**
     * Renames "eni" to "code" in place, logs an analytics event, shows progress and posts the
     * object. For example, {"eni":"A1","x":1} becomes {"x":1,"code":"A1"}. If "eni" is missing,
     * the JSONException skips the rename, the log and the progress dialog, but the request below
     * is still sent with the object unchanged.
     */
    private void doPay(JSONObject json_obj) {

        try {
            json_obj.put("code", json_obj.getString("eni"));
            json_obj.remove("eni");


            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "realty_check");
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Был осуществлен вызов кнопки Оплатить Услуга Проверка Недвижимости");
            mFirebaseAnalytics.logEvent("product_paid", bundle);

            progressDialog.show();
        } catch (JSONException e) {}

        ApiRestClient.postJsonBody("/report/purchase", json_obj, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // Only an outcome of "success" leads to the confirmation dialog; any other
                    // JSON body just closes the progress dialog without a message.
                    if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                        String success_message = getResources().getString(R.string.realty_check_success);
                        doReturn(success_message);
                    }
                } catch (JSONException e) {}

                progressDialog.dismiss();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Utilities.showDialog(RealEstateCheckActivity.this, getResources().getString(R.string.error_message_try_again));
                progressDialog.hide();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                try {
                    // getString throws when outcome is missing; the catch below then shows the
                    // retry message.
                    if (response != null && response.getString("outcome").equals("error")) {
                        String message;
                        JSONObject data = response.getJSONObject("data");
                        if (data != null && data.has("user_message")) {
                            message = data.getString("user_message");
                        } else {
                            message = getResources().getString(R.string.error_message);
                        }
                        // When data's code equals 150004, the message goes to the fill-balance
                        // dialog instead of a plain dialog.
                        if (data.has("code") && data.getInt("code") == 150004) {
                            Utilities.showFillBalanceDialog(RealEstateCheckActivity.this, message);
                        } else {
                            Utilities.showDialog(RealEstateCheckActivity.this, message);
                        }
                    } else {
                        Utilities.showDialog(RealEstateCheckActivity.this, getResources().getString(R.string.error_message_try_again));
                    }
                } catch (JSONException e) {
                    Utilities.showDialog(RealEstateCheckActivity.this, getResources().getString(R.string.error_message_try_again));
                }

                progressDialog.hide();
            }
        });
    }

    private static boolean isCallback(Uri uri, String name) {
        return "callback".equalsIgnoreCase(uri.getScheme()) && name.equalsIgnoreCase(uri.getHost());
    }

    private static boolean isPortalPage(String pageUrl) {
        if (pageUrl == null) {
            return false;
        }
        Uri page = Uri.parse(pageUrl);
        Uri portal = Uri.parse(PORTAL_URL);
        return portal.getScheme().equalsIgnoreCase(page.getScheme())
                && portal.getHost().equalsIgnoreCase(page.getHost());
    }

    /**
     * The dialog cannot be cancelled, so only OK ends the activity, with RESULT_OK and an empty
     * intent. An exception from show(), such as when the window is no longer valid, is swallowed,
     * and the activity then stays open.
     */
    private void doReturn(String message) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setCancelable(false).setPositiveButton("OK",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        AlertDialog alert = builder.create();
        try {
            alert.show();
        } catch (Exception e) {}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_my_reports, menu);

        MenuItem item = menu.findItem(R.id.menu_item_reports);
        Drawable iconDrawable = new IconicsDrawable(this)
                .icon(GoogleMaterial.Icon.gmd_description)
                .color(Color.WHITE)
                .sizeDp(20);
        item.setIcon(iconDrawable);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_item_reports) {
            // A logged-out user is sent to login instead of the reports list.
            if (!SharedData.isLoggedIn) {
                Utilities.openLoginPage(this);
            } else {
                Intent intent = new Intent(this, MyRealtyReportsActivity.class);
                startActivity(intent);
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Dismissing before destruction keeps the dialog's window from outliving the activity.
        progressDialog.dismiss();
        super.onDestroy();
    }
}
