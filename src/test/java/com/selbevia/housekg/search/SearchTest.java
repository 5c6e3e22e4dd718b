/*
 * Tests the search form, its results list and the results map by driving their views and web-view
 * callbacks under Robolectric, against the test server's seeded ads. Most tests open the form from
 * the main screen, set rows by fixed position, run the search and compare the number of result
 * rows with a count of matching active ads from the server, plus the exact filter fragments found
 * in the logged request. Other tests launch the form or results screen directly with the intents
 * that other screens send, and check the answers the form hands back. The ROW_ constants must
 * match the form's row order.
 */
package com.selbevia.housekg.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.SearchView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.selbevia.housekg.AppTestBase;
import com.selbevia.housekg.R;
import com.selbevia.housekg.ads.AdDetailActivity;
import com.selbevia.housekg.ads.AdsListActivity;
import com.selbevia.housekg.ads.AdsResultListActivity;
import com.selbevia.housekg.common.SharedData;
import com.selbevia.housekg.helpers.bottomsheet.BottomSheetCustomFragment;
import com.selbevia.housekg.helpers.listsearch.ListSearchTableView;
import com.selbevia.housekg.pages.CategorySelectActivity;
import java.util.LinkedHashMap;
import java.util.function.Predicate;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

public class SearchTest extends AppTestBase {

    // rows of the search form, in its order
    private static final int ROW_REGION = 3, ROW_TOWN = 4, ROW_MICRO = 5, ROW_ROOMS_2 = 8, ROW_PRICE = 12,
            ROW_SQUARE = 14, ROW_RESET = 18;

    // ---- helpers ----

    /** The search form as the main screen's search button opens it. */
    private SearchAdsActivity openSearch() {
        // The main screen's menu_item starts the search form; next() takes that started intent and
        // launches the form from it.
        AdsListActivity main = startApp();
        shadowOf(main).clickMenuItem(R.id.menu_item);
        return next(main, SearchAdsActivity.class);
    }

    /**
     * Scrolls first because a RecyclerView only binds rows near the visible area, then waits until
     * the row at that position has a bound holder.
     */
    private static RecyclerView.ViewHolder row(Activity a, int position) {
        RecyclerView rv = a.findViewById(R.id.recycleView);
        rv.scrollToPosition(position);
        waitFor(a, () -> rv.findViewHolderForAdapterPosition(position) != null);
        return rv.findViewHolderForAdapterPosition(position);
    }

    /**
     * A click toggles the box, so calling this twice on a row unticks it again.
     */
    private static void check(Activity a, int position) {
        ((CheckBox) row(a, position).itemView.findViewById(R.id.checkbox_btn)).performClick();
    }

    /**
     * Focuses the field before setting its text, as typing into it would.
     */
    private static void type(Activity a, int position, int field, String text) {
        TextInputEditText edit = row(a, position).itemView.findViewById(field);
        edit.requestFocus();
        edit.setText(text);
    }

    /** Opens a select row's bottom sheet and picks that entry, as a tap on it does. */
    private static void pick(SearchAdsActivity search, int position, JSONObject choice) throws Exception {
        row(search, position).itemView.findViewById(R.id.input_txt).performClick();
        waitFor(search, () -> sheet(search) != null);
        sheet(search).onItemClick(0, choice, (RadioButton) null);
        waitFor(search, () -> sheet(search) == null);
    }

    /**
     * Returns the first BottomSheetCustomFragment the manager lists, whether or not it is still
     * added.
     */
    private static BottomSheetCustomFragment sheet(SearchAdsActivity search) {
        for (androidx.fragment.app.Fragment f : search.getSupportFragmentManager().getFragments()) {
            if (f instanceof BottomSheetCustomFragment) return (BottomSheetCustomFragment) f;
        }
        return null;
    }

    /**
     * Runs the search and waits for the results list to have rows, so it only suits searches that
     * match at least one ad.
     */
    private static AdsResultListActivity results(SearchAdsActivity search) {
        search.findViewById(R.id.search_btn).performClick();
        waitFor(search, () -> shadowOf(search).peekNextStartedActivity() != null);
        AdsResultListActivity results = next(search, AdsResultListActivity.class);
        waitFor(results, () -> ((RecyclerView) results.findViewById(R.id.recycle_view)).getAdapter().getItemCount() > 0);
        return results;
    }

    /** Active seed ads that the condition keeps. */
    private int count(Predicate<JSONObject> keep) {
        JSONArray ads = server.list("ads");
        int n = 0;
        for (int i = 0; i < ads.length(); i++) {
            JSONObject ad = ads.optJSONObject(i);
            if (ad.optInt("status") == 1 && keep.test(ad)) n++;
        }
        return n;
    }

    /** Rows of the results list: the ads plus the ad slot before the fifth. */
    private static int rows(int ads) {
        return ads + (ads >= 5 ? 1 : 0);
    }

    /**
     * Scans from the newest line. Plus signs become %2B before decoding so they survive, because
     * URLDecoder would otherwise turn them into spaces. Returns null when no GET to that path was
     * logged.
     */
    private String lastRequest(String path) {
        for (int i = server.log.size() - 1; i >= 0; i--) {
            String line = java.net.URLDecoder.decode(server.log.get(i).replace("+", "%2B"), java.nio.charset.StandardCharsets.UTF_8);
            if (line.startsWith("GET " + path)) return line;
        }
        return null;
    }

    /**
     * Plays the page's side of the map: load finished, then the mapLoaded and mapMoved links. The
     * bounds are latitude 42.80 to 42.95 and longitude 74.50 to 74.70 at zoom 13, and the tests
     * count seed ads against exactly these numbers.
     */
    private static void moveMap(AdsResultListActivity results, WebView map) {
        ShadowWebView web = shadowOf(map);
        web.getWebViewClient().onPageFinished(map, web.getLastLoadedUrl());
        web.getWebViewClient().shouldOverrideUrlLoading(map, "app://mapLoaded");
        web.getWebViewClient().shouldOverrideUrlLoading(map, "app://mapMoved?zoom=13&southWestLat=42.80&southWestLng=74.50"
                + "&northEastLat=42.95&northEastLng=74.70&lat=42.87&lng=74.59");
    }

    // ---- the jobs ----

    @Test
    public void searchWithFiltersShowsTheMatchingAds() throws Exception {
        SearchAdsActivity search = openSearch();
        check(search, ROW_ROOMS_2);
        type(search, ROW_SQUARE, R.id.titleFrom_txt, "50");

        AdsResultListActivity results = results(search);

        // An ad without a square counts as 0 and so is left out, as the server's >= 50 would leave
        // it out.
        int expected = count(ad -> ad.optInt("type_id") == 1 && ad.optInt("rooms") == 2 && ad.optDouble("square", 0) >= 50);
        // Guards against a vacuous match where both sides are zero.
        assertTrue(expected > 0);
        assertEquals(rows(expected), ((RecyclerView) results.findViewById(R.id.recycle_view)).getAdapter().getItemCount());
        String request = lastRequest("/ads?");
        // Ticked room boxes are sent as a list with the in operator; the square field's lower end
        // is sent as a one-element range with >=.
        assertTrue(request, request.contains("\"rooms\":{\"value\":[2],\"operator\":\"in\"}"));
        assertTrue(request, request.contains("\"square\":[{\"value\":50,\"operator\":\">=\"}]"));
    }

    @Test
    public void sortReloadsTheResultsInThatOrderAndIsRemembered() throws Exception {
        AdsResultListActivity results = results(openSearch());
        results.findViewById(R.id.sort_order_layout).performClick();
        // the radio dialog answers its listener, the results screen
        results.onPositiveClick(2);
        // Sort index 2 is the price order, cheapest first.
        waitFor(results, () -> lastRequest("/ads?").contains("orderby=price&sort=asc"));

        // The chosen sort is kept in the stored search-form items under searchFormItems20, so the
        // next search starts with it.
        assertEquals(2, ((SharedData) results.getApplication()).getItemMapFromPref("searchFormItems20").get("sort").selectedIndex);
        assertEquals(((TextView) results.findViewById(R.id.sort_txt)).getText().toString(),
                results.getString(R.string.price_cheap_ads));
    }

    @Test
    public void theResultsSwitchToTheMapAndBack() throws Exception {
        AdsResultListActivity results = results(openSearch());
        results.findViewById(R.id.mapView_rb).performClick();
        WebView map = results.findViewById(R.id.mapView);
        // The results map loads the extended page, not the basic one used for picking a point.
        assertEquals("file:///android_asset/2gis/extended_map.html", shadowOf(map).getLastLoadedUrl());
        assertEquals(View.VISIBLE, results.findViewById(R.id.mapView_lt).getVisibility());

        moveMap(results, map);
        TextView counter = results.findViewById(R.id.mapCounterLabel_txt);
        waitFor(results, () -> counter.getText().length() > 0);
        // Strict bounds on both axes, the same box that moveMap reports.
        int inBounds = count(ad -> ad.optInt("type_id") == 1 && ad.optDouble("latitude") > 42.80 && ad.optDouble("latitude") < 42.95
                && ad.optDouble("longitude") > 74.50 && ad.optDouble("longitude") < 74.70);
        assertTrue(counter.getText().toString(), counter.getText().toString().contains(String.valueOf(inBounds)));
        // The request writes the bounds without trailing zeros, so 42.80 is sent as 42.8.
        assertTrue(lastRequest("/map-cluster").contains("start_coordinate=42.8,74.5&end_coordinate=42.95,74.7"));

        results.findViewById(R.id.listView_rb).performClick();
        assertEquals(View.VISIBLE, results.findViewById(R.id.ads_list_rt).getVisibility());
        assertEquals(View.GONE, results.findViewById(R.id.mapView_lt).getVisibility());
        // Switching back stores 0 as the listing mode, the list.
        assertEquals(0, ((SharedData) results.getApplication()).getIntFromPref("ads_listing_selected_key"));
    }

    @Test
    public void aMarkerOfTwoAdsOpensThemAndOneOpensItsPage() throws Exception {
        // a second ad at the point of ad 1
        JSONObject twin = new JSONObject(server.byId("ads", 1).toString()).put("id", 31).put("slug", "ad-31");
        // The twin goes into the server's list before the search, so it is part of the results and
        // of the map markers.
        server.list("ads").put(twin);
        AdsResultListActivity results = results(openSearch());
        results.findViewById(R.id.mapView_rb).performClick();
        WebView map = results.findViewById(R.id.mapView);
        moveMap(results, map);
        // The markers are drawn by evaluated script; waiting for setNonGroupedMarkers means the
        // page has the ads before the click.
        waitFor(results, () -> shadowOf(map).getLastEvaluatedJavascript() != null
                && shadowOf(map).getLastEvaluatedJavascript().startsWith("setNonGroupedMarkers("));

        // A marker click with an empty id and a point opens a results screen holding the ads at
        // that point.
        shadowOf(map).getWebViewClient().shouldOverrideUrlLoading(map, "app://markerClicked?id=&lat=42.8776&lng=74.5738");
        AdsResultListActivity point = next(results, AdsResultListActivity.class);
        RecyclerView list = point.findViewById(R.id.recycle_view);
        waitFor(point, () -> list.getAdapter().getItemCount() == 2);

        waitFor(point, () -> list.findViewHolderForAdapterPosition(0) != null);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent detail = shadowOf(point).getNextStartedActivity();
        assertEquals(AdDetailActivity.class.getName(), detail.getComponent().getClassName());
        int id = new JSONObject(detail.getStringExtra("data")).getInt("ad_id");
        // The two ads at the point come in no fixed order, so either id may be first.
        assertTrue(id == 1 || id == 31);
    }

    @Test
    public void aCategoryOpensItsAds() throws Exception {
        AdsListActivity main = startApp();
        // The category tiles are found by resource name, and the wait below lets them appear after
        // the main screen has loaded its data.
        int saleTile = main.getResources().getIdentifier("type_1", "id", main.getPackageName());
        waitFor(main, () -> main.findViewById(saleTile) != null);
        main.findViewById(saleTile).performClick();
        CategorySelectActivity categories = next(main, CategorySelectActivity.class);

        row(categories, 0).itemView.performClick(); // flats
        AdsResultListActivity results = next(categories, AdsResultListActivity.class);
        RecyclerView list = results.findViewById(R.id.recycle_view);
        int expected = count(ad -> ad.optInt("type_id") == 1 && ad.optInt("category") == 1);
        // The list only reaches this count once the category's ads have loaded, so waiting on the
        // exact count also waits for loading.
        waitFor(results, () -> list.getAdapter().getItemCount() == rows(expected));
        // The top navigation shows a single chip, the chosen category.
        assertEquals(1, ((android.view.ViewGroup) results.findViewById(R.id.topnav_category_layout)).getChildCount());
        assertTrue(lastRequest("/ads?").contains("\"category\":{\"value\":1,\"operator\":\"=\"}"));
    }

    @Test
    public void aSavedSearchIsStoredAndOpensAgain() throws Exception {
        // Signs in before opening the form, then saves through the form's menu.
        signIn(1);
        SearchAdsActivity search = openSearch();
        check(search, ROW_ROOMS_2);
        shadowOf(search).clickMenuItem(R.id.menu_item_save_search);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.input_txt)).setText("Двушки");
        ((android.widget.Switch) dialog.findViewById(R.id.switch_btn)).setChecked(false);
        dialog.findViewById(R.id.save_search_btn).performClick();
        // The save goes through the server, so the test waits until it has stored exactly one
        // search.
        waitFor(search, () -> server.list("search_results").length() == 1);
        JSONObject saved = server.list("search_results").getJSONObject(0);
        assertEquals("Двушки", saved.getString("custom_title"));
        assertEquals(0, saved.getInt("send_notifications"));

        // the saved search's link (a chat message or a push names it by its hash) opens its ads
        Intent link = new Intent(RuntimeEnvironment.getApplication(), AdsResultListActivity.class)
                .putExtra("isChatSavedSearchResults", true).putExtra("hash", saved.getString("hash"));
        // Opens the results the way such a link does, with only the saved search's hash and no
        // filter.
        AdsResultListActivity results = launch(AdsResultListActivity.class, link);
        RecyclerView list = results.findViewById(R.id.recycle_view);
        int expected = count(ad -> ad.optInt("type_id") == 1 && ad.optInt("rooms") == 2);
        waitFor(results, () -> list.getAdapter().getItemCount() == rows(expected));
        // The results are loaded from the batch endpoint under that hash, not from a fresh /ads
        // query.
        assertTrue(lastRequest("/search-result/batch/" + saved.getString("hash")) != null);
    }

    /** The micro-district row opens the list search (multiple choice): boxes ticked in and out of its search come back together. */
    @Test
    public void microDistrictsArePickedFromTheListSearch() throws Exception {
        SearchAdsActivity search = openSearch();
        // Region "1" from the app's stored map data; its first town is picked next, since the
        // micro-district row needs a town to open its list.
        JSONObject region = ((SharedData) search.getApplication()).getMapData("region").get("1");
        pick(search, ROW_REGION, region);
        pick(search, ROW_TOWN, region.getJSONArray("towns").getJSONObject(0));
        row(search, ROW_MICRO).itemView.findViewById(R.id.input_txt).performClick();
        ListSearchTableView list = next(search, ListSearchTableView.class);

        SearchView query = list.findViewById(R.id.searchView);
        RecyclerView rv = list.findViewById(R.id.recycleView);
        query.setQuery("алам", false);
        // With the query "алам" the list shows two rows; position 1 is the micro-district, the
        // other is the district the comment names.
        waitFor(list, () -> rv.getAdapter().getItemCount() == 2); // Ленинский район, Аламедин-1
        check(list, 1);
        query.setQuery("", false);
        // Clearing the query brings back all 12 rows; the earlier tick is kept and a second box is
        // ticked on the full list.
        waitFor(list, () -> rv.getAdapter().getItemCount() == 12);
        check(list, 4); // Асанбай
        shadowOf(list).clickMenuItem(R.id.menu_item_done);
        // Hands the list screen's result to the form, as the system would on finishing.
        shadowOf(search).receiveResult(list.getIntent(), shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());

        // Both ticked ids come back as one in filter, whichever list view they were ticked in.
        assertEquals("\"micro_district\":{\"value\":[2,3],\"operator\":\"in\"}", search.buildFilterMap().get("micro_district"));
        waitFor(search, () -> "Аламедин-1, Асанбай".equals(
                ((TextView) row(search, ROW_MICRO).itemView.findViewById(R.id.input_txt)).getText().toString()));
    }

    // ---- rules ----

    /** The results screen hands its filter and sort over; the form keeps what it has no row for and sends the rest again. */
    @Test
    public void anIncomingFilterFillsTheFormAndRunsWithItsOperators() throws Exception {
        startApp();
        // The filter uses the operators =, in, a two-ended range and !=; the floor condition is
        // one the form has no row for.
        String filter = "{\"type_id\":{\"value\":1,\"operator\":\"=\"},\"micro_district\":{\"value\":[1,2],\"operator\":\"in\"},"
                + "\"square\":[{\"value\":40,\"operator\":\">=\"},{\"value\":60,\"operator\":\"<=\"}],\"floor\":{\"value\":1,\"operator\":\"!=\"}}";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchAdsActivity.class)
                .putExtra("filterQueryStr", filter + "&sortIndex=3").putExtra("adListingSelectedSegment", 0);
        SearchAdsActivity search = launch(SearchAdsActivity.class, intent);
        // the filter names no town, so the micro-district row has no list to open
        row(search, ROW_MICRO).itemView.findViewById(R.id.input_txt).performClick();
        // A click on the micro-district row starts nothing, because the incoming filter sets no
        // town.
        assertNull(shadowOf(search).peekNextStartedActivity());

        AdsResultListActivity results = results(search);
        int expected = count(ad -> ad.optInt("type_id") == 1 && (ad.optInt("micro_district") == 1 || ad.optInt("micro_district") == 2)
                && ad.optDouble("square") >= 40 && ad.optDouble("square") <= 60 && ad.optInt("floor") != 1);
        assertEquals(rows(expected), ((RecyclerView) results.findViewById(R.id.recycle_view)).getAdapter().getItemCount());
        String request = lastRequest("/ads?");
        assertTrue(request, request.contains("\"floor\":{\"value\":1,\"operator\":\"!=\"}"));
        // Sort index 3 is price, most expensive first.
        assertTrue(request, request.contains("orderby=price&sort=desc"));
        // The two-ended square range is sent back exactly as it came in, in the same order.
        assertTrue(request, request.contains("\"square\":[{\"value\":40,\"operator\":\">=\"},{\"value\":60,\"operator\":\"<=\"}]"));
    }

    /** The range row reports both ends; its clear icon drops one end; the reset row empties the form. */
    @Test
    public void rangeClearAndResetRowsOfTheForm() throws Exception {
        SearchAdsActivity search = openSearch();
        type(search, ROW_PRICE, R.id.titleFrom_txt, "10000");
        type(search, ROW_PRICE, R.id.titleTo_txt, "60000");
        // Each end of the range goes in as its own condition, lower end first.
        assertEquals("\"price\":[{\"value\":10000,\"operator\":\">=\"},{\"value\":60000,\"operator\":\"<=\"}]",
                search.buildFilterMap().get("price"));
        // Any price condition also brings a currency entry into the filter.
        assertTrue(search.buildFilterMap().containsKey("currency"));

        ((TextInputLayout) row(search, ROW_PRICE).itemView.findViewById(R.id.hintFrom_txt)).findViewById(
                com.google.android.material.R.id.text_input_end_icon).performClick();
        assertEquals("\"price\":[{\"value\":60000,\"operator\":\"<=\"}]", search.buildFilterMap().get("price"));

        row(search, ROW_RESET).itemView.findViewById(R.id.reset_btn).performClick();
        LinkedHashMap<String, String> filter = search.buildFilterMap();
        // After the reset only the type condition is left in the filter.
        assertEquals(1, filter.size());
        assertTrue(filter.containsKey("type_id"));
    }

    /** The results map gets mapRefresh with the chosen town's place; a dealer page gets its filter back. */
    @Test
    public void eachCallerGetsTheAnswerItReads() throws Exception {
        startApp();
        Intent fromMap = new Intent(RuntimeEnvironment.getApplication(), SearchAdsActivity.class)
                .putExtra("filterQueryStr", "").putExtra("adListingSelectedSegment", 1).putExtra("mapBounds", "null");
        SearchAdsActivity search = launch(SearchAdsActivity.class, fromMap);
        SharedData app = (SharedData) search.getApplication();
        JSONObject region = app.getMapData("region").get("1");
        pick(search, ROW_REGION, region);
        pick(search, ROW_TOWN, region.getJSONArray("towns").getJSONObject(0));
        search.findViewById(R.id.search_btn).performClick();
        Intent answer = shadowOf(search).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        assertTrue(answer.getBooleanExtra("mapRefresh", false));
        // The chosen town's place comes back with zoom 12 for the map to move to.
        assertEquals(12, new JSONObject(answer.getStringExtra("mapCoordObj")).getInt("zoom"));
        // The first town of region 1 has id 2 and is sent as the town condition.
        assertTrue(new JSONObject(answer.getStringExtra("filterQueryStr")).getJSONObject("town").getInt("value") == 2);
        assertEquals(search.getString(R.string.sell), new JSONObject(answer.getStringExtra("mapLabelObj")).getString("type"));

        // isSkipSearchSave marks a caller that does not want the search saved; its filter names a
        // dealer.
        Intent fromDealer = new Intent(RuntimeEnvironment.getApplication(), SearchAdsActivity.class)
                .putExtra("isSkipSearchSave", true)
                .putExtra("filterQueryStr", "{\"dealer\":{\"value\":1,\"operator\":\"=\"},\"category_id\":{\"value\":0,\"operator\":\"=\"}}&sortIndex=2");
        SearchAdsActivity dealerSearch = launch(SearchAdsActivity.class, fromDealer);
        dealerSearch.findViewById(R.id.search_btn).performClick();
        Intent dealerAnswer = shadowOf(dealerSearch).getResultIntent();
        // The sort index from the incoming string, 2, comes back as its own extra.
        assertEquals(2, dealerAnswer.getIntExtra("sortSelectedIndex", -1));
        // This caller gets its filter under filterQueryMap, not filterQueryStr.
        JSONObject dealerFilter = new JSONObject(dealerAnswer.getStringExtra("filterQueryMap"));
        assertEquals(1, dealerFilter.getJSONObject("dealer").getInt("value"));
        // The form offers no save-search item to this caller.
        assertFalse(shadowOf(dealerSearch).getOptionsMenu() != null
                && shadowOf(dealerSearch).getOptionsMenu().findItem(R.id.menu_item_save_search) != null);
    }

    /** A drawn area keeps only the ads inside it on the map. */
    @Test
    public void theDrawnAreaFiltersTheMap() throws Exception {
        AdsResultListActivity results = results(openSearch());
        results.findViewById(R.id.mapView_rb).performClick();
        WebView map = results.findViewById(R.id.mapView);
        moveMap(results, map);
        TextView counter = results.findViewById(R.id.mapCounterLabel_txt);
        waitFor(results, () -> counter.getText().length() > 0);

        // An axis-aligned rectangle from latitude 42.875 to 42.885 and longitude 74.572 to 74.583,
        // so a box test counts the same ads a polygon test would.
        JSONArray area = new JSONArray("[[42.875,74.572],[42.875,74.583],[42.885,74.583],[42.885,74.572]]");
        Object bridge = shadowOf(map).getJavascriptInterface("android_callback");
        // The page reports a drawn area through the bridge's onAreaChange, called here by
        // reflection with the corner list as a JSON string.
        java.lang.reflect.Method onAreaChange = bridge.getClass().getDeclaredMethod("onAreaChange", String.class);
        onAreaChange.setAccessible(true);
        onAreaChange.invoke(bridge, area.toString());

        int inside = count(ad -> ad.optInt("type_id") == 1 && ad.optDouble("latitude") > 42.875 && ad.optDouble("latitude") < 42.885
                && ad.optDouble("longitude") > 74.572 && ad.optDouble("longitude") < 74.583);
        // Waits for a cluster request that carries the polygon and for the counter to show the
        // number of ads inside it.
        waitFor(results, () -> lastRequest("/map-cluster").contains("polygon") && counter.getText().toString().contains(String.valueOf(inside)));
        // Guards against a vacuous match where no seed ad lies inside the area.
        assertTrue(inside > 0);
    }
}
