package com.selbevia.housekg.comments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.housekg.R;
import com.selbevia.housekg.ads.AdDetailActivity;
import com.selbevia.housekg.common.SharedData;
import com.selbevia.housekg.common.Utilities;
import com.koushikdutta.ion.Ion;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentsAdAdapter extends RecyclerView.Adapter<CommentsAdAdapter.MyViewHolder> {
  private JSONArray dataset;
  private Resources res;
  private CommentsAdAdapter.OnItemClicked onClick;
  private Activity context;
  private int ad_id;
  private int ad_user_id;
  private int dealer_id;
  private int loggedin_dealer_id;
  private int user_id;
  private int comment_allowed;
  private String endpoint;

  // Provide a reference to the views for each data item
  // Complex data items may need more than one view per item, and
  // you provide access to all the views for a data item in a view holder
  public class MyViewHolder extends RecyclerView.ViewHolder {
    private RelativeLayout comment_item_wrapper;
    private TextView username_txt;
    private TextView created_txt;
    private TextView comment_txt;
    private LinearLayout replyComment_btn;
    private LinearLayout deleteComment_btn;
    private LinearLayout complainComment_btn;
    private ImageView user_image;
    private ImageView verified_ico;
    private CardView userImageCardView;

    public MyViewHolder(View v) {
      super(v);

      comment_item_wrapper =  v.findViewById(R.id.comment_item_wrapper);
      username_txt =  v.findViewById(R.id.username_txt);
      created_txt =  v.findViewById(R.id.created_txt);
      comment_txt =  v.findViewById(R.id.comment_txt);
      replyComment_btn =  v.findViewById(R.id.replyComment_btn);
      deleteComment_btn =  v.findViewById(R.id.deleteComment_btn);
      complainComment_btn =  v.findViewById(R.id.complainComment_btn);
      user_image =  v.findViewById(R.id.user_image);
      verified_ico = v.findViewById(R.id.verified_ico);
      userImageCardView =  v.findViewById(R.id.userImageCardView);

      // attach listeners and handlers
      replyComment_btn.setOnClickListener(btn -> {
        // When comment_allowed is 3, a user who is not logged in gets a dialog instead of the
        // reply screen.
        if (comment_allowed == 3 && !SharedData.isLoggedIn) {
          Utilities.showDialog(context,
                  context.getResources().getString(R.string.comments_allowed_registered_users));
          return;
        }
        Intent intent = new Intent(context, CommentPostActivity.class);
        intent.putExtra("ad_id", ad_id);
        // The tag is an int set in onBindViewHolder, so it round-trips through toString before
        // parsing.
        intent.putExtra("comment_id", Integer.parseInt(btn.getTag().toString()));
        intent.putExtra("endpoint", endpoint);
        // reply to a comment
        intent.putExtra("comment_type", 2);
        intent.putExtra("pageTitle", res.getString(R.string.reply_comment));
        context.startActivityForResult(intent, 1);
      });

      complainComment_btn.setOnClickListener(btn -> {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(context.getResources().getString(R.string.comment_complain_confirm))
                .setCancelable(false)
                .setPositiveButton(context.getResources().getString(R.string.yes), (dialog, id) -> {
                  Intent intent = new Intent(context, CommentPostActivity.class);
                  intent.putExtra("ad_id", ad_id);
                  intent.putExtra("comment_id", Integer.parseInt(btn.getTag().toString()));
                  // complaint about a comment
                  intent.putExtra("comment_type", 3);
                  intent.putExtra("pageTitle", res.getString(R.string.complain));
                  context.startActivityForResult(intent, 1);
                }).setNegativeButton(context.getResources().getString(R.string.no), (dialog, id) -> dialog.dismiss());
          AlertDialog alert = builder.create();
          alert.show();
      });

      // The cast only works when the adapter was built with a CommentsAdActivity. Any other
      // Activity throws ClassCastException on tap.
      deleteComment_btn.setOnClickListener(btn -> ((CommentsAdActivity) context).showDeleteDialog(Integer.parseInt(btn.getTag().toString())));

      user_image.setOnClickListener(iv -> {
        try {
          // The tag is null until the row has been bound, so taps before that do nothing.
          if (iv.getTag() == null) {
            return;
          }
          // check if this user is verified
          JSONObject jo = new JSONObject(iv.getTag().toString());
          // Tapping a verified user's avatar or name never opens a profile.
          if (jo.has("user_verified") && jo.getBoolean("user_verified")) {
            return;
          }

          // A dealer_id that is missing, null or not above zero counts as a normal user. Without
          // user_hash, nothing opens.
          if (!jo.has("dealer_id") || jo.isNull("dealer_id") || jo.getInt("dealer_id") <= 0) {
            // a normal user
            // check if user_hash exists
            if (jo.has("user_hash")) {
              Utilities.openUserSellerPage(context, jo.getString("user_hash"));
            }
            return;
          }

          Utilities.openDealerPage(context, jo.getInt("dealer_id"));
        } catch (JSONException e) {
        }
      });

      username_txt.setOnClickListener(tv -> {
        try {
          if (tv.getTag() == null) {
            return;
          }
          // check if this user is verified
          JSONObject jo = new JSONObject(tv.getTag().toString());
          if (jo.has("user_verified") && jo.getBoolean("user_verified")) {
            return;
          }

          if (!jo.has("dealer_id") || jo.isNull("dealer_id") || jo.getInt("dealer_id") <= 0) {
            // a normal user
            // check if user_hash exists
            if (jo.has("user_hash")) {
              Utilities.openUserSellerPage(context, jo.getString("user_hash"));
            }
            return;
          }

          Utilities.openDealerPage(context, jo.getInt("dealer_id"));
        } catch (JSONException e) {
        }
      });
    }

  }

  public void setData(JSONArray data) {
    // This only swaps the array. The caller has to notify the adapter for the list to redraw.
    this.dataset = data;
  }

  // Provide a suitable constructor (depends on the kind of dataset)
  public CommentsAdAdapter(Activity context, JSONArray myDataset, JSONObject details) {
    this.dataset = myDataset;
    res = context.getResources();
    this.context = context;

    // Keys are read in order and the first missing one ends the block. For example, a missing
    // "dealer_id" leaves loggedin_dealer_id, user_id, comment_allowed and endpoint at 0 or null.
    try {
      this.ad_id = details.getInt("ad_id");
      this.ad_user_id = details.getInt("ad_user_id");
      this.dealer_id = details.getInt("dealer_id");
      this.loggedin_dealer_id = details.getInt("loggedin_dealer_id");
      this.user_id = details.getInt("user_id");
      this.context = context;
      this.comment_allowed = details.getInt("comment_allowed");
      this.endpoint = details.getString("endpoint");
    } catch (JSONException e) {
    }
  }

  // Create new views (invoked by the layout manager)
  @Override
  public CommentsAdAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent,
                                                 int viewType) {
    // create a new view
    View v = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.row_comment_item, parent, false);
    MyViewHolder vh = new MyViewHolder(v);
    // The holder is kept in the view's tag so it can be fetched from the view later.
    v.setTag(vh); // save the holder in the tag, so we can use it later

    return vh;
  }

  // Replace the contents of a view (invoked by the layout manager)
  @Override
  public void onBindViewHolder(CommentsAdAdapter.MyViewHolder holder, int position) {
    // Any missing or mistyped key stops the bind at that point, so a recycled row keeps the
    // previous comment's values for every step after it.
    try {
      // - get element from your dataset at this position
      // - replace the contents of the view with that element
      JSONObject jo = (JSONObject) dataset.get(position);

      int comment_id = jo.getInt("id");
      int parent_id = jo.getInt("parent_id");

      // parsed_urls arrives as a JSON-encoded string inside the comment object, so it has to be
      // parsed a second time here.
      JSONArray parsed_urls = new JSONArray(jo.getString("parsed_urls"));

      holder.complainComment_btn.setTag(comment_id);
      holder.deleteComment_btn.setTag(comment_id);
      // The reply button carries the comment's parent_id, not its own id, so the reply is posted
      // against that parent id rather than the tapped comment.
      holder.replyComment_btn.setTag(parent_id);

      String body = jo.getString("body").trim();

      if (parsed_urls.length() > 0) {
        JSONObject parsed_url = (JSONObject) parsed_urls.get(0);
        if (parsed_url.has("expired") && parsed_url.getBoolean("expired")) {
          // String.replace swaps every occurrence of the expired URL, not just the first one.
          String new_body = body.replace(parsed_url.getString("url"),"[" + context.getResources().getString(R.string.link_expired) + "]");
          holder.comment_txt.setText(new_body);
        } else {
          // Clickable link to load a new activity without opening a web browser
          String aTag = "<a href=\"" + parsed_url.getString("url") + "\">" + parsed_url.getString("title") + "</a>";
          String new_body = body.replace(parsed_url.getString("url"), aTag);
          final int linkedAdId = parsed_url.getInt("id");

          Spanned text = Html.fromHtml(new_body);
          SpannableStringBuilder strBuilder = new SpannableStringBuilder(text);
          URLSpan[] urls = strBuilder.getSpans(0, text.length(), URLSpan.class);
          // Every URLSpan is swapped for a ClickableSpan with the same start, end and flags. All
          // of them open the same linkedAdId, taken from the first parsed URL only.
          for(URLSpan span : urls) {
            final int flags = strBuilder.getSpanFlags(span);
            final int start = strBuilder.getSpanStart(span);
            final int end = strBuilder.getSpanEnd(span);
            ClickableSpan clickable = new ClickableSpan() {
              @Override
              public void onClick(View widget) {
                Intent intent = new Intent(context, AdDetailActivity.class);
                intent.putExtra("ad_id", linkedAdId);
                context.startActivity(intent);
              }
            };
            strBuilder.setSpan(clickable, start, end, flags);
            // remove the faulty span
            strBuilder.removeSpan(span);
          }
          // turn off Linkify for this TextView
          holder.comment_txt.setAutoLinkMask(0);
          holder.comment_txt.setText(strBuilder);
          // Without LinkMovementMethod the TextView never delivers taps to the ClickableSpan.
          holder.comment_txt.setMovementMethod(LinkMovementMethod.getInstance());
        }
      } else {
        // Turn on Linkify for phone numbers
        holder.comment_txt.setAutoLinkMask(Linkify.PHONE_NUMBERS);
        holder.comment_txt.setText(body);
      }

      holder.created_txt.setText(Utilities.parseToHumanDate(jo.getString("created_at")));

      // if the user owns the comment and is the ad owner, he can delete but not complain
      if (jo.getInt("user_id") == user_id && jo.getInt("user_id") == ad_user_id) {
        holder.deleteComment_btn.setVisibility(View.VISIBLE); // ad owner can always delete comments
        holder.complainComment_btn.setVisibility(View.GONE);
        holder.comment_txt.setTextColor(Color.parseColor("#339900"));
      }
      // but if the comment is made by ad owner, and the comment is not owned by this user, you cannot delete, but complain instead
      else if (jo.getInt("user_id") == ad_user_id
          && jo.getInt("user_id") != user_id) {
        holder.deleteComment_btn.setVisibility(View.GONE);
        holder.complainComment_btn.setVisibility(View.VISIBLE);
        holder.comment_txt.setTextColor(Color.parseColor("#339900"));
      }
      else {
        holder.complainComment_btn.setVisibility(View.VISIBLE);
        holder.deleteComment_btn.setVisibility(View.GONE);

        if (SharedData.isLoggedIn) {
          // The user_id > 0 check keeps a guest, whose id stays 0, from matching comments stored
          // with user_id 0.
          if (user_id > 0 && jo.getInt("user_id") == user_id) {
            holder.complainComment_btn.setVisibility(View.GONE);
            holder.deleteComment_btn.setVisibility(View.VISIBLE);
          }
          else if(dealer_id > 0 && dealer_id == loggedin_dealer_id){
            holder.complainComment_btn.setVisibility(View.GONE);
            holder.deleteComment_btn.setVisibility(View.VISIBLE);
          }
        }

        holder.comment_txt.setTextColor(res.getColor(R.color.black));
      }

      // check if dealer_name still exists. if so, user is a dealer, else user is a normal user
      String username;
      String user_image;
      // A present, non-null dealer_name means the name and image are taken from the dealer fields
      // instead of the user fields.
      if (!jo.has("dealer_name") || jo.isNull("dealer_name")) {
        // this is a normal user
        username = jo.getString("name");
        user_image = jo.getString("user_image");
      } else {
        // this is a dealer
        username = jo.getString("dealer_name");
        user_image = jo.getString("dealer_image");
      }

      holder.username_txt.setText(username);
      // The whole comment JSON is stored as a string and parsed again by the click handlers.
      holder.username_txt.setTag(jo.toString());

      Ion.with(holder.user_image)
              .placeholder(R.drawable.account_avatar_ic)
              .error(R.drawable.account_avatar_ic)
              .load(user_image);

      holder.user_image.setTag(jo.toString());

      // padding shares
      int padRow = Utilities.dpToPx(context, 10);
      int padColumn = padRow;
      int ivSize = Utilities.dpToPx(context, 32);
      int avatarPadding;

      // Child comments are indented 50dp on the left and get a 24dp avatar instead of 32dp.
      if (jo.getInt("is_child") == 1) {
        // this is a child comment
        holder.comment_item_wrapper.setPadding(Utilities.dpToPx(context, 50), padRow, padColumn, padRow / 2);
        avatarPadding = Utilities.dpToPx(context, 24);
      } else {
        // The bottom padding is half the row padding. For example, 10dp at 3x density is 30px,
        // giving 15px at the bottom.
        holder.comment_item_wrapper.setPadding(padRow, padRow, padColumn, padRow / 2);
        avatarPadding = ivSize;
      }

      ViewGroup.LayoutParams layoutParams = holder.user_image.getLayoutParams();
      layoutParams.width = avatarPadding;
      layoutParams.height = avatarPadding;
      holder.user_image.setLayoutParams(layoutParams);
      // A radius of half the side turns the card into a circle. For example, a 32dp avatar gets a
      // 16dp radius.
      holder.userImageCardView.setRadius(avatarPadding / 2);

      // change the backgroundColor if the user is logged in and owner of the ad, this is used to highlight new comments in the notification
      if (SharedData.isLoggedIn && user_id > 0 &&
              user_id == ad_user_id && jo.getInt("is_read") == 0) {
          holder.comment_item_wrapper.setBackgroundColor(res.getColor(R.color.notification_unread));
      } else {
        // reset the background color. this is needed, because if not any new comment will always appear as unread
        holder.itemView.setBackgroundColor(res.getColor(R.color.white));
      }

      if (jo.has("user_verified") && jo.getBoolean("user_verified")) {
        holder.verified_ico.setVisibility(View.VISIBLE);
      } else {
        holder.verified_ico.setVisibility(View.GONE);
      }
    } catch (JSONException e) {
    }

  }

  // Return the size of your dataset (invoked by the layout manager)
  @Override
  public int getItemCount() {
    // Throws if dataset is null, so the constructor or setData must always receive an array.
    return dataset.length();
  }

  public interface OnItemClicked {
    void onItemClick(int position, JSONObject jo);
  }

  public void setOnClick(CommentsAdAdapter.OnItemClicked listener) {
    this.onClick = listener;
  }
}
