package com.selbevia.housekg.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;
import com.selbevia.housekg.AppTestBase;
import com.selbevia.housekg.MainActivity;
import com.selbevia.housekg.R;
import com.selbevia.housekg.ads.AdDetailActivity;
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

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String text(android.view.View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void opensAnAdFromTheFeedByIdAndBySlug() throws Exception {
        Activity splash = splash();
        JSONObject ad = server.byId("ads", 2);
        AdDetailActivity fromFeed = launch(AdDetailActivity.class, feedIntent(splash, ad));
        assertEquals(title(splash, 2, server), text(fromFeed, R.id.title_txt));
        // the second fetch (the counted view) fills the seller row
        waitFor(fromFeed, () -> text(fromFeed, R.id.username_txt).length() > 0);
        assertEquals(ad.getString("user_name"), text(fromFeed, R.id.username_txt));

        AdDetailActivity byId = launch(AdDetailActivity.class, new Intent(splash, AdDetailActivity.class).putExtra("ad_id", 5));
        waitFor(byId, () -> text(byId, R.id.title_txt).length() > 0);
        assertEquals(title(splash, 5, server), text(byId, R.id.title_txt));

        AdDetailActivity bySlug = launch(AdDetailActivity.class, new Intent(splash, AdDetailActivity.class).putExtra("ad_slug", "ad-8-prodazha"));
        waitFor(bySlug, () -> text(bySlug, R.id.title_txt).length() > 0);
        assertEquals(title(splash, 8, server), text(bySlug, R.id.title_txt));
    }
}
