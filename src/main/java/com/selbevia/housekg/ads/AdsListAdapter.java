/*
 * Renders one mixed list in a staggered grid: ordinary listings as JSONObject cards, Yandex native
 * ads and their collapsed stubs, saved searches, a top-category block and a select-location row.
 * getItemViewType maps each element's class to a negative code, or to its position for JSONObject
 * listings, and onCreateViewHolder turns that code into a layout and holder. onBindViewHolder
 * checks the element's class again and fills the matching holder. setIsMyAds and
 * setIsHorizontalLayout change how cards render, and setData swaps the list. Taps go back through
 * OnItemClicked, using either a real position or the marker codes -1 and -2.
 */
package com.selbevia.housekg.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.selbevia.housekg.R;
import com.selbevia.housekg.common.SharedData;
import com.selbevia.housekg.common.Utilities;
import com.selbevia.housekg.company.CompanyDetailActivity;
import com.selbevia.housekg.models.SavedSearchAd;
import com.selbevia.housekg.models.SelectLocationSlot;
import com.selbevia.housekg.models.TopCategorySlot;
import com.selbevia.housekg.models.YandexAdSlot;
import com.selbevia.housekg.pages.BuyProductActivity;
import com.koushikdutta.ion.Ion;
import com.yandex.mobile.ads.nativeads.MediaView;
import com.yandex.mobile.ads.nativeads.NativeAd;
import com.yandex.mobile.ads.nativeads.NativeAdException;
import com.yandex.mobile.ads.nativeads.NativeAdView;
import com.yandex.mobile.ads.nativeads.NativeAdViewBinder;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Elements are TopCategorySlot, NativeAd, YandexAdSlot, SavedSearchAd, SelectLocationSlot, or
     * any other object, which the bind and click code casts to JSONObject. Holder click listeners
     * index into this same list.
     */
    private List<Object> dataset;
    /**
     * Click listeners and the saved-search switch call this directly, so setOnClick must run
     * before the first tap.
     */
    private OnItemClicked onClick;
    /**
     * Kept as an Activity, not a plain Context, because the activate button calls
     * startActivityForResult on it.
     */
    private Activity context;
    private Resources res;
    private String packageName;
    /**
     * Set only by setIsHorizontalLayout, and passed to the pay dialog from pay_lt; it stays null
     * if only setIsMyAds was called.
     */
    private Fragment fragment;
    /**
     * Set by either setter. The my-ads status 4/5 branch calls getUserObject and getMapData on it
     * without a null test, so setIsMyAds(true, ...) needs a non-null value. The paid-sticker
     * branch skips itself when this is null.
     */
    private SharedData app;

    private boolean isMyAds = false;
    private boolean isHorizontalLayout = false;

    /**
     * Конструктор
     */
    public AdsListAdapter(Activity c, List<Object> d) {
        dataset = d;
        context = c;
        res = context.getResources();
        packageName = context.getPackageName();
    }

    /**
     * Возвращает тип объекта по его позиции в наборе данных
     */
    @Override
    public int getItemViewType(int position) {
        // Negative codes mark the special slots; they can never clash with a position, because
        // positions are 0 or more.
        Object obj = dataset.get(position);

        if (obj instanceof TopCategorySlot) {
            return -2; //Top category slot
        } else if (obj instanceof NativeAd) {
            return -5; //Yandex ads
        } else if (obj instanceof YandexAdSlot) {
            return -6; //Yandex ads
        } else if (obj instanceof SavedSearchAd) {
            return -7; //SavedSearchAd obj
        } else if (obj instanceof SelectLocationSlot) {
            return -3; //select location slot
        } else {
            // Each listing gets a view type equal to its own index. RecyclerView pools recycled
            // holders by view type, so a listing holder is only reused for the same index, and all
            // of these fall into onCreateViewHolder's default case.
            return position;
        }
    }

    /**
     * Устанавливает, является ли это адаптер лист для "Мои объявления"
     */
    public void setIsMyAds(boolean val, SharedData app) {
        // Changes no rows by itself; already bound cards pick up the flag only when they are bound
        // again.
        isMyAds = val;
        this.app = app;
    }

    /**
     * Устанавливает лайоут объявлений
     */
    public void setIsHorizontalLayout(boolean val, Fragment f, SharedData app) {
        // Besides the layout flag, this stores the fragment that the pay dialog receives when
        // pay_lt is tapped.
        isHorizontalLayout = val;
        this.fragment = f;
        this.app = app;
    }

    /**
     * Устанавливает данные
     */
    public void setData(List<Object> val) {
        // Only the reference is replaced and no notify call is made here, so the list redraws only
        // when the caller notifies it.
        dataset = val;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        /**
         * Link holders and item view layouts
         */
        int layoutResourceId;
        View v;

        // Cases mirror the codes from getItemViewType. Every non-negative code is a listing and
        // reaches the default branch.
        switch (viewType) {
            case -2: //Top category
                layoutResourceId = R.layout.row_type_homepage_blocks;
                v = LayoutInflater.from(parent.getContext()).inflate(layoutResourceId, parent, false);
                return new TopCategoryHolder(v);

            case -3: //Select location slot
                layoutResourceId = R.layout.row_type_select_location;
                v = LayoutInflater.from(parent.getContext()).inflate(layoutResourceId, parent, false);
                return new SelectLocationHolder(v);

            // A loaded NativeAd and its stub share one layout; onBindViewHolder collapses the stub
            // to zero height.
            case -5: //Yandex banner
            case -6: //Yandex banner stub
                layoutResourceId = R.layout.row_type_yandex_ad;
                v = LayoutInflater.from(parent.getContext()).inflate(layoutResourceId, parent, false);
                return new YandexAdBannerHolder(v);

            case -7: //SavedSearchAd obj
                layoutResourceId = R.layout.row_type_saved_search_ad;
                v = LayoutInflater.from(parent.getContext()).inflate(layoutResourceId, parent, false);
                return new SavedSearchAdHolder(v);

            default: //Object ad
                layoutResourceId = R.layout.grid_ad_item;
                v = LayoutInflater.from(parent.getContext()).inflate(layoutResourceId, parent, false);
                AdsViewHolder vh = new AdsViewHolder(v);
                // The holder is also stored on the item view's tag.
                v.setTag(vh);
                return vh;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // A JSONException in any branch stops the rest of this bind and is logged at the end.
        // Views not yet set keep whatever they showed before. ClassCastException is not caught, so
        // the RecyclerView must use StaggeredGridLayoutManager for the layout-param casts below.
        try {
            Object obj = dataset.get(position);
            if (obj instanceof TopCategorySlot) { //top category
                StaggeredGridLayoutManager.LayoutParams lp = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
                // Full span stretches the block across all grid columns instead of one cell.
                lp.setFullSpan(true);

            } else if (obj instanceof YandexAdSlot) { //Yandex ad stub
                // lp and slp are the same LayoutParams object, cast two ways. Height 0 keeps the
                // stub at its position in the list while taking no space.
                ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
                StaggeredGridLayoutManager.LayoutParams slp = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
                slp.setFullSpan(true);
                lp.height = 0;
                holder.itemView.setLayoutParams(lp);

            } else if (obj instanceof NativeAd) { //Yandex ads
                ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
                StaggeredGridLayoutManager.LayoutParams slp = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
                slp.setFullSpan(true);
                // The ad card takes the full row width and wraps its height to the bound content.
                slp.width = slp.MATCH_PARENT;
                slp.height = slp.WRAP_CONTENT;
                holder.itemView.setLayoutParams(lp);
                YandexAdBannerHolder bannerHolder = (YandexAdBannerHolder) holder;
                NativeAdView nativeAdView = bannerHolder.nativeAdView;

                // The tag holds the NativeAd bound to this view. bindNativeAd runs only when the
                // view is not already bound to this ad.
                if (nativeAdView.getTag() != obj) {
                    // bindNativeBanner catches NativeAdException itself, so the tag is set even
                    // when binding failed, and later binds of this view skip the same ad.
                    bindNativeBanner((NativeAd) obj, bannerHolder);
                    nativeAdView.setTag(obj);
                }

            } else if (obj instanceof SelectLocationSlot) { //select location slot
                StaggeredGridLayoutManager.LayoutParams lp = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
                lp.setFullSpan(true);

                SelectLocationSlot m = (SelectLocationSlot) obj;
                SelectLocationHolder selectLocationHolder = (SelectLocationHolder) holder;
                // The slot's own title text is shown; taps are wired once in SelectLocationHolder.
                selectLocationHolder.title_txt.setText(m.title);

            } else if (obj instanceof SavedSearchAd) { //SavedSearchAd obj
                StaggeredGridLayoutManager.LayoutParams lp = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
                lp.setFullSpan(true);

                JSONObject searchAdObj = ((SavedSearchAd) obj).jsonObject;
                SavedSearchAdHolder savedSearchAdHolder = (SavedSearchAdHolder) holder;
                // isNull is true for both a missing key and JSON null, so custom_title wins only
                // when it holds a value.
                String titleStr = searchAdObj.isNull("custom_title") ? searchAdObj.getString("title") : searchAdObj.getString("custom_title");
                savedSearchAdHolder.title_txt.setText(titleStr);

                // The listener is removed first; otherwise setChecked below would fire the
                // listener left by an earlier bind and report a toggle the user never made.
                savedSearchAdHolder.switch_btn.setOnCheckedChangeListener(null);
                // On only when send_notifications exists, is not null and equals 1.
                savedSearchAdHolder.switch_btn.setChecked(!searchAdObj.isNull("send_notifications") && searchAdObj.getInt("send_notifications") == 1);

                // Rows from the previous bind are cleared before the criteria are rebuilt.
                savedSearchAdHolder.options_lt.removeAllViews();
                Iterator<String> iter = searchAdObj.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    // Skips the m2_price, are_price and currency keys, null values, and values
                    // that Utilities.isValidSavedSearchObj rejects; every other key may become one
                    // criteria row.
                    if (!Arrays.asList("m2_price", "are_price").contains(key) &&
                            !searchAdObj.isNull(key) &&
                            (Utilities.isValidSavedSearchObj(searchAdObj.get(key))) &&
                            !Arrays.asList("currency").contains(key)
                    ) {

                        String criteriaName = "";
                        TextView tv = new TextView(context);
                        String key2 = key;

                        // key2 is the name used for the label lookup. When the key matches one of
                        // these suffixes, the text after the last underscore is cut: "floor_to"
                        // gives "floor", and "micro_district_text" gives "micro_district".
                        if (Utilities.stringContainsItemFromList(key, new String[]{"_text", "_multiple", "_from", "_to"})) {
                            key2 = key.substring(0, key.lastIndexOf("_"));
                        }

                        // Any key containing "text" shows its raw string value.
                        if (key.contains("text")) {
                            criteriaName = searchAdObj.getString(key);
                        } else if (Utilities.isJsonObj(searchAdObj.getString(key))) {
                            criteriaName = searchAdObj.getJSONObject(key).getString("name");
                        } else if (searchAdObj.get(key) instanceof Boolean && searchAdObj.getBoolean(key) == true) {
                            criteriaName = searchAdObj.getBoolean(key) ? res.getString(R.string.yes) : res.getString(R.string.no);
                        } else {
                            // Plain values are shown only for these numeric keys; any other key
                            // keeps an empty criteria name.
                            if (Arrays.asList("price", "year", "square", "living_square", "kitchen_square", "ceiling_height", "floors", "floor").contains(key)) {
                                criteriaName = searchAdObj.getString(key);
                            }
                        }

                        // An empty value drops the row, except for polygon, which still gets a
                        // label-only row.
                        if (criteriaName.isEmpty() && !key.equals("polygon")) continue;

                        // Aliases let these keys share an existing label string.
                        if (key2.equals("micro_district")) key2 = "district";
                        if (key2.equals("building")) key2 = "living_complex";

                        // getIdentifier returns 0 when no string resource is named key2, and then
                        // no row is added for this key.
                        int stringRes = res.getIdentifier(key2, "string", context.getPackageName());
                        if (stringRes != 0) {
                            String title = res.getString(stringRes);
                            // The test uses the original key, not key2. "price" keeps its case,
                            // while "price_from" is lowercased.
                            criteriaName = Arrays.asList("region", "town", "price_text", "living_complex", "micro_district_text", "building_text", "price").contains(key) ? criteriaName : criteriaName.toLowerCase();
                            // With an empty value, as for polygon, only the bold label appears,
                            // with no colon.
                            criteriaName = criteriaName.isEmpty() ? "" : ": " + criteriaName;
                            // The label is lowercased and wrapped in b tags, so it renders bold
                            // ahead of the value.
                            tv.setText(Html.fromHtml(Html.fromHtml("<![CDATA[<b>" + title.toLowerCase() + "</b>" + criteriaName + "]]>").toString()));

                            savedSearchAdHolder.options_lt.addView(tv);
                        }
                    }
                }

                //Switch on/off new ads delivery by notifications
                savedSearchAdHolder.switch_btn.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    try {
                        Object currentObj = dataset.get(position);
                        ((SavedSearchAd) currentObj).jsonObject.put("send_notifications", Boolean.compare(isChecked, false));
                        onClick.onItemClick(position, currentObj);
                        savedSearchAdHolder.switch_btn.setChecked(isChecked);
                    } catch (JSONException e) {}
                });

            } else { //other ad types
                //set ads data
                JSONObject v = (JSONObject) obj;
                // The long commercial-property wording in the title is swapped for its short form.
                String title = v.getString("title").replace(context.getString(R.string.сommercial_property_full), context.getString(R.string.сommercial_property_short));
                ((AdsViewHolder) holder).title_txt.setText(title);
                ((AdsViewHolder) holder).price_default_txt.setText(v.getString("price_default"));
                // Rental listings, marked by a non-null rental_term_id, hide the second-currency
                // price.
                if (v.has("rental_term_id") && !v.isNull("rental_term_id")) { //rental period: hide other currency
                    ((AdsViewHolder) holder).price_other_txt.setVisibility(View.GONE);
                } else {
                    ((AdsViewHolder) holder).price_other_txt.setText(v.getString("price_other"));
                    ((AdsViewHolder) holder).price_other_txt.setVisibility(View.VISIBLE);
                }
                ((AdsViewHolder) holder).price_default_m2_txt.setText(v.getString("price_default_m2"));
                ((AdsViewHolder) holder).price_other_m2_txt.setText(v.getString("price_other_m2"));
                //price deviation from avg price
                if (v.has("price_deviation")) {
                    ((AdsViewHolder) holder).price_deviation_txt.setVisibility(View.VISIBLE);
                    ((AdsViewHolder) holder).price_deviation_txt.setText(v.getString("price_deviation"));
                } else {
                    ((AdsViewHolder) holder).price_deviation_txt.setVisibility(View.GONE);
                }
                //set price change arrow
                if (v.has("previous_price")) {
                    // previous_price holds a drawable resource name. It must name an existing
                    // drawable, because getDrawable(0) throws Resources.NotFoundException, which
                    // the JSONException handler does not catch.
                    int priceChangeImgId = res.getIdentifier(v.getString("previous_price"), "drawable", context.getPackageName());
                    Drawable price_change_img = res.getDrawable(priceChangeImgId);
                    ((AdsViewHolder) holder).price_change_img.setImageDrawable(price_change_img);
                    ((AdsViewHolder) holder).price_change_img.setVisibility(View.VISIBLE);
                } else ((AdsViewHolder) holder).price_change_img.setVisibility(View.GONE);
                ((AdsViewHolder) holder).published_txt.setText(v.getString("upped_at_human"));

                // Both the placeholder and the error image follow night mode.
                int noImageId = Utilities.isNightMode() ? R.drawable.no_image_dark : R.drawable.no_image;
                Ion.with(((AdsViewHolder) holder).thumbnail_img)
                        .placeholder(noImageId).error(noImageId)
                        .load(v.getString("imageUrl"));

                ((AdsViewHolder) holder).dealer_verified_img.setVisibility(View.GONE);
                //set seller name
                String seller = "", sellerBgRes = "", userImageUrl = "";
                // dealer_id above 0 marks a company listing; anything else is a private seller.
                if (v.getInt("dealer_id") > 0) { //ad publish company
                    seller = v.getString("dealer_name");
                    sellerBgRes = "@drawable/rounded_bg_type_4";
                    ((AdsViewHolder) holder).seller_outer_lt.setTag(v.getInt("dealer_id"));
                    userImageUrl = v.getString("dealer_image");
                    // In "my ads" mode, a company listing posted by a different user of that
                    // company shows that user's name, or the generic agent string when the name is
                    // empty. Integer.parseInt needs getUserId_2 to be numeric.
                    if (isMyAds && app != null && !app.getUserId_2().isEmpty() && Integer.parseInt(app.getUserId_2()) != v.getInt("user_id")) { //my ads published by another company user
                        seller = v.getString("user_name").isEmpty() ? res.getString(R.string.agent) : v.getString("user_name");
                    }
                    // A non-empty personal image replaces the dealer logo.
                    if (!v.isNull("user_image") && !v.getString("user_image").isEmpty()) {
                        userImageUrl = v.getString("user_image");
                    }
                    if (v.has("dealer_is_verified") && v.getInt("dealer_is_verified") == 1) {
                        ((AdsViewHolder) holder).dealer_verified_img.setVisibility(View.VISIBLE);
                    }

                } else { //ad publish user
                    ((AdsViewHolder) holder).seller_outer_lt.setTag(null);
                    seller = v.getString("owner_type");
                    // Builds a resource name from the owner type. owner_type_id 3 gives
                    // "@drawable/rounded_bg_type_3", and a null id gives type 1.
                    sellerBgRes = "@drawable/rounded_bg_type_" + (v.isNull("owner_type_id") ? "1" : v.getInt("owner_type_id"));
                    userImageUrl = v.getString("user_image");
                }
                int seller_inner_background_id = res.getIdentifier(sellerBgRes, null, packageName);
                // An owner type with no background of its own shows the first type's.
                if (seller_inner_background_id == 0) seller_inner_background_id = R.drawable.rounded_bg_type_1;
                Drawable seller_inner_drawable = res.getDrawable(seller_inner_background_id);
                ((AdsViewHolder) holder).seller_inner_lt.setBackground(seller_inner_drawable);

                ((AdsViewHolder) holder).seller_txt.setText(seller);

                // The "upped" marker shows only when upped_at_icon is exactly the string "1".
                if (v.getString("upped_at_icon").equals("1"))
                    ((AdsViewHolder) holder).upped_at_icon.setVisibility(View.VISIBLE);
                else ((AdsViewHolder) holder).upped_at_icon.setVisibility(View.GONE);

                ((AdsViewHolder) holder).ad_status_lt.setVisibility(View.GONE);
                ((AdsViewHolder) holder).restore_ad_btn.setVisibility(View.GONE);
                // In "my ads" mode, every status other than 1 gets a label, and statuses 4 and 5
                // also get a restore/pay button.
                if (isMyAds) { //set ad status name or "active" btn
                    if (v.getInt("status") != 1) { //ad status name
                        ((AdsViewHolder) holder).ad_status_lt.setVisibility(View.VISIBLE);
                        TextView ad_status_txt = ((AdsViewHolder) holder).ad_status_lt.findViewById(R.id.ad_status_txt);
                        ad_status_txt.setText(Utilities.getAdStatusNameById(context, v.getInt("status")).trim());
                    }
                    if (v.getInt("status") == 5 || v.getInt("status") == 4) { //ad preactivated OR unpaid
                        ((AdsViewHolder) holder).restore_ad_btn.setVisibility(View.VISIBLE);

                        JSONObject userObj = app.getUserObject();
                        // Products are keyed by id as a string: "24" activates a listing and "30"
                        // pays for it.
                        LinkedHashMap<String, JSONObject> serviceProducts = app.getMapData("products");
                        if (v.getInt("status") == 5 && serviceProducts.containsKey(String.valueOf(24))) { //"Активировать" обьявление
                            JSONObject product = serviceProducts.get(String.valueOf(24));
                            // Starts from the product amount. If the product has exactly one plan,
                            // that plan's price wins, and dealer_price wins when the user's dealer
                            // status is 1. Example: amount 100, plan price 80, dealer_price 60
                            // gives 60 for such a dealer and 80 for anyone else; with two plans
                            // the result stays 100.
                            int amount = product.getInt("amount");
                            if (product.has("plans") && product.getJSONArray("plans").length() == 1) {
                                JSONObject plan = product.getJSONArray("plans").getJSONObject(0);
                                amount = userObj != null && userObj.has("dealer") && userObj.getJSONObject("dealer").getInt("status") == 1 && plan.has("dealer_price") ? plan.getInt("dealer_price") : plan.getInt("price");
                            }

                            // The amount fills the placeholder in the button's string resource.
                            String btnText = res.getString(R.string.active_btn, amount);
                            TextView active_txt = ((AdsViewHolder) holder).restore_ad_btn.findViewById(R.id.restore_txt);
                            active_txt.setText(btnText);
                            ((AdsViewHolder) holder).restore_ad_btn.setOnClickListener(view -> {
                                try {
                                    Intent intent = new Intent(context, BuyProductActivity.class);
                                    intent.putExtra("ad_slug", v.getString("slug"));
                                    // A missing type_id is sent as 0; a present one must parse as
                                    // an integer.
                                    intent.putExtra("type_id", v.has("type_id") ? Integer.parseInt(v.getString("type_id")) : 0);
                                    intent.putExtra("product", product.toString());
                                    intent.putExtra("date_until", "");
                                    // Request code 1; the result comes back to the hosting
                                    // Activity.
                                    context.startActivityForResult(intent, 1);
                                } catch (JSONException e) {Log.d("MyActivity", "JSONException e = " + e);}
                            });

                        } else if (v.getInt("status") == 4 && serviceProducts.containsKey(String.valueOf(30))) { //"Оплатить" обьявление
                            JSONObject product = serviceProducts.get(String.valueOf(30));
                            int amount = product.getInt("amount");
                            if (product.has("plans") && product.getJSONArray("plans").length() == 1) {
                                JSONObject plan = product.getJSONArray("plans").getJSONObject(0);
                                amount = userObj != null && userObj.has("dealer") && userObj.getJSONObject("dealer").getInt("status") == 1 && plan.has("dealer_price") ? plan.getInt("dealer_price") : plan.getInt("price");
                            }

                            String buttonText = res.getString(R.string.pay_amount_money, amount);
                            TextView active_txt = ((AdsViewHolder) holder).restore_ad_btn.findViewById(R.id.restore_txt);
                            active_txt.setText(buttonText);

                            ((AdsViewHolder) holder).restore_ad_btn.setOnClickListener(view -> {
                                try {
                                    // Null is passed for the fragment here, unlike the pay_lt tap
                                    // in AdsViewHolder.
                                    Utilities.showPayDialog(null, context, v.getString("slug"));
                                } catch (JSONException e) {
                                }
                            });
                        }
                    }
                }
                //show play video icon on video ads
                if (!v.isNull("video_url") && !v.isNull("video_thumbnail") && v.getString("video_url").length() > 0 && v.getString("video_thumbnail").length() > 0) {
                    ((AdsViewHolder) holder).youtube_ico.setVisibility(View.VISIBLE);
                } else ((AdsViewHolder) holder).youtube_ico.setVisibility(View.GONE);
                // A zero view count makes the block INVISIBLE, so it keeps its space; the comment
                // and favourite blocks use GONE and collapse instead.
                if (v.getInt("counter") == 0) {
                    ((AdsViewHolder) holder).view_counter_lt.setVisibility(View.INVISIBLE);
                } else {
                    ((AdsViewHolder) holder).view_counter_lt.setVisibility(View.VISIBLE);
                    ((AdsViewHolder) holder).view_counter_txt.setText(v.getString("counter"));
                }
                if (v.getInt("comment_count") == 0) {
                    ((AdsViewHolder) holder).comment_counter_lt.setVisibility(View.GONE);
                } else {
                    ((AdsViewHolder) holder).comment_counter_lt.setVisibility(View.VISIBLE);
                    ((AdsViewHolder) holder).comment_counter_txt.setText(v.getString("comment_count"));
                }

                if (v.getInt("favourite_counter") == 0)
                    ((AdsViewHolder) holder).favourite_counter_lt.setVisibility(View.GONE);
                else {
                    ((AdsViewHolder) holder).favourite_counter_lt.setVisibility(View.VISIBLE);
                    ((AdsViewHolder) holder).favourite_counter_txt.setText(v.getString("favourite_counter"));
                }


                CardView cv = ((AdsViewHolder) holder).cardView;
                // Ad status
                ((AdsViewHolder) holder).premium_layout.setVisibility(View.GONE);
                ((AdsViewHolder) holder).vip_ad_layout.setVisibility(View.GONE);
                ((AdsViewHolder) holder).urgent_ad_layout.setVisibility(View.GONE);
                ((AdsViewHolder) holder).totop_ad_layout.setVisibility(View.GONE);
                ((AdsViewHolder) holder).urgent_ad_layout.setVisibility(View.GONE);

                // At most one of premium, VIP or top is shown, in that priority order. Urgent is
                // decided separately and can appear alongside any of them.
                if (!v.isNull("is_premium") && v.getInt("is_premium") == 1) { // Premium ads status
                    ((AdsViewHolder) holder).premium_layout.setVisibility(View.VISIBLE);

                } else if (!v.isNull("is_vip") && v.getInt("is_vip") == 1) { // VIP ads status
                    ((AdsViewHolder) holder).vip_ad_layout.setVisibility(View.VISIBLE);
                } else if (!v.isNull("is_top") && v.getInt("is_top") == 1) { // Top ads status
                    ((AdsViewHolder) holder).totop_ad_layout.setVisibility(View.VISIBLE);
                }

                // Urgent ads statuses
                if (!v.isNull("is_urgent") && v.getInt("is_urgent") == 1) {
                    ((AdsViewHolder) holder).urgent_ad_layout.setVisibility(View.VISIBLE);
                }

                //Set Ad`s background color
                ((AdsViewHolder) holder).textBlock_lt.setBackground(null);
                // Background precedence: the dark color in night mode, then ad_color, then a
                // gradient (only when both gradient keys are non-null), else white.
                // Color.parseColor throws IllegalArgumentException on a malformed color string.
                if (Utilities.isNightMode() && !v.isNull("ad_dark_color") && !v.getString("ad_dark_color").isEmpty()) {
                    cv.setCardBackgroundColor(Color.parseColor(v.getString("ad_dark_color")));
                } else if (!v.isNull("ad_color") && !v.getString("ad_color").isEmpty()) {
                    cv.setCardBackgroundColor(Color.parseColor(v.getString("ad_color")));
                } else if (!v.isNull("premium_gradient") && !v.isNull("premium_dark_gradient")) {
                    //Gradient background
                    String gradienElementName = (Utilities.isNightMode() ? "premium_dark_gradient" : "premium_gradient");
                    // Splits on commas with any surrounding spaces: "#FFAA00, #FF5500" gives two
                    // entries. Only the first two are used, so the value needs at least two
                    // colors.
                    List<String> myList = Arrays.asList(v.getString(gradienElementName).split("\\s*,\\s*"));
                    int[] colors = new int[2];
                    colors[0] = Color.parseColor(myList.get(0));
                    colors[1] = Color.parseColor(myList.get(1));
                    GradientDrawable gDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
                    //Corners Radius in dp at run time
                    gDrawable.setCornerRadius(Utilities.dpToPx(context, 3));
                    //Set gradient
                    ((AdsViewHolder) holder).textBlock_lt.setBackground(gDrawable);
                    // The card itself takes the first gradient color, which matches the gradient's
                    // top edge.
                    cv.setCardBackgroundColor(Color.parseColor(myList.get(0)));
                    //set CardView paddings
                    cv.setContentPadding(Utilities.dpToPx(context, 2), Utilities.dpToPx(context, 2),
                            Utilities.dpToPx(context, 2), Utilities.dpToPx(context, 2));

                } else { //Set default background color
                    cv.setCardBackgroundColor(res.getColor(R.color.white));
                }

                //Загрузка изображения автора объявления
                int accountImg = R.drawable.account_avatar_ic;
                // The author avatar falls back to the generic account icon while loading and on
                // error.
                Ion.with(((AdsViewHolder) holder).user_image)
                        .placeholder(accountImg).error(accountImg)
                        .load(userImageUrl);
                ((AdsViewHolder) holder).user_image.setTag(v.getString("user_hash"));

                //Реализуем значение isHorizontalLayout
                ViewGroup.LayoutParams cvLP = cv.getLayoutParams();
                // In horizontal mode the card has a fixed 130dp width, no counters and a 1dp left
                // inset; otherwise it fills the cell width and wraps its height. These calls set
                // the card's final content padding for this bind.
                if (isHorizontalLayout) {
                    ((AdsViewHolder) holder).counters_lt.setVisibility(View.GONE);
                    cv.setContentPadding(Utilities.dpToPx(context, 1), 0, 0, 0);
                    cvLP.width = Utilities.dpToPx(context, 130);
                    cv.setLayoutParams(cvLP);
                } else {
                    ((AdsViewHolder) holder).counters_lt.setVisibility(View.VISIBLE);
                    cv.setContentPadding(0, 0, 0, 0);
                    cvLP.width = cvLP.MATCH_PARENT;
                    cvLP.height = cvLP.WRAP_CONTENT;
                    cv.setLayoutParams(cvLP);
                }

                //show ad status marker
                ((AdsViewHolder) holder).ad_status_lt.setVisibility(View.GONE);
                // Outside "my ads", an unpaid listing (status 4) shows the pay strip instead of a
                // label, and tapping it opens the pay dialog.
                if (v.getInt("status") == 4 && !isMyAds) { //pay button
                    ((AdsViewHolder) holder).pay_lt.setVisibility(View.VISIBLE);
                } else { //ad status text
                    ((AdsViewHolder) holder).pay_lt.setVisibility(View.GONE);
                    if (v.getInt("status") != 1) {
                        String adStatusName = Utilities.getAdStatusNameById(context, v.getInt("status"));
                        TextView ad_status_txt = ((AdsViewHolder) holder).ad_status_lt.findViewById(R.id.ad_status_txt);
                        ad_status_txt.setText(adStatusName.trim());

                        ((AdsViewHolder) holder).ad_status_lt.setVisibility(View.VISIBLE);
                    }
                }

                //set paid stickers on current ad
                ((AdsViewHolder) holder).paid_stickers_lt.removeAllViews();
                // Stickers are drawn only when paid_sticker parses as a non-empty JSON array and
                // app is set; otherwise the author/date row shows instead.
                if (!v.isNull("paid_sticker") && Utilities.isJSONValid(v.getString("paid_sticker")) && v.getJSONArray("paid_sticker").length() > 0 && app != null) {
                    LinkedHashMap<String, JSONObject> stickers = app.getMapData("paid_stickers");
                    // The sticker catalog values are turned into an array, in map order, so that
                    // Utilities.getPositionIndex can find each sticker's entry by index.
                    JSONArray stickersArr = new JSONArray(stickers.values());
                    JSONArray paidSticker = v.getJSONArray("paid_sticker");

                    ((AdsViewHolder) holder).paid_stickers_lt.post(() -> {
                        try {
                            ((AdsViewHolder) holder).paid_stickers_lt.removeAllViews();
                            for(int i = 0; i < paidSticker.length(); i++) {
                                String sticker = paidSticker.getString(i);

                                View stickerView = ((AdsViewHolder) holder).inflater.inflate(R.layout.paid_sticker, null);
                                stickerView.setPadding(Utilities.dpToPx(context, 2), Utilities.dpToPx(context, 2), Utilities.dpToPx(context, 2), Utilities.dpToPx(context, 2));

                                TextView title_txt = stickerView.findViewById(R.id.title_txt);
                                // Zero width with weight 1 gives every sticker an equal share of
                                // the row; each one except the last gets a 2dp right margin.
                                TableLayout.LayoutParams tlllp = new TableLayout.LayoutParams(0, TableLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                                if(i != paidSticker.length() -1) tlllp.setMargins(0, 0, Utilities.dpToPx(context, 2), 0);
                                title_txt.setLayoutParams(tlllp);

                                int stickerPos = Utilities.getPositionIndex(stickersArr, sticker);
                                JSONObject stickerObj = (JSONObject) stickersArr.get(stickerPos);
                                title_txt.setText(stickerObj.getString("name"));
                                ((AdsViewHolder) holder).paid_stickers_lt.addView(stickerView);
                            }
                        } catch (JSONException e) {}
                    });

                    ((AdsViewHolder) holder).user_date_lt.setVisibility(View.GONE);
                    ((AdsViewHolder) holder).paid_stickers_lt.setVisibility(View.VISIBLE);
                } else {
                    ((AdsViewHolder) holder).user_date_lt.setVisibility(View.VISIBLE);
                    ((AdsViewHolder) holder).paid_stickers_lt.setVisibility(View.GONE);
                }
            }
        } catch (JSONException e) {
            // Only JSON errors land here; other runtime exceptions from this bind pass to the
            // caller.
            Log.d("MyActivity", "AdsListAdapter JSONException ex = " + e);
        }
    }


    @Override
    public int getItemCount() {
        return dataset.size();
    }

    public void setOnClick(OnItemClicked listener) {
        onClick = listener;
    }

    /**
     * The position is a real adapter position, or -1 (saved-search options) or -2 (open saved
     * search). The object is the list element, or a small JSONObject with topCategoryId and
     * topCategoryName from the category and location slots.
     */
    public interface OnItemClicked {
        void onItemClick(int position, Object obj);
    }

    /**
     * ************************************************************
     * Ad item view holder
     * ************************************************************
     */
    public class AdsViewHolder extends RecyclerView.ViewHolder {
        public TextView title_txt, price_default_txt, price_other_txt, price_default_m2_txt, price_other_m2_txt, price_deviation_txt, published_txt, seller_txt, view_counter_txt, favourite_counter_txt, comment_counter_txt;
        public LinearLayout blockMsg_layout, view_counter_lt, favourite_counter_lt, comment_counter_lt, vip_ad_layout, totop_ad_layout, urgent_ad_layout, premium_layout, textBlock_lt, restore_ad_btn, ad_status_lt, pay_lt;
        public RelativeLayout user_date_lt;
        public LinearLayout seller_outer_lt, seller_inner_lt, counters_lt, paid_stickers_lt;
        public ImageView thumbnail_img, upped_at_icon;
        public TextView location_txt;
        private CardView cardView;
        private ImageView top_img, vip_img, urgent_img, color_img, verified_ico;
        private ImageView youtube_ico, autoup_img, price_change_img, dealer_verified_img, user_image;
        /**
         * Used to inflate the paid-sticker views.
         */
        private LayoutInflater inflater;

        public AdsViewHolder(View v) {
            super(v);
            title_txt = v.findViewById(R.id.title_txt);
            price_default_txt = v.findViewById(R.id.price_default_txt);
            price_other_txt = v.findViewById(R.id.price_other_txt);
            price_default_m2_txt = v.findViewById(R.id.price_default_m2_txt);
            price_other_m2_txt = v.findViewById(R.id.price_other_m2_txt);
            price_deviation_txt = v.findViewById(R.id.price_deviation_txt);
            price_change_img = v.findViewById(R.id.price_change_img);
            published_txt = v.findViewById(R.id.published_txt);
            thumbnail_img = v.findViewById(R.id.thumbnail_img);
            seller_outer_lt = v.findViewById(R.id.seller_outer_lt);

            // The tag is set during bind only for company listings, so for private sellers the tap
            // does nothing.
            seller_outer_lt.setOnClickListener(view -> {
                if(view.getTag() != null) {
                    Intent intent = new Intent(context, CompanyDetailActivity.class);
                    // The tag holds the Integer dealer id and is read back through its string
                    // form.
                    intent.putExtra("dealer_id", Integer.parseInt(view.getTag().toString()));
                    context.startActivity(intent);
                }
            });

            seller_inner_lt = v.findViewById(R.id.seller_inner_lt);
            seller_txt = seller_inner_lt.findViewById(R.id.seller_txt);
            upped_at_icon = v.findViewById(R.id.upped_at_icon);
            youtube_ico = v.findViewById(R.id.youtube_ico);
            verified_ico = v.findViewById(R.id.verified_ico);
            dealer_verified_img = v.findViewById(R.id.dealer_verified_img);
            view_counter_lt = v.findViewById(R.id.view_counter_lt);
            favourite_counter_lt = v.findViewById(R.id.favourite_counter_lt);
            comment_counter_lt = v.findViewById(R.id.comment_counter_lt);
            view_counter_txt = view_counter_lt.findViewById(R.id.view_counter_txt);
            favourite_counter_txt = favourite_counter_lt.findViewById(R.id.favourite_counter_txt);
            comment_counter_txt = comment_counter_lt.findViewById(R.id.comment_counter_txt);
            cardView = v.findViewById(R.id.cardView);
            vip_ad_layout = v.findViewById(R.id.vip_ad_layout);
            totop_ad_layout = v.findViewById(R.id.totop_ad_layout);
            urgent_ad_layout = v.findViewById(R.id.urgent_ad_layout);
            premium_layout = v.findViewById(R.id.premium_layout);
            textBlock_lt = v.findViewById(R.id.textBlock_lt);
            restore_ad_btn = v.findViewById(R.id.restore_ad_btn);
            ad_status_lt = v.findViewById(R.id.ad_status_lt);
            counters_lt = v.findViewById(R.id.counters_lt);
            pay_lt = itemView.findViewById(R.id.pay_lt);
            pay_lt.setOnClickListener(view -> {
                try {
                    // The position is read at click time, so it follows moves made since bind.
                    int position = getAdapterPosition();
                    JSONObject m = (JSONObject) dataset.get(position);
                    // The status is checked again at click time before the pay dialog opens.
                    if(m.getInt("status") == 4) {
                        Utilities.showPayDialog(fragment, context, m.getString("slug"));
                    }
                } catch (JSONException e) {}
            });

            // A tap on the whole card reports the listing with its current position. A position
            // that is not in the list's range, such as -1 while layout is pending, throws
            // IndexOutOfBoundsException, which is ignored here.
            v.setOnClickListener(view -> {
                try {
                    //show ad page
                    int position = getAdapterPosition();
                    JSONObject obj = (JSONObject) dataset.get(position);
                    onClick.onItemClick(position, obj);

                } catch (IndexOutOfBoundsException iobe) {
                }
            });
            user_image = v.findViewById(R.id.user_image);
            paid_stickers_lt = v.findViewById(R.id.paid_stickers_lt);
            user_date_lt = v.findViewById(R.id.user_date_lt);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
    }


    /**
     * ************************************************************
     * SavedSearchAd holder
     * ************************************************************
     */
    public class SavedSearchAdHolder extends RecyclerView.ViewHolder {
        private final TextView title_txt;
        private final LinearLayout options_lt;
        private final ImageButton options_btn;
        private Switch switch_btn;
        private RelativeLayout itemView_rt;

        public SavedSearchAdHolder(View v) {
            super(v);
            title_txt = v.findViewById(R.id.title_txt);
            options_lt = v.findViewById(R.id.options_lt);
            options_btn = v.findViewById(R.id.options_btn);
            switch_btn = v.findViewById(R.id.switch_btn);
            itemView_rt = v.findViewById(R.id.itemView_rt);

            //Show popup menu for remove SavedSearchAdItem
            options_btn.setOnClickListener(view -> {
                try {
                    int position = getAdapterPosition();
                    Object obj = dataset.get(position);
                    onClick.onItemClick(-1, obj);
                } catch (IndexOutOfBoundsException iobe) {
                }
            });

            //Open Ads list
            itemView_rt.setOnClickListener(view -> {
                try {
                    int position = getAdapterPosition();
                    Object obj = dataset.get(position);
                    onClick.onItemClick(-2, obj);
                } catch (IndexOutOfBoundsException iobe) {
                }
            });
        }
    }


    /**
     * ************************************************************
     * Top category slot
     * ************************************************************
     */
    public class TopCategoryHolder extends RecyclerView.ViewHolder {
        public TopCategoryHolder(View v) {
            super(v);

            try {
                // Each entry's "icon" names a view id in this layout. That LinearLayout is made
                // visible and wired, and categories not in the array stay as the layout left them.
                JSONArray cats = TopCategorySlot.categories;
                for(int i = 0; i < cats.length(); i++) {
                    LinearLayout category = v.findViewById(context.getResources().getIdentifier(cats.getJSONObject(i).getString("icon"), "id", context.getPackageName()));
                    category.setVisibility(View.VISIBLE);
                    category.setOnClickListener(tmpV -> {
                        // The category id is the view's own tag, and its label is the child tagged
                        // with that id plus "_txt".
                        TextView catName = tmpV.findViewWithTag(tmpV.getTag().toString() + "_txt");
                        try {
                            int position = getAdapterPosition();
                            JSONObject a = new JSONObject();
                            a.put("topCategoryId", tmpV.getTag().toString());
                            a.put("topCategoryName", catName.getText().toString());

                            // The payload carries the category id as a string and the shown name.
                            onClick.onItemClick(position, a);
                        } catch (JSONException e) {}
                    });
                }
            } catch (JSONException e) {}
        }
    }

    /**
     * ************************************************************
     * SelectLocationSlot
     * ************************************************************
     */
    public class SelectLocationHolder extends RecyclerView.ViewHolder {
        private final TextView title_txt;

        public SelectLocationHolder(View v) {
            super(v);

            title_txt = v.findViewById(R.id.title_txt);
            v.setOnClickListener(view -> {
                try {
                    int position = getAdapterPosition();
                    JSONObject a = new JSONObject();
                    // The same payload shape as the category taps, with -3 as the id, so the
                    // handler tells this row apart by topCategoryId.
                    a.put("topCategoryId", -3); //-3 - SelectLocationSlot
                    a.put("topCategoryName", "");
                    onClick.onItemClick(position, a);
                } catch (JSONException e) {}
            });
        }
    }

    /**
     * ************************************************************
     * Yandex banner
     * ************************************************************
     */
    public class YandexAdBannerHolder extends RecyclerView.ViewHolder {
        private final NativeAdView nativeAdView;
        private final MediaView nativeImageAd_ad_media;
        private final LinearLayout nativeGenericAd_lt;
        private final ImageButton local_ads_btn;

        public YandexAdBannerHolder(View v) {
            super(v);

            nativeAdView = v.findViewById(R.id.native_ad_container);
            nativeImageAd_ad_media = v.findViewById(R.id.nativeImageAd_ad_media);
            nativeGenericAd_lt = v.findViewById(R.id.nativeGenericAd_lt);
            local_ads_btn = v.findViewById(R.id.local_ads_btn);
            local_ads_btn.setOnClickListener(view -> {
                // The button that appears on media-only ads opens the app's own ads page.
                Utilities.openAdsPage(context);
            });
        }
    }

    /**
     * Binds a Yandex native banner to the holder views
     *
     * @param nativeAd
     * @param holder
     */
    private void bindNativeBanner(NativeAd nativeAd, YandexAdBannerHolder holder) {
        try {
            final NativeAdView nativeAdView = holder.nativeAdView;
            NativeAdViewBinder adViewBinder;

            // The ad type is compared by enum name. Media-only ads show just the media view and
            // the local ads button; every other type uses the full generic layout.
            if (nativeAd.getAdType().name().equals("MEDIA")) {
                holder.local_ads_btn.setVisibility(View.VISIBLE);
                holder.nativeGenericAd_lt.setVisibility(View.GONE);
                holder.nativeImageAd_ad_media.setVisibility(View.VISIBLE);

                // Only the media view is registered for this type.
                adViewBinder = new NativeAdViewBinder.Builder(nativeAdView)
                        .setMediaView(nativeAdView.findViewById(R.id.nativeImageAd_ad_media))
                        .build();
            } else {
                holder.local_ads_btn.setVisibility(View.GONE);
                holder.nativeGenericAd_lt.setVisibility(View.VISIBLE);
                holder.nativeImageAd_ad_media.setVisibility(View.GONE);

                // Every asset view of the generic layout is registered, so the ad can fill title,
                // body, icon and the rest.
                adViewBinder = new NativeAdViewBinder.Builder(nativeAdView)
                        .setBodyView(nativeAdView.findViewById(R.id.ad_body))
                        .setMediaView(nativeAdView.findViewById(R.id.ad_media))
                        .setDomainView(nativeAdView.findViewById(R.id.ad_domain))
                        .setFeedbackView(nativeAdView.findViewById(R.id.ad_feedback))
                        .setSponsoredView(nativeAdView.findViewById(R.id.ad_advertiser))
                        .setTitleView(nativeAdView.findViewById(R.id.ad_headline))
                        .setCallToActionView(nativeAdView.findViewById(R.id.ad_call_to_action))
                        .setIconView(nativeAdView.findViewById(R.id.ad_icon))
                        .setWarningView(nativeAdView.findViewById(R.id.ad_warning))
                        .setAgeView(nativeAdView.findViewById(R.id.ad_age))
                        .build();
            }

            // If binding throws NativeAdException, the steps below are skipped and the container
            // keeps its previous visibility.
            nativeAd.bindNativeAd(adViewBinder);
            // Domain and feedback are hidden after bindNativeAd, so they stay hidden whatever
            // state binding leaves them in.
            nativeAdView.findViewById(R.id.ad_domain).setVisibility(View.GONE);
            nativeAdView.findViewById(R.id.ad_feedback).setVisibility(View.GONE);
            // The container is made visible only after a successful bind.
            nativeAdView.setVisibility(View.VISIBLE);
        } catch (NativeAdException e) {
            Log.d("MyActivity", "bindNativeBanner() exception = " + e.getMessage());
        }
    }
}
