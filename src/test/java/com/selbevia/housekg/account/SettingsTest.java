/*
 * Exercises UserSettingsActivity under Robolectric with user 1 signed in. openSettings reaches the
 * screen from the cabinet and keeps the main AdsListActivity in main for the logout and avatar
 * checks. The add helper walks the add-phone-or-email screen by hand: it builds the started
 * activity from its intent, feeds it the code that confirmationCode reads from server.log, closes
 * it and delivers its result to settings. Each test then checks both the views and the user record
 * stored on the server. middle reads a drawn pixel, so the avatar test can tell the uploaded red
 * photo from the placeholder.
 */
package com.selbevia.housekg.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.google.android.material.textfield.TextInputLayout;
import com.selbevia.housekg.AppTestBase;
import com.selbevia.housekg.R;
import com.selbevia.housekg.ads.AdsListActivity;
import com.selbevia.housekg.common.Constants;
import com.selbevia.housekg.common.SharedData;
import com.gun0912.tedpicker.ImagePickerActivity;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import com.selbevia.housekg.userprofile.UserAddPhoneEmailActivity;
import com.selbevia.housekg.userprofile.UserChangePasswordActivity;
import com.selbevia.housekg.userprofile.UserSettingsActivity;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Profile settings opened from the cabinet: name, notifications, phones and e-mails, password, log out. */
public class SettingsTest extends AppTestBase {

    AdsListActivity main;

    UserSettingsActivity openSettings() throws Exception {
        signIn(1);
        // openCabinet returns the cabinet view and hands back its activity through this
        // one-element array.
        AdsListActivity[] holder = new AdsListActivity[1];
        View cabinet = CabinetTest.openCabinet(this, holder);
        main = holder[0];
        cabinet.findViewById(R.id.userinfo_layout).performClick();
        return next(main, UserSettingsActivity.class);
    }

    String confirmationCode(String login) {
        String code = null;
        // Confirmation lines differ from sign-in lines by their "confirmation" prefix; the last
        // match wins, and the result is null when none is logged.
        Pattern p = Pattern.compile("confirmation code for " + Pattern.quote(login) + ": (\\d{4})");
        for (String line : server.log) {
            Matcher m = p.matcher(line);
            if (m.find()) code = m.group(1);
        }
        return code;
    }

    /** Taps the add row of the list, confirms the login with the code from the server log and hands the result back. */
    void add(UserSettingsActivity settings, int listId, String login, String serverLogin) {
        RecyclerView list = settings.findViewById(listId);
        // The add row is the adapter's last item; taking the child at that index assumes every row
        // is laid out as a child.
        View addRow = list.getChildAt(list.getAdapter().getItemCount() - 1);
        addRow.findViewById(R.id.add_btn).performClick();
        // The click only records an intent; the screen is built from it by hand so this helper
        // controls its lifecycle.
        Intent started = shadowOf(settings).getNextStartedActivity();
        ActivityController<UserAddPhoneEmailActivity> screen = Robolectric.buildActivity(UserAddPhoneEmailActivity.class, started).setup();
        UserAddPhoneEmailActivity add = screen.get();
        // An "@" selects the e-mail field. serverLogin is the form the server logs, such as
        // "996555000111" for the typed "555000111".
        boolean email = login.contains("@");
        ((EditText) add.findViewById(email ? R.id.email_txt : R.id.phone_txt)).setText(login);
        add.findViewById(R.id.login_btn).performClick();
        waitFor(add, () -> add.findViewById(R.id.code_layout).getVisibility() == View.VISIBLE);
        ((EditText) add.findViewById(R.id.code_txt)).setText(confirmationCode(serverLogin));
        waitFor(add, add::isFinishing);
        // A right code finishes the add screen with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        // the finished screen closes, as Android closes it, and its countdown stops with it
        screen.pause().stop().destroy();
        // The add screen's result intent is delivered to settings by hand, using the same intent
        // that settings started.
        shadowOf(settings).receiveResult(started, Activity.RESULT_OK, shadowOf(add).getResultIntent());
        waitFor(settings, () -> true);
    }

    @Test
    public void nameAndNotificationsAreSaved() throws Exception {
        UserSettingsActivity settings = openSettings();
        EditText name = settings.findViewById(R.id.username_txt);
        assertEquals("Айбек Осмонов", name.getText().toString());
        name.setText("Айбек");
        // The editor's done action saves the name, and the switch toggles comment notifications;
        // both are checked on the server record, polled because the saves are asynchronous.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        settings.findViewById(R.id.push_sw).performClick();
        JSONObject user = server.byId("users", 1);
        waitFor(settings, () -> "Айбек".equals(user.optString("name")) && user.optInt("notification_comment") == 1);
        assertTrue(SharedData.refreshUserCabinet);
    }

    @Test
    public void phonesAreAddedWithTheCodeAndRemoved() throws Exception {
        UserSettingsActivity settings = openSettings();
        RecyclerView phones = settings.findViewById(R.id.phonesRecycleView);
        // One phone plus the add row: after the one original phone is deleted, only the added
        // number is left.
        assertEquals(2, phones.getAdapter().getItemCount());

        add(settings, R.id.phonesRecycleView, "555000111", "996555000111");
        assertTrue(server.byId("users", 1).getJSONArray("phones").toString().contains("996555000111"));
        waitFor(settings, () -> phones.getChildCount() == 3);
        // The new phone is shown in row 1 with a plus prefix, after the original phone in row 0.
        assertEquals("+996555000111", ((TextView) phones.getChildAt(1).findViewById(R.id.name_txt)).getText().toString());

        phones.getChildAt(0).findViewById(R.id.clearPhone_btn).performClick();
        // Deleting asks for confirmation first; the positive button removes the phone on the
        // server and in SharedData.getPhones.
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(settings, () -> phones.getAdapter().getItemCount() == 2);
        assertEquals("[\"996555000111\"]", server.byId("users", 1).getJSONArray("phones").toString());
        assertEquals("[+996555000111]", ((SharedData) settings.getApplication()).getPhones().toString());
    }

    @Test
    public void anAddedEmailGoesToTheEmailListNotToThePhones() throws Exception {
        // Clearing user 1's e-mail first makes the added address the only entry of the e-mail
        // list.
        server.byId("users", 1).put("email", JSONObject.NULL);
        UserSettingsActivity settings = openSettings();
        SharedData app = (SharedData) settings.getApplication();
        String phonesBefore = app.getPhones().toString();

        add(settings, R.id.emailsRecycleView, "aibek@example.org", "aibek@example.org");
        assertEquals("aibek@example.org", server.byId("users", 1).getString("email"));
        // Adding an e-mail must leave the phone list in SharedData unchanged.
        assertEquals(phonesBefore, app.getPhones().toString());
        RecyclerView emails = settings.findViewById(R.id.emailsRecycleView);
        waitFor(settings, () -> emails.getChildCount() == 1 && emails.getChildAt(0).findViewById(R.id.name_txt) != null);
        assertEquals("aibek@example.org", ((TextView) emails.getChildAt(0).findViewById(R.id.name_txt)).getText().toString());
    }

    @Test
    public void passwordIsChangedOnlyWhenBothEntriesMatch() throws Exception {
        UserSettingsActivity settings = openSettings();
        settings.findViewById(R.id.change_pass_btn).performClick();
        UserChangePasswordActivity change = next(settings, UserChangePasswordActivity.class);

        ((EditText) change.findViewById(R.id.newpassword_txt)).setText("newpass1");
        ((EditText) change.findViewById(R.id.renewpassword_txt)).setText("newpass2");
        shadowOf(change).clickMenuItem(R.id.menu_item_save);
        // A mismatch puts the passwords_not_match error on the repeat field's layout and leaves
        // the server password unchanged.
        assertEquals(change.getString(R.string.passwords_not_match),
                String.valueOf(((TextInputLayout) change.findViewById(R.id.etRePasswordLayout)).getError()));
        assertEquals("aibek2026", server.byId("users", 1).getString("password"));

        ((EditText) change.findViewById(R.id.renewpassword_txt)).setText("newpass1");
        shadowOf(change).clickMenuItem(R.id.menu_item_save);
        // Matching entries save the new password and close the screen.
        waitFor(change, change::isFinishing);
        assertEquals("newpass1", server.byId("users", 1).getString("password"));
    }

    @Test
    public void logOutForgetsTheUser() throws Exception {
        UserSettingsActivity settings = openSettings();
        settings.findViewById(R.id.logout_btn).performClick();
        // Logout is synchronous: the flag and both preferences are already cleared when the click
        // returns.
        assertFalse(SharedData.isLoggedIn);
        assertNull(prefs().getString("token", null));
        assertNull(prefs().getString("selfInfoData", null));
        assertTrue(settings.isFinishing());
        // the cabinet of the bottom navigation now sends to the login page
        shadowOf(main).getNextStartedActivity();
        main.findViewById(R.id.personal_cabinet_item).performClick();
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals("com.selbevia.housekg.login.LoginActivity", login.getComponent().getClassName());
    }

    /** The colour in the middle of what the view shows. */
    static int middle(View v) {
        // Math.max keeps the bitmap at least 1 x 1 for a view that is not laid out yet; draw
        // renders the view into it.
        Bitmap shot = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(shot));
        return shot.getPixel(shot.getWidth() / 2, shot.getHeight() / 2);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real pixels: the photo's colour goes to the server and back
    public void avatarIsUploadedThroughThePickerAndRemoved() throws Exception {
        // Both permission sets from Constants are granted, so the picker is not held back by a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Constants.STORAGE_PERMISSIONS_33);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Constants.STORAGE_PERMISSIONS);
        UserSettingsActivity settings = openSettings();
        SharedData app = (SharedData) settings.getApplication();
        // Robolectric keeps one list of started screens: drop the ones started before
        while (shadowOf(settings).getNextStartedActivityForResult() != null) {
        }
        // user 1 has a photo: the avatar asks whether to delete or replace it
        settings.findViewById(R.id.upload_image).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The negative button means replace; idling runs the click so that the picker request gets
        // recorded.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult picker = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(ImagePickerActivity.class.getName(), picker.intent.getComponent().getClassName());

        // A 40 x 30 solid red JPEG is written to the cache and returned as the picker's result
        // under EXTRA_IMAGE_URIS.
        File photo = new File(settings.getCacheDir(), "avatar.jpg");
        Bitmap bmp = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ArrayList<Uri> uris = new ArrayList<>();
        // The Uri is parsed from a plain file path, with no scheme.
        uris.add(Uri.parse(photo.getAbsolutePath()));
        shadowOf(settings).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra(ImagePickerActivity.EXTRA_IMAGE_URIS, uris));
        JSONObject user = server.byId("users", 1);
        // The upload is confirmed on the server record, whose medium image name starts with
        // avatar-1-.
        waitFor(settings, () -> user.optJSONObject("image").optString("medium").startsWith("/images/avatar-1-"));
        // the picked photo (40 x 30) is kept as the profile image of the drawer
        waitFor(settings, () -> app.getProfileImage() != null && app.getProfileImage().getWidth() == 40);
        // the self info now names the new photo
        app.getSelfInfo();
        waitFor(settings, () -> app.getStringFromPref("selfInfoData").contains("avatar-1-"));
        // the cabinet, pulled to refresh, loads the photo from the server: red, not the grey placeholder
        View cabinet = CabinetTest.cabinet(main).getView();
        // The refresh listener is a private field, so it is read by reflection and called directly
        // to reload the cabinet.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(cabinet.findViewById(R.id.swipeContainer), "mListener").onRefresh();
        View avatar = cabinet.findViewById(R.id.user_image);
        waitFor(main, () -> {
            int shown = middle(avatar);
            // JPEG shifts colours slightly, so red is checked by thresholds: red above 200 and
            // green plus blue below 100.
            return Color.red(shown) > 200 && Color.green(shown) + Color.blue(shown) < 100;
        });

        // removing it
        settings.findViewById(R.id.upload_image).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button deletes the photo: the profile image becomes null and the server's
        // medium image is null.
        waitFor(settings, () -> app.getProfileImage() == null);
        assertTrue(user.getJSONObject("image").isNull("medium"));
        // without a photo the avatar goes straight to the picker
        settings.findViewById(R.id.upload_image).performClick();
        assertEquals(ImagePickerActivity.class.getName(), shadowOf(settings).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
