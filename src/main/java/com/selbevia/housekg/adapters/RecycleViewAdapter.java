/*
 * Renders a mixed list of ItemObj rows in a RecyclerView, where each item's type code selects a
 * layout and a holder class, and binding fills the views from the item's title, hint and flags
 * plus a JSON string kept in dataStr. The adapter holds two lists: list is the full data the
 * filter searches, and filteredList is what is shown, counted and indexed by every position.
 * Filtering by title replaces filteredList, and when the data holds company rows it also regroups
 * them with verified companies first under generated headers. Row clicks go to one OnItemClicked
 * listener with the position and item; some handlers first write the chosen value into the item's
 * key or dataStr. Images load asynchronously through Ion, with a day or night placeholder picked
 * on each bind.
 */
package com.selbevia.housekg.adapters;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.selbevia.housekg.R;
import com.selbevia.housekg.common.Utilities;
import com.selbevia.housekg.models.BasicMapView;
import com.selbevia.housekg.models.ItemObj;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.koushikdutta.ion.Ion;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;
import com.nex3z.flowlayout.FlowLayout;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holders, click handlers and getItemCount all read filteredList, so any position passed around
 * here is an index into the filtered list, not into the full list.
 */
public class RecycleViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {

    /**
     * Cached once from the context so the bind code can turn built drawable names into resource
     * ids with getIdentifier.
     */
    private Resources resources;
    private String packageName;
    private Context context;
    /**
     * The full data that performFiltering searches; filteredList is the subset currently
     * displayed, and both start as the same list object.
     */
    private List<ItemObj> list;
    private List<ItemObj> filteredList;
    /**
     * Null until setOnClick is called; most holders read this field at click time, so a row
     * clicked before it is set has no listener to call.
     */
    private OnItemClicked onClick;

    /**
     * Both fields point to the same list, so until a filter result is published, display and
     * search share one collection.
     */
    public RecycleViewAdapter(Context context, List<ItemObj> itemList) {
        this.context = context;
        this.list = itemList;
        this.filteredList = itemList;
        resources = context.getResources();
        packageName = context.getPackageName();
    }

    /**
     * Swaps both lists together but calls no notify method, so the caller has to trigger a refresh
     * for the change to appear.
     */
    public void setData(List<ItemObj> itemList) {
        list = itemList;
        filteredList = itemList;
    }

    @Override
    public int getItemViewType(int position) {
        // Defaults to 0 when the list or the item is null, which sends such a position to the
        // header layout in onCreateViewHolder.
        int type = 0;
        if (filteredList != null) {
            ItemObj ItemObj = filteredList.get(position);
            if (ItemObj != null) {
                type = ItemObj.type;
            }
        }
        return type;
    }

    /**
     * Row holder for type 0 items; it shows a title and an optional subtitle button.
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        private TextView title_txt;
        private Button subtitle_btn;

        public HeaderViewHolder(View v) {
            super(v);
            title_txt = v.findViewById(R.id.title_txt);
            subtitle_btn = v.findViewById(R.id.subtitle_btn);

            // getAdapterPosition is read when the click happens, not when the holder is built, so
            // the item reported is the one now at this row.
            v.setOnClickListener(view -> {
                int position = getAdapterPosition();
                final ItemObj ItemObj = filteredList.get(position);

                onClick.onItemClick(position, ItemObj);
            });

            // The subtitle button reports the same position and item as a tap on the row, so the
            // listener cannot tell the two apart.
            subtitle_btn.setOnClickListener(view -> {
                int position = getAdapterPosition();
                final ItemObj ItemObj = filteredList.get(position);

                onClick.onItemClick(position, ItemObj);
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView;

        switch (viewType) {
            case 0:
                // Inflating with the parent but attachToRoot false applies the parent's layout
                // params while leaving the RecyclerView to add the view itself.
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_header, parent, false);
                return new HeaderViewHolder(itemView);
            case 6:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_article, parent, false);
                return new ArticleViewHolder(itemView);
            case 49:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_price_history, parent, false);
                return new PriceHistoryViewHolder(itemView);
            case 18:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_balance, parent, false);
                return new BalanceViewHolder(itemView);
            case 22:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_building, parent, false);
                return new BuildingViewHolder(itemView);
            case 23:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_builder, parent, false);
                return new BuilderViewHolder(itemView);
            case 24:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_company, parent, false);
                return new CompanyViewHolder(itemView);
            case 21:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_label_with_icon, parent, false);
                // This holder keeps the listener passed here, so setOnClick must already have been
                // called when the holder is created.
                return new LabelWithIconViewHolder(itemView, onClick);
            case 17:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_label_with_action, parent, false);
                return new LabelWithActionViewHolder(itemView);
            case 43:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_left_right_label_with_action, parent, false);
                // Same as the label with icon case: the listener is captured now, and a later
                // setOnClick does not reach holders that already exist.
                return new LabelLeftRightWithActionViewHolder(itemView, onClick);
            case 32:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_search_item, parent, false);
                // Search rows also capture the listener at creation rather than reading the field
                // at click time.
                return new SearchItemViewHolder(itemView, onClick);
            case 33:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_bonus_plan, parent, false);
                return new BonusViewHolder(itemView);
            case 42:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_realty_report, parent, false);
                return new RealtyReportViewHolder(itemView);
            case 44:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_payment_history, parent, false);
                return new PaymentHistoryViewHolder(itemView);
            case 16:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_thumb, parent, false);
                return new ThumbViewHolder(itemView);
            case 27:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_contact_workhours, parent, false);
                return new WorkhoursViewHolder(itemView);
            case 25:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_contact_phone, parent, false);
                return new PhoneViewHolder(itemView);
            case 26:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_contact_url, parent, false);
                return new UrlViewHolder(itemView);
            case 28:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_contact_location, parent, false);
                return new LocationViewHolder(itemView);
            case 29:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_social_links, parent, false);
                return new SocialLinksViewHolder(itemView);
            default:
                return null;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // A null item skips the whole bind, so a recycled holder keeps whatever the previous item
        // drew into it.
        final ItemObj ItemObj = filteredList.get(position);

        if (ItemObj != null) {
            // Branches without their own try let a JSONException reach this catch, which ends the
            // bind early and skips the selection and hidden steps below.
            try {
                JSONObject jsonObject;

                switch (ItemObj.type) {
                    case 0:
                        // The cast relies on getItemViewType having routed type 0 to
                        // HeaderViewHolder in onCreateViewHolder.
                        HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
                        ((HeaderViewHolder) holder).title_txt.setText(ItemObj.title);

                        // Only the company_header key stretches the row across all columns and
                        // adds 15dp of top padding; the cast requires a StaggeredGridLayoutManager
                        // for such rows.
                        if (ItemObj.key.equals("company_header")) {
                            StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
                            layoutParams.setFullSpan(true);
                            headerHolder.title_txt.setPadding(0, Utilities.dpToPx(context, 15), 0, 0);
                        }

                        // hint must not be null here; an empty hint hides the button so a recycled
                        // header doesn't keep an old subtitle.
                        if (!ItemObj.hint.isEmpty()) {
                            headerHolder.subtitle_btn.setText(ItemObj.hint);
                            headerHolder.subtitle_btn.setVisibility(View.VISIBLE);
                        } else {
                            headerHolder.subtitle_btn.setVisibility(View.GONE);
                        }

                        break;
                    // Balance rows show hint as the balance and title as the id, with no JSON
                    // involved.
                    case 18:
                        ((BalanceViewHolder) holder).balance_txt.setText(ItemObj.hint);
                        ((BalanceViewHolder) holder).id_txt.setText(ItemObj.title);
                        break;
                    case 6:
                        ((ArticleViewHolder) holder).title_txt.setText(ItemObj.title);

                        // The inner catch ends this branch on a missing field but lets the bind go
                        // on to the selection and hidden steps.
                        try {
                            jsonObject = new JSONObject(ItemObj.dataStr);

                            // The placeholder is picked on every bind, so a change to or from
                            // night mode shows up on the next bind.
                            int img = !Utilities.isNightMode() ? R.drawable.no_image : R.drawable.no_image_dark;

                            // Ion shows the placeholder while the image loads and the same
                            // drawable if the load fails.
                            Ion.with(((ArticleViewHolder) holder).thumbnail_img)
                                    .placeholder(img)
                                    .error(img)
                                    .load(jsonObject.getString("image_url"));

                            ((ArticleViewHolder) holder).excerpt_txt.setText(jsonObject.getString("excerpt"));

                            // created_at is reparsed and printed with only the year, month and
                            // day, separated by dots.
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
                            SimpleDateFormat sdout = new SimpleDateFormat("yyyy.MM.dd");
                            Date date = null;

                            // A ParseException is caught here on its own, so a bad date only
                            // blanks the date text and author and counter are still filled.
                            try {
                                date = sdf.parse(jsonObject.getString("created_at"));
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                            ((ArticleViewHolder) holder).date_txt.setText(date != null ? sdout.format(date) : "");
                            ((ArticleViewHolder) holder).author_txt.setText(jsonObject.getString("author"));
                            ((ArticleViewHolder) holder).counter_txt.setText(jsonObject.getString("counter"));
                        } catch (JSONException ignored) {
                        }
                        break;
                    // Price history rows show either a change arrow with its amount or the
                    // description, never both.
                    case 49:
                        try {
                            jsonObject = new JSONObject(ItemObj.dataStr);
                            ((PriceHistoryViewHolder) holder).date_txt.setText(jsonObject.getString("date"));
                            ((PriceHistoryViewHolder) holder).price_txt.setText(jsonObject.getString("price"));

                            // isNull is true both for a missing key and for JSON null; otherwise a
                            // move value of X resolves to the drawable move_X by name.
                            if (!jsonObject.isNull("move")) {
                                Drawable drawable = resources.getDrawable(resources.getIdentifier("move_" + jsonObject.getString("move"), "drawable", context.getPackageName()));
                                ((PriceHistoryViewHolder) holder).price_change_img.setImageDrawable(drawable);

                                ((PriceHistoryViewHolder) holder).price_change_txt.setText(jsonObject.getString("change"));
                                ((PriceHistoryViewHolder) holder).desc_txt.setVisibility(View.GONE);

                                ((PriceHistoryViewHolder) holder).price_change_txt.setVisibility(View.VISIBLE);
                                ((PriceHistoryViewHolder) holder).price_change_img.setVisibility(View.VISIBLE);
                            } else {
                                ((PriceHistoryViewHolder) holder).desc_txt.setVisibility(View.VISIBLE);

                                ((PriceHistoryViewHolder) holder).price_change_txt.setVisibility(View.GONE);
                                ((PriceHistoryViewHolder) holder).price_change_img.setVisibility(View.GONE);
                            }
                        } catch (JSONException e) {
                            // Any missing field logs the exception and leaves this row as far as
                            // it was filled.
                            Log.d("MyActivity", "JSONException e = " + e);
                        }
                        break;
                    case 44:
                        try {
                            jsonObject = new JSONObject(ItemObj.dataStr);
                            String title;
                            // The payment account description wins when it is present and not
                            // null; otherwise the product name is the title.
                            if (jsonObject.has("payment_account_description") && !jsonObject.isNull("payment_account_description")) {
                                title = jsonObject.getString("payment_account_description");
                            } else {
                                title = jsonObject.getString("product");
                            }
                            ((PaymentHistoryViewHolder) holder).title_txt.setText(title);
                            ((PaymentHistoryViewHolder) holder).date_txt.setText(jsonObject.getString("created_at"));
                            ((PaymentHistoryViewHolder) holder).amount_txt.setText(jsonObject.getString("amount"));

                            // Service images take precedence over ad images when the service array
                            // exists and is not null.
                            String ads_key = "ad_images";
                            if (jsonObject.has("service_images") && !jsonObject.isNull("service_images")) {
                                ads_key = "service_images";
                            }

                            // isNull also covers a missing key, which hides the thumbnail; an
                            // empty array makes get(0) throw, so the catch below leaves the
                            // thumbnail as it was.
                            if (!jsonObject.isNull(ads_key)) {
                                // Only the thumb URL of the first image in the chosen array is
                                // shown.
                                String img_url = ((JSONObject) jsonObject.getJSONArray(ads_key).get(0)).getString("thumb");

                                int img = !Utilities.isNightMode() ? R.drawable.no_image : R.drawable.no_image_dark;

                                Ion.with(((PaymentHistoryViewHolder) holder).thumbnail_img)
                                        .placeholder(img)
                                        .error(img)
                                        .load(img_url);
                                ((PaymentHistoryViewHolder) holder).thumbnail_img.setVisibility(View.VISIBLE);
                            } else {
                                ((PaymentHistoryViewHolder) holder).thumbnail_img.setVisibility(View.GONE);
                            }
                        } catch (JSONException e) {
                            Log.d("MyActivity", "JSONException e = " + e);
                        }
                        break;
                    // This branch has no inner try, so a missing field here skips the rest of the
                    // bind through the outer catch.
                    case 22:
                        ((BuildingViewHolder) holder).title_txt.setText(ItemObj.title);
                        jsonObject = new JSONObject(ItemObj.dataStr);

                        int img = !Utilities.isNightMode() ? R.drawable.no_image : R.drawable.no_image_dark;

                        // JSONArray.isNull(0) is also true for an empty images array, in which
                        // case Ion is given an empty URL.
                        Ion.with(((BuildingViewHolder) holder).thumbnail_img)
                                .placeholder(img)
                                .error(img)
                                .load((!jsonObject.getJSONArray("images").isNull(0) ?
                                        jsonObject.getJSONArray("images").getJSONObject(0).getString("url") :
                                        ""));

                        // The builder logo uses the same placeholder and error drawable as the
                        // building photo.
                        Ion.with(((BuildingViewHolder) holder).builder_logo_image)
                                .placeholder(img)
                                .error(img)
                                .load(jsonObject.getString("builder_logo"));

                        // A missing or null price hides the line and clears its text; otherwise
                        // the integer price is formatted into the from_price_m2 string.
                        if (jsonObject.has("price") && !jsonObject.isNull("price")) {
                            ((BuildingViewHolder) holder).price_txt.setText(resources.getString(R.string.from_price_m2, jsonObject.getInt("price")));
                            ((BuildingViewHolder) holder).price_txt.setVisibility(View.VISIBLE);
                        } else {
                            ((BuildingViewHolder) holder).price_txt.setVisibility(View.GONE);
                            ((BuildingViewHolder) holder).price_txt.setText("");
                        }

                        ((BuildingViewHolder) holder).location_txt.setText(jsonObject.getString("address"));

                        // An empty building_state hides its whole layout; the key itself must be
                        // present or getString throws.
                        if (jsonObject.getString("building_state").isEmpty()) {
                            ((BuildingViewHolder) holder).building_state_layout.setVisibility(View.GONE);
                        } else {
                            ((BuildingViewHolder) holder).building_state_layout.setVisibility(View.VISIBLE);
                            ((BuildingViewHolder) holder).building_state_txt.setText(jsonObject.getString("building_state"));
                        }

                        ((BuildingViewHolder) holder).builder_name_txt.setText(jsonObject.getString("builder_name"));

                        // Rating display is handed to Utilities.ratingHelper together with the
                        // row's rating layout and the whole JSON object.
                        Utilities.ratingHelper(((BuildingViewHolder) holder).rating_layout, jsonObject, "listing", context);
                        break;
                    // Builder rows keep any JSONException inside this branch, so the selection and
                    // hidden steps still run.
                    case 23:
                        ((BuilderViewHolder) holder).title_txt.setText(ItemObj.title);

                        try {
                            jsonObject = new JSONObject(ItemObj.dataStr);
                            int default_img = !Utilities.isNightMode() ? R.drawable.no_image : R.drawable.no_image_dark;

                            Ion.with(((BuilderViewHolder) holder).thumbnail_img)
                                    .placeholder(default_img)
                                    .error(default_img)
                                    .load(jsonObject.getString("logo"));

                            ((BuilderViewHolder) holder).location_txt.setText(jsonObject.getString("address"));
                            ((BuilderViewHolder) holder).desc_txt.setText(resources.getString(R.string.buildings_amount, jsonObject.getJSONArray("buildings").length()));

                            // The rating goes through the same helper and mode string as building
                            // rows.
                            Utilities.ratingHelper(((BuilderViewHolder) holder).rating_layout, jsonObject, "listing", context);
                        } catch (JSONException ignored) {
                        }
                        break;
                    // Company rows have no inner try, so a missing logo_path, total_ad_count,
                    // productName or plan_id ends the bind at the outer catch.
                    case 24:
                        ((CompanyViewHolder) holder).title_txt.setText(ItemObj.title);
                        jsonObject = new JSONObject(ItemObj.dataStr);

                        int def_img = !Utilities.isNightMode() ? R.drawable.no_image : R.drawable.no_image_dark;

                        Ion.with(((CompanyViewHolder) holder).thumbnail_img)
                                .placeholder(def_img)
                                .error(def_img)
                                .load(jsonObject.getString("logo_path"));

                        ((CompanyViewHolder) holder).counter_txt.setText(resources.getString(R.string.ads_amount, jsonObject.getInt("total_ad_count")));

                        Utilities.ratingHelper(((CompanyViewHolder) holder).rating_layout, jsonObject, "listing", context);

                        ((CompanyViewHolder) holder).dealer_plan_type_txt.setText(jsonObject.getString("productName"));
                        ((CompanyViewHolder) holder).dealer_plan_type_txt.setText(jsonObject.getString("productName"));
                        // plan_id 7 gets the dealer background with white text, any other plan the
                        // rounded_bg_type_5 background with black text; both branches set both
                        // values so a reused holder never keeps the other style.
                        if (jsonObject.getInt("plan_id") == 7) {
                            ((CompanyViewHolder) holder).dealer_plan_type_lt.setBackground(context.getResources().getDrawable(R.drawable.rounded_bg_type_dealer));
                            ((CompanyViewHolder) holder).dealer_plan_type_txt.setTextColor(0xFFFFFFFF);
                        } else {
                            ((CompanyViewHolder) holder).dealer_plan_type_lt.setBackground(context.getResources().getDrawable(R.drawable.rounded_bg_type_5));
                            ((CompanyViewHolder) holder).dealer_plan_type_txt.setTextColor(context.getResources().getColor(R.color.black));

                        }

                        // The has check comes first, so a company without is_verified gets the
                        // badge hidden rather than an exception.
                        if (jsonObject.has("is_verified") && jsonObject.getInt("is_verified") == 1) {
                            ((CompanyViewHolder) holder).dealer_verified_img.setVisibility(View.VISIBLE);
                        } else {
                            ((CompanyViewHolder) holder).dealer_verified_img.setVisibility(View.GONE);
                        }

                        break;
                    // Label rows show a title, an optional arrow and an icon chosen by name from
                    // the JSON.
                    case 21:
                        ((LabelWithIconViewHolder) holder).title_txt.setText(ItemObj.title);

                        // The arrow is set in both directions each time so a recycled holder
                        // doesn't carry it over.
                        if (ItemObj.isShowArrowIcon) {
                            ((LabelWithIconViewHolder) holder).arrow_ico.setVisibility(View.VISIBLE);
                        } else {
                            ((LabelWithIconViewHolder) holder).arrow_ico.setVisibility(View.GONE);
                        }

                        jsonObject = new JSONObject(ItemObj.dataStr);
                        // getIdentifier returns 0 when no drawable of that name exists, which the
                        // next check turns into the no_image fallback.
                        int res_id = resources.getIdentifier("@drawable/" + jsonObject.get("icon"), null, packageName);

                        if (res_id == 0) {
                            String defImg = Utilities.isNightMode() ? "no_image_dark" : "no_image";
                            res_id = resources.getIdentifier("@drawable/" + defImg, null, packageName);
                        }

                        // After the fallback res_id refers to an existing drawable as long as the
                        // no_image drawables exist.
                        Drawable drawable = resources.getDrawable(res_id);
                        ((LabelWithIconViewHolder) holder).cat_ico.setImageDrawable(drawable);

                        break;
                    case 17:
                        ((LabelWithActionViewHolder) holder).title_txt.setText(ItemObj.title);
                        break;
                    // Title on the left and hint on the right, with the arrow again set both ways
                    // on each bind.
                    case 43:
                        ((LabelLeftRightWithActionViewHolder) holder).title_txt.setText(ItemObj.title);
                        ((LabelLeftRightWithActionViewHolder) holder).number_txt.setText(ItemObj.hint);

                        if (ItemObj.isShowArrowIcon) {
                            ((LabelLeftRightWithActionViewHolder) holder).arrow_ico.setVisibility(View.VISIBLE);
                        } else {
                            ((LabelLeftRightWithActionViewHolder) holder).arrow_ico.setVisibility(View.GONE);
                        }
                        break;
                    case 32:
                        ((SearchItemViewHolder) holder).title_txt.setText(ItemObj.title);
                        ((SearchItemViewHolder) holder).cat_txt.setText(Utilities.getBreadcrumbFull(ItemObj.hint));
                        break;
                    // Bonus rows have two forms: one with a title only, and one with an amount and
                    // an optional percentage extra.
                    case 33:
                        jsonObject = new JSONObject(ItemObj.dataStr);
                        // The presence of title alone decides the form; a titled row hides the
                        // discount line and the to_balance text.
                        if (jsonObject.has("title")) {
                            ((BonusViewHolder) holder).balance_rb.setText(jsonObject.getString("title"));
                            ((BonusViewHolder) holder).discount_balance.setVisibility(View.INVISIBLE);
                            ((BonusViewHolder) holder).to_balance.setVisibility(View.GONE);
                        } else {
                            ((BonusViewHolder) holder).balance_rb.setText(Utilities.formatToThousands(Long.valueOf(jsonObject.getInt("amount"))) + " " + resources.getString(R.string.edinits));
                            ((BonusViewHolder) holder).to_balance.setVisibility(View.VISIBLE);
                            // A zero percent shows the amount only, hiding both the discount and
                            // the to_balance text.
                            if (jsonObject.getDouble("percent") == 0) {
                                ((BonusViewHolder) holder).discount_balance.setVisibility(View.INVISIBLE);
                                ((BonusViewHolder) holder).to_balance.setVisibility(View.GONE);
                            } else {
                                // The product is done in double arithmetic and then rounded:
                                // amount 1000 with percent 7.5 gives 75, and amount 150 with
                                // percent 3 gives 4.5, which rounds to 5.
                                int dis_amnt = (int) Math.round(jsonObject.getInt("amount") * jsonObject.getDouble("percent") / 100);
                                ((BonusViewHolder) holder).discount_balance.setVisibility(View.VISIBLE);
                                ((BonusViewHolder) holder).discount_balance.setText("+" + resources.getString(R.string.from_som, dis_amnt));
                                ((BonusViewHolder) holder).to_balance.setVisibility(View.VISIBLE);
                            }
                        }
                        ((BonusViewHolder) holder).balance_rb.setChecked(false);
                        // The row's position is saved on the item so the click handler can later
                        // call notifyItemChanged on this exact row when it unselects it.
                        ItemObj.adapterPosition = position;
                        // selectedIndex stores a position, so a row is checked only when the saved
                        // value equals the position being bound.
                        if (ItemObj.selectedIndex == position) {
                            ((BonusViewHolder) holder).balance_rb.setChecked(true);
                        }
                        break;
                    // Realty report rows show an optional code line, an optional address line, a
                    // date and a status icon.
                    case 42:
                        jsonObject = new JSONObject(ItemObj.dataStr);

                        // The code line is shown only for a non-empty hint, with the label part
                        // wrapped in strong tags and turned into bold text by Html.fromHtml.
                        if (ItemObj.hint != null && !ItemObj.hint.isEmpty()) {
                            Spanned spanned = Html.fromHtml("<strong>" + context.getResources().getString(R.string.eni_code) + ": </strong>" + ItemObj.hint);
                            SpannableStringBuilder ssb = new SpannableStringBuilder(spanned);

                            ((RealtyReportViewHolder) holder).title_txt.setText(ssb);
                            ((RealtyReportViewHolder) holder).title_txt.setVisibility(View.VISIBLE);
                        } else {
                            ((RealtyReportViewHolder) holder).title_txt.setVisibility(View.GONE);
                        }

                        // The address line follows the same pattern using title, and hides itself
                        // when title is null or empty.
                        if (ItemObj.title != null && !ItemObj.title.isEmpty()) {
                            Spanned spanned = Html.fromHtml("<strong>" + context.getResources().getString(R.string.address) + ": </strong>" + ItemObj.title);
                            SpannableStringBuilder ssb = new SpannableStringBuilder(spanned);

                            ((RealtyReportViewHolder) holder).desc_txt.setText(ssb);
                            ((RealtyReportViewHolder) holder).desc_txt.setVisibility(View.VISIBLE);
                        } else {
                            ((RealtyReportViewHolder) holder).desc_txt.setVisibility(View.GONE);
                        }

                        ((RealtyReportViewHolder) holder).date_txt.setText(Utilities.parseDate(jsonObject.getString("created_at")));

                        // The status value picks the drawable realty_status_ plus that value by
                        // name.
                        int rsId = resources.getIdentifier("@drawable/realty_status_" + jsonObject.getString("status"), null, packageName);
                        ((RealtyReportViewHolder) holder).report_status_img.setImageDrawable(resources.getDrawable(rsId));

                        break;
                    // Thumbnail grid rows build one tile per entry of the JSON array in
                    // selectedData.
                    case 16:
                        FlowLayout flowLayout = ((ThumbViewHolder) holder).flowLayout;
                        // Clearing right away stops a recycled holder from showing the previous
                        // item's tiles until the posted build runs.
                        flowLayout.removeAllViews();
                        if (ItemObj.selectedData != null) {
                            // Thumbnails are sized from the laid-out width, so build them after layout
                            flowLayout.post(() -> {
                                try {
                                    flowLayout.removeAllViews();
                                    // selectedData is parsed inside the posted runnable, so a
                                    // JSONException here is logged rather than reaching the outer
                                    // catch.
                                    JSONArray jsonArray = new JSONArray(ItemObj.selectedData);
                                    // getWidth returns an int, so the division is already an
                                    // integer and floor changes nothing: a width of 900 gives 300,
                                    // and each tile becomes 285 by 285 below.
                                    int w = (int) Math.floor(flowLayout.getWidth() / 3);
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        final JSONObject jObj = jsonArray.getJSONObject(i);
                                        String key = jObj.getString("key");
                                        // Hyphens become underscores because Android resource
                                        // names cannot contain them, so key a-b looks up the
                                        // drawable a_b_ic.
                                        String resName = "@drawable/" + key.replace("-", "_") + "_ic";
                                        int resId = resources.getIdentifier(resName, null, packageName);
                                        // A key with no matching drawable falls back to the day or
                                        // night no_image drawable.
                                        if (resId == 0) {
                                            String noImage = Utilities.isNightMode() ? "no_image_dark" : "no_image";
                                            resId = resources.getIdentifier("@drawable/" + noImage, null, packageName);
                                        }
                                        Drawable drawable_w = resources.getDrawable(resId);

                                        // The tile is inflated without a parent, so the size is
                                        // set on its inner thumbLayout, whose params come from the
                                        // inflated layout.
                                        View v = LayoutInflater.from(context).inflate(R.layout.row_thumb_item, null);
                                        ImageView thumbnail = v.findViewById(R.id.thumbnail_image);
                                        thumbnail.setImageDrawable(drawable_w);
                                        RelativeLayout thumbLayout = v.findViewById(R.id.thumbLayout);
                                        ViewGroup.LayoutParams params = thumbLayout.getLayoutParams();
                                        params.width = w - 15;
                                        // Setting the height equal to the width keeps each tile
                                        // square.
                                        params.height = params.width;
                                        thumbLayout.setLayoutParams(params);
                                        // A tap first writes this tile's JSON into the item's
                                        // dataStr, so the listener reads the chosen tile from
                                        // there; the position is the one captured when the row was
                                        // bound.
                                        thumbLayout.setOnClickListener(v1 -> {
                                            ItemObj.dataStr = jObj.toString();
                                            onClick.onItemClick(position, ItemObj);
                                        });
                                        flowLayout.addView(v);
                                    }
                                    // Existing tiles are removed before each build, so a
                                    // rebind of this holder never shows a second set.
                                } catch (JSONException e) {
                                    // A malformed array logs and leaves the tiles added before the
                                    // failing entry in place.
                                    Log.d("MyActivity", "JSONException = " + e);
                                }
                            });
                        }
                        break;
                    // Each social block is shown only when its key exists, and its URL is stored
                    // as the icon's tag for the click handlers in SocialLinksViewHolder.
                    case 29:
                        jsonObject = new JSONObject(ItemObj.dataStr);
                        if (jsonObject.has("instagram")) {
                            ((SocialLinksViewHolder) holder).instagram_lt.setVisibility(View.VISIBLE);
                            ((SocialLinksViewHolder) holder).instagram_img.setTag(jsonObject.getString("instagram"));
                        } else {
                            ((SocialLinksViewHolder) holder).instagram_lt.setVisibility(View.GONE);
                        }
                        if (jsonObject.has("facebook")) {
                            ((SocialLinksViewHolder) holder).facebook_lt.setVisibility(View.VISIBLE);
                            ((SocialLinksViewHolder) holder).facebook_img.setTag(jsonObject.getString("facebook"));
                        } else {
                            ((SocialLinksViewHolder) holder).facebook_lt.setVisibility(View.GONE);
                        }
                        if (jsonObject.has("youtube")) {
                            ((SocialLinksViewHolder) holder).youtube_lt.setVisibility(View.VISIBLE);
                            ((SocialLinksViewHolder) holder).youtube_img.setTag(jsonObject.getString("youtube"));
                        } else {
                            ((SocialLinksViewHolder) holder).youtube_lt.setVisibility(View.GONE);
                        }
                        break;
                    // Phone rows show a title, an optional icon and one messenger icon per key
                    // present in the JSON.
                    case 25:
                        ((PhoneViewHolder) holder).mTitle.setText(ItemObj.title);

                        // obj must be a FontAwesome.Icon when it is set; the icon is drawn in the
                        // primary color at 20dp.
                        if (ItemObj.obj != null) {
                            IconicsDrawable icon = new IconicsDrawable(context).icon((FontAwesome.Icon) ItemObj.obj).colorRes(R.color.colorPrimary).sizeDp(20);
                            ((PhoneViewHolder) holder).iconView.setImageDrawable(icon);
                            ((PhoneViewHolder) holder).iconView.setVisibility(View.VISIBLE);
                        }

                        jsonObject = new JSONObject(ItemObj.dataStr);
                        // Each messenger icon depends only on whether its key exists; the values
                        // themselves are not read here.
                        if (jsonObject.has("wa")) {
                            ((PhoneViewHolder) holder).whatsap.setVisibility(View.VISIBLE);
                        } else {
                            ((PhoneViewHolder) holder).whatsap.setVisibility(View.GONE);
                        }
                        if (jsonObject.has("tel")) {
                            ((PhoneViewHolder) holder).telegram.setVisibility(View.VISIBLE);
                        } else {
                            ((PhoneViewHolder) holder).telegram.setVisibility(View.GONE);
                        }
                        if (jsonObject.has("skype")) {
                            ((PhoneViewHolder) holder).skype.setVisibility(View.VISIBLE);
                        } else {
                            ((PhoneViewHolder) holder).skype.setVisibility(View.GONE);
                        }
                        if (jsonObject.has("viber")) {
                            ((PhoneViewHolder) holder).viber.setVisibility(View.VISIBLE);
                        } else {
                            ((PhoneViewHolder) holder).viber.setVisibility(View.GONE);
                        }

                        break;
                    // URL rows show a title and an optional icon; the click goes through the row
                    // listener in UrlViewHolder.
                    case 26:
                        ((UrlViewHolder) holder).mTitle.setText(ItemObj.title);

                        if (ItemObj.obj != null) {
                            IconicsDrawable icon = new IconicsDrawable(context).icon((FontAwesome.Icon) ItemObj.obj).colorRes(R.color.colorPrimary).sizeDp(20);
                            ((UrlViewHolder) holder).iconView.setImageDrawable(icon);
                        }
                        break;
                    // Work hours rows show a title, an optional icon and the desc and subdesc
                    // texts from the JSON.
                    case 27:
                        ((WorkhoursViewHolder) holder).mTitle.setText(ItemObj.title);

                        if (ItemObj.obj != null) {
                            IconicsDrawable icon = new IconicsDrawable(context).icon((FontAwesome.Icon) ItemObj.obj).colorRes(R.color.colorPrimary).sizeDp(20);
                            ((WorkhoursViewHolder) holder).iconView.setImageDrawable(icon);
                            ((WorkhoursViewHolder) holder).iconView.setVisibility(View.VISIBLE);
                        }

                        // Unlike most branches this one allows a null dataStr, in which case the
                        // description lines are not touched.
                        if (ItemObj.dataStr != null) {
                            jsonObject = new JSONObject(ItemObj.dataStr);
                            ((WorkhoursViewHolder) holder).mDesc.setText(jsonObject.getString("desc"));

                            // The break time row is made visible only when subdesc is present.
                            if (jsonObject.has("subdesc")) {
                                ((WorkhoursViewHolder) holder).breaktime_row.setVisibility(View.VISIBLE);
                                ((WorkhoursViewHolder) holder).mSubDesc.setText(jsonObject.getString("subdesc"));
                            }

                        }

                        break;
                    // Location rows show a title, an optional icon and an embedded map built from
                    // the JSON coordinates.
                    case 28:
                        ((LocationViewHolder) holder).mTitle.setText(ItemObj.title);

                        if (ItemObj.obj != null) {
                            IconicsDrawable icon = new IconicsDrawable(context).icon((FontAwesome.Icon) ItemObj.obj).colorRes(R.color.colorPrimary).sizeDp(20);
                            ((LocationViewHolder) holder).iconView.setImageDrawable(icon);
                        }

                        // coordObj must be set on the holder before initializeMapView, which reads
                        // the coordinates from it.
                        if (ItemObj.dataStr != null) {
                            ((LocationViewHolder) holder).coordObj = new JSONObject(ItemObj.dataStr);
                            ((LocationViewHolder) holder).initializeMapView();
                        }
                        break;
                }
                // Every row type gets its selected state from the same comparison as the bonus
                // radio button, so the row's state drawables follow the stored selection.
                holder.itemView.setSelected(ItemObj.selectedIndex == position);

                // A hidden row is made GONE and also given 0 by 0 params, so it takes no space in
                // the list.
                if (ItemObj.isHidden) {
                    holder.itemView.setVisibility(View.GONE);
                    holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(0, 0));
                } else {
                    holder.itemView.setVisibility(View.VISIBLE);
                    // Header rows keep whatever params they already have, which for company_header
                    // includes the full span flag set above.
                    if (ItemObj.type != 0) {
                        holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    }
                }
            } catch (JSONException ignored) {
            }
        }
    }

    /**
     * Plain label rows whose whole area reports a click.
     */
    public class LabelWithActionViewHolder extends RecyclerView.ViewHolder {
        private TextView title_txt;

        public LabelWithActionViewHolder(View v) {
            super(v);
            title_txt = v.findViewById(R.id.title_txt);

            v.setOnClickListener(view -> {
                int position = getAdapterPosition();
                final ItemObj ItemObj = filteredList.get(position);

                onClick.onItemClick(position, ItemObj);
            });
        }
    }

    /**
     * Only the row as a whole is clickable; the messenger icons have no listeners of their own
     * here.
     */
    public class PhoneViewHolder extends RecyclerView.ViewHolder {
        private TextView mTitle;
        private ImageView iconView;
        private ImageView whatsap, telegram, skype, viber;

        public PhoneViewHolder(View v) {
            super(v);
            mTitle = v.findViewById(R.id.title_txt);
            iconView = v.findViewById(R.id.icon_ico);
            whatsap = v.findViewById(R.id.whatsap_ico);
            telegram = v.findViewById(R.id.telegram_ico);
            skype = v.findViewById(R.id.skype_ico);
            viber = v.findViewById(R.id.viber_ico);
            v.setOnClickListener(view -> {
                int position = getAdapterPosition();
                final ItemObj ItemObj = filteredList.get(position);

                onClick.onItemClick(position, ItemObj);
            });
        }
    }

    /**
     * Holder for URL rows; a tap on the row reports the item to the listener.
     */
    public class UrlViewHolder extends RecyclerView.ViewHolder {
        private TextView mTitle;
        private ImageView iconView;

        public UrlViewHolder(View v) {
            super(v);
            mTitle = v.findViewById(R.id.title_txt);
            iconView = v.findViewById(R.id.icon_ico);
            v.setOnClickListener(view -> {
                int position = getAdapterPosition();
                final ItemObj ItemObj = filteredList.get(position);

                onClick.onItemClick(position, ItemObj);
            });
        }
    }

    /**
     * Shows a location in a WebView through BasicMapView and opens the 2GIS app on a short tap.
     */
    public class LocationViewHolder extends RecyclerView.ViewHolder implements OnMapReadyCallback {
        private TextView mTitle;
        private ImageView iconView;
        /**
         * Although it is named like a map, this view is a WebView, which BasicMapView draws into.
         */
        private final WebView mapView;

        /**
         * Set by onBindViewHolder just before initializeMapView and read again in onMapReady.
         */
        private JSONObject coordObj = null;

        public LocationViewHolder(View v) {
            super(v);
            mTitle = v.findViewById(R.id.title_txt);
            iconView = v.findViewById(R.id.icon_ico);

            mapView = v.findViewById(R.id.mapView);
        }

        /**
         * Does nothing when the layout has no mapView; missing latitude or longitude leaves the
         * map visible but not loaded, with no touch handler set.
         */
        public void initializeMapView() {
            if (mapView != null) {
                mapView.setVisibility(View.VISIBLE);

                try {
                    String lat = coordObj.getString("latitude");
                    String lng = coordObj.getString("longitude");

                    // The coordinate string is latitude, longitude and 16 joined by commas, so
                    // latitude 1.5 and longitude 2.5 give 1.5,2.5,16.
                    String coord = lat + "," + lng + ",16";
                    new BasicMapView(mapView,
                            coord,
                            context,
                            2,
                            "2gis",
                            false);

                    // A short tap opens the location in the 2GIS app, or its store page if it is missing
                    mapView.setOnTouchListener(new View.OnTouchListener() {
                        // MotionEvent event times are in milliseconds, so only a press released
                        // within 100 ms counts as a tap.
                        private static final long MAX_TOUCH_DURATION = 100;

                        long mDownTime;

                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // The press time is stored on ACTION_DOWN and checked on ACTION_UP;
                            // all other actions are ignored.
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    mDownTime = event.getEventTime();
                                    break;
                                case MotionEvent.ACTION_UP:
                                    // For example, a press at 5000 and a release at 5080 gives 80
                                    // and opens the map, while a release at 5200 gives 200 and is
                                    // treated as a drag.
                                    final long DIFF_TIME = event.getEventTime() - mDownTime;
                                    Intent mapIntent;

                                    if (DIFF_TIME <= MAX_TOUCH_DURATION) {
                                        try {
                                            // The dgis URI puts longitude before latitude, the
                                            // reverse of the order used for BasicMapView.
                                            Uri gmmIntentUri = Uri.parse("dgis://2gis.ru/geo/" + lng + "," + lat);
                                            mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                                            mapIntent.setPackage("ru.dublgis.dgismobile");
                                            context.startActivity(mapIntent);
                                        } catch (ActivityNotFoundException exception) {
                                            mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=ru.dublgis.dgismobile"));
                                            context.startActivity(mapIntent);
                                        }
                                    }
                                    break;
                            }
                            // Returning false lets the WebView still handle the touch, so panning
                            // and zooming keep working.
                            return false;
                        }
                    });
                } catch (JSONException ignored) {
                }
            }
        }

        @Override
        public void onMapReady(final GoogleMap map) {
            try {
                // The coordinates are stored as strings in the JSON and parsed to doubles here.
                final LatLng location = new LatLng(Double.parseDouble(coordObj.getString("latitude")), Double.parseDouble(coordObj.getString("longitude")));
                map.setMinZoomPreference(10.0f);
                map.addMarker(new MarkerOptions().position(location).title(coordObj.getString("address")));
                map.moveCamera(CameraUpdateFactory.newLatLng(location));
            } catch (JSONException e) {
                Log.d("MyActivity", "onMapReady() JSONException ex = " + e);
            }

        }
    }

    /**
     * Work hours rows have no click listener; binding only sets their texts, icon and break time
     * row.
     */
    public class WorkhoursViewHolder extends RecyclerView.ViewHolder {
        private TextView mTitle;
        private TextView mDesc, mSubDesc;
        private ImageView iconView;
        private MapView mapView;
        private LinearLayout breaktime_row;
        private JSONObject coordObj;

        public WorkhoursViewHolder(View v) {
            super(v);
            coordObj = null;
            mTitle = v.findViewById(R.id.title_txt);
            mDesc = v.findViewById(R.id.desc_txt);
            mSubDesc = v.findViewById(R.id.subdesc_txt);
            iconView = v.findViewById(R.id.icon_ico);
            mapView = v.findViewById(R.id.mapView);

            breaktime_row = v.findViewById(R.id.breaktime_row);
        }
    }

    /**
     * Price history holder; its fields are final because they are looked up once and only their
     * content changes on bind.
     */
    public class PriceHistoryViewHolder extends RecyclerView.ViewHolder {
        private final TextView date_txt;
        private final TextView desc_txt;
        private final TextView price_txt;
        private final TextView price_change_txt;
        private final ImageView price_change_img;

        public PriceHistoryViewHolder(View v) {
            super(v);
            date_txt = v.findViewById(R.id.date_txt);
            desc_txt = v.findViewById(R.id.desc_txt);
            price_txt = v.findViewById(R.id.price_txt);
            price_change_txt = v.findViewById(R.id.price_change_txt);
            price_change_img = v.findViewById(R.id.price_change_img);
            v.setOnClickListener(view -> {
                int position = getAdapterPosition();
                final ItemObj ItemObj = filteredList.get(position);
                onClick.onItemClick(position, ItemObj);
            });
        }
    }

    /**
     * Payment history holder; a tap reports the row's item to the listener.
     */
    public class PaymentHistoryViewHolder extends RecyclerView.ViewHolder {
        private TextView title_txt;
        private TextView date_txt;
        private TextView amount_txt;
        private ImageView thumbnail_img;

        public PaymentHistoryViewHolder(View v) {
            super(v);
            title_txt = v.findViewById(R.id.title_txt);
            date_txt = v.findViewById(R.id.date_txt);
            amount_txt = v.findViewById(R.id.amount_txt);
            thumbnail_img = v.findViewById(R.id.thumbnail_img);
            v.setOnClickListener(view -> {
                int position = getAdapterPosition();
                final ItemObj ItemObj = filteredList.get(position);
                onClick.onItemClick(position, ItemObj);
            });
        }
    }

    /**
     * Bonus plan holder; a tap selects this plan and clears the previous one so that only one
     * radio button is checked at a time.
     */
    private class BonusViewHolder extends RecyclerView.ViewHolder {
        private TextView discount_balance;
        private TextView to_balance;
        private RadioButton balance_rb;

        public BonusViewHolder(View v) {
            super(v);
            balance_rb = v.findViewById(R.id.balance_rb);
            discount_balance = v.findViewById(R.id.discount_balance);
            to_balance = v.findViewById(R.id.to_balance);
            v.setOnClickListener(view -> {
                // Clear the previously selected bonus plan before selecting this one
                for (int i = 0; i < filteredList.size(); i++) {
                    ItemObj ItemObj = filteredList.get(i);
                    // The loop stops at the first selected bonus row it finds, so it assumes at
                    // most one bonus item is selected at a time.
                    if (ItemObj.type == 33 && ItemObj.selectedIndex >= 0) {
                        ItemObj.selectedIndex = -1;
                        // The stored adapterPosition is used instead of i so the row that was
                        // bound is rebound, and that bind unchecks it because selectedIndex is now
                        // -1.
                        notifyItemChanged(ItemObj.adapterPosition);
                        break;
                    }
                }
                int position = getAdapterPosition();
                final ItemObj ItemObj = filteredList.get(position);
                // The position itself is stored, which is the value the bind compares against to
                // check the radio button.
                ItemObj.selectedIndex = position;

                // The radio button is checked directly instead of through a rebind, so this row
                // updates at once.
                balance_rb.setChecked(true);

                onClick.onItemClick(position, ItemObj);
            });
        }
    }

    /**
     * Realty report holder; a tap reports the row's item to the listener.
     */
    public class RealtyReportViewHolder extends RecyclerView.ViewHolder {
        private TextView title_txt;
        private TextView desc_txt;
        private TextView date_txt;
        private ImageView report_status_img;

        public RealtyReportViewHolder(View v) {
            super(v);
            title_txt = v.findViewById(R.id.title_txt);
            desc_txt = v.findViewById(R.id.desc_txt);
            date_txt = v.findViewById(R.id.date_txt);
            report_status_img = v.findViewById(R.id.report_status_img);
            v.setOnClickListener(view -> {
                int position = getAdapterPosition();
                final ItemObj ItemObj = filteredList.get(position);

                onClick.onItemClick(position, ItemObj);
            });
        }
    }

    /**
     * Only the flow layout is looked up; its tiles carry their own click listeners.
     */
    public class ThumbViewHolder extends RecyclerView.ViewHolder {
        private FlowLayout flowLayout;

        private TextInputEditText title_txt;
        private TextInputLayout hint_txt;

        public ThumbViewHolder(View v) {
            super(v);
            flowLayout = v.findViewById(R.id.flowLayout);
        }
    }

    /**
     * Search result holder; its listener comes from the constructor instead of the adapter field.
     */
    public class SearchItemViewHolder extends RecyclerView.ViewHolder {
        private TextView title_txt, cat_txt;
        private ImageView search_ico;

        public SearchItemViewHolder(View v, OnItemClicked listener) {
            super(v);
            title_txt = v.findViewById(R.id.title_txt);
            cat_txt = v.findViewById(R.id.cat_txt);
            search_ico = v.findViewById(R.id.search_ico);

            v.setOnClickListener(view -> {
                int position = getAdapterPosition();
                final ItemObj ItemObj = filteredList.get(position);

                listener.onItemClick(position, ItemObj);
            });
        }
    }

    /**
     * Company holder; the plan label's layout and text are restyled on every bind according to
     * plan_id.
     */
    public class CompanyViewHolder extends RecyclerView.ViewHolder {
        private ImageView thumbnail_img;
        private ImageView dealer_verified_img;
        private TextView title_txt;
        private TextView counter_txt;
        private LinearLayout rating_layout;
        private TextView rating_score;
        private TableRow rating_value;
        private TextView rating_rate_count;
        private TextView dealer_plan_type_txt;
        private final LinearLayout dealer_plan_type_lt;

        public CompanyViewHolder(View v) {
            super(v);
            thumbnail_img = v.findViewById(R.id.thumbnail_img);
            dealer_verified_img = v.findViewById(R.id.dealer_verified_img);
            title_txt = v.findViewById(R.id.title_txt);
            counter_txt = v.findViewById(R.id.counter_txt);
            rating_layout = v.findViewById(R.id.rating_lt);
            rating_score = v.findViewById(R.id.rating_score);
            rating_value = v.findViewById(R.id.rating_value);
            rating_rate_count = v.findViewById(R.id.rating_rate_count_txt);
            dealer_plan_type_txt = v.findViewById(R.id.dealer_plan_type_txt);
            dealer_plan_type_lt = v.findViewById(R.id.dealer_plan_type_lt);
            v.setOnClickListener(view -> {
                int position = getAdapterPosition();
                final ItemObj ItemObj = filteredList.get(position);

                onClick.onItemClick(position, ItemObj);
            });
        }
    }

    /**
     * Label with icon holder; the listener is fixed at creation.
     */
    public class LabelWithIconViewHolder extends RecyclerView.ViewHolder {
        private TextView title_txt;
        private ImageView arrow_ico, cat_ico;

        public LabelWithIconViewHolder(View v, OnItemClicked listener) {
            super(v);
            title_txt = v.findViewById(R.id.title_txt);
            arrow_ico = v.findViewById(R.id.arrow_ico);
            cat_ico = v.findViewById(R.id.cat_ico);

            v.setOnClickListener(view -> {
                int position = getAdapterPosition();
                final ItemObj item = filteredList.get(position);

                listener.onItemClick(position, item);
            });
        }
    }

    /**
     * Left and right label holder; the listener is likewise fixed at creation.
     */
    public class LabelLeftRightWithActionViewHolder extends RecyclerView.ViewHolder {
        private TextView title_txt;
        private TextView number_txt;
        private ImageView arrow_ico;

        public LabelLeftRightWithActionViewHolder(View v, OnItemClicked listener) {
            super(v);
            title_txt = v.findViewById(R.id.title_txt);
            number_txt = v.findViewById(R.id.number_txt);
            arrow_ico = v.findViewById(R.id.arrow_ico);

            v.setOnClickListener(view -> {
                int position = getAdapterPosition();
                final ItemObj item = filteredList.get(position);

                listener.onItemClick(position, item);
            });
        }
    }

    /**
     * Article holder; its view ids carry an article prefix, unlike the other layouts.
     */
    private class ArticleViewHolder extends RecyclerView.ViewHolder {
        private TextView title_txt;
        private TextView excerpt_txt;
        private TextView date_txt;
        private TextView author_txt;
        private TextView counter_txt;
        private ImageView thumbnail_img;

        public ArticleViewHolder(View v) {
            super(v);
            title_txt = v.findViewById(R.id.article_title_txt);
            excerpt_txt = v.findViewById(R.id.article_excerpt_txt);
            date_txt = v.findViewById(R.id.article_date_txt);
            author_txt = v.findViewById(R.id.article_author_txt);
            counter_txt = v.findViewById(R.id.article_counter_txt);
            thumbnail_img = v.findViewById(R.id.article_thumbnail_img);
            v.setOnClickListener(view -> {
                int position = getAdapterPosition();
                final ItemObj ItemObj = filteredList.get(position);

                onClick.onItemClick(position, ItemObj);
            });
        }
    }

    /**
     * Balance rows have no click listener.
     */
    public class BalanceViewHolder extends RecyclerView.ViewHolder {
        private TextView balance_txt;
        private TextView id_txt;

        public BalanceViewHolder(View v) {
            super(v);
            balance_txt = v.findViewById(R.id.balance_txt);
            id_txt = v.findViewById(R.id.id_txt);
        }
    }

    /**
     * Builder holder; a tap reports the row's item to the listener.
     */
    public class BuilderViewHolder extends RecyclerView.ViewHolder {
        private ImageView thumbnail_img;
        private TextView title_txt;
        private TextView location_txt;
        private TextView desc_txt;
        private LinearLayout rating_layout;
        private TextView rating_score;
        private TableRow rating_value;
        private TextView rating_rate_count;

        public BuilderViewHolder(View v) {
            super(v);
            thumbnail_img = v.findViewById(R.id.thumbnail_img);
            title_txt = v.findViewById(R.id.title_txt);
            location_txt = v.findViewById(R.id.location_txt);
            desc_txt = v.findViewById(R.id.desc_txt);
            rating_layout = v.findViewById(R.id.rating_lt);
            rating_score = v.findViewById(R.id.rating_score);
            rating_value = v.findViewById(R.id.rating_value);
            rating_rate_count = v.findViewById(R.id.rating_rate_count_txt);
            v.setOnClickListener(view -> {
                int position = getAdapterPosition();
                final ItemObj ItemObj = filteredList.get(position);

                onClick.onItemClick(position, ItemObj);
            });
        }
    }

    /**
     * Building holder; the whole row is clickable.
     */
    public class BuildingViewHolder extends RecyclerView.ViewHolder {
        private ImageView thumbnail_img;
        private ImageView builder_logo_image;
        private TextView building_state_txt;
        private TextView builder_name_txt;
        private TextView title_txt;
        private TextView location_txt;
        private TextView price_txt;
        private LinearLayout building_state_layout;
        private LinearLayout rating_layout;
        private TextView rating_score;
        private TableRow rating_value;
        private TextView rating_rate_count;

        public BuildingViewHolder(View v) {
            super(v);
            thumbnail_img = v.findViewById(R.id.thumbnail_img);
            builder_logo_image = v.findViewById(R.id.builder_logo_image);
            building_state_txt = v.findViewById(R.id.building_state_txt);
            builder_name_txt = v.findViewById(R.id.builder_name_txt);
            title_txt = v.findViewById(R.id.title_txt);
            location_txt = v.findViewById(R.id.location_txt);
            price_txt = v.findViewById(R.id.price_txt);
            building_state_layout = v.findViewById(R.id.building_state_layout);
            rating_layout = v.findViewById(R.id.rating_lt);
            rating_score = v.findViewById(R.id.rating_score);
            rating_value = v.findViewById(R.id.rating_value);
            rating_rate_count = v.findViewById(R.id.rating_rate_count_txt);
            v.setOnClickListener(view -> {
                int position = getAdapterPosition();
                final ItemObj ItemObj = filteredList.get(position);

                onClick.onItemClick(position, ItemObj);
            });
        }
    }

    /**
     * Each social icon overwrites the item's key with the network name and its dataStr with the
     * URL from the tag, then reports the item, so the listener tells the links apart by key.
     */
    public class SocialLinksViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout instagram_lt;
        private ImageView instagram_img;
        private LinearLayout facebook_lt;
        private ImageView facebook_img;
        private LinearLayout youtube_lt;
        private ImageView youtube_img;

        public SocialLinksViewHolder(View v) {
            super(v);
            instagram_lt = v.findViewById(R.id.instagram_lt);
            instagram_img = v.findViewById(R.id.instagram_img);
            // The tag read here was set during the bind, which gives each icon the URL of the row
            // it belongs to.
            instagram_img.setOnClickListener(v12 -> {
                int position = getAdapterPosition();
                final ItemObj ItemObj = filteredList.get(position);
                ItemObj.key = "instagram";
                ItemObj.dataStr = v12.getTag().toString();

                onClick.onItemClick(position, ItemObj);
            });
            facebook_lt = v.findViewById(R.id.facebook_lt);
            facebook_img = v.findViewById(R.id.facebook_img);
            facebook_img.setOnClickListener(v1 -> {
                int position = getAdapterPosition();
                final ItemObj ItemObj = filteredList.get(position);
                ItemObj.key = "facebook";
                ItemObj.dataStr = v1.getTag().toString();

                onClick.onItemClick(position, ItemObj);
            });
            youtube_lt = v.findViewById(R.id.youtube_lt);
            youtube_img = v.findViewById(R.id.youtube_img);
            youtube_img.setOnClickListener(v13 -> {
                int position = getAdapterPosition();
                final ItemObj ItemObj = filteredList.get(position);
                ItemObj.key = "youtube";
                ItemObj.dataStr = v13.getTag().toString();

                onClick.onItemClick(position, ItemObj);
            });
        }
    }

    @Override
    public int getItemCount() {
        // The count follows the filtered list, so it changes with every published filter result.
        return filteredList.size();
    }

    @Override
    public Filter getFilter() {
        // Each call builds a new Filter, and isDealerItem lives in that object, carrying
        // information from performFiltering to publishResults.
        return new Filter() {
            // Becomes true during a non-empty query when any item in the full list is a company
            // row, which makes publishResults regroup the result.
            boolean isDealerItem = false;

            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                String charString = charSequence.toString();
                List<ItemObj> result;
                // An empty query returns the full list object itself rather than a copy.
                if (charString.isEmpty()) {
                    result = list;
                } else {
                    List<ItemObj> filteredList = new ArrayList<>();
                    for (int i = 0; i < list.size(); i++) {
                        ItemObj ItemObj = list.get(i);
                        // Headers never match; other rows match when their title contains the
                        // query, ignoring case with the default locale, so query ab matches a
                        // title of Xab.
                        if (ItemObj.type != 0 && ItemObj.title.toLowerCase().contains(charString.toLowerCase())) {
                            filteredList.add(ItemObj);
                        }
                        // This check covers every item, matched or not, so company data turns on
                        // regrouping even when no company matches the query.
                        if (ItemObj.type == 24) {
                            isDealerItem = true;
                        }
                    }
                    // The local of the same name shadows the adapter field above; publishResults
                    // assigns the field.
                    result = filteredList;
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = result;
                return filterResults;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // publishResults runs on the main thread, so the displayed list is replaced only
                // here.
                filteredList = (List<ItemObj>) filterResults.values;
                // With company data the result is regrouped into verified and other sections with
                // their own headers; otherwise it is shown as returned.
                filteredList = isDealerItem ? filterDealerList((List<ItemObj>) filterResults.values) : (List<ItemObj>) filterResults.values;

                // The whole data set is reported as changed because the length and order can both
                // differ after filtering.
                notifyDataSetChanged();
            }
        };
    }

    // Puts verified companies first under their own header, followed by the remaining companies
    private List<ItemObj> filterDealerList(List<ItemObj> filteredList) {
        // Verified companies go straight into the output list, the rest wait in tmpList so they
        // can be appended after their own header.
        List<ItemObj> newFilteredList = new ArrayList<>();
        List<ItemObj> tmpList = new ArrayList<>();

        try {
            // For example, A verified, B not verified and C verified produce the verified header,
            // A, C, then the companies header and B.
            boolean isHeaderFounded = false;
            for (int i = 0; i < filteredList.size(); i++) {
                ItemObj ItemObj = filteredList.get(i);
                // Every item's dataStr must parse as JSON; one failure ends the loop and the
                // method returns what was grouped up to that point.
                JSONObject jsonObject = new JSONObject(ItemObj.dataStr);
                if (jsonObject.has("is_verified") && jsonObject.getInt("is_verified") == 1) {
                    // The flag makes the verified header appear only once, just before the first
                    // verified company.
                    if (!isHeaderFounded) {
                        // The header is a new item with the company_header key, which the header
                        // bind checks to span all columns.
                        ItemObj ItemObjHead = new ItemObj("", resources.getString(R.string.verified_companies), 0, "company_header", false, false, 0);
                        newFilteredList.add(ItemObjHead);
                    }

                    newFilteredList.add(ItemObj);
                    isHeaderFounded = true;
                } else {
                    tmpList.add(ItemObj);
                }
            }

            // The second header is added only when at least one non-verified company exists, so
            // there is never an empty section.
            if (tmpList.size() > 0) {
                ItemObj ItemObj = new ItemObj("", resources.getString(R.string.companies_agents), 0, "company_header", false, false, 0);
                newFilteredList.add(ItemObj);
                for (int i = 0; i < tmpList.size(); i++) {
                    ItemObj i_list = tmpList.get(i);
                    newFilteredList.add(i_list);
                }
            }

        } catch (JSONException ignored) {
        }

        return newFilteredList;
    }

    /**
     * Three holder types keep the listener they were given when created, so this should be called
     * before any rows are created.
     */
    public void setOnClick(OnItemClicked onClick) {
        this.onClick = onClick;
    }

    /**
     * Receives the adapter position together with the item, which some handlers have just changed
     * by writing into its key or dataStr.
     */
    public interface OnItemClicked {
        void onItemClick(int position, ItemObj item);
    }
}
