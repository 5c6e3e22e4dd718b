/*
 * Binds a mixed list of rows to a RecyclerView that appears to use a StaggeredGridLayoutManager:
 * top-category blocks, a location picker, saved-search cards, Yandex native ads, collapsed ad
 * slots and plain listings stored as JSONObject. getItemViewType maps each model class to a
 * negative constant, and onCreateViewHolder inflates the matching holder. Every other item is
 * treated as a listing, gets its own position as view type and ends up in MyViewHolder.
 * onBindViewHolder fills each holder from the dataset, and holder click listeners report back
 * through the OnItemClicked callback set with setOnClick. The callback's position argument is
 * sometimes a marker rather than a position. Flags set through setIsMyAds and
 * setIsHorizontalLayout change how listings are drawn, so they must be set before binding.
 */
package com.selbevia.housekg;

import android.app.Activity;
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
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.selbevia.housekg.common.SharedData;
import com.selbevia.housekg.common.Utilities;
import com.selbevia.housekg.models.ItemObj;
import com.selbevia.housekg.models.SavedSearchAd;
import com.selbevia.housekg.models.SelectLocationSlot;
import com.selbevia.housekg.models.TopCategorySlot;
import com.selbevia.housekg.models.YandexAdSlot;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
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
     * When true, listings show their publication status and restore or pay buttons. In that case
     * app must be non-null, because the product map is read from it.
     */
    private boolean isMyAds = false;
    /**
     * When true, listing cards get a fixed 130x233 dp size and their counters are hidden.
     */
    private boolean isHorizontalLayout = false;
    /**
     * Shared app state. It supplies the current user id and the "products" map. It stays null
     * unless one of the setters passes it.
     */
    private SharedData app = null;
    /**
     * Passed to the pay dialog opened from a listing's pay strip. It is only set through
     * setIsHorizontalLayout.
     */
    private Fragment fragment;
    private List<Object> dataset;
    private Activity context;
    private Resources res;
    private String packageName;
    /**
     * The row-type constants are negative, so they never clash with the non-negative positions
     * that getItemViewType returns for listings.
     */
    private static final int NATIVE_AD = -5;
    private static final int GRID_AD = -6;
    private static final int TOP_CATEGORY = -2;
    private static final int ADMOB_BANNER = -1;
    private static final int SELECT_LOCATION = -3;
    private static final int SAVED_SEARCH_AD = -7;


    /**
     * Receiver of every row click. The holders call it without a null check, so it must be set
     * before the user can click a row.
     */
    private OnItemClicked onClick;

    /**
     * The position argument carries either an adapter position or a marker: -1 for a saved-search
     * options button and -2 for a saved-search row tap. The object is the JSON or model item, or a
     * small JSON naming the chosen top category.
     */
    public static interface OnItemClicked {
        public void onItemClick(int position, Object obj);
    }

    /**
     * Routes a category JSON by its numeric "id". Ids 3 to 6 open their dedicated pages, and any
     * other id opens CategorySelectActivity for sub-category selection. A missing "id" or "name"
     * throws JSONException, which is swallowed, so nothing opens.
     */
    private void showCategory(JSONObject catObject) {
        try {
            switch (catObject.getInt("id")) {
                case 3:
                    Utilities.openBuildingsPage(context, true);
                    break;
                case 4:
                    Utilities.openBuildersPage(context, true);
                    break;
                case 5:
                    Utilities.openCompaniesPage(context, true);
                    break;
                case 6:
                    Utilities.openMagazinePage(context, true);
                    break;
                default:
                    Intent intent = new Intent(context, CategorySelectActivity.class);
                    // The item is keyed "cat_" plus the category id, and it carries the whole
                    // category JSON in dataStr so the next screen can read its children.
                    ItemObj itemObj = new ItemObj("", catObject.getString("name"), 17, "cat_" + catObject.getInt("id"), false, false, -1);
                    itemObj.dataStr = catObject.toString();
                    itemObj.isShowArrowIcon = true;
                    intent.putExtra("itemObj", itemObj);
                    intent.putExtra("isAdsListing", true);
                    // Started for a result with request code 1, so the outcome comes back to the
                    // hosting activity's onActivityResult.
                    context.startActivityForResult(intent, 1);
                    break;
            }
        } catch (JSONException e) {
        }
    }

    /**
     * Model classes map to fixed negative types. Anything else, normally a listing JSONObject,
     * returns its own position. As a result, RecyclerView only reuses a listing holder for an item
     * at the same position, since every position is a distinct type.
     */
    @Override
    public int getItemViewType(int position) {
        Object obj = dataset.get(position);
        if (obj instanceof TopCategorySlot) {
            return TOP_CATEGORY;
        } else if (obj instanceof NativeAd) {
            return NATIVE_AD;
        } else if (obj instanceof YandexAdSlot) {
            return GRID_AD;
        } else if (obj instanceof SavedSearchAd) {
            return SAVED_SEARCH_AD;
        } else if (obj instanceof SelectLocationSlot) {
            return SELECT_LOCATION;
        }
        return position;
    }

    /**
     * Enables the owner view of listings. It also supplies the SharedData that the restore-button
     * logic reads.
     */
    public void setIsMyAds(boolean isMyAds, SharedData app) {
        this.isMyAds = isMyAds;
        this.app = app;
    }

    /**
     * Enables the compact card size. It also stores the fragment used by the pay dialog and the
     * shared app state.
     */
    public void setIsHorizontalLayout(boolean isHorizontalLayout, Fragment fragment, SharedData app) {
        this.isHorizontalLayout = isHorizontalLayout;
        this.fragment = fragment;
        this.app = app;
    }

    /**
     * Holder for the top-category block. The layout already contains one LinearLayout per possible
     * category, and the constructor only reveals and wires the ones listed in
     * TopCategorySlot.categories.
     */
    public class TopCategoryHolder extends RecyclerView.ViewHolder {
        private LinearLayout topnav_category_layout;

        public TopCategoryHolder(View itemView) {
            super(itemView);
            try {
                JSONArray topCategoriesArray = TopCategorySlot.categories;
                for (int i = 0; i < topCategoriesArray.length(); i++) {
                    // Each category's "icon" string is looked up as a view id name in this layout,
                    // so every listed category must have a matching LinearLayout id. Otherwise
                    // findViewById returns null and the next line throws.
                    final LinearLayout topnav_category_layout = itemView.findViewById(context.getResources().getIdentifier(topCategoriesArray.getJSONObject(i).getString("icon"), "id", context.getPackageName()));
                    topnav_category_layout.setVisibility(View.VISIBLE);
                    topnav_category_layout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The label is found through the tag: a layout tagged "rent" reads the
                            // TextView tagged "rent_txt". The tag becomes topCategoryId and the
                            // label text becomes topCategoryName in the JSON passed to the
                            // callback.
                            TextView txt = (TextView) v.findViewWithTag(v.getTag().toString() + "_txt");
                            try {
                                int position = getAdapterPosition();
                                JSONObject obj = new JSONObject();
                                obj.put("topCategoryId", v.getTag().toString());
                                obj.put("topCategoryName", txt.getText().toString());
                                onClick.onItemClick(position, obj);
                            } catch (JSONException e) {

                            }

                        }
                    });
                }

            } catch (JSONException e) {
            }
        }
    }

    /**
     * Holder shared by native ads and collapsed ad slots. It keeps references to the media view
     * and the generic-ad block so that bindNativeBanner can switch between them.
     */
    public class YandexAdBannerHolder extends RecyclerView.ViewHolder {
        private final NativeAdView nativeAdView;
        private final MediaView nativeImageAd_ad_media;
        private final ImageButton local_ads_btn;
        private final LinearLayout nativeGenericAd_lt;

        public YandexAdBannerHolder(View itemView) {
            super(itemView);
            nativeAdView = (NativeAdView) itemView.findViewById(R.id.native_ad_container);
            nativeImageAd_ad_media = (MediaView) itemView.findViewById(R.id.nativeImageAd_ad_media);
            nativeGenericAd_lt = (LinearLayout) itemView.findViewById(R.id.nativeGenericAd_lt);
            local_ads_btn = (ImageButton) itemView.findViewById(R.id.local_ads_btn);
            // The small button on an ad row opens the app's own advertising page rather than the
            // ad itself.
            local_ads_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utilities.openAdsPage(context);
                }
            });
        }
    }

    /**
     * Empty holder for the row_type_admob layout. Its view is inflated without further binding.
     */
    public class AdMobBannerHolder extends RecyclerView.ViewHolder {
        public AdMobBannerHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Location-picker row. Tapping it sends topCategoryId -3, which equals SELECT_LOCATION, so the
     * receiver can treat it like a category choice.
     */
    public class SelectLocationHolder extends RecyclerView.ViewHolder {
        private final TextView title_txt;

        public SelectLocationHolder(View itemView) {
            super(itemView);
            title_txt = (TextView) itemView.findViewById(R.id.title_txt);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        int position = getAdapterPosition();
                        JSONObject obj = new JSONObject();
                        obj.put("topCategoryId", -3);
                        obj.put("topCategoryName", "");
                        onClick.onItemClick(position, obj);
                    } catch (JSONException e) {

                    }
                }
            });
        }
    }

    /**
     * Saved-search card. The options button reports -1, a tap on the card body reports -2, and the
     * notification switch (wired in onBindViewHolder) reports the real position. This lets the
     * receiver tell the three actions apart.
     */
    public class SavedSearchAdHolder extends RecyclerView.ViewHolder {
        private final TextView title_txt;
        private final LinearLayout options_lt;
        private final ImageButton options_btn;
        private Switch switch_btn;
        private RelativeLayout itemView_rt;

        public SavedSearchAdHolder(View itemView) {
            super(itemView);
            title_txt = (TextView) itemView.findViewById(R.id.title_txt);
            options_lt = itemView.findViewById(R.id.options_lt);
            options_btn = itemView.findViewById(R.id.options_btn);
            switch_btn = itemView.findViewById(R.id.switch_btn);
            itemView_rt = itemView.findViewById(R.id.itemView_rt);

            options_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = getAdapterPosition();
                    // NO_POSITION (-1) appears while the holder is detached or its item is being
                    // removed. Returning early avoids dataset.get(-1).
                    if (position == RecyclerView.NO_POSITION) return;
                    Object obj = dataset.get(position);
                    onClick.onItemClick(-1, obj);
                }
            });

            itemView_rt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Here an invalid position is handled by catching the
                    // IndexOutOfBoundsException instead of checking for NO_POSITION.
                    try {
                        int position = getAdapterPosition();
                        Object obj = dataset.get(position);
                        onClick.onItemClick(-2, obj);
                    } catch (IndexOutOfBoundsException ignored) {
                    }
                }
            });
        }
    }

    /**
     * Holder for a listing card. Click handlers are attached once here, and each one reads
     * whatever data the last bind left on its view: the current position, or a tag such as the
     * dealer id or user hash.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView title_txt;
        public TextView price_default_txt;
        public TextView price_other_txt;
        public TextView price_default_m2_txt;
        public TextView price_other_m2_txt;
        public TextView location_txt;
        public TextView view_counter_txt;
        public TextView favourite_counter_txt;
        public TextView comment_counter_txt;
        public TextView published_txt;
        public ImageView thumbnail_img;
        private ImageView autoup_img;
        private ImageView top_img;
        private ImageView color_img;
        private ImageView vip_img;
        private ImageView urgent_img;
        private ImageView youtube_ico;
        public TextView seller_txt;
        public ImageView upped_at_icon;
        private CardView cardView;
        public LinearLayout vip_ad_layout;
        public LinearLayout totop_ad_layout;
        public LinearLayout urgent_ad_layout;
        public LinearLayout premium_layout;
        public LinearLayout view_counter_lt;
        public LinearLayout favourite_counter_lt;
        public LinearLayout comment_counter_lt;
        public LinearLayout textBlock_lt;
        public LinearLayout pay_lt;
        public LinearLayout seller_layout;
        public LinearLayout restore_ad_btn;
        public LinearLayout ad_status_lt;
        public LinearLayout counters_lt;
        private ImageView user_image;
        public LinearLayout blockMsg_layout;

        public MyViewHolder(View view) {
            super(view);
            title_txt = (TextView) view.findViewById(R.id.title_txt);
            price_default_txt = (TextView) view.findViewById(R.id.price_default_txt);
            price_other_txt = (TextView) view.findViewById(R.id.price_other_txt);
            price_default_m2_txt = (TextView) view.findViewById(R.id.price_default_m2_txt);
            price_other_m2_txt = (TextView) view.findViewById(R.id.price_other_m2_txt);
            published_txt = (TextView) view.findViewById(R.id.published_txt);
            thumbnail_img = (ImageView) view.findViewById(R.id.thumbnail_img);
            seller_layout = (LinearLayout) view.findViewById(R.id.seller_layout);
            // The tag is the dealer id set during bind, or null for private sellers. Only dealer
            // listings open CompanyDetailActivity.
            seller_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (view.getTag() != null) {
                        Intent intent = new Intent(context, CompanyDetailActivity.class);
                        intent.putExtra("dealer_id", Integer.parseInt(view.getTag().toString()));
                        context.startActivity(intent);
                    }

                }
            });
            seller_txt = (TextView) seller_layout.findViewById(R.id.seller_txt);
            upped_at_icon = (ImageView) view.findViewById(R.id.upped_at_icon);
            youtube_ico = (ImageView) view.findViewById(R.id.youtube_ico);
            view_counter_lt = (LinearLayout) view.findViewById(R.id.view_counter_lt);
            favourite_counter_lt = (LinearLayout) view.findViewById(R.id.favourite_counter_lt);
            comment_counter_lt = (LinearLayout) view.findViewById(R.id.comment_counter_lt);
            view_counter_txt = (TextView) view_counter_lt.findViewById(R.id.view_counter_txt);
            favourite_counter_txt = (TextView) favourite_counter_lt.findViewById(R.id.favourite_counter_txt);
            comment_counter_txt = (TextView) comment_counter_lt.findViewById(R.id.comment_counter_txt);
            cardView = (CardView) view.findViewById(R.id.cardView);
            vip_ad_layout = (LinearLayout) view.findViewById(R.id.vip_ad_layout);
            totop_ad_layout = (LinearLayout) view.findViewById(R.id.totop_ad_layout);
            urgent_ad_layout = (LinearLayout) view.findViewById(R.id.urgent_ad_layout);
            premium_layout = (LinearLayout) view.findViewById(R.id.premium_layout);
            textBlock_lt = (LinearLayout) view.findViewById(R.id.textBlock_lt);
            restore_ad_btn = (LinearLayout) view.findViewById(R.id.restore_ad_btn);
            ad_status_lt = (LinearLayout) view.findViewById(R.id.ad_status_lt);
            counters_lt = (LinearLayout) view.findViewById(R.id.counters_lt);
            pay_lt = (LinearLayout) view.findViewById(R.id.pay_lt);
            // The pay strip acts only while the listing's status is 4, which is also when
            // onBindViewHolder shows it outside the owner view. It passes the listing slug to the
            // pay dialog.
            pay_lt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        final int position = getAdapterPosition();
                        JSONObject obj = (JSONObject) dataset.get(position);
                        if (obj.getInt("status") == 4) {
                            Utilities.showPayDialog(fragment, context, obj.getString("slug"));
                        }
                    } catch (JSONException e) {
                    }
                }
            });

            // A whole-card tap passes the listing JSON with its current position. A stale position
            // is absorbed by the catch.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        int position = getAdapterPosition();
                        JSONObject obj = (JSONObject) dataset.get(position);
                        onClick.onItemClick(position, obj);
                    } catch (IndexOutOfBoundsException ignored) {
                    }
                }
            });

            user_image = (ImageView) view.findViewById(R.id.user_image);
            // The tag holds the "user_hash" set during bind. It opens that seller's page.
            user_image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Utilities.openUserSellerPage(context, view.getTag().toString());
                }
            });
        }
    }

    /**
     * Swaps the backing list reference only. The caller must notify the adapter of the change
     * itself.
     */
    public void setData(List<Object> adArray) {
        dataset = adArray;
    }

    /**
     * Caches resources and the package name, because listing binds look up drawables and strings
     * by name on every call.
     */
    public AdsListAdapter(Activity tContext, List<Object> mDataset) {
        dataset = mDataset;
        context = tContext;
        res = context.getResources();
        packageName = context.getPackageName();
    }

    /**
     * Creates a holder for a view type from getItemViewType. Both ad kinds share the Yandex
     * layout. Any other value, including each listing's position, falls through to the
     * grid_ad_item card.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == ADMOB_BANNER) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_admob, parent, false);
            AdMobBannerHolder adMobBannerHolder = new AdMobBannerHolder(itemView);
            // The view's tag points back to its holder, so code that only has the view can reach
            // the holder.
            itemView.setTag(adMobBannerHolder);
            return adMobBannerHolder;
        } else if (viewType == GRID_AD || viewType == NATIVE_AD) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_yandex_ad, parent, false);
            return new YandexAdBannerHolder(itemView);
        } else if (viewType == TOP_CATEGORY) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_homepage_blocks, parent, false);
            return new TopCategoryHolder(itemView);
        } else if (viewType == SELECT_LOCATION) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_select_location, parent, false);
            return new SelectLocationHolder(itemView);
        } else if (viewType == SAVED_SEARCH_AD) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_saved_search_ad, parent, false);
            return new SavedSearchAdHolder(itemView);
        }

        // Default case for listing rows, whatever non-negative type they carry.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_ad_item, parent, false);
        MyViewHolder myViewHolder = new MyViewHolder(itemView);
        itemView.setTag(myViewHolder);
        return myViewHolder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        try {
            Object view = dataset.get(position);

            if (view instanceof TopCategorySlot) {
                // Full span makes the row cover every column of the staggered grid instead of one
                // cell.
                StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
                layoutParams.setFullSpan(true);

            } else if (view instanceof YandexAdSlot) { // if yandex ad is found
                final ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
                StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
                layoutParams.setFullSpan(true);
                // params and layoutParams are the same object, so the slot spans the full width
                // and has zero height. The row takes no space until a NativeAd replaces it in the
                // list.
                params.height = 0;
                holder.itemView.setLayoutParams(params);
            } else if (view instanceof NativeAd) { // if yandex banner ad is found
                final ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
                StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
                layoutParams.setFullSpan(true);
                // Native ads use the full grid width and size to their content.
                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;

                holder.itemView.setLayoutParams(params);

                NativeAdView nativeAdView = ((YandexAdBannerHolder) holder).nativeAdView;
                // The tag holds the ad bound to this view, so bindNativeAd runs only when the
                // holder gets a different ad. Later binds of the same ad skip it.
                if (nativeAdView.getTag() != view) {
                    bindNativeBanner((NativeAd) view, (YandexAdBannerHolder) holder);
                    nativeAdView.setTag(view);
                }
            } else if (view instanceof SelectLocationSlot) {
                StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
                layoutParams.setFullSpan(true);
                SelectLocationSlot slot = (SelectLocationSlot) view;
                ((SelectLocationHolder) holder).title_txt.setText(slot.title);
            } else if (view instanceof SavedSearchAd) {
                StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
                layoutParams.setFullSpan(true);
                // The saved search is stored as raw JSON. Its keys become one text line each under
                // the title.
                SavedSearchAd savedSearchSlot = (SavedSearchAd) view;
                JSONObject obj = savedSearchSlot.jsonObject;

                String title = "";
                // A user-set custom_title wins. When it is null, the generated title is shown.
                title = (obj.isNull("custom_title")) ? obj.getString("title") : obj.getString("custom_title");

                SavedSearchAdHolder savedSearchAdHolder = ((SavedSearchAdHolder) holder);
                savedSearchAdHolder.title_txt.setText(title);
                // The listener is cleared before setChecked, because a recycled holder still has
                // the previous row's listener and would report this row's initial state as a user
                // toggle.
                savedSearchAdHolder.switch_btn.setOnCheckedChangeListener(null);
                
                // Notifications count as on only when send_notifications is present and equal to
                // 1. A null or any other value shows the switch off.
                if (!obj.isNull("send_notifications") && obj.getInt("send_notifications") == 1) {
                    savedSearchAdHolder.switch_btn.setChecked(true);
                } else {
                    savedSearchAdHolder.switch_btn.setChecked(false);
                }

                // The option lines are rebuilt from scratch, because a recycled holder still
                // contains the previous search's lines.
                savedSearchAdHolder.options_lt.removeAllViews();

                Iterator<String> iterator = obj.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();

                    List<String> ignoreKeys = Arrays.asList("m2_price");
                    // Only non-null keys whose values pass Utilities.isValidSavedSearchObj produce
                    // a line. m2_price and currency are skipped.
                    if (!ignoreKeys.contains(key) && !obj.isNull(key) && Utilities.isValidSavedSearchObj(obj.get(key))
                            && !Arrays.asList("currency").contains(key)) {
                        TextView textView = new TextView(context);

                        // strip the suffix to get the label key
                        String description = key;
                        // The label key is the key without its last underscore part when it holds
                        // a _text, _multiple, _from or _to marker. For example, "price_from" gives
                        // "price" and "district_multiple" gives "district".
                        if (Utilities.stringContainsItemFromList(key, new String[]{"_text", "_multiple", "_from", "_to"})) {
                            description = key.substring(0, key.lastIndexOf("_"));
                        }

                        String keyValue;
                        // Any key containing "text" shows its raw string. JSON-object values show
                        // their "name". A true Boolean shows the yes string, and a false Boolean
                        // moves on to the later branches. The listed numeric keys show their raw
                        // value, and every other key gets an empty value.
                        if (key.contains("text")) {
                            keyValue = obj.getString(key);
                        } else if (Utilities.isJsonObj(obj.getString(key))) {
                            keyValue = obj.getJSONObject(key).getString("name");
                        } else if (obj.get(key) instanceof Boolean && obj.getBoolean(key)) {
                            if (obj.getBoolean(key)) {
                                keyValue = res.getString(R.string.yes);
                            } else {
                                keyValue = res.getString(R.string.no);
                            }
                        } else if (Arrays.asList("price", "year", "square", "living_square", "kitchen_square", "ceiling_height", "floors", "floor").contains(key)) {
                            keyValue = obj.getString(key);
                        } else {
                            keyValue = "";
                        }

                        // An empty value hides the line, except for polygon, which shows just its
                        // label.
                        if (!keyValue.isEmpty() || key.equals("polygon")) {
                            // These two label keys are renamed to reuse the district and
                            // living_complex strings.
                            description = (description.equals("micro_district")) ? "district" : description;
                            description = (description.equals("building")) ? "living_complex" : description;

                            // The label comes from a string resource named after the key.
                            // getIdentifier returns 0 for a name with no resource, and
                            // getString(0) throws Resources.NotFoundException, which the
                            // JSONException catch does not handle. So each label key that can
                            // reach here needs a matching string.
                            description = res.getString(res.getIdentifier(description, "string", context.getPackageName()));
                            // Values are lower-cased except for place names and free-text keys,
                            // which keep the case they were typed in.
                            keyValue = (!Arrays.asList("region", "town", "price_text", "living_complex", "micro_district_text", "building_text").contains(key)) ? keyValue.toLowerCase() : keyValue;

                            // The text is built as "<b>label</b>: value" inside a CDATA section
                            // and passed through Html.fromHtml twice. The label is always
                            // lower-cased, and the colon and value are left out when the value is
                            // empty, as for polygon.
                            textView.setText(Html.fromHtml(Html.fromHtml("<![CDATA[<b>" + description.toLowerCase() + "</b>" + ((!keyValue.isEmpty()) ? ": " + keyValue : "") + "]]>").toString()));
                            savedSearchAdHolder.options_lt.addView(textView);
                        }
                    }
                }

                // Attached only after the initial setChecked above, so binding never fires it.
                savedSearchAdHolder.switch_btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        try {
                            // Uses the holder's current adapter position, not the one captured at bind time.
                            int adapterPosition = savedSearchAdHolder.getAdapterPosition();
                            if (adapterPosition == RecyclerView.NO_POSITION) return;
                            Object obj = dataset.get(adapterPosition);
                            SavedSearchAd savedSearchSlot = (SavedSearchAd) obj;
                            // Boolean.compare(isChecked, false) gives 1 when switched on and 0
                            // when off. This writes the same 0/1 form that the bind reads, and the
                            // model changes in place before the callback sees it.
                            savedSearchSlot.jsonObject.put("send_notifications", Boolean.compare(isChecked, false));
                            // A real position (0 or more) tells the receiver this was a switch
                            // toggle, not one of the -1/-2 actions.
                            onClick.onItemClick(adapterPosition, obj);

                            // The value matches the switch's current state, so CompoundButton does
                            // not fire this listener again.
                            savedSearchAdHolder.switch_btn.setChecked(isChecked);
                        } catch (JSONException e) {
                        }
                    }
                });
            } else {
                JSONObject jsonBlock = (JSONObject) view;
                // The long commercial-property phrase in titles is replaced with its short form so
                // titles fit on grid cards.
                String title = jsonBlock.getString("title").replace(context.getString(R.string.сommercial_property_full), context.getString(R.string.сommercial_property_short));
                ((MyViewHolder) holder).title_txt.setText(title);

                ((MyViewHolder) holder).price_default_txt.setText(jsonBlock.getString("price_default"));
                // The second-currency price shows only for listings without a rental term. Rentals
                // show just the default price.
                if ((!jsonBlock.has("rental_term_id") || jsonBlock.isNull("rental_term_id"))) {
                    ((MyViewHolder) holder).price_other_txt.setText(jsonBlock.getString("price_other"));
                    ((MyViewHolder) holder).price_other_txt.setVisibility(View.VISIBLE);
                } else {
                    ((MyViewHolder) holder).price_other_txt.setVisibility(View.GONE);
                }

                ((MyViewHolder) holder).price_default_m2_txt.setText(jsonBlock.getString("price_default_m2"));
                ((MyViewHolder) holder).price_other_m2_txt.setText(jsonBlock.getString("price_other_m2"));
                ((MyViewHolder) holder).published_txt.setText(jsonBlock.getString("upped_at_human"));

                // Ion loads the thumbnail asynchronously into the recycled ImageView. The same
                // theme-specific no-image drawable is shown while loading and on failure.
                String imageUrl = jsonBlock.getString("imageUrl");
                int errImgId = Utilities.isNightMode() ? R.drawable.no_image_dark : R.drawable.no_image;
                Ion.with(((MyViewHolder) holder).thumbnail_img).placeholder(errImgId).error(errImgId).load(imageUrl);

                String sellerName = "";
                String sellerTypeUrlPath = "";
                String userImage = "";
                // A positive dealer_id marks an agency listing. It gets the type-4 badge
                // background, and the dealer id goes in the seller tag for the click handler.
                if (jsonBlock.getInt("dealer_id") > 0) {
                    sellerName = jsonBlock.getString("dealer_name");
                    sellerTypeUrlPath = "@drawable/rounded_bg_type_" + 4;
                    ((MyViewHolder) holder).seller_layout.setTag(jsonBlock.getInt("dealer_id"));
                    userImage = jsonBlock.getString("dealer_image");
                    // When the viewer is not the listing's user, the agent's name is shown, or the
                    // generic agent string if that name is empty. getUserId_2 must parse as an
                    // integer, or parseInt throws NumberFormatException.
                    if (app != null && Integer.parseInt(app.getUserId_2()) != jsonBlock.getInt("user_id")) {
                        sellerName = (!jsonBlock.getString("user_name").isEmpty()) ? jsonBlock.getString("user_name") : res.getString(R.string.agent);
                    }
                    // A non-empty user_image takes precedence over the dealer's logo.
                    userImage = (!jsonBlock.isNull("user_image") && !jsonBlock.getString("user_image").isEmpty()) ? jsonBlock.getString("user_image") : userImage;
                } else {
                    ((MyViewHolder) holder).seller_layout.setTag(null);
                    sellerName = jsonBlock.getString("owner_type");
                    // A null owner_type_id counts as 1. For example, owner_type_id 2 gives
                    // "@drawable/rounded_bg_type_2".
                    int ownerTypeId = (jsonBlock.isNull("owner_type_id")) ? 1 : jsonBlock.getInt("owner_type_id");
                    sellerTypeUrlPath = "@drawable/rounded_bg_type_" + ownerTypeId;
                    userImage = jsonBlock.getString("user_image");
                }

                // The drawable is looked up by name; an owner_type_id without a matching
                // rounded_bg_type_N drawable shows the first type's.
                int resId = res.getIdentifier(sellerTypeUrlPath, null, packageName);
                if (resId == 0) resId = R.drawable.rounded_bg_type_1;
                Drawable drawable = res.getDrawable(resId);
                ((MyViewHolder) holder).seller_layout.setBackground(drawable);
                ((MyViewHolder) holder).seller_txt.setText(sellerName);

                // The "upped" marker icon appears only when the field is the string "1".
                if (jsonBlock.getString("upped_at_icon").equals("1"))
                    ((MyViewHolder) holder).upped_at_icon.setVisibility(View.VISIBLE);
                else
                    ((MyViewHolder) holder).upped_at_icon.setVisibility(View.GONE);

                ((MyViewHolder) holder).ad_status_lt.setVisibility(View.GONE);
                ((MyViewHolder) holder).restore_ad_btn.setVisibility(View.GONE);
                // show unpublished messages
                if (isMyAds) {
                    // The owner sees the status name for anything that is not status 1.
                    if (jsonBlock.getInt("status") != 1) {
                        ((MyViewHolder) holder).ad_status_lt.setVisibility(View.VISIBLE);
                        String status = Utilities.getAdStatusNameById(context, jsonBlock.getInt("status"));
                        ((TextView) ((MyViewHolder) holder).ad_status_lt.findViewById(R.id.ad_status_txt)).setText(status.trim());
                    }

                    // Statuses 5 and 4 show the restore button. Its text and action come from
                    // product "24" for status 5 and product "30" for status 4 in the shared
                    // products map.
                    if (jsonBlock.getInt("status") == 5 || jsonBlock.getInt("status") == 4) {
                        ((MyViewHolder) holder).restore_ad_btn.setVisibility(View.VISIBLE);
                        LinkedHashMap<String, JSONObject> productsObj = app.getMapData("products");
                        if (jsonBlock.getInt("status") == 5 && productsObj.containsKey(String.valueOf(24))) {
                            JSONObject config = productsObj.get(String.valueOf(24));
                            int amount = config.getInt("amount");

                            // The product's amount is formatted into the button text.
                            String btnTxt = res.getString(R.string.active_btn, amount);
                            ((TextView) ((MyViewHolder) holder).restore_ad_btn.findViewById(R.id.restore_txt)).setText(btnTxt);
                            ((MyViewHolder) holder).restore_ad_btn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        Intent intent = new Intent(context, BuyProductActivity.class);
                                        intent.putExtra("ad_slug", jsonBlock.getString("slug"));
                                        // type_id is sent as an int parsed from its string form,
                                        // or 0 when the key is absent.
                                        intent.putExtra("type_id", (jsonBlock.has("type_id")) ? Integer.parseInt(jsonBlock.getString("type_id")) : 0);
                                        intent.putExtra("product", config.toString());
                                        // An empty date_until is sent.
                                        intent.putExtra("date_until", "");
                                        context.startActivityForResult(intent, 1);
                                    } catch (JSONException e) {
                                        Log.d("MyActivity", "JSONException e = " + e.toString());
                                    }

                                }
                            });
                        } else if (jsonBlock.getInt("status") == 4 && productsObj.containsKey(String.valueOf(30))) {
                            JSONObject config = productsObj.get(String.valueOf(30));
                            int amount = config.getInt("amount");

                            String btnTxt = res.getString(R.string.pay_amount_money, amount);
                            ((TextView) ((MyViewHolder) holder).restore_ad_btn.findViewById(R.id.restore_txt)).setText(btnTxt);
                            ((MyViewHolder) holder).restore_ad_btn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        // This dialog gets a null fragment, unlike the pay strip,
                                        // which passes the stored fragment.
                                        Utilities.showPayDialog(null, context, jsonBlock.getString("slug"));
                                    } catch (JSONException e) {

                                    }
                                }
                            });
                        }
                    }
                }

                // show youtube icon
                if (jsonBlock.isNull("video_url") || jsonBlock.isNull("video_thumbnail") || jsonBlock.getString("video_url").length() <= 0 || jsonBlock.getString("video_thumbnail").length() <= 0) {
                    ((MyViewHolder) holder).youtube_ico.setVisibility(View.GONE);
                } else
                    ((MyViewHolder) holder).youtube_ico.setVisibility(View.VISIBLE);

                // hide view counter if equal 0
                if (jsonBlock.getInt("counter") == 0)
                    ((MyViewHolder) holder).view_counter_lt.setVisibility(View.INVISIBLE);
                else {
                    ((MyViewHolder) holder).view_counter_lt.setVisibility(View.VISIBLE);
                    ((MyViewHolder) holder).view_counter_txt.setText(jsonBlock.getString("counter"));
                }

                // hide comment counter if equal 0
                if (jsonBlock.getInt("comment_count") == 0)
                    ((MyViewHolder) holder).comment_counter_lt.setVisibility(View.GONE);
                else {
                    ((MyViewHolder) holder).comment_counter_lt.setVisibility(View.VISIBLE);
                    ((MyViewHolder) holder).comment_counter_txt.setText(jsonBlock.getString("comment_count"));
                }

                // hide favourite counter if equal 0
                if (jsonBlock.getInt("favourite_counter") == 0)
                    ((MyViewHolder) holder).favourite_counter_lt.setVisibility(View.GONE);
                else {
                    ((MyViewHolder) holder).favourite_counter_lt.setVisibility(View.VISIBLE);
                    ((MyViewHolder) holder).favourite_counter_txt.setText(jsonBlock.getString("favourite_counter"));
                }

                // set card background
                CardView cardView = ((MyViewHolder) holder).cardView;

                ((MyViewHolder) holder).premium_layout.setVisibility(View.GONE);
                ((MyViewHolder) holder).vip_ad_layout.setVisibility(View.GONE);
                ((MyViewHolder) holder).urgent_ad_layout.setVisibility(View.GONE);
                ((MyViewHolder) holder).totop_ad_layout.setVisibility(View.GONE);
                ((MyViewHolder) holder).urgent_ad_layout.setVisibility(View.GONE);

                // Only one badge shows, chosen in the order premium, VIP, top. All four badges
                // were hidden first so that recycled cards start clean.
                if (!jsonBlock.isNull("is_premium") && jsonBlock.getInt("is_premium") == 1) {
                    ((MyViewHolder) holder).premium_layout.setVisibility(View.VISIBLE);
                } else if (!jsonBlock.isNull("is_vip") && jsonBlock.getInt("is_vip") == 1) {
                    ((MyViewHolder) holder).vip_ad_layout.setVisibility(View.VISIBLE);
                } else if (!jsonBlock.isNull("is_top") && jsonBlock.getInt("is_top") == 1) {
                    ((MyViewHolder) holder).totop_ad_layout.setVisibility(View.VISIBLE);
                }

                // The urgent badge is independent and can appear alongside any other badge.
                if (!jsonBlock.isNull("is_urgent") && jsonBlock.getInt("is_urgent") == 1) {
                    ((MyViewHolder) holder).urgent_ad_layout.setVisibility(View.VISIBLE);
                }

                // change background color when night mode is ON
                if (Utilities.isNightMode() && !jsonBlock.isNull("ad_dark_color") && !jsonBlock.getString("ad_dark_color").isEmpty()) {
                    // In night mode a dark color wins if present. Colors go through
                    // Color.parseColor, which accepts forms such as "#RRGGBB" and throws
                    // IllegalArgumentException for anything else. That exception is not caught
                    // here.
                    cardView.setCardBackgroundColor(Color.parseColor(jsonBlock.getString("ad_dark_color")));
                } else if (!jsonBlock.isNull("ad_color") && !jsonBlock.getString("ad_color").isEmpty()) {
                    ((MyViewHolder) holder).textBlock_lt.setBackground(null);
                    cardView.setCardBackgroundColor(Color.parseColor(jsonBlock.getString("ad_color")));
                } else if (!jsonBlock.isNull("premium_gradient") && !jsonBlock.isNull("premium_dark_gradient")) {
                    // The gradient field is a comma-separated color list, and spaces around commas
                    // are ignored, so "#111111, #222222" gives two entries. At least two entries
                    // are needed, because the first two become the top and bottom colors.
                    String colorsStr = (Utilities.isNightMode()) ? jsonBlock.getString("premium_dark_gradient") : jsonBlock.getString("premium_gradient");
                    List<String> colors = Arrays.asList(colorsStr.split("\\s*,\\s*"));

                    int[] _colors = {Color.parseColor(colors.get(0)), Color.parseColor(colors.get(1))};
                    GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, _colors);
                    // The 3 dp radius rounds the inner gradient block's corners.
                    gradientDrawable.setCornerRadius(Utilities.dpToPx(context, 3));

                    ((MyViewHolder) holder).textBlock_lt.setBackground(gradientDrawable);
                    // The card takes the gradient's first color, and the 2 dp content padding lets
                    // it show as a thin frame around the gradient block.
                    cardView.setCardBackgroundColor(Color.parseColor(colors.get(0)));
                    cardView.setContentPadding(Utilities.dpToPx(context, 2), Utilities.dpToPx(context, 2), Utilities.dpToPx(context, 2), Utilities.dpToPx(context, 2));
                } else {
                    ((MyViewHolder) holder).textBlock_lt.setBackground(null);
                    // Without a color or gradient, the card is reset to white and the text block
                    // to no background, undoing any earlier bind on this recycled holder.
                    cardView.setCardBackgroundColor(res.getColor(R.color.white));
                }

                // load user avatar
                if (Utilities.isNightMode()) {
                    // The avatar is loaded asynchronously with account_avatar_ic as both
                    // placeholder and error image.
                    int placeholderDrawable = R.drawable.account_avatar_ic;
                    Ion.with(((MyViewHolder) holder).user_image).placeholder(placeholderDrawable).error(placeholderDrawable).load(userImage);
                } else {
                    int placeholderDrawable = R.drawable.account_avatar_ic;
                    Ion.with(((MyViewHolder) holder).user_image).placeholder(placeholderDrawable).error(placeholderDrawable).load(userImage);
                }

                ((MyViewHolder) holder).user_image.setTag(jsonBlock.getString("user_hash"));
                // Card size is set on every bind, because a recycled holder may still have the
                // other layout mode's size.
                ViewGroup.LayoutParams cardViewLayoutParams = cardView.getLayoutParams();
                if (isHorizontalLayout) {
                    ((MyViewHolder) holder).counters_lt.setVisibility(View.GONE);
                    // In horizontal mode the card has a fixed 130x233 dp size, a 1 dp left inset
                    // and no counters row.
                    cardView.setContentPadding(Utilities.dpToPx(context, 1), 0, 0, 0);

                    cardViewLayoutParams.width = Utilities.dpToPx(context, 130);
                    cardViewLayoutParams.height = Utilities.dpToPx(context, 233);
                    cardView.setLayoutParams(cardViewLayoutParams);
                } else {
                    ((MyViewHolder) holder).counters_lt.setVisibility(View.VISIBLE);
                    // In grid mode the card fills its column width, wraps its content and has no
                    // padding.
                    cardView.setContentPadding(0, 0, 0, 0);

                    cardViewLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    cardViewLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    cardView.setLayoutParams(cardViewLayoutParams);
                }

                ((MyViewHolder) holder).ad_status_lt.setVisibility(View.GONE);
                // ad_status_lt is hidden again here, so its final state depends only on this
                // block. Status 4 outside the owner view shows the pay strip instead. Any other
                // status except 1 shows its status name, whether or not isMyAds is set.
                if (jsonBlock.getInt("status") == 4 && !isMyAds) {
                    ((MyViewHolder) holder).pay_lt.setVisibility(View.VISIBLE);
                } else {
                    ((MyViewHolder) holder).pay_lt.setVisibility(View.GONE);

                    // show ad status if unpublished in user's profile page
                    if (jsonBlock.getInt("status") != 1) {
                        String status = Utilities.getAdStatusNameById(context, jsonBlock.getInt("status"));
                        ((TextView) ((MyViewHolder) holder).ad_status_lt.findViewById(R.id.ad_status_txt)).setText(status.trim());
                        ((MyViewHolder) holder).ad_status_lt.setVisibility(View.VISIBLE);
                    }
                }
            }
        } catch (JSONException e) {
            // A missing or mistyped key stops the bind at that point. Views not yet set keep
            // whatever the previous bind left on the holder.
            Log.d("MyActivity", "AdsListAdapter JSONException ex = " + e.toString());
        }
    }

    /**
     * One row per dataset entry. Ads and other slots are entries in the same list.
     */
    @Override
    public int getItemCount() {
        return dataset.size();
    }

    /**
     * Must be called before rows can be clicked, since the holder listeners call onClick without a
     * null check.
     */
    public void setOnClick(OnItemClicked onClick) {
        this.onClick = onClick;
    }

    // yandex ads methods
    private void bindNativeBanner(NativeAd nativeAd, YandexAdBannerHolder holder) {
        // Binds a Yandex native ad into the holder's NativeAdView. Ads of type MEDIA use only the
        // media view, and every other type uses the full generic layout. The caller records the
        // bound ad in the view's tag so this does not run again for the same ad.
        try {
            NativeAdViewBinder nativeAdViewBinder;

            NativeAdView nativeAdView = holder.nativeAdView;

            // The ad type is compared by enum name. MEDIA ads show the media view plus the local
            // ads button and hide the generic text block.
            if (nativeAd.getAdType().name().equals("MEDIA")) {
                holder.local_ads_btn.setVisibility(View.VISIBLE);
                holder.nativeGenericAd_lt.setVisibility(View.GONE);
                holder.nativeImageAd_ad_media.setVisibility(View.VISIBLE);
                nativeAdViewBinder = new NativeAdViewBinder.Builder(nativeAdView).setMediaView((MediaView) nativeAdView.findViewById(R.id.nativeImageAd_ad_media)).build();
            } else {
                holder.local_ads_btn.setVisibility(View.GONE);
                holder.nativeGenericAd_lt.setVisibility(View.VISIBLE);
                holder.nativeImageAd_ad_media.setVisibility(View.GONE);
                // Generic ads map every asset view (body, media, domain, feedback, sponsor, title,
                // call to action, icon, warning and age) to its view in the layout, so the SDK can
                // fill them.
                nativeAdViewBinder = new NativeAdViewBinder.Builder(nativeAdView)
                        .setBodyView((TextView) nativeAdView.findViewById(R.id.ad_body))
                        .setMediaView((MediaView) nativeAdView.findViewById(R.id.ad_media))
                        .setDomainView((TextView) nativeAdView.findViewById(R.id.ad_domain))
                        .setFeedbackView((ImageView) nativeAdView.findViewById(R.id.ad_feedback))
                        .setSponsoredView((TextView) nativeAdView.findViewById(R.id.ad_advertiser))
                        .setTitleView((TextView) nativeAdView.findViewById(R.id.ad_headline))
                        .setCallToActionView((Button) nativeAdView.findViewById(R.id.ad_call_to_action))
                        .setIconView((ImageView) nativeAdView.findViewById(R.id.ad_icon))
                        .setWarningView((TextView) nativeAdView.findViewById(R.id.ad_warning))
                        .setAgeView((TextView) nativeAdView.findViewById(R.id.ad_age))
                        .build();
            }
            // Binding throws NativeAdException when the assets and the supplied views do not fit
            // together. The catch logs it and the remaining steps are skipped, so the view's
            // visibility is not changed.
            nativeAd.bindNativeAd(nativeAdViewBinder);

            // Domain and feedback views are hidden only after binding, because the SDK may change
            // their visibility while filling them.
            nativeAdView.findViewById(R.id.ad_domain).setVisibility(View.GONE);
            nativeAdView.findViewById(R.id.ad_feedback).setVisibility(View.GONE);
            nativeAdView.setVisibility(View.VISIBLE);
        } catch (NativeAdException e) {
            Log.d("MyActivity", "bindNativeBanner() exception = " + e.getMessage());
        }
    }
}
