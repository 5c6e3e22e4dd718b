/*
 * Tests the favourites tab of the main screen: favourite ads, and saved searches being listed,
 * renamed, deleted, paged, run and having notifications switched off. Rows are seeded into the
 * server's tables before signIn and startApp. The results are checked by polling the server's rows
 * and the list with waitFor. pickAction and sheet drive the options bottom sheet, and CabinetTest
 * reuses sheet.
 */
package com.selbevia.housekg.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Switch;
import android.widget.EditText;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.tabs.TabLayout;
import com.selbevia.housekg.AppTestBase;
import com.selbevia.housekg.R;
import com.selbevia.housekg.ads.AdsListActivity;
import com.selbevia.housekg.ads.AdsResultListActivity;
import com.selbevia.housekg.common.SharedData;
import com.selbevia.housekg.helpers.bottomsheet.BottomSheetCustomFragment;
import com.selbevia.housekg.login.LoginActivity;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Favourite ads and saved searches in the main screen's favourites tab. */
public class FavoritesTest extends AppTestBase {

    static View openFavorites(AdsListActivity main) {
        // The fragment is looked up once, right after the tap, so it must already be registered
        // under favoritesFragment. Only its view and visibility are waited for.
        main.findViewById(R.id.favorites_item).performClick();
        Fragment f = main.getSupportFragmentManager().findFragmentByTag("favoritesFragment");
        waitFor(main, () -> f.getView() != null && f.isVisible());
        return f.getView();
    }

    void saveSearches(int userId, int count) throws Exception {
        // Each search has its own hash of the form h<user>-<i>, notifications on, newest-first
        // sorting and a category filter with value 1.
        for (int i = 0; i < count; i++) {
            server.insert("search_results", new JSONObject().put("user_id", userId).put("title", "Квартиры " + i)
                    .put("custom_title", JSONObject.NULL).put("send_notifications", 1).put("sort_by", "upped_at desc")
                    .put("hash", "h" + userId + "-" + i).put("filter", new JSONObject().put("category", new JSONObject().put("value", 1).put("operator", "="))));
        }
    }

    /** Taps the options of the first saved search and picks an action of the sheet (0 rename, 1 delete). */
    static void pickAction(AdsListActivity main, RecyclerView list, int action) {
        // Only the first laid-out row is used, so callers scroll that row into first place
        // beforehand.
        list.getChildAt(0).findViewById(R.id.options_btn).performClick();
        waitFor(main, () -> sheet(main) != null && sheet(main).getView() != null);
        RecyclerView rows = sheet(main).getView().findViewById(R.id.recycleView);
        // The sheet has exactly two rows: rename at index 0 and delete at index 1.
        waitFor(main, () -> rows.getChildCount() == 2);
        rows.getChildAt(action).performClick();
        // Returns once the sheet is gone. Any dialog the action opens is left to the caller.
        waitFor(main, () -> sheet(main) == null);
    }

    static BottomSheetCustomFragment sheet(AdsListActivity main) {
        // Returns the first added BottomSheetCustomFragment, or null when there is none. Callers
        // treat null as meaning the sheet is closed.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof BottomSheetCustomFragment && f.isAdded()) return (BottomSheetCustomFragment) f;
        }
        return null;
    }

    @Test
    public void favouriteAdsAndSavedSearchesAreListedRenamedAndDeleted() throws Exception {
        // Gives user 1 two favourites and user 2 one. The wait for 2 items below shows that only
        // the signed-in user's favourites are listed.
        server.list("favourites").put(new JSONObject().put("user_id", 1).put("ad_id", 5)).put(new JSONObject().put("user_id", 1).put("ad_id", 7))
                .put(new JSONObject().put("user_id", 2).put("ad_id", 8));
        // User 1 gets two saved searches and user 2 gets one, so the searches tab should show two
        // rows.
        saveSearches(1, 2);
        saveSearches(2, 1);
        signIn(1);
        AdsListActivity main = startApp();
        View favorites = openFavorites(main);
        RecyclerView list = favorites.findViewById(R.id.recycle_view);
        // Two items: ads 5 and 7.
        waitFor(main, () -> list.getAdapter().getItemCount() == 2);

        ((TabLayout) favorites.findViewById(R.id.tabLayout)).getTabAt(1).select();
        // The options_btn check tells saved-search rows apart from the favourite-ad rows shown
        // before.
        waitFor(main, () -> list.getChildCount() == 2 && list.getChildAt(0).findViewById(R.id.options_btn) != null);

        // rename the newest one
        pickAction(main, list, 0);
        AlertDialog rename = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) rename.findViewById(R.id.input_txt)).setText("Мой поиск");
        rename.findViewById(R.id.save_search_btn).performClick();
        // Search 2 is user 1's second insert. The wait polls this row until its custom_title holds
        // the new name and the dialog has closed.
        JSONObject newest = server.byId("search_results", 2);
        waitFor(main, () -> "Мой поиск".equals(newest.optString("custom_title")) && !rename.isShowing());

        // delete it
        pickAction(main, list, 1);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // One search is left, and the server no longer has a row with id 2.
        waitFor(main, () -> list.getAdapter().getItemCount() == 1);
        assertEquals(null, server.find("search_results", "id", 2));
    }

    @Test
    public void renamingAfterPagingReloadsTheFirstPage() throws Exception {
        // 25 searches make one full page of 20 plus a second page of 5.
        saveSearches(1, 25);
        signIn(1);
        AdsListActivity main = startApp();
        View favorites = openFavorites(main);
        RecyclerView list = favorites.findViewById(R.id.recycle_view);
        ((TabLayout) favorites.findViewById(R.id.tabLayout)).getTabAt(1).select();
        waitFor(main, () -> list.getAdapter().getItemCount() == 20);
        // the next page is asked for while the third item from the end is the last one shown
        waitFor(main, () -> {
            // Scrolls 40 px per poll until the second page is appended: 20 + 5 = 25.
            list.scrollBy(0, 40);
            return list.getAdapter().getItemCount() == 25;
        });
        // Scrolling back to the top makes the first search the first child, which is the row
        // pickAction uses.
        list.scrollToPosition(0);
        waitFor(main, () -> list.getChildAt(0) != null && list.getChildAt(0).findViewById(R.id.options_btn) != null);

        pickAction(main, list, 0);
        AlertDialog rename = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) rename.findViewById(R.id.input_txt)).setText("Новое имя");
        rename.findViewById(R.id.save_search_btn).performClick();
        waitFor(main, () -> !rename.isShowing());
        // A rename reloads the list from the first page, so the count drops from 25 back to 20.
        waitFor(main, () -> list.getAdapter().getItemCount() == 20);
    }

    @Test
    public void loggedOutFavouritesAskToSignIn() {
        // No signIn here, so the tab opens logged out.
        AdsListActivity main = startApp();
        View favorites = openFavorites(main);
        assertEquals(View.VISIBLE, favorites.findViewById(R.id.noLoggedIn_lt).getVisibility());
        assertEquals(main.getString(R.string.login_to_save_favorites),
                ((android.widget.TextView) favorites.findViewById(R.id.noLoggedIn_txt)).getText().toString());
        favorites.findViewById(R.id.login_btn).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void aSavedSearchRunsWithItsFilterAndItsNotificationsSwitchOff() throws Exception {
        // One search with a price range from 40000 to 90000 and sorting by price descending.
        server.insert("search_results", new JSONObject().put("user_id", 1).put("title", "Квартиры до 90000").put("custom_title", JSONObject.NULL)
                .put("send_notifications", 1).put("sort_by", "price desc").put("hash", "h1-price")
                .put("filter", new JSONObject().put("category", new JSONObject().put("value", 1).put("operator", "="))
                        .put("price", new JSONArray().put(new JSONObject().put("value", 40000).put("operator", ">="))
                                .put(new JSONObject().put("value", 90000).put("operator", "<=")))));
        signIn(1);
        AdsListActivity main = startApp();
        View favorites = openFavorites(main);
        RecyclerView list = favorites.findViewById(R.id.recycle_view);
        ((TabLayout) favorites.findViewById(R.id.tabLayout)).getTabAt(1).select();
        // itemView_rt is the part of a search row that runs the search.
        waitFor(main, () -> list.getChildCount() == 1 && list.getChildAt(0).findViewById(R.id.itemView_rt) != null);

        list.getChildAt(0).findViewById(R.id.itemView_rt).performClick();
        Intent run = shadowOf(main).getNextStartedActivity();
        assertEquals(AdsResultListActivity.class.getName(), run.getComponent().getClassName());
        // The run carries isSkipSearchSave as true, plus the stored filter as a JSON string with
        // the same values and operators.
        assertTrue(run.getBooleanExtra("isSkipSearchSave", false));
        JSONObject filter = new JSONObject(run.getStringExtra("filterQueryStr"));
        assertEquals("{\"value\":1,\"operator\":\"=\"}", filter.getJSONObject("category").toString());
        assertEquals("[{\"value\":40000,\"operator\":\">=\"},{\"value\":90000,\"operator\":\"<=\"}]", filter.getJSONArray("price").toString());
        // sortedChoiceIndex indexes the values of the app's sort map in iteration order. The entry
        // it points to must be key price with order desc.
        JSONObject sort = new JSONArray(((SharedData) main.getApplication()).getMapData("sort").values()).getJSONObject(run.getIntExtra("sortedChoiceIndex", -1));
        assertEquals("price desc", sort.getString("key") + " " + sort.getString("order"));

        ((Switch) list.getChildAt(0).findViewById(R.id.switch_btn)).performClick();
        JSONObject saved = server.find("search_results", "hash", "h1-price");
        waitFor(main, () -> saved.optInt("send_notifications") == 0);
    }
}
