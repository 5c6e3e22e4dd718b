/*
 * Renders a RecyclerView grid of urgent property ads, binding each JSONObject from a shared list
 * onto a grid_ad_item card. getItemViewType returns each row's position, so every row is built as
 * a card holder and the list must hold only JSONObjects. onBindViewHolder copies the title, price,
 * seller type, time, thumbnail, badges, card color and avatar from the JSON. Card clicks go to the
 * listener set through setOnClick, and avatar clicks open the seller page using the user_hash tag.
 * The constructor caches the Activity, its Resources and its package name for binding and clicks.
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
import com.koushikdutta.ion.Ion;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UrgentAdsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Read by this adapter's MyViewHolder click listeners; setData replaces it for this adapter only.
     */
    private List<Object> dataset;
    /**
     * Receives card clicks. The card listener calls it without a null check, so setOnClick must
     * come first.
     */
    private OnItemClicked onClick;
    /**
     * Read by the inner MyViewHolder from its click listener.
     */
    private Activity context;
    /**
     * Cached with packageName so seller background drawables can be looked up by name during
     * binding.
     */
    private Resources res;
    private String packageName;

    public UrgentAdsListAdapter(Activity mainActivity, List<Object> myDataset) {
        dataset = myDataset;
        context = mainActivity;
        res = context.getResources();
        packageName = context.getPackageName();
    }

    /**
     * Every type is a position, 0 or higher, so onCreateViewHolder builds a grid card for each
     * row. RecyclerView pools holders by type, so no two positions share a holder. For example,
     * rows 0 and 5 get types 0 and 5.
     */
    @Override
    public int getItemViewType(int position) {
        Object o = dataset.get(position);
        return position;
    }

    /**
     * Only replaces the list reference. RecyclerView is not told here, so the caller must notify
     * it before new counts and rows are used.
     */
    public void setData(List<Object> adLava) {
        dataset = adLava;
    }

    /**
     * Holder with no view lookups, built by onCreateViewHolder for view type -1.
     */
    public static class AdMobBannerHolder extends RecyclerView.ViewHolder {
        public AdMobBannerHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Looks up the card's views once per inflated grid_ad_item and installs the card and avatar
     * click listeners. seller_txt is searched inside seller_layout.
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
        private ImageView vip_img;
        private ImageView top_img;
        private ImageView urgent_img;
        private ImageView color_img;
        private ImageView autoup_img;
        public LinearLayout urgent_ad_layout;
        private CardView cardView;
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
            vip_img = (ImageView) view.findViewById(R.id.vip_img);
            top_img = (ImageView) view.findViewById(R.id.top_img);
            cardView = (CardView) view.findViewById(R.id.cardView);
            urgent_ad_layout = (LinearLayout) view.findViewById(R.id.urgent_ad_layout);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                        // getAdapterPosition returns NO_POSITION (-1) while the item is being
                        // removed, and such a click is dropped.
                        int position = getAdapterPosition();
                        if (position == RecyclerView.NO_POSITION) return;
                        // The cast expects every list entry to be a JSONObject, the same
                        // assumption onBindViewHolder makes.
                        JSONObject ad = (JSONObject) dataset.get(position);
                        onClick.onItemClick(position, ad);

                }
            });

            // The tag holds user_hash from onBindViewHolder and is passed on as the seller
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
     * Chooses the layout from the view type. -1 inflates the native ad row, and any other value
     * inflates a grid card. The holder is also stored as the root view's tag.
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
     * Treats every entry as a JSON ad and every holder as a card. A missing key, or a value that
     * cannot be read as an int for an int field, throws JSONException and ends binding at that
     * step. Views not yet reached keep their earlier content.
     */
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        try {
            JSONObject ad = (JSONObject) dataset.get(position);

            ((MyViewHolder) holder).title_txt.setText(ad.getString("title"));
            ((MyViewHolder) holder).price_default_txt.setText(ad.getString("price_default"));
            ((MyViewHolder) holder).seller_txt.setText(ad.getString("owner_type"));
            ((MyViewHolder) holder).published_txt.setText(ad.getString("upped_at_human"));

            // No_image serves as both the loading placeholder and the error image, switching to
            // its dark variant in night mode.
            int placeHolder = R.drawable.no_image;
            if (Utilities.isNightMode()) {
                placeHolder = R.drawable.no_image_dark;
            }
            Ion.with(((MyViewHolder) holder).thumbnail_img)
                    .placeholder(placeHolder)
                    .error(placeHolder)
                    .load(ad.getString("imageUrl"));

            int type_id = 1;
            // A JSON null is stored as JSONObject.NULL, whose equals(null) is true, so a null
            // owner_type_id keeps type 1. A missing key throws JSONException instead.
            if (!ad.get("owner_type_id").equals(null)) {
                type_id = ad.getInt("owner_type_id");
            }

            // For example, owner_type_id 2 gives rounded_bg_type_2. An unknown name gives id 0,
            // and the first type's background is shown.
            String resourceName = "@drawable/rounded_bg_type_" + type_id;
            int imageResource = res.getIdentifier(resourceName, null, packageName);
            if (imageResource == 0) imageResource = R.drawable.rounded_bg_type_1;
            Drawable image = res.getDrawable(imageResource);
            ((MyViewHolder) holder).seller_layout.setBackground(image);


            // Only the string "1" shows the bumped icon. Every other value hides it, so rebinding
            // clears an earlier icon.
            if (ad.getString("upped_at_icon").equals("1")) {
                ((MyViewHolder) holder).upped_at_icon.setVisibility(View.VISIBLE);
            } else {
                ((MyViewHolder) holder).upped_at_icon.setVisibility(View.GONE);
            }

            // The play icon needs both video fields present, not JSON null, and non-empty. An
            // empty value in either one hides it.
            if (!(ad.isNull("video_url") || ad.isNull("video_thumbnail")) && ad.getString("video_url").length() > 0 && ad.getString("video_thumbnail").length() > 0) {
                ((MyViewHolder) holder).youtube_ico.setVisibility(View.VISIBLE);
            } else {
                ((MyViewHolder) holder).youtube_ico.setVisibility(View.GONE);
            }

            ((MyViewHolder) holder).vip_img.setVisibility(View.GONE);
            ((MyViewHolder) holder).top_img.setVisibility(View.GONE);
            ((MyViewHolder) holder).urgent_ad_layout.setVisibility(View.GONE);

            // The three badges were hidden just above, so each bind starts clean. VIP wins over
            // top, so is_vip 1 with is_top 1 shows only the VIP badge. This card shows no premium
            // badge.
            if (!(ad.isNull("is_vip")) && ad.getInt("is_vip") == 1) {
                ((MyViewHolder) holder).vip_img.setVisibility(View.VISIBLE);
            } else if (!(ad.isNull("is_top")) && ad.getInt("is_top") == 1) {
                ((MyViewHolder) holder).top_img.setVisibility(View.VISIBLE);
            }
            // Urgent sits outside the VIP and top chain, so it can show alongside either one.
            if (!(ad.isNull("is_urgent")) && ad.getInt("is_urgent") == 1) {
                ((MyViewHolder) holder).urgent_ad_layout.setVisibility(View.VISIBLE);
            }


            // Night mode tries ad_dark_color first, then falls back to ad_color and then to white,
            // the same order day mode uses. parseColor accepts forms such as #RRGGBB.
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

            // The same account icon is the avatar's placeholder and error image in both day and
            // night mode.
            Ion.with(((MyViewHolder) holder).user_image)
                    .placeholder(R.drawable.account_avatar_ic)
                    .error(R.drawable.account_avatar_ic)
                    .load(ad.getString("user_image"));

            ((MyViewHolder) holder).user_image.setTag(ad.getString("user_hash"));

        } catch (JSONException ex) {
        }
    }

    /**
     * Implemented by the host screen, which receives the clicked card's adapter position and its
     * JSON ad.
     */
    public interface OnItemClicked {
        void onItemClick(int position, JSONObject ad);
    }

    /**
     * One row per list entry.
     */
    public int getItemCount() {
        return dataset.size();
    }

    /**
     * Must be called before cards are clicked, since the card listener calls onClick unchecked.
     */
    public void setOnClick(OnItemClicked onClick) {
        this.onClick = onClick;
    }
}
