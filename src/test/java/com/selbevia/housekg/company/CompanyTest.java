package com.selbevia.housekg.company;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.SearchView;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.tabs.TabLayout;
import com.selbevia.housekg.AppTestBase;
import com.selbevia.housekg.R;
import com.selbevia.housekg.chat.ChatActivity;
import com.selbevia.housekg.models.ItemObj;
import com.selbevia.housekg.reviews.ReviewsActivity;
import com.selbevia.housekg.search.SearchAdsActivity;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@org.robolectric.annotation.Config(shadows = ShadowResourcesAtNames.class)
public class CompanyTest extends AppTestBase {

    // ---- helpers of this area ----

    static RecyclerView.ViewHolder row(Activity a, RecyclerView rv, int position) {
        rv.scrollToPosition(position);
        waitFor(a, () -> rv.findViewHolderForAdapterPosition(position) != null);
        return rv.findViewHolderForAdapterPosition(position);
    }

    static String text(RecyclerView.ViewHolder h, int id) {
        return ((TextView) h.itemView.findViewById(id)).getText().toString();
    }

    static int count(RecyclerView rv) {
        return rv.getAdapter() == null ? 0 : rv.getAdapter().getItemCount();
    }

    static AlertDialog latestAlert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String alertMessage(AlertDialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    boolean serverLogged(String prefix) {
        synchronized (server.log) {
            for (String line : server.log) if (java.net.URLDecoder.decode(line, java.nio.charset.StandardCharsets.UTF_8).startsWith(prefix)) return true;
        }
        return false;
    }

    /** The app's start: the launcher loads the dictionary and asks for the feed. */
    static void start() {
        com.selbevia.housekg.MainActivity splash = launch(com.selbevia.housekg.MainActivity.class, new Intent(Intent.ACTION_MAIN));
        waitFor(splash, () -> shadowOf(splash).peekNextStartedActivity() != null);
    }

    /** The company page as the companies list opens it (dealer_id). */
    CompanyDetailActivity openCompany(int id) {
        CompanyDetailActivity a = launch(CompanyDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CompanyDetailActivity.class).putExtra("dealer_id", id));
        waitFor(a, () -> a.findViewById(R.id.app_bar).getVisibility() == View.VISIBLE);
        return a;
    }

    // ---- jobs ----

    @Test
    public void companiesListShowsTheVerifiedBlockSearchesLocallyAndOpensACompany() throws Exception {
        start();
        CompaniesActivity a = launch(CompaniesActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CompaniesActivity.class).putExtra("isBack", true));
        RecyclerView rv = a.findViewById(R.id.recycleView);
        waitFor(a, () -> count(rv) == 6);
        assertTrue(serverLogged("GET /public/dealer?offset=0&limit=1000"));
        // verified header, the two verified companies, the second header, the others
        assertEquals(a.getString(R.string.verified_companies), text(row(a, rv, 0), R.id.title_txt));
        assertEquals("Агентство «Асман Үй»", text(row(a, rv, 1), R.id.title_txt));
        assertEquals("Береке Курулуш", text(row(a, rv, 2), R.id.title_txt));
        assertEquals(a.getString(R.string.companies_agents), text(row(a, rv, 3), R.id.title_txt));
        assertEquals(a.getString(R.string.ads_amount, 10), text(row(a, rv, 1), R.id.counter_txt));

        // the verified header explains the verification
        row(a, rv, 0).itemView.performClick();
        waitFor(a, () -> latestAlert() != null && latestAlert().isShowing());
        assertEquals(a.getString(R.string.verify_company), ((TextView) latestAlert().findViewById(R.id.title_txt)).getText().toString());
        latestAlert().dismiss();

        // the search filters the loaded list and regroups it under its headers
        ((SearchView) a.findViewById(R.id.searchView_txt)).setQuery("сервис", false);
        waitFor(a, () -> count(rv) == 2);
        assertEquals(a.getString(R.string.companies_agents), text(row(a, rv, 0), R.id.title_txt));
        assertEquals("Дом-Сервис", text(row(a, rv, 1), R.id.title_txt));
        // a header of the filtered list still explains the verification
        ShadowDialog.reset();
        row(a, rv, 0).itemView.performClick();
        waitFor(a, () -> latestAlert() != null && latestAlert().isShowing());
        latestAlert().dismiss();

        row(a, rv, 1).itemView.performClick();
        Intent opened = shadowOf(a).getNextStartedActivity();
        assertEquals(CompanyDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(4, opened.getIntExtra("dealer_id", 0));

        // a guest gets the create item
        shadowOf(a).clickMenuItem(R.id.menu_item_create);
        assertEquals(CreateCompanyActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void companyDetailPagesItsSaleAndRentAdsSortsAndFilters() throws Exception {
        // a plan other than 5 shows the filter bar; 20 more sale ads make a second page
        server.byId("dealers", 1).put("plan_id", 6);
        JSONArray ads = server.list("ads");
        for (int i = 0; i < 20; i++) {
            JSONObject copy = new JSONObject(server.byId("ads", 1).toString()).put("upped_at", "2025-01-01 10:" + (10 + i) + ":00");
            server.insert("ads", copy);
        }
        start();
        CompanyDetailActivity a = openCompany(1);
        assertTrue(serverLogged("GET /dealer/1?log_view=1"));
        TabLayout tabs = a.findViewById(R.id.tabLayout);
        assertEquals(2, tabs.getTabCount());
        assertEquals(a.getString(R.string.sell).toUpperCase() + " - 26", tabs.getTabAt(0).getText().toString());
        assertEquals(a.getString(R.string.rent).toUpperCase() + " - 4", tabs.getTabAt(1).getText().toString());
        assertEquals("Агентство «Асман Үй»", ((TextView) a.findViewById(R.id.title_txt)).getText().toString());

        RecyclerView rv = a.findViewById(R.id.recycle_view);
        waitFor(a, () -> count(rv) == 20);
        // scrolling to the end loads the next page
        waitFor(a, () -> {
            rv.scrollBy(0, 800);
            return count(rv) == 26;
        });
        assertTrue(serverLogged("GET /dealer/1/ads?filter={\"type_id\":{\"value\":\"1\",\"operator\":\"=\"}}&offset=20&limit=20"));

        // the rent tab
        tabs.getTabAt(1).select();
        waitFor(a, () -> count(rv) == 4);

        // the sort sheet: cheapest first
        tabs.getTabAt(0).select();
        waitFor(a, () -> count(rv) == 20);
        a.findViewById(R.id.filter_sort_lt).performClick();
        waitFor(a, () -> sheet(a) != null && sheet(a).getView() != null);
        RecyclerView sortRows = sheet(a).getView().findViewById(R.id.recycleView);
        waitFor(a, () -> count(sortRows) == 6);
        row(a, sortRows, 2).itemView.performClick();
        waitFor(a, () -> serverLogged("GET /dealer/1/ads?filter={\"type_id\":{\"value\":\"1\",\"operator\":\"=\"}}&offset=0&limit=20&orderby=price&sort=asc"));
        assertEquals(a.getString(R.string.price_cheap_ads), ((TextView) a.findViewById(R.id.filter_sort_lt).findViewWithTag("title")).getText().toString());

        // the filters button hands the dealer's filter to the search form and reads back its result
        a.findViewById(R.id.filter_lt).performClick();
        Intent search = shadowOf(a).getNextStartedActivity();
        assertEquals(SearchAdsActivity.class.getName(), search.getComponent().getClassName());
        assertTrue(search.getBooleanExtra("isSkipSearchSave", false));
        String sent = search.getStringExtra("filterQueryStr");
        assertTrue(sent, sent.contains("\"dealer\":{\"value\":1,\"operator\":\"=\"}") && sent.endsWith("&sortIndex=2"));
        JSONObject result = new JSONObject(sent.substring(0, sent.indexOf("&sortIndex")));
        result.put("type_id", new JSONObject().put("value", "2").put("operator", "="));
        result.put("rooms", new JSONObject().put("value", new JSONArray().put(3)).put("operator", "in"));
        server.log.clear();
        shadowOf(a).receiveResult(search, Activity.RESULT_OK,
                new Intent().putExtra("filterQueryMap", result.toString()).putExtra("sortSelectedIndex", 0));
        // the rent tab is chosen, one filter of the user's own is counted, the screen's own keys stay out of the request
        waitFor(a, () -> tabs.getSelectedTabPosition() == 1 && serverLogged("GET /dealer/1/ads"));
        assertEquals("1", ((TextView) a.findViewById(R.id.filter_txt)).getText().toString());
        String request = java.net.URLDecoder.decode(server.log.get(server.log.size() - 1), java.nio.charset.StandardCharsets.UTF_8);
        assertFalse(request, request.contains("dealer_ad_types") || request.contains("\"dealer\"") || request.contains("category_id"));
        assertTrue(request, request.contains("rooms"));
        // of the rent ads only ad 25 has three rooms
        waitFor(a, () -> count(rv) == 1);
    }

    static DialogFragment sheet(AppCompatActivity a) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment) return (DialogFragment) f;
        }
        return null;
    }
}
