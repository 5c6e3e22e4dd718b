/*
 * Runs the app the way a launcher would: it resolves the launcher intent through the package
 * manager, launches that class by reflection and follows the first activity it starts. It waits
 * until the feed list is filled from the backend server set up in AppTestBase, then prints the
 * toolbar text, the item count and one line per laid-out row. Finally it draws the window and
 * writes it as a PNG. NATIVE graphics mode is what makes the drawn bitmap hold real pixels.
 */
package com.selbevia.housekg;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.selbevia.housekg.ads.AdsListActivity;
import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import javax.imageio.ImageIO;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): the host's part only. Starts the backend stand-in (AppTestBase), launches the
 * launcher activity that the manifest names, lets the first screen load from the stand-in, prints what it
 * shows and saves target/start-screen.png. Its name matches no surefire test pattern, so the normal run skips
 * it; run it with: mvn -B verify -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        System.out.println("Backend stand-in: " + prefs().getString("api_url", null));
        android.app.Application app = RuntimeEnvironment.getApplication();
        // The launch intent comes from the manifest rather than a named class, so this run follows
        // whichever activity the manifest declares as launcher.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("Launcher activity: " + launcher.getComponent().getClassName());

        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
        Activity splash = launch(type, launcher);
        // peekNextStartedActivity leaves the intent queued. The getNextStartedActivity call on the
        // next line then takes it.
        waitFor(splash, () -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent started = shadowOf(splash).getNextStartedActivity();
        System.out.println("It opens: " + started.getComponent().getClassName());
        // The cast assumes the first screen is AdsListActivity. Any other class fails here with a
        // ClassCastException.
        AdsListActivity screen = (AdsListActivity) launch(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started);

        RecyclerView list = screen.adsListFragment.getView().findViewById(R.id.recycle_view);
        // The wait needs more than one adapter item and more than one laid-out child. A list with
        // only a single row does not end it.
        waitFor(screen, () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 1 && list.getChildCount() > 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // images and fades
        waitFor(screen, () -> true);

        System.out.println("Toolbar: " + screen.toolbar_txt.getText());
        System.out.println("Feed items: " + list.getAdapter().getItemCount());
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView title = row.findViewById(R.id.title_txt);
            TextView price = row.findViewById(R.id.price_default_txt);
            // A row counts as an ad only when it has both a title and a price view. A row with
            // type_1 is printed as tiles, and rows with neither are skipped.
            if (title != null && price != null)
                System.out.println("  ad: " + title.getText() + " | " + price.getText());
            else if (row.findViewById(R.id.type_1) != null)
                System.out.println("  tiles: " + visibleTexts(row));
        }
        File png = new File("target/start-screen.png");
        save(screen, png);
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    private static String visibleTexts(View v) {
        StringBuilder sb = new StringBuilder();
        // Hidden subtrees add nothing. A TextView ends the recursion with its text plus "; ", and
        // any other group joins its children's results in child order.
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView) return ((TextView) v).getText() + "; ";
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(visibleTexts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    private static void save(Activity activity, File file) throws Exception {
        View window = activity.getWindow().getDecorView();
        // Draws the decor view into an ARGB bitmap of its laid-out size. The pixels are then
        // copied into an AWT image so ImageIO on the host JVM can encode the PNG.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        // A stride of w packs the rows with no padding, so pixel (x, y) sits at index y*w+x.
        // setRGB reads the same layout, and both use ARGB ints.
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, w, h, pixels, 0, w);
        // Creates the target folder when it is missing, before ImageIO writes the file.
        file.getParentFile().mkdirs();
        ImageIO.write(image, "png", file);
    }
}
