/*
 * Drives LoginActivity under Robolectric against the test server of AppTestBase and checks both
 * sign-in paths: a password for an existing user, or the one-time code for a new user or a user
 * who forgot the password. openLogin reaches the screen from the app's start. submitStepA fills
 * step A's page for a mode and waits until step B is resumed. page, stepB and view find fragments
 * and views by their fragment-manager tags, codeFor reads the codes back from server.log, and
 * waitSignedIn checks the finished state. view needs submitStepA to have run first. SharedData's
 * static isLoggedIn and refreshUserCabinet flags are read across the tests.
 */
package com.selbevia.housekg.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import com.selbevia.housekg.AppTestBase;
import com.selbevia.housekg.ads.AdsListActivity;
import com.selbevia.housekg.R;
import com.selbevia.housekg.common.SharedData;
import com.selbevia.housekg.login.LoginActivity;
import com.selbevia.housekg.login.LoginStepAItemsFragment;
import com.selbevia.housekg.login.LoginStepBFragment;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Sign-in through LoginActivity: step A checks the phone or e-mail, step B takes the password or the one-time code. */
public class LoginTest extends AppTestBase {

    /** From the app's start, the cabinet of the bottom navigation sends a signed-out user to the login screen. */
    static LoginActivity openLogin() {
        AdsListActivity main = startApp();
        main.findViewById(R.id.personal_cabinet_item).performClick();
        // next takes the activity that main just started as a LoginActivity, so the cabinet click
        // must have led to the login screen.
        return next(main, LoginActivity.class);
    }

    /** Types the login on the step A page of the given mode ("phone" digits after the default dial code, or "email") and submits it. */
    static void submitStepA(LoginActivity login, String mode, String value) {
        // Step A's child pages appear only after the looper runs, so the helper waits for the page
        // of this mode and its view before touching any field.
        waitFor(login, () -> page(login, mode) != null && page(login, mode).getView() != null);
        View page = page(login, mode).getView();
        ((EditText) page.findViewById(mode.equals("phone") ? R.id.phone_txt : R.id.email_txt)).setText(value);
        // Any mode other than "phone" typed its value into the e-mail field on the line above.
        page.findViewById(R.id.login_btn).performClick();
        // The click returns before the server answers; step B counts only once it is resumed with
        // a view, so later view() calls find its widgets.
        waitFor(login, () -> stepB(login) != null && stepB(login).getView() != null);
    }

    /**
     * Finds step A's item page whose "type" argument equals the mode, among the child fragments of
     * the fragment tagged loginStepAFragment; returns null while step A or that page is missing.
     */
    static Fragment page(LoginActivity login, String mode) {
        Fragment stepA = login.getSupportFragmentManager().findFragmentByTag("loginStepAFragment");
        if (stepA == null) return null;
        for (Fragment f : stepA.getChildFragmentManager().getFragments()) {
            if (f instanceof LoginStepAItemsFragment && mode.equals(f.getArguments().getString("type"))) return f;
        }
        return null;
    }

    static Fragment stepB(LoginActivity login) {
        Fragment f = login.getSupportFragmentManager().findFragmentByTag("loginStepBFragment");
        // A step B that is still being added, or that was paused after Back, counts as absent
        // because only a resumed one is returned.
        return f instanceof LoginStepBFragment && f.isResumed() ? f : null;
    }

    static View view(LoginActivity login, int id) {
        // Requires a resumed step B with a view; while stepB returns null this throws
        // NullPointerException.
        return stepB(login).getView().findViewById(id);
    }

    /** The last one-time code that the stand-in wrote to its log for the login. */
    String codeFor(String login) {
        String code = null;
        // Pattern.quote keeps the dots in an e-mail literal, and the code must be exactly four
        // digits.
        Pattern p = Pattern.compile("code for " + Pattern.quote(login) + ": (\\d{4})");
        for (String line : server.log) {
            Matcher m = p.matcher(line);
            // Later matches overwrite earlier ones, so the last code logged for the login wins;
            // null if none was logged.
            if (m.find()) code = m.group(1);
        }
        return code;
    }

    static void waitSignedIn(Activity activity) {
        SharedData app = (SharedData) RuntimeEnvironment.getApplication();
        // Sign-in counts as done only when the activity is finishing and the self info is stored
        // in preferences; waiting for just one of them could assert too early.
        waitFor(activity, () -> activity.isFinishing() && app.getStringFromPref("selfInfoData") != null);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(SharedData.isLoggedIn);
    }

    @Test
    public void existingUserSignsInByPhoneWithPassword() throws Exception {
        LoginActivity login = openLogin();
        submitStepA(login, "phone", "700000001");
        // The phone page adds the dial code, so the digits "700000001" become "+996700000001".
        assertEquals("+996700000001", login.loginValue);
        assertTrue(login.isUserExists);
        // An existing user is shown the password field while the code layout stays hidden.
        assertEquals(View.VISIBLE, view(login, R.id.password_layout).getVisibility());
        assertEquals(View.GONE, view(login, R.id.login_default_layout).getVisibility());

        ((EditText) view(login, R.id.password_txt)).setText("aibek2026");
        view(login, R.id.saveLogin_btn).performClick();

        waitSignedIn(login);
        SharedData app = (SharedData) login.getApplication();
        // Both the stored self info and the token decoded by parseTokenToJson must name user 1.
        assertEquals(1, new JSONObject(app.getStringFromPref("selfInfoData")).getInt("id"));
        assertEquals(1, app.parseTokenToJson(app.getStringFromPref("token")).getInt("id"));
        assertTrue(SharedData.refreshUserCabinet);
    }

    @Test
    public void wrongPasswordIsRefusedWithTheServersMessage() throws Exception {
        LoginActivity login = openLogin();
        submitStepA(login, "email", "Aibek.Osmonov@example.com");
        ((EditText) view(login, R.id.password_txt)).setText("wrong");
        view(login, R.id.saveLogin_btn).performClick();
        // The refusal arrives as an alert dialog, and the activity stays open with no one signed
        // in.
        waitFor(login, () -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null);
        assertFalse(login.isFinishing());
        assertFalse(SharedData.isLoggedIn);
    }

    @Test
    public void newUserSignsUpWithTheCodeAndSetsAPassword() throws Exception {
        LoginActivity login = openLogin();
        submitStepA(login, "phone", "555123456");
        assertFalse(login.isUserExists);
        // a new user gets the code at once
        waitFor(login, () -> codeFor("996555123456") != null);
        waitFor(login, () -> view(login, R.id.login_default_layout).getVisibility() == View.VISIBLE);

        ((EditText) view(login, R.id.code_txt)).setText(codeFor("996555123456"));
        // The right code alone signs the user in and opens the finish layout; the password is set
        // afterwards.
        waitFor(login, () -> view(login, R.id.login_finish_layout).getVisibility() == View.VISIBLE);
        assertTrue(SharedData.isLoggedIn);

        ((EditText) view(login, R.id.password_txt)).setText("secret1");
        ((EditText) view(login, R.id.repassword_txt)).setText("secret2");
        view(login, R.id.saveLogin_btn).performClick();
        // Idling runs the click's posted work, so the screen is known to still be open after the
        // mismatching entries.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(login.isFinishing());

        ((EditText) view(login, R.id.repassword_txt)).setText("secret1");
        view(login, R.id.saveLogin_btn).performClick();
        waitSignedIn(login);
        // The server stores the chosen password on the new user, and the self info carries that
        // user's id.
        JSONObject user = server.find("users", "phone", "996555123456");
        assertEquals("secret1", user.getString("password"));
        SharedData app = (SharedData) login.getApplication();
        assertEquals(user.getInt("id"), new JSONObject(app.getStringFromPref("selfInfoData")).getInt("id"));
    }

    @Test
    public void wrongCodeShowsTheMessageAndTheRightOneStillSignsIn() throws Exception {
        LoginActivity login = openLogin();
        submitStepA(login, "email", "new.user@example.com");
        waitFor(login, () -> codeFor("new.user@example.com") != null);
        String code = codeFor("new.user@example.com");
        // Picks a four-digit code that surely differs from the real one: when the real code is
        // "1111", "2222" is used.
        String wrong = code.equals("1111") ? "2222" : "1111";

        ((EditText) view(login, R.id.code_txt)).setText(wrong);
        waitFor(login, () -> view(login, R.id.wrong_code_lb).getVisibility() == View.VISIBLE);
        assertFalse(SharedData.isLoggedIn);

        ((EditText) view(login, R.id.code_txt)).setText(code);
        waitFor(login, () -> SharedData.isLoggedIn);
        // Once the code has signed the user in, cancel skips the password and still finishes the
        // activity with RESULT_OK.
        view(login, R.id.cancel_btn).performClick();
        waitSignedIn(login);
    }

    /** Step B keeps its login through a rotation; a code checked after the user went back to step A signs no one in. */
    @Test
    public void stepBOutlivesARotationAndDropsAnAnswerAfterBack() throws Exception {
        // Built directly rather than through openLogin, so that a controller exists to recreate
        // the activity.
        ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class, new Intent()).setup();
        submitStepA(c.get(), "email", "Aibek.Osmonov@example.com");
        // recreate destroys the activity and builds a new instance, which is why c.get() is read
        // again below.
        c.recreate();
        LoginActivity login = c.get();
        waitFor(login, () -> stepB(login) != null && stepB(login).getView() != null);
        // The description starts with the login exactly as typed, followed by a newline.
        assertTrue(((TextView) view(login, R.id.login_desc_txt)).getText().toString().startsWith("Aibek.Osmonov@example.com\n"));

        // the user asks for a code, types it and goes back before the answer comes
        view(login, R.id.sendCode_btn).performClick();
        // The code is looked up under the lower-cased address, not the address as typed at step A.
        waitFor(login, () -> codeFor("aibek.osmonov@example.com") != null);
        waitFor(login, () -> view(login, R.id.login_default_layout).getVisibility() == View.VISIBLE);
        ((EditText) view(login, R.id.code_txt)).setText(codeFor("aibek.osmonov@example.com"));
        login.getOnBackPressedDispatcher().onBackPressed();
        // Waits until the code check has reached the server and step A's e-mail page is resumed
        // again. Idling one more second lets the answer arrive, and that answer must neither
        // finish the activity nor sign anyone in.
        waitFor(login, () -> server.log.stream().anyMatch(l -> l.startsWith("POST /public/sso/login")) && page(login, "email").isResumed());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(login.isFinishing());
        assertFalse(SharedData.isLoggedIn);
    }

    @Test
    public void codeCanBeSentAgainAfterAMinuteAndOnlyTheNewOneCounts() throws Exception {
        LoginActivity login = openLogin();
        // an existing user who forgot the password asks for a code
        submitStepA(login, "phone", "700000003");
        Button send = (Button) view(login, R.id.sendCode_btn);
        send.performClick();
        waitFor(login, () -> view(login, R.id.login_default_layout).getVisibility() == View.VISIBLE);
        String first = codeFor("996700000003");
        // Right after sending, the button stays disabled while the countdown runs.
        assertFalse(send.isEnabled());

        // Advancing the main looper's clock by 61 seconds passes the minute, which re-enables the
        // button and switches it to the send-again text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(send.isEnabled());
        assertEquals(login.getString(R.string.send_code_again), send.getText().toString());
        send.performClick();
        waitFor(login, () -> !send.isEnabled());
        // Two log lines for the phone prove that a second code was really requested.
        assertEquals(2, server.log.stream().filter(l -> l.contains("code for 996700000003")).count());
        String second = codeFor("996700000003");

        // The two codes may be equal; only when they differ is the first one typed and shown to be
        // refused.
        if (!first.equals(second)) {
            ((EditText) view(login, R.id.code_txt)).setText(first);
            waitFor(login, () -> view(login, R.id.wrong_code_lb).getVisibility() == View.VISIBLE);
        }
        ((EditText) view(login, R.id.code_txt)).setText(second);
        waitSignedIn(login);
        // Phone 700000003 belongs to user 3, so the stored self info must carry id 3.
        assertEquals(3, new JSONObject(((SharedData) login.getApplication()).getStringFromPref("selfInfoData")).getInt("id"));
        assertNotEquals(null, second);
    }
}
