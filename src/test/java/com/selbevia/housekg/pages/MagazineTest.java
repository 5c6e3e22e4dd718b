/*
 * Drives the magazine screens from the feed: a home tile opens the list, a tapped row opens an
 * article in a WebView, scrolling to the end pulls a second page and a refresh returns to the
 * first. Before each test the server's product dictionary is edited so the feed shows this tile.
 */
package com.selbevia.housekg.pages;

import static org.junit.Assert.assertEquals;

import com.selbevia.housekg.ads.AdsListActivity;
import android.webkit.WebView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.selbevia.housekg.R;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class MagazineTest extends PagesTestBase {

    /**
     * The feed shows the magazine tile where the realty check (product 22) is not offered, and the drawer's magazine
     * item is not in its list: a stand-in without product 22.
     */
    @Before
    public void magazineTile() throws Exception {
        JSONArray products = server.db.getJSONObject("dictionary").getJSONObject("products").getJSONObject("data").getJSONArray("list");
        // Walks backwards so that a removal never shifts an index still to be checked.
        for (int i = products.length() - 1; i >= 0; i--) if (products.getJSONObject(i).getInt("id") == 22) products.remove(i);
    }

    @Test
    public void readsTheMagazineAndAnArticle() {
        AdsListActivity feed = startApp();
        tile(feed, 6);
        MagazineActivity magazine = next(feed, MagazineActivity.class);
        RecyclerView list = magazine.findViewById(R.id.recycleView);

        row(magazine, list, 20, 0).performClick();

        MagazineArticleActivity article = next(magazine, MagazineArticleActivity.class);
        assertEquals("Как выбрать квартиру в новостройке", article.getTitle().toString());
        assertEquals("https://www.listings.example/en/magazine/sovety-pokupatelyam/kak-vybrat-kvartiru-v-novostroyke?app_view=1",
                loaded(article.findViewById(R.id.webview)));
    }

    @Test
    public void scrollingLoadsTheNextPageAndRefreshStartsOver() {
        AdsListActivity feed = startApp();
        tile(feed, 6);
        MagazineActivity magazine = next(feed, MagazineActivity.class);
        RecyclerView list = magazine.findViewById(R.id.recycleView);
        row(magazine, list, 20, 0);
        assertEquals(20, list.getAdapter().getItemCount());

        // Scrolling past the end asks for the next page: 20 rows plus 2 more gives the 22 awaited
        // below.
        list.scrollBy(0, 100_000);
        waitFor(magazine, () -> list.getAdapter().getItemCount() == 22);

        SwipeRefreshLayout swipe = magazine.findViewById(R.id.swipeContainer);
        swipe.setRefreshing(true);
        // setRefreshing(true) only shows the spinner and does not call the listener, so the
        // listener is read from the layout's private field and fired by hand.
        org.robolectric.util.ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        waitFor(magazine, () -> !swipe.isRefreshing());
        // A refresh reloads only the first page, so the count falls from 22 back to 20.
        assertEquals(20, list.getAdapter().getItemCount());
    }
}
