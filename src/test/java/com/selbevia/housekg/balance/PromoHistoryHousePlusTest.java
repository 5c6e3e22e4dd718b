/*
 * Tests run in order through the app's own screens against the local test server: the balance
 * screen's list rows lead to the promo-code and payment-history screens, and the House Plus page
 * is driven through its web view's callback URLs. The tests check the screens' results against the
 * server's stored records (user 1's balance, its plus entry) and its request log. Every test signs
 * a user in and starts the app first, except the guest test, which signs no one in.
 */
package com.selbevia.housekg.balance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import androidx.recyclerview.widget.RecyclerView;
import com.selbevia.housekg.R;
import com.selbevia.housekg.ads.AdDetailActivity;
import com.selbevia.housekg.houseplus.CreateHousePlusActivity;
import com.selbevia.housekg.login.LoginActivity;
import com.selbevia.housekg.pages.ActivatePromoCodeActivity;
import com.selbevia.housekg.pages.PaymentHistoryView;
import com.selbevia.housekg.userprofile.UserBalanceActivity;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Promo codes and the payment history from the balance screen; House Plus. */
public class PromoHistoryHousePlusTest extends BalanceTestSupport {

    @Test
    public void promoCodeIsRefusedWithTheServersMessageAndAnEmptyFieldIsNotSent() throws Exception {
        UserBalanceActivity balance = openBalance();
        // Row 2 of the balance list opens the promo-code screen and row 1 opens the payment
        // history; the row helper waits until the row is laid out.
        row(balance, balance.findViewById(R.id.recycleView), 2).performClick();
        ActivatePromoCodeActivity promo = next(balance, ActivatePromoCodeActivity.class);
        EditText code = promo.findViewById(R.id.promocode);

        code.setText("   ");
        promo.findViewById(R.id.activate_btn).performClick();
        // With an always-true condition this wait ends at its first check; the assertion after it
        // shows that a blank code never reaches the redeem endpoint.
        waitFor(promo, () -> true);
        assertFalse(requested("POST /promo/redeem"));

        // A real-looking code is sent and refused; the dialog shows the server's own text, and the
        // screen stays open so the user can retry.
        code.setText("SPRING2026");
        assertEquals("Промокод «SPRING2026» не найден или уже использован",
                dialogAfter(promo, () -> promo.findViewById(R.id.activate_btn).performClick()));
        assertFalse(promo.isFinishing());
        // The refused code leaves user 1's stored balance at 0.
        assertEquals(0, server.byId("users", 1).getInt("balance"));
    }

    @Test
    public void paymentHistoryListsTheUsersPaymentsAndOpensTheAdOfARow() throws Exception {
        UserBalanceActivity balance = openBalance();
        row(balance, balance.findViewById(R.id.recycleView), 1).performClick();
        PaymentHistoryView history = next(balance, PaymentHistoryView.class);
        RecyclerView list = history.findViewById(R.id.recycleView);
        // The list fills only after the server answers, so the count of 2 is awaited before any
        // row is read.
        waitFor(history, () -> list.getAdapter().getItemCount() == 2);

        // newest first: the VIP service of ad 3 with the ad's picture, then the top-up
        View vip = row(history, list, 0);
        assertEquals("VIP-объявление", text(vip, R.id.title_txt));
        assertEquals("-100", text(vip, R.id.amount_txt));
        assertEquals(View.VISIBLE, vip.findViewById(R.id.thumbnail_img).getVisibility());
        assertEquals("Пополнение через платёжный терминал", text(row(history, list, 1), R.id.title_txt));

        vip.performClick();
        // Clicking a row with an ad starts the ad screen for that ad: ad 3 here, the one the VIP
        // payment was for.
        Intent ad = shadowOf(history).getNextStartedActivity();
        assertEquals(AdDetailActivity.class.getName(), ad.getComponent().getClassName());
        assertEquals(3, ad.getIntExtra("ad_id", 0));
    }

    @Test
    public void paymentHistoryWithoutPaymentsShowsTheEmptyNote() throws Exception {
        startApp();
        // User 3 has no payments, so the empty note is expected.
        signIn(3);
        PaymentHistoryView history = launch(PaymentHistoryView.class, new Intent(RuntimeEnvironment.getApplication(), PaymentHistoryView.class));
        View empty = history.findViewById(R.id.noData_layout);
        waitFor(history, () -> empty.getVisibility() == View.VISIBLE);
        // The list is made INVISIBLE rather than GONE while the note shows.
        assertEquals(View.INVISIBLE, history.findViewById(R.id.recycleView).getVisibility());
    }

    @Test
    public void housePlusPurchaseIsRefusedUnpaidAndAuthRequiredOpensTheLogin() throws Exception {
        startApp();
        signIn(1);
        CreateHousePlusActivity plus = launch(CreateHousePlusActivity.class, new Intent(RuntimeEnvironment.getApplication(), CreateHousePlusActivity.class));
        WebView web = plus.findViewById(R.id.webView);
        // A signed-in user's page URL carries no authRequired flag.
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.contains("/app/house-plus?"));
        assertFalse(url, url.contains("authRequired=1"));

        // User 1 still has a zero balance here, so the purchase callback ends in the
        // insufficient-funds dialog and no plus entry is stored.
        assertEquals("Недостаточно средств на балансе. Пополните баланс.",
                dialogAfter(plus, () -> shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "callback://housePlusPurchase")));
        assertTrue(server.byId("users", 1).isNull("plus"));
        // The dialog is dismissed so that the login check below starts with no message showing.
        lastDialog().dismiss();

        // The authRequired callback starts the login screen for a result rather than as a plain
        // activity.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "callback://authRequired");
        Intent login = shadowOf(plus).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
    }

    @Test
    public void housePlusIsPaidFromABalanceThatTestCodeGave() throws Exception {
        startApp();
        signIn(1);
        // The test writes the balance straight into the server's record, without a payment.
        server.byId("users", 1).put("balance", 1000);
        CreateHousePlusActivity plus = launch(CreateHousePlusActivity.class, new Intent(RuntimeEnvironment.getApplication(), CreateHousePlusActivity.class));
        WebView web = plus.findViewById(R.id.webView);

        assertEquals(plus.getString(R.string.thank_you_service_has_been_activated, plus.getString(R.string.house_plus)),
                dialogAfter(plus, () -> shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "callback://housePlusPurchase")));
        JSONObject user = server.byId("users", 1);
        // 1000 before and 10 after means House Plus cost 990.
        assertEquals(10, user.getInt("balance"));
        assertEquals(1, user.getJSONObject("plus").getInt("status"));

        // Only the positive button of the thank-you dialog finishes the screen, handing back
        // RESULT_OK with product 35.
        lastDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(plus, plus::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(plus).getResultCode());
        assertEquals(35, shadowOf(plus).getResultIntent().getIntExtra("product_id", 0));
    }

    @Test
    public void housePlusPageOfAGuestAsksForTheLogin() throws Exception {
        startApp();
        CreateHousePlusActivity plus = launch(CreateHousePlusActivity.class, new Intent(RuntimeEnvironment.getApplication(), CreateHousePlusActivity.class));
        String url = shadowOf((WebView) plus.findViewById(R.id.webView)).getLastLoadedUrl();
        // Without a signed-in user, the flag comes first among further query parameters, hence the
        // trailing ampersand.
        assertTrue(url, url.contains("authRequired=1&"));
    }
}
