/*
 * Runs the screen for buying one paid service for an ad, or for restoring one, from a product JSON
 * passed in the launching intent. onCreate reads the product and picks a default and maximum
 * period by product id. It builds the matching controls (color choice, auto-up time, period seek
 * bar or plan list) and starts an async balance request. Each control writes into the shared
 * postParams object and relabels the pay button through setAmountValue. The pay button then sends
 * postParams to the ad's pay endpoint, or calls the restore endpoint, and on success returns
 * RESULT_OK with a refresh flag to the caller.
 */
package com.selbevia.housekg;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.core.view.LayoutInflaterCompat;

import com.selbevia.housekg.common.ApiRestClient;
import com.selbevia.housekg.common.CustomProgressDialog;
import com.selbevia.housekg.common.SharedData;
import com.selbevia.housekg.common.Utilities;
import com.selbevia.housekg.login.LoginActivity;
import com.selbevia.housekg.userprofile.UserBalanceActivity;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.mikepenz.iconics.context.IconicsLayoutInflater;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.sufficientlysecure.htmltextview.HtmlTextView;

public class BuyProductActivity extends RootActivity {

    /**
     * Application object cast from getApplication(); it supplies the login flag, the UI language
     * and cached lookup maps such as the ad colors.
     */
    private SharedData app;
    private CustomProgressDialog progressDialog;
    /**
     * Product id read from the product JSON; it chooses the period limits and extra controls in
     * onCreate, and id 24 routes the pay button to doRestoreAd instead of doPay.
     */
    private int product_id;
    private String ad_slug;
    private JSONObject productObj;
    /**
     * Currently chosen number of periods; it is set from the product defaults, then from the seek
     * bar or the clicked plan, and it feeds both the price shown and the success message.
     */
    private int periodValue;
    private String periodName;
    /**
     * Price of one period as given by the product's "amount" field; the total is this times
     * periodValue unless a plan sets its own price.
     */
    private int amountCost;
    /**
     * Upper bound given to the period seek bar; products without a seek bar still get a value
     * here.
     */
    private int maxPeriodValue;
    /**
     * First path segment of the pay and restore URLs, so requests go to "/ads/{slug}/pay" or
     * "/ads/{slug}/restore".
     */
    private String endpoint;
    /**
     * Request body for the pay call, filled in piece by piece during setup and by every selection
     * listener; doPay sends whatever it holds at click time.
     */
    private JSONObject postParams;
    private Button pay_btn;
    private AlertDialog alertDialog;
    private TextView period_txt;
    private String productName;
    /**
     * Whole-unit balance from the last successful balance reply; it stays 0 until that reply
     * arrives and is passed on to the balance screen.
     */
    private int balance;
    private TextView current_balance_txt;
    private int category_id;
    private WebView youtube_view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The Iconics factory is installed before super.onCreate and before any layout is
        // inflated, so the views inflated later go through it.
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
        progressDialog = new CustomProgressDialog(BuyProductActivity.this, R.style.CustomProgressDialogTheme);
        super.onCreate(savedInstanceState);
        setContentViewWithBackButton(R.layout.content_buy_product);
        setTitle(getResources().getString(R.string.pay));
        app = (SharedData) getApplication();

        Intent intent = getIntent();
        // The slug identifies the ad in both the pay and restore URLs; without it those URLs would
        // contain "null".
        ad_slug = intent.getStringExtra("ad_slug");
        endpoint = "ads";
        postParams = new JSONObject();
        category_id = 0;

        try {
            // Any missing key in the product JSON throws here or below and jumps to the empty
            // catch at the end, leaving the rest of the screen unconfigured.
            productObj = new JSONObject(intent.getStringExtra("product"));
            product_id = productObj.getInt("id");
            category_id = intent.getIntExtra("category_id", 0);
            productName = productObj.getString("name");
            periodName = productObj.getString("period");
            // Each branch sets the seek bar maximum and the starting period; for example product 1
            // starts at 3 of at most 10, while unknown ids get 1 of 1.
            if (product_id == 1) {
                maxPeriodValue = 10;
                periodValue = 3;
            } else if (product_id ==  11){
                maxPeriodValue = 1;
                periodValue = 1;
            } else if (product_id == 2) {
                maxPeriodValue = 10;
                periodValue = 5;
                LinearLayout color_Layout = (LinearLayout) findViewById(R.id.color_Layout);
                color_Layout.setVisibility(View.VISIBLE);
                final TextView color_txt = (TextView) findViewById(R.id.color_txt);
                final RadioGroup color_rg = (RadioGroup) findViewById(R.id.color_rg);
                // Color entries come from the app's cached map; the key lookups below assume the
                // map is keyed by the same string as each entry's "id", since checked radio ids
                // are turned back into keys.
                final LinkedHashMap<String,JSONObject> adColorMapData = app.getMapData("ad_color");
                RadioGroup.LayoutParams lParams = new RadioGroup.LayoutParams(
                        RadioGroup.LayoutParams.WRAP_CONTENT,
                        RadioGroup.LayoutParams.WRAP_CONTENT
                );
                lParams.setMargins(0,0,15,0);

                int i = 0;
                for (Map.Entry<String,JSONObject> entry : adColorMapData.entrySet()) {
                    // a color entry that fails to parse is skipped
                    try {
                        JSONObject adColorObj = entry.getValue();
                        RadioButton radioButton = new RadioButton(BuyProductActivity.this);
                        // The radio button id is the color's numeric id, so the checked-change
                        // listener can look the color up again by String.valueOf(checkedId).
                        radioButton.setId(Integer.valueOf(adColorObj.getString("id")));
                        radioButton.setBackgroundColor(Color.parseColor(adColorObj.getString("color")));
                        radioButton.setLayoutParams(lParams);
                        // Only the first button that parses gets checked; its color and name are
                        // read from the map entry under key "1", and that color goes into
                        // postParams before the user chooses anything.
                        if (i == 0) {
                            radioButton.setChecked(true);
                            JSONObject presetberObj = adColorMapData.get(String.valueOf(i + 1));
                            postParams.put("color", presetberObj.getString("color"));
                            color_txt.setText(presetberObj.getString("name"));
                        }
                        color_rg.addView(radioButton);
                        i++;
                    } catch (JSONException e) {
                    }
                }
                color_rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        try {
                            // Copies the newly checked color's hex value into postParams and shows
                            // its name; a missing entry would throw a NullPointerException, which
                            // this catch does not handle.
                            JSONObject presetberObj = adColorMapData.get(String.valueOf(checkedId));
                            postParams.put("color", presetberObj.getString("color"));
                            color_txt.setText(presetberObj.getString("name"));
                        } catch (JSONException e) {
                        }
                    }
                });

            } else if (product_id == 3) {
                maxPeriodValue = 4;
                periodValue = 2;
                LinearLayout autoup_Layout = (LinearLayout) findViewById(R.id.autoup_layout);
                autoup_Layout.setVisibility(View.VISIBLE);
                final TextView choose_time_txt = (TextView) findViewById(R.id.choose_time_txt);
                TimePicker time_picker_tp = (TimePicker) findViewById(R.id.time_picker_tp);
                time_picker_tp.setIs24HourView(true);
                time_picker_tp.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
                    @Override
                    public void onTimeChanged(TimePicker timePicker, int hours, int minutes) {
                        try {
                            // Builds "H:MM" with only the minutes zero-padded, for example 9 hours
                            // and 5 minutes gives "9:05" and 14:30 gives "14:30".
                            String selectedTime = String.valueOf(hours) + ":" + ((minutes < 10) ? String.valueOf("0"+minutes) : String.valueOf(minutes) );
                            postParams.put("up_time", selectedTime);
                            choose_time_txt.setText(selectedTime);
                        } catch (JSONException e) {
                        }
                    }
                });
                // The change listener fires only when the user moves the picker, so up_time is
                // seeded here with the picker's starting time in the same "H:MM" form.
                int currentHour = time_picker_tp.getCurrentHour();
                int currentMin = time_picker_tp.getCurrentMinute();
                String currentTimeStrPostParams = String.valueOf(currentHour) +":"+((currentMin < 10) ? String.valueOf("0"+currentMin) : String.valueOf(currentMin));

                postParams.put("up_time", currentTimeStrPostParams);
            } else if (product_id == 4) {
                maxPeriodValue = 4;
                periodValue = 2;
            }  else {
                maxPeriodValue = 1;
                periodValue = 1;
            }

            // Starts the async balance request now; its reply fills the balance text later and
            // does not block the rest of setup.
            getBalance();

            TextView title_txt = (TextView) findViewById(R.id.title_txt);
            title_txt.setText(productName);

            TextView description_txt = (TextView) findViewById(R.id.description_txt);
            // The description is HTML from the product; LinkMovementMethod makes links in it
            // clickable.
            Spanned sp = Html.fromHtml(productObj.getString("htmlDescription"));
            description_txt.setMovementMethod(LinkMovementMethod.getInstance());
            description_txt.setText(sp);

            // A promo object holds one video id per language; the "kg" UI language picks the "kg"
            // id and every other language picks "ru".
            if (! productObj.isNull("promo")) {
                LinearLayout youtube_lt = (LinearLayout) findViewById(R.id.youtube_lt);
                youtube_lt.setVisibility(View.VISIBLE);
                String youtube_id = "";
                if (app.language.equals("kg")) {
                    youtube_id = productObj.getJSONObject("promo").getString("kg");
                } else {
                    youtube_id = productObj.getJSONObject("promo").getString("ru");
                }

                youtube_view = (WebView) findViewById(R.id.youtube_view);

                // The video is shown through an embedded iframe page built around the chosen id;
                // the player needs the JavaScript that is enabled below.
                String video= "<!DOCTYPE html><html><body><iframe width=\"100%\" height=\"200\" " +
                        "src=\"https://www.youtube.com/embed/"+youtube_id+"\" frameborder=\"0\"" +
                        " allowfullscreen></iframe></body></html>";

                youtube_view.setWebViewClient(new WebViewClient());
                // The custom chrome client is what lets the embedded player go fullscreen over the
                // activity window.
                youtube_view.setWebChromeClient(new MyChrome());
                youtube_view.setBackgroundColor(getResources().getColor(R.color.white));

                WebSettings webSettings = youtube_view.getSettings();
                webSettings.setJavaScriptEnabled(true);
                webSettings.setAllowFileAccess(true);
                // On recreation the page is not reloaded here; onRestoreInstanceState restores the
                // WebView from the state saved in onSaveInstanceState.
                if (savedInstanceState == null) {
                    youtube_view.loadData(video, "text/html", "utf-8");
                }
            }


            pay_btn = (Button) findViewById(R.id.pay_btn);
            pay_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Guests are sent to the login screen instead of paying; the button label set
                    // further down tells them so.
                    if (app.isLoggedIn) {
                        if (product_id == 24) {
                            doRestoreAd();
                        } else {
                            doPay();
                        }
                    } else {
                        Intent intent = new Intent(BuyProductActivity.this, LoginActivity.class);
                        startActivity(intent);
                    }
                }
            });

            LinearLayout balance_layout = (LinearLayout) findViewById(R.id.balance_layout);
            amountCost = productObj.getInt("amount");

            // Default body before any user choice: for example amount 20 with periodValue 3 stores
            // the period key as the int 3 and "amount" as "60". setAmountValue later overwrites
            // both as strings.
            postParams.put("product_id", product_id);
            // The period's JSON key is the product's own period name (such as "days" or "weeks"),
            // so the server receives, for example, {"days": 3}.
            postParams.put(periodName, periodValue);
            postParams.put("amount", String.valueOf(periodValue * amountCost));

            balance_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(BuyProductActivity.this, UserBalanceActivity.class);
                    // Passes the last known balance, which is still 0 if the balance reply has not
                    // arrived yet.
                    intent.putExtra("balance", balance);
                    startActivity(intent);
                }
            });

            if (!app.isLoggedIn) {
                // The label shows the default total, amountCost * periodValue; a default plan
                // clicked later in buildPlansList relabels it with that plan's price.
                pay_btn.setText(getResources().getString(R.string.login_and_pay, amountCost*periodValue));
            } else {
                pay_btn.setText(getResources().getString(R.string.pay_amount_money, amountCost*periodValue));

                // The "bought until" note is shown only to logged-in users and only when the
                // caller passed a non-empty date.
                String date_until = intent.getStringExtra("date_until");
                if (date_until != null && ! date_until.isEmpty()) {
                    TextView date_txt = (TextView) findViewById(R.id.date_txt);
                    date_txt.setText(getResources().getString(R.string.service_bought_until, date_until));
                }
            }
            // A non-empty "plans" array replaces the seek bar with a list of fixed-price plans;
            // the product amount is passed on as the per-period base for struck-out prices.
            if (productObj.has("plans") && ( !productObj.isNull("plans") && productObj.getJSONArray("plans").length() > 0 )) {
                buildPlansList(productObj.getJSONArray("plans"), productObj.getInt("amount"));
            } else {
                LinearLayout cost_layout = (LinearLayout) findViewById(R.id.cost_layout);
                cost_layout.setVisibility(View.VISIBLE);
                TextView cost_txt = (TextView) cost_layout.findViewById(R.id.cost_txt);
                LinearLayout amount_days_layout = (LinearLayout) findViewById(R.id.amount_days_layout);
                // One-time products have no period to choose, so the period row is hidden and only
                // the flat price is shown.
                if (periodName.equals("one_time")) {
                    amount_days_layout.setVisibility(View.GONE);
                    cost_txt.setText(amountCost + " " +getResources().getString(R.string.edinits));
                } else {
                    // Label text is looked up by a resource name built from the period name, for
                    // example "money_days" and "number_of_days"; each period name needs both
                    // resources.
                    cost_txt.setText(amountCost + " " + Utilities.getStringByIdName(BuyProductActivity.this, "money_" + periodName));

                    TextView costPeriod_txt = (TextView) findViewById(R.id.costPeriod_txt);
                    costPeriod_txt.setText(Utilities.getStringByIdName(BuyProductActivity.this, "number_of_" + periodName));

                    period_txt = (TextView) findViewById(R.id.period_txt);
                    period_txt.setText(String.valueOf(periodValue));

                    final SeekBar cost_seekbar = (SeekBar) findViewById(R.id.cost_seekbar);
                    // Range and progress are applied in a posted runnable, after the view is
                    // queued. The listener is attached only after setProgress, so the initial
                    // progress does not trigger setAmountValue.
                    cost_seekbar.post(new Runnable() {
                        @Override
                        public void run() {
                            cost_seekbar.setMax(maxPeriodValue);
                            cost_seekbar.setProgress(periodValue);
                            cost_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                                @Override
                                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                    // Zero periods are not allowed: moving the bar to 0 snaps it
                                    // back to 1, and that setProgress call re-enters this listener
                                    // with 1, which then updates the price.
                                    if (progress < 1) {
                                        seekBar.setProgress(1);
                                        return;
                                    }
                                    periodValue = progress;
                                    period_txt.setText(String.valueOf(periodValue));
                                    // For example with amountCost 50, moving to 4 sets periodValue
                                    // 4 and relabels the button and postParams with amount 200.
                                    setAmountValue(progress * amountCost, periodValue);
                                }

                                @Override
                                public void onStartTrackingTouch(SeekBar seekBar) {
                                }

                                @Override
                                public void onStopTrackingTouch(SeekBar seekBar) {
                                }
                            });
                        }
                    });
                }
            }

            // Callers can ask for payment to start at once; it uses postParams as set up above,
            // with the default period or the default plan's values.
            boolean doPay = intent.getBooleanExtra("doPay", false);
            if (doPay) {
                doPay();
            }

        } catch (JSONException e) {

        }
    }

    /**
     * Restores an ad with a PATCH to "/ads/{slug}/restore" with no body. It logs the same
     * analytics event as doPay and on success returns the same result extras to the caller.
     */
    private void doRestoreAd() {
        Bundle bundle = new Bundle();
        bundle.putString("content_type", "ad");
        bundle.putString("item_id", ad_slug);
        // The logged item name is a fixed message followed by the product name.
        bundle.putString("item_name", "Был осуществлен вызов кнопки Оплатить с диалогового окна " + productName);
        mFirebaseAnalytics.logEvent("product_paid", bundle);
        progressDialog.show();
        ApiRestClient.patch("/" + endpoint+"/"+ad_slug+"/restore", null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray timeline) {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // Only an explicit "success" outcome closes the screen; any other 2xx reply
                    // just hides the progress dialog and leaves the user on the screen.
                    if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                        // Пользователь необходимо вернуться на страницу с которой перешли и перезагрузить страницу.

                        Intent resultIntent = new Intent();
                        resultIntent.putExtra("product_id", product_id);
                        resultIntent.putExtra("doRefresh", true);
                        setResult(RESULT_OK, resultIntent);
                        progressDialog.dismiss();
                        finish();
                    }
                } catch (JSONException e) {
                }
                progressDialog.hide();

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                try {
                    // A missing "outcome" or "data" key throws into the catch below and shows the
                    // generic retry message; a present "data" without "user_message" shows the
                    // default error text.
                    if (response != null && response.getString("outcome").equals("error")) {
                        JSONObject data = response.getJSONObject("data");
                        String user_message = getResources().getString(R.string.error_message);
                        if (data != null && data.has("user_message")) {
                            user_message = data.getString("user_message");
                        }
                        Utilities.showDialog(BuyProductActivity.this, user_message);
                    } else {
                        Utilities.showDialog(BuyProductActivity.this, getResources().getString(R.string.error_message_try_again));
                    }
                } catch (JSONException e) {
                    Utilities.showDialog(BuyProductActivity.this, getResources().getString(R.string.error_message_try_again));
                }
                progressDialog.hide();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String rawJsonData, Throwable throwable) {
                // Non-JSON error replies, including network failures, always get the generic retry
                // message.
                Utilities.showDialog(BuyProductActivity.this, getResources().getString(R.string.error_message_try_again));
                progressDialog.hide();
            }
        });
    }

    /**
     * Fetches plans for this product, scoped to the category when one above 0 was passed, and
     * builds the list with a base price of 0. A struck-out price is then computed as 0 unless the
     * plan has a description.
     */
    private void getPlans() {
        String url = "/public/data/products/" + product_id;
        if (category_id > 0) {
            url = url + "/" + category_id ;
        }
        ApiRestClient.getAuth(url, null, new JsonHttpResponseHandler() {
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                        JSONArray plansArray = response.getJSONArray("data");
                        buildPlansList(plansArray, 0);
                    }
                } catch (JSONException e) {
                    Log.d("MyActivity", "JSONException sortList = " + e.toString());
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray timeline) {

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String rawJsonData, Throwable throwable) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
            }
        });
    }

    /**
     * Adds one clickable row per plan, each with a radio button and a price, and then clicks the
     * row marked as default. Clicking a row makes it the only checked one and copies its duration
     * and price into periodValue and postParams.
     */
    private void buildPlansList(JSONArray plansArray, int price) {
        try {

            LinearLayout plans_layout = (LinearLayout) findViewById(R.id.plans_layout);
            plans_layout.setVisibility(View.VISIBLE);
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final ArrayList<RadioButton> radioButtons = new ArrayList<RadioButton>();
            View defaultRow = null;
            for (int i = 0; i < plansArray.length(); i++) {
                final JSONObject jsonObject = plansArray.getJSONObject(i);
                final View rowView = inflater.inflate(R.layout.row_type_product_plan_radio, null);
                plans_layout.addView(rowView);
                if (i == 0) {
                    // Only the first plan's title is used, and it goes into the screen-level plan
                    // title view rather than into the row.
                    if (jsonObject.has("title") && !jsonObject.getString("title").isEmpty()) {
                        TextView plan_title_txr = (TextView) findViewById(R.id.plan_title_txt);
                        plan_title_txr.setText(jsonObject.getString("title"));
                    }

                }
                RadioButton radioButton = (RadioButton) rowView.findViewById(R.id.duration_rb);
                int day_number = jsonObject.getInt("duration");
                String description = "";
                // The radio id is the plan's duration in days; the click handler finds the button
                // again by that id, searching only inside the clicked row, so equal durations in
                // other rows do not clash.
                radioButton.setId(day_number);
                if (jsonObject.has("description") && ! jsonObject.getString("description").isEmpty()) {
                    description = jsonObject.getString("description");
                } else {
                    // Without a description the label is the pluralised day count, for example "7
                    // days".
                    description = getResources().getQuantityString(R.plurals.number_of_days, day_number, day_number);
                }
                radioButton.setText(description);
                rowView.setTag(jsonObject);
                radioButtons.add(radioButton);

                HtmlTextView priceTxt = (HtmlTextView) rowView.findViewById(R.id.price_txt);
                String priceHtmlTxt = "<strong><font color=\"#64BD38\">"+jsonObject.getInt("price") + " " +getResources().getString(R.string.edinits)+"</font></strong>";
                // Plans longer than one day show a struck-out reference price before the real one:
                // for example with base price 10, duration 7 and plan price 50 the row reads "70"
                // struck out and then "50", or the description struck out if there is one.
                if (jsonObject.getInt("duration") > 1) {
                    String realPriceHtmlTxt = "";
                    if (jsonObject.has("description") && ! jsonObject.getString("description").isEmpty()) {
                        realPriceHtmlTxt = jsonObject.getString("description");
                    } else {
                        realPriceHtmlTxt =  String.valueOf(jsonObject.getInt("duration") * price)+ " " + getResources().getString(R.string.edinits);
                    }
                    priceHtmlTxt = "<strike>" + realPriceHtmlTxt +"</strike> "+ priceHtmlTxt;
                }
                priceTxt.setHtml(priceHtmlTxt);
                rowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Each row is inflated on its own and the buttons do not share a
                            // RadioGroup, so exclusivity is kept by unchecking every collected
                            // button before checking the clicked one.
                            for (RadioButton current : radioButtons) {
                                current.setChecked(false);
                            }
                            int day_number = jsonObject.getInt("duration");
                            periodValue = day_number;

                            RadioButton selectedRadioButton = (RadioButton) v.findViewById(day_number);
                            selectedRadioButton.setChecked(true);

                            // The plan is read from the row's tag, set to the same object above,
                            // and its "price" becomes the full amount and is not multiplied by the
                            // duration.
                            JSONObject jsonObject =  (JSONObject)v.getTag();
                            setAmountValue(jsonObject.getInt("price"), day_number);

                        } catch (JSONException e) {

                        }
                    }
                });
                // Every plan must carry an int "default" key, or the loop stops at that plan. When
                // several are marked, the last one wins.
                if (jsonObject.getInt("default") == 1) {
                    defaultRow = rowView;
                }
            }
            if (defaultRow != null) {
                // Clicking the default row programmatically preselects it and writes its price and
                // duration before the user touches anything.
                defaultRow.callOnClick();
            }

        } catch (JSONException e) {

        }
    }

    /**
     * Central update for a new selection: it relabels the pay button for the login state and
     * stores the period and amount in postParams as strings.
     */
    private void setAmountValue(int amount, int plan_value) {
        if (app.isLoggedIn) {
            pay_btn.setText(getResources().getString(R.string.pay_amount_money, amount));
        } else {
            pay_btn.setText(getResources().getString(R.string.login_and_pay, amount));
        }
        try {
            postParams.put(periodName, String.valueOf(plan_value));
            postParams.put("amount", String.valueOf(amount));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void getBalance() {
        ApiRestClient.getAuth("/self/balance", null, new JsonHttpResponseHandler() {
            public void onSuccess(int statusCode, Header[] headers, JSONArray timeline) {
            }

            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                        JSONObject data = response.getJSONObject("data");

                        // The balance arrives as a decimal string and is rounded to whole units,
                        // so "12.6" becomes 13. Because of rounding, anything below 0.5 also
                        // counts as 0 and shows the insufficient-funds note.
                        balance = Math.round(Float.parseFloat(data.getString("balance")));
                        current_balance_txt = (TextView) findViewById(R.id.balance_txt);
                        current_balance_txt.setText(balance + " " + getResources().getString(R.string.edinits));
                        if (balance == 0) {
                            TextView not_sufficient_funds_txt = (TextView) findViewById(R.id.not_sufficient_funds_txt);
                            not_sufficient_funds_txt.setVisibility(View.VISIBLE);
                        }
                    }
                } catch (JSONException e) {
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String rawJsonData, Throwable throwable) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            }
        });
    }

    /**
     * Builds the success message and, once the user confirms, returns RESULT_OK with the product
     * id and a refresh flag. "days" and "weeks" products get a pluralised message with the period
     * count; other period names get the generic one.
     */
    private void doReturn() {
        String message = getResources().getString(R.string.thank_you_service_has_been_activated, productName);
        if (periodName.equals("days")) {
            message = getResources().getQuantityString(R.plurals.thank_you_service_days_has_been_activated, periodValue, productName, periodValue);
        } else if (periodName.equals("weeks")) {
            message = getResources().getQuantityString(R.plurals.thank_you_service_weeks_has_been_activated, periodValue, productName, periodValue);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(BuyProductActivity.this);
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent resultIntent = new Intent();
                        resultIntent.putExtra("product_id", product_id);
                        resultIntent.putExtra("doRefresh", true);
                        setResult(RESULT_OK, resultIntent);
                        finish();
                    }
                });
        AlertDialog alert = builder.create();
        // Exceptions from show() are swallowed; the screen then stays open without a result being
        // set.
        try {
            alert.show();
        } catch (Exception e) {
            // failures to show the dialog are ignored
        }
    }

    /**
     * Sends the current postParams to "/ads/{slug}/pay" after logging an analytics event. Success
     * hands off to doReturn; failures show the server's user_message or a generic retry message.
     */
    private void doPay() {
        Bundle bundle = new Bundle();
        bundle.putString("content_type", "ad");
        bundle.putString("item_id", ad_slug);
        bundle.putString("item_name", "Был осуществлен вызов кнопки Оплатить с диалогового окна " + productName);
        mFirebaseAnalytics.logEvent("product_paid", bundle);

        progressDialog.show();

        ApiRestClient.postJsonBody("/"+endpoint+"/"+ad_slug+"/pay", postParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray timeline) {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // The progress dialog is hidden after this check in every case, while the
                    // success dialog from doReturn stays up until confirmed.
                    if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                        doReturn();
                    }

                } catch (JSONException e) {
                }
                progressDialog.hide();

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                try {
                    // Same error handling as the restore call: the server's user_message when
                    // present, the default error text when "data" lacks it, and a retry prompt
                    // when the reply cannot be read.
                    if (response != null && response.getString("outcome").equals("error")) {
                        JSONObject data = response.getJSONObject("data");
                        String user_message = getResources().getString(R.string.error_message);
                        if (data != null && data.has("user_message")) {
                            user_message = data.getString("user_message");
                        }
                        Utilities.showDialog(BuyProductActivity.this, user_message);
                    }
                    else {
                        Utilities.showDialog(BuyProductActivity.this, getResources().getString(R.string.error_message_try_again));
                    }
                } catch (JSONException e) {
                    Utilities.showDialog(BuyProductActivity.this, getResources().getString(R.string.error_message_try_again));
                }
                progressDialog.hide();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String rawJsonData, Throwable throwable) {
                Utilities.showDialog(BuyProductActivity.this, getResources().getString(R.string.error_message_try_again));
                progressDialog.hide();
            }
        });

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports the product name as the current analytics screen each time the activity comes to
        // the front.
        mFirebaseAnalytics.setCurrentScreen(this, productName, null);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (youtube_view != null) {
            // Saves the video WebView's state only when a promo video was set up; onCreate skips
            // loadData on recreation and relies on this saved state.
            youtube_view.saveState(outState);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (youtube_view != null) {
            youtube_view.restoreState(savedInstanceState);
        }
    }

    /**
     * Handles fullscreen video for the promo WebView by laying the player's own view over the
     * whole window and undoing it on exit. Show and hide share the saved custom view, callback,
     * orientation and UI flags, so each hide must follow a show.
     */
    private class MyChrome extends WebChromeClient {

        private View mCustomView;
        private WebChromeClient.CustomViewCallback mCustomViewCallback;
        protected FrameLayout mFullscreenContainer;
        private int mOriginalOrientation;
        private int mOriginalSystemUiVisibility;

        MyChrome() {}

        public Bitmap getDefaultVideoPoster()
        {
            // No poster is supplied before a fullscreen view exists; after that a fixed drawable
            // resource is decoded as the poster.
            if (mCustomView == null) {
                return null;
            }
            return BitmapFactory.decodeResource(getApplicationContext().getResources(), 2130837573);
        }

        /**
         * Reverses onShowCustomView: it removes the fullscreen view, puts back the saved UI
         * visibility and orientation, and tells the WebView the view is gone before dropping the
         * callback.
         */
        public void onHideCustomView()
        {
            ((FrameLayout)getWindow().getDecorView()).removeView(this.mCustomView);
            this.mCustomView = null;
            getWindow().getDecorView().setSystemUiVisibility(this.mOriginalSystemUiVisibility);
            setRequestedOrientation(this.mOriginalOrientation);
            this.mCustomViewCallback.onCustomViewHidden();
            this.mCustomViewCallback = null;
        }

        public void onShowCustomView(View paramView, WebChromeClient.CustomViewCallback paramCustomViewCallback)
        {
            // A second show request while one is already active closes the current fullscreen view
            // instead of stacking another one.
            if (this.mCustomView != null)
            {
                onHideCustomView();
                return;
            }
            this.mCustomView = paramView;
            // The current UI flags and orientation are saved before they change, so
            // onHideCustomView can restore them exactly.
            this.mOriginalSystemUiVisibility = getWindow().getDecorView().getSystemUiVisibility();
            this.mOriginalOrientation = getRequestedOrientation();
            this.mCustomViewCallback = paramCustomViewCallback;
            ((FrameLayout)getWindow().getDecorView()).addView(this.mCustomView, new FrameLayout.LayoutParams(-1, -1));
            getWindow().getDecorView().setSystemUiVisibility(3846);
        }
    }
}
