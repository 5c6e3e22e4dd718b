/*
 * Launches MainActivity and waits until it starts its next screen. The test then checks that the
 * next screen is the ads list and that the stored dictionary has a category key, region_id set to
 * id 0, and a non-empty region map.
 */
package com.selbevia.housekg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import com.selbevia.housekg.ads.AdsListActivity;
import com.selbevia.housekg.common.SharedData;
import org.json.JSONObject;
import org.junit.Test;

public class StartTest extends AppTestBase {

    @Test
    public void launcherLoadsTheDictionaryAndOpensTheFeed() throws Exception {
        MainActivity splash = launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        // The asserts below read preferences as soon as this wait ends, so they rely on the
        // dictionary being stored before the splash moves on.
        waitFor(splash, () -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(AdsListActivity.class.getName(), next.getComponent().getClassName());
        SharedData app = (SharedData) splash.getApplication();
        assertTrue(new JSONObject(app.getStringFromPref("data")).has("category"));
        assertEquals(0, new JSONObject(app.getStringFromPref("region_id")).getInt("id"));
        assertTrue(app.getMapData("region").size() > 0);
    }
}
