package com.selbevia.housekg.detail;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.selbevia.housekg.AppTestBase;
import com.selbevia.housekg.MainActivity;
import com.selbevia.housekg.R;
import com.selbevia.housekg.ads.AdDetailActivity;
import com.selbevia.housekg.ads.AdsListActivity;
import com.selbevia.housekg.common.SharedData;
import com.selbevia.housekg.models.AdModel;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import standin.BackendServer;

/** Opening an ad each way the app does. */
public class AdDetailTest extends AppTestBase {

    /** Runs the launcher (which loads the dictionary) and returns it, for building ads as the feed does. */
    static Activity splash() {
        MainActivity splash = launch(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        waitFor(splash, () -> shadowOf(splash).peekNextStartedActivity() != null);
        return splash;
    }

    /** The intent the feed sends for a tap on an ad: extra "data" = the ad as AdModel builds it. */
    static Intent feedIntent(Activity from, JSONObject rawAd) throws Exception {
        JSONObject item = new AdModel(from, (SharedData) RuntimeEnvironment.getApplication()).build(new JSONObject(rawAd.toString()).put("is_favourite", 0));
        return new Intent(from, AdDetailActivity.class).putExtra("data", item.toString());
    }

    static String title(Activity from, int adId, BackendServer server) throws Exception {
        return new JSONObject(feedIntent(from, server.byId("ads", adId)).getStringExtra("data")).getString("title");
    }

    /** The first ad row of the feed (the home tiles come before it). */
    static View firstAdRow(RecyclerView list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.price_default_txt) != null) return list.getChildAt(i);
        }
        return null;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String text(android.view.View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void opensTheFirstAdOfTheFeedAndCountsTheView() throws Exception {
        AdsListActivity feed = startApp();
        RecyclerView list = feed.adsListFragment.getView().findViewById(R.id.recycle_view);
        waitFor(feed, () -> firstAdRow(list) != null);
        View row = firstAdRow(list);
        String rowTitle = text(row, R.id.title_txt);
        row.performClick();
        AdDetailActivity a = next(feed, AdDetailActivity.class);
        assertEquals(rowTitle, text(a, R.id.title_txt));
        JSONObject ad = server.byId("ads", new JSONObject(a.getIntent().getStringExtra("data")).getInt("ad_id"));
        // the second fetch (the counted view) fills the seller row
        waitFor(a, () -> text(a, R.id.username_txt).length() > 0);
        assertEquals(ad.getString("user_name"), text(a, R.id.username_txt));
        // the screen shows the views the feed had; its own visit is one more
        assertEquals(Integer.parseInt(text(a, R.id.counter_txt)) + 1, ad.getInt("counter"));
    }

    /** An owner type that has no badge of its own (11) shows the first type's badge, in the feed and on the ad. */
    @Test
    public void anOwnerTypeWithoutItsOwnBadgeShowsTheFirstOne() throws Exception {
        for (int i = 0; i < server.list("ads").length(); i++) server.list("ads").getJSONObject(i).put("owner_type", 11);
        AdsListActivity feed = startApp();
        RecyclerView list = feed.adsListFragment.getView().findViewById(R.id.recycle_view);
        waitFor(feed, () -> firstAdRow(list) != null);
        AdDetailActivity a = launch(AdDetailActivity.class, feedIntent(feed, server.byId("ads", 2)));
        waitFor(a, () -> text(a, R.id.username_txt).length() > 0);
        assertEquals(R.drawable.rounded_bg_type_1, shadowOf(a.findViewById(R.id.seller_layout).getBackground()).getCreatedFromResId());
    }

    @Test
    public void aDealersAdListsHisOtherAds() throws Exception {
        Activity splash = splash();
        JSONObject ad = server.byId("ads", 1).put("dealer_plan_id", 6);
        AdDetailActivity a = launch(AdDetailActivity.class, feedIntent(splash, ad));
        RecyclerView others = a.findViewById(R.id.similar_ads_view);
        waitFor(a, () -> others.getVisibility() == View.VISIBLE);
        assertEquals(9, others.getAdapter().getItemCount());
    }

    @Test
    public void aLinkOpensTheAdBySlugWithoutCountingAView() throws Exception {
        Activity splash = splash();
        int views = server.byId("ads", 8).getInt("counter");
        AdDetailActivity bySlug = launch(AdDetailActivity.class, new Intent(splash, AdDetailActivity.class).putExtra("ad_slug", "ad-8-prodazha"));
        waitFor(bySlug, () -> text(bySlug, R.id.title_txt).length() > 0);
        assertEquals(title(splash, 8, server), text(bySlug, R.id.title_txt));
        assertEquals(views, server.byId("ads", 8).getInt("counter"));

        AdDetailActivity unknown = launch(AdDetailActivity.class, new Intent(splash, AdDetailActivity.class).putExtra("ad_slug", "no-such-ad"));
        waitFor(unknown, unknown::isFinishing);
    }
}
