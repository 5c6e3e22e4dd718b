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
import com.google.android.material.tabs.TabLayout;
import com.selbevia.housekg.AppTestBase;
import com.selbevia.housekg.R;
import com.selbevia.housekg.ads.AdsListActivity;
import com.selbevia.housekg.ads.MyAdsActivity;
import com.selbevia.housekg.common.SharedData;
import com.selbevia.housekg.userprofile.UserCabinetFragment;
import org.json.JSONObject;
import org.junit.Test;

/** The cabinet in the main screen's bottom navigation, and my ads by status. */
public class CabinetTest extends AppTestBase {

    /** Signs user 1 in, starts the app and opens the cabinet from the bottom navigation. */
    static View openCabinet(AppTestBase test, AdsListActivity[] main) {
        AdsListActivity activity = startApp();
        main[0] = activity;
        activity.findViewById(R.id.personal_cabinet_item).performClick();
        waitFor(activity, () -> cabinet(activity) != null && cabinet(activity).getView() != null
                && ((TabLayout) cabinet(activity).getView().findViewById(R.id.tabLayout)).getTabCount() > 0
                && ((RecyclerView) cabinet(activity).getView().findViewById(R.id.my_ads_rv)).getAdapter().getItemCount() > 0);
        return cabinet(activity).getView();
    }

    static UserCabinetFragment cabinet(AdsListActivity main) {
        return (UserCabinetFragment) main.getSupportFragmentManager().findFragmentByTag("usercabinetFragment");
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void cabinetShowsTheUserTheCountersAndTheAdsOfATab() throws Exception {
        signIn(1);
        AdsListActivity[] main = new AdsListActivity[1];
        View cabinet = openCabinet(this, main);

        assertEquals("Айбек Осмонов", text(cabinet, R.id.username_txt));
        assertEquals("+996700000001", text(cabinet, R.id.phone_txt));
        assertEquals("1", text(cabinet, R.id.id_txt));
        TabLayout tabs = cabinet.findViewById(R.id.tabLayout);
        // active always, then the statuses the user has ads in: unpaid (ad 30) and inactive (ad 29)
        assertEquals(3, tabs.getTabCount());
        assertEquals(main[0].getString(R.string.STATUS_ACTIVE) + " - 9", tabs.getTabAt(0).getText().toString());
        assertEquals(5, tabs.getTabAt(2).getTag());
        assertEquals("9", text(cabinet, R.id.look_all_total_count_txt));
        RecyclerView strip = cabinet.findViewById(R.id.my_ads_rv);
        assertEquals(9, strip.getAdapter().getItemCount());

        tabs.getTabAt(2).select();
        waitFor(main[0], () -> strip.getAdapter().getItemCount() == 1);
        assertEquals("1", text(cabinet, R.id.look_all_total_count_txt));

        // "see all" opens my ads on the selected status
        cabinet.findViewById(R.id.look_all_rt).performClick();
        Intent started = shadowOf(main[0]).getNextStartedActivity();
        assertEquals(MyAdsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(5, new JSONObject(started.getStringExtra("selectedData")).getInt("status"));
    }

    @Test
    public void myAdsPagesThroughAStatusAndSwitchesStatus() throws Exception {
        // 25 more active ads of user 1: 34 in all, two pages of 20
        for (int i = 0; i < 25; i++) {
            JSONObject ad = new JSONObject(server.byId("ads", 1).toString()).put("user_id", 1).put("status", 1)
                    .put("upped_at", "2026-01-01 10:" + (10 + i) + ":00");
            server.insert("ads", ad.put("slug", "extra-" + i));
        }
        signIn(1);
        AdsListActivity[] main = new AdsListActivity[1];
        View cabinet = openCabinet(this, main);
        cabinet.findViewById(R.id.look_all_rt).performClick();
        MyAdsActivity myAds = next(main[0], MyAdsActivity.class);

        RecyclerView list = myAds.findViewById(R.id.recycle_view);
        waitFor(myAds, () -> list.getAdapter().getItemCount() == 20);
        assertEquals(myAds.getString(R.string.STATUS_ACTIVE) + " - 34", text(myAds.getWindow().getDecorView(), R.id.sort_txt));

        // scrolling to the end loads the next page
        waitFor(myAds, () -> {
            list.scrollBy(0, 5000);
            return list.getAdapter().getItemCount() == 34;
        });

        // the status dialog: inactive
        myAds.findViewById(R.id.sort_order_layout).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        dialog.getListView().performItemClick(null, 2, 2);
        waitFor(myAds, () -> list.getAdapter().getItemCount() == 1);
        assertEquals(myAds.getString(R.string.STATUS_INACTIVE) + " - 1", text(myAds.getWindow().getDecorView(), R.id.sort_txt));
    }
}
