/*
 * Covers the two price web pages: signed out, each way in that the test tries leads to the login
 * screen; signed in, the analytics page turns tapped links into an ads search and a callback link
 * into a paid-feature offer, while the statistics page keeps its links in its own WebView.
 */
package com.selbevia.housekg.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import com.selbevia.housekg.R;
import com.selbevia.housekg.ads.AdsListActivity;
import com.selbevia.housekg.ads.AdsResultListActivity;
import com.selbevia.housekg.houseplus.CreateHousePlusActivity;
import com.selbevia.housekg.login.LoginActivity;
import org.json.JSONObject;
import org.junit.Test;

public class PricePagesTest extends PagesTestBase {

    @Test
    public void pricePagesAskForLoginFirst() {
        AdsListActivity feed = startApp();
        tile(feed, 13);
        assertEquals(LoginActivity.class.getName(), started(feed).getComponent().getClassName());
        // Each started() call removes the intent it returns, so this check sees only what the
        // drawer item started.
        drawer(feed, 13);
        assertEquals(LoginActivity.class.getName(), started(feed).getComponent().getClassName());

        // Opened directly while signed out, each page sends the user to login and finishes itself.
        for (Class<? extends Activity> page : java.util.Arrays.asList(PriceAnalyticsActivity.class, PriceStatsActivity.class)) {
            Activity screen = launch(page, new Intent(feed, page));
            assertEquals(LoginActivity.class.getName(), started(screen).getComponent().getClassName());
            assertTrue(screen.isFinishing());
        }
    }

    @Test
    public void analyticsPageTurnsTappedLinksIntoAnAdsFilterAndOffersHousePlus() throws Exception {
        AdsListActivity feed = startApp();
        signIn(1);
        tile(feed, 13);
        PriceAnalyticsActivity analytics = next(feed, PriceAnalyticsActivity.class);
        WebView webView = analytics.findViewById(R.id.webView);
        assertEquals("https://www.house.kg/en/rajony-bishkeka?price_type=1&date_range=2&type_id=1&app_view=1", loaded(webView));

        // A true result means the client handled the link itself. The link's type_id, category_id,
        // rooms and child_district become four filter keys: category_id is renamed to category,
        // rooms 1,3 is split into the array [1,3] and the district gets the in operator, while
        // price_type, from_dist and app_view are left out.
        assertTrue(tap(webView, "https://www.house.kg/rajony-bishkeka?type_id=1&category_id=1&rooms=1,3&child_district=5&price_type=1&from_dist=2&app_view=1"));
        Intent ads = started(analytics);
        assertEquals(AdsResultListActivity.class.getName(), ads.getComponent().getClassName());
        assertTrue(ads.getBooleanExtra("isSkipSearchSave", false));
        JSONObject filter = new JSONObject(ads.getStringExtra("filterQueryStr"));
        assertEquals(4, filter.length());
        assertEquals("1", filter.getJSONObject("type_id").getString("value"));
        assertEquals("1", filter.getJSONObject("category").getString("value"));
        assertEquals("[1,3]", filter.getJSONObject("rooms").getJSONArray("value").toString());
        assertEquals("in", filter.getJSONObject("micro_district").getString("operator"));

        // A callback link is not a page: it asks the screen to open the paid-feature form, tagged
        // with the price_analytics feature.
        tap(webView, "callback://offerHousePlus");
        Intent plus = started(analytics);
        assertEquals(CreateHousePlusActivity.class.getName(), plus.getComponent().getClassName());
        assertEquals("price_analytics", plus.getStringExtra("feature"));
    }

    @Test
    public void statisticsPageLoadsAndKeepsItsLinks() throws Exception {
        AdsListActivity feed = startApp();
        signIn(1);
        drawer(feed, 13);
        PriceStatsActivity stats = next(feed, PriceStatsActivity.class);
        WebView webView = stats.findViewById(R.id.webView);
        assertEquals("https://www.house.kg/en/statistics/m2/?app=1", loaded(webView));
        // Unlike on the analytics page, a link here is loaded in the same WebView.
        tap(webView, "https://www.house.kg/en/statistics/m2/?app=1&rooms=2");
        assertEquals("https://www.house.kg/en/statistics/m2/?app=1&rooms=2", loaded(webView));
    }
}
