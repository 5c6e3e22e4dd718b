package com.selbevia.housekg;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.housekg.common.Utilities;
import com.koushikdutta.ion.Ion;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows notification items from a JSONArray; the data set is updated through
 * setData/notifyDataSetChanged.
 **/
public class NotificationsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * These fields belong to each adapter instance; the inner CommentViewHolder reaches them
     * through its enclosing adapter.
     */
    private Context context;
    private JSONArray dataArray;
    private OnItemClicked onClick;
    private Resources resources;

    public interface OnItemClicked {
        void onItemClick(int position, JSONObject jObject);
    }
    /**
     * Provides a direct reference to each of the views with data items.
     * Used to cache the views within the item layout for fast access.
     */

    //Comment
    public class CommentViewHolder extends RecyclerView.ViewHolder {
        private TextView username_txt;
        private TextView created_txt;
        private TextView title_txt;
        private TextView comment_txt;
        private ImageView user_image;
        private ImageView thumbnail_img;
        private ImageView verified_ico;

        public CommentViewHolder(View v) {
            super(v);
            user_image = (ImageView) v.findViewById(R.id.user_image);
            username_txt = (TextView) v.findViewById(R.id.username_txt);
            created_txt = (TextView) v.findViewById(R.id.created_txt);
            title_txt = (TextView) v.findViewById(R.id.title_txt);
            comment_txt = (TextView) v.findViewById(R.id.comment_txt);
            thumbnail_img = (ImageView) v.findViewById(R.id.thumbnail_img);
            verified_ico = (ImageView) v.findViewById(R.id.verified_ico);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // getAdapterPosition returns NO_POSITION (-1) while the row is being laid
                        // out. dataArray.get then throws a JSONException, so that click is
                        // dropped.
                        int p = getAdapterPosition();
                        JSONObject jObject = (JSONObject) dataArray.get(p);
                        onClick.onItemClick(p, jObject);
                    } catch (JSONException e) {}
                }
            });

            user_image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The tag holds the whole item JSON set in onBindViewHolder. A dealer_id
                        // above 0 takes precedence. A present but null from_user_id throws inside
                        // getInt, so nothing opens.
                        JSONObject jUser = new JSONObject(v.getTag().toString());
                        if (jUser.has("dealer_id") && !jUser.isNull("dealer_id") && jUser.getInt("dealer_id") > 0) {
                            //user is dealer, so open dealer page
                            Utilities.openDealerPage(context, jUser.getInt("dealer_id"));
                        }
                        else if (jUser.has("from_user_id") && jUser.getInt("from_user_id") != 135) {
                            //open user seller page (not for moderator id 135)
                            Utilities.openUserSellerPage(context, jUser.getString("from_user_hash"));
                        }
                    } catch (JSONException e) {}
                }

            });

            username_txt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        JSONObject jUser = new JSONObject(v.getTag().toString());
                        if (jUser.has("dealer_id") && !jUser.isNull("dealer_id") && jUser.getInt("dealer_id") > 0) {
                            //user is dealer, so open dealer page
                            Utilities.openDealerPage(context, jUser.getInt("dealer_id"));
                        }
                        else if (jUser.has("from_user_id") && jUser.getInt("from_user_id") != 135) {
                            //open user seller page (not for moderator id 135)
                            Utilities.openUserSellerPage(context, jUser.getString("from_user_hash"));
                        }
                    }  catch (JSONException e) {}
                }

            });
        }
    }


    /**
     * Constructor for NotificationsAdapter that accepts the items to display.
     */
    public NotificationsAdapter(Context ctx, JSONArray dateArray) {
        this.context = ctx;
        this.dataArray = dateArray;
        resources = ctx.getResources();
    }


    /**
     * Replace the data set of the adapter
     */
    public void setData(JSONArray newDataArray) {
        // Only the reference is swapped; the caller must call notifyDataSetChanged afterwards.
        this.dataArray = newDataArray;
    }

    @Override
    public int getItemViewType(int position) {
        //TODO if needs multiple item tyle (now ther's only one type "R.layout.row_push_type_comment")
        int push_type = 1;
        try {
            JSONObject item = dataArray.getJSONObject(position);
            if (item.has("type")) {
                String type = item.getString("type");
                switch (type) {
                    case "comment":
                        push_type = 1;
                        break;
                    case "archive_reminder":
                        push_type = 2;
                        break;
                    case "ad_block":
                        push_type = 3;
                        break;
                    case "update":
                        push_type = 4;
                        break;
                    case "marketing":
                        push_type = 5;
                        break;
                    case "general":
                        push_type = 6;
                        break;
                    case "balance":
                        push_type = 9;
                        break;
                }
            }
        } catch (JSONException e) {}
        return push_type;
    }


    /**
     * Called when RecyclerView needs a new ViewHolder of the given type to represent an item.
     * All types currently use the same layout.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        View v;

        // viewType is ignored here: every type inflates the same row layout.
        v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_push_type_comment, parent, false);
        vh = new CommentViewHolder(v);

        return vh;
    }

    /**
     * Called by RecyclerView to display the data at the specified position.
     * This method should update the contents of the ViewHolder.itemView to reflect the item at the given position.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        try {
            // A missing created_at or a malformed image entry stops binding at that point; other
            // missing fields show as empty.
            JSONObject jPush = dataArray.getJSONObject(position);
            ((CommentViewHolder) holder).title_txt.setText(jPush.optString("title"));
            ((CommentViewHolder) holder).username_txt.setTag(jPush.toString());
            ((CommentViewHolder) holder).comment_txt.setText(jPush.optString("body").trim());
            ((CommentViewHolder) holder).created_txt.setText(Utilities.parseToHumanDate(jPush.getString("created_at")));

            // When "images" is a JSON array and not empty, its first thumb overrides image_url.
            String imgUrl = jPush.isNull("image_url") ? "" : jPush.getString("image_url");
            JSONArray aImg = jPush.optJSONArray("images");
            if (aImg != null && aImg.length() > 0) {
                JSONObject obj = (JSONObject) aImg.get(0); //takes only first image
                imgUrl = obj.optString("thumb", imgUrl);
            }

            // With no url the thumbnail is GONE rather than INVISIBLE, so it takes no space in the
            // row.
            if (imgUrl.length() > 0) {
                ((CommentViewHolder) holder).thumbnail_img.setVisibility(View.VISIBLE);
                boolean isNightMode = Utilities.isNightMode();
                // The same placeholder is shown while loading and when loading fails, chosen to
                // match night mode.
                int noImgResId = isNightMode ? R.drawable.no_image_dark : R.drawable.no_image;
                Ion.with(((CommentViewHolder) holder).thumbnail_img)
                        .placeholder(noImgResId)
                        .error(noImgResId)
                        .load(imgUrl);
            } else {
                ((CommentViewHolder) holder).thumbnail_img.setVisibility(View.GONE);
            }

            //Show sender name and avatar
            String username = "";
            ((CommentViewHolder) holder).user_image.setTag(jPush.toString());
            // A null from_user_id skips getInt. The moderator row uses a bundled avatar and the
            // verified icon, and loads nothing from the network.
            if (!jPush.isNull("from_user_id") && jPush.getInt("from_user_id") == 135) { //moderator id 135
                ((CommentViewHolder) holder).verified_ico.setVisibility(View.VISIBLE);
                ((CommentViewHolder) holder).user_image.setImageDrawable(resources.getDrawable(R.drawable.avatar_moderator_ico));
                username = jPush.optString("name");
            } else {
                String user_image;
                ((CommentViewHolder) holder).verified_ico.setVisibility(View.GONE); //don't show for user accounts
                // When dealer_name is present and non-null, the dealer's name and image replace
                // the sender's.
                if (jPush.has("dealer_name") && !jPush.isNull("dealer_name")) { //check if user is dealer
                    username = jPush.getString("dealer_name");
                    user_image = jPush.optString("dealer_image");
                } else {
                    username = jPush.optString("name");
                    user_image = jPush.optString("from_user_image");
                }
                Utilities.isNightMode();
                Ion.with(((CommentViewHolder) holder).user_image)
                        .placeholder(R.drawable.account_avatar_ic)
                        .error(R.drawable.account_avatar_ic)
                        .load(user_image);
            }
            ((CommentViewHolder) holder).username_txt.setText(username);


            // Only is_read equal to 1 counts as read; any other value gets the unread background.
            if (jPush.optInt("is_read") == 1) {
                holder.itemView.setBackgroundColor(resources.getColor(R.color.white));
            } else {
                holder.itemView.setBackgroundColor(resources.getColor(R.color.notification_unread));
            }
        }
        catch (JSONException e) {
            Log.d("MyActivity", "JSONException e = " + e.toString());
        }
    }


    /**
     * Returns the total number of items (rows) in the data set held by the adapter
     */
    @Override
    public int getItemCount() {
        // The count comes from this adapter's array, so it reflects its most recent setData or
        // constructor call.
        return dataArray.length();
    }

    //add ON CLICK with interface
    public void setOnClick(final OnItemClicked click) {
        // The listener applies to this adapter instance only.
        onClick = click;
    }


}
