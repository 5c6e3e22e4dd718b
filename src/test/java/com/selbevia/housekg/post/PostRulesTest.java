/*
 * Tests the post-ad form's rules through its views. Each test signs in as user 1 and reaches a
 * sale-flat form through the main screen's wizard, then uses PostAdTest's helpers to fill rows,
 * pick a map point, answer started screens and submit. Assertions read the form's items and
 * postParams, the latest toast, and the test server's request log and stored ads. fillFlat and
 * pickMapPoint must run before a submit that is expected to get through.
 */
package com.selbevia.housekg.post;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import com.selbevia.housekg.AppTestBase;
import com.selbevia.housekg.R;
import com.selbevia.housekg.ads.AdsListActivity;
import com.selbevia.housekg.ads.PostAdActivity;
import com.selbevia.housekg.userprofile.UserAddPhoneEmailActivity;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The rules of the post-ad form: required rows, floors, phones, price per m², the YouTube check, the free-ad limit. */
public class PostRulesTest extends AppTestBase {

    /**
     * Signs in and grants media permissions before the app starts, then runs the wizard with type
     * 1 and category 1, the first entries of PostAdTest.TYPES and CATEGORIES.
     */
    PostAdActivity openForm() throws Exception {
        signIn(1);
        PostAdTest.grantMedia();
        PostAdActivity form = PostAdTest.wizard(startApp(), 1, 1);
        return form;
    }

    /**
     * Only clicks the post button and does not wait for a started screen, so it also serves the
     * cases where validation stops the submit.
     */
    static void tapSubmit(PostAdActivity form) {
        PostAdTest.row(form, "postad").findViewById(R.id.postad_btn).performClick();
    }

    @Test
    public void requiredRowsAndFloorsStopTheSubmit() throws Exception {
        PostAdActivity form = openForm();
        tapSubmit(form);
        // the first required row left empty (rooms) is marked and named; nothing is sent
        assertEquals("error", form.items.get("rooms").valStatus);
        assertTrue(toastText().contains(form.getString(R.string.rooms)));

        // fillFlat sets floor 3 of 9; picking floor 5 of 3 afterwards leaves every required row
        // filled, so only the floors check can fail.
        PostAdTest.fillFlat(form);
        PostAdTest.pickMapPoint(form, 42.87, 74.6);
        PostAdTest.pick(form, "floor", "5");
        PostAdTest.pick(form, "floors", "3");
        tapSubmit(form);
        assertEquals("error", form.items.get("floors").valStatus);
        assertEquals(form.getString(R.string.check_entered_floors), toastText());
        // The log holds whole request lines, so this checks that no exact "POST /ads" line was
        // recorded.
        assertFalse(server.log.contains("POST /ads"));
    }

    @Test
    public void addedPhonesAndAPricePerSquareMetreAreSent() throws Exception {
        PostAdActivity form = openForm();
        PostAdTest.fillFlat(form);
        PostAdTest.pickMapPoint(form, 42.87, 74.6);
        // two more phones from the add-phone screen: each gets its own row
        for (String phone : new String[]{"+996555111111", "+996555222222"}) {
            PostAdTest.row(form, "addphone").findViewById(R.id.button_btn).performClick();
            ShadowActivity.IntentForResult add = PostAdTest.started(form);
            assertEquals(UserAddPhoneEmailActivity.class.getName(), add.intent.getComponent().getClassName());
            // Answers the add-phone screen with RESULT_OK and the new number, as that screen would
            // on success.
            shadowOf(form).receiveResult(add.intent, Activity.RESULT_OK, new Intent().putExtra("phone", phone));
        }
        assertTrue(form.items.containsKey("phone_1") && form.items.containsKey("phone_2"));
        // "per m²": 1200 per m² of 50 m² is a total of 60000
        PostAdTest.pick(form, "price_type", form.getString(R.string.price_type_m2));
        PostAdTest.type(form, "price", "1200");

        PostAdTest.submit(form);
        JSONObject ad = PostAdTest.lastAd(this, server);
        // The account's own phone comes first, then the added ones in the order they were added,
        // all sent without the leading plus.
        assertEquals(new JSONArray("[\"996700000001\",\"996555111111\",\"996555222222\"]").toString(), ad.getJSONArray("phones").toString());
        assertEquals(60000, ad.getJSONArray("prices").getJSONObject(1).getInt("price"));
        // Choosing the per-m² price type is sent as price_type 1.
        assertEquals(1, ad.getInt("price_type"));
    }

    @Test
    public void youtubeLinkIsCheckedByTheServer() throws Exception {
        PostAdActivity form = openForm();
        View row = PostAdTest.row(form, "video_url");
        PostAdTest.type(form, "video_url", "https://www.youtube.com/watch?v=abcDEF12345");
        // The check goes through the server, so the thumbnail only shows after its answer arrives.
        waitFor(form, () -> row.findViewById(R.id.youtube_thumbnail).getVisibility() == View.VISIBLE);
        assertTrue(server.log.contains("POST /public/validate/youtube"));
        // An accepted link locks the field; the clear button is the way to change it.
        assertFalse(row.findViewById(R.id.title_txt).isEnabled());
        assertEquals("https://www.youtube.com/watch?v=abcDEF12345", form.postParams.getString("video_url"));

        // cleared, then a youtube-looking link the server refuses: no thumbnail, the field stays editable
        row.findViewById(R.id.clear_btn).performClick();
        // Counts earlier checks first, so the wait below can tell that a new check was made for
        // the refused link.
        int checks = count("POST /public/validate/youtube");
        PostAdTest.type(form, "video_url", "https://youtu.be/x");
        waitFor(form, () -> count("POST /public/validate/youtube") > checks);
        waitFor(form, () -> row.findViewById(R.id.title_txt).isEnabled());
        assertEquals(View.GONE, row.findViewById(R.id.youtube_thumbnail).getVisibility());
    }

    /** The app's toasts carry their text in the toast_layout view. */
    static String toastText() {
        return ((android.widget.TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
    }

    /**
     * Counts exact matches over a copy of the log, so a request logged during the loop does not
     * change the list being iterated.
     */
    int count(String line) {
        int n = 0;
        for (String l : new java.util.ArrayList<>(server.log)) if (l.equals(line)) n++;
        return n;
    }

    @Test
    public void anAdOverTheFreeLimitWaitsForPaymentOnTheMainScreen() throws Exception {
        server.byId("ads", 30).put("status", 1); // user 1 now has 3 active sale flats: the free limit
        PostAdActivity form = openForm();
        PostAdTest.fillFlat(form);
        PostAdTest.pickMapPoint(form, 42.87, 74.6);
        PostAdTest.submit(form);
        JSONObject ad = PostAdTest.lastAd(this, server);
        // Over the limit the ad is stored with status 4 instead of the status 1 seen for a free
        // post.
        assertEquals(4, ad.getInt("status"));
        Intent main = shadowOf(form).getNextStartedActivity();
        assertEquals(AdsListActivity.class.getName(), main.getComponent().getClassName());
        // The main screen gets the unpaid ad as a JSON string whose ad_slug names the stored ad,
        // and the form finishes.
        assertEquals(ad.getString("slug"), new JSONObject(main.getStringExtra("unpaid_ad_data")).getString("ad_slug"));
        assertTrue(form.isFinishing());
    }
}
