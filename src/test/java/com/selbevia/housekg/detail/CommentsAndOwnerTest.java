/*
 * Drives the ad detail screen and the comment screens under Robolectric against the test backend
 * `server`, signing in as a user id first so the screen shows either a visitor's or the owner's
 * controls. Each test opens an ad, clicks views or menu items, then checks both the activities
 * that were started and the records the backend stored. Dialog confirmations go through yes(), and
 * comment rows are reached by adapter position once the list has bound them. Results from child
 * screens are handed back with receiveResult, because the shadowed activities do not deliver them
 * on their own.
 */
package com.selbevia.housekg.detail;

import static com.selbevia.housekg.detail.AdDetailTest.feedIntent;
import static com.selbevia.housekg.detail.AdDetailTest.splash;
import static com.selbevia.housekg.detail.AdDetailTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import androidx.recyclerview.widget.RecyclerView;
import com.selbevia.housekg.AppTestBase;
import com.selbevia.housekg.R;
import com.selbevia.housekg.ads.AdDetailActivity;
import com.selbevia.housekg.comments.CommentPostActivity;
import com.selbevia.housekg.comments.CommentsAdActivity;
import com.selbevia.housekg.helpers.bottomsheet.BottomSheetCustomFragment;
import com.selbevia.housekg.models.ItemObj;
import com.selbevia.housekg.pages.BuyProductActivity;
import com.selbevia.housekg.pages.TermsActivity;
import com.selbevia.housekg.pages.WriteToModeratorActivity;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Comments of an ad, and the owner's actions on it. */
public class CommentsAndOwnerTest extends AppTestBase {

    /**
     * Builds the feed intent from a splash activity and the backend's record of the ad, so the id
     * must exist in "ads". The screen counts as loaded once the seller name is not empty.
     */
    private AdDetailActivity open(int adId) throws Exception {
        Activity splash = splash();
        AdDetailActivity a = launch(AdDetailActivity.class, feedIntent(splash, server.byId("ads", adId)));
        waitFor(a, () -> text(a, R.id.username_txt).length() > 0);
        return a;
    }

    /**
     * Presses the positive button of the newest alert dialog, which must already be showing. It
     * then idles the main looper so that work posted by the button's listener runs before the
     * caller's next assertion.
     */
    private static void yes() {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Expects the comments screen to be the next started activity. For an ad with no comments the
     * wait on the item count is never met.
     */
    private CommentsAdActivity comments(AdDetailActivity a) {
        a.findViewById(R.id.comments_btn).performClick();
        CommentsAdActivity c = next(a, CommentsAdActivity.class);
        RecyclerView list = c.findViewById(R.id.recycleView);
        waitFor(c, () -> list.getAdapter().getItemCount() > 0);
        return c;
    }

    /**
     * findViewHolderForAdapterPosition returns null until that row has been laid out, so the
     * method waits before reading the holder's view.
     */
    private static View row(CommentsAdActivity c, int position) {
        RecyclerView list = c.findViewById(R.id.recycleView);
        waitFor(c, () -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void readAndWriteAComment() throws Exception {
        // User 3 is not the owner of ad 3; the owner tests below sign in as user 1.
        signIn(3);
        AdDetailActivity a = open(3);
        // the seeded thread: two comments and one reply
        assertTrue(text(a, R.id.comments_btn).contains("3"));
        CommentsAdActivity c = comments(a);
        // Replies are flattened into the same list, so two comments plus one reply give three
        // rows, and row 1 holds the reply.
        assertEquals(3, ((RecyclerView) c.findViewById(R.id.recycleView)).getAdapter().getItemCount());
        assertEquals("Да, актуально.", text(row(c, 1), R.id.comment_txt));

        shadowOf(c).clickMenuItem(R.id.menu_item_add);
        CommentPostActivity post = next(c, CommentPostActivity.class);
        ((EditText) post.findViewById(R.id.body_txt)).setText("Можно посмотреть в субботу?");
        shadowOf(post).clickMenuItem(R.id.menu_item_submit);
        waitFor(post, post::isFinishing);
        // The backend counter goes from 3 to 4 as soon as the post screen finishes, before the
        // comments list knows anything about it.
        assertEquals(4, server.byId("ads", 3).getInt("comment_count"));
        // Passing the post screen's result back is what makes the comments screen reload; the list
        // then grows from 3 to 4 rows.
        shadowOf(c).receiveResult(post.getIntent(), Activity.RESULT_OK, shadowOf(post).getResultIntent());
        RecyclerView list = c.findViewById(R.id.recycleView);
        waitFor(c, () -> list.getAdapter().getItemCount() == 4);
    }

    @Test
    public void replyToACommentGoesIntoItsThread() throws Exception {
        signIn(2);
        AdDetailActivity a = open(3);
        CommentsAdActivity c = comments(a);
        row(c, 2).findViewById(R.id.replyComment_btn).performClick(); // the comment of user 3
        CommentPostActivity post = next(c, CommentPostActivity.class);
        // The reply button opens the same post screen as a new comment, but marks it with
        // comment_type 2.
        assertEquals(2, post.getIntent().getIntExtra("comment_type", 0));
        ((EditText) post.findViewById(R.id.body_txt)).setText("Торг при осмотре.");
        shadowOf(post).clickMenuItem(R.id.menu_item_submit);
        waitFor(post, post::isFinishing);
        // Row 2 is the second top-level comment, so it is entry 1 of the stored "comments" array,
        // and the new reply becomes its first child.
        JSONObject thread = server.byId("ads", 3).getJSONArray("comments").getJSONObject(1);
        assertEquals("Торг при осмотре.", thread.getJSONArray("children").getJSONObject(0).getString("body"));
    }

    @Test
    public void complainAboutAComment() throws Exception {
        signIn(3);
        CommentsAdActivity c = comments(open(3));
        // The complaint goes through a confirmation dialog and then reuses the post screen for the
        // complaint's text.
        row(c, 0).findViewById(R.id.complainComment_btn).performClick();
        yes();
        CommentPostActivity post = next(c, CommentPostActivity.class);
        shadowOf(post).clickMenuItem(R.id.menu_item_submit); // empty: refused here
        assertEquals(0, server.list("complaints").length());
        ((EditText) post.findViewById(R.id.body_txt)).setText("Спам");
        shadowOf(post).clickMenuItem(R.id.menu_item_submit);
        waitFor(post, () -> server.list("complaints").length() == 1);
        // Row 0 is the comment with id 1, so the stored complaint points at it.
        assertEquals(1, server.list("complaints").getJSONObject(0).getInt("comment_id"));
    }

    @Test
    public void theAuthorDeletesHisCommentOthersCannot() throws Exception {
        // User 3 wrote the comment in row 2 but not the one in row 0, so only row 2 shows its
        // delete button.
        signIn(3);
        CommentsAdActivity c = comments(open(3));
        assertEquals(View.GONE, row(c, 0).findViewById(R.id.deleteComment_btn).getVisibility());
        View own = row(c, 2);
        assertEquals(View.VISIBLE, own.findViewById(R.id.deleteComment_btn).getVisibility());
        own.findViewById(R.id.deleteComment_btn).performClick();
        yes();
        RecyclerView list = c.findViewById(R.id.recycleView);
        // The deleted comment has no replies, so exactly one row disappears (3 to 2) and the
        // backend count falls by one.
        waitFor(c, () -> list.getAdapter().getItemCount() == 2);
        assertEquals(2, server.byId("ads", 3).getInt("comment_count"));
    }

    @Test
    public void ownerRaisesTheAdOncePerDay() throws Exception {
        // User 1 owns ad 3 here. Raising the ad closes the screen and sets doRefresh in the
        // result, so the calling screen can reload.
        signIn(1);
        AdDetailActivity a = open(3);
        a.findViewById(R.id.up_btn).performClick();
        waitFor(a, a::isFinishing);
        assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("doRefresh", false));

        // A second raise on the same day is refused with a toast. Its text is read from the
        // toast's custom view, and the screen stays open.
        AdDetailActivity again = open(3);
        again.findViewById(R.id.up_btn).performClick();
        waitFor(again, () -> ShadowToast.getLatestToast() != null
                && "Объявление уже поднято сегодня".equals(text(ShadowToast.getLatestToast().getView(), R.id.text)));
        assertFalse(again.isFinishing());
    }

    @Test
    public void ownerDeactivatesWithAReason() throws Exception {
        // The owner confirms first; the reason picker appears only as an attached fragment, so the
        // test waits for one.
        signIn(1);
        AdDetailActivity a = open(3);
        a.findViewById(R.id.inactivate_btn).performClick();
        yes();
        waitFor(a, () -> !a.getSupportFragmentManager().getFragments().isEmpty());
        // the reason picker answers through the screen's callback, as its row tap does
        a.bottomSheetItemClicked(new ItemObj("", "", 0, "select_deactivate_reason", false, false, -1), 1, new JSONObject().put("id", 2));
        waitFor(a, a::isFinishing);
        // Status 5 and deactivate_reason 2 are what the backend stored for reason id 2 picked in
        // the sheet.
        assertEquals(5, server.byId("ads", 3).getInt("status"));
        assertEquals(2, server.byId("ads", 3).getInt("deactivate_reason"));
    }

    @Test
    public void ownerActivatesAnInactiveAdThroughItsProduct() throws Exception {
        signIn(1);
        // Opening by "ad_id" alone makes the screen load the ad itself, so the test waits for the
        // owner's button instead of the seller name.
        AdDetailActivity a = launch(AdDetailActivity.class, new Intent(splash(), AdDetailActivity.class).putExtra("ad_id", 29));
        waitFor(a, () -> a.findViewById(R.id.active_btn).getVisibility() == View.VISIBLE);
        a.findViewById(R.id.active_btn).performClick();
        Intent buy = shadowOf(a).getNextStartedActivity();
        assertEquals(BuyProductActivity.class.getName(), buy.getComponent().getClassName());
        // Activating an inactive ad starts the purchase screen with product 24 as JSON, together
        // with the ad's slug.
        assertEquals(24, new JSONObject(buy.getStringExtra("product")).getInt("id"));
        assertEquals("ad-29-prodazha", buy.getStringExtra("ad_slug"));
    }

    @Test
    public void ownerPaysForTheUnpaidAd() throws Exception {
        server.byId("users", 1).put("balance", 150); // only test code gives a balance; product 30 costs 150
        signIn(1);
        AdDetailActivity a = launch(AdDetailActivity.class, new Intent(splash(), AdDetailActivity.class).putExtra("ad_id", 30));
        waitFor(a, () -> a.findViewById(R.id.pay_ad_btn).getVisibility() == View.VISIBLE);
        a.findViewById(R.id.pay_ad_btn).performClick();
        AlertDialog pay = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The pay dialog has its own view with the pay_ad_btn id. Clicking it both dismisses the
        // dialog and starts the purchase.
        pay.findViewById(R.id.pay_ad_btn).performClick();
        assertFalse(pay.isShowing());
        Intent buy = shadowOf(a).getNextStartedActivity();
        assertEquals(BuyProductActivity.class.getName(), buy.getComponent().getClassName());
        assertEquals(30, new JSONObject(buy.getStringExtra("product")).getInt("id"));
        assertEquals("ad-30-prodazha", buy.getStringExtra("ad_slug"));
        assertTrue(buy.getBooleanExtra("doPay", false));
        // For this unpaid ad, doPay is set and date_until is passed as an empty string.
        assertEquals("", buy.getStringExtra("date_until"));
    }

    @Test
    public void ownerDeletesTheAd() throws Exception {
        signIn(1);
        AdDetailActivity a = launch(AdDetailActivity.class, new Intent(splash(), AdDetailActivity.class).putExtra("ad_id", 29));
        waitFor(a, () -> a.findViewById(R.id.delete_btn).getVisibility() == View.VISIBLE);
        a.findViewById(R.id.delete_btn).performClick();
        yes();
        waitFor(a, a::isFinishing);
        // After the owner confirms, the backend no longer holds ad 29.
        assertNull(server.find("ads", "id", 29));
    }

    @Test
    public void othersCannotActOnTheAd() throws Exception {
        signIn(3);
        // User 3 is not the owner of ad 6, so the whole owner panel is hidden.
        AdDetailActivity a = open(6);
        assertEquals(View.GONE, a.findViewById(R.id.edit_layout).getVisibility());
    }

    @Test
    public void blockedAdOffersTheRulesAndTheModerator() throws Exception {
        signIn(1);
        // Status 7 and the reason are set before the screen loads, so it opens in its blocked
        // state and shows the reason in its message.
        server.byId("ads", 9).put("status", 7).put("block_reason", "дубликат");
        AdDetailActivity a = launch(AdDetailActivity.class, new Intent(splash(), AdDetailActivity.class).putExtra("ad_id", 9));
        waitFor(a, () -> a.findViewById(R.id.ad_rules_btn).getVisibility() == View.VISIBLE);
        assertTrue(text(a, R.id.blockMsg_txt).contains("дубликат"));
        a.findViewById(R.id.ad_rules_btn).performClick();
        next(a, TermsActivity.class);

        a.findViewById(R.id.write_moderator_btn).performClick();
        WriteToModeratorActivity w = next(a, WriteToModeratorActivity.class);
        ((EditText) w.findViewById(R.id.body_txt)).setText("Это не дубликат, объект другой.");
        shadowOf(w).clickMenuItem(R.id.menu_item_submit);
        waitFor(w, w::isFinishing);
        assertEquals(1, server.list("moderator_messages").length());
        // Feeding the moderator screen's OK result back makes the detail screen finish with
        // doRefresh set.
        shadowOf(a).receiveResult(w.getIntent(), Activity.RESULT_OK, shadowOf(w).getResultIntent());
        assertTrue(a.isFinishing());
        assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("doRefresh", false));
    }
}
