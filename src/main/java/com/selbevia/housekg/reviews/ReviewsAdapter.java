/*
 * Displays a list of reviews in a RecyclerView. The list holds a rating summary header, the
 * signed-in user's own review and plain review rows. Each element's class picks its layout and
 * holder. The header and the user's review read their JSON from static fields on TopRating and
 * UserReviewModel. Plain rows are JSONObjects bound directly. Binding fills the name, avatar, star
 * row and an optional nested reply row, and wires clicks that open seller, company or
 * review-editor screens. The reply, edit and delete actions cast the context to ReviewsActivity,
 * and setParams must run before binding for the reply button to reflect ownership.
 */
package com.selbevia.housekg.reviews;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.housekg.R;
import com.selbevia.housekg.ads.AdsSellerActivity;
import com.selbevia.housekg.common.SharedData;
import com.selbevia.housekg.common.Utilities;
import com.selbevia.housekg.company.CompanyDetailActivity;
import com.selbevia.housekg.models.TopRating;
import com.selbevia.housekg.models.UserReviewModel;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.koushikdutta.ion.Ion;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ReviewsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>  {

    /**
     * Used both to inflate views and to start activities. The reply, edit and delete handlers cast
     * it to ReviewsActivity, so it must be one for those buttons to work.
     */
    private Context context;
    /**
     * Read in onBindViewHolder: a review shows a reply button only when this is true and the
     * review has no reply yet.
     */
    private boolean is_owner = false;
    private int entity_id;
    private int entity_type_id;
    private int review_id;
    private JSONObject params;
    private List<Object> dataset;

    public ReviewsAdapter(Context _theContext, List<Object> _dataset) {
        this.context = _theContext;
        this.dataset = _dataset;
    }

    // -3: rating summary header, -4: the current user's own review, otherwise a plain review row
    @Override
    public int getItemViewType(int position) {
        // Plain rows return their own position as the type, so each position gets its own view
        // type. A plain-row holder is then only reused for that same position. Positions are never
        // negative, so they cannot collide with -3 or -4.
        Object obj = this.dataset.get(position);
        if (obj instanceof TopRating) {
            return -3;
        } else if (obj instanceof UserReviewModel) {
            return -4;
        }

        return position;
    }

    /**
     * Keys are read in order. If one is missing, the read throws and the later fields keep their
     * previous values. As in the reviews, "entity_id" is the entity and "entity" its type.
     */
    public void setParams(final JSONObject _params) {
        this.params = _params;
        try {
            this.is_owner = _params.getBoolean("is_owner");
            this.entity_id = _params.getInt("entity_id");
            this.entity_type_id = _params.getInt("entity");
            this.review_id = _params.getInt("id");
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        // Type -3 uses the header layout. Any other type is a review row: -4 uses the user's own
        // review layout, and every position-based type uses the plain row layout.
        if (viewType == -3) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_type_top_rating, parent, false);
            return new TopRatingHolder(view);
        } else {
            int layout = (viewType == -4) ? R.layout.row_user_review_item : R.layout.row_review_item;
            view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);

            ReviewItemHolder vh = new ReviewItemHolder(view);
            // The holder is also stored as the root view's tag, so code holding only the view can
            // get back to it.
            view.setTag(vh);

            return vh;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        try {
            Object obj = this.dataset.get(position);
            // The header is filled once, in TopRatingHolder's constructor, so binding does nothing
            // here. Later changes to TopRating.data are not shown by rebinding the same holder.
            if (obj instanceof TopRating) {

            } else {
                JSONObject data;
                if (obj instanceof UserReviewModel) {
                    // The JSON comes from the static UserReviewModel.data, not from the list
                    // element itself.
                    data = UserReviewModel.data;
                    // An unmoderated review shows an alert. If a reject reason is present, the
                    // alert shows that reason in bold inside brown HTML text between two string
                    // resources. Otherwise it shows the plain "moderating" message. A moderated
                    // review hides the alert.
                    if (data.getInt("moderated") == 0) {
                        String alert;
                        if (!data.isNull("reject_reason")) {
                            alert = context.getResources().getString(R.string.review_reject_first) + " <b>"
                                + data.getString("reject_reason") + "</b><br>"
                                + context.getResources().getString(R.string.review_reject_second);
                            Spanned spanned = Html.fromHtml("<font color='#8a6d3b'>" + alert + "</font>");
                            SpannableStringBuilder ssb = new SpannableStringBuilder(spanned);
                            ((ReviewItemHolder) holder).review_alert.setText(ssb);
                        } else {
                            alert = context.getResources().getString(R.string.review_moderating);
                            ((ReviewItemHolder) holder).review_alert.setText(alert);
                        }
                    } else {
                        ((ReviewItemHolder) holder).review_alert.setVisibility(View.GONE);
                    }
                } else {
                    data = (JSONObject) obj;
                }

                if (((ReviewItemHolder) holder).user_info_holder != null) {
                    // Copied into a local that is not reassigned, so the click lambda can capture
                    // it.
                    JSONObject finalData = data;
                    ((ReviewItemHolder) holder).user_info_holder.setOnClickListener(view -> {
                        try {
                            Intent intent;
                            // A missing or null dealer_id means the author is a private user,
                            // opened in the seller screen by user_hash. Otherwise the dealer's
                            // company page opens by dealer_id.
                            if (!finalData.has("dealer_id") || finalData.isNull("dealer_id")) {
                                intent = new Intent(context, AdsSellerActivity.class);
                                intent.putExtra("user_hash", finalData.getString("user_hash"));
                            } else {
                                intent = new Intent(context, CompanyDetailActivity.class);
                                intent.putExtra("dealer_id", finalData.getInt("dealer_id"));
                            }

                            context.startActivity(intent);
                        } catch (Exception ignored) {
                            ignored.printStackTrace();
                        }
                    });
                }

                if (((ReviewItemHolder) holder).reply_btn != null) {
                    // getString throws if "reply" is absent. That JSONException ends binding for
                    // this row at the outer catch, leaving the remaining views as they were.
                    if (this.is_owner && data.getString("reply").isEmpty()) {
                        ((ReviewItemHolder) holder).reply_btn.setVisibility(View.VISIBLE);
                        JSONObject finalData;
                        finalData = data;
                        ((ReviewItemHolder) holder).reply_btn.setOnClickListener(_v -> {
                            try {
                                Intent intent = new Intent(context, ReviewsAddActivity.class);
                                // The reply editor gets the review id plus the entity id and type.
                                // It starts with request code 1, the same code the edit button
                                // uses.
                                intent.putExtra("review_id", finalData.getInt("id"));
                                intent.putExtra("entity_id", finalData.getInt("entity_id"));
                                intent.putExtra("entity_type_id", finalData.getInt("entity"));

                                ((ReviewsActivity) context).startActivityForResult(intent, 1);
                            } catch (Exception ignored) {
                                ignored.printStackTrace();
                            }
                        });
                    } else {
                        ((ReviewItemHolder) holder).reply_btn.setVisibility(View.GONE);
                    }
                }

                // The review id is kept as the button's tag. The delete listener set in
                // ReviewItemHolder parses it back into an int.
                if (((ReviewItemHolder) holder).delete_btn != null) {
                    ((ReviewItemHolder) holder).delete_btn.setTag(data.getInt("id"));
                }
                ((ReviewItemHolder) holder).review_txt.setText(data.getString("body"));
                ((ReviewItemHolder) holder).created_txt.setText(Utilities.parseToHumanDate(data.getString("created_at")));

                String username;
                String userImage = "";
                // Dealer fields win when dealer_name is present and non-null. Otherwise the user's
                // name is used, and an empty name falls back to the generic "user" string.
                if (!data.has("dealer_name") || data.isNull("dealer_name")) {
                    username = data.getString("user_name").isEmpty()
                            ? context.getResources().getString(R.string.user)
                            : data.getString("user_name");
                    userImage = data.getString("user_image");
                } else {
                    username = data.getString("dealer_name");
                    userImage = data.getString("dealer_image");
                }

                ((ReviewItemHolder) holder).username_txt.setText(username);
                int placeholder = R.drawable.account_avatar_ic;
                // The default avatar shows both while the image loads and if loading fails.
                Ion.with(((ReviewItemHolder) holder).user_image)
                        .placeholder(placeholder)
                        .error(placeholder)
                        .load(userImage);
                ((ReviewItemHolder) holder).user_image.setTag(data.toString());

                // The rating arrives as a string. Stars are filled up to Math.round(rating), so
                // "3.5" fills 4 of 5 stars and "3.4" fills 3.
                float rating = Float.parseFloat(data.getString("rating"));
                // One params object, 11dp square, is shared by all five stars. The loop sets the
                // same 3dp right margin on it each time.
                LinearLayout.LayoutParams layout_params = new LinearLayout.LayoutParams(Utilities.dpToPx(context, 11), Utilities.dpToPx(context, 11));
                ((ReviewItemHolder) holder).star_holder.removeAllViews();
                // The holder is cleared first so a rebound row does not collect more than five
                // stars.
                for (int i = 1; i <= 5; i++) {
                    ImageView imageView = new ImageView(SharedData.getContext());
                    layout_params.setMargins(0, 0, Utilities.dpToPx(SharedData.getContext(), 3), 0);
                    imageView.setImageResource((i <= Math.round(rating)) ? R.drawable.star_filled : R.drawable.star_empty);
                    imageView.setLayoutParams(layout_params);

                    ((ReviewItemHolder) holder).star_holder.addView(imageView);
                }

                ((ReviewItemHolder) holder).reply_holder.removeAllViews();
                // The reply holder is emptied before any reply is added, so rebinding never stacks
                // replies. A missing key and an empty string both hide the holder.
                if (data.has("reply") && !data.getString("reply").isEmpty()) {
                    ((ReviewItemHolder) holder).reply_holder.setVisibility(View.VISIBLE);
                    // The reply reuses the plain review layout as a nested row. Its own reply and
                    // star sections are hidden, so it shows only name, avatar, text and date.
                    View replyRow = LayoutInflater.from(context).inflate(R.layout.row_review_item, null, false);
                    replyRow.findViewById(R.id.reply_holder).setVisibility(View.GONE);
                    replyRow.findViewById(R.id.star_holder).setVisibility(View.GONE);

                    TextView usernameReply = replyRow.findViewById(R.id.username_txt);
                    TextView contentReply = replyRow.findViewById(R.id.review_txt);
                    TextView datetimeReply = replyRow.findViewById(R.id.created_txt);
                    ImageView imageReply = replyRow.findViewById(R.id.user_image);

                    String usernameReplyString;
                    String imageReplyString = "";
                    // The same dealer-first and empty-name fallback as the main author, applied to
                    // the reply_-prefixed fields.
                    if (!data.has("reply_dealer_name") || data.isNull("reply_dealer_name")) {
                        usernameReplyString = data.getString("reply_user_name").isEmpty()
                                ? context.getResources().getString(R.string.user)
                                : data.getString("reply_user_name");
                        imageReplyString = data.getString("reply_user_image");
                    } else {
                        usernameReplyString = data.getString("reply_dealer_name");
                        imageReplyString = data.getString("reply_dealer_image");
                    }

                    usernameReply.setText(usernameReplyString);
                    Ion.with(imageReply).placeholder(placeholder).error(placeholder).load(imageReplyString);
                    // The reply avatar carries the whole review's JSON as its tag, the same as the
                    // main avatar.
                    imageReply.setTag(data.toString());
                    contentReply.setText(data.getString("reply"));
                    datetimeReply.setText(Utilities.parseToHumanDate(data.getString("reply_created_at")));

                    ((ReviewItemHolder) holder).reply_holder.addView(replyRow);
                } else {
                    ((ReviewItemHolder) holder).reply_holder.setVisibility(View.GONE);
                }
            }
        } catch (final JSONException e) {
            // Any missing or mistyped key stops binding at that point. Views set before the
            // failure keep their new values, and the rest keep whatever the recycled holder
            // showed.
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return this.dataset.size();
    }

    public void setOnClick(final OnItemClicked _listener) {
    }

    public interface OnItemClicked {
        public void onItemClick(final int position, final JSONObject data);
    }

    /**
     * Every view is looked up by id in both review layouts, so views a layout lacks stay null. The
     * adapter checks the optional ones (user_info_holder, reply_btn, edit_btn, delete_btn) before
     * use.
     */
    public class ReviewItemHolder extends RecyclerView.ViewHolder {
        private LinearLayout user_info_holder;
        private ImageView user_image;
        private TextView username_txt;
        private TextView review_txt;
        private TextView created_txt;
        private LinearLayout star_holder;
        private LinearLayout reply_holder;
        private TextView reply_btn;
        private TextView edit_btn;
        private TextView delete_btn;
        private TextView review_alert;

        public ReviewItemHolder(@NonNull View itemView) {
            super(itemView);

            this.user_info_holder = itemView.findViewById(R.id.user_info_holder);
            this.user_image = itemView.findViewById(R.id.user_image);
            this.username_txt = itemView.findViewById(R.id.username_txt);
            this.review_txt = itemView.findViewById(R.id.review_txt);
            this.created_txt = itemView.findViewById(R.id.created_txt);
            this.star_holder = itemView.findViewById(R.id.star_holder);
            this.reply_holder = itemView.findViewById(R.id.reply_holder);
            this.review_alert = itemView.findViewById(R.id.review_alert);

            this.edit_btn = itemView.findViewById(R.id.review_edit);
            this.reply_btn = itemView.findViewById(R.id.review_reply);
            this.delete_btn = itemView.findViewById(R.id.review_delete);

            // The edit button is wired once per holder and always reads the static
            // UserReviewModel.data. It passes the entity id and type but no review_id, and starts
            // with request code 1.
            if (this.edit_btn != null)
                this.edit_btn.setOnClickListener(v -> {
                    try {
                        Intent intent = new Intent(context, ReviewsAddActivity.class);
                        JSONObject data = UserReviewModel.data;
                        intent.putExtra("entity_id", data.getInt("entity_id"));
                        intent.putExtra("entity_type_id", data.getInt("entity"));

                        ((ReviewsActivity) context).startActivityForResult(intent, 1);
                    } catch (Exception ignored) {
                        ignored.printStackTrace();
                    }
                });

            if (this.delete_btn != null)
                this.delete_btn.setOnClickListener(v -> {
                    ((ReviewsActivity) context).showDeleteDialog(Integer.parseInt(v.getTag().toString()));
                });
        }
    }

    /**
     * Builds the whole summary header when the holder is created, reading the static
     * TopRating.data at that moment. Any failure is printed, and bars added before it stay in the
     * header.
     */
    public class TopRatingHolder extends RecyclerView.ViewHolder {
        private LinearLayout top_rating_layout;

        public TopRatingHolder(@NonNull View itemView) {
            super(itemView);

            try {
                JSONObject data = TopRating.data;
                // review_rating maps the keys "1" to "5" to the number of reviews with that many
                // stars. review_count is the total used for the bar percentages.
                JSONObject top_rating = data.getJSONObject("review_rating");
                int count_all = data.getInt("review_count");
                LayoutInflater inflater = LayoutInflater.from(context);

                LinearLayout top_rating_holder = itemView.findViewById(R.id.top_rating_header_lt);
                LinearLayout.LayoutParams layout_params = new LinearLayout.LayoutParams(Utilities.dpToPx(context, 11), Utilities.dpToPx(context, 11));

                // Bars are added from 5 stars down to 1. The first bar gets a 15dp top margin to
                // separate it from the header, and the others get 3dp.
                for (int i = 5; i >= 1; i--) {
                    View view = inflater.inflate(R.layout.rating_bars, null);
                    LinearLayout star_holder = view.findViewById(R.id.star_holder);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    if (i == 5) {
                        params.setMargins(0, Utilities.dpToPx(context, 15), 0, 0);
                    } else {
                        params.setMargins(0, Utilities.dpToPx(context, 3), 0, 0);
                    }

                    view.setLayoutParams(params);

                    int review_count = top_rating.getInt(String.valueOf(i));

                    ((TextView) view.findViewById(R.id.reviews_count)).setText(Integer.toString(review_count));
                    ((LinearProgressIndicator) view.findViewById(R.id.rating_bar)).setProgress(100 * review_count / count_all);

                    for (int a = 1; a <= 5; a++) {
                        ImageView imageView = new ImageView(context);
                        layout_params.setMargins(0, 0, Utilities.dpToPx(context, 3), 0);
                        // Each bar shows its own star level. For the 3-star bar, stars 1 to 3 are
                        // filled and 4 to 5 are empty.
                        imageView.setImageResource((a <= i) ? R.drawable.star_filled : R.drawable.star_empty);
                        imageView.setLayoutParams(layout_params);

                        star_holder.addView(imageView);
                    }

                    top_rating_holder.addView(view);
                }

                View wrapper = itemView.findViewById(R.id.rating_lt);
                // The rest of the header, under rating_lt, is filled by a shared helper from the
                // same JSON with the "modal" mode string.
                Utilities.ratingHelper(wrapper, data, "modal", context);
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
        }
    }
}
