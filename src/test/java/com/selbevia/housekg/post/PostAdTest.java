package com.selbevia.housekg.post;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import com.gun0912.tedpicker.ImagePickerActivity;
import com.selbevia.housekg.AppTestBase;
import com.selbevia.housekg.R;
import com.selbevia.housekg.ads.AdsListActivity;
import com.selbevia.housekg.ads.EditAdActivity;
import com.selbevia.housekg.ads.PostAdActivity;
import com.selbevia.housekg.common.Utilities;
import com.selbevia.housekg.helpers.bottomsheet.BottomSheetCustomFragment;
import com.selbevia.housekg.helpers.listsearch.ListSearchTableView;
import com.selbevia.housekg.models.ItemObj;
import com.selbevia.housekg.pages.AddPaidServicesActivity;
import com.selbevia.housekg.pages.MapSelectActivity;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class PostAdTest extends AppTestBase {

    static final String[] TYPES = {"Продажа", "Аренда"};
    static final String[] CATEGORIES = {"Квартиры", "Дома", "Коммерческая недвижимость", "Комнаты", "Участки", "Дачи", "Гаражи и парковки"};

    /** Starts the app signed in as user 1 and posts through the wizard: bottom navigation, type sheet, category sheet. */
    PostAdActivity openForm(int type, int category) throws Exception {
        signIn(1);
        grantMedia();
        return wizard(startApp(), type, category);
    }

    /** The post-ad wizard of the main screen's bottom navigation: type sheet, category sheet, then the form. */
    static PostAdActivity wizard(AdsListActivity main, int type, int category) {
        main.findViewById(R.id.postad_item).performClick();
        sheetPick(main, TYPES[type - 1]);
        sheetPick(main, CATEGORIES[category - 1]);
        waitFor(main, () -> shadowOf(main).peekNextStartedActivity() != null);
        PostAdActivity form = next(main, PostAdActivity.class);
        waitFor(form, () -> form.items != null && list(form).getChildCount() > 0);
        return form;
    }

    static void grantMedia() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA);
    }

    static RecyclerView list(Activity a) {
        return a.findViewById(R.id.recycle_view);
    }

    /** The row of the form's item key, scrolled into view. */
    static View row(Activity form, String key) {
        int pos = Utilities.getPositionFromHashMapByKey(form instanceof PostAdActivity ? ((PostAdActivity) form).items : ((EditAdActivity) form).items, key);
        RecyclerView rv = list(form);
        rv.scrollToPosition(pos);
        waitFor(form, () -> rv.findViewHolderForAdapterPosition(pos) != null);
        return rv.findViewHolderForAdapterPosition(pos).itemView;
    }

    static void type(Activity form, String key, String text) {
        ((TextView) row(form, key).findViewById(R.id.title_txt)).setText(text);
    }

    /** Clicks a select row and, in the sheet it opens, the entry with the given name. */
    static void pick(PostAdActivity form, String key, String name) throws Exception {
        row(form, key).findViewById(R.id.input_txt).performClick();
        sheetPick(form, name);
        waitFor(form, () -> sheet(form) == null);
    }

    /** In the bottom sheet the activity shows, clicks the entry with the given name. */
    static void sheetPick(FragmentActivity form, String name) {
        View[] entry = new View[1];
        waitFor(form, () -> (entry[0] = sheetEntry(form, name)) != null);
        entry[0].performClick();
    }

    static View sheetEntry(FragmentActivity form, String name) {
        BottomSheetCustomFragment sheet = sheet(form);
        if (sheet == null || sheet.getView() == null) return null;
        RecyclerView rv = sheet.getView().findViewById(R.id.recycleView);
        for (int i = 0; i < rv.getChildCount(); i++) {
            View child = rv.getChildAt(i);
            if (name.equals(((TextView) child.findViewById(R.id.title_txt)).getText().toString())) return child;
        }
        return null;
    }

    static BottomSheetCustomFragment sheet(FragmentActivity form) {
        for (Fragment f : form.getSupportFragmentManager().getFragments()) {
            if (f instanceof BottomSheetCustomFragment && f.isAdded()) return (BottomSheetCustomFragment) f;
        }
        return null;
    }

    /** The screen the activity started for a result last (taken off both of Robolectric's lists). */
    static ShadowActivity.IntentForResult started(Activity from) {
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        shadowOf(from).getNextStartedActivity();
        return started;
    }

    /** A small real image file, as the picker hands back: its absolute path without a scheme. */
    static Uri imageFile(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Bitmap bmp = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(0xFF3366AA);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Uri.parse(file.getAbsolutePath());
    }

    /** Taps the photo row and answers the picker it starts with the given files. */
    static void addPhotos(Activity form, Uri... files) {
        row(form, "photo").findViewById(R.id.addPhotoLayout).performClick();
        ShadowActivity.IntentForResult picker = started(form);
        assertEquals(ImagePickerActivity.class.getName(), picker.intent.getComponent().getClassName());
        ArrayList<Uri> uris = new ArrayList<>(java.util.Arrays.asList(files));
        shadowOf(form).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("image_uris", uris));
    }

    /** Fills the rows a sale flat requires, through the form's views; the district comes back from the list-search screen. */
    static void fillFlat(PostAdActivity form) throws Exception {
        pick(form, "rooms", "2");
        pick(form, "serie", "105 серия");
        pick(form, "building_type", "Кирпичный");
        pick(form, "floor", "3");
        pick(form, "floors", "9");
        type(form, "square", "50");
        pick(form, "condition", "Хорошее");
        row(form, "district").findViewById(R.id.input_txt).performClick();
        ShadowActivity.IntentForResult search = started(form);
        assertEquals(ListSearchTableView.class.getName(), search.intent.getComponent().getClassName());
        // the row ListSearchTableView returns for a micro-district: key district__<district>__<micro>
        ItemObj district = new ItemObj("", "Ленинский район__Джал", 5, "district__1__1", true, true, 1);
        district.selectedData = "{\"id\":1,\"name\":\"Джал\",\"latitude\":42.835,\"longitude\":74.56,\"zoom\":15}";
        shadowOf(form).receiveResult(search.intent, Activity.RESULT_OK, new Intent().putExtra("data", district));
        type(form, "price", "60000");
        pick(form, "owner_type", "Собственник");
    }

    /** Taps the map row and answers MapSelectActivity with the chosen point. */
    static void pickMapPoint(PostAdActivity form, double lat, double lng) {
        View map = row(form, "map").findViewById(R.id.mapView);
        long t = android.os.SystemClock.uptimeMillis();
        map.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
        map.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, 5, 5, 0));
        ShadowActivity.IntentForResult mapScreen = started(form);
        assertEquals(MapSelectActivity.class.getName(), mapScreen.intent.getComponent().getClassName());
        ItemObj item = (ItemObj) mapScreen.intent.getSerializableExtra("itemObj");
        item.selectedData = "{\"latitude\":" + lat + ",\"longitude\":" + lng + ",\"map\":\"2gis\"}";
        item.selectedIndex = 1; // as MapSelectActivity.onGetMapCenter leaves it
        shadowOf(form).receiveResult(mapScreen.intent, Activity.RESULT_OK, new Intent().putExtra("data", item));
    }

    static JSONObject lastAd(com.selbevia.housekg.AppTestBase t, standin.BackendServer server) throws Exception {
        JSONArray ads = server.list("ads");
        return ads.getJSONObject(ads.length() - 1);
    }

    /** Posts a filled sale flat (no photos) and returns the screen the form opens. */
    static void submit(PostAdActivity form) {
        row(form, "postad").findViewById(R.id.postad_btn).performClick();
        waitFor(form, () -> shadowOf(form).peekNextStartedActivity() != null);
    }

    @Test
    public void postAnAdWithPhotosAndAMapPoint() throws Exception {
        PostAdActivity form = openForm(1, 1);
        fillFlat(form);
        pickMapPoint(form, 42.87, 74.6);
        addPhotos(form, imageFile("a.jpg"), imageFile("b.jpg"));
        assertEquals(2, form.numOfUploadedImages);

        row(form, "postad").findViewById(R.id.postad_btn).performClick();
        waitFor(form, () -> shadowOf(form).peekNextStartedActivity() != null);

        JSONObject ad = lastAd(this, server);
        assertEquals(31, ad.getInt("id"));
        assertEquals(1, ad.getInt("status"));
        assertEquals(2, ad.getInt("rooms"));
        assertEquals(1, ad.getInt("micro_district"));
        assertEquals(42.87, ad.getDouble("latitude"), 1e-9);
        assertEquals(60000, ad.getJSONArray("prices").getJSONObject(1).getInt("price"));
        assertEquals("996700000001", ad.getJSONArray("phones").getString(0));
        assertEquals(2, ad.getJSONArray("images").length());
        assertTrue(server.log.contains("POST /ads/31/images"));
        AddPaidServicesActivity services = next(form, AddPaidServicesActivity.class);
        assertEquals(ad.getString("slug"), services.getIntent().getStringExtra("ad_slug"));
    }
}
