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
import android.os.Parcel;
import android.view.View;
import android.webkit.WebView;
import android.widget.SearchView;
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
import com.selbevia.housekg.pages.AddPaidServicesActivity;
import com.selbevia.housekg.pages.MapSelectActivity;
import com.selbevia.housekg.pages.RequestResidentialComplexActivity;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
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
        return entry(sheet.getView().findViewById(R.id.recycleView), name);
    }

    /** The shown, bound row of the list whose title_txt reads the given name. */
    static View entry(RecyclerView rv, String name) {
        for (int i = 0; i < rv.getChildCount(); i++) {
            View child = rv.getChildAt(i);
            TextView title = child.findViewById(R.id.title_txt);
            // a row still waiting to be bound again after a change of the list has no position yet
            if (title != null && name.equals(title.getText().toString()) && rv.getChildAdapterPosition(child) >= 0) return child;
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
        listPick(form, "Джал");
        type(form, "price", "60000");
        pick(form, "owner_type", "Собственник");
    }

    /** Taps the map row; on the map screen the page reports the point it is moved to, and Done returns it. */
    static void pickMapPoint(PostAdActivity form, double lat, double lng) throws Exception {
        View map = row(form, "map").findViewById(R.id.mapView);
        long t = android.os.SystemClock.uptimeMillis();
        map.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
        map.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, 5, 5, 0));
        MapSelectActivity mapScreen = opened(form, MapSelectActivity.class);
        WebView web = mapScreen.findViewById(R.id.mapView);
        assertEquals("file:///android_asset/2gis/basic_map.html", shadowOf(web).getLastLoadedUrl());
        // basic_map.html reports the centre after a drag through android_callback.getMapCenter
        Object bridge = shadowOf(web).getJavascriptInterface("android_callback");
        Method center = bridge.getClass().getDeclaredMethod("getMapCenter", float.class, float.class);
        center.setAccessible(true);
        center.invoke(bridge, (float) lat, (float) lng);
        shadowOf(mapScreen).clickMenuItem(R.id.menu_item_done);
        answer(form, mapScreen);
    }

    /** On the list-search screen the form started, taps the row with the given name, which answers the form. */
    static void listPick(Activity form, String name) {
        ListSearchTableView list = opened(form, ListSearchTableView.class);
        tap(list, name);
        answer(form, list);
    }

    static void tap(ListSearchTableView list, String name) {
        RecyclerView rv = list.findViewById(R.id.recycleView);
        View[] entry = new View[1];
        waitFor(list, () -> (entry[0] = entry(rv, name)) != null);
        entry[0].performClick();
    }

    /** The screen the form started for a result, as the system delivers it. */
    static <T extends Activity> T opened(Activity form, Class<T> type) {
        ShadowActivity.IntentForResult asked = started(form);
        assertEquals(type.getName(), asked.intent.getComponent().getClassName());
        return launch(type, delivered(asked.intent));
    }

    /** Hands the screen's result to the form that started it. */
    static void answer(Activity form, Activity screen) {
        assertTrue(screen.isFinishing());
        shadowOf(form).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** The intent as the system hands it to the started screen: its extras parcelled and read back. */
    static Intent delivered(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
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
        assertEquals(42.87, ad.getDouble("latitude"), 1e-5); // the page reports floats
        assertEquals(60000, ad.getJSONArray("prices").getJSONObject(1).getInt("price"));
        assertEquals("996700000001", ad.getJSONArray("phones").getString(0));
        assertEquals(2, ad.getJSONArray("images").length());
        assertTrue(server.log.contains("POST /ads/31/images"));
        AddPaidServicesActivity services = next(form, AddPaidServicesActivity.class);
        assertEquals(ad.getString("slug"), services.getIntent().getStringExtra("ad_slug"));
    }

    /** The complex row opens the list search (single choice): its help item asks for a new complex, its search narrows the list, a tap picks one. */
    @Test
    public void aComplexIsPickedFromTheListSearchOrRequested() throws Exception {
        PostAdActivity form = openForm(1, 1);
        row(form, "builder").findViewById(R.id.input_txt).performClick();
        ListSearchTableView list = opened(form, ListSearchTableView.class);
        waitFor(list, () -> list.toolbar.getMenu().findItem(R.id.menu_item_help) != null);
        assertTrue(list.toolbar.getMenu().findItem(R.id.menu_item_help).isVisible());
        shadowOf(list).clickMenuItem(R.id.menu_item_help);
        assertEquals(RequestResidentialComplexActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

        ((SearchView) list.findViewById(R.id.searchView)).setQuery("южн", false);
        RecyclerView rv = list.findViewById(R.id.recycleView);
        waitFor(list, () -> rv.getAdapter().getItemCount() == 2); // the builder and its complex
        tap(list, "ЖК Южный парк");
        answer(form, list);
        waitFor(form, () -> "ЖК Южный парк".equals(((TextView) row(form, "builder").findViewById(R.id.input_txt)).getText().toString()));
        assertEquals(3, form.postParams.getInt("building_id"));
    }
}
