/*
 * Tests the paid services offered right after posting an ad: user 1 posts a sale flat through the
 * wizard, and on the services screen that opens the test either buys VIP or skips. Buying goes
 * through the product screen, which pays from the server balance; the test itself hands that
 * screen's result back to the services screen.
 */
package com.selbevia.housekg.post;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.RadioButton;
import com.selbevia.housekg.AppTestBase;
import com.selbevia.housekg.MainActivity;
import com.selbevia.housekg.R;
import com.selbevia.housekg.ads.MyAdsActivity;
import com.selbevia.housekg.ads.PostAdActivity;
import com.selbevia.housekg.pages.AddPaidServicesActivity;
import com.selbevia.housekg.pages.BuyProductActivity;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class PaidServicesTest extends AppTestBase {

    /** From the app's start: user 1 posts a sale flat through the wizard; the form opens the paid services of the new ad. */
    AddPaidServicesActivity openServices() throws Exception {
        signIn(1);
        PostAdActivity form = PostAdTest.wizard(startApp(), 1, 1);
        PostAdTest.fillFlat(form);
        PostAdTest.pickMapPoint(form, 42.87, 74.6);
        // Submitting the form is what opens the services screen for the new ad.
        PostAdTest.submit(form);
        return next(form, AddPaidServicesActivity.class);
    }

    /** Buy VIP: the default plan is chosen on opening; pay → POST /ads/{slug}/pay. */
    BuyProductActivity buyVip(AddPaidServicesActivity services) {
        View vip = services.findViewById(R.id.vip_layout);
        assertEquals(View.VISIBLE, vip.getVisibility());
        vip.findViewById(R.id.vip_btn).performClick();
        BuyProductActivity buy = next(services, BuyProductActivity.class);
        // Paying is only tried after the product screen has asked the server for the balance.
        waitFor(buy, () -> server.log.contains("GET /self/balance"));
        return buy;
    }

    @Test
    public void buyingAServiceWithoutBalanceOffersToFillIt() throws Exception {
        AddPaidServicesActivity services = openServices();
        BuyProductActivity buy = buyVip(services);
        // the default plan (3 days) is the checked radio
        assertTrue(((RadioButton) buy.findViewById(3)).isChecked());

        buy.findViewById(R.id.pay_btn).performClick();
        waitFor(buy, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Недостаточно средств на балансе", shadowOf(dialog).getMessage().toString());
        // The refusal dialog's button offers to fill the balance, with its text upper-cased.
        assertEquals(buy.getString(R.string.fill_balance).toUpperCase(), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // The refusal leaves record 31, where the posted ad is read, without VIP.
        assertEquals(0, server.byId("ads", 31).getInt("is_vip"));
    }

    @Test
    public void withABalanceTheServiceIsBoughtAndShownAsAdded() throws Exception {
        AddPaidServicesActivity services = openServices();
        server.byId("users", 1).put("balance", 1000); // only test code gives a balance
        BuyProductActivity buy = buyVip(services);
        buy.findViewById(R.id.pay_btn).performClick();
        waitFor(buy, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The positive button confirms the purchase.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(buy, buy::isFinishing);
        JSONObject ad = server.byId("ads", 31);
        assertEquals(1, ad.getInt("is_vip"));
        assertEquals(1000 - 100, server.byId("users", 1).getInt("balance")); // the default plan (3 days) costs 100

        // Robolectric does not pass a finished activity's result back to its caller, so the
        // request intent is taken off the queue and the product screen's result code and intent
        // are given to the services screen by hand.
        shadowOf(services).receiveResult(shadowOf(services).getNextStartedActivityForResult().intent,
                shadowOf(buy).getResultCode(), shadowOf(buy).getResultIntent());
        View added = services.findViewById(R.id.vip_added_txt);
        waitFor(services, () -> added.getVisibility() == View.VISIBLE);
        // Re-formats the server's vipped_until from yyyy-MM-dd HH:mm:ss to dd.MM.yyyy HH:mm, the
        // form the label shows.
        String until = new java.text.SimpleDateFormat("dd.MM.yyyy HH:mm").format(
                new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(ad.getString("vipped_until")));
        assertEquals(services.getString(R.string.service_bought_until, until), ((android.widget.TextView) added).getText().toString());
        // Once VIP is bought, its button is hidden and the label takes its place.
        assertEquals(View.GONE, services.findViewById(R.id.vip_btn).getVisibility());
    }

    @Test
    public void skippingPaidServicesOpensMyActiveAds() throws Exception {
        AddPaidServicesActivity services = openServices();
        // The toolbar's submit item skips buying and leaves the services screen.
        shadowOf(services).clickMenuItem(R.id.menu_item_submit);
        Intent myAds = shadowOf(services).getNextStartedActivity();
        assertEquals(MyAdsActivity.class.getName(), myAds.getComponent().getClassName());
        // The my-ads screen is asked to show the ads with status 1, and the services screen
        // finishes.
        assertEquals(1, new JSONObject(myAds.getStringExtra("selectedData")).getInt("status"));
        assertTrue(services.isFinishing());
    }
}
