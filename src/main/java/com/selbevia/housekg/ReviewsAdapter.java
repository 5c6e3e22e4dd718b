/*
 * Feeds a RecyclerView from a mixed list. TopRating entries become a rating-summary header,
 * UserReviewModel entries become the current user's own review, and every other entry is cast to a
 * JSONObject and shown as a review. getItemViewType maps each row to a type code,
 * onCreateViewHolder picks the layout and holder from that code, and onBindViewHolder fills the
 * review rows. The header and the user's own review read the static data fields of TopRating and
 * UserReviewModel, not the list entry, so those fields must be filled before the rows are created
 * or bound. The edit, reply and delete clicks cast the context to ReviewsActivity, so the adapter
 * must be built with one.
 */
package com.selbevia.housekg;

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

import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.housekg.common.SharedData;
import com.selbevia.housekg.common.Utilities;
import com.selbevia.housekg.models.TopRating;
import com.selbevia.housekg.models.UserReviewModel;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.koushikdutta.ion.Ion;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ReviewsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private int entity_id;
    private int entity_type_id;
    private int review_id;
    /**
     * Set from params in setParams; while true, reviews that have no reply yet show a reply
     * button.
     */
    private boolean is_owner = false;
    private List<Object> dataset;
    private String body;
    private int rating;
    private JSONObject params;

    public interface OnItemClicked {
        void onItemClick(int position, JSONObject row);
    }

    @Override
    public int getItemViewType(int position) {
        // The two special rows get negative codes. Every other row returns its own position, which
        // is zero or more, so it never matches -3 or -4, and onCreateViewHolder treats it as a
        // plain review.
        Object row = dataset.get(position);
        if (row instanceof UserReviewModel) {
            return -4;
        }
        if (row instanceof TopRating) {
            return -3;
        }

        return position;
    }

    public class TopRatingHolder extends RecyclerView.ViewHolder {
        private LinearLayout top_rating_layout;
        public TopRatingHolder(View view) {
            super(view);
            try {
                // The header is filled once, here in the constructor, from the static
                // TopRating.data. onBindViewHolder leaves header rows alone, so a recycled header
                // keeps what it showed when it was created.
                JSONObject top_rating = TopRating.data;

                JSONObject rating_arr = top_rating.getJSONObject("review_rating");
                int review_count = top_rating.getInt("review_count");
                LayoutInflater inflater = LayoutInflater.from(context);
                LinearLayout header_holder = (LinearLayout) view.findViewById(R.id.block_header);

                // This one params object is shared by every star view in all five bars, giving
                // each star an 11dp square with a 3dp right margin.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Utilities.dpToPx(context,11), Utilities.dpToPx(context,11));

                // one bar per star level, from 5 down to 1
                for (int ind = 5; ind >= 1; ind--) {

                    View v = inflater.inflate(R.layout.rating_bars, null);
                    LinearLayout rating_stars = v.findViewById(R.id.star_holder);
                    LinearLayout.LayoutParams bar_params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // The top bar gets 15dp above it to set it apart from the header; each later
                    // bar gets 3dp.
                    bar_params.setMargins(0, ind == 5 ? Utilities.dpToPx(context, 15) : Utilities.dpToPx(context, 3), 0, 0);
                    v.setLayoutParams(bar_params);

                    // review_rating holds a count for each star level, keyed by the level as a
                    // string, "5" down to "1".
                    int count = rating_arr.getInt(String.valueOf(ind));
                    TextView reviews = v.findViewById(R.id.reviews_count);
                    reviews.setText(Integer.toString(count));
                    LinearProgressIndicator star_bar = v.findViewById(R.id.rating_bar);
                    // This is integer percentage of all reviews, e.g. 3 of 8 gives 37. A
                    // review_count of 0 gives an empty bar.
                    int val = review_count > 0 ? (count * 100)/review_count : 0;
                    star_bar.setProgress(val);

                    for (int i = 1; i <= 5; i++) {

                        ImageView star = new ImageView(context);

                        params.setMargins(0, 0, Utilities.dpToPx(context, 3), 0);

                        // Bar ind shows ind filled stars, then empty ones; for example, the 3-star
                        // bar draws three filled stars and two empty.
                        if (ind >= i) {

                            star.setImageResource(R.drawable.star_filled);

                        } else {
                            star.setImageResource(R.drawable.star_empty);
                        }

                        star.setLayoutParams(params);

                        rating_stars.addView(star);
                    }
                    header_holder.addView(v);
                }


                Utilities.ratingHelper(view.findViewById(R.id.rating_layout), top_rating, "modal", context);

            } catch (Exception e) {
                // A missing key or bad value ends the build early, keeping the bars already added,
                // and the error is only logged.
                e.printStackTrace();
            }

        }
    }
    public class ReviewItemHolder extends RecyclerView.ViewHolder {


        private LinearLayout user_info_holder;
        private LinearLayout star_holder;
        private LinearLayout reply_holder;
        private ImageView user_image;
        private TextView username_txt;
        private TextView review_txt;
        private TextView created_txt;
        private TextView review_alert;
        private TextView edit_btn;
        private TextView reply_btn;
        private TextView delete_btn;

        public ReviewItemHolder(View v) {
            super(v);

            // The two review layouts need not hold every view, so edit, delete, reply and
            // user_info_holder are null-checked before use.
            user_info_holder = (LinearLayout) v.findViewById(R.id.user_info_holder);
            user_image = (ImageView) v.findViewById(R.id.user_image);
            username_txt = (TextView) v.findViewById(R.id.username_txt);
            review_txt = (TextView) v.findViewById(R.id.review_txt);
            created_txt = (TextView) v.findViewById(R.id.created_txt);
            star_holder = (LinearLayout) v.findViewById(R.id.star_holder);
            reply_holder = (LinearLayout) v.findViewById(R.id.reply_holder);
            review_alert = (TextView) v.findViewById(R.id.review_alert);
            edit_btn = (TextView) v.findViewById(R.id.review_edit);
            reply_btn = (TextView) v.findViewById(R.id.review_reply);
            delete_btn = (TextView) v.findViewById(R.id.review_delete);

            // Edit always targets the user's own review in UserReviewModel.data, whichever row
            // holds the button. It opens ReviewsAddActivity with request code 1, so
            // ReviewsActivity receives the result.
            if(edit_btn != null) {
                edit_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            Intent intent = new Intent((ReviewsActivity) context, ReviewsAddActivity.class);
                            JSONObject review = UserReviewModel.data;

                            intent.putExtra("entity_id", review.getInt("entity_id"));
                            // Uses the same key mapping as the reply button: "entity_id" goes into
                            // entity_id and "entity" into entity_type_id.
                            intent.putExtra("entity_type_id", review.getInt("entity"));

                            ((ReviewsActivity)context).startActivityForResult(intent, 1);

                        } catch(Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            }

            if(delete_btn != null) {
                // The Integer tag set during binding goes back through toString and parseInt to
                // give the id passed to showDeleteDialog.
                delete_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // the review id is stored in the tag during binding
                        ((ReviewsActivity)context).showDeleteDialog(Integer.parseInt(v.getTag().toString()));
                    }
                });
            }
        }
    }

    public ReviewsAdapter(Context context, List<Object> mDataSet) {
        super();
        this.context = context;
        this.dataset = mDataSet;
    }

    /**
     * The four values are read in order. A missing key throws on that read and skips the rest, so
     * the later fields keep their previous values and the error is only logged. is_owner is read
     * first, so it is set even when an id is missing.
     */
    public void setParams(JSONObject mParams) {
        this.params = mParams;
        try {
            is_owner = this.params.getBoolean("is_owner");
            entity_id = this.params.getInt("entity");
            entity_type_id = this.params.getInt("entity_id");
            review_id = this.params.getInt("id");
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v;

        // Type -3 gets the header holder. Type -4 and every non-negative code get a review holder,
        // and the user's own row uses row_user_review_item.
        if (viewType == -3) {

            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_type_top_rating, parent, false);

            TopRatingHolder holder = new TopRatingHolder(v);

            return holder;

        } else {

            v = LayoutInflater.from(parent.getContext())
                    .inflate(viewType == -4 ? R.layout.row_user_review_item : R.layout.row_review_item, parent, false);

            ReviewItemHolder holder = new ReviewItemHolder(v);
            v.setTag(holder);

            return holder;
        }

    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        try {
            Object row = dataset.get(position);

            // Header rows need no binding because TopRatingHolder filled them when it was created.
            if (row instanceof TopRating) {

            } else {

                JSONObject review_object;
                if(row instanceof UserReviewModel) {
                    // The user's own review reads the static UserReviewModel.data; the list entry
                    // only marks where it sits.
                    review_object = UserReviewModel.data;

                    int moderated = review_object.getInt("moderated");

                    // With moderated at 0, a non-null reject_reason builds an HTML notice with the
                    // reason in bold between two resource strings, tinted by a font color. Without
                    // a reason, the notice shows the moderating text. Any other moderated value
                    // hides the alert.
                    if(moderated == 0) {
                        if(!review_object.isNull("reject_reason")) {
                            String deny_string = context.getResources().getString(R.string.review_reject_first) +
                                    " <b>" + review_object.getString("reject_reason") + "</b><br>" +
                                    context.getResources().getString(R.string.review_reject_second);
                            Spanned sp = Html.fromHtml("<font color='#8a6d3b'>" + deny_string + "</font>");

                            SpannableStringBuilder builder = new SpannableStringBuilder(sp);
                            ((ReviewItemHolder) holder).review_alert.setText(builder);
                        } else
                            ((ReviewItemHolder) holder).review_alert.setText(context.getResources().getString(R.string.review_moderating));
                    } else {
                        ((ReviewItemHolder) holder).review_alert.setVisibility(View.GONE);
                    }

                } else {
                    // Any entry that is neither TopRating nor UserReviewModel must be a
                    // JSONObject; the cast is unchecked.
                    review_object = (JSONObject) row;
                }

                // Each bind sets a new listener that captures this row's review_object, so a
                // recycled holder opens the profile for the review it now shows.
                if(((ReviewItemHolder) holder).user_info_holder != null) {
                    ((ReviewItemHolder) holder).user_info_holder.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                Intent intent;

                                // A missing or null dealer_id opens the seller screen by
                                // user_hash; any other dealer_id opens the company page.
                                if(!review_object.has("dealer_id") || review_object.isNull("dealer_id")) {
                                    intent = new Intent(context, AdsSellerActivity.class);

                                    intent.putExtra("user_hash", review_object.getString("user_hash"));
                                } else {
                                    intent = new Intent(context, CompanyDetailActivity.class);

                                    intent.putExtra("dealer_id", review_object.getInt("dealer_id"));
                                }

                                context.startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    });
                }

                if(((ReviewItemHolder)holder).reply_btn != null) {
                    // The reply button shows only for the owner and only while "reply" is an empty
                    // string. A missing "reply" key throws here, and the outer catch skips the
                    // rest of the binding.
                    if (is_owner && review_object.getString("reply").isEmpty()) {
                        ((ReviewItemHolder) holder).reply_btn.setVisibility(View.VISIBLE);
                        ((ReviewItemHolder) holder).reply_btn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    Intent intent = new Intent((ReviewsActivity) context, ReviewsAddActivity.class);

                                    // Unlike edit, reply passes review_id along with the same
                                    // entity extras.
                                    intent.putExtra("review_id", review_object.getInt("id"));
                                    intent.putExtra("entity_id", review_object.getInt("entity_id"));
                                    intent.putExtra("entity_type_id", review_object.getInt("entity"));

                                    ((ReviewsActivity)context).startActivityForResult(intent, 1);

                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });
                    } else {
                        ((ReviewItemHolder) holder).reply_btn.setVisibility(View.GONE);
                    }
                }

                // The delete listener set up in ReviewItemHolder reads this id back from the tag.
                if(((ReviewItemHolder)holder).delete_btn != null) {
                    ((ReviewItemHolder) holder).delete_btn.setTag(review_object.getInt("id"));
                }

                ((ReviewItemHolder) holder).review_txt.setText(review_object.getString("body"));
                ((ReviewItemHolder) holder).created_txt.setText(Utilities.parseToHumanDate(review_object.getString("created_at")));

                String userName;
                String userImage;

                // A non-null dealer_name shows the dealer's name and image. Otherwise the user's
                // name and image are used, and the user string resource replaces an empty
                // user_name.
                if(review_object.has("dealer_name") && !review_object.isNull("dealer_name")) {
                    userName = review_object.getString("dealer_name");
                    userImage = review_object.getString("dealer_image");
                } else {
                    if(review_object.getString("user_name").isEmpty()) {
                        userName = context.getResources().getString(R.string.user);
                    } else {
                        userName = review_object.getString("user_name");
                    }
                    userImage = review_object.getString("user_image");
                }
                ((ReviewItemHolder) holder).username_txt.setText(userName);

                if(Utilities.isNightMode()) {

                    Ion.with(((ReviewItemHolder) holder).user_image)
                            .placeholder(R.drawable.account_avatar_ic)
                            .error(R.drawable.account_avatar_ic)
                            .load(userImage);
                } else {
                    Ion.with(((ReviewItemHolder) holder).user_image)
                            .placeholder(R.drawable.account_avatar_ic)
                            .error(R.drawable.account_avatar_ic)
                            .load(userImage);
                }

                ((ReviewItemHolder) holder).user_image.setTag(review_object.toString());

                float rating = Float.parseFloat(review_object.getString("rating"));

                // Stars are built in the same way as in the header, but star_holder is cleared
                // first because holders are recycled; without the clear, each bind would append
                // five more stars.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Utilities.dpToPx(context,11), Utilities.dpToPx(context,11));

                ((ReviewItemHolder) holder).star_holder.removeAllViews();

                for (int i = 1; i <= 5; i++) {

                    ImageView star = new ImageView(SharedData.getContext());

                    params.setMargins(0, 0, Utilities.dpToPx(SharedData.getContext(), 3), 0);

                    // The parsed rating is rounded to whole stars: 3.5 gives four filled stars,
                    // 3.4 gives three, and 0 gives none.
                    if (Math.round(rating) >= i) {

                        star.setImageResource(R.drawable.star_filled);

                    } else {
                        star.setImageResource(R.drawable.star_empty);
                    }

                    star.setLayoutParams(params);

                    ((ReviewItemHolder) holder).star_holder.addView(star);
                }

                ((ReviewItemHolder) holder).reply_holder.removeAllViews();

                // A non-empty reply is drawn by inflating a second row_review_item into
                // reply_holder, with that child's own reply and star areas hidden, so a reply
                // never nests another reply or shows stars. reply_holder is emptied first for the
                // same recycling reason as the stars.
                if(review_object.has("reply") && !review_object.getString("reply").isEmpty()) {
                    ((ReviewItemHolder) holder).reply_holder.setVisibility(View.VISIBLE);

                    LayoutInflater inflater = LayoutInflater.from(context);
                    View child = inflater.inflate(R.layout.row_review_item, null);
                    child.findViewById(R.id.reply_holder).setVisibility(View.GONE);
                    child.findViewById(R.id.star_holder).setVisibility(View.GONE);

                    TextView child_user = (TextView) child.findViewById(R.id.username_txt);
                    TextView child_review = (TextView) child.findViewById(R.id.review_txt);
                    TextView child_date = (TextView) child.findViewById(R.id.created_txt);
                    ImageView child_image = (ImageView) child.findViewById(R.id.user_image);

                    String reply_user = "";
                    String reply_image = "";
                    // The replier's name and image follow the same dealer-or-user rule, using the
                    // reply_ keys.
                    if(review_object.has("reply_dealer_name") && !review_object.isNull("reply_dealer_name")) {
                        reply_user = review_object.getString("reply_dealer_name");
                        reply_image = review_object.getString("reply_dealer_image");
                    } else {
                        if (review_object.getString("reply_user_name").isEmpty()) {
                            reply_user = context.getResources().getString(R.string.user);
                        } else {
                            reply_user = review_object.getString("reply_user_name");
                        }

                        reply_image = review_object.getString("reply_user_image");
                    }

                    child_user.setText(reply_user);

                    Ion.with(child_image)
                            .placeholder(R.drawable.account_avatar_ic)
                            .error(R.drawable.account_avatar_ic)
                            .load(reply_image);

                    child_image.setTag(review_object.toString());
                    child_review.setText(review_object.getString("reply"));
                    child_date.setText(Utilities.parseToHumanDate(review_object.getString("reply_created_at")));

                    ((ReviewItemHolder) holder).reply_holder.addView(child);
                } else {
                    ((ReviewItemHolder) holder).reply_holder.setVisibility(View.GONE);
                }
            }
        } catch (JSONException e) {
            // Only JSONException is caught. A key missing partway leaves the row half bound:
            // fields set before the failure show this review, and later ones keep the values of
            // the holder's previous row.
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // The count includes every entry, the header and the user's own review among them.
        return dataset.size();
    }

    public void setOnClick(OnItemClicked onItemClicked) {
    }

}
