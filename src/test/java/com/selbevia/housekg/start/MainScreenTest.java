/*
 * Drives the app's main feed screen from a cold start and checks what each control opens or
 * requests: paging and refresh, sorting, home tiles, region filter, drawer, bottom navigation,
 * language switch and the unread badge. Every test starts with startApp() and waits for the first
 * page through feed(), then checks its effects on three sides: intents popped from the activity's
 * shadow, lines in the test server's request log, and saved preferences. The shared server and
 * prefs come from AppTestBase.
 */
package com.selbevia.housekg.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.selbevia.housekg.AppTestBase;
import com.selbevia.housekg.MainActivity;
import com.selbevia.housekg.R;
import com.selbevia.housekg.ads.AdsListActivity;
import com.selbevia.housekg.ads.AdsListFragment;
import com.selbevia.housekg.ads.UrgentAdsActivity;
import com.selbevia.housekg.helpers.bottomsheet.BottomSheetCustomFragment;
import com.selbevia.housekg.models.YandexAdSlot;
import com.selbevia.housekg.common.SharedData;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The main screen's jobs, each from the app's start. */
public class MainScreenTest extends AppTestBase {

    /**
     * Waits until the adapter holds more than 20 items and at least two rows are laid out, so the
     * first page is bound before any test touches it; StartJobsTest calls it too.
     */
    static RecyclerView feed(AdsListActivity a) {
        RecyclerView list = a.adsListFragment.getView().findViewById(R.id.recycle_view);
        waitFor(a, () -> list.getAdapter().getItemCount() > 20 && list.getChildCount() > 1);
        return list;
    }

    /**
     * Counts request-log lines that contain the given substring, holding the log's lock while
     * streaming it as every read of the log here does.
     */
    private long requests(String part) {
        synchronized (server.log) {
            return server.log.stream().filter(l -> l.contains(part)).count();
        }
    }

    /**
     * Pops the next started activity: null when nothing was started, the action for an implicit
     * intent, else the short class name, which for a class inside the package starts with a dot.
     */
    private static String startedClass(android.app.Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        return i == null ? null : i.getComponent() == null ? i.getAction() : i.getComponent().getShortClassName();
    }

    @Test
    public void feedLoadsPagesRefreshesAndOpensAnAd() throws Exception {
        AdsListActivity a = startApp();
        RecyclerView list = feed(a);
        // page 1: the tiles, 20 ads and the Yandex slot before the 5th ad, which the ad stand-in never fills
        assertEquals(22, list.getAdapter().getItemCount());
        assertEquals(-2, list.getAdapter().getItemViewType(0));
        assertEquals(-6, list.getAdapter().getItemViewType(5));
        list.scrollToPosition(5);
        waitFor(a, () -> list.findViewHolderForAdapterPosition(5) != null);
        // Scrolling position 5 into view forces it to bind; a height of 0 shows the unfilled slot
        // takes no room in the list.
        assertEquals(0, list.findViewHolderForAdapterPosition(5).itemView.getHeight());

        // more on scroll: the next page (offset 20) is appended
        for (int i = 0; i < 200 && requests("offset=20") == 0; i++) {
            // Scrolls 40 pixels at a time, for at most 200 steps, until the log shows a request
            // for the second page; the end-of-list trigger is only reached by scrolling, not by
            // waiting.
            list.scrollBy(0, 40);
            waitFor(a, () -> true);
        }
        waitFor(a, () -> list.getAdapter().getItemCount() > 22);
        // 28 active ads give 20 on page 1 and 8 on page 2; the 8 new ads cross one more slot
        // position, so 22 + 8 + 1 = 31 items.
        assertEquals(22 + 8 + 1, list.getAdapter().getItemCount()); // 28 active ads, one more slot

        // pull to refresh: the first page again, the list rebuilt
        long before = requests("offset=0");
        // The swipe listener lives in SwipeRefreshLayout's private mListener field, read by
        // reflection so onRefresh runs just as a pull gesture would call it; a rename of that
        // field in the androidx library breaks this step.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(a.adsListFragment.getView().findViewById(R.id.swipeContainer))).onRefresh();
        // Both conditions are needed: a fresh offset=0 request proves a reload, and the count
        // falling back to 22 proves the appended page was dropped rather than kept.
        waitFor(a, () -> requests("offset=0") > before && list.getAdapter().getItemCount() == 22);

        // open an ad
        list.scrollToPosition(1);
        waitFor(a, () -> list.findViewHolderForAdapterPosition(1) != null);
        // Position 1 is the first ad after the tile row; its click must pass the ad as a JSON
        // string in the "data" extra.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals("com.selbevia.housekg.ads.AdDetailActivity", open.getComponent().getClassName());
        assertTrue(new JSONObject(open.getStringExtra("data")).has("ad_id"));
    }

    @Test
    public void sortRowOpensTheDialogAndReloadsTheFeedInThatOrder() {
        AdsListActivity a = startApp();
        feed(a);
        a.adsListFragment.getView().findViewById(R.id.sort_order_layout).performClick();
        // Idling the main looper lets the sort dialog show before it is fetched; item 1 must
        // produce a price-ascending request and the matching label.
        shadowOf(a.getMainLooper()).idle();
        shadowOf((android.app.AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        waitFor(a, () -> requests("orderby=price&sort=asc") > 0);
        assertEquals(a.getString(R.string.price_cheap_ads), ((TextView) a.adsListFragment.getView().findViewById(R.id.sort_txt)).getText().toString());
    }

    @Test
    public void homeTilesOpenTheirPages() {
        AdsListActivity a = startApp();
        RecyclerView list = feed(a);
        View tiles = list.findViewHolderForAdapterPosition(0).itemView;
        // Each pair is a tile's view tag and the class its click starts, relative to the app
        // package; every click is checked against the next started intent, so one click that
        // starts nothing fails the test.
        String[][] expect = {{"1", ".pages.CategorySelectActivity"}, {"2", ".pages.CategorySelectActivity"},
                {"9", ".realtycheck.RealEstateCheckActivity"}, {"12", ".pages.CategorySelectActivity"},
                {"5", ".company.CompaniesActivity"}, {"3", ".building.BuildingsActivity"}, {"4", ".building.BuildersActivity"},
                {"11", ".pages.CategorySelectActivity"}, {"13", ".login.LoginActivity"}, {"10", ".login.LoginActivity"},
                {"14", ".ads.UrgentAdsActivity"}, {"15", ".login.LoginActivity"}};
        for (String[] e : expect) {
            View tile = tiles.findViewWithTag(e[0]);
            assertEquals(View.VISIBLE, tile.getVisibility());
            tile.performClick();
            Intent i = shadowOf(a).getNextStartedActivity();
            assertEquals("tile " + e[0], "com.selbevia.housekg" + e[1], i.getComponent().getClassName());
        }
        // product 22 exists, so the realty check tile stands in place of the magazine
        assertEquals(View.GONE, tiles.findViewWithTag("6").getVisibility());
    }

    @Test
    public void regionFromTheToolbarFiltersTheFeed() throws Exception {
        AdsListActivity a = startApp();
        feed(a);
        assertEquals(a.getString(R.string.all_regions), a.toolbar_txt.getText().toString());
        a.toolbar.performClick();
        // The region picker is a bottom sheet added on the toolbar click; the test waits until its
        // view exists before reading its rows.
        waitFor(a, () -> a.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof BottomSheetCustomFragment && f.getView() != null));
        BottomSheetCustomFragment sheet = (BottomSheetCustomFragment) a.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof BottomSheetCustomFragment).findFirst().get();
        RecyclerView rows = sheet.getView().findViewById(R.id.recycleView);
        waitFor(a, () -> rows.getChildCount() > 1);
        // Child 1 is taken, and its title is kept to compare with what the toolbar and the saved
        // region show after the pick.
        String name = ((TextView) rows.getChildAt(1).findViewById(R.id.title_txt)).getText().toString();
        rows.getChildAt(1).performClick();
        // %22 is a URL-encoded double quote, so this matches a JSON region key inside the query
        // string.
        waitFor(a, () -> requests("region%22") > 0);
        // the feed's sort order goes with the region's request
        synchronized (server.log) {
            assertTrue(server.log.stream().filter(l -> l.contains("region%22")).allMatch(l -> l.contains("&orderby=")));
        }
        // The choice is stored as JSON under region_id; the test expects its name and no towns
        // key.
        JSONObject saved = new JSONObject(prefs().getString("region_id", null));
        assertEquals(name, saved.getString("name"));
        assertFalse(saved.has("towns"));
        assertEquals(name, a.toolbar_txt.getText().toString());
    }

    @Test
    public void drawerItemsOpenTheirScreens() {
        AdsListActivity a = startApp();
        feed(a);
        Object[][] expect = {{9L, ".ads.UrgentAdsActivity"}, {7L, ".pages.SettingsActivity"}, {1L, ".search.SearchAdsActivity"},
                {12L, ".company.CompaniesActivity"}, {10L, ".building.BuildingsActivity"}, {11L, ".building.BuildersActivity"},
                {13L, ".login.LoginActivity"}, {15L, ".login.LoginActivity"}, {3L, ".login.LoginActivity"},
                {28L, ".pages.ForAdvertisersActivity"}, {30L, ".houseplus.CreateHousePlusActivity"}};
        for (Object[] e : expect) {
            // Each pair is a drawer item identifier and the class it must start; setSelection with
            // true fires the item's click listener as a tap would.
            a.drawer.setSelection((Long) e[0], true);
            Intent i = shadowOf(a).getNextStartedActivity();
            // Checked before the class name so an item that starts nothing fails with its
            // identifier instead of a null pointer.
            assertNotNull("item " + e[0], i);
            assertEquals("item " + e[0], "com.selbevia.housekg" + e[1], i.getComponent().getClassName());
        }
        a.drawer.setSelection(21L, true); // Telegram: its app, else the browser
        assertEquals(Intent.ACTION_VIEW, shadowOf(a).getNextStartedActivity().getAction());
    }

    @Test
    public void bottomNavigationSwitchesAndAsksForLogin() throws Exception {
        AdsListActivity a = startApp();
        feed(a);
        a.findViewById(R.id.favorites_item).performClick();
        waitFor(a, () -> a.favoritesFragment.isVisible() && !a.adsListFragment.isVisible());
        assertEquals(a.getString(R.string.favorites), a.toolbar_txt.getText().toString());
        // Signed out, each of these three items must send the user to the login screen instead of
        // its own page.
        for (int id : new int[]{R.id.postad_item, R.id.notifications_item, R.id.personal_cabinet_item}) {
            a.findViewById(id).performClick();
            assertEquals("com.selbevia.housekg.login.LoginActivity", shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }
        a.findViewById(R.id.main_item).performClick();
        waitFor(a, () -> a.adsListFragment.isVisible());

        // After signIn(1) the same items open their real targets: notifications the chat, posting
        // an ad its first bottom sheet.
        signIn(1);
        a.findViewById(R.id.notifications_item).performClick();
        assertEquals("com.selbevia.housekg.chat.ChatActivity", shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.findViewById(R.id.postad_item).performClick(); // the wizard: the type sheet
        waitFor(a, () -> a.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof BottomSheetCustomFragment && f.isVisible()));
    }

    @Test
    public void languageSwitchRestartsInTheChosenLanguage() {
        AdsListActivity a = startApp();
        feed(a);
        a.drawer.setSelection(29L, true);
        waitFor(a, () -> a.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof BottomSheetCustomFragment && f.getView() != null));
        BottomSheetCustomFragment sheet = (BottomSheetCustomFragment) a.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof BottomSheetCustomFragment).findFirst().get();
        RecyclerView rows = sheet.getView().findViewById(R.id.recycleView);
        // Exactly three rows must appear; child 0 is the first language in SharedData's order.
        waitFor(a, () -> rows.getChildCount() == 3);
        // the languages are kg, ru, en in this order (SharedData builds them)
        rows.getChildAt(0).performClick();
        assertEquals("kg", prefs().getString("locale", null));
        // The pick must save the locale, finish this activity and restart from MainActivity so the
        // new language applies to every screen.
        assertTrue(a.isFinishing());
        Intent restart = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());

        // The restart intent is launched as a new splash; the feed it then opens must show kg
        // strings in the bottom menu and toolbar.
        MainActivity splash = launch(MainActivity.class, restart);
        waitFor(splash, () -> shadowOf(splash).peekNextStartedActivity() != null);
        AdsListActivity b = next(splash, AdsListActivity.class);
        feed(b);
        assertEquals("Башкы бет", b.bottomNavigationView.getMenu().findItem(R.id.main_item).getTitle().toString());
        assertEquals("Бардык аймактар", b.toolbar_txt.getText().toString());
    }

    @Test
    public void badgeFollowsSelfBadge() throws Exception {
        // Set on the server before start, so the count only arrives through the badge request made
        // after sign-in.
        server.byId("users", 1).put("unread_messages", 2);
        AdsListActivity a = startApp();
        feed(a);
        TextView badge = ((SharedData) a.getApplication()).badgeCount_txt;
        // Signed out, the badge stays hidden whatever the server holds.
        assertEquals(View.GONE, badge.getVisibility());
        signIn(1);
        waitFor(a, () -> requests("/self/badge") > 0 && badge.getVisibility() == View.VISIBLE);
        assertEquals("2", badge.getText().toString());
        assertEquals(2, prefs().getInt("badgeCount", 0));

        // the chat socket, opened with the user's hash after the self info: a new message raises the count
        JSONObject user = server.byId("users", 1);
        // Waits for a socket connection registered under this user's hash before sending, since a
        // message sent earlier would reach no one.
        waitFor(a, () -> server.socketUsers().contains(user.optString("hash")));
        server.privateMessage(user);
        // One new message moves the count from 2 to 3 in both the badge text and the badgeCount
        // preference.
        waitFor(a, () -> "3".contentEquals(badge.getText()));
        assertEquals(3, prefs().getInt("badgeCount", 0));
    }
}
