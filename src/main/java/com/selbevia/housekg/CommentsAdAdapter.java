/*
 * Binds a JSON array of comments on one ad to RecyclerView rows that show the author, date, text
 * and per-row actions. The constructor copies the ad's ids, its comment policy and an endpoint
 * from an ad-detail object. onBindViewHolder reads each comment and stores either an id or the
 * whole comment JSON as view tags. The click listeners, set up once per holder in MyViewHolder,
 * read those tags back when tapped. Reply and complain open CommentPostActivity for a result with
 * comment_type 2 or 3, while delete is handed to the hosting CommentsAdActivity.
 */
package com.selbevia.housekg;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.Html;
import android.text.SpannableStringBuilder;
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

import com.selbevia.housekg.common.SharedData;
import com.selbevia.housekg.common.Utilities;
import com.koushikdutta.ion.Ion;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentsAdAdapter extends RecyclerView.Adapter<CommentsAdAdapter.MyViewHolder> {

    private JSONArray dataset;
    private Resources res;
    /**
     * Filled by the constructor in declaration-independent order; any key after the first missing
     * or non-integer one stays 0.
     */
    private int user_id, dealer_id, loggedin_dealer_id, ad_id, ad_user_id;
    private OnItemClicked onClick;
    /**
     * A value of 3 together with a logged-out user blocks replying and shows a dialog instead.
     */
    private int comment_allowed;
    private String endpoint;

    private Activity context;

    /**
     * Views are looked up and listeners attached only once per holder. Because each listener reads
     * the tag of the tapped view, a recycled holder always acts on the comment bound to it most
     * recently.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout comment_item_wrapper;
        private TextView username_txt, created_txt, comment_txt;
        private LinearLayout deleteComment_btn,  replyComment_btn, complainComment_btn;
        private ImageView user_image, verified_ico;
        private CardView userImageCardView;

        public MyViewHolder(View itemView) {
            super(itemView);
            this.comment_item_wrapper = (RelativeLayout) itemView.findViewById(R.id.comment_item_wrapper);
            this.username_txt = (TextView) itemView.findViewById(R.id.username_txt);
            this.created_txt = (TextView) itemView.findViewById(R.id.created_txt);
            this.comment_txt = (TextView) itemView.findViewById(R.id.comment_txt);
            this.replyComment_btn = (LinearLayout) itemView.findViewById(R.id.replyComment_btn);
            this.deleteComment_btn  = (LinearLayout) itemView.findViewById(R.id.deleteComment_btn);
            this.complainComment_btn = (LinearLayout) itemView.findViewById(R.id.complainComment_btn);
            this.user_image = (ImageView) itemView.findViewById(R.id.user_image);
            this.verified_ico = (ImageView) itemView.findViewById(R.id.verified_ico);
            this.userImageCardView = (CardView) itemView.findViewById(R.id.userImageCardView);


            // The reply button's tag holds the comment's parent_id, not its own id. For example, a
            // child comment with parent_id 7 sends comment_id 7, so the reply attaches to the
            // top-level comment.
            this.replyComment_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (comment_allowed == 3 && !SharedData.isLoggedIn) {
                        Utilities.showDialog(context, context.getResources().getString(R.string.comments_allowed_registered_users));
                    }else{
                        Intent intent = new Intent(context, CommentPostActivity.class);
                        intent.putExtra("ad_id", ad_id);
                        intent.putExtra("comment_id", Integer.parseInt(v.getTag().toString()));
                        intent.putExtra("endpoint", endpoint);
                        intent.putExtra("comment_type", 2);
                        intent.putExtra("pageTitle", res.getString(R.string.reply_comment));
                        // Request code 1 is shared by reply and complain, so the host activity
                        // sees both results under the same code.
                        context.startActivityForResult(intent, 1);
                    }

                }
            });

            // Complaining first asks for confirmation. The dialog is not cancelable, so only Yes
            // or No closes it, and only Yes starts the post screen.
            this.complainComment_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(context.getResources().getString(R.string.comment_complain_confirm))
                            .setCancelable(false)
                            .setPositiveButton(context.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Intent intent = new Intent(context, CommentPostActivity.class);
                                    intent.putExtra("ad_id", ad_id);
                                    // Here the tag is the comment's own id, unlike the reply
                                    // button, and no endpoint extra is passed.
                                    intent.putExtra("comment_id", Integer.parseInt(v.getTag().toString()));
                                    intent.putExtra("comment_type", 3);
                                    intent.putExtra("pageTitle", res.getString(R.string.complain));
                                    context.startActivityForResult(intent, 1);
                                }
                            })
                            .setNegativeButton(context.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            });

            // Delete passes the comment's own id to the host's showDeleteDialog. The cast requires
            // the adapter's context to be a CommentsAdActivity.
            this.deleteComment_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((CommentsAdActivity) context).showDeleteDialog(Integer.parseInt(v.getTag().toString()));
                }
            });

            // The tag is the whole comment serialized as JSON. A positive dealer_id opens the
            // dealer page. Otherwise a user_id other than 135 opens the seller page by user_hash,
            // and anything else does nothing. Parse errors and a missing user_hash end the tap
            // silently.
            this.user_image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        JSONObject parent_object = new JSONObject(v.getTag().toString());
                        if(parent_object.has("dealer_id") && !parent_object.isNull("dealer_id") && parent_object.getInt("dealer_id") > 0) {
                            Utilities.openDealerPage(context, parent_object.getInt("dealer_id"));
                        }else if(parent_object.has("user_id") && parent_object.getInt("user_id") != 135){
                            Utilities.openUserSellerPage(context, parent_object.getString("user_hash"));
                        }
                    } catch (JSONException e) {

                    }
                }
            });

            // Uses the same routing as the avatar tap, reading the comment JSON stored on the name
            // view.
            this.username_txt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        JSONObject parent_object = new JSONObject(v.getTag().toString());
                        if(parent_object.has("dealer_id") && !parent_object.isNull("dealer_id") && parent_object.getInt("dealer_id") > 0) {
                            Utilities.openDealerPage(context, parent_object.getInt("dealer_id"));
                        }else if(parent_object.has("user_id") && parent_object.getInt("user_id") != 135){
                            Utilities.openUserSellerPage(context, parent_object.getString("user_hash"));
                        }
                    } catch (JSONException e) {

                    }
                }
            });

        }

    }

    /**
     * Keys are read in the order ad_id, ad_user_id, dealer_id, loggedin_dealer_id, user_id,
     * comment_allowed, endpoint, and the first JSONException stops the rest. For example, if
     * dealer_id is absent, only ad_id and ad_user_id are set, and endpoint stays null.
     */
    public CommentsAdAdapter(Activity context, JSONArray myDataset, JSONObject adDetailData) {
        dataset = myDataset;
        res = context.getResources();
        this.context = context;
        try{
            ad_id = adDetailData.getInt("ad_id");
            ad_user_id = adDetailData.getInt("ad_user_id");
            dealer_id = adDetailData.getInt("dealer_id");
            loggedin_dealer_id = adDetailData.getInt("loggedin_dealer_id");
            user_id = adDetailData.getInt("user_id");
            this.context = context;
            comment_allowed = adDetailData.getInt("comment_allowed");
            endpoint = adDetailData.getString("endpoint");
        } catch (JSONException e) { }
    }

    /**
     * Only swaps the array reference; the caller has to notify the adapter for the list to redraw.
     */
    public void setData(JSONArray newDataset) {
        this.dataset = newDataset;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {


        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_comment_item, parent, false);
        MyViewHolder vh = new MyViewHolder(v);
        // The holder is also kept as the row view's tag.
        v.setTag(vh);
        return vh;
    }

    /**
     * The second parameter is the adapter position despite its name, and it indexes straight into
     * the JSON array. Any JSONException stops binding at that step, leaving the rest of the row as
     * it was from its previous use.
     */
    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int clickListener) {

        try {
            JSONObject commentObj = (JSONObject) dataset.get(clickListener);

            final int item_id = commentObj.getInt("id");
            int parent_id = commentObj.getInt("parent_id");
            // parsed_urls arrives as a string holding JSON array text, so it is parsed again here.
            JSONArray parsed_urls = new JSONArray(commentObj.getString("parsed_urls"));

            // Complain and delete carry the comment's own id, while reply carries its parent_id.
            holder.complainComment_btn.setTag(item_id);
            holder.deleteComment_btn.setTag(item_id);
            holder.replyComment_btn.setTag(parent_id);

            String comment_text = commentObj.getString("body").trim();

            // Only the first entry of parsed_urls is looked at.
            if(parsed_urls.length() > 0){
                JSONObject parsed_url_obj = (JSONObject) parsed_urls.get(0);
                if(parsed_url_obj.has("expired") && parsed_url_obj.getBoolean("expired")){
                    // Every occurrence of the URL in the body becomes the bracketed link_expired
                    // text, and the result is shown as plain text.
                    comment_text = comment_text.replace(parsed_url_obj.getString("url"), "["+context.getResources().getString(R.string.link_expired)+"]");
                    holder.comment_txt.setText(comment_text);
                }else{
                    // The raw URL in the body is wrapped in an anchor whose visible text is the
                    // link title, so Html.fromHtml yields a URLSpan over the title.
                    String formatted_link = "<a href=\""+parsed_url_obj.getString("url")+"\">"+parsed_url_obj.getString("title")+"</a>";
                    comment_text = comment_text.replace(parsed_url_obj.getString("url"), formatted_link);
                    // This local shadows the ad_id field: it is the linked ad's id from the parsed
                    // URL, and it is what a tap opens.
                    final int ad_id = parsed_url_obj.getInt("id");

                    // Replace the link spans so that a tap opens the linked ad inside the app
                    CharSequence commentTxtSequence = Html.fromHtml(comment_text);
                    SpannableStringBuilder strBuilder = new SpannableStringBuilder(commentTxtSequence);
                    URLSpan[] urls = strBuilder.getSpans(0, commentTxtSequence.length(), URLSpan.class);
                    // Each new span keeps the old span's start, end and flags, so the clickable
                    // range matches the title exactly. Every span opens the same ad, because only
                    // the first parsed URL's id is captured.
                    for (URLSpan span : urls) {
                        final int start = strBuilder.getSpanStart(span);
                        final int end = strBuilder.getSpanEnd(span);
                        int flags = strBuilder.getSpanFlags(span);
                        ClickableSpan myActivityLauncher = new ClickableSpan() {
                            public void onClick(View view) {

                                Intent adDetail = new Intent(context, AdDetailActivity.class);
                                adDetail.putExtra("ad_id", ad_id);
                                context.startActivity(adDetail);
                            }
                        };
                        strBuilder.setSpan(myActivityLauncher, start, end, flags);
                        strBuilder.removeSpan(span);
                    }
                    // Auto-link is cleared before setText; otherwise Linkify would run on the new
                    // text, and a recycled row may still carry the phone mask set below.
                    // LinkMovementMethod is what lets ClickableSpan receive taps.
                    holder.comment_txt.setAutoLinkMask(0);
                    holder.comment_txt.setText(strBuilder);
                    holder.comment_txt.setMovementMethod(LinkMovementMethod.getInstance());
                }
            }else{
                // The mask takes effect on the following setText, which is why it is set first;
                // without a parsed link, only phone numbers become links.
                holder.comment_txt.setAutoLinkMask(Linkify.PHONE_NUMBERS);
                holder.comment_txt.setText(comment_text);
            }

            holder.created_txt.setText(Utilities.parseToHumanDate(commentObj.getString("created_at")));



            // Example with ad owner 5: if viewer 5 sees their own comment, delete is shown and
            // complain is hidden. If viewer 9 sees a comment by 5, complain is shown. Both cases
            // use a fixed highlight colour for the ad owner's comments.
            if(commentObj.getInt("user_id") == user_id && commentObj.getInt("user_id") == ad_user_id){
                holder.deleteComment_btn.setVisibility(View.VISIBLE);
                holder.complainComment_btn.setVisibility(View.GONE);
                holder.comment_txt.setTextColor(Color.parseColor("#339900"));
            }else if(commentObj.getInt("user_id") == ad_user_id && commentObj.getInt("user_id") != user_id){
                holder.deleteComment_btn.setVisibility(View.GONE);
                holder.complainComment_btn.setVisibility(View.VISIBLE);
                holder.comment_txt.setTextColor(Color.parseColor("#339900"));
            }else{
                holder.complainComment_btn.setVisibility(View.VISIBLE);
                holder.deleteComment_btn.setVisibility(View.GONE);
                // In the general case a logged-in viewer may delete their own comment, and the
                // ad's dealer account (dealer_id matching loggedin_dealer_id) may delete any such
                // comment; everyone else only gets complain.
                if(SharedData.isLoggedIn){
                    if(user_id > 0 && commentObj.getInt("user_id") == user_id) {
                        holder.complainComment_btn.setVisibility(View.GONE);
                        holder.deleteComment_btn.setVisibility(View.VISIBLE);
                    }else if (dealer_id > 0 && dealer_id == loggedin_dealer_id){
                        holder.complainComment_btn.setVisibility(View.GONE);
                        holder.deleteComment_btn.setVisibility(View.VISIBLE);
                    }
                }
                holder.comment_txt.setTextColor(res.getColor(R.color.black));
            }

            String user_name, image_path;
            // A present, non-null dealer_name makes the dealer's name and image take precedence
            // over the user's.
            if(commentObj.has("dealer_name") && !commentObj.isNull("dealer_name")){
                user_name = commentObj.getString("dealer_name");
                image_path = commentObj.getString("dealer_image");

            }else{
                user_name = commentObj.getString("name");
                image_path = commentObj.getString("user_image");
            }
            holder.username_txt.setText(user_name);
            holder.username_txt.setTag(commentObj.toString());

            Utilities.isNightMode();
            // Ion loads the image asynchronously and uses the same avatar drawable both while
            // loading and on error.
            Ion.with(holder.user_image)
                    .placeholder(R.drawable.account_avatar_ic)
                    .error(R.drawable.account_avatar_ic)
                    .load(image_path);
            holder.user_image.setTag(commentObj.toString());


            // Top-level rows get 10dp padding (half of that at the bottom) and a 32dp avatar. Rows
            // with is_child 1 indent to 50dp on the left and use a 24dp avatar.
            int padding_dp = 10;
            int hDp = 32;
            int pxPadding = Utilities.dpToPx(context, padding_dp);
            int pxAvatar = Utilities.dpToPx(context, hDp);
            if(commentObj.getInt("is_child") == 1){
                holder.comment_item_wrapper.setPadding(Utilities.dpToPx(context, 50), pxPadding, pxPadding, pxPadding/2);
                pxAvatar = Utilities.dpToPx(context, 24);
            }else{
                holder.comment_item_wrapper.setPadding(pxPadding, pxPadding, pxPadding, pxPadding/2);
            }
            ViewGroup.LayoutParams imParams = holder.user_image.getLayoutParams();
            imParams.width = pxAvatar;
            imParams.height = pxAvatar;
            holder.user_image.setLayoutParams(imParams);
            // A radius of half the side makes the card round; for example, a 64px avatar gets a
            // 32px radius.
            holder.userImageCardView.setRadius(pxAvatar/2);

            // Unread comments are highlighted only for a logged-in viewer who owns the ad.
            if(SharedData.isLoggedIn
               && user_id > 0
               && user_id == ad_user_id
               && commentObj.getInt("is_read") == 0)
            {
                holder.comment_item_wrapper.setBackgroundColor(res.getColor(R.color.notification_unread));
            }else{
                holder.itemView.setBackgroundColor(res.getColor(R.color.white));
            }

            // This is the same user_id value that the name and avatar taps exclude from opening a
            // seller page.
            if(commentObj.getInt("user_id") == 135){
                holder.verified_ico.setVisibility(View.VISIBLE);
            }else{
                holder.verified_ico.setVisibility(View.GONE);
            }

        } catch (JSONException e) {

        }
    }

    /**
     * Callback type that carries a position and a comment object, registered through setOnClick.
     */
    public interface OnItemClicked {
        void onItemClick(int position, JSONObject commentObj);
    }

    @Override
    public int getItemCount() {
        // The count is the current array's length, so the dataset must not be null.
        return dataset.length();
    }

    public void setOnClick(OnItemClicked onClick){
        this.onClick = onClick;
    }
}
