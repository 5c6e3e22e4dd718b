/*
 * Binds a mixed list of ItemObj rows to a RecyclerView, choosing a layout and view holder from
 * each item's numeric type and filling it from the item's title, hint, flags and the JSON text in
 * dataStr. getItemViewType reads the type from filteredList, onCreateViewHolder maps that number
 * to a layout and holder, and onBindViewHolder casts the holder back and fills it under the same
 * number, so the three places must agree on every type value. Two lists are kept: list holds every
 * item, and filteredList is what the RecyclerView counts, draws and resolves clicks against. They
 * start as the same object and diverge only when a Filter from getFilter publishes a result. Row
 * clicks go to the OnItemClicked listener given to setOnClick, together with the position and
 * item. Selection and hidden state are stored on the items and reapplied at the end of every bind.
 */
package com.selbevia.housekg;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.housekg.common.Utilities;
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
import com.koushikdutta.ion.builder.Builders;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;
import com.nex3z.flowlayout.FlowLayout;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecycleViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {
    /**
     * Used to inflate the thumbnail views built for type 16, to create IconicsDrawable icons for
     * the contact rows, and as an argument to Utilities.ratingHelper.
     */
    private Context context;
    /**
     * Complete, unfiltered item list. The Filter always searches this list, never the current
     * filteredList, so each query starts from all items.
     */
    private List<ItemObj> list;
    /**
     * Items currently shown. getItemCount, every bind and every holder's click handler read from
     * this list, so positions reported to the listener are positions in this list.
     */
    private List<ItemObj> filteredList;
    /**
     * Cached so drawables can be looked up by name with getIdentifier while binding, without
     * asking the context again for each row.
     */
    private Resources resources;
    private String packageName;
    /**
     * Row click listener. It stays null until setOnClick is called, and most holders read it only
     * when a click happens.
     */
    private OnItemClicked onClick;

    /**
     * Both fields start as the same List object, so items added to the caller's list are visible
     * through filteredList too until a filter result replaces it.
     */
    public RecycleViewAdapter(Context context, List<ItemObj> list) {
        this.context = context;
        this.list = list;
        this.filteredList = list;
        this.resources = context.getResources();
        this.packageName = context.getPackageName();
    }

    /**
     * Replaces the full and the shown list with one object and drops any filtered view. It does
     * not notify the RecyclerView, so callers must follow it with notifyDataSetChanged or a
     * similar call.
     */
    public void setData(List<ItemObj> list) {
        this.list = list;
        this.filteredList = list;
    }

    @Override
    public int getItemViewType(int position) {
        // The value returned here is the viewType that onCreateViewHolder receives, so it must be
        // one of the numbers handled there.
        ItemObj feedItem;
        // With no shown list, or with a null entry, the row is treated as type 0 and gets a header
        // layout.
        if (filteredList != null) {
            feedItem = filteredList.get(position);
        } else {
            return 0; // Header type
        }
        if (feedItem != null) {
            return feedItem.type;
        } else {
            return 0; // Header type
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each case inflates a layout into the parent without attaching it, which RecyclerView
        // requires, and wraps it in the matching holder. The numbers must match those used in
        // onBindViewHolder's switch, because binding casts the holder to the class created here.
        RecyclerView.ViewHolder viewHolder = null;
        View view;

        switch (viewType) {
            case 0: // Header type
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_header, parent, false);
                viewHolder = new HeaderViewHolder(view);
                break;
            case 6: // Article type
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_article, parent, false);
                viewHolder = new ArticleViewHolder(view);
                break;
            case 16: // Thumb header type
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_thumb, parent, false);
                viewHolder = new ThumbViewHolder(view);
                break;
            case 17: // Label with Action type
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_label_with_action, parent, false);
                viewHolder = new LabelWithActionViewHolder(view);
                break;
            case 18: // Balance item type
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_balance, parent, false);
                viewHolder = new BalanceViewHolder(view);
                break;
            case 21: // Label with icon
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_label_with_icon, parent, false);
                // This holder is given the listener as it is at creation time, so a later
                // setOnClick does not reach holders already built this way; the same holds for
                // types 32 and 43.
                viewHolder = new LabelWithIconViewHolder(view, onClick);
                break;
            case 22: // Building item
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_building, parent, false);
                viewHolder = new BuildingViewHolder(view);
                break;
            case 23: // Builder item
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_builder, parent, false);
                viewHolder = new BuilderViewHolder(view);
                break;
            case 24: // Company item
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_company, parent, false);
                viewHolder = new CompanyViewHolder(view);
                break;
            case 25: // Phone item
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_contact_phone, parent, false);
                viewHolder = new PhoneViewHolder(view);
                break;
            case 26: // URL item
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_contact_url, parent, false);
                viewHolder = new UrlViewHolder(view);
                break;
            case 27: // Work hours
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_contact_workhours, parent, false);
                viewHolder = new WorkhoursViewHolder(view);
                break;
            case 28: // Location
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_contact_location, parent, false);
                viewHolder = new LocationViewHolder(view);
                break;
            case 29: // Social links
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_social_links, parent, false);
                viewHolder = new SocialLinksViewHolder(view);
                break;
            case 32: // Search item
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_search_item, parent, false);
                viewHolder = new SearchItemViewHolder(view, onClick);
                break;
            case 33: // Bonus plan item
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_bonus_plan, parent, false);
                viewHolder = new BonusViewHolder(view);
                break;
            case 42: // realty report item
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_realty_report, parent, false);
                viewHolder = new RealtyReportViewHolder(view);
                break;
            case 43: // left/right label with action item
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_left_right_label_with_action, parent, false);
                viewHolder = new LabelLeftRightWithActionViewHolder(view, onClick);
                break;
            case 44: // payment history item
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_payment_history, parent, false);
                viewHolder = new PaymentHistoryViewHolder(view);
                break;
            default:
                viewHolder = null;
                break;
        }

        return viewHolder;
    }

    /**
     * Act on any type of row. Cast viewHolder, set values
     *
     * @param viewHolder RecyclerView.ViewHolder
     * @param position   int
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
        // A null entry skips all binding, so a recycled holder keeps whatever the last item it
        // showed put into it.
        ItemObj feedItem = filteredList.get(position);
        if (feedItem != null) {
            // A JSONException from any case that does not catch its own ends the case early and
            // goes to the outer handler, which still applies the selected and hidden state; text
            // set before the failing line stays.
            try {
                switch (feedItem.type) {
                    case 0: // Header type
                        HeaderViewHolder headerViewHolder = (HeaderViewHolder) viewHolder;
                        headerViewHolder.title_txt.setText(feedItem.title);
                        break;
                    case 6: // Article item
                        ArticleViewHolder articleViewHolder = (ArticleViewHolder) viewHolder;
                        articleViewHolder.title_txt.setText(feedItem.title);

                        // A missing article key ends this inner block silently; the title is
                        // already set and the remaining fields are cleared first.
                        articleViewHolder.excerpt_txt.setText("");
                        // Cleared first because holders are reused: without this, a failed parse
                        // below would leave the previous article's excerpt, date, author and
                        // counter on screen.
                        articleViewHolder.date_txt.setText("");
                        articleViewHolder.author_txt.setText("");
                        articleViewHolder.counter_txt.setText("");
                        try {
                            // Parsing or any missing key throws JSONException, caught by the empty
                            // handler after this block, so later fields stay empty but the title
                            // is kept and the outer handler is not reached.
                            JSONObject mainObj = new JSONObject(feedItem.dataStr);

                            // Chooses the placeholder that matches the current day or night theme;
                            // Ion shows it while loading and again if the load fails.
                            int noPhotoResId = (Utilities.isNightMode() ? R.drawable.no_image_dark : R.drawable.no_image);
                            Ion.with(articleViewHolder.thumbnail_img)
                                    .placeholder(noPhotoResId)
                                    .error(noPhotoResId)
                                    .load(mainObj.getString("image_url"));

                            // set text
                            articleViewHolder.excerpt_txt.setText(mainObj.getString("excerpt"));
                            // The stored value is read with the first pattern and, when parsing
                            // succeeds, rendered with the second as year, month and day separated
                            // by dots.
                            SimpleDateFormat curFormater = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
                            SimpleDateFormat postFormater = new SimpleDateFormat("yyyy.MM.dd");
                            Date dateObj = null;
                            try {
                                // The stored timestamp is parsed with the first pattern and shown
                                // as yyyy.MM.dd. If parsing fails, the exception is printed and
                                // date_txt stays empty.
                                dateObj = curFormater.parse(mainObj.getString("created_at"));
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            if (dateObj != null) {
                                articleViewHolder.date_txt.setText(postFormater.format(dateObj));
                            }
                            articleViewHolder.author_txt.setText(mainObj.getString("author"));
                            articleViewHolder.counter_txt.setText(mainObj.getString("counter"));

                        } catch (JSONException e) {
                        }


                        break;
                    case 16: // Thumb header type
                        ThumbViewHolder thumbViewHolder = (ThumbViewHolder) viewHolder;

                        // After default selected elements set
                        final FlowLayout flowLayout = thumbViewHolder.flowLayout;
                        // selectedData holds a JSON array of thumbnail objects. It is set to null
                        // after the thumbnails are built, so this block runs for an item only
                        // until the first successful build.
                        if (feedItem.selectedData != null) {

                            // Posted to the FlowLayout's message queue so the work runs after
                            // layout, when getWidth returns the measured width; read during
                            // binding the width can still be 0, which would make every thumbnail
                            // negative in size.
                            flowLayout.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        JSONArray myJsonArray = new JSONArray(feedItem.selectedData);
                                        // Earlier children are removed so a repeated build does
                                        // not append a second set of thumbnails.
                                        flowLayout.removeAllViews();
                                        // Both operands are ints, so the division already
                                        // truncates; for a width of 1080 px this gives 360, and
                                        // each thumbnail below becomes 360 - 15 = 345 px square.
                                        int thumbnailSize = (int) Math.floor(flowLayout.getWidth() / 3);
                                        for (int i = 0; i < myJsonArray.length(); i++) {
                                            final JSONObject jsonObject = myJsonArray.getJSONObject(i);
                                            // Resource names cannot contain hyphens, so each
                                            // hyphen in the key becomes an underscore and "_ic" is
                                            // appended; a key such as "two-room" resolves to
                                            // @drawable/two_room_ic.
                                            String rowKey = "@drawable/" + jsonObject.getString("key").replace("-", "_") + "_ic";
                                            int resId = resources.getIdentifier(rowKey, null, packageName);

                                            // getIdentifier returns 0 when no drawable has that
                                            // name, and the theme-specific no_image drawable is
                                            // shown instead.
                                            if (resId == 0) {
                                                String noPhotoName = (Utilities.isNightMode() ? "no_image_dark" : "no_image");
                                                resId = resources.getIdentifier("@drawable/" + noPhotoName, null, packageName);
                                            }
                                            Drawable drawable = resources.getDrawable(resId);

                                            View thumbView = LayoutInflater.from(context).inflate(R.layout.row_thumb_item, null);

                                            ImageView thumbImg = (ImageView) thumbView.findViewById(R.id.thumbnail_image);
                                            thumbImg.setImageDrawable(drawable);

                                            // Resize
                                            RelativeLayout rl = (RelativeLayout) thumbView.findViewById(R.id.thumbLayout);

                                            ViewGroup.LayoutParams layoutParams = rl.getLayoutParams();
                                            // Width and height get the same value, so each
                                            // thumbnail is square and three fit across the layout
                                            // with some room left over.
                                            layoutParams.height = layoutParams.width = thumbnailSize - 15;
                                            rl.setLayoutParams(layoutParams);

                                            // The listener receives the item with dataStr replaced
                                            // by the clicked thumbnail's JSON object, so it can
                                            // tell which thumbnail was chosen; position is the one
                                            // captured at bind time.
                                            rl.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    feedItem.dataStr = jsonObject.toString();
                                                    onClick.onItemClick(position, feedItem);
                                                }
                                            });

                                            flowLayout.addView(thumbView);
                                        }

                                        // Reached only after every thumbnail was built. If a
                                        // JSONException is thrown first, selectedData stays set
                                        // and the next bind of this item tries again.
                                        feedItem.selectedData = null;

                                    } catch (JSONException e) {
                                        // Parse errors are only logged; the thumbnails added
                                        // before the failing entry remain in the layout.
                                        Log.d("MyActivity", "JSONException = " + e.toString());
                                    }
                                }
                            });
                        }

                        break;
                    case 17: // Label with action type
                        LabelWithActionViewHolder labelWithActionViewHolder = (LabelWithActionViewHolder) viewHolder;
                        labelWithActionViewHolder.title_txt.setText(feedItem.title);
                        break;
                    case 18: // Balance item
                        BalanceViewHolder balanceViewHolder = (BalanceViewHolder) viewHolder;
                        balanceViewHolder.balance_txt.setText(feedItem.hint);
                        balanceViewHolder.id_txt.setText(feedItem.title);
                        break;
                    case 21: // Label with icon type
                        LabelWithIconViewHolder labelWithIconViewHolder = (LabelWithIconViewHolder) viewHolder;
                        labelWithIconViewHolder.title_txt.setText(feedItem.title);
                        // Visibility is set in both directions because a reused holder may still
                        // carry the other state from its previous item.
                        if (feedItem.isShowArrowIcon) {
                            labelWithIconViewHolder.arrow_ico.setVisibility(View.VISIBLE);
                        } else {
                            labelWithIconViewHolder.arrow_ico.setVisibility(View.GONE);
                        }

                        // dataStr must be a JSON object with an "icon" key; a missing key or bad
                        // text throws JSONException and leaves the icon from the holder's previous
                        // item.
                        JSONObject catItem = new JSONObject(feedItem.dataStr);

                        // The icon value is used directly as a drawable name, so it must already
                        // be a valid resource name.
                        String rowKey = "@drawable/" + catItem.get("icon");
                        int resId = resources.getIdentifier(rowKey, null, packageName);
                        // Unknown icon names fall back to the theme-specific no_image drawable, so
                        // the ImageView is never left with the previous row's icon.
                        if (resId == 0) {
                            String noPhotoName = (Utilities.isNightMode() ? "no_image_dark" : "no_image");
                            resId = resources.getIdentifier("@drawable/" + noPhotoName, null, packageName);
                        }
                        Drawable icon = resources.getDrawable(resId);
                        labelWithIconViewHolder.cat_ico.setImageDrawable(icon);
                        break;
                    case 22: // Building item
                        BuildingViewHolder buildingViewHolder = (BuildingViewHolder) viewHolder;
                        buildingViewHolder.title_txt.setText(feedItem.title);

                        // dataStr must be a JSON object holding an "images" array and the string
                        // keys read below; any missing key throws and jumps to the outer handler.
                        JSONObject itemObj = new JSONObject(feedItem.dataStr);
                        int noPhotoResId = (Utilities.isNightMode() ? R.drawable.no_image_dark : R.drawable.no_image);

                        String full_url = "";
                        // isNull(0) is true both for an empty array and for a null first entry; in
                        // either case full_url stays the empty string and only the first image's
                        // "url" is ever used.
                        if (!itemObj.getJSONArray("images").isNull(0)) {
                            JSONArray images = itemObj.getJSONArray("images");
                            full_url = images.getJSONObject(0).getString("url");
                        }

                        // The building photo and the builder logo load independently, and both use
                        // the same theme placeholder and error drawable.
                        Ion.with(buildingViewHolder.thumbnail_img)
                                .placeholder(noPhotoResId)
                                .error(noPhotoResId)
                                .load(full_url);

                        Ion.with(buildingViewHolder.builder_logo_image)
                                .placeholder(noPhotoResId)
                                .error(noPhotoResId)
                                .load(itemObj.getString("builder_logo"));

                        // A price key that is missing or JSON null hides the price and clears its
                        // text, so a reused holder cannot show another building's price.
                        if (itemObj.has("price") && !itemObj.isNull("price")) {
                            // The integer price is formatted through the from_price_m2 string
                            // resource.
                            buildingViewHolder.price_txt.setText(resources.getString(R.string.from_price_m2, itemObj.getInt("price")));
                            buildingViewHolder.price_txt.setVisibility(View.VISIBLE);
                        } else {
                            buildingViewHolder.price_txt.setVisibility(View.GONE);
                            buildingViewHolder.price_txt.setText("");
                        }

                        buildingViewHolder.location_txt.setText(itemObj.getString("address"));

                        // An empty building_state string hides the whole state row; a non-empty
                        // one shows the row and puts the text in it.
                        if (itemObj.getString("building_state").isEmpty()) {
                            buildingViewHolder.building_state_layout.setVisibility(View.GONE);
                        } else {
                            buildingViewHolder.building_state_layout.setVisibility(View.VISIBLE);
                            buildingViewHolder.building_state_txt.setText(itemObj.getString("building_state"));
                        }

                        buildingViewHolder.builder_name_txt.setText(itemObj.getString("builder_name"));

                        // Passes the rating container and the building's JSON object, with the
                        // "listing" mode, to the shared rating helper.
                        Utilities.ratingHelper(buildingViewHolder.rating_layout, itemObj, "listing", context);
                        break;
                    case 23: // Builder item
                        BuilderViewHolder builderViewHolder = (BuilderViewHolder) viewHolder;
                        builderViewHolder.title_txt.setText(feedItem.title);

                        // This case catches its own JSONException and ignores it, so a failure
                        // leaves the fields set up to that point and still lets the selected and
                        // hidden state be applied after the switch.
                        try {
                            JSONObject builderItemObj = new JSONObject(feedItem.dataStr);

                            int noPhotoResId2 = (Utilities.isNightMode() ? R.drawable.no_image_dark : R.drawable.no_image);
                            Ion.with(builderViewHolder.thumbnail_img)
                                    .placeholder(noPhotoResId2)
                                    .error(noPhotoResId2)
                                    .load(builderItemObj.getString("logo"));

                            builderViewHolder.location_txt.setText(builderItemObj.getString("address"));
                            // The number of entries in the "buildings" array is the argument of
                            // the buildings_amount string; a missing array throws and leaves the
                            // text unchanged.
                            builderViewHolder.desc_txt.setText(resources.getString(R.string.buildings_amount, builderItemObj.getJSONArray("buildings").length()));

                            Utilities.ratingHelper(builderViewHolder.rating_layout, builderItemObj, "listing", context);

                        } catch (JSONException e) {
                        }
                        break;
                    case 24: // Dealer item
                        CompanyViewHolder companyViewHolder = (CompanyViewHolder) viewHolder;
                        companyViewHolder.title_txt.setText(feedItem.title);

                        // Unlike the builder case, a parse failure here reaches the outer handler,
                        // and the logo, counter and rating keep the previous item's values.
                        JSONObject companyItemObj = new JSONObject(feedItem.dataStr);

                        int noPhotoResId3 = (Utilities.isNightMode() ? R.drawable.no_image_dark : R.drawable.no_image);
                        Ion.with(companyViewHolder.thumbnail_img)
                                .placeholder(noPhotoResId3)
                                .error(noPhotoResId3)
                                .load(companyItemObj.getString("logo_path"));

                        // total_ad_count must be an integer-convertible value; it is the argument
                        // of the ads_amount string resource.
                        companyViewHolder.counter_txt.setText(resources.getString(R.string.ads_amount, companyItemObj.getInt("total_ad_count")));

                        Utilities.ratingHelper(companyViewHolder.rating_layout, companyItemObj, "listing", context);
                        break;
                    case 25: // Phone item
                        PhoneViewHolder phoneViewHolder = (PhoneViewHolder) viewHolder;
                        phoneViewHolder.mTitle.setText(feedItem.title);
                        // obj must hold a FontAwesome.Icon when it is not null; the icon is tinted
                        // with colorPrimary at 20 dp. When obj is null the icon view is left as it
                        // was.
                        if (feedItem.obj != null) {
                            IconicsDrawable icon2 = new IconicsDrawable(context).icon((FontAwesome.Icon) feedItem.obj).colorRes(R.color.colorPrimary).sizeDp(20);
                            phoneViewHolder.iconView.setImageDrawable(icon2);
                            phoneViewHolder.iconView.setVisibility(View.VISIBLE);
                        }

                        // dataStr must be a JSON object; only the presence of its keys is tested
                        // below, never their values.
                        JSONObject phoneObj = new JSONObject(feedItem.dataStr);

                        // All four messenger icons are hidden first so a reused holder shows only
                        // the ones this number has.
                        phoneViewHolder.whatsap.setVisibility(View.GONE);
                        phoneViewHolder.telegram.setVisibility(View.GONE);
                        phoneViewHolder.skype.setVisibility(View.GONE);
                        phoneViewHolder.viber.setVisibility(View.GONE);
                        // The keys "wa", "tel", "skype" and "viber" each switch on one icon; a key
                        // present with any value, even JSON null, counts.
                        if (phoneObj.has("wa")) {
                            phoneViewHolder.whatsap.setVisibility(View.VISIBLE);
                        }
                        if (phoneObj.has("tel")) {
                            phoneViewHolder.telegram.setVisibility(View.VISIBLE);
                        }
                        if (phoneObj.has("skype")) {
                            phoneViewHolder.skype.setVisibility(View.VISIBLE);
                        }
                        if (phoneObj.has("viber")) {
                            phoneViewHolder.viber.setVisibility(View.VISIBLE);
                        }

                        break;
                    case 26: // Website item
                        UrlViewHolder urlViewHolder = (UrlViewHolder) viewHolder;
                        urlViewHolder.mTitle.setText(feedItem.title);
                        if (feedItem.obj != null) {
                            IconicsDrawable icon3 = new IconicsDrawable(context).icon((FontAwesome.Icon) feedItem.obj).colorRes(R.color.colorPrimary).sizeDp(20);
                            urlViewHolder.iconView.setImageDrawable(icon3);
                        }

                        break;
                    case 27: // Work hours
                        WorkhoursViewHolder workhoursViewHolder = (WorkhoursViewHolder) viewHolder;
                        workhoursViewHolder.mTitle.setText(feedItem.title);
                        if (feedItem.obj != null) {
                            IconicsDrawable icon4 = new IconicsDrawable(context).icon((FontAwesome.Icon) feedItem.obj).colorRes(R.color.colorPrimary).sizeDp(20);
                            workhoursViewHolder.iconView.setImageDrawable(icon4);
                            workhoursViewHolder.iconView.setVisibility(View.VISIBLE);
                        }

                        // Without dataStr the description lines keep whatever the holder showed
                        // last.
                        if (feedItem.dataStr != null) {
                            JSONObject mainObj = new JSONObject(feedItem.dataStr);
                            workhoursViewHolder.mDesc.setText(mainObj.getString("desc"));
                            // The break-time row is made visible only when "subdesc" is present,
                            // and it then shows that text.
                            if (mainObj.has("subdesc")) {
                                workhoursViewHolder.breaktime_row.setVisibility(View.VISIBLE);
                                workhoursViewHolder.mSubDesc.setText(mainObj.getString("subdesc"));
                            }
                        }
                        break;
                    case 28: // Location
                        LocationViewHolder locationViewHolder = (LocationViewHolder) viewHolder;
                        locationViewHolder.mTitle.setText(feedItem.title);

                        if (feedItem.obj != null) {
                            IconicsDrawable icon4 = new IconicsDrawable(context).icon((FontAwesome.Icon) feedItem.obj).colorRes(R.color.colorPrimary).sizeDp(20);
                            locationViewHolder.iconView.setImageDrawable(icon4);
                        }
                        // add coords
                        if (feedItem.dataStr != null) {
                            // coordObj must be stored before initializeMapView, because onMapReady
                            // runs later and reads the coordinates from this field.
                            locationViewHolder.coordObj = new JSONObject(feedItem.dataStr);
                            locationViewHolder.initializeMapView();
                        }
                        break;
                    case 29: // Social links
                        SocialLinksViewHolder socialLinksViewHolder = (SocialLinksViewHolder) viewHolder;
                        // dataStr must be a JSON object; each of "instagram", "facebook" and
                        // "youtube" that is present shows its layout.
                        JSONObject paramsObj2 = new JSONObject(feedItem.dataStr);
                        // All three layouts are hidden first so links from a previous item do not
                        // remain visible.
                        socialLinksViewHolder.instagram_lt.setVisibility(View.GONE);
                        socialLinksViewHolder.facebook_lt.setVisibility(View.GONE);
                        socialLinksViewHolder.youtube_lt.setVisibility(View.GONE);
                        if (paramsObj2.has("instagram")) {
                            socialLinksViewHolder.instagram_lt.setVisibility(View.VISIBLE);
                            // The link text is kept as the image's tag; the click handlers in
                            // SocialLinksViewHolder read it back from there.
                            socialLinksViewHolder.instagram_img.setTag(paramsObj2.getString("instagram"));
                        }
                        if (paramsObj2.has("facebook")) {
                            socialLinksViewHolder.facebook_lt.setVisibility(View.VISIBLE);
                            socialLinksViewHolder.facebook_img.setTag(paramsObj2.getString("facebook"));
                        }
                        if (paramsObj2.has("youtube")) {
                            socialLinksViewHolder.youtube_lt.setVisibility(View.VISIBLE);
                            socialLinksViewHolder.youtube_img.setTag(paramsObj2.getString("youtube"));
                        }
                        break;
                    case 32: // Search item
                        SearchItemViewHolder searchItemViewHolder = (SearchItemViewHolder) viewHolder;
                        searchItemViewHolder.title_txt.setText(feedItem.title);
                        // The hint is passed through Utilities.getBreadcrumbFull before being
                        // shown as the category line.
                        searchItemViewHolder.cat_txt.setText(Utilities.getBreadcrumbFull(feedItem.hint));
                        break;
                    case 33: // Bonus plan item
                        BonusViewHolder bonusViewHolder = (BonusViewHolder) viewHolder;

                        // A "title" key marks a plan shown by its label alone; without it the plan
                        // is described by "amount" and "percent", both of which must then be
                        // present.
                        JSONObject balanceItem = new JSONObject(feedItem.dataStr);
                        if (balanceItem.has("title")) {
                            bonusViewHolder.balance_rb.setText(balanceItem.getString("title"));
                            bonusViewHolder.discount_balance.setVisibility(View.INVISIBLE);
                            bonusViewHolder.to_balance.setVisibility(View.GONE);
                        } else {
                            // The amount is read as an int and formatted through the from_som
                            // string resource.
                            bonusViewHolder.balance_rb.setText(resources.getString(R.string.from_som, balanceItem.getInt("amount")));
                            bonusViewHolder.to_balance.setVisibility(View.VISIBLE);

                            // A zero percent hides the discount text but keeps its space, because
                            // INVISIBLE still takes part in layout, and removes the to_balance
                            // label.
                            if (balanceItem.getDouble("percent") == 0) {
                                bonusViewHolder.discount_balance.setVisibility(View.INVISIBLE);
                                bonusViewHolder.to_balance.setVisibility(View.GONE);
                            } else {
                                // The pattern keeps at most one decimal digit and forces a dot
                                // separator whatever the locale: 2.5 becomes "+2.5%" and 3.0
                                // becomes "+3%".
                                DecimalFormat df = new DecimalFormat("0.#");
                                DecimalFormatSymbols symbols = df.getDecimalFormatSymbols();
                                symbols.setDecimalSeparator('.');
                                df.setDecimalFormatSymbols(symbols);

                                bonusViewHolder.discount_balance.setVisibility(View.VISIBLE);
                                bonusViewHolder.discount_balance.setText("+" + df.format(balanceItem.getDouble("percent")) + "%");
                                bonusViewHolder.to_balance.setVisibility(View.VISIBLE);
                            }
                        }


                        // Unchecked first because the holder may be reused from a previously
                        // selected row.
                        bonusViewHolder.balance_rb.setChecked(false);
                        // Records where this item was last bound, so a click on another bonus row
                        // can refresh this row by position.
                        feedItem.adapterPosition = position;
                        // A row counts as chosen when its selectedIndex equals the position it is
                        // bound at; -1 means not chosen.
                        if (feedItem.selectedIndex == position) {
                            bonusViewHolder.balance_rb.setChecked(true);
                        }

                        break;
                    case 42: // Realty report item
                        // dataStr must parse before anything is shown; it must carry "created_at"
                        // and "status" strings.
                        JSONObject realtyReportObj = new JSONObject(feedItem.dataStr);
                        RealtyReportViewHolder realtyReportViewHolder = (RealtyReportViewHolder) viewHolder;

                        // A null or empty hint hides the first line; otherwise it is shown after
                        // the bold eni_code label, rendered from HTML so the label appears bold.
                        if (feedItem.hint != null && !feedItem.hint.isEmpty()) {
                            Spanned text = Html.fromHtml("<strong>" + context.getResources().getString(R.string.eni_code) + ": </strong>" + feedItem.hint);
                            SpannableStringBuilder spannable = new SpannableStringBuilder((text));

                            realtyReportViewHolder.title_txt.setText(spannable);
                            realtyReportViewHolder.title_txt.setVisibility(View.VISIBLE);
                        } else {
                            realtyReportViewHolder.title_txt.setVisibility(View.GONE);
                        }
                        // The title is shown in the second text view after a bold address label,
                        // or that view is hidden when the title is null or empty.
                        if (feedItem.title != null && !feedItem.title.isEmpty()) {
                            Spanned text = Html.fromHtml("<strong>" + context.getResources().getString(R.string.address) + ": </strong>" + feedItem.title);
                            SpannableStringBuilder spannable = new SpannableStringBuilder((text));

                            realtyReportViewHolder.desc_txt.setText(spannable);
                            realtyReportViewHolder.desc_txt.setVisibility(View.VISIBLE);
                        } else {
                            realtyReportViewHolder.desc_txt.setVisibility(View.GONE);
                        }
                        // The raw created_at text is turned into display form by
                        // Utilities.parseDate.
                        realtyReportViewHolder.date_txt.setText(Utilities.parseDate(realtyReportObj.getString("created_at")));

                        // The status value becomes part of a drawable name, so each status needs a
                        // drawable called realty_status_ followed by that value.
                        String rowKey3 = "@drawable/realty_status_" + realtyReportObj.getString("status");
                        int statusResId = resources.getIdentifier(rowKey3, null, packageName);
                        // An unknown status clears the image rather than leaving the previous
                        // row's status icon.
                        realtyReportViewHolder.report_status_img.setImageDrawable(statusResId != 0 ? resources.getDrawable(statusResId) : null);
                        break;
                    case 43: // Label with label with number and action type
                        LabelLeftRightWithActionViewHolder labelLeftRightWithActionViewHolder = (LabelLeftRightWithActionViewHolder) viewHolder;
                        labelLeftRightWithActionViewHolder.title_txt.setText(feedItem.title);
                        // The hint supplies the right-hand text next to the title.
                        labelLeftRightWithActionViewHolder.number_txt.setText(feedItem.hint);

                        if (feedItem.isShowArrowIcon) {
                            labelLeftRightWithActionViewHolder.arrow_ico.setVisibility(View.VISIBLE);
                        } else {
                            labelLeftRightWithActionViewHolder.arrow_ico.setVisibility(View.GONE);
                        }
                        break;
                    case 44: // Payment history item
                        PaymentHistoryViewHolder paymentHistoryViewHolder = (PaymentHistoryViewHolder) viewHolder;

                        // Errors in this case are caught here and logged, so the outer handler is
                        // not used and fields set before the failure remain.
                        try {
                            JSONObject detailsObj = new JSONObject(feedItem.dataStr);
                            String title_str = "";
                            // The account description is preferred; when it is missing or JSON
                            // null, the "product" value is shown instead, and then that key must
                            // exist.
                            if (detailsObj.has("payment_account_description") && !detailsObj.isNull("payment_account_description")) {
                                title_str = detailsObj.getString("payment_account_description");
                            } else {
                                title_str = detailsObj.getString("product");
                            }
                            paymentHistoryViewHolder.title_txt.setText(title_str);
                            paymentHistoryViewHolder.date_txt.setText(detailsObj.getString("created_at"));
                            paymentHistoryViewHolder.amount_txt.setText(detailsObj.getString("amount"));

                            // "service_images" is used when present and not null, otherwise
                            // "ad_images".
                            String service_images = "service_images";
                            if (!detailsObj.has("service_images") || detailsObj.isNull("service_images")) {
                                service_images = "ad_images";
                            }
                            // JSONObject.isNull is also true for a key that does not exist, so
                            // when neither image key holds a value the thumbnail is hidden.
                            if (!detailsObj.isNull(service_images)) {
                                JSONArray attrObj = detailsObj.getJSONArray(service_images);

                                // Only the first array entry's "thumb" URL is used; an empty array
                                // makes get(0) throw JSONException, which is logged and leaves the
                                // thumbnail's earlier visibility.
                                String full_url2 = ((JSONObject) attrObj.get(0)).getString("thumb");

                                int noPhotoResId4 = (Utilities.isNightMode() ? R.drawable.no_image_dark : R.drawable.no_image);
                                Ion.with(paymentHistoryViewHolder.thumbnail_img)
                                        .placeholder(noPhotoResId4)
                                        .error(noPhotoResId4)
                                        .load(full_url2);

                                paymentHistoryViewHolder.thumbnail_img.setVisibility(View.VISIBLE);
                            } else {
                                paymentHistoryViewHolder.thumbnail_img.setVisibility(View.GONE);
                            }
                        } catch (JSONException e) {
                            Log.d("MyActivity", "JSONException e = " + e.toString());
                        }


                        break;
                    default:
                        break;
                }

                // Item selected
                viewHolder.itemView.setSelected(feedItem.selectedIndex == position);

                // Hidden
                if (feedItem.isHidden) {
                    viewHolder.itemView.setVisibility(View.GONE);
                    // Zero-size layout params remove the row's space in the list; setting full
                    // width and wrapped height in the other branch restores a reused holder that
                    // last showed a hidden item.
                    viewHolder.itemView.setLayoutParams(new RecyclerView.LayoutParams(0, 0));
                } else {
                    viewHolder.itemView.setVisibility(View.VISIBLE);
                    viewHolder.itemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
            } catch (JSONException e) {
                // Same selected and hidden handling as after the switch, so a row whose JSON
                // failed still gets the correct size and visibility.
                viewHolder.itemView.setSelected(feedItem.selectedIndex == position);
                viewHolder.itemView.setVisibility(feedItem.isHidden ? View.GONE : View.VISIBLE);
                viewHolder.itemView.setLayoutParams(feedItem.isHidden ? new RecyclerView.LayoutParams(0, 0) : new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }
    }

    @Override
    public int getItemCount() {
        // The count comes from the shown list, so it changes whenever a filter result is
        // published.
        return filteredList.size();
    }

    @Override
    public Filter getFilter() {
        // Each call returns a new Filter, so the isDealerItem flag below belongs to that Filter
        // object and starts false for it.
        return new Filter() {
            // Set during a non-empty search when the full list has any row of type 24; nothing in
            // this Filter sets it back to false, so it also applies to later results from the same
            // Filter object.
            boolean isDealerItem = false;
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // The query is matched against titles with both sides lower-cased, so matching
                // ignores case.
                String charString = constraint.toString();
                List<ItemObj> resultList;

                if (charString.isEmpty()) {

                    // An empty query hands back the full list object itself rather than a copy,
                    // which makes filteredList and list the same object again.
                    resultList = list;

                } else {

                    List<ItemObj> filteredList = new ArrayList<>();
                    for (int i=0; i<list.size(); i++) {
                        ItemObj row = list.get(i);
                        // name match condition, headers are skipped

                        if (row.type != 0 && row.title.toLowerCase().contains(charString.toLowerCase())) {
                            filteredList.add(row);
                        }

                        // Checked for every row in the full list, whether or not its title matched
                        // the query.
                        if (row.type == 24) {
                            isDealerItem = true;
                        }
                    }

                    // The local list shadows the field of the same name and is handed back as the
                    // result.
                    resultList = filteredList;
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = resultList;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the UI thread after performFiltering, which runs on a background thread,
                // so filteredList is swapped only where the RecyclerView reads it.
                filteredList = (List<ItemObj>) results.values;

                // When the flag is set, only type 24 rows of the result are shown; for example, if
                // a query matches one type 22 row and one type 24 row in a list containing
                // dealers, only the type 24 row remains.
                filteredList = (isDealerItem) ? filterDealerList((List<ItemObj>) results.values) : (List<ItemObj>) results.values;
                // A full refresh is needed because the shown list can change in length and order
                // at once.
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Builds a new list with just the type 24 rows of inList, keeping their order; an empty input
     * gives an empty list.
     */
    private List<ItemObj> filterDealerList(List<ItemObj> inList) {
        List<ItemObj> filteredList = new ArrayList<>();
        ItemObj row;

        for (int i=0; i<inList.size(); i++) {
            row = inList.get(i);
            if (row.type == 24) {
                filteredList.add(row);
            }
        }

        return filteredList;
    }

    /**
     * Header type ViewHolder
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        private TextView title_txt;

        public HeaderViewHolder(View view) {
            super(view);

            title_txt = (TextView) view.findViewById(R.id.title_txt);

            // The listener is read from the adapter field at click time, so setOnClick may be
            // called after this holder exists; the position comes from getAdapterPosition and
            // indexes filteredList.
            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    ItemObj feedItem = filteredList.get(position);
                    onClick.onItemClick(position, feedItem);
                }
            });
        }
    }

    /**
     * Article type ViewHolder
     */
    private class ArticleViewHolder extends RecyclerView.ViewHolder {
        private TextView title_txt;
        private TextView excerpt_txt;
        private TextView date_txt;
        private TextView author_txt;
        private TextView counter_txt;
        private ImageView thumbnail_img;

        public ArticleViewHolder(View view) {
            super(view);

            title_txt = (TextView) view.findViewById(R.id.article_title_txt);
            excerpt_txt = (TextView) view.findViewById(R.id.article_excerpt_txt);
            date_txt = (TextView) view.findViewById(R.id.article_date_txt);
            author_txt = (TextView) view.findViewById(R.id.article_author_txt);
            counter_txt = (TextView) view.findViewById(R.id.article_counter_txt);
            thumbnail_img = (ImageView) view.findViewById(R.id.article_thumbnail_img);

            // Reports the whole article item; which article was tapped is identified by the item
            // and its position in filteredList.
            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    ItemObj feedItem = filteredList.get(position);
                    onClick.onItemClick(position, feedItem);
                }
            });
        }
    }

    /**
     * Search item ViewHolder
     */
    public class SearchItemViewHolder extends RecyclerView.ViewHolder {
        private TextView title_txt;
        private TextView cat_txt;
        private ImageView search_ico;

        /**
         * The listener parameter shadows the adapter field and is captured when the holder is
         * created, so it must already be set by then.
         */
        public SearchItemViewHolder(View view, final OnItemClicked onClick) {
            super(view);

            title_txt = (TextView) view.findViewById(R.id.title_txt);
            cat_txt = (TextView) view.findViewById(R.id.cat_txt);
            search_ico = (ImageView) view.findViewById(R.id.search_ico);

            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    ItemObj feedItem = filteredList.get(position);

                    onClick.onItemClick(position, feedItem);
                }
            });
        }
    }

    /**
     * ThumbnailImage ViewHolder
     */
    public class ThumbViewHolder extends RecyclerView.ViewHolder {
        private TextInputLayout hint_txt;
        private TextInputEditText title_txt;
        private FlowLayout flowLayout;

        public ThumbViewHolder(View view) {
            super(view);

            // Only the flow layout is looked up; binding fills it with thumbnail views built from
            // the item's selectedData.
            flowLayout = (FlowLayout) view.findViewById(R.id.flowLayout);
        }
    }

    /**
     * Balance ViewHolder
     */
    public class BalanceViewHolder extends RecyclerView.ViewHolder {
        private TextView balance_txt;
        private TextView id_txt;

        /**
         * Rows of this type have no click listener, so taps on a balance row are not reported.
         */
        public BalanceViewHolder(View view) {
            super(view);

            balance_txt = (TextView) view.findViewById(R.id.balance_txt);
            id_txt = (TextView) view.findViewById(R.id.id_txt);
        }
    }

    /**
     * Label with action ViewHolder
     */
    public class LabelWithActionViewHolder extends RecyclerView.ViewHolder {
        private TextView title_txt;

        /**
         * Holders of this type read the adapter's listener at click time, unlike those built with
         * an explicit listener parameter.
         */
        public LabelWithActionViewHolder(View view) {
            super(view);

            title_txt = (TextView) view.findViewById(R.id.title_txt);

            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    ItemObj feedItem = filteredList.get(position);
                    onClick.onItemClick(position, feedItem);
                }
            });
        }
    }

    /**
     * Label with icon ViewHolder
     */
    public class LabelWithIconViewHolder extends RecyclerView.ViewHolder {
        private TextView title_txt;
        private ImageView arrow_ico;
        private ImageView cat_ico;

        /**
         * As with search rows, the listener is fixed when the holder is created; rows created
         * before setOnClick keep the value the field had then.
         */
        public LabelWithIconViewHolder(View view, final OnItemClicked onClick) {
            super(view);

            title_txt = (TextView) view.findViewById(R.id.title_txt);
            arrow_ico = (ImageView) view.findViewById(R.id.arrow_ico);
            cat_ico = (ImageView) view.findViewById(R.id.cat_ico);

            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    ItemObj feedItem = filteredList.get(position);

                    onClick.onItemClick(position, feedItem);
                }
            });
        }
    }

    /**
     * Building item View holder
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

        /**
         * Several rating views are looked up here, while binding only passes rating_layout to
         * Utilities.ratingHelper.
         */
        public BuildingViewHolder(View view) {
            super(view);

            this.thumbnail_img = (ImageView) view.findViewById(R.id.thumbnail_img);
            this.builder_logo_image = (ImageView) view.findViewById(R.id.builder_logo_image);
            this.building_state_txt = (TextView) view.findViewById(R.id.building_state_txt);
            this.builder_name_txt = (TextView) view.findViewById(R.id.builder_name_txt);
            this.title_txt = (TextView) view.findViewById(R.id.title_txt);
            this.location_txt = (TextView) view.findViewById(R.id.location_txt);
            this.price_txt = (TextView) view.findViewById(R.id.price_txt);
            this.building_state_layout = (LinearLayout) view.findViewById(R.id.building_state_layout);
            this.rating_layout = (LinearLayout) view.findViewById(R.id.rating_layout);
            this.rating_score = (TextView) view.findViewById(R.id.rating_score);
            this.rating_value = (TableRow) view.findViewById(R.id.rating_value);
            this.rating_rate_count = (TextView) view.findViewById(R.id.rating_rate_count);

            // The click reports the building item; the JSON details stay in its dataStr for the
            // listener to read.
            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    ItemObj feedItem = filteredList.get(position);

                    onClick.onItemClick(position, feedItem);
                }
            });
        }
    }

    /**
     * Builder item View holder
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

        public BuilderViewHolder(View view) {
            super(view);

            this.thumbnail_img = (ImageView) view.findViewById(R.id.thumbnail_img);
            this.title_txt = (TextView) view.findViewById(R.id.title_txt);
            this.location_txt = (TextView) view.findViewById(R.id.location_txt);
            this.desc_txt = (TextView) view.findViewById(R.id.desc_txt);
            this.rating_layout = (LinearLayout) view.findViewById(R.id.rating_layout);
            this.rating_score = (TextView) view.findViewById(R.id.rating_score);
            this.rating_value = (TableRow) view.findViewById(R.id.rating_value);
            this.rating_rate_count = (TextView) view.findViewById(R.id.rating_rate_count);

            // Click handling is the same as for building rows: position from getAdapterPosition
            // and the item from filteredList.
            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    ItemObj feedItem = filteredList.get(position);

                    onClick.onItemClick(position, feedItem);
                }
            });
        }
    }

    /**
     * Dealer item View holder
     */
    public class CompanyViewHolder extends RecyclerView.ViewHolder {
        private ImageView thumbnail_img;
        private TextView title_txt;
        private TextView counter_txt;

        private LinearLayout rating_layout;
        private TextView rating_score;
        private TableRow rating_value;
        private TextView rating_rate_count;

        public CompanyViewHolder(View view) {
            super(view);

            this.thumbnail_img = (ImageView) view.findViewById(R.id.thumbnail_img);
            this.title_txt = (TextView) view.findViewById(R.id.title_txt);
            this.counter_txt = (TextView) view.findViewById(R.id.counter_txt);
            this.rating_layout = (LinearLayout) view.findViewById(R.id.rating_layout);
            this.rating_score = (TextView) view.findViewById(R.id.rating_score);
            this.rating_value = (TableRow) view.findViewById(R.id.rating_value);
            this.rating_rate_count = (TextView) view.findViewById(R.id.rating_rate_count);

            // Dealer rows report the item as it is, so the listener sees the company JSON in
            // dataStr.
            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    ItemObj feedItem = filteredList.get(position);

                    onClick.onItemClick(position, feedItem);
                }
            });
        }
    }

    /**
     * Holds the phone title, its optional leading icon and four messenger icons whose visibility
     * binding sets from the keys in dataStr.
     */
    public class PhoneViewHolder extends RecyclerView.ViewHolder {
        private TextView mTitle;
        private ImageView iconView;
        private ImageView whatsap;
        private ImageView telegram;
        private ImageView skype;
        private ImageView viber;

        public PhoneViewHolder(View view) {
            super(view);

            this.mTitle = view.findViewById(R.id.title_txt);
            this.iconView = view.findViewById(R.id.icon_ico);
            this.whatsap = view.findViewById(R.id.whatsap_ico);
            this.telegram = view.findViewById(R.id.telegram_ico);
            this.skype = view.findViewById(R.id.skype_ico);
            this.viber = view.findViewById(R.id.viber_ico);

            // The whole row is clickable; the messenger icons do not have their own listeners
            // here, so every tap reports the item.
            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    ItemObj feedItem = filteredList.get(position);
                    onClick.onItemClick(position, feedItem);
                }
            });
        }
    }

    /**
     * Holds a link title and its optional icon; the whole row reports clicks.
     */
    public class UrlViewHolder extends RecyclerView.ViewHolder {
        private TextView mTitle;
        private ImageView iconView;

        public UrlViewHolder(View view) {
            super(view);

            this.mTitle = view.findViewById(R.id.title_txt);
            this.iconView = view.findViewById(R.id.icon_ico);

            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    ItemObj feedItem = filteredList.get(position);
                    onClick.onItemClick(position, feedItem);
                }
            });
        }
    }

    /**
     * Shows a title, optional icon and a map whose marker comes from coordObj, which binding fills
     * before the map is started.
     */
    public class LocationViewHolder extends RecyclerView.ViewHolder implements OnMapReadyCallback {
        private TextView mTitle;
        private ImageView iconView;
        private MapView mapView;
        /**
         * Set during binding from the item's dataStr; it must hold "latitude", "longitude" and
         * "address" by the time the map reports it is ready.
         */
        private JSONObject coordObj;

        public LocationViewHolder(View view) {
            super(view);

            this.mTitle = view.findViewById(R.id.title_txt);
            this.iconView = view.findViewById(R.id.icon_ico);
            this.mapView = view.findViewById(R.id.mapView);
            this.coordObj = null;
        }

        /**
         * The MapView must get onCreate before getMapAsync; the map is started again on every bind
         * with coordinates, and onMapReady is called back later with the GoogleMap.
         */
        public void initializeMapView() {
            if (this.mapView != null) {
                this.mapView.setVisibility(View.VISIBLE);
                this.mapView.onCreate(null);
                this.mapView.getMapAsync(this);
            }
        }

        /**
         * Coordinates are stored as strings and parsed to doubles; a missing key or text that is
         * not a number is logged and leaves the map without a marker.
         */
        public void onMapReady(GoogleMap googleMap) {
            try {
                LatLng coords = new LatLng(Double.parseDouble(coordObj.getString("latitude")), Double.parseDouble(coordObj.getString("longitude")));
                // Zoom cannot go below level 10, so the view never widens beyond about city scale
                // while centred on the marker.
                googleMap.setMinZoomPreference(10);
                googleMap.addMarker(new MarkerOptions().position(coords).title(coordObj.getString("address")));
                // The camera is moved without animation so the marker is in view as soon as the
                // map draws.
                googleMap.moveCamera(CameraUpdateFactory.newLatLng(coords));
            } catch (JSONException | NumberFormatException ex) {
                Log.d("MyActivity", "onMapReady() JSONException ex = " + ex.toString());
            }

        }
    }

    /**
     * Holds the work-hours title, description, optional break-time row and icon; rows of this type
     * have no click listener.
     */
    public class WorkhoursViewHolder extends RecyclerView.ViewHolder {
        private TextView mTitle;
        private TextView mDesc;
        private TextView mSubDesc;
        private ImageView iconView;
        private MapView mapView;
        private JSONObject coordObj;
        private LinearLayout breaktime_row;

        public WorkhoursViewHolder(View view) {
            super(view);

            this.mTitle = view.findViewById(R.id.title_txt);
            this.mDesc = view.findViewById(R.id.desc_txt);
            this.mSubDesc = view.findViewById(R.id.subdesc_txt);
            this.iconView = view.findViewById(R.id.icon_ico);
            this.mapView = view.findViewById(R.id.mapView);
            this.breaktime_row = view.findViewById(R.id.breaktime_row);
        }
    }

    /**
     * Holds a layout and an image for each social network; each image has its own click listener
     * instead of the whole row.
     */
    public class SocialLinksViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout instagram_lt;
        private ImageView instagram_img;
        private LinearLayout facebook_lt;
        private ImageView facebook_img;
        private LinearLayout youtube_lt;
        private ImageView youtube_img;

        public SocialLinksViewHolder(View view) {
            super(view);

            this.instagram_lt = (LinearLayout) view.findViewById(R.id.instagram_lt);
            this.instagram_img = (ImageView) view.findViewById(R.id.instagram_img);
            // Before reporting, the item's key is set to the network name and its dataStr to the
            // link stored in the clicked image's tag, so the listener can tell which link was
            // tapped.
            this.instagram_img.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    int position = getAdapterPosition();
                    ItemObj feedItem = filteredList.get(position);
                    // The view parameter here is the clicked image, not the row, so getTag returns
                    // the link set during binding.
                    feedItem.key = "instagram";
                    feedItem.dataStr = view.getTag().toString();
                    onClick.onItemClick(position, feedItem);
                }
            });

            this.facebook_lt = (LinearLayout) view.findViewById(R.id.facebook_lt);
            this.facebook_img = (ImageView) view.findViewById(R.id.facebook_img);
            // Same flow as the instagram image, with "facebook" as the key.
            this.facebook_img.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    int position = getAdapterPosition();
                    ItemObj feedItem = filteredList.get(position);
                    feedItem.key = "facebook";
                    feedItem.dataStr = view.getTag().toString();
                    onClick.onItemClick(position, feedItem);
                }
            });

            this.youtube_lt = (LinearLayout) view.findViewById(R.id.youtube_lt);
            this.youtube_img = (ImageView) view.findViewById(R.id.youtube_img);
            // Same flow again, with "youtube" as the key.
            this.youtube_img.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    int position = getAdapterPosition();
                    ItemObj feedItem = filteredList.get(position);
                    feedItem.key = "youtube";
                    feedItem.dataStr = view.getTag().toString();
                    onClick.onItemClick(position, feedItem);
                }
            });
        }
    }

    /**
     * Bonus plan ViewHolder
     */
    private class BonusViewHolder extends RecyclerView.ViewHolder {
        /**
         * The radio button shows the plan text and its checked state; discount_balance and
         * to_balance show or hide the bonus percent.
         */
        private RadioButton balance_rb;
        private TextView discount_balance;
        private TextView to_balance;

        public BonusViewHolder(View view) {
            super(view);

            balance_rb = (RadioButton) view.findViewById(R.id.balance_rb);
            discount_balance = (TextView) view.findViewById(R.id.discount_balance);
            to_balance = (TextView) view.findViewById(R.id.to_balance);

            // Selection is kept on the items, not in the holder, so it survives recycling and is
            // reapplied on every bind.
            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // De-select previous item
                    ItemObj item;
                    // Finds the first bonus row with a selectedIndex of 0 or more, resets it to -1
                    // and refreshes it by the position recorded when it was bound; the loop stops
                    // there, so at most one earlier choice is cleared per click.
                    for (int i=0; i<filteredList.size(); i++) {
                        item = filteredList.get(i);
                        if (item.type == 33 && item.selectedIndex >= 0) {
                            item.selectedIndex = -1;
                            notifyItemChanged(item.adapterPosition);
                            break;
                        }
                    }

                    int position = getAdapterPosition();
                    ItemObj feedItem = filteredList.get(position);
                    // Storing the current position makes the bind rule selectedIndex == position
                    // true for this row on later binds.
                    feedItem.selectedIndex = position;

                    // Checked at once so the tap shows without waiting for a rebind of this row.
                    balance_rb.setChecked(true);

                    // The listener is told after the selection has changed, so it sees the new
                    // selectedIndex on the item.
                    onClick.onItemClick(position, feedItem);
                }
            });
        }
    }

    /**
     * Realty report item View holder
     */
    public class RealtyReportViewHolder extends RecyclerView.ViewHolder {
        private TextView title_txt;
        private TextView desc_txt;
        private TextView date_txt;
        private ImageView report_status_img;

        public RealtyReportViewHolder(View view) {
            super(view);

            this.title_txt = (TextView) view.findViewById(R.id.title_txt);
            this.desc_txt = (TextView) view.findViewById(R.id.desc_txt);
            this.date_txt = (TextView) view.findViewById(R.id.date_txt);
            this.report_status_img = (ImageView) view.findViewById(R.id.report_status_img);

            // Report rows read the listener field at click time and pass the item with its JSON
            // dataStr.
            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    ItemObj feedItem = filteredList.get(position);

                    onClick.onItemClick(position, feedItem);
                }
            });
        }
    }

    /**
     * Left/right label with action ViewHolder
     */
    public class LabelLeftRightWithActionViewHolder extends RecyclerView.ViewHolder {
        private TextView title_txt;
        private TextView number_txt;
        private ImageView arrow_ico;

        /**
         * The listener is passed in and captured at creation, as for label-with-icon and search
         * rows.
         */
        public LabelLeftRightWithActionViewHolder(View view, final OnItemClicked onClick) {
            super(view);

            title_txt = (TextView) view.findViewById(R.id.title_txt);
            number_txt = (TextView) view.findViewById(R.id.number_txt);
            arrow_ico = (ImageView) view.findViewById(R.id.arrow_ico);

            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    ItemObj feedItem = filteredList.get(position);
                    onClick.onItemClick(position, feedItem);
                }
            });
        }
    }

    /**
     * Payment history item ViewHolder
     */
    public class PaymentHistoryViewHolder extends RecyclerView.ViewHolder {
        private TextView title_txt;
        private TextView date_txt;
        private TextView amount_txt;
        private ImageView thumbnail_img;

        public PaymentHistoryViewHolder(View view) {
            super(view);

            this.title_txt = (TextView) view.findViewById(R.id.title_txt);
            this.date_txt = (TextView) view.findViewById(R.id.date_txt);
            this.amount_txt = (TextView) view.findViewById(R.id.amount_txt);
            this.thumbnail_img = (ImageView) view.findViewById(R.id.thumbnail_img);

            // Payment rows report their item; the details stay in its dataStr JSON.
            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    ItemObj feedItem = filteredList.get(position);
                    onClick.onItemClick(position, feedItem);
                }
            });
        }
    }

    /**
     * Callback for row clicks
     */
    public interface OnItemClicked {
        void onItemClick(int position, ItemObj feedItem);
    }
    /**
     * Should be called before the RecyclerView creates holders, because holders for types 21, 32
     * and 43 copy the listener when they are created.
     */
    public void setOnClick(OnItemClicked onClick) {
        this.onClick = onClick;
    }
}
