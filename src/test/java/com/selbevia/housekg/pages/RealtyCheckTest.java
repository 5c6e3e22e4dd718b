/*
 * Exercises the real estate check reached from the feed's home tile: the code form, the lookup of
 * a code, the products offered and their purchase, and the lawyer tab whose WebView talks back
 * through callback links. A purchase goes through a confirm dialog, then either the server's
 * refusal when the balance is short or a stored report with a link to the user's reports.
 */
package com.selbevia.housekg.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selbevia.housekg.ads.AdsListActivity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.selbevia.housekg.R;
import com.selbevia.housekg.login.LoginActivity;
import com.selbevia.housekg.realtycheck.RealEstateCheckActivity;
import com.selbevia.housekg.realtycheck.RealEstateCheckResultsActivity;
import com.selbevia.housekg.userpages.MyRealtyReportsActivity;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class RealtyCheckTest extends PagesTestBase {
    /**
     * The code used by every lookup and purchase below; the test server answers it with an
     * address.
     */
    static final String CODE = "1-02-03-0004-0005";

    /** The check screen from the feed's home tile. */
    static RealEstateCheckActivity checkScreen(AdsListActivity feed) {
        tile(feed, 9);
        return next(feed, RealEstateCheckActivity.class);
    }

    /** Types the code on the check screen, submits it and waits for the results to show the lookup's answer. */
    static RealEstateCheckResultsActivity results(RealEstateCheckActivity check, String code) {
        ((EditText) check.findViewById(R.id.input_txt)).setText(code);
        check.findViewById(R.id.submit_btn).performClick();
        RealEstateCheckResultsActivity results = next(check, RealEstateCheckResultsActivity.class);
        TextView address = results.findViewById(R.id.address_res_txt);
        // The wait ends once the field's text differs from the typed code, which holds for both an
        // address and the not-found message; the null check keeps a missing view from throwing.
        waitFor(results, () -> address != null && !address.getText().toString().equals(code));
        return results;
    }

    static JSONArray reportsOf(JSONArray all, int userId) {
        JSONArray mine = new JSONArray();
        // optInt gives 0 for an entry without user_id, so such entries only match user 0.
        for (int i = 0; i < all.length(); i++) if (all.optJSONObject(i).optInt("user_id") == userId) mine.put(all.opt(i));
        return mine;
    }

    @Test
    public void checksACodeAndOffersItsReportsRefusedAsUnpaid() throws Exception {
        RealEstateCheckActivity check = checkScreen(startApp());
        LinearLayout products = check.findViewById(R.id.product_wrapper_lt);
        // The form lists three products, the first with a sample report button, and one product on
        // the lawyer tab.
        assertEquals(3, products.getChildCount());
        assertEquals(View.VISIBLE, products.getChildAt(0).findViewById(R.id.sample_report_btn).getVisibility());
        assertEquals(1, ((LinearLayout) check.findViewById(R.id.product_wrapper_lawyer_lt)).getChildCount());

        RealEstateCheckResultsActivity results = results(check, CODE);
        assertEquals("г. Бишкек, мкр. Джал, д. 12, кв. 5", ((TextView) results.findViewById(R.id.address_res_txt)).getText().toString());
        LinearLayout offered = results.findViewById(R.id.cadaster_products_fr);
        assertEquals(3, offered.getChildCount());
        assertEquals("Выписка из реестра", ((TextView) offered.getChildAt(0).findViewById(R.id.title_txt)).getText().toString());

        offered.getChildAt(0).performClick();
        // Signed out, tapping a product goes to login instead of asking to buy.
        assertEquals(LoginActivity.class.getName(), started(results).getComponent().getClassName());

        signIn(1);
        offered.getChildAt(0).performClick();
        AlertDialog confirm = dialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for a dialog other than the confirm one, compared by identity, which is the
        // server's answer.
        waitFor(results, () -> dialog() != confirm);
        assertEquals("Недостаточно средств на балансе", message(dialog()));
        assertEquals(results.getString(R.string.fill_balance).toUpperCase(), dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The refusal leaves user 1 with no stored report.
        assertEquals(0, reportsOf(server.list("reports"), 1).length());
    }

    @Test
    public void aPaidReportIsStoredAndLeadsToMyReports() throws Exception {
        AdsListActivity feed = startApp();
        signIn(1);
        // Gives user 1 a balance of 1000 on the server, enough for the product bought below.
        server.byId("users", 1).put("balance", 1000);
        RealEstateCheckResultsActivity results = results(checkScreen(feed), CODE);
        ((LinearLayout) results.findViewById(R.id.cadaster_products_fr)).getChildAt(1).performClick();
        AlertDialog confirm = dialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(results, () -> dialog() != confirm);

        assertEquals(results.getString(R.string.thank_you_report_bought_and_my_reports), message(dialog()));
        JSONObject report = reportsOf(server.list("reports"), 1).getJSONObject(0);
        assertEquals(CODE, report.getString("code"));
        assertEquals(32, report.getInt("product_id"));
        assertEquals(0, report.getInt("status"));
        // The second product costs 500: the balance is 1000 before the purchase and 500 after.
        assertEquals(500, server.byId("users", 1).getInt("balance"));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // peekNextStartedActivity leaves the intent queued, so started() below still gets it.
        waitFor(results, () -> org.robolectric.Shadows.shadowOf(results).peekNextStartedActivity() != null);
        assertEquals(MyRealtyReportsActivity.class.getName(), started(results).getComponent().getClassName());
    }

    @Test
    public void codeInputIsCappedAndUpperCasedAndAnEmptyCodeIsRefused() {
        RealEstateCheckActivity check = checkScreen(startApp());
        EditText input = check.findViewById(R.id.input_txt);
        input.setText("ab-02-03-0004-0005-77");
        // The input is upper-cased and cut to 18 characters, so the 21-character text loses its
        // trailing -77.
        assertEquals("AB-02-03-0004-0005", input.getText().toString());

        input.setText("");
        check.findViewById(R.id.submit_btn).performClick();
        assertEquals(check.getString(R.string.enter_eni_code), message(dialog()));
        // An empty code shows the prompt and starts no results screen.
        assertNull(started(check));

        AlertDialog refused = dialog();
        check.findViewById(R.id.about_eni_btn).performClick();
        // The about button opens a new dialog even while the refusal dialog exists.
        assertTrue(dialog() != refused && dialog().isShowing());
    }

    @Test
    public void anUnknownCodeIsNotFoundAndOffersNothing() {
        RealEstateCheckResultsActivity results = results(checkScreen(startApp()), "9-99-99-9999-9999");
        assertEquals(results.getString(R.string.eni_not_found), ((TextView) results.findViewById(R.id.address_res_txt)).getText().toString());
        // A not-found answer hides the block where products would be offered.
        assertEquals(View.GONE, results.findViewById(R.id.cadastre_layout).getVisibility());
    }

    @Test
    public void lawyerTabPageCallsBackForLoginAndPayment() throws Exception {
        RealEstateCheckActivity check = checkScreen(startApp());
        ((LinearLayout) check.findViewById(R.id.product_wrapper_lawyer_lt)).getChildAt(0).performClick();
        WebView webView = check.findViewById(R.id.webView);
        assertEquals(View.VISIBLE, webView.getVisibility());
        // Tapping the lawyer product swaps the code form's scroll view for the WebView.
        assertEquals(View.GONE, check.findViewById(R.id.eni_sv).getVisibility());
        // The loaded URL ends with an ampersand after authRequired=1, and the assertion needs that
        // exact text.
        assertEquals("https://www.realty-portal.example/en/proverka-nedvijimosti?app_view=1&authRequired=1&", loaded(webView));

        tap(webView, "callback://authRequired");
        assertEquals(LoginActivity.class.getName(), started(check).getComponent().getClassName());

        signIn(1);
        String data = new JSONObject().put("eni", CODE).put("product_id", 22).toString();
        // The page passes its purchase as JSON, URL-encoded into the data parameter of the
        // callback link.
        tap(webView, "callback://realtyCheck?data=" + URLEncoder.encode(data, StandardCharsets.UTF_8.name()));
        // With no balance, the callback purchase is refused just as one from the results screen
        // is.
        waitFor(check, () -> dialog() != null && message(dialog()).equals("Недостаточно средств на балансе"));
        assertEquals(check.getString(R.string.fill_balance).toUpperCase(), dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }
}
