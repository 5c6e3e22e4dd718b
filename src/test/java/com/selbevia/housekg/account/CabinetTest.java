/*
 * Tests the cabinet fragment inside the main ads list screen and the screens its buttons open.
 * Each test seeds the backend server where needed, signs a seed user in, and opens the cabinet
 * through openCabinet. It then taps views and checks the intent the activity started next,
 * together with its extras. The expected counts, ids and names come from the server's seed data.
 * The static helpers are shared: sheetPick finds the bottom sheet through FavoritesTest.sheet.
 */
package com.selbevia.housekg.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.google.android.material.tabs.TabLayout;
import com.selbevia.housekg.AppTestBase;
import com.selbevia.housekg.R;
import com.selbevia.housekg.ads.AdDetailActivity;
import com.selbevia.housekg.ads.AdStatsActivity;
import com.selbevia.housekg.ads.AdsListActivity;
import com.selbevia.housekg.ads.MyAdsActivity;
import com.selbevia.housekg.ads.PostAdActivity;
import com.selbevia.housekg.common.SharedData;
import com.selbevia.housekg.company.CompanyDetailActivity;
import com.selbevia.housekg.company.CreateCompanyActivity;
import com.selbevia.housekg.company.EditCompanyActivity;
import com.selbevia.housekg.houseplus.CreateHousePlusActivity;
import com.selbevia.housekg.realtycheck.RealEstateCheckActivity;
import com.selbevia.housekg.userpages.MyRealtyReportsActivity;
import com.selbevia.housekg.userprofile.UserBalanceActivity;
import com.selbevia.housekg.userprofile.UserCabinetFragment;
import com.selbevia.housekg.userprofile.UserSettingsActivity;
import org.json.JSONObject;
import org.junit.Test;

/** The cabinet in the main screen's bottom navigation, and my ads by status. */
public class CabinetTest extends AppTestBase {

    /** Signs user 1 in, starts the app and opens the cabinet from the bottom navigation. */
    static View openCabinet(AppTestBase test, AdsListActivity[] main) {
        AdsListActivity activity = startApp();
        // main is an out parameter. The one-element array hands the activity back to the caller
        // while the method returns the cabinet's view.
        main[0] = activity;
        // cabinet() finds the fragment by the tag usercabinetFragment, so the wait below cannot
        // end until the tap has put a fragment under that tag.
        activity.findViewById(R.id.personal_cabinet_item).performClick();
        // shown (its view may have loaded while hidden, when the user was signed in before the start)
        waitFor(activity, () -> cabinet(activity) != null && cabinet(activity).isVisible()
                && ((TabLayout) cabinet(activity).getView().findViewById(R.id.tabLayout)).getTabCount() > 0
                && ((RecyclerView) cabinet(activity).getView().findViewById(R.id.my_ads_rv)).getAdapter().getItemCount() > 0);
        // This returns the fragment's root view, and the tests look up views inside it by id.
        return cabinet(activity).getView();
    }

    static UserCabinetFragment cabinet(AdsListActivity main) {
        // This returns null until a fragment exists under that tag, and the null checks in
        // openCabinet's wait allow for that.
        return (UserCabinetFragment) main.getSupportFragmentManager().findFragmentByTag("usercabinetFragment");
    }

    /** The intent of the screen that the activity started last, checked to be of the given type. */
    static Intent started(Activity from, Class<? extends Activity> type) {
        Intent started = shadowOf(from).getNextStartedActivity();
        // Compares class names. A null intent makes the actual value null, so the failure message
        // still shows the expected name. Because getNextStartedActivity takes the intent off the
        // queue, each call checks one later start.
        assertEquals(type.getName(), started == null ? null : started.getComponent().getClassName());
        return started;
    }

    /** In the bottom sheet that the main screen shows, taps the entry with the given name. */
    static void sheetPick(AdsListActivity main, String name) {
        // A lambda can only capture effectively final locals, so this one-element array carries
        // the matched row out of waitFor.
        View[] entry = new View[1];
        waitFor(main, () -> {
            if (FavoritesTest.sheet(main) == null || FavoritesTest.sheet(main).getView() == null) return false;
            RecyclerView rows = FavoritesTest.sheet(main).getView().findViewById(R.id.recycleView);
            for (int i = 0; i < rows.getChildCount(); i++) {
                // The loop does not stop at a match, so if several laid-out rows share the name,
                // the last one is tapped. Only rows attached as children are searched.
                if (name.equals(text(rows.getChildAt(i), R.id.title_txt))) entry[0] = rows.getChildAt(i);
            }
            return entry[0] != null;
        });
        // The click goes to the row found in the final poll of the wait.
        entry[0].performClick();
    }

    static String text(View root, int id) {
        // Throws if the id is missing from root or is not a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void cabinetShowsTheUserTheCountersAndTheAdsOfATab() throws Exception {
        // Signing in before openCabinet means startApp begins with a signed-in user.
        signIn(1);
        AdsListActivity[] main = new AdsListActivity[1];
        View cabinet = openCabinet(this, main);

        assertEquals("Айбек Осмонов", text(cabinet, R.id.username_txt));
        assertEquals("+996700000001", text(cabinet, R.id.phone_txt));
        assertEquals("1", text(cabinet, R.id.id_txt));
        TabLayout tabs = cabinet.findViewById(R.id.tabLayout);
        // active always, then the statuses the user has ads in: unpaid (ad 30) and inactive (ad 29)
        assertEquals(3, tabs.getTabCount());
        // A tab label is the status label, then " - ", then the count. User 1 has 9 active ads in
        // the seed data.
        assertEquals(main[0].getString(R.string.STATUS_ACTIVE) + " - 9", tabs.getTabAt(0).getText().toString());
        // The tab's tag holds the status code. Status 5 on the third tab shows up again below in
        // the extras sent to my ads.
        assertEquals(5, tabs.getTabAt(2).getTag());
        assertEquals("9", text(cabinet, R.id.look_all_total_count_txt));
        RecyclerView strip = cabinet.findViewById(R.id.my_ads_rv);
        // With the active tab selected, the strip holds all 9 active ads, matching the total
        // shown.
        assertEquals(9, strip.getAdapter().getItemCount());

        tabs.getTabAt(2).select();
        // Selecting a tab reloads the strip for that status. The wait ends when the one ad of
        // status 5 is shown.
        waitFor(main[0], () -> strip.getAdapter().getItemCount() == 1);
        assertEquals("1", text(cabinet, R.id.look_all_total_count_txt));

        // "see all" opens my ads on the selected status
        cabinet.findViewById(R.id.look_all_rt).performClick();
        // Reads the intent directly so its extras can be checked. selectedData is a JSON string
        // whose status matches the selected tab, 5.
        Intent started = shadowOf(main[0]).getNextStartedActivity();
        assertEquals(MyAdsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(5, new JSONObject(started.getStringExtra("selectedData")).getInt("status"));
    }

    @Test
    public void aDealersDrawerHoldsTheSalesRowsOnceAfterReloads() throws Exception {
        signIn(2); // a dealer allowed common deals
        AdsListActivity[] main = new AdsListActivity[1];
        // The refresh listener is private, so it is read from the field mListener by reflection
        // and its onRefresh is called the way a swipe gesture would call it.
        SwipeRefreshLayout swipe = openCabinet(this, main).findViewById(R.id.swipeContainer);
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // Two reloads are done so that rows re-added on every load would show up as duplicates.
        for (int i = 0; i < 2; i++) {
            swipe.setRefreshing(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
            waitFor(main[0], () -> !swipe.isRefreshing());
        }
        for (long id : new long[]{23, 24}) {
            // Items 23 and 24 must each appear exactly once in the drawer after both reloads.
            assertEquals(1, main[0].drawer.getDrawerItems().stream().filter(item -> item.getIdentifier() == id).count());
        }
    }

    @Test
    public void myAdsPagesThroughAStatusAndSwitchesStatus() throws Exception {
        // 25 more active ads of user 1: 34 in all, two pages of 20
        for (int i = 0; i < 25; i++) {
            // Copying ad 1 through toString makes each insert a fresh object. user_id 1 and status
            // 1 make it an active ad of user 1, and upped_at minutes 10 through 34 give each copy
            // its own time.
            JSONObject ad = new JSONObject(server.byId("ads", 1).toString()).put("user_id", 1).put("status", 1)
                    .put("upped_at", "2026-01-01 10:" + (10 + i) + ":00");
            // The suffixes extra-0 to extra-24 keep the slugs distinct.
            server.insert("ads", ad.put("slug", "extra-" + i));
        }
        signIn(1);
        AdsListActivity[] main = new AdsListActivity[1];
        View cabinet = openCabinet(this, main);
        cabinet.findViewById(R.id.look_all_rt).performClick();
        MyAdsActivity myAds = next(main[0], MyAdsActivity.class);

        RecyclerView list = myAds.findViewById(R.id.recycle_view);
        // The first page holds 20 of the 34 ads.
        waitFor(myAds, () -> list.getAdapter().getItemCount() == 20);
        assertEquals(myAds.getString(R.string.STATUS_ACTIVE) + " - 34", text(myAds.getWindow().getDecorView(), R.id.sort_txt));

        // scrolling to the end loads the next page
        waitFor(myAds, () -> {
            // Each poll scrolls another 5000 px down until the second page is appended: 20 + 14 =
            // 34.
            list.scrollBy(0, 5000);
            return list.getAdapter().getItemCount() == 34;
        });

        // the status dialog: inactive
        myAds.findViewById(R.id.sort_order_layout).performClick();
        // idle() runs the pending main-looper tasks so the dialog is showing before
        // getLatestAlertDialog is called.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        // Taps list position 2, with id 2. The assertion below shows this is the inactive status.
        dialog.getListView().performItemClick(null, 2, 2);
        // User 1 has one inactive ad, ad 29.
        waitFor(myAds, () -> list.getAdapter().getItemCount() == 1);
        assertEquals(myAds.getString(R.string.STATUS_INACTIVE) + " - 1", text(myAds.getWindow().getDecorView(), R.id.sort_txt));
    }

    @Test
    public void cabinetButtonsOpenWhatTheyName() throws Exception {
        // With a balance of 12.5, the cabinet label is expected to read 13 and the balance extra
        // to be the int 13.
        server.byId("users", 1).put("balance", "12.5");
        server.insert("reports", new JSONObject().put("user_id", 1).put("code", "1-01-01-0001-0001-01").put("address", "Бишкек")
                .put("status", 0).put("url", JSONObject.NULL));
        signIn(1);
        AdsListActivity[] holder = new AdsListActivity[1];
        View cabinet = openCabinet(this, holder);
        AdsListActivity main = holder[0];

        // the balance, rounded to whole units, goes along to the balance screen
        assertEquals("13 " + main.getString(R.string.edinits), text(cabinet, R.id.balance_txt));
        cabinet.findViewById(R.id.fill_balance_btn).performClick();
        // getIntExtra falls back to 0, so a missing extra would fail this check against 13.
        assertEquals(13, started(main, UserBalanceActivity.class).getIntExtra("balance", 0));
        cabinet.findViewById(R.id.all_reports_btn).performClick();
        started(main, MyRealtyReportsActivity.class);
        cabinet.findViewById(R.id.buy_realty_report_btn).performClick();
        started(main, RealEstateCheckActivity.class);
        // no company yet: the create block
        assertEquals(View.GONE, cabinet.findViewById(R.id.edit_company_lt).getVisibility());
        cabinet.findViewById(R.id.create_company_btn).performClick();
        // Without a company, the create screen opens with no dealer_id. The dealer test shows the
        // prolong case passes one.
        assertFalse(started(main, CreateCompanyActivity.class).hasExtra("dealer_id"));
        cabinet.findViewById(R.id.house_plus_rt).performClick();
        started(main, CreateHousePlusActivity.class);
        // Settings lives in the options menu, so the shadow taps the menu item. The userdata extra
        // is the user JSON with id 1.
        shadowOf(main).clickMenuItem(R.id.menu_item_settings);
        assertEquals(1, new JSONObject(started(main, UserSettingsActivity.class).getStringExtra("userdata")).getInt("id"));

        // posting: the wizard's type sheet (rent), then its category sheet (flats), then the form
        cabinet.findViewById(R.id.postad_btn).performClick();
        // sheetPick waits until some sheet lists the named entry. The second call therefore waits
        // for a sheet that shows the category.
        sheetPick(main, "Аренда");
        sheetPick(main, "Квартиры");
        // The form is started after the last pick has been handled, not within the click, so the
        // test waits for it before reading.
        waitFor(main, () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent form = started(main, PostAdActivity.class);
        // type_id 2 and category_id 1 are the ids the two picked entries carry into the form.
        assertEquals(2, form.getIntExtra("type_id", 0));
        assertEquals(1, form.getIntExtra("category_id", 0));
    }

    @Test
    public void aDealersCabinetOpensHisCompanyScreens() throws Exception {
        signIn(2);
        AdsListActivity[] holder = new AdsListActivity[1];
        View cabinet = openCabinet(this, holder);
        AdsListActivity main = holder[0];
        // For dealer user 2, the create block is hidden and the company block shows the company
        // name.
        assertEquals(View.GONE, cabinet.findViewById(R.id.create_company_lt).getVisibility());
        assertEquals("Агентство «Асман Үй»", text(cabinet, R.id.company_name_txt));

        cabinet.findViewById(R.id.edit_company_lt).performClick();
        // dealer_id 1 is the company id. The settings screen gets the same id inside its data
        // JSON.
        assertEquals(1, started(main, CompanyDetailActivity.class).getIntExtra("dealer_id", 0));
        cabinet.findViewById(R.id.company_settings_btn).performClick();
        assertEquals(1, new JSONObject(started(main, EditCompanyActivity.class).getStringExtra("data")).getInt("id"));
        cabinet.findViewById(R.id.company_stat_btn).performClick();
        // The company stats button opens the general stats screen with the slug business/stats.
        assertEquals("business/stats", started(main, AdStatsActivity.class).getStringExtra("slug"));
        cabinet.findViewById(R.id.prolong_plan_btn).performClick();
        // Prolonging the plan reuses the create screen, passing dealer_id 1, plan_id 5 and the
        // company name.
        Intent prolong = started(main, CreateCompanyActivity.class);
        assertEquals(1, prolong.getIntExtra("dealer_id", 0));
        assertEquals(5, prolong.getIntExtra("plan_id", 0));
        assertEquals("Агентство «Асман Үй»", prolong.getStringExtra("name"));
    }

    @Test
    public void anAdOpenedFromMyAdsRefreshesTheListWhenItAsksTo() throws Exception {
        signIn(1);
        AdsListActivity[] main = new AdsListActivity[1];
        View cabinet = openCabinet(this, main);
        TabLayout tabs = cabinet.findViewById(R.id.tabLayout);
        tabs.getTabAt(2).select(); // inactive: ad 29
        RecyclerView strip = cabinet.findViewById(R.id.my_ads_rv);
        waitFor(main[0], () -> strip.getAdapter().getItemCount() == 1);
        cabinet.findViewById(R.id.look_all_rt).performClick();
        MyAdsActivity myAds = next(main[0], MyAdsActivity.class);
        RecyclerView list = myAds.findViewById(R.id.recycle_view);
        // Waits until the first row is bound, since the click needs a view holder at position 0.
        waitFor(myAds, () -> list.findViewHolderForAdapterPosition(0) != null);

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Peeking leaves the intent queued for next(). The same intent is used again later as the
        // request for receiveResult.
        Intent opened = shadowOf(myAds).peekNextStartedActivity();
        assertEquals(29, new JSONObject(opened.getStringExtra("data")).getInt("ad_id"));
        AdDetailActivity ad = next(myAds, AdDetailActivity.class);
        // The delete button is waited for because it only becomes visible after the screen has
        // bound the ad.
        waitFor(ad, () -> ad.findViewById(R.id.delete_btn).getVisibility() == View.VISIBLE);
        ad.findViewById(R.id.delete_btn).performClick();
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // After the delete is confirmed, the detail screen finishes. The activities launched here
        // are not linked, so its result is handed to myAds by hand below.
        waitFor(ad, ad::isFinishing);

        // Clearing the static flag first means the final assertion can only pass if handling this
        // result sets it.
        SharedData.refreshUserCabinet = false;
        shadowOf(myAds).receiveResult(opened, Activity.RESULT_OK, shadowOf(ad).getResultIntent());
        // After the reload, the only inactive ad is gone, so the empty layout shows and the list
        // is hidden.
        waitFor(myAds, () -> myAds.findViewById(R.id.noAds_layout).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list.getVisibility());
        assertTrue(SharedData.refreshUserCabinet);
    }
}
