package com.selbevia.housekg.pages;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.webkit.WebView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.selbevia.housekg.R;
import com.selbevia.housekg.common.Utilities;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class MagazineTest extends PagesTestBase {

    /** The categories as Utilities.openArticleWebviewPage reads them: name = {id, slug}. */
    @Before
    public void articleCategories() throws Exception {
        JSONArray categories = new JSONArray();
        String[] slugs = {"novosti", "sovety-pokupatelyam", "analitika-rynka"};
        for (int i = 0; i < slugs.length; i++) {
            categories.put(new JSONObject().put("id", i + 1).put("name", new JSONObject().put("id", i + 1).put("slug", slugs[i])));
        }
        server.db.getJSONObject("dictionary").put("article_categories", categories);
    }

    @Test
    public void readsTheMagazineAndAnArticle() {
        Activity home = home();
        Utilities.openMagazinePage(home, true);
        MagazineActivity magazine = next(home, MagazineActivity.class);
        RecyclerView list = magazine.findViewById(R.id.recycleView);

        row(magazine, list, 20, 0).performClick();

        MagazineArticleActivity article = next(magazine, MagazineArticleActivity.class);
        assertEquals("Как выбрать квартиру в новостройке", article.getTitle().toString());
        assertEquals("https://www.listings.example/en/magazine/sovety-pokupatelyam/kak-vybrat-kvartiru-v-novostroyke?app_view=1",
                loaded(article.findViewById(R.id.webview)));
    }

    @Test
    public void scrollingLoadsTheNextPageAndRefreshStartsOver() {
        Activity home = home();
        Utilities.openMagazinePage(home, true);
        MagazineActivity magazine = next(home, MagazineActivity.class);
        RecyclerView list = magazine.findViewById(R.id.recycleView);
        row(magazine, list, 20, 0);
        assertEquals(20, list.getAdapter().getItemCount());

        list.scrollBy(0, 100_000);
        waitFor(magazine, () -> list.getAdapter().getItemCount() == 22);

        SwipeRefreshLayout swipe = magazine.findViewById(R.id.swipeContainer);
        swipe.setRefreshing(true);
        org.robolectric.util.ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        waitFor(magazine, () -> !swipe.isRefreshing());
        assertEquals(20, list.getAdapter().getItemCount());
    }
}
