/*
 * Checks the jobs that start from outside the main feed: the urgent ads list, the settings pages,
 * push notifications and app links. Push tests hand built RemoteMessages straight to the messaging
 * service and read back the PendingIntent of notification 1001; launcher and link tests follow the
 * chain of started activities from the entry point through the splash to the feed. Every test
 * begins from a cold start or a launch intent, and the feed then forwards the push or link to the
 * ad screen.
 */
package com.selbevia.housekg.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.google.firebase.messaging.RemoteMessage;
import com.selbevia.housekg.AppTestBase;
import com.selbevia.housekg.DeepLinkingActivity;
import com.selbevia.housekg.MainActivity;
import com.selbevia.housekg.R;
import com.selbevia.housekg.ads.AdsListActivity;
import com.selbevia.housekg.ads.UrgentAdsActivity;
import com.selbevia.housekg.helpers.MyFirebaseMessagingService;
import com.selbevia.housekg.pages.AboutView;
import com.selbevia.housekg.pages.ContactUsView;
import com.selbevia.housekg.pages.SettingsActivity;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Urgent ads, the settings page, pushes and links, each from the app's start. */
public class StartJobsTest extends AppTestBase {

    @Test
    public void urgentAdsListFromTheDrawerOpensAnAd() throws Exception {
        AdsListActivity a = startApp();
        MainScreenTest.feed(a);
        a.drawer.setSelection(9L, true);
        UrgentAdsActivity u = next(a, UrgentAdsActivity.class);
        RecyclerView list = u.findViewById(R.id.recycle_view);
        waitFor(u, () -> list.getAdapter().getItemCount() > 0 && list.getChildCount() > 0);
        assertEquals(3, list.getAdapter().getItemCount()); // the seed's urgent ads 3, 7, 19
        list.getChildAt(0).performClick();
        Intent open = shadowOf(u).getNextStartedActivity();
        assertEquals("com.selbevia.housekg.ads.AdDetailActivity", open.getComponent().getClassName());
        // The list item's click passes the ad as JSON in "data", which must carry is_urgent 1.
        assertEquals(1, new JSONObject(open.getStringExtra("data")).getInt("is_urgent"));
    }

    @Test
    public void settingsShowAboutAndSendFeedback() throws Exception {
        AdsListActivity a = startApp();
        MainScreenTest.feed(a);
        a.drawer.setSelection(7L, true);
        SettingsActivity s = next(a, SettingsActivity.class);

        s.findViewById(R.id.about_app_lt).performClick();
        AboutView about = next(s, AboutView.class);
        TextView desc = about.findViewById(R.id.desc_txt);
        // The about text loads from the server; once shown it must hold plain text, with no <p>
        // tags left from the HTML source.
        waitFor(about, () -> desc.getText().length() > 0);
        assertTrue(desc.getText().toString().contains("объявления"));
        assertTrue(!desc.getText().toString().contains("<p>"));

        s.findViewById(R.id.write_to_us_lt).performClick();
        ContactUsView contact = next(s, ContactUsView.class);
        // empty feedback: a dialog, no request
        shadowOf(contact).clickMenuItem(R.id.menu_item_submit);
        // Submitting with both fields empty must not create any feedback record on the server.
        assertEquals(0, server.list("feedback").length());
        ((EditText) contact.findViewById(R.id.email_txt)).setText("a@b.example");
        ((EditText) contact.findViewById(R.id.feedback_txt)).setText("Хорошее приложение");
        shadowOf(contact).clickMenuItem(R.id.menu_item_submit);
        // Waits for exactly one record, then checks it stores both fields as typed.
        waitFor(contact, () -> server.list("feedback").length() == 1);
        JSONObject fb = server.list("feedback").getJSONObject(0);
        assertEquals("Хорошее приложение", fb.getString("feedback"));
        assertEquals("a@b.example", fb.getString("email"));

        s.findViewById(R.id.rate_app_lt).performClick();
        // The rate row opens a URI naming this app's package.
        assertTrue(shadowOf(s).getNextStartedActivity().getDataString().contains(s.getPackageName()));
    }

    /**
     * Builds a notification message from a Bundle with a fixed title, body and category, then
     * copies the key/value pairs in order, so a pair can override category. The title embeds
     * kv[1], the first value, so kv must hold at least one full pair; an odd count overruns the
     * array.
     */
    private static RemoteMessage push(String... kv) {
        Bundle b = new Bundle();
        b.putString("gcm.n.e", "1");
        b.putString("gcm.n.title", "title " + kv[1]);
        b.putString("gcm.n.body", "body");
        b.putString("category", "1");
        for (int i = 0; i < kv.length; i += 2) b.putString(kv[i], kv[i + 1]);
        return new RemoteMessage(b);
    }

    @Test
    public void pushesOpenWhatTheirTypeSays() throws Exception {
        AdsListActivity a = startApp();
        MainScreenTest.feed(a);
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);

        service.onMessageReceived(push("type", "ad_block", "ad_id", "5"));
        // Every push here is read back from notification id 1001, so each new one replaces the
        // previous; the ad_id sent as the string "5" must arrive as an int extra.
        Intent target = shadowOf(shadowOf(nm).getNotification(1001).contentIntent).getSavedIntent();
        assertEquals("com.selbevia.housekg.ads.AdDetailActivity", target.getComponent().getClassName());
        assertEquals(5, target.getIntExtra("ad_id", 0));

        // a marketing push without a link has no target: nothing new is shown
        service.onMessageReceived(push("type", "marketing"));
        // The title still names the ad_block push, so the marketing push without a link posted
        // nothing.
        assertEquals("title ad_block", shadowOf(nm).getNotification(1001).extras.getString(Notification.EXTRA_TITLE));

        service.onMessageReceived(push("type", "comment", "comment_id", "7", "ad_id", "3"));
        target = shadowOf(shadowOf(nm).getNotification(1001).contentIntent).getSavedIntent();
        assertEquals(AdsListActivity.class.getName(), target.getComponent().getClassName());
        // tapping it: the feed hands the push on to the ad's comments
        AdsListActivity b = launch(AdsListActivity.class, target);
        Intent open = shadowOf(b).getNextStartedActivity();
        assertEquals("com.selbevia.housekg.ads.AdDetailActivity", open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("isAutoPush", false));
        assertEquals(7, open.getIntExtra("comment_id", 0));
        assertEquals(3, open.getIntExtra("ad_id", 0));

        service.onMessageReceived(push("type", "general"));
        target = shadowOf(shadowOf(nm).getNotification(1001).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), target.getComponent().getClassName());
    }

    @Test
    public void trayPushThroughTheLauncherMarksTheNotificationRead() throws Exception {
        signIn(1);
        JSONObject n = server.insert("notifications", new JSONObject().put("user_id", 1).put("is_read", 0));
        // Mimics a tap on a tray notification: the launcher intent carries the push's data as
        // string extras.
        Intent tray = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .putExtra("type", "ad_block").putExtra("ad_id", "4").putExtra("notification_id", String.valueOf(n.getInt("id")));
        MainActivity splash = launch(MainActivity.class, tray);
        waitFor(splash, () -> shadowOf(splash).peekNextStartedActivity() != null);
        AdsListActivity a = next(splash, AdsListActivity.class);
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals("com.selbevia.housekg.ads.AdDetailActivity", open.getComponent().getClassName());
        assertEquals(4, open.getIntExtra("ad_id", 0));
        // Polls the inserted record until the app's request marks it read.
        waitFor(a, () -> n.optInt("is_read") == 1);
    }

    @Test
    public void adLinkOpensTheAdThroughTheLauncher() {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.realty-listings.example/details/ad-7-prodazha"));
        view.setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Resolves the link through the package manager so the test proves the manifest routes it
        // to DeepLinkingActivity.
        Intent resolved = new Intent(view).setComponent(
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0).activityInfo.getComponentName());
        assertEquals(DeepLinkingActivity.class.getName(), resolved.getComponent().getClassName());
        DeepLinkingActivity link = launch(DeepLinkingActivity.class, resolved);
        // The link activity hands off to the splash and finishes itself.
        assertTrue(link.isFinishing());
        MainActivity splash = next(link, MainActivity.class);
        waitFor(splash, () -> shadowOf(splash).peekNextStartedActivity() != null);
        AdsListActivity a = next(splash, AdsListActivity.class);
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals("com.selbevia.housekg.ads.AdDetailActivity", open.getComponent().getClassName());
        assertEquals("ad-7-prodazha", open.getStringExtra("ad_slug"));
        // The ad's slug must reach the ad screen, while the feed's intent holds no appLinkData
        // extra.
        assertNull(a.getIntent().getStringExtra("appLinkData"));
    }
}
