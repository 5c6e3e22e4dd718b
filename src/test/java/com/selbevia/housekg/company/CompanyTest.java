/*
 * Robolectric tests that drive the company directory, company pages and contacts, the building and
 * builder lists, the complex request form, and the company create and edit forms through their
 * real screens against the test server. Each test first changes the server's tables where it needs
 * other data, then starts the app or launches a screen, clicks views, and waits with waitFor until
 * the asynchronous loads have landed. It then checks both what the screen shows and what reached
 * the server: the decoded request log through serverLogged, and the rows stored in the server's
 * tables. The helpers share state across a test: latestAlert reads the last dialog recorded by the
 * alert shadow, sheet returns the first DialogFragment of an activity, and row scrolls a list
 * until a holder for the wanted position is bound.
 */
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

public class CompanyTest extends AppTestBase {

    // ---- helpers of this area ----

    static RecyclerView.ViewHolder row(Activity a, RecyclerView rv, int position) {
        // The lambda both scrolls and checks, so every check by waitFor also repeats the scroll. A
        // RecyclerView binds holders only for positions it has laid out, so
        // findViewHolderForAdapterPosition stays null until the scroll has taken effect.
        waitFor(a, () -> {
            rv.scrollToPosition(position);
            return rv.findViewHolderForAdapterPosition(position) != null;
        });
        return rv.findViewHolderForAdapterPosition(position);
    }

    static String text(RecyclerView.ViewHolder h, int id) {
        // Casts the view to TextView, so the id must name a TextView inside the row. An id missing
        // from the row fails with a NullPointerException.
        return ((TextView) h.itemView.findViewById(id)).getText().toString();
    }

    static int count(RecyclerView rv) {
        // Counts zero while no adapter is attached, so waitFor conditions can poll before the
        // activity has set its adapter, without throwing.
        return rv.getAdapter() == null ? 0 : rv.getAdapter().getItemCount();
    }

    static AlertDialog latestAlert() {
        // The shadow keeps the last alert shown, even after it has been dismissed. The test at 129
        // resets it so that a later wait can only be met by a dialog shown after the next click.
        return org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
    }

    static String alertMessage(AlertDialog d) {
        // android.R.id.message is the platform AlertDialog's message view. It exists only for
        // dialogs built with a message, not for those with a custom view such as the verification
        // alert read at 120.
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    boolean serverLogged(String prefix) {
        // Holds the log's monitor while iterating, so the loop does not interleave with other code
        // that locks on it. Each line is URL-decoded before the prefix test, so prefixes can be
        // written with literal braces and quotes, as at 168. Because this is a prefix match, "GET
        // /dealer/1/ads" matches that path with any query.
        synchronized (server.log) {
            for (String line : server.log) if (java.net.URLDecoder.decode(line, java.nio.charset.StandardCharsets.UTF_8).startsWith(prefix)) return true;
        }
        return false;
    }

    /** The app's start, then the drawer item (12 companies, 10 buildings, 11 builders). */
    static <T extends Activity> T fromDrawer(long item, Class<T> type) {
        com.selbevia.housekg.ads.AdsListActivity home = startApp();
        // The drawer field is null until the home activity has built it, and calling setSelection
        // before that would throw.
        waitFor(home, () -> home.drawer != null);
        // The selection must also run the drawer's click handling, because next expects the target
        // activity to have been started by it.
        home.drawer.setSelection(item, true);
        return next(home, type);
    }

    static CompaniesActivity companies() {
        CompaniesActivity a = fromDrawer(12L, CompaniesActivity.class);
        RecyclerView rv = a.findViewById(R.id.recycleView);
        // Six rows are expected: the verified header, two verified companies, the second header
        // and two further companies. Waiting for the full count makes sure the list has loaded
        // before any row is read.
        waitFor(a, () -> count(rv) == 6);
        return a;
    }

    /** A company page as the companies list opens it: 1 is the first row of the verified block. */
    CompanyDetailActivity openCompany(int id) {
        CompaniesActivity list = companies();
        RecyclerView rv = list.findViewById(R.id.recycleView);
        // Id 1 maps to row 1, the first verified company, while row 0 is the verified header.
        // Every call in this class passes 1.
        row(list, rv, id == 1 ? 1 : 0).itemView.performClick();
        CompanyDetailActivity a = next(list, CompanyDetailActivity.class);
        // The visible app bar is what the tests take as the page having received its company data.
        // Reading views before it shows could see empty fields.
        waitFor(a, () -> a.findViewById(R.id.app_bar).getVisibility() == View.VISIBLE);
        return a;
    }

    /** A review of user 1, as POST /reviews keeps it, of the entity of the given type and id. */
    void storeReview(int entity, int entityId, int rating) throws Exception {
        // The tests below use entity 1 for a company and entity 3 for a residential complex. These
        // match the entity_type_id values the pages send to ReviewsActivity at 228 and 360.
        server.insert("reviews", new JSONObject().put("entity", entity).put("entity_id", entityId).put("user_id", 1).put("rating", rating)
                .put("body", "Хороший двор").put("created_at", "2025-01-01 10:00:00").put("moderated", 1).put("reply", ""));
    }

    // ---- jobs ----

    @Test
    public void companiesListShowsTheVerifiedBlockSearchesLocallyAndOpensACompany() throws Exception {
        CompaniesActivity a = companies();
        RecyclerView rv = a.findViewById(R.id.recycleView);
        // One request with limit 1000 fetches the whole list. The search below can therefore
        // filter the loaded rows without asking the server again.
        assertTrue(serverLogged("GET /public/dealer?offset=0&limit=1000"));
        // verified header, the two verified companies, the second header, the others
        assertEquals(a.getString(R.string.verified_companies), text(row(a, rv, 0), R.id.title_txt));
        assertEquals("Агентство «Асман Үй»", text(row(a, rv, 1), R.id.title_txt));
        assertEquals("Береке Курулуш", text(row(a, rv, 2), R.id.title_txt));
        assertEquals(a.getString(R.string.companies_agents), text(row(a, rv, 3), R.id.title_txt));
        // The counter of the first verified company shows the ads_amount string formatted with 10.
        assertEquals(a.getString(R.string.ads_amount, 10), text(row(a, rv, 1), R.id.counter_txt));

        // the verified header explains the verification
        row(a, rv, 0).itemView.performClick();
        // Clicking a header opens a dialog with a custom layout, so its title is read from
        // R.id.title_txt rather than the platform message view.
        waitFor(a, () -> latestAlert() != null && latestAlert().isShowing());
        assertEquals(a.getString(R.string.verify_company), ((TextView) latestAlert().findViewById(R.id.title_txt)).getText().toString());
        latestAlert().dismiss();

        // the search filters the loaded list and regroups it under its headers
        ((SearchView) a.findViewById(R.id.searchView_txt)).setQuery("сервис", false);
        // Two rows remain: no verified company matches, so no verified header appears, only the
        // companies_agents header and Дом-Сервис.
        waitFor(a, () -> count(rv) == 2);
        assertEquals(a.getString(R.string.companies_agents), text(row(a, rv, 0), R.id.title_txt));
        assertEquals("Дом-Сервис", text(row(a, rv, 1), R.id.title_txt));
        // a header of the filtered list still explains the verification
        org.robolectric.shadows.ShadowAlertDialog.reset();
        row(a, rv, 0).itemView.performClick();
        waitFor(a, () -> latestAlert() != null && latestAlert().isShowing());
        latestAlert().dismiss();

        row(a, rv, 1).itemView.performClick();
        // getNextStartedActivity removes the intent it returns, so a later call sees only
        // activities started after this one. Dealer id 4 belongs to Дом-Сервис in the server's
        // data.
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
            // Round-tripping through toString makes an independent copy, so changing upped_at does
            // not touch ad 1. The copies get the times 10:10 through 10:29.
            JSONObject copy = new JSONObject(server.byId("ads", 1).toString()).put("upped_at", "2025-01-01 10:" + (10 + i) + ":00");
            server.insert("ads", copy);
        }
        CompanyDetailActivity a = openCompany(1);
        // log_view=1 on the request counts this visit as a view of the company.
        assertTrue(serverLogged("GET /dealer/1?log_view=1"));
        TabLayout tabs = a.findViewById(R.id.tabLayout);
        assertEquals(2, tabs.getTabCount());
        // Each tab label is the upper-cased type name, " - ", and a count. The sale count is the 6
        // sale ads of the data plus the 20 copies: 26.
        assertEquals(a.getString(R.string.sell).toUpperCase() + " - 26", tabs.getTabAt(0).getText().toString());
        assertEquals(a.getString(R.string.rent).toUpperCase() + " - 4", tabs.getTabAt(1).getText().toString());
        assertEquals("Агентство «Асман Үй»", ((TextView) a.findViewById(R.id.title_txt)).getText().toString());

        RecyclerView rv = a.findViewById(R.id.recycle_view);
        // The first page holds 20 ads, the limit the page requests use.
        waitFor(a, () -> count(rv) == 20);
        // scrolling to the end loads the next page
        waitFor(a, () -> {
            rv.scrollBy(0, 800);
            return count(rv) == 26;
        });
        assertTrue(serverLogged("GET /dealer/1/ads?filter={\"type_id\":{\"value\":\"1\",\"operator\":\"=\"}}&offset=20&limit=20"));

        // the rent tab
        tabs.getTabAt(1).select();
        // The rent tab loads the 4 rent ads.
        waitFor(a, () -> count(rv) == 4);

        // the sort sheet: cheapest first
        tabs.getTabAt(0).select();
        // Returning to the sale tab starts again from offset 0, so the count is back to one page
        // of 20, not 26.
        waitFor(a, () -> count(rv) == 20);
        a.findViewById(R.id.filter_sort_lt).performClick();
        waitFor(a, () -> sheet(a) != null && sheet(a).getView() != null);
        RecyclerView sortRows = sheet(a).getView().findViewById(R.id.recycleView);
        // The sort sheet offers six orders. Row 2 is the cheapest-first order, which adds
        // orderby=price&sort=asc to the request.
        waitFor(a, () -> count(sortRows) == 6);
        row(a, sortRows, 2).itemView.performClick();
        waitFor(a, () -> serverLogged("GET /dealer/1/ads?filter={\"type_id\":{\"value\":\"1\",\"operator\":\"=\"}}&offset=0&limit=20&orderby=price&sort=asc"));
        // The sort button shows the chosen order's label in a child view tagged "title".
        assertEquals(a.getString(R.string.price_cheap_ads), ((TextView) a.findViewById(R.id.filter_sort_lt).findViewWithTag("title")).getText().toString());
        // the sorted page has come once the cheapest sale ad, 16, is the first row (before the filter, whose answer it would overwrite)
        waitFor(a, () -> {
            row(a, rv, 0).itemView.performClick();
            Intent open = shadowOf(a).getNextStartedActivity();
            // Each pass clicks the first row and consumes the intent it started, so a null intent
            // or a different ad means the page shown is still the one from before sorting.
            return open != null && open.getStringExtra("data").contains("\"ad_id\":\"16\"");
        });

        // the filters button hands the dealer's filter to the search form and reads back its result
        a.findViewById(R.id.filter_lt).performClick();
        // The filters button starts the search form. isSkipSearchSave tells that form not to store
        // this search.
        Intent search = shadowOf(a).getNextStartedActivity();
        assertEquals(SearchAdsActivity.class.getName(), search.getComponent().getClassName());
        assertTrue(search.getBooleanExtra("isSkipSearchSave", false));
        String sent = search.getStringExtra("filterQueryStr");
        // The filter is sent as the JSON filter followed by "&sortIndex=2", where 2 is the order
        // chosen above. The JSON already restricts the ads to dealer 1.
        assertTrue(sent, sent.contains("\"dealer\":{\"value\":1,\"operator\":\"=\"}") && sent.endsWith("&sortIndex=2"));
        // Cutting the string at "&sortIndex" recovers the JSON that the search form would edit and
        // send back.
        JSONObject result = new JSONObject(sent.substring(0, sent.indexOf("&sortIndex")));
        result.put("type_id", new JSONObject().put("value", "2").put("operator", "="));
        // This mimics the form's answer: type 2, which is rent, plus rooms in [3].
        result.put("rooms", new JSONObject().put("value", new JSONArray().put(3)).put("operator", "in"));
        // Clearing the log means serverLogged at 205 can only match requests caused by this
        // result, and the last line read at 207 is one of them.
        server.log.clear();
        shadowOf(a).receiveResult(search, Activity.RESULT_OK,
                new Intent().putExtra("filterQueryMap", result.toString()).putExtra("sortSelectedIndex", 0));
        // the rent tab is chosen, one filter of the user's own is counted, the screen's own keys stay out of the request
        waitFor(a, () -> tabs.getSelectedTabPosition() == 1 && serverLogged("GET /dealer/1/ads"));
        // The badge counts one filter, the rooms. The type goes to the tab instead, and the dealer
        // key belongs to the screen itself.
        assertEquals("1", ((TextView) a.findViewById(R.id.filter_txt)).getText().toString());
        String request = java.net.URLDecoder.decode(server.log.get(server.log.size() - 1), java.nio.charset.StandardCharsets.UTF_8);
        assertFalse(request, request.contains("dealer_ad_types") || request.contains("\"dealer\"") || request.contains("category_id"));
        assertTrue(request, request.contains("rooms"));
        // of the rent ads only ad 25 has three rooms
        waitFor(a, () -> count(rv) == 1);
    }

    @Test
    public void companyPageOpensAboutReviewsChatAndCopiesItsLink() throws Exception {
        // The stored rating makes company 1 a rated company, so its rating row opens the reviews
        // list.
        storeReview(1, 1, 3); // a rated company's rating opens its reviews
        CompanyDetailActivity a = openCompany(1);
        a.findViewById(R.id.more_btn).performClick();
        CompanyAboutActivity about = next(a, CompanyAboutActivity.class);
        assertEquals("Агентство «Асман Үй»", about.getTitle().toString());
        assertTrue(((TextView) about.findViewById(R.id.desc_txt)).getText().toString().startsWith("Агентство недвижимости в Бишкеке"));

        a.findViewById(R.id.rating_lt).performClick();
        Intent reviews = shadowOf(a).getNextStartedActivity();
        assertEquals(ReviewsActivity.class.getName(), reviews.getComponent().getClassName());
        // The reviews screen gets the entity as JSON in the data extra: entity_id 1 and
        // entity_type_id 1, a company.
        JSONObject entity = new JSONObject(reviews.getStringExtra("data"));
        assertEquals(1, entity.getInt("entity_id"));
        assertEquals(1, entity.getInt("entity_type_id"));

        a.findViewById(R.id.write_btn).performClick();
        Intent chat = shadowOf(a).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // The chat is addressed by hash to user 2, the user who holds dealer 1; the test at 505
        // relies on the same link.
        assertEquals(server.byId("users", 2).getString("hash"), chat.getStringExtra("to_uh"));

        shadowOf(a).clickMenuItem(R.id.menu_item_copy);
        ClipboardManager clip = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied link is made from the site address and the company's slug.
        assertEquals("https://www.realty.example/asman-uy", clip.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void companyBySlugWithoutRatingOffersTheFirstReviewAfterLogin() throws Exception {
        startApp();
        // The screen is opened directly with a slug instead of a dealer id, as a link into the app
        // would open it. It then requests the company by slug, with categories=1.
        CompanyDetailActivity a = launch(CompanyDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CompanyDetailActivity.class).putExtra("dealer_slug", "rieltor-nurlan"));
        waitFor(a, () -> a.findViewById(R.id.app_bar).getVisibility() == View.VISIBLE);
        assertTrue(serverLogged("GET /dealer/slug/rieltor-nurlan?log_view=1&categories=1"));
        assertEquals("Риелтор Нурлан", ((TextView) a.findViewById(R.id.title_txt)).getText().toString());
        // no description: no "more"; no ads: no tabs
        assertEquals(View.GONE, a.findViewById(R.id.more_btn).getVisibility());
        // With no ads the screen builds no tabs at all, not two empty ones.
        assertEquals(0, ((TabLayout) a.findViewById(R.id.tabLayout)).getTabCount());
        // unrated: a guest is sent to sign in before writing the first review
        a.findViewById(R.id.rating_lt).performClick();
        // Without a rating and without a signed-in user, tapping the rating starts the sign-in
        // screen.
        assertEquals(com.selbevia.housekg.login.LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void contactsOfferTheSheetLinksAndTheMap() throws Exception {
        CompanyDetailActivity detail = openCompany(1);
        detail.findViewById(R.id.contact_btn).performClick();
        CompanyContactActivity a = next(detail, CompanyContactActivity.class);
        RecyclerView rv = a.findViewById(R.id.recycler_view);
        // links, two phones, website, e-mail, six working days, the location
        assertEquals(12, count(rv));
        assertEquals("+996700000002", text(row(a, rv, 1), R.id.title_txt));
        assertEquals(View.VISIBLE, row(a, rv, 1).itemView.findViewById(R.id.whatsap_ico).getVisibility());
        // Row 5 is the first working-day row; its subtitle shows "13:00 - 14:00".
        assertEquals("13:00 - 14:00", text(row(a, rv, 5), R.id.subdesc_txt));

        // a phone opens the contact sheet and counts a contact
        row(a, rv, 1).itemView.performClick();
        // Opening a phone's sheet also posts a contact count for dealer 1. The wait covers both
        // the sheet's view and that request.
        waitFor(a, () -> sheet(a) != null && sheet(a).getView() != null && serverLogged("POST /dealer/1/log-contact"));
        assertEquals("+996700000002", ((TextView) sheet(a).getView().findViewById(R.id.title_txt)).getText().toString());
        sheet(a).getView().findViewById(R.id.call_action_lt).performClick();
        Intent dial = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The plus sign of the number appears percent-encoded as %2B in the dial URI.
        assertEquals("tel:%2B996700000002", dial.getDataString());
        // Each action dismisses the sheet. Waiting until no DialogFragment is left makes sure the
        // next sheet(a) finds the new sheet, not this one.
        waitFor(a, () -> sheet(a) == null);

        row(a, rv, 2).itemView.performClick();
        waitFor(a, () -> sheet(a) != null && sheet(a).getView() != null);
        sheet(a).getView().findViewById(R.id.copy_action_lt).performClick();
        ClipboardManager clip = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        // The second phone is copied as its digits without a plus.
        assertEquals("996555000002", clip.getPrimaryClip().getItemAt(0).getText().toString());
        waitFor(a, () -> sheet(a) == null);

        row(a, rv, 2).itemView.performClick();
        waitFor(a, () -> sheet(a) != null && sheet(a).getView() != null);
        sheet(a).getView().findViewById(R.id.sms_action_lt).performClick();
        assertEquals("sms:996555000002", shadowOf(a).getNextStartedActivity().getDataString());
        waitFor(a, () -> sheet(a) == null);

        // WhatsApp is not installed here
        row(a, rv, 1).itemView.performClick();
        waitFor(a, () -> sheet(a) != null && sheet(a).getView() != null);
        // The WhatsApp Business action is hidden here, while the plain WhatsApp action stays
        // visible.
        assertEquals(View.GONE, sheet(a).getView().findViewById(R.id.whatsapp_business_action_lt).getVisibility());
        sheet(a).getView().findViewById(R.id.whatsapp_action_lt).performClick();
        waitFor(a, () -> latestAlert() != null && latestAlert().isShowing());
        // With no WhatsApp app present, the plain WhatsApp action shows an alert instead of
        // starting an activity.
        assertEquals(a.getString(R.string.whatsapp_not_installed), alertMessage(latestAlert()));
        latestAlert().dismiss();

        // social links, website
        row(a, rv, 0).itemView.findViewById(R.id.instagram_img).performClick();
        assertEquals("http://instagram.com/_u/asman_uy", shadowOf(a).getNextStartedActivity().getDataString());
        row(a, rv, 3).itemView.performClick();
        assertEquals("http://asman-uy.example", shadowOf(a).getNextStartedActivity().getDataString());

        // the location row shows the map page
        android.webkit.WebView map = row(a, rv, 11).itemView.findViewById(R.id.mapView);
        assertEquals(View.VISIBLE, map.getVisibility());
        // The location row's WebView loads a map page from the app's assets instead of a remote
        // page.
        assertEquals("file:///android_asset/2gis/basic_map.html", shadowOf(map).getLastLoadedUrl());
    }

    @Test
    public void listsOpenedWithoutTheBackFlagShowTheirRows() throws Exception {
        startApp();
        Context app = RuntimeEnvironment.getApplication();
        // Each list is launched with a bare intent, with no extras, and must still load and show
        // its rows. The counts are 6 companies, 3 buildings, 2 builders and 20 magazine rows.
        CompaniesActivity companies = launch(CompaniesActivity.class, new Intent(app, CompaniesActivity.class));
        waitFor(companies, () -> count(companies.findViewById(R.id.recycleView)) == 6);
        com.selbevia.housekg.building.BuildingsActivity buildings = launch(com.selbevia.housekg.building.BuildingsActivity.class,
                new Intent(app, com.selbevia.housekg.building.BuildingsActivity.class));
        waitFor(buildings, () -> count(buildings.findViewById(R.id.recycleView)) == 3);
        com.selbevia.housekg.building.BuildersActivity builders = launch(com.selbevia.housekg.building.BuildersActivity.class,
                new Intent(app, com.selbevia.housekg.building.BuildersActivity.class));
        waitFor(builders, () -> count(builders.findViewById(R.id.recycleView)) == 2);
        com.selbevia.housekg.pages.MagazineActivity magazine = launch(com.selbevia.housekg.pages.MagazineActivity.class,
                new Intent(app, com.selbevia.housekg.pages.MagazineActivity.class));
        waitFor(magazine, () -> count(magazine.findViewById(R.id.recycleView)) == 20);
    }

    @Test
    public void buildingsAndBuildersListsOpenTheirPagesWithReviewActions() throws Exception {
        // a stored review of complex 1 makes the row's rating
        storeReview(3, 1, 3);
        // a state that the cached dictionary does not know
        server.byId("buildings", 2).put("state", 9);
        com.selbevia.housekg.building.BuildingsActivity b = fromDrawer(10L, com.selbevia.housekg.building.BuildingsActivity.class);
        RecyclerView rv = b.findViewById(R.id.recycleView);
        waitFor(b, () -> count(rv) == 3);
        assertTrue(serverLogged("GET /public/buildings?offset=0&limit=20"));
        RecyclerView.ViewHolder first = row(b, rv, 0);
        // the row's rating shows once the entity's GET /reviews has answered
        waitFor(b, () -> serverLogged("GET /reviews/3/1?limit=0&offset=0") && text(first, R.id.rating_score).equals("3"));
        assertEquals(com.selbevia.housekg.common.Utilities.totalReviewsText(1, false), text(first, R.id.rating_rate_count_txt));
        assertEquals("ЖК Ала-Тоо Резиденс", text(first, R.id.title_txt));
        assertEquals("Береке Курулуш", text(first, R.id.builder_name_txt));
        assertEquals("Строится", text(first, R.id.building_state_txt));
        // The price is the from_price_m2 string formatted with 950.
        assertEquals(b.getString(R.string.from_price_m2, 950), text(first, R.id.price_txt));
        // no state or an unknown one: no state badge
        assertEquals(View.GONE, row(b, rv, 2).itemView.findViewById(R.id.building_state_layout).getVisibility());
        assertEquals("ЖК Солнечный квартал", text(row(b, rv, 1), R.id.title_txt));
        assertEquals(View.GONE, row(b, rv, 1).itemView.findViewById(R.id.building_state_layout).getVisibility());

        first.itemView.performClick();
        com.selbevia.housekg.building.BuildingDetailActivity page = next(b, com.selbevia.housekg.building.BuildingDetailActivity.class);
        android.webkit.WebView web = page.findViewById(R.id.webView);
        // The page URL carries the language prefix from lang() and the app_view query on the
        // complex's id.
        assertEquals("https://www.realty.example" + lang() + "/jilie-kompleksy/1?app_view", shadowOf(web).getLastLoadedUrl());
        android.webkit.WebViewClient client = shadowOf(web).getWebViewClient();
        // The page's WebViewClient handles action=show_reviews itself and opens ReviewsActivity
        // for entity type 3, a complex.
        client.shouldOverrideUrlLoading(web, "https://www.realty.example/jilie-kompleksy/1?action=show_reviews");
        Intent reviews = shadowOf(page).getNextStartedActivity();
        assertEquals(ReviewsActivity.class.getName(), reviews.getComponent().getClassName());
        assertEquals(3, new JSONObject(reviews.getStringExtra("data")).getInt("entity_type_id"));
        // a guest is sent to sign in before adding a review
        client.shouldOverrideUrlLoading(web, "https://www.realty.example/jilie-kompleksy/1?action=add_review");
        assertEquals(com.selbevia.housekg.login.LoginActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        // a builder's link on the page opens the builder's page
        client.shouldOverrideUrlLoading(web, "https://www.realty.example/zastroishiki/kamennyi-klyuch-stroi");
        Intent builderPage = shadowOf(page).getNextStartedActivity();
        assertEquals(2, builderPage.getIntExtra("id", 0));
        assertEquals("zastroishiki", builderPage.getStringExtra("endpoint"));

        com.selbevia.housekg.building.BuildersActivity bl = fromDrawer(11L, com.selbevia.housekg.building.BuildersActivity.class);
        RecyclerView brv = bl.findViewById(R.id.recycleView);
        waitFor(bl, () -> count(brv) == 2);
        // The first builder's row describes it with buildings_amount formatted with 2.
        assertEquals(bl.getString(R.string.buildings_amount, 2), text(row(bl, brv, 0), R.id.desc_txt));
        row(bl, brv, 1).itemView.performClick();
        com.selbevia.housekg.building.BuildingDetailActivity builder = next(bl, com.selbevia.housekg.building.BuildingDetailActivity.class);
        // The builder's page is loaded by id with the same language prefix and app_view query as a
        // complex's page.
        assertEquals("https://www.realty.example" + lang() + "/zastroishiki/2?app_view",
                shadowOf((android.webkit.WebView) builder.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void requestingAComplexChecksTheRequiredFieldsAndSendsIt() throws Exception {
        startApp();
        signIn(2);
        com.selbevia.housekg.pages.RequestResidentialComplexActivity a = launch(com.selbevia.housekg.pages.RequestResidentialComplexActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), com.selbevia.housekg.pages.RequestResidentialComplexActivity.class));
        RecyclerView rv = a.findViewById(R.id.recycle_view);
        // The form has five rows. Rows 1 to 3 are the name, builder and address fields, and row 4
        // holds the send button.
        waitFor(a, () -> count(rv) == 5);
        // the builder is required
        ((TextView) row(a, rv, 1).itemView.findViewById(R.id.title_txt)).setText("ЖК Новый");
        row(a, rv, 4).itemView.findViewById(R.id.postad_btn).performClick();
        // With the builder left empty, sending shows a toast that names the developer field, and
        // no request is stored.
        assertTrue(toast().contains(a.getString(R.string.developer)));
        assertEquals(0, server.list("buildings_requests").length());

        ((TextView) row(a, rv, 2).itemView.findViewById(R.id.title_txt)).setText("Береке Курулуш");
        ((TextView) row(a, rv, 3).itemView.findViewById(R.id.title_txt)).setText("ул. Ахунбаева 1");
        row(a, rv, 4).itemView.findViewById(R.id.postad_btn).performClick();
        waitFor(a, () -> latestAlert() != null && latestAlert().isShowing());
        assertEquals(a.getString(R.string.send_query_success), alertMessage(latestAlert()));
        // Once both required fields are filled, the request is stored with the name, the builder
        // and the signed-in user 2.
        JSONObject req = server.list("buildings_requests").getJSONObject(0);
        assertEquals("ЖК Новый", req.getString("name"));
        assertEquals("Береке Курулуш", req.getString("builder"));
        assertEquals(2, req.getInt("user_id"));
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming the success alert closes the form. waitFor is given no activity here, only
        // the finishing check.
        waitFor(null, a::isFinishing);
    }

    /** Picks an image through the picker stand-in, as the system picker would hand it a file. */
    static Intent pickImage(Activity from) throws Exception {
        // Peeking leaves the intent on the stack so next() can still start the picker from it. It
        // is kept so the caller's result can be delivered against this same request at 417.
        Intent toPicker = shadowOf(from).peekNextStartedActivity();
        com.gun0912.tedpicker.ImagePickerActivity picker = next(from, com.gun0912.tedpicker.ImagePickerActivity.class);
        java.io.File png = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "logo.png");
        // A 40 by 40 PNG is written with the JVM's ImageIO into the app's cache directory, so the
        // picker has a real file to return.
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(40, 40, java.awt.image.BufferedImage.TYPE_INT_RGB);
        javax.imageio.ImageIO.write(img, "png", png);
        // The picker itself starts a further activity. Answering that one with the file's Uri
        // makes the picker set its own result, which is read back next.
        shadowOf(picker).receiveResult(shadowOf(picker).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        Intent picked = shadowOf(picker).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The picker's result is handed to the calling form as the answer to its original request.
        shadowOf(from).receiveResult(toPicker, Activity.RESULT_OK, picked);
        return picked;
    }

    @Test
    public void createACompanyUpToTheRefusedPayment() throws Exception {
        // enough for the basic plan (3000 for 30 days), not for the extended one
        server.byId("users", 1).put("balance", 3000).getJSONObject("image").put("medium", "/images/placeholder.png");
        CompaniesActivity list = companies();
        signIn(1);
        shadowOf(list).clickMenuItem(R.id.menu_item_create);
        CreateCompanyActivity a = next(list, CreateCompanyActivity.class);
        RecyclerView rv = a.findViewById(R.id.recycle_view);
        // The creation form has 20 rows and sits under the WebView that shows the plans page.
        waitFor(a, () -> count(rv) == 20);
        android.webkit.WebView web = a.findViewById(R.id.webView);
        assertEquals("https://www.portal.example" + lang() + "/business/promo?app_view=1", shadowOf(web).getLastLoadedUrl());

        // the plans page: a plan above the balance asks to fill it up
        android.webkit.WebViewClient plans = shadowOf(web).getWebViewClient();
        // Returning true means the app handles this URL itself. Plan 6 costs 6000 for 30 days,
        // above the balance of 3000, so an alert asks to top up the balance and the form stays
        // hidden.
        assertTrue(plans.shouldOverrideUrlLoading(web, "https://www.portal.example/business-add?plan=6&duration=30"));
        waitFor(a, () -> latestAlert() != null && latestAlert().isShowing());
        assertEquals(a.getString(R.string.not_enough_balance_to_buy, 3000, "Бизнес: Расширенный", 30, 6000), alertMessage(latestAlert()));
        latestAlert().dismiss();
        assertEquals(View.GONE, rv.getVisibility());
        // the basic plan: the form
        assertFalse(plans.shouldOverrideUrlLoading(web, "https://www.portal.example/business-add?plan=5&duration=30"));
        assertEquals(View.VISIBLE, rv.getVisibility());

        // logo through the picker
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(com.selbevia.housekg.common.Constants.STORAGE_PERMISSIONS_33);
        row(a, rv, 0).itemView.findViewById(R.id.choose_logo_btn).performClick();
        assertEquals(34, pickImage(a).getIntExtra("type", 0));
        // type: agency
        row(a, rv, 2).itemView.findViewById(R.id.input_txt).performClick();
        waitFor(a, () -> sheet(a) != null && sheet(a).getView() != null);
        RecyclerView types = sheet(a).getView().findViewById(R.id.recycleView);
        // The type sheet lists three company types. Row 0, an agency, is stored as type 1, as
        // checked at 470.
        waitFor(a, () -> count(types) == 3);
        row(a, types, 0).itemView.performClick();
        ((TextView) row(a, rv, 4).itemView.findViewById(R.id.title_txt)).setText("Новая Компания");
        ((TextView) row(a, rv, 5).itemView.findViewById(R.id.description_txt)).setText("Квартиры в центре");
        ((android.widget.Switch) row(a, rv, 7).itemView.findViewById(R.id.switch_btn)).setChecked(true);
        // extra settings show the extra rows, but not the agent's name of another company type
        ((android.widget.Switch) row(a, rv, 9).itemView.findViewById(R.id.switch_btn)).setChecked(true);
        // Turning on the extra settings shows rows up to index 11, while row 3 stays hidden for
        // this company type.
        waitFor(a, () -> row(a, rv, 11).itemView.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, row(a, rv, 3).itemView.getVisibility());
        ((TextView) row(a, rv, 11).itemView.findViewById(R.id.title_txt)).setText("ул. Манаса 1");

        // Row 19, the last of the 20 rows, holds the send button.
        row(a, rv, 19).itemView.findViewById(R.id.postad_btn).performClick();
        // created, logo stored, payment refused by billing
        waitFor(a, () -> latestAlert() != null && latestAlert().isShowing() && serverLogged("POST /dealer/5/pay"));
        assertEquals("Платёж не подтверждён", alertMessage(latestAlert()));
        JSONObject dealer = server.byId("dealers", 5);
        assertEquals("Новая Компания", dealer.getString("name"));
        assertEquals(1, dealer.getInt("type"));
        assertEquals("ул. Манаса 1", dealer.getString("address"));
        assertEquals("+996700000001", dealer.getJSONArray("phones").getJSONObject(0).getString("number"));
        assertEquals("/images/dealer_5_logo.jpg", dealer.getString("logo_path"));
        assertTrue(dealer.isNull("plan_id"));
        // The signed-in user's profile now points to the new dealer 5.
        assertEquals(5, server.byId("users", 1).getJSONObject("dealer").getInt("id"));
        assertFalse(a.isFinishing());
    }

    @Test
    public void editTheCompanyFromTheCabinet() throws Exception {
        // Signing in before the app starts lets the cabinet show the company settings button for
        // user 2's company.
        signIn(2);
        com.selbevia.housekg.ads.AdsListActivity main = startApp();
        main.findViewById(R.id.personal_cabinet_item).performClick();
        waitFor(main, () -> main.findViewById(R.id.company_settings_btn) != null
                && main.findViewById(R.id.company_settings_btn).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.company_settings_btn).performClick();
        EditCompanyActivity a = next(main, EditCompanyActivity.class);
        RecyclerView rv = a.findViewById(R.id.recycle_view);
        // The edit form shows 19 rows, and row 4 holds the company's current name.
        waitFor(a, () -> count(rv) == 19);
        assertEquals("Агентство «Асман Үй»", text(row(a, rv, 4), R.id.title_txt));
        android.widget.Switch second = row(a, rv, 8).itemView.findViewById(R.id.switch_btn);
        // Dealer 1 has two phones, so the second phone's switch starts on.
        assertTrue(second.isChecked());
        // the second phone is switched off, and stays off when the row is shown again
        second.setChecked(false);
        // Rebinding row 8 checks that the adapter keeps the switch state, rather than resetting it
        // from the dealer's data.
        rv.getAdapter().notifyItemChanged(8);
        waitFor(a, () -> !((android.widget.Switch) row(a, rv, 8).itemView.findViewById(R.id.switch_btn)).isChecked());
        ((TextView) row(a, rv, 4).itemView.findViewById(R.id.title_txt)).setText("Асман Үй Плюс");

        row(a, rv, 18).itemView.findViewById(R.id.postad_btn).performClick();
        // A successful save closes the screen, so its finishing marks the end of the request.
        waitFor(a, a::isFinishing);
        JSONObject dealer = server.byId("dealers", 1);
        assertEquals("Асман Үй Плюс", dealer.getString("name"));
        // Only the first phone, +996700000002, is kept, and the new name also reaches the dealer
        // stored in user 2's profile.
        assertEquals(1, dealer.getJSONArray("phones").length());
        assertEquals("+996700000002", dealer.getJSONArray("phones").getJSONObject(0).getString("number"));
        assertEquals("Асман Үй Плюс", server.byId("users", 2).getJSONObject("dealer").getString("name"));
    }

    /** The text of the app's last toast (a custom view with a "text" TextView). */
    static String toast() {
        // getLatestToast returns null when no toast has been shown, which makes this throw instead
        // of returning text.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
    }

    static String lang() {
        // Russian pages use no prefix; any other language code c becomes "/c" in the site paths.
        return com.selbevia.housekg.common.SharedData.language.equals("ru") ? "" : "/" + com.selbevia.housekg.common.SharedData.language;
    }

    static DialogFragment sheet(AppCompatActivity a) {
        // Returns the first DialogFragment among the activity's fragments, or null when there is
        // none. The tests wait for null after each sheet action, so no more than one sheet is
        // present when they look again.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment) return (DialogFragment) f;
        }
        return null;
    }
}
