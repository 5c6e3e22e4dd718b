/*
 * Checks two web pages: the credit page's URL, built from a campaign and the signed-in user, and
 * the advertisers page deciding which tapped links stay inside its WebView.
 */
package com.selbevia.housekg.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.selbevia.housekg.ads.AdsListActivity;
import android.content.Intent;
import android.webkit.WebView;
import com.selbevia.housekg.R;
import com.selbevia.housekg.common.Utilities;
import org.json.JSONObject;
import org.junit.Test;

public class WebPagesTest extends PagesTestBase {

    @Test
    public void creditPageCarriesTheUsersParameters() throws Exception {
        AdsListActivity feed = startApp();
        signIn(1);
        Utilities.openCreditLeadCalcPage(feed, new JSONObject().put("calculator", true).put("id", 5).put("campaign", "spring"),
                "Рассчитать", "ad_detail");
        CreditActivity credit = next(feed, CreditActivity.class);
        // The campaign's id 5 and the source ad_detail go into the path, and user 1's id and phone
        // go into the query; the calculator flag and campaign name do not show in the URL.
        assertEquals("https://www.listings.example/en/app/leads/5/ad_detail?source=1&user_id=1&phone=996700000001",
                loaded(credit.findViewById(R.id.webView)));
    }

    @Test
    public void advertisersPageKeepsItsOwnPagesAndOpensOthersOutside() {
        AdsListActivity feed = startApp();
        drawer(feed, 28);
        ForAdvertisersActivity page = next(feed, ForAdvertisersActivity.class);
        WebView webView = page.findViewById(R.id.webView);
        assertEquals("https://www.portal.example/en/reklama/?app_view", loaded(webView));

        tap(webView, "https://www.portal.example/en/reklama/?app_view&tab=prices");
        assertEquals("https://www.portal.example/en/reklama/?app_view&tab=prices", loaded(webView));
        // A link within the page's own path reloads the WebView and starts nothing.
        assertNull(started(page));

        tap(webView, "https://www.portal.example/files/price-list.pdf");
        Intent outside = started(page);
        // A link off that path, even on the same host, goes to an outside ACTION_VIEW intent.
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://www.portal.example/files/price-list.pdf", outside.getDataString());
    }
}
