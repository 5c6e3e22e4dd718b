/*
 * Renders a RecyclerView grid of property ads from a shared list whose entries are either
 * JSONObject ads or UnifiedNativeAd objects. getItemViewType gives native ads type -1 and gives
 * every other row its own position as its type. onCreateViewHolder inflates a banner row for -1
 * and a grid card for any other type, and onBindViewHolder fills only the cards from their JSON
 * fields. Card clicks go to the listener set through setOnClick, and avatar clicks open the seller
 * page using the user_hash kept as the avatar's tag. The constructor captures the Activity, its
 * Resources and its package name once, and binding and avatar clicks use them.
 */
package com.selbevia.housekg;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.housekg.common.Utilities;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.koushikdutta.ion.Ion;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SimilarAdsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Shared with this adapter's MyViewHolder click listeners; setData replaces it for this
     * adapter only.
     */
    private List<Object> dataset;

    /**
     * Receives card clicks. The card listener calls it without a null check.
     */
    private OnItemClicked onClick;
    /**
     * Read by the inner MyViewHolder from its click listener.
     */
    private Activity context;
    /**
     * Cached with packageName so onBindViewHolder can look up seller background drawables by name
     * without asking the Activity each time.
     */
    private Resources res;
    private String packageName;
    public SimilarAdsAdapter(Activity my_context, List<Object> myDataset) {
        dataset = myDataset;
        context = my_context;
        res = context.getResources();
        packageName = context.getPackageName();
    }

    /**
     * RecyclerView pools holders by view type, so giving each JSON row its position as its type
     * means a card holder is reused only at that same position. For example, rows 0 and 3 get
     * types 0 and 3 and never share a holder, while all native ads share type -1.
     */
    @Override
    public int getItemViewType(int position) {
        if (dataset.get(position) instanceof UnifiedNativeAd) {
            return -1;
        } else {
            return position;
        }
    }

    /**
     * Only swaps the list reference. Nothing here tells RecyclerView, so the caller has to notify
     * it before the new counts, rows and view types take effect.
     */
    public void setData(List<Object> adLava) {
        dataset = adLava;
    }

    /**
     * Holder for native ad rows. onBindViewHolder skips these rows, so the row_type_admob layout
     * is shown as inflated.
     */
    public static class AdMobBannerHolder extends RecyclerView.ViewHolder {
        public AdMobBannerHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Looks up the card's views once per inflated grid_ad_item and installs the card and avatar
     * click listeners. The lookups need those ids in the layout, and seller_txt is searched inside
     * seller_layout.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {

        public TextView title_txt;
        public TextView price_default_txt;
        public TextView published_txt;
        public TextView counter_txt;
        public ImageView thumbnail_img;
        public LinearLayout commentCounter_layout;
        public LinearLayout seller_layout;
        public TextView seller_txt;
        public LinearLayout blockMsg_layout;
        public ImageView upped_at_icon;
        public TextView price_other_txt;
        public TextView location_txt;
        public TextView numOfTotalComments_txt;
        private ImageView youtube_ico;
        private ImageView premium_img;
        private ImageView vip_img;
        private ImageView top_img;
        private ImageView urgent_img;
        private ImageView color_img;
        private ImageView autoup_img;
        private CardView cardView;
        public LinearLayout urgent_ad_layout;
        private ImageView user_image;

        public MyViewHolder(View view) {
            super(view);
            title_txt = (TextView) view.findViewById(R.id.title_txt);
            price_default_txt = (TextView) view.findViewById(R.id.price_default_txt);
            published_txt = (TextView) view.findViewById(R.id.published_txt);
            thumbnail_img = (ImageView) view.findViewById(R.id.thumbnail_img);
            seller_layout = (LinearLayout) view.findViewById(R.id.seller_layout);
            seller_txt = (TextView) seller_layout.findViewById(R.id.seller_txt);
            upped_at_icon = (ImageView) view.findViewById(R.id.upped_at_icon);
            youtube_ico = (ImageView) view.findViewById(R.id.youtube_ico);
            premium_img = (ImageView) view.findViewById(R.id.premium_img);
            vip_img = (ImageView) view.findViewById(R.id.vip_img);
            top_img = (ImageView) view.findViewById(R.id.top_img);
            cardView = (CardView) view.findViewById(R.id.cardView);
            urgent_ad_layout = (LinearLayout) view.findViewById(R.id.urgent_ad_layout);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition returns NO_POSITION (-1) when the row has no adapter
                    // position. dataset.get(-1) then throws IndexOutOfBoundsException, which the
                    // empty catch turns into an ignored click. The cast holds because this holder
                    // is created only for non-native rows.
                    try {
                        int position = getAdapterPosition();
                        JSONObject ad = (JSONObject) dataset.get(position);
                        onClick.onItemClick(position, ad);
                    } catch (IndexOutOfBoundsException ex) {
                    }
                }
            });

            // The tag is set to user_hash in onBindViewHolder and is passed on as the seller
            // identifier. A row whose binding stopped before the tag was set opens nothing.
            user_image = (ImageView) view.findViewById(R.id.user_image);
            user_image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (view.getTag() != null) Utilities.openUserSellerPage(context, view.getTag().toString());
                     }
            });

          }
    }

    /**
     * Picks the layout from the type given by getItemViewType. -1 inflates the native ad row, and
     * any other value inflates a grid card. The holder is also stored as the root view's tag.
     */
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        switch (viewType) {
            case -1:
                View userAdMobView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_admob, parent, false);
                vh = new AdMobBannerHolder(userAdMobView);
                userAdMobView.setTag(vh);
                break;
            default:
                View userListView = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_ad_item, parent, false);
                vh = new MyViewHolder(userListView);
                userListView.setTag(vh);
                break;
        }

        return vh;
    }

    /**
     * Binds only JSON rows, reading fields in order. A missing key, or a value that cannot be read
     * as an int for an int field, throws JSONException. The empty catch then ends binding at that
     * step, and the views not yet reached keep what they showed before.
     */
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        try {
            Object o = dataset.get(position);

            if(!(o instanceof UnifiedNativeAd)) {

                JSONObject ad = (JSONObject) o;
                ((MyViewHolder) holder).title_txt.setText(ad.getString("title"));
                ((MyViewHolder) holder).price_default_txt.setText(ad.getString("price_default"));
                ((MyViewHolder) holder).seller_txt.setText(ad.getString("owner_type"));
                ((MyViewHolder) holder).published_txt.setText(ad.getString("upped_at_human"));

                // One drawable serves as both the loading placeholder and the error image for the
                // thumbnail, and the dark variant is used in night mode.
                int placeHolder = R.drawable.no_image;
                if (Utilities.isNightMode()) {
                    placeHolder = R.drawable.no_image_dark;
                }
                Ion.with(((MyViewHolder) holder).thumbnail_img)
                        .placeholder(placeHolder)
                        .error(placeHolder)
                        .load(ad.getString("imageUrl"));

                int type_id = 1;
                // org.json stores a JSON null as JSONObject.NULL, and JSONObject.NULL.equals(null)
                // is true, so a null owner_type_id keeps type 1. A missing key instead throws
                // JSONException and stops binding.
                if (!ad.get("owner_type_id").equals(null)) {
                    type_id = ad.getInt("owner_type_id");
                }

                // For example, owner_type_id 3 gives rounded_bg_type_3. An unknown name yields 0,
                // and the first type's background is shown.
                String resourceName = "@drawable/rounded_bg_type_" + type_id;
                int imageResource = res.getIdentifier(resourceName, null, packageName);
                if (imageResource == 0) imageResource = R.drawable.rounded_bg_type_1;
                Drawable image = res.getDrawable(imageResource);
                ((MyViewHolder) holder).seller_layout.setBackground(image);

                // Only a string value of "1" shows the bumped icon. Any other value hides it, so
                // rebinding the same holder clears an icon from an earlier bind.
                if (ad.getString("upped_at_icon").equals("1")) {
                    ((MyViewHolder) holder).upped_at_icon.setVisibility(View.VISIBLE);
                } else {
                    ((MyViewHolder) holder).upped_at_icon.setVisibility(View.GONE);
                }

                // The play icon appears only when video_url and video_thumbnail are both present,
                // not JSON null, and non-empty. An empty string in either one hides it.
                if (!(ad.isNull("video_url") || ad.isNull("video_thumbnail")) && ad.getString("video_url").length() > 0 && ad.getString("video_thumbnail").length() > 0) {
                    ((MyViewHolder) holder).youtube_ico.setVisibility(View.VISIBLE);
                } else {
                    ((MyViewHolder) holder).youtube_ico.setVisibility(View.GONE);
                }

                ((MyViewHolder) holder).premium_img.setVisibility(View.GONE);
                ((MyViewHolder) holder).vip_img.setVisibility(View.GONE);
                ((MyViewHolder) holder).top_img.setVisibility(View.GONE);
                ((MyViewHolder) holder).urgent_ad_layout.setVisibility(View.GONE);

                // All four badges were hidden just above, so each bind starts from a clean state.
                // Premium wins over VIP and VIP wins over top, so at most one of the three shows.
                // For example, is_premium 1 together with is_vip 1 shows only the premium badge.
                if (!(ad.isNull("is_premium")) && ad.getInt("is_premium") == 1) {
                    ((MyViewHolder) holder).premium_img.setVisibility(View.VISIBLE);
                } else if (!(ad.isNull("is_vip")) && ad.getInt("is_vip") == 1) {
                    ((MyViewHolder) holder).vip_img.setVisibility(View.VISIBLE);
                } else if (!(ad.isNull("is_top")) && ad.getInt("is_top") == 1) {
                    ((MyViewHolder) holder).top_img.setVisibility(View.VISIBLE);
                }
                // Urgent is checked outside the chain above, so it can show together with any one
                // of the other badges.
                if (!(ad.isNull("is_urgent")) && ad.getInt("is_urgent") == 1) {
                    ((MyViewHolder) holder).urgent_ad_layout.setVisibility(View.VISIBLE);
                }

                // In night mode ad_dark_color is tried first. When it is null or empty, night mode
                // falls through to ad_color and then to white, the same order day mode uses.
                // Color.parseColor takes strings such as #RRGGBB or #AARRGGBB.
                if (Utilities.isNightMode() && !(ad.isNull("ad_dark_color")) && !ad.getString("ad_dark_color").isEmpty()) {
                    ((MyViewHolder) holder).cardView.setCardBackgroundColor(Color.parseColor(ad.getString("ad_dark_color")));
                } else {
                    if (!(ad.isNull("ad_color")) && !ad.getString("ad_color").isEmpty()) {
                        ((MyViewHolder) holder).cardView.setCardBackgroundColor(Color.parseColor(ad.getString("ad_color")));
                    } else {
                        ((MyViewHolder) holder).cardView.setCardBackgroundColor(res.getColor(R.color.white));
                    }
                }

                int profilePhotoHolder = Utilities.isNightMode() ? R.drawable.account_avatar_ic : R.drawable.account_avatar_ic;

                // The avatar uses the same account icon as its placeholder and error image in both
                // day and night mode.
                Ion.with(((MyViewHolder) holder).user_image)
                        .placeholder(R.drawable.account_avatar_ic)
                        .error(R.drawable.account_avatar_ic)
                        .load(ad.getString("user_image"));

                ((MyViewHolder) holder).user_image.setTag(ad.getString("user_hash"));

            }
        } catch (JSONException ex) {
        }
    }

    /**
     * Implemented by the host screen, which gets the adapter position and the JSON ad of the
     * clicked card.
     */
    public interface OnItemClicked {
        void onItemClick(int position, JSONObject ad);
    }

    /**
     * Native ads and JSON ads are counted alike, since each takes one row.
     */
    public int getItemCount() {
        return dataset.size();
    }

    /**
     * Must be called before any card can be clicked, because the card listener calls onClick
     * without a null check.
     */
    public void setOnClick(OnItemClicked onClick) {
        this.onClick = onClick;
    }
}
