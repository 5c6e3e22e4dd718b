/*
 * Shows a purchase screen for one paid service on an ad, built from a product JSON passed in the
 * launching intent, and sends that purchase to the server. onCreate reads the product, picks a
 * default and maximum period from the product id, builds any product-specific picker (color,
 * auto-up time, stickers) and fills the shared postParams object. Each picker, the period seek bar
 * and the plan rows keep updating postParams. Cost is shown either as a list of plans or as a
 * per-period price with a seek bar, and both feed setAmountValue, which sets the pay button text
 * and the request body. The pay button either restores the ad or calls doPay, which posts
 * postParams and on success shows a confirmation that hands a refresh result back to the caller.
 * The balance is fetched asynchronously and only affects what is displayed.
 */
package com.selbevia.housekg.pages;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.core.view.LayoutInflaterCompat;

import com.selbevia.housekg.R;
import com.selbevia.housekg.base.RootActivity;
import com.selbevia.housekg.common.SharedData;
import com.selbevia.housekg.common.Utilities;
import com.selbevia.housekg.helpers.CustomProgressDialog;
import com.selbevia.housekg.login.LoginActivity;
import com.selbevia.housekg.network.ApiRestClient;
import com.selbevia.housekg.userprofile.UserBalanceActivity;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.koushikdutta.ion.Ion;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.mikepenz.iconics.context.IconicsLayoutInflater;
import com.nex3z.flowlayout.FlowLayout;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BuyProductActivity extends RootActivity {

    /**
     * Path segment placed before the ad slug in both the pay and restore URLs; onCreate sets it to
     * "ads".
     */
    private String endpoint;
    private String ad_slug;
    private int region_id;
    private int product_id;
    private String productName;
    private String periodName;
    /**
     * Upper bound of the period seek bar, chosen per product id in onCreate.
     */
    private int maxPeriodValue;
    /**
     * Currently chosen number of periods, or a plan's duration in days. The seek bar and plan rows
     * update it, and doReturn uses it as the count in the success message.
     */
    private int periodValue;
    /**
     * Price of one period from the product's "amount"; the default total is this times
     * periodValue.
     */
    private int amountCost;
    /**
     * Balance rounded to a whole number. It stays 0 until getBalance succeeds and is what the
     * balance screen receives.
     */
    private int balance;
    private TextView current_balance_txt;
    private Button pay_btn;
    private CustomProgressDialog progressDialog;
    /**
     * Set from the intent when the product is already active on the ad; for the sticker product it
     * triggers a replace confirmation before paying.
     */
    private boolean isExistingProduct = false;
    /**
     * Request body for both pay and restore. It is built in onCreate and rewritten by every picker
     * listener, so a request sends whatever the user last selected.
     */
    private JSONObject postParams;
    private TextView period_txt;

    /**
     * Held as a field so the save and restore callbacks can reach the player; it stays null when
     * the product has no promo.
     */
    private WebView youtube_view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Installed before super.onCreate and setContentView: a LayoutInflater accepts a factory
        // only once, and every view inflated afterwards must pass through this one.
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate())); // for activity
        progressDialog = new CustomProgressDialog(this, R.style.CustomProgressDialogTheme);
        super.onCreate(savedInstanceState);
        setContentViewWithBackButton(R.layout.content_buy_product);
        setTitle(getResources().getString(R.string.pay));

        SharedData application = (SharedData) getApplication();

        Intent intent = getIntent();
        ad_slug = intent.getStringExtra("ad_slug");
        if (intent.hasExtra("isExistingProduct")) {
            isExistingProduct = intent.getBooleanExtra("isExistingProduct", false);
        }
        // Defaults to 0 when absent. Like 1, it makes every price use the base value, because
        // region prices are looked up only for ids above 1.
        region_id = intent.getIntExtra("region_id", 0);
        endpoint = "ads";

        postParams = new JSONObject();

        // Any JSON error below ends setup with an error message, leaving whatever comes after it (pay button,
        // cost views, auto-pay) unset.
        try {
            JSONObject product = new JSONObject(intent.getStringExtra("product"));
            product_id = product.getInt("id");
            productName = product.getString("name");
            periodName = product.getString("period");

            // Each known product id fixes the seek bar range and the starting period. For example,
            // id 1 starts at 3 of at most 10, and an id not listed here gets a single fixed period
            // of 1.
            if (product_id == 1) {
                maxPeriodValue = 10;
                periodValue = 3;
            } else if (product_id == 11) {
                maxPeriodValue = 1;
                periodValue = 1;
            } else if (product_id == 2) {
                maxPeriodValue = 10;
                periodValue = 5;

                LinearLayout color_Layout = findViewById(R.id.color_Layout);
                color_Layout.setVisibility(View.VISIBLE);

                TextView color_name_txt = findViewById(R.id.color_txt);
                RadioGroup rg_group = findViewById(R.id.color_rg);
                // Colors come from the app-wide map data keyed by strings; iterating a
                // LinkedHashMap keeps the entries in insertion order.
                LinkedHashMap<String, JSONObject> product_colors = application.getMapData("ad_color");

                RadioGroup.LayoutParams params_rb = new RadioGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params_rb.setMargins(0, 0, 15, 0);
                int cnt = 0;
                for (Map.Entry<String, JSONObject> entry : product_colors.entrySet()) {

                    JSONObject color = entry.getValue();
                    RadioButton myRadioButton = new RadioButton(this);
                    // The button's view id is the color's numeric id, so the checked-change
                    // listener can turn checkedId back into a string key and look up the same
                    // color.
                    myRadioButton.setId(Integer.valueOf(color.getString("id")));
                    myRadioButton.setBackgroundColor(Color.parseColor(color.getString("color")));
                    myRadioButton.setLayoutParams(params_rb);

                    // Only the first button added is pre-checked. Its initial color and name are
                    // read from the map entry under key "1", not from the entry the loop is
                    // currently on.
                    if (cnt == 0) {
                        myRadioButton.setChecked(true);
                        JSONObject firstColor = product_colors.get(String.valueOf(cnt + 1));
                        postParams.put("color", firstColor.getString("color"));
                        color_name_txt.setText(firstColor.getString("name"));

                    }
                    rg_group.addView(myRadioButton);
                    cnt++;
                }

                // Each selection replaces "color" in postParams and the visible name. If the
                // lookup fails with a JSON error, the previous color stays in the body.
                rg_group.setOnCheckedChangeListener((group, checkedId) -> {
                    try {
                        JSONObject radioButton = product_colors.get(String.valueOf(checkedId));
                        postParams.put("color", radioButton.getString("color"));
                        color_name_txt.setText(radioButton.getString("name"));
                    } catch (JSONException e) {

                    }
                });

            } else if (product_id == 3) {
                maxPeriodValue = 4;
                periodValue = 2;

                // Auto-up product: the user picks a daily time that is sent as "up_time".
                LinearLayout autoup_layout = findViewById(R.id.autoup_layout);
                autoup_layout.setVisibility(View.VISIBLE);

                TextView choose_time_txt = findViewById(R.id.choose_time_txt);
                TimePicker time_picker_tp = findViewById(R.id.time_picker_tp);
                time_picker_tp.setIs24HourView(true);
                time_picker_tp.setOnTimeChangedListener((view, hours, minutes) -> {

                    try {
                        // Only the minutes are padded. For example, 9 h 5 min becomes "9:05" and
                        // 14 h 30 min becomes "14:30".
                        String selectedTime = hours + ":" + (minutes < 10 ? "0" + minutes : String.valueOf(minutes));
                        postParams.put("up_time", selectedTime);
                        choose_time_txt.setText(selectedTime);
                    } catch (JSONException e) {

                    }
                });

                // The picker's current time is written once here, so "up_time" is in the body even
                // if the user never touches the picker.
                String selectedTime = time_picker_tp.getCurrentHour() + ":" + (time_picker_tp.getCurrentMinute() < 10 ? "0" + time_picker_tp.getCurrentMinute() : String.valueOf(time_picker_tp.getCurrentMinute()));
                postParams.put("up_time", selectedTime);
            } else if (product_id == 4) {
                maxPeriodValue = 4;
                periodValue = 2;
            } else if (product_id == 34) {
                maxPeriodValue = 1;
                periodValue = 1;

                LinearLayout paid_stickers_lt = findViewById(R.id.paid_stickers_lt);
                paid_stickers_lt.setVisibility(View.VISIBLE);

                FlowLayout stickers_fl = findViewById(R.id.paid_stickers_fl);
                LayoutInflater inflater = (LayoutInflater) BuyProductActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                LinkedHashMap<String, JSONObject> mapData = application.getMapData("paid_stickers");
                // The sticker map's values become an array so they can be walked by index in map
                // order.
                JSONArray jsonArray_stickers = new JSONArray(mapData.values());

                // Shared by every sticker's click listener; it holds the selected sticker ids in
                // the order they were clicked.
                List<Integer> selected_stickers = new ArrayList();
                for (int i = 0; i < jsonArray_stickers.length(); i++) {
                    JSONObject sticker = jsonArray_stickers.getJSONObject(i);

                    final View paid_sticker = inflater.inflate(R.layout.paid_sticker, null);
                    paid_sticker.setBackground(getResources().getDrawable(R.drawable.rounded_bg_type_12));
                    // The tag carries the sticker id as a string, and the click handler parses it
                    // back to an Integer.
                    paid_sticker.setTag(sticker.getString("id"));

                    TextView stickerTitle = paid_sticker.findViewById(R.id.title_txt);
                    stickerTitle.setTextSize(12);
                    stickerTitle.setTextColor(Color.DKGRAY);
                    stickerTitle.setText(sticker.getString("name"));

                    stickers_fl.addView(paid_sticker);

                    paid_sticker.setOnClickListener(v -> {
                        Integer sticker_id = Integer.valueOf((String) v.getTag());
                        TextView stickerTitleTxt = paid_sticker.findViewById(R.id.title_txt);
                        // A click toggles the sticker. A selected one is restyled grey and
                        // removed. An unselected one is added and highlighted only while fewer
                        // than 3 are chosen, so a fourth pick does nothing.
                        if (selected_stickers.contains(sticker_id)) {
                            v.setBackground(getResources().getDrawable(R.drawable.rounded_bg_type_12));
                            stickerTitleTxt.setTextColor(Color.DKGRAY);
                            selected_stickers.remove(selected_stickers.indexOf(sticker_id));
                        } else {
                            if (selected_stickers.size() < 3) {
                                v.setBackground(getResources().getDrawable(R.drawable.rounded_bg_type_4));
                                stickerTitleTxt.setTextColor(Color.WHITE);
                                selected_stickers.add(sticker_id);
                            }
                        }

                        try {
                            // "paid_sticker" stays in the body only while at least one sticker is
                            // chosen; the pay button tests for that key to require a selection.
                            if (selected_stickers.size() > 0) {
                                postParams.put("paid_sticker", new JSONArray(selected_stickers));
                            } else {
                                postParams.remove("paid_sticker");
                            }
                        } catch (JSONException e) {
                        }
                    });
                }
            } else {
                maxPeriodValue = 1;
                periodValue = 1;
            }

            // Starts the balance request, which completes later on its own callback; nothing below
            // waits for it.
            getBalance();

            //SET DATA TO PAGE
            TextView titleTxt = findViewById(R.id.title_txt);
            titleTxt.setText(productName);

            TextView descriptionTxt = findViewById(R.id.description_txt);
            Spanned spanned = Html.fromHtml(product.optString("htmlDescription"));
            descriptionTxt.setMovementMethod(LinkMovementMethod.getInstance());
            descriptionTxt.setText(spanned);

            //SHOW VIDEO HINTS
            if (!product.isNull("promo")) {
                LinearLayout youtube_layout = findViewById(R.id.youtube_lt);
                youtube_layout.setVisibility(View.VISIBLE);

                String data = "";
                // Chooses the "kg" promo video id when the app language is "kg"; every other
                // language uses the "ru" entry.
                if (SharedData.language.equals("kg")) {
                    data = product.getJSONObject("promo").getString("kg"); // get from kyrgyz
                } else {
                    data = product.getJSONObject("promo").getString("ru"); // get from russian
                }

                youtube_view = findViewById(R.id.youtube_view);
                // The video id is spliced into an embed iframe, and the page is loaded as inline
                // HTML rather than from a URL.
                String frameVideo = "<!DOCTYPE html><html><body><iframe width=\"100%\" height=\"200\" src=\"https://www.youtube.com/embed/" + data + "\" frameborder=\"0\" allowfullscreen></iframe></body></html>";
                youtube_view.setWebViewClient(new WebViewClient());
                // The custom chrome client is what lets the embedded player go full screen over
                // the activity.
                youtube_view.setWebChromeClient(new MyChrome());
                youtube_view.setBackgroundColor(getResources().getColor(R.color.white));

                WebSettings settings = youtube_view.getSettings();
                settings.setJavaScriptEnabled(true);
                settings.setAllowFileAccess(true);

                // Loaded only on a fresh start. After recreation, onRestoreInstanceState runs
                // after onCreate and restores the saved page instead.
                if (savedInstanceState == null) {
                    youtube_view.loadData(frameVideo, "text/html", "utf-8");
                }

                // The ad image preview sits inside the promo branch, so an "ad_image" extra has no
                // effect for products without a promo.
                if (intent.hasExtra("ad_image")) {
                    LinearLayout instapromo_layout = findViewById(R.id.instapromo_lt);
                    instapromo_layout.setVisibility(View.VISIBLE);
                    ImageView instapromo_ad_img = findViewById(R.id.instapromo_ad_img);

                    // The same placeholder is used while loading and on error, with a dark variant
                    // in night mode.
                    int placeholder_img = (Utilities.isNightMode()) ? R.drawable.no_image_dark : R.drawable.no_image;
                    String adImageUrl = intent.getStringExtra("ad_image");
                    Ion.with(instapromo_ad_img)
                            .placeholder(placeholder_img)
                            .error(placeholder_img).load(adImageUrl);
                }
            }

            //PAY BTN CLICKED
            pay_btn = findViewById(R.id.pay_btn);
            // On a click, logged-out users are sent to login. Product 24 restores the ad instead
            // of paying. Product 34 requires a sticker and, if already active, asks before
            // replacing. Every other product pays directly.
            pay_btn.setOnClickListener(v -> {
                if (SharedData.isLoggedIn) {
                    if (this.product_id == 24) {
                        doRestoreAd();
                    } else {
                        if (this.product_id == 34) {
                            if (!postParams.has("paid_sticker")) {
                                Utilities.showDialog(this, getResources().getString(R.string.please_select_one_sticker));
                                return;
                            }
                            if (isExistingProduct) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                                builder.setMessage(Html.fromHtml(getResources().getString(R.string.override_paid_stickers)))
                                        .setCancelable(true)
                                        .setPositiveButton(getResources().getString(R.string.replace), (dialog, id) -> {
                                            doPay();
                                        })
                                        .setNegativeButton(getResources().getString(R.string.cancel), (dialog, id) -> {
                                            dialog.dismiss();
                                        });

                                AlertDialog alert = builder.create();
                                alert.show();
                            } else {
                                doPay();
                            }
                        } else {
                            doPay();
                        }
                    }
                } else {
                    startActivity(new Intent(BuyProductActivity.this, LoginActivity.class));
                }
            });

            // SET PRODUCT AMOUNT
            amountCost = product.getInt("amount");

            JSONObject userObject = application.getUserObject();
            // Users whose dealer status is 1 are flagged with "dealer" in the request body.
            if (userObject != null && userObject.has("dealer")) {
                JSONObject dealer = userObject.getJSONObject("dealer");
                if (dealer.getInt("status") == 1) {
                    postParams.put("dealer", 1);
                }
            }

            postParams.put("product_id", product_id);
            // The period count goes under a key named by the product's period, such as "days": 3,
            // and the total goes in as a string. For example, 50 per day times 3 gives "150".
            // These defaults stand until a plan row or the seek bar calls setAmountValue.
            postParams.put(periodName, periodValue);
            postParams.put("amount", String.valueOf((amountCost * periodValue)));

            // UPDATE PAY BTN TEXT
            if (!SharedData.isLoggedIn) {
                // Shows the default total on the button, with different wording depending on
                // whether the user still has to log in.
                pay_btn.setText(getResources().getString(R.string.login_and_pay, amountCost * periodValue));
            } else {
                pay_btn.setText(getResources().getString(R.string.pay_amount_money, amountCost * periodValue));

                // The "bought until" date is shown only to logged-in users and only when the extra
                // is non-empty.
                String service_bought_until_data = intent.getStringExtra("date_until");
                if (service_bought_until_data != null && !service_bought_until_data.isEmpty()) {
                    TextView date_txt = findViewById(R.id.date_txt);
                    date_txt.setText(getResources().getString(R.string.service_bought_until, service_bought_until_data));
                }
            }

            LinearLayout balance_layout = findViewById(R.id.balance_layout);
            // Opens the balance screen with the current balance field, which is still 0 if
            // getBalance has not finished.
            balance_layout.setOnClickListener(v -> {
                Intent intentUserBalance = new Intent(BuyProductActivity.this, UserBalanceActivity.class);
                intentUserBalance.putExtra("balance", balance);
                startActivity(intentUserBalance);
            });

            // BUILD PLANS SELECTOR
            if (product.has("plans") && !product.isNull("plans")) {
                if (product.getJSONArray("plans").length() > 0) {
                    JSONArray plansJsonArray = product.getJSONArray("plans");

                    int firstPrice;
                    JSONObject firstPlan = plansJsonArray.getJSONObject(0);
                    // The first plan's price follows the same rule as the rows: a region price
                    // when region_id is above 1 and listed, else the base price, with an active
                    // dealer's dealer_price taking precedence.
                    if (region_id > 1 && firstPlan.has("region_price")
                            && firstPlan.getJSONObject("region_price").has(String.valueOf(region_id))) {
                        firstPrice = firstPlan.getJSONObject("region_price").getInt(String.valueOf(region_id));
                    } else {
                        firstPrice = firstPlan.getInt("price");
                    }

                    JSONObject dealer = null;
                    if (userObject != null && userObject.has("dealer")) {
                        dealer = userObject.getJSONObject("dealer");

                        if (dealer.getInt("status") == 1 && plansJsonArray.length() > 0 && plansJsonArray.getJSONObject(0).has("dealer_price")) {
                            firstPrice = plansJsonArray.getJSONObject(0).getInt("dealer_price");
                        }
                    }

                    // firstPrice is only used as the per-day basis for the struck-through
                    // comparison price on longer plans.
                    buildPlansList(plansJsonArray, firstPrice);
                } else {
                    LinearLayout cost_layout = findViewById(R.id.cost_layout);
                    cost_layout.setVisibility(View.VISIBLE);

                    TextView costAmountTxt = cost_layout.findViewById(R.id.cost_txt);
                    LinearLayout amount_days_layout = findViewById(R.id.amount_days_layout);

                    // One-time products hide the period controls and show only the flat amount.
                    if (periodName.equals("one_time")) {
                        amount_days_layout.setVisibility(View.GONE);
                        costAmountTxt.setText(amountCost + " " + getResources().getString(R.string.edinits));
                    } else {
                        // Period-specific labels are resolved by resource name, for example
                        // "money_days" and "number_of_days" for a "days" period.
                        costAmountTxt.setText(amountCost + " " + Utilities.getStringByIdName(BuyProductActivity.this, "money_" + periodName));
                        TextView costPeriodTxt = findViewById(R.id.costPeriod_txt);
                        costPeriodTxt.setText(Utilities.getStringByIdName(BuyProductActivity.this, "number_of_" + periodName));

                        period_txt = findViewById(R.id.period_txt);
                        period_txt.setText(String.valueOf(periodValue));

                        SeekBar cost_seekbar = findViewById(R.id.cost_seekbar);
                        // Posted so the range and progress are applied after layout. The listener
                        // is attached after setProgress, so the initial position does not call
                        // setAmountValue and the defaults above remain.
                        cost_seekbar.post(() -> {
                            cost_seekbar.setMax(maxPeriodValue);
                            cost_seekbar.setProgress(periodValue);
                            cost_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                                @Override
                                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                    // Progress 0 is pushed back to 1, which calls this listener
                                    // again with 1. At 50 per period, progress 4 sends an amount
                                    // of 200, a period of 4 and plan index 0.
                                    if (progress < 1) {
                                        seekBar.setProgress(1);
                                    } else {
                                        periodValue = progress;
                                        period_txt.setText(String.valueOf(periodValue));
                                        setAmountValue((amountCost * progress), periodValue, 0);
                                    }
                                }

                                @Override
                                public void onStartTrackingTouch(SeekBar seekBar) {
                                }

                                @Override
                                public void onStopTrackingTouch(SeekBar seekBar) {
                                }
                            });
                        });
                    }
                }
            } else {
                // Same single-price view and seek bar as the empty-plans case above, used when the
                // product has no "plans" key or it is null.
                LinearLayout cost_layout = findViewById(R.id.cost_layout);
                cost_layout.setVisibility(View.VISIBLE);

                TextView costAmountTxt = cost_layout.findViewById(R.id.cost_txt);
                LinearLayout amount_days_layout = findViewById(R.id.amount_days_layout);

                if (periodName.equals("one_time")) {
                    amount_days_layout.setVisibility(View.GONE);
                    costAmountTxt.setText(amountCost + " " + getResources().getString(R.string.edinits));
                } else {
                    costAmountTxt.setText(amountCost + " " + Utilities.getStringByIdName(BuyProductActivity.this, "money_" + periodName));
                    TextView costPeriodTxt = findViewById(R.id.costPeriod_txt);
                    costPeriodTxt.setText(Utilities.getStringByIdName(BuyProductActivity.this, "number_of_" + periodName));

                    period_txt = findViewById(R.id.period_txt);
                    period_txt.setText(String.valueOf(periodValue));

                    SeekBar cost_seekbar = findViewById(R.id.cost_seekbar);
                    cost_seekbar.post(() -> {
                        cost_seekbar.setMax(maxPeriodValue);
                        cost_seekbar.setProgress(periodValue);
                        cost_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                if (progress < 1) {
                                    seekBar.setProgress(1);
                                } else {
                                    periodValue = progress;
                                    period_txt.setText(String.valueOf(periodValue));
                                    setAmountValue((amountCost * progress), periodValue, 0);
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        });
                    });
                }
            }

            // A "doPay" extra pays as soon as setup finishes, without a click and without the
            // login and sticker checks done by the pay button. Because it is inside the try block,
            // it never runs after a JSON error.
            boolean autoPay = intent.getBooleanExtra("doPay", false);
            if (autoPay) {
                doPay();
            }

        } catch (JSONException e) {
            // Shown for any JSON error during setup; the screen stays open with whatever was built
            // up to that point.
            Utilities.showDialog(this, getResources().getString(R.string.error_message_try_again));
        }
    }

    /**
     * Posts the same body to the ad's "/restore" path. On a success outcome it returns the product
     * id and a refresh flag to the caller and closes without a confirmation dialog.
     */
    private void doRestoreAd() {
        Bundle bundle = new Bundle();
        // The analytics event is logged before the request is sent, so it is recorded whatever the
        // outcome.
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "ad");
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, ad_slug);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Был осуществлен вызов кнопки Оплатить с диалогового окна " + this.productName);
        mFirebaseAnalytics.logEvent("product_paid", bundle);
        progressDialog.show();

        ApiRestClient.postJsonBody("/" + endpoint + "/" + ad_slug + "/restore", postParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // A successful HTTP reply without a "success" outcome only dismisses the
                    // progress dialog and leaves the screen open.
                    if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {

                        Intent intent = new Intent();
                        intent.putExtra("product_id", product_id);
                        intent.putExtra("doRefresh", true);
                        setResult(RESULT_OK, intent);
                        finish();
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
                    // For an "error" outcome, the server's user_message is shown if present,
                    // otherwise a generic message. Code 150004 routes that message to the
                    // fill-balance dialog instead of a plain one.
                    if (response != null && response.getString("outcome").equals("error")) {
                        JSONObject data = response.getJSONObject("data");
                        String message = "";
                        if (data != null && data.has("user_message")) {
                            message = data.getString("user_message");
                        } else {
                            message = getResources().getString(R.string.error_message);
                        }

                        if(data.has("code") && data.getInt("code") == 150004){
                            Utilities.showFillBalanceDialog(BuyProductActivity.this, message);
                        }else {
                            Utilities.showDialog(BuyProductActivity.this, message);
                        }

                    } else {
                        // Any other JSON failure body, or one that cannot be read, gets the
                        // generic retry message.
                        Utilities.showDialog(BuyProductActivity.this, getResources().getString(R.string.error_message_try_again));
                    }
                } catch (JSONException e) {
                    Utilities.showDialog(BuyProductActivity.this, getResources().getString(R.string.error_message_try_again));
                }
                progressDialog.dismiss();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Failures whose body is not JSON also get the generic retry message.
                Utilities.showDialog(BuyProductActivity.this, getResources().getString(R.string.error_message_try_again));
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Inflates one row per plan, tags each row with its effective price, and wires each row to
     * check itself and push its price, duration and index through setAmountValue. Only the last
     * plan flagged "default" is clicked automatically. If none is flagged, nothing is selected and
     * the body keeps the defaults set in onCreate.
     */
    private void buildPlansList(JSONArray plansJsonArray, int firstPrice) {
        try {
            LinearLayout plans_layout = findViewById(R.id.plans_layout);
            plans_layout.setVisibility(View.VISIBLE);

            LayoutInflater inflater = (LayoutInflater) BuyProductActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The rows are not in a RadioGroup, so this list lets a click uncheck every button
            // before checking its own.
            List<RadioButton> radioButtons = new ArrayList();
            View checkedPlanLayout = null;

            for (int i = 0; i < plansJsonArray.length(); i++) {
                JSONObject plan = plansJsonArray.getJSONObject(i);

                final View planLayout = inflater.inflate(R.layout.row_type_product_plan_radio, null);
                plans_layout.addView(planLayout);

                // Only the first plan's non-empty title is used, and it fills the page-level plan
                // heading.
                if (i == 0) {
                    if (plan.has("title") && !plan.getString("title").isEmpty()) {
                        TextView plan_title_txt = findViewById(R.id.plan_title_txt);
                        plan_title_txt.setText(plan.getString("title"));
                    }
                }

                RadioButton radioButton = planLayout.findViewById(R.id.duration_rb);
                int durationDays = plan.getInt("duration");
                // The radio button's id is the plan's duration, so the click handler can find it
                // again inside its own row with findViewById(duration).
                radioButton.setId(durationDays);

                String daysTxt;
                if (plan.has("description") && !plan.getString("description").isEmpty()) {
                    daysTxt = plan.getString("description");
                } else {
                    // Without a description, the label is the pluralized day count, for example "7
                    // days".
                    daysTxt = getResources().getQuantityString(R.plurals.number_of_days, durationDays, durationDays);
                }

                int price;
                // Price priority is dealer_price for a user with dealer status 1, else the region
                // price when region_id is above 1 and listed, else the base price. For example,
                // region 2 with region_price {"2": 90} and a price of 100 gives 90 for a
                // non-dealer.
                if (region_id > 1 && plan.has("region_price")
                        && plan.getJSONObject("region_price").has(String.valueOf(region_id))) {
                    price = plan.getJSONObject("region_price").getInt(String.valueOf(region_id));
                } else {
                    price = plan.getInt("price");
                }

                JSONObject userObject = app.getUserObject();
                if (userObject != null && userObject.has("dealer")) {
                    JSONObject dealer = userObject.getJSONObject("dealer");
                    if (dealer.getInt("status") == 1 && plan.has("dealer_price")) {
                        price = plan.getInt("dealer_price");
                    }
                }

                // A lone one-time plan shows a bare radio button with no label and zero layout
                // weight.
                if(periodName.equals("one_time") && plansJsonArray.length() == 1){
                    radioButton.setText("");
                    radioButton.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0f));
                }else {
                    radioButton.setText(daysTxt);
                }

                // The row's tag carries its effective price, which the click handler reads back as
                // the amount to pay.
                planLayout.setTag(price);
                radioButtons.add(radioButton);

                String price_txt = price + " " + getResources().getString(R.string.edinits);
                final View finalLayout = planLayout;

                // Plans longer than one day show a struck-through comparison: the description if
                // present, else duration times firstPrice. For example, 7 days at a first price of
                // 20 shows "140" struck through next to the plan's own price.
                if (plan.getInt("duration") > 1) {
                    String amount_txt;

                    if (plan.has("description") && !plan.getString("description").isEmpty()) {
                        amount_txt = plan.getString("description");
                    } else {
                        amount_txt = (plan.getInt("duration") * firstPrice) + " " + getResources().getString(R.string.edinits);
                    }

                    TextView price_discount_txt = planLayout.findViewById(R.id.price_discount_txt);
                    price_discount_txt.setPaintFlags(price_discount_txt.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    price_discount_txt.setText(amount_txt);
                    price_discount_txt.setVisibility(View.VISIBLE);
                }

                TextView price_amount_txt = planLayout.findViewById(R.id.price_default_txt);
                price_amount_txt.setText(price_txt);

                final int planIndex = i;
                // The handler unchecks every row, checks its own button, sets periodValue to the
                // plan's duration and pushes the tagged price with this plan's index.
                planLayout.setOnClickListener(v -> {
                    try {
                        for (RadioButton radioBtn : radioButtons) {
                            radioBtn.setChecked(false);
                        }
                        int daysValue = plan.getInt("duration");
                        periodValue = daysValue;
                        RadioButton selectedRadioBtn = finalLayout.findViewById(daysValue);
                        selectedRadioBtn.setChecked(true);
                        setAmountValue((Integer) finalLayout.getTag(), daysValue, planIndex);
                    } catch (JSONException e) {
                    }
                });

                // default plan
                if (plan.optInt("default") == 1) {
                    checkedPlanLayout = planLayout;
                }
            }

            // callOnClick runs the same handler, so the default plan's values reach postParams
            // just as if the user had tapped that row.
            if (checkedPlanLayout != null) {
                checkedPlanLayout.callOnClick();
            }

        } catch (JSONException e) {
        }
    }

    /**
     * The one place where a chosen total reaches both the pay button and the request body; the
     * seek bar and the plan rows call it. Unlike onCreate, it stores the period as a string and
     * adds "index". For a "days" product, a call with 140, 7 and 2 sets "days" to "7", "amount" to
     * "140" and "index" to 2.
     */
    private void setAmountValue(int amount, int daysValue, int planIndex) {
        if (SharedData.isLoggedIn) {
            pay_btn.setText(getResources().getString(R.string.pay_amount_money, amount));
        } else {
            pay_btn.setText(getResources().getString(R.string.login_and_pay, amount));
        }

        try {
            postParams.put(periodName, String.valueOf(daysValue));
            postParams.put("amount", String.valueOf(amount));
            postParams.put("index", planIndex);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the balance with authentication. Only a reply with a "success" outcome updates the
     * view; every failure is ignored and balance stays 0.
     */
    private void getBalance() {
        ApiRestClient.getAuth("/self/balance", null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                        // UPDATE VIEW
                        JSONObject data = response.getJSONObject("data");
                        // The balance arrives as a decimal string and is rounded to the nearest
                        // whole number. For example, "99.5" becomes 100, and "0.4" becomes 0,
                        // which also shows the insufficient-funds note.
                        balance = Math.round(Float.parseFloat(data.getString("balance")));

                        current_balance_txt = findViewById(R.id.balance_txt);
                        current_balance_txt.setText(balance + " " + getResources().getString(R.string.edinits));

                        // The note appears only when the rounded balance is exactly 0; it is not
                        // compared against the price.
                        if (balance == 0) {
                            TextView not_sufficient_funds_txt = findViewById(R.id.not_sufficient_funds_txt);
                            not_sufficient_funds_txt.setVisibility(View.VISIBLE);
                        }
                    }
                } catch (JSONException e) {
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            }
        });
    }

    /**
     * Builds the success message from periodName: "days" and "weeks" use plural resources with
     * periodValue as the count, and any other period uses a plain message. The non-cancelable
     * dialog's OK button is the only way out, and it returns the product id and a refresh flag to
     * the caller.
     */
    private void doReturn() {

        String resultMessage = "";
        if (periodName.equals("days")) {
            resultMessage = getResources().getQuantityString(R.plurals.thank_you_service_days_has_been_activated, periodValue, productName, periodValue);
        } else if (periodName.equals("weeks")) {
            resultMessage = getResources().getQuantityString(R.plurals.thank_you_service_weeks_has_been_activated, periodValue, productName, periodValue);
        } else {
            resultMessage = getResources().getString(R.string.thank_you_service_has_been_activated, productName);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(resultMessage)
                .setCancelable(false)
                .setPositiveButton("OK", (dialog, id) -> {
                    Intent intent = new Intent();
                    intent.putExtra("product_id", product_id);
                    intent.putExtra("doRefresh", true);
                    setResult(RESULT_OK, intent);
                    finish();
                });
        AlertDialog alert = builder.create();
        // Showing can throw if the activity's window is gone by the time the reply arrives; that
        // exception is ignored, so no result is set in that case.
        try {
            alert.show();
        } catch (Exception e) {
        }
    }

    /**
     * Logs the analytics event, shows progress and posts postParams to the ad's "/pay" path. A
     * "success" outcome leads to doReturn's confirmation. Failures are handled exactly as in
     * doRestoreAd.
     */
    private void doPay() {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "ad");
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, ad_slug);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Был осуществлен вызов кнопки Оплатить с диалогового окна " + this.productName);
        mFirebaseAnalytics.logEvent("product_paid", bundle);
        progressDialog.show();
        ApiRestClient.postJsonBody("/" + endpoint + "/" + ad_slug + "/pay", postParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                        doReturn();
                    }
                } catch (JSONException e) {

                }
                // Dismissed whatever the outcome; doReturn's dialog has already been shown by this
                // point.
                progressDialog.dismiss();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                try {
                    if (response != null && response.getString("outcome").equals("error")) {
                        JSONObject data = response.getJSONObject("data");
                        String message = "";
                        if (data != null && data.has("user_message")) {
                            message = data.getString("user_message");
                        } else {
                            message = getResources().getString(R.string.error_message);
                        }

                        if(data.has("code") && data.getInt("code") == 150004){
                            Utilities.showFillBalanceDialog(BuyProductActivity.this, message);
                        }else {
                            Utilities.showDialog(BuyProductActivity.this, message);
                        }

                    } else {
                        Utilities.showDialog(BuyProductActivity.this, getResources().getString(R.string.error_message_try_again));
                    }
                } catch (JSONException e) {
                    Utilities.showDialog(BuyProductActivity.this, getResources().getString(R.string.error_message_try_again));
                }
                progressDialog.dismiss();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Utilities.showDialog(BuyProductActivity.this, getResources().getString(R.string.error_message_try_again));
                progressDialog.dismiss();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports the product name as the analytics screen name each time the screen returns to
        // the foreground.
        mFirebaseAnalytics.setCurrentScreen(this, productName, null);
    }

    /**
     * Lets the embedded video go full screen by adding the player's custom view over the whole
     * window's decor view. It saves the system UI flags and requested orientation first so
     * onHideCustomView can put them back.
     */
    private class MyChrome extends WebChromeClient {

        private View mCustomView;
        private WebChromeClient.CustomViewCallback mCustomViewCallback;
        protected FrameLayout mFullscreenContainer;
        private int mOriginalOrientation;
        private int mOriginalSystemUiVisibility;

        MyChrome() {
        }

        @Override
        public Bitmap getDefaultVideoPoster() {
            // A poster is supplied only while a full-screen view is showing; otherwise null lets
            // the WebView use its default.
            if (mCustomView == null) {
                return null;
            }
            return BitmapFactory.decodeResource(getApplicationContext().getResources(), 2130837573);
        }

        @Override
        public void onHideCustomView() {
            ((FrameLayout) getWindow().getDecorView()).removeView(this.mCustomView);
            this.mCustomView = null;
            getWindow().getDecorView().setSystemUiVisibility(this.mOriginalSystemUiVisibility);
            setRequestedOrientation(this.mOriginalOrientation);
            // Tells the WebView the full-screen view is gone, then drops the callback so a later
            // show starts fresh.
            this.mCustomViewCallback.onCustomViewHidden();
            this.mCustomViewCallback = null;
        }

        @Override
        public void onShowCustomView(View paramView, WebChromeClient.CustomViewCallback paramCustomViewCallback) {
            // A second show request while one is already showing hides the current view instead of
            // stacking another.
            if (this.mCustomView != null) {
                onHideCustomView();
                return;
            }
            this.mCustomView = paramView;
            this.mOriginalSystemUiVisibility = getWindow().getDecorView().getSystemUiVisibility();
            this.mOriginalOrientation = getRequestedOrientation();
            this.mCustomViewCallback = paramCustomViewCallback;
            ((FrameLayout) getWindow().getDecorView()).addView(this.mCustomView, new FrameLayout.LayoutParams(-1, -1));
            getWindow().getDecorView().setSystemUiVisibility(3846);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (youtube_view != null) {
            // Saves the video page's state so the restore call below can bring it back after
            // recreation.
            youtube_view.saveState(outState);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (youtube_view != null) {
            // Runs after onCreate, where loadData was skipped for a saved state, so the page is
            // rebuilt from this saved state instead.
            youtube_view.restoreState(savedInstanceState);
        }
    }

}
