/*
 * Covers the jobs started from the ad detail screen: the gallery and video slide, the contact
 * sheets and dialing, the chat web page, sharing and copying the link, favourites, complaints,
 * statistics, the seller's paged list and the price history. Most tests open an ad through open(),
 * act on a view or menu item, and then check the intent that was started through the activity's
 * shadow. They also check counters or lists in the backend `server`, or the request lines it keeps
 * in its log. sheet() returns a bottom sheet fragment of a given class, and yes() confirms the
 * newest alert dialog and idles the main looper.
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
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RadioGroup;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import com.daimajia.slider.library.SliderLayout;
import com.selbevia.housekg.AppTestBase;
import com.selbevia.housekg.R;
import com.selbevia.housekg.ads.AdDetailActivity;
import com.selbevia.housekg.ads.AdStatsActivity;
import com.selbevia.housekg.ads.AdsSellerActivity;
import com.selbevia.housekg.chat.ChatActivity;
import com.selbevia.housekg.common.SharedData;
import com.selbevia.housekg.complain.ComplainAdActivity;
import com.selbevia.housekg.complain.ComplainUserActivity;
import com.selbevia.housekg.helpers.FullScreenView;
import com.selbevia.housekg.helpers.bottomsheet.BottomSheetContactFragment;
import com.selbevia.housekg.helpers.bottomsheet.BottomSheetCustomFragment;
import com.selbevia.housekg.helpers.youtube.YoutubePlayerActivity;
import com.selbevia.housekg.houseplus.PriceHistory;
import com.selbevia.housekg.login.LoginActivity;
import com.selbevia.housekg.pages.BuyProductActivity;
import com.selbevia.housekg.pages.TermsActivity;
import com.selbevia.housekg.pages.WriteToModeratorActivity;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import standin.BackendServer;

/** The jobs that start on the ad detail screen. */
public class DetailJobsTest extends AppTestBase {

    /**
     * The ad must exist in the backend. The screen counts as loaded once the seller name shows.
     */
    private AdDetailActivity open(int adId) throws Exception {
        Activity splash = splash();
        AdDetailActivity a = launch(AdDetailActivity.class, feedIntent(splash, server.byId("ads", adId)));
        waitFor(a, () -> text(a, R.id.username_txt).length() > 0);
        return a;
    }

    private static boolean logged(AppTestBase t, BackendServer s, String line) {
        // Iterates over a copy of the backend log, so lines appended while the scan runs cannot
        // disturb the loop. The match is by prefix.
        for (String l : new java.util.ArrayList<>(s.log)) if (l.startsWith(line)) return true;
        return false;
    }

    /**
     * Waits only until some fragment is attached, then returns the first one of the requested
     * class. If a different fragment is attached at that moment, it throws at once rather than
     * waiting longer.
     */
    private static <T extends Fragment> T sheet(AdDetailActivity a, Class<T> type) {
        waitFor(a, () -> !a.getSupportFragmentManager().getFragments().isEmpty());
        for (Fragment f : a.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return type.cast(f);
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static void yes() {
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void slideTapOpensTheFullScreenGallery() throws Exception {
        AdDetailActivity a = open(2);
        // A tap on the first slide starts the gallery with position "0" as a string, and with the
        // calling screen's class name.
        a.onSliderClick(null);
        // peek leaves the intent queued, so next() can still launch the gallery from it.
        Intent started = shadowOf(a).peekNextStartedActivity();
        assertEquals("0", started.getStringExtra("position"));
        assertEquals("AdDetailActivity", started.getStringExtra("class"));
        FullScreenView gallery = next(a, FullScreenView.class);
        assertEquals(a.getTitle().toString(), gallery.getTitle().toString());
        assertEquals(0, ((SliderLayout) gallery.findViewById(R.id.image_slider)).getCurrentPosition());
        gallery.findViewById(R.id.closeBtn).performClick();
        assertTrue(gallery.isFinishing());
    }

    @Test
    public void contactButtonOpensTheSheetDialsAndLogsTheCall() throws Exception {
        // With a single phone, the contact sheet opens directly without a phone list.
        AdDetailActivity a = open(2); // one phone
        a.findViewById(R.id.contact_btn).performClick();
        BottomSheetContactFragment sheet = sheet(a, BottomSheetContactFragment.class);
        assertEquals("+" + server.byId("ads", 2).getJSONArray("phones").getString(0), text(sheet.getView(), R.id.title_txt));
        sheet.getView().findViewById(R.id.call_action_lt).performClick();
        Intent dial = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel", dial.getData().getScheme());
        // The dialed number is "+" followed by the stored digits, carried in a tel: URI with
        // ACTION_DIAL.
        assertEquals("+" + server.byId("ads", 2).getJSONArray("phones").getString(0), dial.getData().getSchemeSpecificPart());
        // Placing the call also increments the ad's "calls" counter in the backend, from 0 to 1.
        waitFor(a, () -> server.byId("ads", 2).optInt("calls") == 1);
    }

    @Test
    public void severalPhonesAreOfferedFirst() throws Exception {
        // With two phones, a list sheet of two rows comes first, and tapping row 1 opens the
        // contact sheet for the second phone.
        AdDetailActivity a = open(1); // two phones
        a.findViewById(R.id.contact_btn).performClick();
        RecyclerView rows = sheet(a, BottomSheetCustomFragment.class).getView().findViewById(R.id.recycleView);
        waitFor(a, () -> rows.getChildCount() == 2);
        rows.getChildAt(1).performClick();
        // The list sheet is still attached at this point, so sheet() alone would not wait; the
        // test waits until the contact sheet exists and has its view.
        waitFor(a, () -> a.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof BottomSheetContactFragment && f.getView() != null));
        sheet(a, BottomSheetContactFragment.class).getView().findViewById(R.id.call_action_lt).performClick();
        assertEquals("+" + server.byId("ads", 1).getJSONArray("phones").getString(1), shadowOf(a).getNextStartedActivity().getData().getSchemeSpecificPart());
    }

    @Test
    public void writeOpensTheChatWithTheTokenAndLogsTheMessage() throws Exception {
        signIn(3);
        // User 3 writes about ad 3, which user 1 owns.
        AdDetailActivity a = open(3);
        a.findViewById(R.id.write_btn).performClick();
        ChatActivity chat = next(a, ChatActivity.class);
        WebView web = chat.findViewById(R.id.webView);
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("/messages/?app_view=1"));
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("&ad_slug=ad-3-prodazha"));
        // The chat page is loaded with the saved token as a Bearer Authorization header, and the
        // ad's "messages" counter reaches 1.
        assertEquals("Bearer " + SharedData.token, shadowOf(web).getLastAdditionalHttpHeaders().get("Authorization"));
        waitFor(a, () -> server.byId("ads", 3).optInt("messages") == 1);

        // a cancelled pick with no file chooser waiting changes nothing
        shadowOf(chat).callOnActivityResult(1, Activity.RESULT_CANCELED, null);
        ChatActivity.ChatInterface page = (ChatActivity.ChatInterface) shadowOf(web).getJavascriptInterface("ChatInterface");
        // chatEnter tells the screen that the page is inside a single chat. Back then runs the
        // page's own back script instead of closing the screen.
        page.chatEnter();
        chat.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        chat.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("window.backToUsersF.call();", shadowOf(web).getLastEvaluatedJavascript());
        assertFalse(chat.isFinishing());
        // in a chat, back returns to the user list; back on the user list closes the screen
        page.chatExit();
        chat.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(chat.isFinishing());
        // a mail link with no mail app on the phone is taken and opens nothing
        shadowOf(chat.getApplication()).checkActivities(true);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mailto:info@example.com"));
    }

    @Test
    public void contactSheetsShownWhenThePageIsRecreatedAreClosed() throws Exception {
        // Built through a controller so the same screen can be recreated. The phone list sheet is
        // open before the first recreate.
        ActivityController<AdDetailActivity> c = Robolectric.buildActivity(AdDetailActivity.class, feedIntent(splash(), server.byId("ads", 1))).setup();
        waitFor(c.get(), () -> text(c.get(), R.id.username_txt).length() > 0);
        c.get().findViewById(R.id.contact_btn).performClick();
        RecyclerView rows = sheet(c.get(), BottomSheetCustomFragment.class).getView().findViewById(R.id.recycleView);
        waitFor(c.get(), () -> rows.getChildCount() == 2);
        c.recreate();
        waitFor(c.get(), () -> text(c.get(), R.id.username_txt).length() > 0);
        // After recreation no fragment is left: shown sheets are closed, not restored.
        assertTrue(c.get().getSupportFragmentManager().getFragments().isEmpty());
        // the recreated page offers the phones again, and the contact sheet of one closes the same way
        c.get().findViewById(R.id.contact_btn).performClick();
        RecyclerView again = sheet(c.get(), BottomSheetCustomFragment.class).getView().findViewById(R.id.recycleView);
        waitFor(c.get(), () -> again.getChildCount() == 2);
        again.getChildAt(1).performClick();
        waitFor(c.get(), () -> c.get().getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof BottomSheetContactFragment && f.getView() != null));
        c.recreate();
        waitFor(c.get(), () -> text(c.get(), R.id.username_txt).length() > 0);
        assertTrue(c.get().getSupportFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void shareAndCopyTheLink() throws Exception {
        AdDetailActivity a = open(2);
        shadowOf(a).clickMenuItem(R.id.menu_item_share);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        // Sharing starts a chooser whose wrapped send intent carries the ad link built from its
        // slug.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://www.realty-listings.example/details/ad-2-prodazha", send.getStringExtra(Intent.EXTRA_TEXT));
        a.findViewById(R.id.copyLink_btn).performClick();
        // The copy button puts the same link into the clipboard as its first clip item.
        ClipboardManager clip = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://www.realty-listings.example/details/ad-2-prodazha", clip.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void favouriteAndUnfavourite() throws Exception {
        signIn(3);
        AdDetailActivity a = open(2);
        // The flag is cleared before each toggle so that the wait sees the value set by this
        // toggle, not by an earlier one.
        SharedData.refreshFavoritesCabinet = false;
        shadowOf(a).clickMenuItem(R.id.menu_item_favorite);
        waitFor(a, () -> SharedData.refreshFavoritesCabinet);
        assertEquals(1, server.list("favourites").length());
        SharedData.refreshFavoritesCabinet = false;
        shadowOf(a).clickMenuItem(R.id.menu_item_favorite);
        waitFor(a, () -> SharedData.refreshFavoritesCabinet);
        // The second toggle removes the favourite again, going from 1 to 0 stored favourites.
        assertEquals(0, server.list("favourites").length());
        a.onBackPressed();
        // Back sets is_favorite to 0 in the result, matching the final state after the two
        // toggles.
        assertEquals(0, shadowOf(a).getResultIntent().getIntExtra("is_favorite", -1));
    }

    @Test
    public void favouriteWhenLoggedOutOpensTheLogin() throws Exception {
        // No one is signed in, so favouriting starts the login screen and stores nothing.
        AdDetailActivity a = open(2);
        shadowOf(a).clickMenuItem(R.id.menu_item_favorite);
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, server.list("favourites").length());
    }

    @Test
    public void complainAboutTheAd() throws Exception {
        AdDetailActivity a = open(2);
        a.findViewById(R.id.complain_btn).performClick();
        ComplainAdActivity c = next(a, ComplainAdActivity.class);
        // The form checks locally that a reason is chosen, so nothing reaches the backend yet.
        shadowOf(c).clickMenuItem(R.id.menu_item_submit); // nothing chosen: refused here
        assertEquals(0, server.list("complaints").length());
        String uiReason = c.getString(R.string.complaint_reason_3);
        ((RadioGroup) c.findViewById(R.id.radioGroup)).check(3);
        shadowOf(c).clickMenuItem(R.id.menu_item_submit);
        waitFor(c, () -> server.list("complaints").length() == 1);
        JSONObject complaint = server.list("complaints").getJSONObject(0);
        assertEquals(2, complaint.getInt("ad_id"));
        // The stored complaint keeps ad id 2, source "1", and the reason text in Russian.
        assertEquals("1", complaint.getString("source"));
        assertEquals("Неверный адрес", complaint.getString("complaint"));
        // the reason is read in Russian without changing the screen's language
        assertEquals(uiReason, c.getString(R.string.complaint_reason_3));
    }

    @Test
    public void statisticsPageOfTheOwnersAd() throws Exception {
        signIn(1);
        AdDetailActivity a = open(3);
        // The owner sees the edit panel, and through it the statistics button.
        assertEquals(View.VISIBLE, a.findViewById(R.id.edit_layout).getVisibility());
        a.findViewById(R.id.stats_btn).performClick();
        AdStatsActivity stats = next(a, AdStatsActivity.class);
        // The statistics page is the ad's details page loaded with app_view_stat=1.
        assertTrue(shadowOf((WebView) stats.findViewById(R.id.webView)).getLastLoadedUrl().endsWith("/details/ad-3-prodazha?app_view_stat=1"));
    }

    @Test
    public void videoSlidePlaysTheVideo() throws Exception {
        // A video URL with a thumbnail adds a slide after the first photo, which is why position 1
        // is the video.
        server.byId("ads", 2).put("video_url", "https://www.youtube.com/watch?v=abcDEF12345").put("video_thumbnail", "/images/placeholder.png");
        AdDetailActivity a = open(2);
        ((SliderLayout) a.findViewById(R.id.image_slider)).setCurrentPosition(1, false);
        waitFor(a, () -> text(a, R.id.current_img_slide_txt).startsWith("2/"));
        a.onSliderClick(null);
        YoutubePlayerActivity player = next(a, YoutubePlayerActivity.class);
        // The player receives only the id taken from the URL's v parameter.
        assertEquals("abcDEF12345", player.getIntent().getStringExtra("video_id"));
    }

    @Test
    public void sellersAdsAndComplaintAboutTheSeller() throws Exception {
        AdDetailActivity a = open(2);
        a.findViewById(R.id.userinfo_layout).performClick();
        AdsSellerActivity seller = next(a, AdsSellerActivity.class);
        RecyclerView list = seller.findViewById(R.id.recycle_view);
        // Ad 2 belongs to user 3, so the seller list should hold every ad of user 3 with status 1.
        int own = 0;
        for (int i = 0; i < server.list("ads").length(); i++) {
            JSONObject ad = server.list("ads").getJSONObject(i);
            if (ad.getInt("user_id") == 3 && ad.getInt("status") == 1) own++;
        }
        // Copied into a final local so the lambda below can read it.
        int expected = own;
        waitFor(seller, () -> list.getAdapter().getItemCount() == expected);
        shadowOf(seller).clickMenuItem(R.id.menu_item_complain);
        ComplainUserActivity complain = next(seller, ComplainUserActivity.class);
        ((EditText) complain.findViewById(R.id.complaint_txt)).setText("Продаёт чужие квартиры");
        shadowOf(complain).clickMenuItem(R.id.menu_item_submit);
        waitFor(complain, () -> server.list("complaints").length() == 1);
        // The complaint about the seller is stored with the seller's hash.
        assertEquals(server.byId("users", 3).getString("hash"), server.list("complaints").getJSONObject(0).getString("user_hash"));
    }

    @Test
    public void aSellersPageThatTheServerRefusedIsAskedForAgain() throws Exception {
        // Twelve copies of ad 2 give the seller more ads than the 20 rows of the first page, so
        // scrolling needs a second page.
        for (int i = 0; i < 12; i++) server.insert("ads", new JSONObject(server.byId("ads", 2).toString()));
        AdDetailActivity a = open(2);
        a.findViewById(R.id.userinfo_layout).performClick();
        AdsSellerActivity seller = next(a, AdsSellerActivity.class);
        RecyclerView list = seller.findViewById(R.id.recycle_view);
        waitFor(seller, () -> list.getAdapter().getItemCount() == 20);
        // the seller's page is not found for the moment: the second page is refused, and the next scroll asks for it again
        String info = "GET /user/" + server.byId("users", 3).getString("hash") + "/info?filter=&offset=";
        server.byId("users", 3).put("hash", "moved");
        java.util.List<String> pages = new java.util.ArrayList<>();
        waitFor(seller, () -> {
            // Scrolling up and then far down triggers a load again on each try of the wait.
            list.scrollBy(0, -100);
            list.scrollBy(0, 5000);
            pages.clear();
            for (String l : new java.util.ArrayList<>(server.log)) if (l.startsWith(info)) pages.add(l);
            // Three matching requests: the first page, a second page that was refused, and a
            // retry.
            return pages.size() == 3;
        });
        assertTrue(pages.get(1), pages.get(1).startsWith(info + "20&"));
        // The retry asks for offset 20 again, so a refused page does not move the offset forward.
        assertTrue(pages.get(2), pages.get(2).startsWith(info + "20&"));
    }

    @Test
    public void complaintTheServerRefusesShowsTheError() throws Exception {
        // The splash runs first so the app is set up before the complaint screen opens on its own.
        AdDetailTest.splash();
        ComplainUserActivity complain = launch(ComplainUserActivity.class, new Intent().putExtra("user_hash", "nobody"));
        ((EditText) complain.findViewById(R.id.complaint_txt)).setText("Продаёт чужие квартиры");
        shadowOf(complain).clickMenuItem(R.id.menu_item_submit);
        waitFor(complain, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The backend refuses the unknown hash "nobody", and the screen shows error_complain in an
        // alert dialog.
        assertEquals(complain.getString(R.string.error_complain), shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void priceHistoryListsTheStoredChanges() throws Exception {
        signIn(1);
        splash();
        PriceHistory history = launch(PriceHistory.class, new Intent().putExtra("ad_slug", "ad-3-prodazha"));
        RecyclerView list = history.findViewById(R.id.recycleView);
        // The price history for ad 3's slug lists its three stored price changes.
        waitFor(history, () -> list.getAdapter().getItemCount() == 3);
    }
}
