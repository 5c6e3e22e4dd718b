/*
 * Tests the top-up flow from UserBalanceActivity through UserBalancePaymentMethods to
 * UserBalanceInternetEnquiry and UserBalanceInstructionActivity, opening each screen from the
 * intent its predecessor started. openBalance, row, text, toastText, dialogAfter and the other
 * unlisted helpers are inherited from BalanceTestSupport. This class adds openMethods (the methods
 * screen with the default 500), chooseMethod and rowTitle to pick a list row by title, smsCode to
 * read the bank's code from server.log, and fragmentView to wait for a ViewPager page. Results go
 * back by receiveResult, delivered in the order the screens would return them.
 */
package com.selbevia.housekg.balance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import com.daimajia.slider.library.SliderLayout;
import com.selbevia.housekg.R;
import com.selbevia.housekg.common.SharedData;
import com.selbevia.housekg.userprofile.UserBalanceActivity;
import com.selbevia.housekg.userprofile.UserBalanceInstructionActivity;
import com.selbevia.housekg.userprofile.UserBalanceInternetEnquiry;
import com.selbevia.housekg.userprofile.UserBalancePaymentMethods;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The balance screen, the enter-amount dialog, the payment methods, online top-ups and the payment instructions. */
public class BalanceTest extends BalanceTestSupport {

    /** Rows of UserBalanceActivity: 0 balance, 1 history, 2 promo code, 3 heading, 4-7 the dictionary's amounts, 8 another amount. */
    private static final int AMOUNT_500 = 5, AMOUNT_1000 = 6, AMOUNT_5000 = 7, ANOTHER_AMOUNT = 8;

    @Test
    public void balanceShowsTheAmountsWithTheirBonusesAndPaysTheChosenOne() throws Exception {
        // The balance is set on the server record before the screen opens, so row 0 must show "300
        // ...".
        server.byId("users", 1).put("balance", 300);
        UserBalanceActivity balance = openBalance();
        RecyclerView list = balance.findViewById(R.id.recycleView);

        // Polled because the balance loads asynchronously; row 0 also shows the user id, 1.
        waitFor(balance, () -> text(row(balance, list, 0), R.id.balance_txt).startsWith("300 "));
        assertEquals("1", text(row(balance, list, 0), R.id.id_txt));
        // 500 is the checked default and has no bonus, so its bonus label is invisible; 1000 is
        // grouped by a space and shows a bonus of +50.
        assertTrue(((RadioButton) row(balance, list, AMOUNT_500).findViewById(R.id.balance_rb)).isChecked());
        assertEquals(View.INVISIBLE, row(balance, list, AMOUNT_500).findViewById(R.id.discount_balance).getVisibility());
        assertEquals("1 000 " + balance.getString(R.string.edinits), text(row(balance, list, AMOUNT_1000), R.id.balance_rb));
        assertEquals("+" + balance.getString(R.string.from_som, 50), text(row(balance, list, AMOUNT_1000), R.id.discount_balance));

        // the default amount goes straight to the methods; another preset replaces it
        balance.findViewById(R.id.refill_btn).performClick();
        // The chosen amount reaches the methods screen as the "amount" extra.
        assertEquals(500, next(balance, UserBalancePaymentMethods.class).getIntent().getIntExtra("amount", 0));
        row(balance, list, AMOUNT_5000).performClick();
        // Choosing 5000 unchecks 500, so only one amount stays selected.
        waitFor(balance, () -> !((RadioButton) row(balance, list, AMOUNT_500).findViewById(R.id.balance_rb)).isChecked());
        balance.findViewById(R.id.refill_btn).performClick();
        assertEquals(5000, next(balance, UserBalancePaymentMethods.class).getIntent().getIntExtra("amount", 0));
    }

    @Test
    public void enterAmountDialogHoldsTheMinimumAndShowsTheBonus() throws Exception {
        UserBalanceActivity balance = openBalance();
        RecyclerView list = balance.findViewById(R.id.recycleView);
        row(balance, list, ANOTHER_AMOUNT).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = dialog.findViewById(R.id.input_txt);
        View bonus = dialog.findViewById(R.id.discount_balance_lt);
        // The tip starts with the minimum of 50.
        assertTrue(((android.widget.TextView) dialog.findViewById(R.id.bonus_tip_txt)).getText().toString().startsWith(balance.getString(R.string.min_balance_payment, 50)));

        input.setText("30");
        dialog.findViewById(R.id.refill_btn).performClick();
        // 30 is under the minimum of 50: a toast appears, no screen is started and the dialog
        // stays open.
        assertEquals(balance.getString(R.string.min_balance_payment, 50), toastText());
        assertNull(shadowOf(balance).peekNextStartedActivity());
        assertTrue(dialog.isShowing());

        input.setText("999");
        // The bonus appears from 1000: at 999 it is hidden, at 1000 it shows +50 units.
        assertEquals(View.INVISIBLE, bonus.getVisibility());
        input.setText("1000");
        assertEquals(View.VISIBLE, bonus.getVisibility());
        assertEquals("+50 " + balance.getString(R.string.edinits), text(bonus, R.id.discount_balance_txt));

        dialog.findViewById(R.id.refill_btn).performClick();
        assertEquals(1000, next(balance, UserBalancePaymentMethods.class).getIntent().getIntExtra("amount", 0));
        // A valid amount opens the methods screen with 1000 and closes the dialog.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void paymentMethodsComeFromTheDictionaryAndOpenTheirScreens() throws Exception {
        UserBalancePaymentMethods methods = openMethods();
        ListView list = methods.findViewById(R.id.listView);
        // group headers, then the group's methods: the seed's instructions and the online providers
        assertEquals(methods.getString(R.string.payment_terminal), rowTitle(list, 0));
        // Row 0 is a group header and disabled; rows 2, 4 and 5 fix the order of headers and
        // methods.
        assertFalse(list.getAdapter().isEnabled(0));
        assertEquals(methods.getString(R.string.online_banking), rowTitle(list, 2));
        assertEquals(methods.getString(R.string.mbank_title), rowTitle(list, 4));
        assertEquals("Бакай Банк", rowTitle(list, 5));

        chooseMethod(methods, methods.getString(R.string.mbank_title));
        UserBalanceInternetEnquiry enquiry = next(methods, UserBalanceInternetEnquiry.class);
        // The mbank row passes on its key "mbank" together with the amount 500.
        assertEquals("mbank", enquiry.getIntent().getStringExtra("key"));
        assertEquals(500, enquiry.getIntent().getIntExtra("amount", 0));

        // The terminal row opens the instruction screen, whose title comes from the seed.
        chooseMethod(methods, "Платёжный терминал");
        UserBalanceInstructionActivity instruction = next(methods, UserBalanceInstructionActivity.class);
        assertEquals("Оплата через терминал", instruction.getTitle().toString());
    }

    @Test
    public void onlineTopUpAsksForTheSmsCodeAndIsNeverConfirmed() throws Exception {
        UserBalancePaymentMethods methods = openMethods();
        chooseMethod(methods, methods.getString(R.string.mbank_title));
        UserBalanceInternetEnquiry enquiry = next(methods, UserBalanceInternetEnquiry.class);

        ((EditText) enquiry.findViewById(R.id.enter_phone_txt)).setText("+996 700-000-001");
        enquiry.findViewById(R.id.continue_btn).performClick();
        View codeStep = enquiry.findViewById(R.id.enter_code_lb);
        waitFor(enquiry, () -> codeStep.getVisibility() == View.VISIBLE);
        assertTrue(text(codeStep, R.id.client_lb).contains("Айбек Осмонов"));

        EditText code = enquiry.findViewById(R.id.enter_code_from_sms_txt);
        // dialogAfter runs the action and returns the dialog's message. Even the right SMS code
        // ends in this refusal, so the screen stays open and the balance stays 0.
        assertEquals("Платёж не подтверждён банком. Баланс не пополнен.",
                dialogAfter(enquiry, () -> code.setText(smsCode("+996700000001"))));
        assertFalse(enquiry.isFinishing());
        assertEquals(0, server.byId("users", 1).getInt("balance"));
    }

    @Test
    public void onlineTopUpChecksThePhoneAndTheCodeAndBackReturnsToThePhone() throws Exception {
        UserBalancePaymentMethods methods = openMethods();
        chooseMethod(methods, "Бакай Банк");
        UserBalanceInternetEnquiry enquiry = next(methods, UserBalanceInternetEnquiry.class);
        EditText phone = enquiry.findViewById(R.id.enter_phone_txt);

        phone.setText("+99670000");
        enquiry.findViewById(R.id.continue_btn).performClick();
        // A phone that is too short shows check_entered_values, and no payment request reaches the
        // server.
        assertEquals(enquiry.getString(R.string.check_entered_values), dialogMessage());
        assertFalse(requested("GET /secured/payment/"));
        lastDialog().dismiss();

        phone.setText("+996555123456");
        enquiry.findViewById(R.id.continue_btn).performClick();
        View codeStep = enquiry.findViewById(R.id.enter_code_lb);
        waitFor(enquiry, () -> codeStep.getVisibility() == View.VISIBLE);
        String code = smsCode("+996555123456");
        // This provider's code has five digits; wrong is a different five-digit code, "22222" when
        // the real one is "11111".
        assertEquals(5, code.length());
        String wrong = code.equals("11111") ? "22222" : "11111";
        EditText codeField = enquiry.findViewById(R.id.enter_code_from_sms_txt);
        assertEquals("Неверный код подтверждения", dialogAfter(enquiry, () -> codeField.setText(wrong)));

        // Back on the code step returns to the phone step instead of closing the screen.
        enquiry.onBackPressed();
        assertEquals(View.VISIBLE, enquiry.findViewById(R.id.enter_phone_lt).getVisibility());
        assertEquals(View.GONE, codeStep.getVisibility());
        assertFalse(enquiry.isFinishing());
    }

    @Test
    public void resultsOfThePaymentScreensReachTheBalance() throws Exception {
        UserBalanceActivity balance = openBalance();
        RecyclerView list = balance.findViewById(R.id.recycleView);
        balance.findViewById(R.id.refill_btn).performClick();
        // peek leaves the intent queued so next can still open the methods; the intent is kept to
        // deliver results to balance later.
        Intent methodsIntent = shadowOf(balance).peekNextStartedActivity();
        UserBalancePaymentMethods methods = next(balance, UserBalancePaymentMethods.class);
        chooseMethod(methods, methods.getString(R.string.mbank_title));
        Intent enquiryIntent = shadowOf(methods).getNextStartedActivity();

        // a new balance ("userBalance") passes through the methods and replaces the shown one
        shadowOf(methods).receiveResult(enquiryIntent, Activity.RESULT_OK, new Intent().putExtra("userBalance", 700));
        assertTrue(methods.isFinishing());
        Intent result = shadowOf(methods).getResultIntent();
        // Cleared first, so the assertion below proves that this result set the flag.
        SharedData.refreshUserCabinet = false;
        shadowOf(balance).receiveResult(methodsIntent, Activity.RESULT_OK, result);
        waitFor(balance, () -> text(row(balance, list, 0), R.id.balance_txt).equals("700 " + balance.getString(R.string.edinits)));
        assertTrue(SharedData.refreshUserCabinet);

        // "balance" is added to it; "return" closes the screen
        shadowOf(balance).receiveResult(methodsIntent, Activity.RESULT_OK, new Intent().putExtra("balance", 50));
        // The "balance" extra is added to the shown amount, 700 + 50 = 750, and the screen stays
        // open.
        waitFor(balance, () -> text(row(balance, list, 0), R.id.balance_txt).equals("750 " + balance.getString(R.string.edinits)));
        assertFalse(balance.isFinishing());
        shadowOf(balance).receiveResult(methodsIntent, Activity.RESULT_OK, new Intent().putExtra("return", true));
        assertTrue(balance.isFinishing());
    }

    @Test
    public void instructionsShowTheTextTheAccountNumberToCopyAndTheExamples() throws Exception {
        UserBalancePaymentMethods methods = openMethods();
        chooseMethod(methods, "Платёжный терминал");
        // Built with a controller so that the instruction screen can be recreated later.
        ActivityController<UserBalanceInstructionActivity> c = Robolectric.buildActivity(UserBalanceInstructionActivity.class,
                shadowOf(methods).getNextStartedActivity()).setup();
        UserBalanceInstructionActivity instruction = c.get();
        ViewPager pager = instruction.findViewById(R.id.viewpager);
        com.google.android.material.tabs.TabLayout tabs = instruction.findViewById(R.id.tabLayout);
        String[] titles = instruction.getResources().getStringArray(R.array.balance_instruct_payment_tab_title);
        assertEquals(2, tabs.getTabCount());
        assertEquals(titles[1], tabs.getTabAt(1).getText().toString());

        View page = fragmentView(instruction, 0);
        // The account number shown, and copied below, is the user id 1.
        assertEquals(instruction.getString(R.string.your_account_number) + " 1", text(page, R.id.order_number_lb));
        assertTrue(text(page, R.id.desc_txt).contains("«Недвижимость»"));
        page.findViewById(R.id.copy_action_lt).performClick();
        ClipboardManager clipboard = (ClipboardManager) instruction.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("1", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(instruction.getString(R.string.number_copied), toastText());

        pager.setCurrentItem(1);
        SliderLayout slider = fragmentView(instruction, 1).findViewById(R.id.slider);
        // The examples page's slider shows images from the portal's payment path.
        assertTrue(slider.getCurrentSlider().getUrl().startsWith("https://www.estate-portal.example/payment/"));

        // recreated (a rotation), the examples page still shows its images, and the text page its text and number
        c.recreate();
        // fragmentView on the new instance waits until the restored pages have views.
        SliderLayout restored = fragmentView(c.get(), 1).findViewById(R.id.slider);
        assertTrue(restored.getCurrentSlider().getUrl().startsWith("https://www.estate-portal.example/payment/"));
        View text = fragmentView(c.get(), 0);
        assertEquals(instruction.getString(R.string.your_account_number) + " 1", text(text, R.id.order_number_lb));
        assertTrue(text(text, R.id.desc_txt).contains("«Недвижимость»"));
    }

    // ---- helpers ----

    /** The balance screen's refill button with the default amount (500) opens the methods. */
    private UserBalancePaymentMethods openMethods() throws Exception {
        UserBalanceActivity balance = openBalance();
        balance.findViewById(R.id.refill_btn).performClick();
        return next(balance, UserBalancePaymentMethods.class);
    }

    /** Clicks the method row with the title (not a group header). */
    private static void chooseMethod(UserBalancePaymentMethods methods, String title) {
        ListView list = methods.findViewById(R.id.listView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Headers are disabled, so when a header and a method share a title, the method is the
            // one clicked.
            if (title.equals(rowTitle(list, i)) && list.getAdapter().isEnabled(i)) {
                // getView builds a fresh row view for position i, which performItemClick passes
                // along with position i and id i.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        // Reached only when no enabled row carries the title.
        throw new AssertionError("no method " + title);
    }

    private static String rowTitle(ListView list, int position) {
        // Builds a fresh row view just to read its title_txt.
        return text(list.getAdapter().getView(position, null, list), R.id.title_txt);
    }

    /** The one-time code that the stand-in wrote to its log for the phone. */
    private String smsCode(String phone) {
        String marker = "SMS code for " + phone + " is ";
        // Scans the log backwards, so the newest code for the phone wins; the code is the rest of
        // the line after the marker, trimmed.
        for (int i = server.log.size() - 1; i >= 0; i--) {
            String line = server.log.get(i);
            if (line.contains(marker)) return line.substring(line.indexOf(marker) + marker.length()).trim();
        }
        throw new AssertionError("no SMS code for " + phone);
    }

    private static View fragmentView(UserBalanceInstructionActivity activity, int position) {
        ViewPager pager = activity.findViewById(R.id.viewpager);
        // FragmentPagerAdapter tags its pages "android:switcher:" plus the pager id and the
        // position, so each page is found by that tag.
        String tag = "android:switcher:" + pager.getId() + ":" + position;
        waitFor(activity, () -> {
            Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
            return f != null && f.getView() != null;
        });
        return activity.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }
}
