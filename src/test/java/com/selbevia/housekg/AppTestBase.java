package com.selbevia.housekg;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import com.selbevia.housekg.common.SharedData;
import java.net.URL;
import java.time.Duration;
import java.util.Scanner;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import standin.BackendServer;

/** Starts the backend stand-in on a free port, points the app's "api_url" setting at it, and waits as the host would. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h740dp-xhdpi", shadows = AtNameResources.class)
public abstract class AppTestBase {
    protected BackendServer server;

    @Before
    public void startServer() throws Exception {
        server = new BackendServer();
        String url = server.start(0);
        prefs().edit().putString("api_url", url).commit();
    }

    /**
     * Stops the stand-in once the app's last requests are answered (3 s at most). A request that
     * found the stand-in stopped is retried for seconds, and its failure would then run on a later
     * test's main looper.
     */
    @After
    public void stopServer() throws InterruptedException {
        long end = System.currentTimeMillis() + 3000;
        do Thread.sleep(300); while (!server.quiet(300) && System.currentTimeMillis() < end);
        server.stop();
    }

    /** The data of the stand-in's answer to GET path. */
    protected JSONObject served(String path) throws Exception {
        try (Scanner in = new Scanner(new URL(server.url() + path).openStream(), "UTF-8")) {
            return new JSONObject(in.useDelimiter("\\A").next()).getJSONObject("data");
        }
    }

    protected static android.content.SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("housekg_preferences", Context.MODE_PRIVATE);
    }

    protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent);
        return c.setup().get();
    }

    /** Starts the app as Android does, from the launcher activity of the manifest, and returns the screen it opens. */
    protected static com.selbevia.housekg.ads.AdsListActivity startApp() {
        MainActivity splash = launch(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        waitFor(splash, () -> shadowOf(splash).peekNextStartedActivity() != null);
        return next(splash, com.selbevia.housekg.ads.AdsListActivity.class);
    }

    /**
     * Signs a seed user in as the login screen does at its end: app.loginUser with a token that the
     * stand-in issued, then app.getSelfInfo(), waiting until the self info is cached.
     */
    protected void signIn(int userId) throws Exception {
        SharedData app = (SharedData) RuntimeEnvironment.getApplication();
        app.loginUser(server.issueToken(server.byId("users", userId)), app.getContentResolver());
        app.getSelfInfo();
        waitFor(null, () -> app.getStringFromPref("selfInfoData") != null);
    }

    /** The activity that the given one started last, created and shown. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent started = shadowOf(from).getNextStartedActivity();
        if (started == null || !started.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("expected " + type.getSimpleName() + ", started " + started);
        }
        return launch(type, started);
    }

    /**
     * Plays frames until the condition holds: runs the main looper 20 ms of fake time ahead, draws
     * the window (if an activity is given), and gives the real I/O threads 20 ms of real time (PAUSED looper mode).
     */
    protected static void waitFor(Activity activity, BooleanSupplier condition) {
        View window = activity == null ? null : activity.getWindow().getDecorView();
        Canvas canvas = window == null ? null
                : new Canvas(Bitmap.createBitmap(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()), Bitmap.Config.ARGB_8888));
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (window != null) window.draw(canvas);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
