/*
 * Tests of the reviews list and the review form, run against the local server's reviews table and
 * its dealer answer. The list screen starts from an intent carrying a JSON string, as the company
 * page or a push does, and each form it opens (write, edit, reply) is started with an intent the
 * test keeps. When the form finishes, the test hands that intent back with RESULT_OK so the list
 * reloads. The company's rating and review count are read back from the server after each change,
 * so list and server are checked against each other.
 */
package com.selbevia.housekg.balance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import androidx.recyclerview.widget.RecyclerView;
import com.selbevia.housekg.R;
import com.selbevia.housekg.common.SharedData;
import com.selbevia.housekg.reviews.ReviewsActivity;
import com.selbevia.housekg.reviews.ReviewsAddActivity;
import java.util.Date;
import java.util.Locale;
import org.json.JSONObject;
import org.junit.Test;
import org.ocpsoft.prettytime.PrettyTime;
import org.robolectric.RuntimeEnvironment;

/** Reviews of a company (type 1; company 1 is user 2's) and of a building (type 3). */
public class ReviewsTest extends BalanceTestSupport {

    @Test
    public void userWritesEditsAndDeletesHisReviewOfACompany() throws Exception {
        startApp();
        signIn(1);
        ReviewsActivity reviews = openReviews(1, 1);
        RecyclerView list = reviews.findViewById(R.id.recycleView);
        // User 1 has not reviewed company 1 yet, so the list is empty and the write action is
        // offered.
        assertEquals(0, list.getAdapter().getItemCount());
        assertTrue(reviews.toolbar.getMenu().findItem(R.id.menu_item_review).isVisible());

        // write
        shadowOf(reviews).clickMenuItem(R.id.menu_item_review);
        // The intent is peeked rather than taken, so it can be handed back with the result below.
        Intent addIntent = shadowOf(reviews).peekNextStartedActivity();
        ReviewsAddActivity add = next(reviews, ReviewsAddActivity.class);
        // The form first asks the server for this user's review with limit 0; the test fills the
        // form only after that request has gone out.
        waitFor(add, () -> requested("GET /reviews/1/1?limit=0"));
        ((RatingBar) add.findViewById(R.id.rating_select_small)).setRating(4);
        ((EditText) add.findViewById(R.id.review_txt)).setText("Быстро нашли квартиру, спасибо");
        shadowOf(add).clickMenuItem(R.id.menu_item_submit);
        waitFor(add, add::isFinishing);
        assertEquals(add.getString(R.string.review_sent), toastText());
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        // One review of 4 stars gives the company a rating of 4 and a count of 1.
        assertEquals("4 1", companyRating());

        // the list shows the summary and the own review; no second review is offered
        shadowOf(reviews).receiveResult(addIntent, Activity.RESULT_OK, null);
        // After the reload the list has two rows: the summary at 0 and the review at 1.
        waitFor(reviews, () -> list.getAdapter().getItemCount() == 2);
        assertEquals("4", text(row(reviews, list, 0), R.id.rating_score));
        View own = row(reviews, list, 1);
        assertEquals("Быстро нашли квартиру, спасибо", text(own, R.id.review_txt));
        // the stand-in's times are in the app's UTC+6: the review shows as made a moment ago
        assertEquals(new PrettyTime(new Locale(SharedData.language)).format(new Date(System.currentTimeMillis() - 1000)), text(own, R.id.created_txt));
        // The warning view stays hidden on this review.
        assertEquals(View.GONE, own.findViewById(R.id.review_alert).getVisibility());
        // The write action hides once the list finds the user's own review, so a user gets only
        // one review per company.
        waitFor(reviews, () -> !reviews.toolbar.getMenu().findItem(R.id.menu_item_review).isVisible());

        // edit
        own.findViewById(R.id.review_edit).performClick();
        Intent editIntent = shadowOf(reviews).peekNextStartedActivity();
        ReviewsAddActivity edit = next(reviews, ReviewsAddActivity.class);
        EditText body = edit.findViewById(R.id.review_txt);
        // The edit form loads the review from the server, so the test waits for its text before
        // changing it.
        waitFor(edit, () -> body.getText().toString().equals("Быстро нашли квартиру, спасибо"));
        assertEquals(4f, ((RatingBar) edit.findViewById(R.id.rating_select_small)).getRating(), 0);
        body.setText("Быстро нашли квартиру, но долго оформляли");
        ((RatingBar) edit.findViewById(R.id.rating_select_small)).setRating(3);
        shadowOf(edit).clickMenuItem(R.id.menu_item_submit);
        waitFor(edit, edit::isFinishing);
        assertEquals(edit.getString(R.string.review_edited), toastText());
        // Without this hand-back the list would not reload and would keep the old text.
        shadowOf(reviews).receiveResult(editIntent, Activity.RESULT_OK, null);
        waitFor(reviews, () -> list.getAdapter().getItemCount() == 2
                && text(row(reviews, list, 1), R.id.review_txt).equals("Быстро нашли квартиру, но долго оформляли"));
        // The summary row follows the single review from 4 to 3.
        assertEquals("3", text(row(reviews, list, 0), R.id.rating_score));
        assertEquals("3 1", companyRating());

        // delete
        row(reviews, list, 1).findViewById(R.id.review_delete).performClick();
        // Delete first asks for confirmation; nothing is removed until the positive button is
        // pressed.
        AlertDialog confirm = lastDialog();
        assertEquals(reviews.getString(R.string.are_you_sure_delete_review), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(reviews, () -> list.getAdapter().getItemCount() == 0);
        assertEquals(reviews.getString(R.string.review_deleted), toastText());
        // With no reviews left the rating is null, so the helper's concatenation gives the text
        // null.
        assertEquals("null 0", companyRating());
    }

    @Test
    public void ownerOfTheCompanyRepliesToAReview() throws Exception {
        // Two moderated reviews of company 1 by users 1 and 3, rated 5 and 3; the rated-5 one has
        // the later creation time.
        storedReview(1, 5, "Отличное агентство", "2026-02-01 10:00:00");
        storedReview(3, 3, "Нормально", "2026-01-01 10:00:00");
        startApp();
        signIn(2);
        ReviewsActivity reviews = openReviews(1, 1);
        RecyclerView list = reviews.findViewById(R.id.recycleView);
        // Three rows: the summary and the two reviews.
        waitFor(reviews, () -> list.getAdapter().getItemCount() == 3);
        // The average of 5 and 3 is 4.
        assertEquals("4", text(row(reviews, list, 0), R.id.rating_score));
        // User 2 owns company 1, so the write action stays hidden for him.
        assertFalse(reviews.toolbar.getMenu().findItem(R.id.menu_item_review).isVisible());

        View first = row(reviews, list, 1);
        assertEquals("Отличное агентство", text(first, R.id.review_txt));
        first.findViewById(R.id.review_reply).performClick();
        Intent replyIntent = shadowOf(reviews).peekNextStartedActivity();
        ReviewsAddActivity reply = next(reviews, ReviewsAddActivity.class);
        // A reply form has no rating part.
        assertEquals(View.GONE, reply.findViewById(R.id.rating_lt).getVisibility());

        shadowOf(reply).clickMenuItem(R.id.menu_item_submit);
        // An empty reply is refused with a dialog and nothing is sent.
        assertEquals(reply.getString(R.string.reply_cannot_be_empty), dialogMessage());
        lastDialog().dismiss();
        ((EditText) reply.findViewById(R.id.review_txt)).setText("Спасибо за отзыв!");
        shadowOf(reply).clickMenuItem(R.id.menu_item_submit);
        waitFor(reply, reply::isFinishing);
        assertEquals(reply.getString(R.string.review_reply_sent), toastText());

        shadowOf(reviews).receiveResult(replyIntent, Activity.RESULT_OK, null);
        // The reply is drawn as one child view inside the review's reply holder once the list has
        // reloaded.
        waitFor(reviews, () -> ((LinearLayout) row(reviews, list, 1).findViewById(R.id.reply_holder)).getChildCount() == 1);
        View answered = row(reviews, list, 1);
        assertEquals("Спасибо за отзыв!", text(((LinearLayout) answered.findViewById(R.id.reply_holder)).getChildAt(0), R.id.review_txt));
        assertEquals("Агентство «Асман Үй»", text(((LinearLayout) answered.findViewById(R.id.reply_holder)).getChildAt(0), R.id.username_txt));
        // A review that already has a reply no longer offers the reply button.
        assertEquals(View.GONE, answered.findViewById(R.id.review_reply).getVisibility());
    }

    @Test
    public void reviewOfABuildingNeedsARatingAndALongEnoughText() throws Exception {
        startApp();
        signIn(1);
        // as the building page's "add_review" action opens it
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReviewsAddActivity.class)
                .putExtra("entity_id", 5).putExtra("entity_type_id", 3);
        ReviewsAddActivity add = launch(ReviewsAddActivity.class, intent);
        EditText body = add.findViewById(R.id.review_txt);
        RatingBar rating = add.findViewById(R.id.rating_select_small);

        // Text but no rating: the rating message comes first.
        body.setText("Хороший дом у парка");
        shadowOf(add).clickMenuItem(R.id.menu_item_submit);
        assertEquals(add.getString(R.string.rating_select_small), dialogMessage());
        lastDialog().dismiss();

        rating.setRating(5);
        // With a rating set, the one-word text is refused for its length, while the four-word text
        // below passes.
        body.setText("Хорошо");
        shadowOf(add).clickMenuItem(R.id.menu_item_submit);
        assertEquals(add.getString(R.string.write_your_review_limit), dialogMessage());
        lastDialog().dismiss();
        // Neither refused attempt reached the server.
        assertFalse(requested("POST /reviews"));

        body.setText("Хороший дом у парка");
        shadowOf(add).clickMenuItem(R.id.menu_item_submit);
        waitFor(add, add::isFinishing);
        // The stored row uses entity for the type id the form was given.
        JSONObject stored = server.find("reviews", "user_id", 1);
        assertEquals(3, stored.getInt("entity"));
        assertEquals(5, stored.getInt("entity_id"));
        assertEquals(5, stored.getInt("rating"));
    }

    // ---- helpers ----

    /** The reviews list as a company page or the "review" push opens it. */
    private ReviewsActivity openReviews(int entityId, int entityTypeId) throws Exception {
        // The list screen reads its target from a JSON string under the extra data, not from
        // separate extras.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReviewsActivity.class)
                .putExtra("data", new JSONObject().put("entity_id", entityId).put("entity_type_id", entityTypeId).toString());
        ReviewsActivity reviews = launch(ReviewsActivity.class, intent);
        // The first page is 20 reviews from offset 0; after seeing the request, settle gives the
        // answer time to be shown.
        waitFor(reviews, () -> requested("GET /reviews/" + entityTypeId + "/" + entityId + "?limit=20&offset=0"));
        settle(reviews);
        return reviews;
    }

    /** Company 1's rating and review count, as its page and its row of the companies list get them. */
    private String companyRating() throws Exception {
        // The server's dealer answer for company 1, as the app would fetch it.
        JSONObject company = served("/dealer/1");
        // Values are joined with a space, so a missing rating appears as null.
        return company.get("rating") + " " + company.get("review_count");
    }

    private void storedReview(int userId, int rating, String body, String createdAt) throws Exception {
        // Stored as moderated with an empty reply, which these tests rely on to list the review
        // and offer the reply button.
        server.insert("reviews", new JSONObject().put("entity", 1).put("entity_id", 1).put("user_id", userId)
                .put("rating", rating).put("body", body).put("created_at", createdAt).put("moderated", 1).put("reply", ""));
    }
}
