/*
 * Edits an existing ad the way a signed-in owner reaches it: the splash screen is run through, the
 * ad's detail screen gets the ad data the feed would pass, and its edit button opens the form. The
 * tests then check what saving sends to the server, and what the form keeps for rent ads and for
 * switch rows.
 */
package com.selbevia.housekg.post;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.ImageButton;
import com.selbevia.housekg.AppTestBase;
import com.selbevia.housekg.MainActivity;
import com.selbevia.housekg.R;
import com.selbevia.housekg.ads.AdDetailActivity;
import com.selbevia.housekg.ads.EditAdActivity;
import android.view.View;
import com.selbevia.housekg.common.SharedData;
import com.selbevia.housekg.models.AdModel;
import com.nex3z.flowlayout.FlowLayout;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class EditAdTest extends AppTestBase {

    /** The owner's ad opened as the feed opens it (data = its AdModel), then the detail screen's edit button. */
    EditAdActivity openEdit(int adId) throws Exception {
        signIn(1);
        MainActivity splash = launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        waitFor(splash, () -> shadowOf(splash).peekNextStartedActivity() != null);
        // Drops the intent the splash started, so later started-activity checks do not see it.
        shadowOf(splash).getNextStartedActivity();
        PostAdTest.grantMedia();
        JSONObject data = new AdModel(splash, (SharedData) RuntimeEnvironment.getApplication())
                .build(served("/public/ads/" + adId));
        AdDetailActivity detail = launch(AdDetailActivity.class, new Intent(splash, AdDetailActivity.class).putExtra("data", data.toString()));
        // The tap waits until the detail screen has shown the edit button.
        waitFor(detail, () -> detail.findViewById(R.id.edit_btn).getVisibility() == View.VISIBLE);
        detail.findViewById(R.id.edit_btn).performClick();
        EditAdActivity edit = next(detail, EditAdActivity.class);
        // The form is ready once its items include the save row and the list has bound rows.
        waitFor(edit, () -> edit.items != null && edit.items.containsKey("savead") && PostAdTest.list(edit).getChildCount() > 0);
        return edit;
    }

    @Test
    public void editAnAdReplacingItsPhoto() throws Exception {
        EditAdActivity edit = openEdit(29);
        PostAdTest.type(edit, "price", "65000");
        FlowLayout photos = PostAdTest.row(edit, "photo").findViewById(R.id.photoWrapper);
        assertEquals(2, photos.getChildCount()); // the add button and the ad's one photo
        // a server photo's delete button carries the image id as its view id
        ImageButton delete = photos.getChildAt(1).findViewById(1);
        delete.performClick();
        // The removed server photo is replaced by a new local file.
        PostAdTest.addPhotos(edit, PostAdTest.imageFile("c.jpg"));

        PostAdTest.row(edit, "savead").findViewById(R.id.postad_btn).performClick();
        waitFor(edit, () -> edit.isFinishing());

        assertTrue(server.log.contains("PATCH /ads"));
        assertTrue(server.log.contains("DELETE /ads/29/images/1"));
        // Saving sends the field changes, deletes image 1 and uploads the new file, three requests
        // in all.
        assertTrue(server.log.contains("POST /ads/29/images"));
        JSONObject ad = server.byId("ads", 29);
        // The new price lands in the second prices entry, at index 1.
        assertEquals(65000, ad.getJSONArray("prices").getJSONObject(1).getInt("price"));
        JSONArray images = ad.getJSONArray("images");
        assertEquals(1, images.length());
        // The only image left is the upload, whose thumb path names ad 29.
        assertTrue(images.getJSONObject(0).getString("thumb").contains("/images/ad-29-"));
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        Intent result = shadowOf(edit).getResultIntent();
        assertTrue(result.getBooleanExtra("isEditSuccess", false));
        // The edit returns the ad id as the string 29 inside the data JSON.
        assertEquals("29", new JSONObject(result.getStringExtra("data")).getString("ad_id"));
    }

    @Test
    public void aRentAdKeepsItsRentalTermAndSwitchRowsStayReadable() throws Exception {
        EditAdActivity edit = openEdit(24); // rent flat, rental term 1 (daily)
        assertEquals("1", edit.postParams.get("rental_term").toString());
        // untick the phone: the switch row keeps {status, value}, so it binds again unticked
        android.widget.Switch phone = PostAdTest.row(edit, "phone_0").findViewById(R.id.switch_btn);
        phone.setChecked(false);
        assertEquals(false, new JSONObject(edit.items.get("phone_0").dataStr).getBoolean("status"));
        // Forces every row to bind again from its stored data.
        PostAdTest.list(edit).getAdapter().notifyDataSetChanged();
        // The condition is already true, so the call only passes through waitFor once before the
        // row is read again.
        waitFor(edit, () -> true);
        android.widget.Switch again = PostAdTest.row(edit, "phone_0").findViewById(R.id.switch_btn);
        assertFalse(again.isChecked());
    }
}
