/*
 * Lets a user edit an existing property ad. The ad JSON passed in the starting intent becomes an
 * ordered map of form rows, each paired with an entry in a JSON request body, and later edits keep
 * the two in step. Setup waits for the user's own info and for the list to be laid out. It then
 * builds the rows, hides or requires them by category and deal type, downloads the existing photo
 * thumbnails and only after that attaches the adapter. Row taps, bottom-sheet picks and results
 * from other screens each update both a row and the body. Saving validates the form, sends a
 * PATCH, then deletes removed photos, uploads new ones and reloads the ad to return it to the
 * caller.
 */
package com.selbevia.housekg.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.view.LayoutInflaterCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.housekg.R;
import com.selbevia.housekg.adapters.PostAdAdapter;
import com.selbevia.housekg.base.RootActivity;
import com.selbevia.housekg.common.Constants;
import com.selbevia.housekg.common.SharedData;
import com.selbevia.housekg.common.Utilities;
import com.selbevia.housekg.helpers.CustomProgressDialog;
import com.selbevia.housekg.helpers.bottomsheet.BottomSheetCustomFragment;
import com.selbevia.housekg.helpers.listsearch.ListSearchTableView;
import com.selbevia.housekg.models.AdModel;
import com.selbevia.housekg.models.ItemObj;
import com.selbevia.housekg.network.ApiRestClient;
import com.selbevia.housekg.pages.MapSelectActivity;
import com.selbevia.housekg.userprofile.UserAddPhoneEmailActivity;
import com.gun0912.tedpicker.Config;
import com.gun0912.tedpicker.ImagePickerActivity;
import com.koushikdutta.ion.Ion;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.mikepenz.iconics.context.IconicsLayoutInflater;
import com.nex3z.flowlayout.FlowLayout;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the form adapter, the receiver of bottom-sheet picks and the
 * listener for the user's own info. All three callbacks work on the same items map and postParams
 * body, so any of them may rely on the other two having left those in a consistent state.
 */
public class EditAdActivity extends RootActivity implements PostAdAdapter.OnItemClicked, BottomSheetCustomFragment.CallbackClass, SharedData.SelfInfoListener {

    /**
     * postParams is the body that submitAd sends. Its keys mostly match row keys, which lets the
     * handlers add, blank or drop a value by the row's key alone. adObject is the ad as received
     * and is read only while init builds the form.
     */
    public JSONObject postParams, adObject;
    /**
     * Form rows keyed by field key. The code treats iteration order as list order: hideFields and
     * isValideToSubmit count entries to get positions. Putting an existing key again keeps its
     * place, while removing and re-adding moves it to the end.
     */
    public LinkedHashMap<String, ItemObj> items;
    /**
     * Filled only when a type 6 search row is opened. It holds every nested catalogue entry (for
     * example the buildings under each builder) keyed by its id string, so the id that comes back
     * from the search screen can be mapped to the full entry with its series, floors, address and
     * coordinates.
     */
    public LinkedHashMap<String, JSONObject> buildings;
    public ArrayList<Bitmap> photos;
    /**
     * Bitmaps picked in this session that still need uploading. addPhoto adds to it only when it
     * gets no server id, and the delete button removes the matching bitmap.
     */
    public ArrayList<Bitmap> photosToSubmit;
    /**
     * Thumbnails of photos already on the server, downloaded during init and paired by index with
     * photosInitialIds. They are shown in the strip but never uploaded again.
     */
    public ArrayList<Bitmap> photosInitialBitmaps;
    public ArrayList<String> photosInitialIds;
    /**
     * Server ids of existing photos the user removed. They are deleted only after the PATCH of the
     * ad itself has succeeded.
     */
    public ArrayList<Integer> photoIdsToDelete;
    public Activity activity;
    private FlowLayout photoFlowLayout;
    private BottomSheetCustomFragment bottomSheetCustomFragment;
    private RecyclerView mRecyclerView;
    private PostAdAdapter postAdAdapter;
    /**
     * phoneKey numbers the phone_N rows, so it must be incremented after each addPhone call.
     * photoDeletedCounter counts finished delete requests while submitAd waits for all of them.
     */
    private int type_id, category_id, phoneKey, photoDeletedCounter;
    /**
     * Built in buildEditData. It enforces the same 30-photo limit as tapping the type 4 photo row.
     */
    public View.OnClickListener addPhotoClickListener;
    private CustomProgressDialog progressDialog;
    private String ad_id;
    private List<String> phonesList;
    /**
     * Thumbnail width in pixels. It keeps this default until onSelfInfoLoaded recomputes it from
     * the measured list width.
     */
    private int photoThumbWidth = 100;

    /**
     * Keys hidden for category 1. hideFields makes every row that is not listed visible, so each
     * list must name every row its category should not show. The lists below work the same way for
     * the other categories in the switch near the end of init.
     */
    private final List<String> apartmentFields = Arrays.asList(
            "commercial_type",
            "material",
            "room_location", "room_option",
            "parking_type",
            "land_square_about", "land_square", "land_location", "land_amenities", "land_options",
            "irrigation", "canalization", "water", "electricity", "options"
    );

    /**
     * Used for category 4. The houseFields list below is the one used for category 2.
     */
    private final List<String> roomFields = Arrays.asList(
            "commercial_type",
            "parking_type",
            "serie", "builder", "building_type", "material", "condition", "year",
            "living_square",
            "land_square_about", "land_square", "land_location", "land_amenities", "land_options",
            "irrigation", "canalization", "water", "electricity", "gas",
            "balcony", "door", "parking", "flooring", "ceiling_height", "safety", "flat_options", "options", "price_type"
    );

    /**
     * Used for category 2.
     */
    private final List<String> houseFields = Arrays.asList(
            "commercial_type",
            "builder", "room_location",
            "room_option", "parking_type",
            "serie", "building_type", "floor",
            "land_location", "land_amenities", "land_options",
            "flat_options", "irrigation", "balcony", "door", "parking"
    );

    /**
     * Used for category 3, which also requires the keys in commercialRequireFields.
     */
    private final List<String> commercialFields = Arrays.asList(
            "rooms", "room_location",
            "room_option", "parking_type",
            "serie", "building_type",
            "living_square", "kitchen_square",
            "land_location", "land_amenities", "land_options",
            "irrigation", "toilet", "canalization",
            "water", "electricity", "gas", "balcony", "door", "parking", "furniture", "flooring", "flat_options", "options"
    );

    /**
     * Used for category 5. It is also the category whose per-unit price is multiplied by
     * land_square instead of square in submitAd.
     */
    private final List<String> areaFields = Arrays.asList(
            "commercial_type", "about_object",
            "room_location",
            "room_option", "parking_type",
            "land_square_about",
            "rooms",
            "builder", "serie", "building_type",
            "material", "year", "floor", "floors",
            "heating", "square", "living_square", "kitchen_square",
            "condition", "phone_info", "internet",
            "irrigation", "canalization", "water", "electricity", "gas", "balcony", "door", "parking", "furniture", "flooring", "ceiling_height", "safety", "toilet",
            "flat_options", "options"
    );

    /**
     * Used for category 6.
     */
    private final List<String> dachaFields = Arrays.asList(
            "commercial_type", "builder",
            "room_location",
            "room_option",
            "parking_type",
            "serie", "building_type",
            "year", "floor", "floors",
            "living_square", "kitchen_square",
            "internet", "toilet",
            "land_amenities", "land_options",
            "land_location",
            "balcony", "door", "parking", "flooring", "ceiling_height", "safety",
            "flat_options"
    );

    /**
     * Used for category 7. The builder row's visibility is then decided from parking_type, both in
     * init and when the parking type is picked.
     */
    private final List<String> garajFields = Arrays.asList(
            "commercial_type",
            "rooms",
            "room_location",
            "room_option",
            "builder", "serie", "building_type",
            "material", "year", "floor", "floors",
            "square_about", "square", "living_square", "kitchen_square", "heating", "characteristics",
            "condition", "phone_info", "toilet", "internet",
            "land_square_about", "land_square", "land_location", "land_amenities", "land_options",
            "irrigation", "canalization", "water", "electricity", "gas", "balcony", "door", "parking", "furniture", "flooring", "ceiling_height", "safety",
            "flat_options", "options"
    );

    /**
     * Hidden when type_id is 2. init applies this after the category list, because hideFields
     * would otherwise set these rows visible again.
     */
    private final List<String> hiddenRentFields = Arrays.asList(
            "installment", "mortgage", "exchange"
    );

    /**
     * Marked required on top of whatever the rows were built with, for category 3. requireFields
     * expects every key in these lists to exist in items.
     */
    private final List<String> commercialRequireFields = Arrays.asList(
            "square", "district", "map", "price", "owner_type", "comment_allowed"
    );

    private final List<String> areaRequireFields = Arrays.asList(
            "land_square", "district", "map", "price", "owner_type", "comment_allowed"
    );

    private final List<String> dachaRequireFields = Arrays.asList(
            "rooms", "material", "square", "district", "map", "price", "owner_type", "comment_allowed"
    );

    /**
     * Number of thumbnails currently in the photo strip, existing and new together. addPhoto
     * raises it and the delete button lowers it. Both picker entry points refuse to open once it
     * reaches 30.
     */
    public int numOfUploadedImages = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A layout inflater factory can be set only once and must be in place before any layout is
        // inflated. That is why it is installed ahead of super.onCreate and setContentView.
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
        super.onCreate(savedInstanceState);
        setContentViewWithCloseButton(R.layout.content_edit_ad);
        setTitle(getResources().getString(R.string.edit_ad));
        // Registers this activity as the listener first, then requests the info. Building the form
        // continues in onSelfInfoLoaded, not here.
        app.onSelfInfoLoaded = this;
        app.getSelfInfo();
    }

    /**
     * Entry point of form setup once the user's own info is available. The info argument itself is
     * not read; what matters is that phones and permissions stored on app are loaded before init
     * reads them.
     */
    @Override
    public void onSelfInfoLoaded(JSONObject userInfo) {
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView = findViewById(R.id.recycle_view);
        mRecyclerView.setLayoutManager(mLayoutManager);
        // post defers the work until the RecyclerView has been laid out, because getWidth returns
        // 0 before that and the thumbnail width would come out negative.
        mRecyclerView.post(() -> {
            int mediumGap = (int) getResources().getDimension(R.dimen.margin_10);
            int smallGap = (int) getResources().getDimension(R.dimen.padding_5);
            int elevationGap = (int) getResources().getDimension(R.dimen.card_elevation);
            int spacingGap = (int) getResources().getDimension(R.dimen.photo_thumb_spacing);
            // Three thumbnails per row, after removing both margins, paddings, elevations and
            // spacings. Example: width 1080 with gaps 30, 15, 6 and 9 gives 1080 - 60 - 30 - 12 -
            // 18 = 960, and 960 / 3 = 320 pixels. The division is already integer, so floor
            // changes nothing.
            photoThumbWidth = (int) Math.floor((mRecyclerView.getWidth() - (mediumGap * 2) - (smallGap * 2) - (elevationGap * 2) - (spacingGap * 2)) / 3);
            // init runs here rather than in onCreate so that photoThumbWidth is set before any
            // thumbnail is added.
            init();
        });
    }

    /**
     * Builds every form row from adObject in display order, seeds postParams with the ad's current
     * values, applies the category and deal-type visibility rules, then fetches existing
     * thumbnails before handing off to buildEditData. Any JSONException stops the whole setup in
     * the final catch.
     */
    private void init() {
        try {
            Intent intent = getIntent();
            // The whole ad arrives as a JSON string in the "data" extra. A malformed string ends
            // init in the catch below, and the list is never attached.
            adObject = new JSONObject(intent.getStringExtra("data"));

            activity = this;
            photos = new ArrayList<>();
            photosToSubmit = new ArrayList<>();
            photosInitialBitmaps = new ArrayList<>();
            photosInitialIds = new ArrayList<>();
            photoIdsToDelete = new ArrayList<>();
            progressDialog = new CustomProgressDialog(this, R.style.CustomProgressDialogTheme);

            ad_id = adObject.getString("ad_id");
            type_id = adObject.getInt("type_id");
            category_id = adObject.getInt("category_id");
            // The body starts with source, type, category and slug, which no row edits. Each block
            // below then adds its own key only when the ad has a value.
            postParams = new JSONObject();
            postParams.put("source", 1);
            postParams.put("type", type_id);
            postParams.put("category", category_id);
            postParams.put("slug", adObject.getString("slug"));

            buildings = new LinkedHashMap<>();
            items = new LinkedHashMap<>();
            ItemObj obj;
            ItemObj obj2;
            JSONObject sobj;
            JSONArray jobj, jobj2;
            // selectedIndex and title are scratch values shared by all blocks. Each block resets
            // them before use so a value from the block before is not carried over. The rental
            // block relies on their starting values.
            int selectedIndex = -1;
            String title = "";

            // Rows of type 0 with an empty first argument act as section headers. hideFields
            // treats any type 0 row as the start of a new visual group.
            items.put("about_object", new ItemObj(
                    "",
                    getResources().getString(R.string.about_object),
                    0,
                    "about_object",
                    true,
                    false,
                    -1));

            /**** RENTAL TERM BLOCK ****/
            ItemObj rentalTermItem;
            // Pattern used by every single-choice block. The catalogue for the key is turned into
            // a JSONArray, the position of the ad's id is found in it, and the entry at that
            // position supplies the id to post and the name to show. selectedIndex stays -1 when
            // the ad has no value, which validation reads as unfilled.
            if (adObject.has("rental_term_id") && !adObject.isNull("rental_term_id")) {
                jobj = new JSONArray(app.getMapData("rental_term").values());
                selectedIndex = Utilities.getPositionIndex(jobj, adObject.getString("rental_term_id"));
                sobj = (JSONObject) jobj.get(selectedIndex);
                postParams.put("rental_term", sobj.getString("id"));
                title = sobj.getString("name");
            }
            // Kept in a local variable because the type_id switch near the end of init shows or
            // hides this row.
            rentalTermItem = new ItemObj(
                    getResources().getString(R.string.rental_term),
                    title,
                    2,
                    "rental_term",
                    true,
                    true,
                    selectedIndex,
                    1);
            items.put("rental_term", rentalTermItem);

            /**** ROOMS BLOCK ****/
            title = "";
            selectedIndex = -1;
            if (adObject.has("rooms_id") && !adObject.isNull("rooms_id")) {
                jobj = new JSONArray(app.getMapData("rooms").values());
                selectedIndex = Utilities.getPositionIndex(jobj, adObject.getString("rooms_id"));
                sobj = (JSONObject) jobj.get(selectedIndex);
                postParams.put("rooms", sobj.getString("id"));
                title = sobj.getString("name");
            }
            // The last argument depends on the deal type: 1 when type_id is 1, otherwise 0.
            obj = new ItemObj(
                    getResources().getString(R.string.rooms),
                    title,
                    2,
                    "rooms",
                    true,
                    true,
                    selectedIndex,
                    type_id == 1 ? 1 : 0);
            items.put("rooms", obj);

            /**** ROOM LOCATION BLOCK ****/
            obj = new ItemObj(
                    getResources().getString(R.string.room_location),
                    "",
                    2,
                    "room_location",
                    true,
                    true,
                    -1);
            // This block and the next two write into the row object directly instead of going
            // through the scratch values. The result is the same: index, title and posted id all
            // come from the matched catalogue entry.
            if (adObject.has("room_location") && !adObject.isNull("room_location")) {
                jobj = new JSONArray(app.getMapData("room_location").values());
                obj.selectedIndex = Utilities.getPositionIndex(jobj, adObject.getString("room_location"));
                sobj = (JSONObject) jobj.get(obj.selectedIndex);
                obj.title = sobj.getString("name");
                postParams.put("room_location", sobj.getString("id"));
            }
            items.put("room_location", obj);

            /**** PARKING TYPE BLOCK ****/
            obj = new ItemObj(
                    getResources().getString(R.string.parking_type),
                    "",
                    2,
                    "parking_type",
                    true,
                    true,
                    -1);
            if (adObject.has("parking_type") && !adObject.isNull("parking_type")) {
                jobj = new JSONArray(app.getMapData("parking_type").values());
                obj.selectedIndex = Utilities.getPositionIndex(jobj, adObject.getString("parking_type"));
                sobj = (JSONObject) jobj.get(obj.selectedIndex);
                obj.title = sobj.getString("name");
                postParams.put("parking_type", sobj.getString("id"));
            }
            items.put("parking_type", obj);

            /**** COMMERCIAL TYPE BLOCK ****/
            obj = new ItemObj(
                    getResources().getString(R.string.commercial_type),
                    "",
                    2,
                    "commercial_type",
                    true,
                    true,
                    -1);
            if (adObject.has("commercial_type") && !adObject.isNull("commercial_type")) {
                jobj = new JSONArray(app.getMapData("commercial_type").values());
                obj.selectedIndex = Utilities.getPositionIndex(jobj, adObject.getString("commercial_type"));
                sobj = (JSONObject) jobj.get(obj.selectedIndex);
                obj.title = sobj.getString("name");
                postParams.put("commercial_type", sobj.getString("id"));
            }
            items.put("commercial_type", obj);

            /**** BUILDER BLOCK ****/
            if (!adObject.isNull("building_id")) {
                // building_id is posted exactly as the ad gives it. The row's title is resolved
                // separately through parseProperty.
                postParams.put("building_id", adObject.getString("building_id"));
            }

            title = "";
            selectedIndex = -1;
            if (!adObject.isNull("building_id")) {
                title = app.parseProperty("buildings", adObject.get("building_id"));
                // The builder catalogue has two levels: each builder holds a "buildings" array.
                // The index is searched across that nested structure by building id.
                selectedIndex = Utilities.getIndexFromTwoLevelList(new JSONArray(app.getMapData("builder").values()), "builder", "buildings", "buildings", adObject.getInt("building_id"));
            }
            obj = new ItemObj(
                    getResources().getString(R.string.living_complex),
                    title,
                    6,
                    "builder",
                    true,
                    false,
                    selectedIndex);
            // Both subkey and jsonkey are "buildings". When this type 6 row is tapped, onItemClick
            // reads the nested arrays under jsonkey to fill the buildings map used after the
            // search screen returns.
            obj.subkey = "buildings";
            obj.jsonkey = "buildings";
            items.put("builder", obj);

            /**** SERIE BLOCK ****/
            title = "";
            selectedIndex = -1;
            if (!adObject.isNull("serie_id")) {
                jobj = new JSONArray(app.getMapData("serie").values());
                selectedIndex = Utilities.getPositionIndex(jobj, adObject.getString("serie_id"));
                sobj = (JSONObject) jobj.get(selectedIndex);
                title = sobj.getString("name");
                postParams.put("serie", sobj.getString("id"));
            }

            obj = new ItemObj(
                    getResources().getString(R.string.serie),
                    title,
                    2,
                    "serie",
                    true,
                    true,
                    selectedIndex);
            items.put("serie", obj);

            /**** BUILDING TYPE BLOCK ****/
            title = "";
            selectedIndex = -1;
            if (!adObject.isNull("building_type_id")) {
                jobj = new JSONArray(app.getMapData("building_type").values());
                selectedIndex = Utilities.getPositionIndex(jobj, adObject.getString("building_type_id"));
                sobj = (JSONObject) jobj.get(selectedIndex);
                postParams.put("building_type", sobj.getString("id"));
                title = sobj.getString("name");
            }

            obj = new ItemObj(
                    getResources().getString(R.string.building_type),
                    title,
                    2,
                    "building_type",
                    true,
                    true,
                    selectedIndex);
            items.put("building_type", obj);

            /**** MATERIAL BLOCK ****/
            title = "";
            selectedIndex = -1;
            if (!adObject.isNull("material_id")) {
                jobj = new JSONArray(app.getMapData("material").values());
                selectedIndex = Utilities.getPositionIndex(jobj, adObject.getString("material_id"));
                sobj = (JSONObject) jobj.get(selectedIndex);
                postParams.put("material", sobj.getString("id"));
                title = sobj.getString("name");
            }

            obj = new ItemObj(
                    getResources().getString(R.string.building_type),
                    title,
                    2,
                    "material",
                    true,
                    true,
                    selectedIndex);
            items.put("material", obj);

            /**** YEAR BLOCK ****/
            title = "";
            selectedIndex = -1;
            // JSONObject.NULL equals null, so this test skips a JSON null value. Unlike isNull,
            // get requires the key to be present in the ad.
            if (!adObject.get("year").equals(null)) {
                jobj = new JSONArray(app.getMapData("year").values());
                selectedIndex = Utilities.getPositionIndex(jobj, adObject.getString("year"));
                sobj = (JSONObject) jobj.get(selectedIndex);
                postParams.put("year", sobj.getString("id"));
                title = sobj.getString("name");
            }

            obj = new ItemObj(
                    getResources().getString(R.string.year),
                    title,
                    2,
                    "year",
                    true,
                    false,
                    selectedIndex);
            items.put("year", obj);

            /**** FLOOR BLOCK ****/
            title = "";
            selectedIndex = -1;
            // An empty floor string is treated the same as no floor, so no catalogue lookup is
            // attempted.
            if (!adObject.isNull("floor") && !adObject.getString("floor").isEmpty()) {
                jobj = new JSONArray(app.getMapData("floor").values());
                selectedIndex = Utilities.getPositionIndex(jobj, adObject.getString("floor"));
                sobj = (JSONObject) jobj.get(selectedIndex);
                postParams.put("floor", sobj.getString("id"));
                title = sobj.getString("name");
            }

            // The flag argument is category_id != 3, so for commercial ads (category 3) both floor
            // rows are built with it off. The category 3 required list does not add them back.
            obj = new ItemObj(
                    getResources().getString(R.string.floor),
                    title,
                    2,
                    "floor",
                    true,
                    category_id != 3,
                    selectedIndex);
            // Floor and floors get the clear icon. A clear reaches onItemClick with position -1,
            // which blanks the row and posts an empty value.
            obj.isShowClearIcon = true;
            items.put("floor", obj);

            /**** FLOORS BLOCK ****/
            title = "";
            selectedIndex = -1;
            if (!adObject.isNull("floors")) {
                jobj = new JSONArray(app.getMapData("floors").values());
                selectedIndex = Utilities.getPositionIndex(jobj, adObject.getString("floors"));
                sobj = (JSONObject) jobj.get(selectedIndex);
                title = sobj.getString("name");
                postParams.put("floors", sobj.getString("id"));
            }

            obj2 = new ItemObj(
                    getResources().getString(R.string.floors_in_house),
                    title,
                    2,
                    "floors",
                    true,
                    category_id != 3,
                    selectedIndex);
            obj2.isShowClearIcon = true;
            items.put("floors", obj2);

            /**** CONDITION BLOCK ****/
            title = "";
            selectedIndex = -1;
            if (!adObject.isNull("condition_id")) {
                jobj = new JSONArray(app.getMapData("condition").values());
                selectedIndex = Utilities.getPositionIndex(jobj, adObject.getString("condition_id"));
                sobj = (JSONObject) jobj.get(selectedIndex);
                postParams.put("condition", sobj.getString("id"));
                title = sobj.getString("name");
            }

            obj = new ItemObj(
                    getResources().getString(R.string.condition),
                    title,
                    2,
                    "condition",
                    true,
                    true,
                    selectedIndex
            );
            items.put("condition", obj);

            /**** HEATING BLOCK ****/

            title = "";
            selectedIndex = -1;
            if (!adObject.isNull("heating_id")) {
                jobj = new JSONArray(app.getMapData("heating").values());
                selectedIndex = Utilities.getPositionIndex(jobj, adObject.getString("heating_id"));
                sobj = (JSONObject) jobj.get(selectedIndex);
                postParams.put("heating", sobj.getString("id"));
                title = sobj.getString("name");
            }
            obj = new ItemObj(
                    getResources().getString(R.string.heating),
                    title,
                    2,
                    "heating",
                    true,
                    false,
                    selectedIndex);
            items.put("heating", obj);

            /**** SQUARE BLOCK ****/

            obj = new ItemObj(
                    "",
                    Utilities.getStringByIdName(this, "square_" + category_id),
                    0,
                    "square_about",
                    true,
                    false,
                    -1,
                    1);
            items.put("square_about", obj);

            obj = new ItemObj(
                    getResources().getString(R.string.square_common) + ", " + getResources().getString(R.string.meter_m2),
                    "",
                    1,
                    "square",
                    true,
                    true,
                    -1);
            // inputType 3 marks the numeric area rows. When such a row is required,
            // isValideToSubmit rejects the texts "0" and "0.".
            obj.inputType = 3;
            if (!adObject.isNull("square_id")) {
                obj.dataStr = adObject.getString("square_id");
                // For text rows selectedIndex works as a filled marker: 0 when there is text and
                // -1 when it is empty, because validation checks only selectedIndex.
                obj.selectedIndex = obj.dataStr.isEmpty() ? -1 : 0;
                postParams.put("square", adObject.getString("square_id"));
            }
            items.put("square", obj);

            /**** LIVING SQUARE BLOCK ****/

            obj = new ItemObj(
                    getResources().getString(R.string.living_square) + ", " + getResources().getString(R.string.meter_m2),
                    "",
                    1,
                    "living_square",
                    true,
                    false,
                    -1);
            obj.inputType = 3;
            // Unlike square, selectedIndex stays -1 here even when text is present.
            if (!adObject.isNull("living_square")) {
                obj.dataStr = adObject.getString("living_square");
                postParams.put("living_square", adObject.getString("living_square"));
            }
            items.put("living_square", obj);

            /**** KITCHEN SQUARE BLOCK ****/

            obj = new ItemObj(
                    getResources().getString(R.string.kitchen_square) + ", " + getResources().getString(R.string.meter_m2),
                    "",
                    1,
                    "kitchen_square",
                    true,
                    false,
                    -1,
                    2);
            obj.inputType = 3;
            if (!adObject.isNull("kitchen_square")) {
                obj.dataStr = adObject.getString("kitchen_square");
                postParams.put("kitchen_square", adObject.getString("kitchen_square"));
            }
            items.put("kitchen_square", obj);

            /**** LAND SQUARE BLOCK ****/

            obj = new ItemObj(
                    "",
                    getResources().getString(R.string.land_square),
                    0,
                    "land_square_about",
                    true,
                    false,
                    -1);
            items.put("land_square_about", obj);

            obj = new ItemObj(
                    getResources().getString(R.string.land_square) + ", " + getResources().getString(R.string.land_sotka_short),
                    "",
                    1,
                    "land_square",
                    true,
                    false,
                    -1);
            obj.inputType = 3;
            if (!adObject.isNull("land_square_id")) {
                obj.dataStr = adObject.getString("land_square_id");
                obj.selectedIndex = obj.dataStr.isEmpty() ? -1 : 0;
                postParams.put("land_square", adObject.getString("land_square_id"));
            }
            items.put("land_square", obj);

            /**** PHOTOS BLOCK ****/
            obj = new ItemObj(
                    "",
                    getResources().getString(R.string.photos),
                    0,
                    "photos",
                    true,
                    false,
                    -1);
            items.put("photos", obj);

            // The type 4 row hosts the photo strip. Its FlowLayout reaches onItemClick through
            // item.obj.
            obj = new ItemObj(
                    getResources().getString(R.string.photo),
                    "photo",
                    4,
                    "photo",
                    true,
                    false,
                    -1);
            items.put("photo", obj);

            /**** VIDEO BLOCK ****/
            obj = new ItemObj(
                    "",
                    getResources().getString(R.string.video),
                    0,
                    "video",
                    true,
                    false,
                    -1);
            items.put("video", obj);

            obj = new ItemObj(
                    getResources().getString(R.string.link_youtube),
                    "",
                    9,
                    "video_url",
                    true,
                    false,
                    -1,
                    3);
            // The video is prefilled only when both the URL and the thumbnail are non-empty. The
            // URL goes to dataStr and the body, the thumbnail to selectedData.
            if (!adObject.isNull("video_url") && !adObject.isNull("video_thumbnail") && adObject.getString("video_url").length() > 0 && adObject.getString("video_thumbnail").length() > 0) {
                obj.dataStr = adObject.getString("video_url");
                obj.selectedData = adObject.getString("video_thumbnail");
                postParams.put("video_url", adObject.getString("video_url"));
            }
            items.put("video_url", obj);

            /**** LOCATION BLOCK ****/
            obj = new ItemObj(
                    "",
                    getResources().getString(R.string.location),
                    0,
                    "location",
                    true,
                    false,
                    -1,
                    1);
            items.put("location", obj);

            // init expects region_id and town_id on every ad. The town is searched only inside the
            // chosen region's own "towns" array, not across all towns.
            jobj2 = new JSONArray(app.getMapData("region").values());
            int selectedRegionIndex = Utilities.getPositionIndex(jobj2, adObject.getString("region_id"));
            JSONObject regionObj = (JSONObject) jobj2.get(selectedRegionIndex);
            postParams.put("region", regionObj.getString("id"));
            obj = new ItemObj(
                    getResources().getString(R.string.region),
                    regionObj.getString("name"),
                    2,
                    "region",
                    true,
                    true,
                    selectedRegionIndex);
            // jsonkey names the nested array handed to the next row, and subkey names that row's
            // key. Choosing a region therefore gives the town row that region's "towns" list.
            obj.jsonkey = "towns";
            obj.subkey = "town";
            obj.isShowClearIcon = false;
            items.put("region", obj);

            JSONArray jTowns = regionObj.getJSONArray("towns");
            JSONObject sTown = Utilities.findObjByIdFromJSON(jTowns, adObject.getInt("town_id"));
            int selectedTownIndex = Utilities.getPositionIndex(jTowns, sTown.getString("id"));
            ItemObj townItem = new ItemObj(getResources().getString(R.string.town), sTown.getString("name"), 2, "town", true, true, selectedTownIndex);
            // The town row keeps its region's towns in dataStr. onItemClick uses dataStr when
            // present, so the picker lists only those towns rather than the whole catalogue.
            townItem.dataStr = jTowns.toString();
            townItem.isShowClearIcon = false;
            townItem.subkey = "district";
            townItem.jsonkey = "districts";
            items.put("town", townItem);
            postParams.put("town", sTown.getString("id"));

            title = "";
            selectedIndex = -1;
            // isHidden starts true, so the district row stays hidden when the ad has neither a
            // district nor a micro district.
            boolean isDisabled = false;
            boolean isHidden = true;
            // A micro district takes priority. If both ids are set, the second branch runs: the
            // row shows the micro district name and only micro_district is posted. A district
            // alone posts district.
            if (adObject.isNull("micro_district_id") && !adObject.isNull("district_id")) {
                title = adObject.getString("district");
                postParams.put("district", adObject.getString("district_id"));
                selectedIndex = Utilities.getIndexFromTwoLevelList(new JSONArray(app.getMapData("district").values()), "district", "micro_districts", "district", adObject.getInt("district_id"));
                isHidden = false;
                isDisabled = true;
            } else if (!adObject.isNull("micro_district_id")) {
                title = adObject.getString("micro_district");
                selectedIndex = Utilities.getIndexFromTwoLevelList(new JSONArray(app.getMapData("district").values()), "district", "micro_districts", "micro_districts", adObject.getInt("micro_district_id"));
                postParams.put("micro_district", adObject.getString("micro_district_id"));
                isHidden = false;
                isDisabled = true;
            } else if (!adObject.isNull("micro_district_id") || !adObject.isNull("district_id")) {
                isHidden = false;
            }

            obj = new ItemObj(
                    getResources().getString(R.string.district),
                    title,
                    6,
                    "district",
                    true,
                    isDisabled,
                    selectedIndex);
            obj.subkey = "micro_district";
            obj.jsonkey = "micro_districts";
            obj.isHidden = isHidden;
            obj.defaultTitle = getResources().getString(R.string.district_search);
            items.put("district", obj);

            /**** ADDRESS BLOCK ****/
            obj = new ItemObj(
                    getResources().getString(R.string.address),
                    "",
                    1,
                    "address",
                    true,
                    false,
                    -1);
            if (!adObject.isNull("address")) {
                obj.dataStr = adObject.getString("address");
                postParams.put("address", adObject.getString("address"));
            }
            items.put("address", obj);

            /**** HOUSE NUMBER BLOCK ****/
            obj = new ItemObj(
                    getResources().getString(R.string.house_number),
                    "",
                    1,
                    "house_number",
                    true,
                    false,
                    -1);
            if (!adObject.isNull("house_number")) {
                obj.dataStr = adObject.getString("house_number");
                postParams.put("house_number", adObject.getString("house_number"));
            }
            items.put("house_number", obj);

            /**** CROSSING BLOCK ****/
            obj = new ItemObj(
                    getResources().getString(R.string.crossing),
                    "",
                    1,
                    "crossing",
                    true,
                    false,
                    -1);
            if (!adObject.isNull("crossing")) {
                obj.dataStr = adObject.getString("crossing");
                postParams.put("crossing", adObject.getString("crossing"));
            }
            items.put("crossing", obj);

            /**** MAP BLOCK ****/
            JSONObject selectedMapObj = new JSONObject();
            // Two map objects are built from the ad's coordinates. dataStr also carries the town's
            // map settings, while selectedData holds the pinned point.
            selectedMapObj.put("latitude", adObject.get("latitude"));
            selectedMapObj.put("longitude", adObject.get("longitude"));
            if (sTown.has("map"))
                selectedMapObj.put("map", sTown.getString("map"));
            if (sTown.has("zoom"))
                selectedMapObj.put("zoom", sTown.getString("zoom"));
            // selectedIndex is passed as 1, so the map counts as filled for categories 3, 5 and 6,
            // which list "map" as required.
            obj = new ItemObj(
                    getResources().getString(R.string.place_coord_on_map),
                    "",
                    10,
                    "map",
                    true,
                    true,
                    1,
                    2);
            obj.dataStr = selectedMapObj.toString();

            JSONObject mapObj = new JSONObject();
            mapObj.put("latitude", adObject.get("latitude"));
            mapObj.put("longitude", adObject.get("longitude"));
            if (sTown.has("map"))
                mapObj.put("map", sTown.getString("map"));
            if (sTown.has("zoom"))
                selectedMapObj.put("zoom", sTown.getString("zoom"));
            obj.selectedData = mapObj.toString();
            items.put("map", obj);

            /**** CHARACTERISTICS BLOCK ****/
            obj = new ItemObj(
                    "",
                    getResources().getString(R.string.characteristics),
                    0,
                    "characteristics",
                    true,
                    false,
                    -1,
                    1);
            items.put("characteristics", obj);

            /**** PHONE INFO BLOCK ****/
            title = "";
            selectedIndex = -1;
            if (!adObject.isNull("phone_info_id")) {
                jobj = new JSONArray(app.getMapData("phone_info").values());
                selectedIndex = Utilities.getPositionIndex(jobj, adObject.getString("phone_info_id"));
                sobj = (JSONObject) jobj.get(selectedIndex);
                postParams.put("phone_info", sobj.getString("id"));
                title = sobj.getString("name");
            }
            obj = new ItemObj(
                    getResources().getString(R.string.phone),
                    title,
                    2,
                    "phone_info",
                    true,
                    false,
                    selectedIndex);
            items.put("phone_info", obj);

            /**** INTERNET BLOCK ****/
            title = "";
            selectedIndex = -1;
            if (!adObject.isNull("internet_id")) {
                jobj = new JSONArray(app.getMapData("internet").values());
                selectedIndex = Utilities.getPositionIndex(jobj, adObject.getString("internet_id"));
                sobj = (JSONObject) jobj.get(selectedIndex);
                postParams.put("internet", sobj.getString("id"));
                title = sobj.getString("name");
            }
            obj = new ItemObj(
                    getResources().getString(R.string.internet),
                    title,
                    2,
                    "internet",
                    true,
                    false,
                    selectedIndex);
            items.put("internet", obj);

            /**** TOILET BLOCK ****/
            title = "";
            selectedIndex = -1;
            if (!adObject.isNull("toilet_id")) {
                jobj = new JSONArray(app.getMapData("toilet").values());
                selectedIndex = Utilities.getPositionIndex(jobj, adObject.getString("toilet_id"));
                sobj = (JSONObject) jobj.get(selectedIndex);
                postParams.put("toilet", sobj.getString("id"));
                title = sobj.getString("name");
            }
            obj = new ItemObj(
                    getResources().getString(R.string.toilet),
                    title,
                    2,
                    "toilet",
                    true,
                    false,
                    selectedIndex);
            items.put("toilet", obj);

            /**** LAND LOCATION BLOCK ****/
            title = "";
            selectedIndex = -1;
            if (!adObject.isNull("land_location_id")) {
                jobj = new JSONArray(app.getMapData("land_location").values());
                selectedIndex = Utilities.getPositionIndex(jobj, adObject.getString("land_location_id"));
                sobj = (JSONObject) jobj.get(selectedIndex);
                postParams.put("land_location", sobj.getString("id"));
                title = sobj.getString("name");
            }
            obj = new ItemObj(
                    getResources().getString(R.string.land_location),
                    title,
                    2,
                    "land_location",
                    true,
                    false,
                    selectedIndex);
            items.put("land_location", obj);

            /**** LAND AMENITIES BLOCK ****/
            obj = new ItemObj(
                    getResources().getString(R.string.land_amenities),
                    "",
                    2,
                    "land_amenities",
                    true,
                    false,
                    -1);
            if (!adObject.isNull("land_amenities")) {
                // Pattern used by every multi-choice block. The ad stores a JSON array of ids, and
                // each catalogue entry whose id is in that array is marked with status true and
                // collected. Titles therefore follow catalogue order, not the order of the ad's
                // array.
                jobj = new JSONArray(adObject.getString("land_amenities"));
                JSONArray allObjs = new JSONArray(app.getMapData("land_amenities").values());
                jobj2 = new JSONArray();
                ArrayList<String> selectedTitleList = new ArrayList<String>();
                for (int i = 0; i < allObjs.length(); i++) {
                    JSONObject itemObj = (JSONObject) allObjs.getJSONObject(i);
                    for (int s = 0; s < jobj.length(); s++) {
                        if (jobj.getInt(s) == itemObj.getInt("id")) {
                            itemObj.put("status", true);
                            jobj2.put(itemObj);
                            String nameStr = itemObj.getString("name");
                            selectedTitleList.add(nameStr);
                        }
                    }
                }
                // The name list's toString is stripped of brackets, for example "[Fence, Gate]"
                // becomes "Fence, Gate".
                obj.title = selectedTitleList.toString().replace("[", "").replace("]", "");
                // The value is posted only when at least one id matched the catalogue, and it is
                // the ad's original id string that gets posted, not the matched list.
                if (jobj2.length() > 0) {
                    obj.selectedData = jobj2.toString();
                    postParams.put("land_amenities", adObject.getString("land_amenities"));
                }
            }
            // inputType 2 is what bottomSheetItemClicked checks to treat a pick as multi-select
            // and post an array of ids.
            obj.inputType = 2;
            items.put("land_amenities", obj);

            /**** LAND OPTIONS BLOCK ****/
            obj = new ItemObj(
                    getResources().getString(R.string.land_options),
                    "",
                    2,
                    "land_options",
                    true,
                    false,
                    -1);
            if (!adObject.isNull("land_options")) {
                jobj = new JSONArray(adObject.getString("land_options"));
                JSONArray allObjs = new JSONArray(app.getMapData("land_options").values());
                jobj2 = new JSONArray();
                ArrayList<String> selectedTitleList = new ArrayList<String>();
                for (int i = 0; i < allObjs.length(); i++) {
                    JSONObject itemObj = (JSONObject) allObjs.getJSONObject(i);
                    for (int s = 0; s < jobj.length(); s++) {
                        if (jobj.getInt(s) == itemObj.getInt("id")) {
                            itemObj.put("status", true);
                            jobj2.put(itemObj);
                            String nameStr = itemObj.getString("name");
                            selectedTitleList.add(nameStr);
                        }
                    }
                }
                obj.title = selectedTitleList.toString().replace("[", "").replace("]", "");
                if (jobj2.length() > 0) {
                    obj.selectedData = jobj2.toString();
                    postParams.put("land_options", adObject.getString("land_options"));
                }
            }
            obj.inputType = 2;

            items.put("land_options", obj);

            /**** IRRIGATION BLOCK ****/
            title = "";
            selectedIndex = -1;
            if (!adObject.isNull("irrigation_id")) {
                jobj = new JSONArray(app.getMapData("irrigation").values());
                selectedIndex = Utilities.getPositionIndex(jobj, adObject.getString("irrigation_id"));
                sobj = (JSONObject) jobj.get(selectedIndex);
                postParams.put("irrigation", sobj.getString("id"));
                title = sobj.getString("name");
            }
            obj = new ItemObj(
                    getResources().getString(R.string.irrigation),
                    title,
                    2,
                    "irrigation",
                    true,
                    false,
                    selectedIndex);
            items.put("irrigation", obj);

            /**** CANALIZATION BLOCK ****/
            title = "";
            selectedIndex = -1;
            // Same null test as for year. These keys must be present in the ad for get to succeed.
            if (!adObject.get("canalization_id").equals(null)) {
                jobj = new JSONArray(app.getMapData("canalization").values());
                selectedIndex = Utilities.getPositionIndex(jobj, adObject.getString("canalization_id"));
                sobj = (JSONObject) jobj.get(selectedIndex);
                postParams.put("canalization", sobj.getString("id"));
                title = sobj.getString("name");
            }
            obj = new ItemObj(
                    getResources().getString(R.string.canalization),
                    title,
                    2,
                    "canalization",
                    true,
                    false,
                    selectedIndex);
            items.put("canalization", obj);


            /**** WATER BLOCK ****/
            title = "";
            selectedIndex = -1;
            if (!adObject.get("water_id").equals(null)) {
                jobj = new JSONArray(app.getMapData("water").values());
                selectedIndex = Utilities.getPositionIndex(jobj, adObject.getString("water_id"));
                sobj = (JSONObject) jobj.get(selectedIndex);
                postParams.put("water", sobj.getString("id"));
                title = sobj.getString("name");
            }
            obj = new ItemObj(
                    getResources().getString(R.string.water),
                    title,
                    2,
                    "water",
                    true,
                    false,
                    selectedIndex);
            items.put("water", obj);

            /**** ELECTRICITY BLOCK ****/
            title = "";
            selectedIndex = -1;
            if (!adObject.get("electricity_id").equals(null)) {
                jobj = new JSONArray(app.getMapData("electricity").values());
                selectedIndex = Utilities.getPositionIndex(jobj, adObject.getString("electricity_id"));
                sobj = (JSONObject) jobj.get(selectedIndex);
                postParams.put("electricity", sobj.getString("id"));
                title = sobj.getString("name");
            }
            obj = new ItemObj(
                    getResources().getString(R.string.electricity),
                    title,
                    2,
                    "electricity",
                    true,
                    false,
                    selectedIndex);
            items.put("electricity", obj);

            /**** GAS BLOCK ****/
            title = "";
            selectedIndex = -1;
            if (!adObject.get("gas_id").equals(null)) {
                jobj = new JSONArray(app.getMapData("gas").values());
                selectedIndex = Utilities.getPositionIndex(jobj, adObject.getString("gas_id"));
                sobj = (JSONObject) jobj.get(selectedIndex);
                postParams.put("gas", sobj.getString("id"));
                title = sobj.getString("name");
            }
            obj = new ItemObj(
                    getResources().getString(R.string.gas),
                    title,
                    2,
                    "gas",
                    true,
                    false,
                    selectedIndex);
            items.put("gas", obj);

            /**** BALCONY BLOCK ****/
            title = "";
            selectedIndex = -1;
            if (!adObject.get("balcony_id").equals(null)) {
                jobj = new JSONArray(app.getMapData("balcony").values());
                selectedIndex = Utilities.getPositionIndex(jobj, adObject.getString("balcony_id"));
                sobj = (JSONObject) jobj.get(selectedIndex);
                postParams.put("balcony", sobj.getString("id"));
                title = sobj.getString("name");
            }
            obj = new ItemObj(
                    getResources().getString(R.string.balcony),
                    title,
                    2,
                    "balcony",
                    true,
                    false,
                    selectedIndex);
            items.put("balcony", obj);

            /**** DOOR BLOCK ****/
            title = "";
            selectedIndex = -1;
            if (!adObject.get("door_id").equals(null)) {
                jobj = new JSONArray(app.getMapData("door").values());
                selectedIndex = Utilities.getPositionIndex(jobj, adObject.getString("door_id"));
                sobj = (JSONObject) jobj.get(selectedIndex);
                postParams.put("door", sobj.getString("id"));
                title = sobj.getString("name");
            }
            obj = new ItemObj(
                    getResources().getString(R.string.door),
                    title,
                    2,
                    "door",
                    true,
                    false,
                    selectedIndex);
            items.put("door", obj);

            /**** PARKING BLOCK ****/
            title = "";
            selectedIndex = -1;
            if (!adObject.get("parking_id").equals(null)) {
                jobj = new JSONArray(app.getMapData("parking").values());
                selectedIndex = Utilities.getPositionIndex(jobj, adObject.getString("parking_id"));
                sobj = (JSONObject) jobj.get(selectedIndex);
                postParams.put("parking", sobj.getString("id"));
                title = sobj.getString("name");
            }
            obj = new ItemObj(
                    getResources().getString(R.string.parking),
                    title,
                    2,
                    "parking",
                    true,
                    false,
                    selectedIndex);
            items.put("parking", obj);

            /**** FURNITURE BLOCK ****/
            title = "";
            selectedIndex = -1;
            if (!adObject.get("furniture_id").equals(null)) {
                jobj = new JSONArray(app.getMapData("furniture").values());
                selectedIndex = Utilities.getPositionIndex(jobj, adObject.getString("furniture_id"));
                sobj = (JSONObject) jobj.get(selectedIndex);
                postParams.put("furniture", sobj.getString("id"));
                title = sobj.getString("name");
            }
            obj = new ItemObj(
                    getResources().getString(R.string.furniture),
                    title,
                    2,
                    "furniture",
                    true,
                    false,
                    selectedIndex);
            items.put("furniture", obj);

            /**** FLOORING BLOCK ****/
            title = "";
            selectedIndex = -1;
            if (!adObject.get("flooring_id").equals(null)) {
                jobj = new JSONArray(app.getMapData("flooring").values());
                selectedIndex = Utilities.getPositionIndex(jobj, adObject.getString("flooring_id"));
                sobj = (JSONObject) jobj.get(selectedIndex);
                postParams.put("flooring", sobj.getString("id"));
                title = sobj.getString("name");
            }
            obj = new ItemObj(
                    getResources().getString(R.string.flooring),
                    title,
                    2,
                    "flooring",
                    true,
                    false,
                    selectedIndex);
            items.put("flooring", obj);

            /**** CEILING HEIGHT BLOCK ****/
            obj = new ItemObj(
                    getResources().getString(R.string.ceiling_height) + ", " + getResources().getString(R.string.meter_m),
                    adObject.getString("ceiling_height_id"),
                    1,
                    "ceiling_height",
                    true,
                    false,
                    -1);
            obj.inputType = 3;
            // Ceiling height is a free numeric text row. The stored text is used directly as
            // dataStr and posted under "ceiling_height", with no catalogue lookup.
            if (!adObject.get("ceiling_height_id").equals(null)) {
                obj.dataStr = adObject.getString("ceiling_height_id");
                postParams.put("ceiling_height", adObject.getString("ceiling_height_id"));
            }

            items.put("ceiling_height", obj);

            /**** SAFETY BLOCK ****/
            obj = new ItemObj(
                    getResources().getString(R.string.safety),
                    "",
                    2,
                    "safety",
                    true,
                    false,
                    -1);
            if (!adObject.get("safety").equals(null)) {
                jobj = new JSONArray(adObject.getString("safety"));
                JSONArray allObjs = new JSONArray(app.getMapData("safety").values());
                jobj2 = new JSONArray();
                ArrayList<String> safetyTitleList = new ArrayList<String>();
                for (int i = 0; i < allObjs.length(); i++) {
                    JSONObject itemObj = (JSONObject) allObjs.getJSONObject(i);
                    for (int s = 0; s < jobj.length(); s++) {
                        if (jobj.getInt(s) == itemObj.getInt("id")) {
                            itemObj.put("status", true);
                            jobj2.put(itemObj);
                            String nameStr = itemObj.getString("name");
                            safetyTitleList.add(nameStr);
                        }
                    }
                }
                obj.title = safetyTitleList.toString().replace("[", "").replace("]", "");
                if (jobj2.length() > 0) {
                    obj.selectedData = jobj2.toString();
                    postParams.put("safety", adObject.getString("safety"));
                }
            }
            obj.inputType = 2;
            items.put("safety", obj);

            /**** FLAT OPTIONS BLOCK ****/
            obj = new ItemObj(
                    getResources().getString(R.string.flat_options),
                    "",
                    2,
                    "flat_options",
                    true,
                    false,
                    -1,
                    2);
            // Same matching as the land amenities block. Checked entries are kept in selectedData
            // so the picker can open with them ticked.
            if (!adObject.get("flat_options").equals(null)) {
                jobj = new JSONArray(adObject.getString("flat_options"));
                JSONArray allObjs = new JSONArray(app.getMapData("flat_options").values());
                jobj2 = new JSONArray();
                ArrayList<String> safetyTitleList = new ArrayList<String>();
                for (int i = 0; i < allObjs.length(); i++) {
                    JSONObject itemObj = (JSONObject) allObjs.getJSONObject(i);
                    for (int s = 0; s < jobj.length(); s++) {
                        if (jobj.getInt(s) == itemObj.getInt("id")) {
                            itemObj.put("status", true);
                            jobj2.put(itemObj);
                            String nameStr = itemObj.getString("name");
                            safetyTitleList.add(nameStr);
                        }
                    }
                }
                obj.title = safetyTitleList.toString().replace("[", "").replace("]", "");
                if (jobj2.length() > 0) {
                    obj.selectedData = jobj2.toString();
                    postParams.put("flat_options", adObject.getString("flat_options"));
                }
            }
            obj.inputType = 2;
            items.put("flat_options", obj);

            /**** OPTIONS BLOCK ****/
            obj = new ItemObj(
                    getResources().getString(R.string.flat_options),
                    "",
                    2,
                    "options",
                    true,
                    false,
                    -1,
                    2);
            if (!adObject.isNull("options")) {
                jobj = new JSONArray(adObject.getString("options"));
                JSONArray allObjs = new JSONArray(app.getMapData("options").values());
                jobj2 = new JSONArray();
                ArrayList<String> safetyTitleList = new ArrayList<String>();
                for (int i = 0; i < allObjs.length(); i++) {
                    JSONObject itemObj = (JSONObject) allObjs.getJSONObject(i);
                    for (int s = 0; s < jobj.length(); s++) {
                        if (jobj.getInt(s) == itemObj.getInt("id")) {
                            itemObj.put("status", true);
                            jobj2.put(itemObj);
                            String nameStr = itemObj.getString("name");
                            safetyTitleList.add(nameStr);
                        }
                    }
                }
                obj.title = safetyTitleList.toString().replace("[", "").replace("]", "");
                if (jobj2.length() > 0) {
                    obj.selectedData = jobj2.toString();
                    postParams.put("options", adObject.getString("options"));
                }
            }
            obj.inputType = 2;
            items.put("options", obj);

            /**** ROOM OPTION BLOCK ****/
            obj = new ItemObj(
                    getResources().getString(R.string.flat_options),
                    "",
                    2,
                    "room_option",
                    true,
                    false,
                    -1,
                    2);
            if (!adObject.isNull("room_option")) {
                jobj = new JSONArray(adObject.getString("room_option"));
                JSONArray allObjs = new JSONArray(app.getMapData("room_option").values());
                jobj2 = new JSONArray();
                ArrayList<String> safetyTitleList = new ArrayList<String>();
                for (int i = 0; i < allObjs.length(); i++) {
                    JSONObject itemObj = (JSONObject) allObjs.getJSONObject(i);
                    for (int s = 0; s < jobj.length(); s++) {
                        if (jobj.getInt(s) == itemObj.getInt("id")) {
                            itemObj.put("status", true);
                            jobj2.put(itemObj);
                            String nameStr = itemObj.getString("name");
                            safetyTitleList.add(nameStr);
                        }
                    }
                }
                obj.title = safetyTitleList.toString().replace("[", "").replace("]", "");
                if (jobj2.length() > 0) {
                    obj.selectedData = jobj2.toString();
                    postParams.put("room_option", adObject.getString("room_option"));
                }
            }
            obj.inputType = 2;
            items.put("room_option", obj);

            /**** DOCUMENT BLOCK ****/
            obj = new ItemObj(
                    getResources().getString(R.string.document),
                    "",
                    2,
                    "document",
                    true,
                    false,
                    -1,
                    2);
            // "document" is not named in any category's hide list, so hideFields shows this row
            // for every category.
            if (!adObject.isNull("document")) {
                jobj = new JSONArray(adObject.getString("document"));
                JSONArray allObjs = new JSONArray(app.getMapData("document").values());
                jobj2 = new JSONArray();
                ArrayList<String> safetyTitleList = new ArrayList<String>();
                for (int i = 0; i < allObjs.length(); i++) {
                    JSONObject itemObj = (JSONObject) allObjs.getJSONObject(i);
                    for (int s = 0; s < jobj.length(); s++) {
                        if (jobj.getInt(s) == itemObj.getInt("id")) {
                            itemObj.put("status", true);
                            jobj2.put(itemObj);
                            String nameStr = itemObj.getString("name");
                            safetyTitleList.add(nameStr);
                        }
                    }
                }
                obj.title = safetyTitleList.toString().replace("[", "").replace("]", "");
                if (jobj2.length() > 0) {
                    obj.selectedData = jobj2.toString();
                    postParams.put("document", adObject.getString("document"));
                }
            }
            obj.inputType = 2;
            items.put("document", obj);

            /**** CADASTRE NUMBER BLOCK ****/
            obj = new ItemObj(
                    getResources().getString(R.string.eni_code),
                    "",
                    46,
                    "cadastre_number",
                    true,
                    false,
                    -1);
            // Type 46 row. onItemClick posts its text, or an empty string when it is cleared.
            if (!adObject.isNull("cadastre_number")) {
                obj.dataStr = adObject.getString("cadastre_number");
                postParams.put("cadastre_number", adObject.getString("cadastre_number"));
            }
            items.put("cadastre_number", obj);

            /**** DESCRIPTION BLOCK ****/
            obj = new ItemObj(
                    "",
                    getResources().getString(R.string.ad_description),
                    0,
                    "ad_description",
                    true,
                    false,
                    -1);
            items.put("ad_description", obj);

            obj = new ItemObj(
                    getResources().getString(R.string.ad_description),
                    "",
                    3,
                    "description",
                    true,
                    false,
                    -1);
            if (!adObject.isNull("description")) {
                obj.dataStr = adObject.getString("description");
                postParams.put("description", adObject.getString("description"));
            }

            items.put("description", obj);

            /**** PRICE CONDITION BLOCK ****/
            obj = new ItemObj(
                    "",
                    getResources().getString(R.string.price_deal_condition),
                    0,
                    "price_deal_condition",
                    true,
                    false,
                    -1);
            items.put("price_deal_condition", obj);


            /**** CURRENCY BLOCK ****/
            LinkedHashMap<String, JSONObject> jCurrencies = app.getMapData("currency");
            // The currency is read without a presence check, so currency_id must be on every ad.
            // The row's index comes from the currency's position in the catalogue.
            JSONArray jCurr = new JSONArray(jCurrencies.values());
            JSONObject sCurrency = Utilities.findObjByIdFromJSON(jCurr, adObject.getInt("currency_id"));
            int selectedCurrencyIndex = Utilities.getPositionIndex(jCurr, adObject.getString("currency_id"));
            obj = new ItemObj(
                    getResources().getString(R.string.currency),
                    sCurrency.getString("name"),
                    2,
                    "currency",
                    true,
                    true,
                    selectedCurrencyIndex);
            obj.rowPosition = 1;
            items.put("currency", obj);
            // POST поле "currency"
            postParams.put("currency", adObject.getString("currency_id"));

            // Ads priced per unit (price_type 1) keep that unit price under price_m2_id. The form
            // edits the unit price, and submitAd multiplies it back into a total.
            String priceKey = "price_id";
            if (adObject.has("price_type")) {
                if (!adObject.isNull("price_type") && adObject.getInt("price_type") == 1)
                    priceKey = "price_m2_id";
            }

            // Grouping spaces are removed, for example "2 500 000" becomes "2500000", so the value
            // can be read as a number later.
            String priceStr = adObject.getString(priceKey).replaceAll("\\s", "");

            /**** PRICE BLOCK ****/
            obj = new ItemObj(
                    getResources().getString(R.string.price),
                    priceStr,
                    14,
                    "price",
                    true,
                    true,
                    -1);

            obj.dataStr = priceStr;
            // selectedIndex is 0 when a price is present, so the required price row passes
            // validation.
            obj.selectedIndex = priceStr.isEmpty() ? -1 : 0;
            postParams.put("price", priceStr);
            items.put("price", obj);

            /**** PRICE TYPE BLOCK ****/
            LinkedHashMap<String, JSONObject> jPriceTypes = app.getMapData("price_type");
            JSONArray jPrice = new JSONArray(jPriceTypes.values());
            // The second price type is relabelled: per area of land for category 5, per square
            // metre otherwise. The relabelled list is stored in dataStr so the picker shows these
            // labels.
            String price_type_area = (category_id == 5) ? getResources().getString(R.string.price_type_area) : getResources().getString(R.string.price_type_m2);
            jPrice.getJSONObject(1).put("name", price_type_area);
            // price_type may be null. The row is then left unselected with an empty title, and
            // nothing is posted for it.
            JSONObject sPriceType = adObject.isNull("price_type") ? null : Utilities.findObjByIdFromJSON(jPrice, adObject.getInt("price_type"));
            int selectedPriceTypeIndex = sPriceType == null ? -1 : Utilities.getPositionIndex(jPrice, adObject.getString("price_type"));
            obj = new ItemObj(
                    getResources().getString(R.string.price_is_shown),
                    sPriceType == null ? "" : sPriceType.getString("name"),
                    2,
                    "price_type",
                    true,
                    true,
                    selectedPriceTypeIndex);
            obj.dataStr = jPrice.toString();
            obj.rowPosition = 1;
            obj.isShowClearIcon = false;
            items.put("price_type", obj);
            // POST поле "price_type"
            if (sPriceType != null) {
                postParams.put("price_type", sPriceType.getString("id"));
            }

            /**** INSTALLMENT BLOCK ****/
            obj = new ItemObj(
                    "",
                    getResources().getString(R.string.installment),
                    7,
                    "installment",
                    true,
                    false,
                    -1);
            // Checkbox rows (type 7) keep {"status":..., "value": label} in dataStr. Only the
            // value 1 is prefilled and posted; 0 leaves the box unticked and unsent.
            if (!adObject.isNull("installment")) {
                if (adObject.getInt("installment") == 1) {
                    try {
                        JSONObject dataObj = new JSONObject();
                        dataObj.put("status", true);
                        dataObj.put("value", getResources().getString(R.string.installment));
                        obj.dataStr = dataObj.toString();
                    } catch (JSONException ex) {
                    }
                    postParams.put("installment", adObject.getInt("installment"));
                }
            }
            items.put("installment", obj);


            /**** MORTGAGE BLOCK ****/
            obj = new ItemObj(
                    "",
                    getResources().getString(R.string.has_mortgage),
                    7,
                    "mortgage",
                    true,
                    false,
                    -1);
            if (!adObject.isNull("mortgage")) {
                if (adObject.getInt("mortgage") == 1) {
                    try {
                        JSONObject dataObj = new JSONObject();
                        dataObj.put("status", true);
                        dataObj.put("value", getResources().getString(R.string.has_mortgage));
                        obj.dataStr = dataObj.toString();
                    } catch (JSONException ex) {
                    }
                    postParams.put("mortgage", adObject.getInt("mortgage"));
                }
            }

            items.put("mortgage", obj);

            /**** EXCHANGE BLOCK ****/
            title = "";
            selectedIndex = -1;
            if (!adObject.isNull("exchange_id")) {
                jobj = new JSONArray(app.getMapData("exchange").values());
                selectedIndex = Utilities.getPositionIndex(jobj, adObject.getString("exchange_id"));
                sobj = (JSONObject) jobj.get(selectedIndex);
                postParams.put("exchange", sobj.getString("id"));
                title = sobj.getString("name");
            }

            obj = new ItemObj(
                    getResources().getString(R.string.has_exchange),
                    title,
                    2,
                    "exchange",
                    true,
                    false,
                    selectedIndex);
            items.put("exchange", obj);

            /**** OWNER TYPE BLOCK ****/
            int ownerTypeIndex = -1;
            String ownerTypeStr = "";
            if (!adObject.isNull("owner_type_id")) {
                jobj = new JSONArray(app.getMapData("owner_type").values());
                ownerTypeIndex = Utilities.getPositionIndex(jobj, adObject.getString("owner_type_id"));
                sobj = (JSONObject) jobj.get(ownerTypeIndex);
                postParams.put("owner_type", sobj.getString("id"));
                ownerTypeStr = sobj.getString("name");
            }

            obj = new ItemObj(
                    getResources().getString(R.string.account_type),
                    ownerTypeStr,
                    2,
                    "owner_type",
                    true,
                    true,
                    ownerTypeIndex);
            items.put("owner_type", obj);

            int commentAllowedIndex = -1;
            String commentAllowedStr = "";
            if (!adObject.isNull("comment_allowed")) {
                jobj = new JSONArray(app.getMapData("comment_allowed").values());
                commentAllowedIndex = Utilities.getPositionIndex(jobj, adObject.getString("comment_allowed"));
                sobj = (JSONObject) jobj.get(commentAllowedIndex);
                postParams.put("comment_allowed", sobj.getString("id"));
                commentAllowedStr = sobj.getString("name");
            }

            obj = new ItemObj(
                    getResources().getString(R.string.who_can_comment),
                    commentAllowedStr,
                    2,
                    "comment_allowed",
                    true,
                    true,
                    commentAllowedIndex,
                    2);
            items.put("comment_allowed", obj);


            /**** JOINT SALES BLOCK ****/
            ItemObj commonDealUntilItem = null;
            // Shown only to users allowed common deals. Otherwise commonDealUntilItem stays null,
            // and the visibility step below checks for that.
            if (app.isUserAllowedCommonDeals()) {

                obj = new ItemObj(
                        "",
                        getResources().getString(R.string.for_verified_companies),
                        0,
                        "is_common_deal_header",
                        true,
                        false,
                        -1);
                items.put("is_common_deal_header", obj);

                obj = new ItemObj(
                        "",
                        getResources().getString(R.string.common_sale),
                        7,
                        "is_common_deal",
                        true,
                        false,
                        -1);
                obj.hint = getResources().getString(R.string.joint_sales_desc);
                if (!adObject.isNull("is_common_deal")) {
                    if (adObject.getInt("is_common_deal") == 1) {
                        try {
                            JSONObject dataObj = new JSONObject();
                            dataObj.put("status", true);
                            dataObj.put("value", getResources().getString(R.string.common_sale));
                            obj.dataStr = dataObj.toString();
                        } catch (JSONException ex) {
                        }
                        postParams.put("is_common_deal", adObject.getInt("is_common_deal"));
                    }
                }
                items.put("is_common_deal", obj);

                commonDealUntilItem = new ItemObj(
                        getResources().getString(R.string.term_exclusive_agreement),
                        "",
                        47,
                        "common_deal_until",
                        true,
                        true,
                        -1);
                // The date text is stored under the same key inside dataStr, and selectedIndex 0
                // lets validation count it as filled.
                if (!adObject.isNull("common_deal_until") && !adObject.getString("common_deal_until").isEmpty()) {
                    try {
                        JSONObject dataObj = new JSONObject();
                        dataObj.put("common_deal_until", adObject.getString("common_deal_until"));
                        commonDealUntilItem.dataStr = dataObj.toString();
                        commonDealUntilItem.selectedIndex = 0;
                    } catch (JSONException ex) {
                    }
                    postParams.put("common_deal_until", adObject.getString("common_deal_until"));
                }
                items.put("common_deal_until", commonDealUntilItem);

                obj = new ItemObj(
                        "",
                        getResources().getString(R.string.closed_sale),
                        7,
                        "is_hidden_deal",
                        true,
                        false,
                        -1);
                obj.hint = getResources().getString(R.string.closed_sales_desc);
                if (!adObject.isNull("is_hidden_deal")) {
                    if (adObject.getInt("is_hidden_deal") == 1) {
                        try {
                            JSONObject dataObj = new JSONObject();
                            dataObj.put("status", true);
                            dataObj.put("value", getResources().getString(R.string.closed_sale));
                            obj.dataStr = dataObj.toString();
                        } catch (JSONException ex) {
                        }
                        postParams.put("is_hidden_deal", adObject.getInt("is_hidden_deal"));
                    }
                }
                items.put("is_hidden_deal", obj);

            }

            /**** PHONE BLOCK ****/
            obj = new ItemObj(
                    "",
                    getResources().getString(R.string.phone),
                    0,
                    "phone_header",
                    true,
                    false,
                    -1);
            items.put("phone_header", obj);

            List<String> selfPhoneList = app.getPhones();
            // Each of the ad's numbers is normalised to start with "+", for example "996555..."
            // becomes "+996555...".
            JSONArray jPhones = (JSONArray) adObject.get("phones");
            List<String> adPhoneList = new ArrayList<>();
            String phoneStr1;
            for (int x = 0; x < jPhones.length(); x++) {
                if (jPhones.getString(x).substring(0, 1).equals("+")) {
                    phoneStr1 = jPhones.getString(x);
                } else {
                    phoneStr1 = "+" + jPhones.getString(x) ;
                }
                // Numbers that are not in the user's own list are dropped, so the body only
                // carries numbers shown as checkboxes.
                if (selfPhoneList.indexOf(phoneStr1) != -1) {
                    adPhoneList.add(phoneStr1);
                }
            }
            // phonesList is the live set of ticked numbers. Checkbox taps and added phones change
            // it, and every change rewrites "phone" in the body.
            phonesList = adPhoneList;

            phoneKey = 0;
            String phoneStr;
            // One checkbox row per own number, ticked when the ad used it. After the loop phoneKey
            // equals the number of phone rows, so an added phone gets the next free key.
            for (int p = 0; p < selfPhoneList.size(); p++) {
                phoneStr = selfPhoneList.get(p);
                boolean isSelected = phonesList.indexOf(phoneStr) != -1;
                addPhone(selfPhoneList.get(p), isSelected);
                phoneKey++;
            }
            // The buttons are appended after the phone rows so that "add phone" and "save" stay
            // last. hideFields relies on this, because it forces the second-last entry to close
            // its group.
            addPhoneButton();

            postParams.put("phone", new JSONArray(phonesList));

            /* Hide fields for each category */
            switch (category_id) {
                case 1:
                    hideFields(apartmentFields);
                    break;
                case 2:
                    hideFields(houseFields);
                    break;
                case 3:
                    hideFields(commercialFields);
                    requireFields(commercialRequireFields);
                    break;
                case 4:
                    hideFields(roomFields);
                    break;
                case 5:
                    hideFields(areaFields);
                    requireFields(areaRequireFields);
                    break;
                case 6:
                    hideFields(dachaFields);
                    requireFields(dachaRequireFields);
                    break;
                case 7:
                    hideFields(garajFields);
                    // Garage ads show the builder row only for parking type 1. The row positions
                    // make the parking row open the group and the builder row close it.
                    // bottomSheetItemClicked applies the same rule when the parking type changes.
                    if (adObject.has("parking_type") && !adObject.isNull("parking_type")) {
                        ItemObj parkingTypeObj = items.get("parking_type");
                        ItemObj builderObj = items.get("builder");
                        if (adObject.getInt("parking_type") == 1) {
                            builderObj.isHidden = false;
                            parkingTypeObj.rowPosition = 1;
                        } else {
                            builderObj.isHidden = true;
                            parkingTypeObj.rowPosition = 3;
                        }
                        builderObj.rowPosition = 2;
                    }
                    break;
            }

            /* Hide fields for each deal type */
            switch (type_id) {
                case 1:
                    rentalTermItem.isHidden = true;
                    break;
                case 2:
                    rentalTermItem.isHidden = false;
                    for (String key : hiddenRentFields) {
                        ItemObj itemObj = items.get(key);
                        itemObj.isHidden = true;
                    }
                    break;
            }

            /* Hide district if no data */
            JSONArray districts = new JSONArray(sTown.getString(townItem.jsonkey));
            if (districts.length() < 1 && adObject.isNull("micro_district_id") && adObject.isNull("district_id")) {
                ItemObj districtObj = items.get("district");
                districtObj.isHidden = true;
            }
            /* Hide Common Deal until selector */
            if (commonDealUntilItem != null) {
                boolean isCommonDealHidden = true;
                if (!adObject.isNull("is_common_deal")) {
                    isCommonDealHidden = adObject.getInt("is_common_deal") == 1 ? false : true;
                }
                commonDealUntilItem.isHidden = isCommonDealHidden;
            }

            /**** GET EXISTING PHOTOS ****/
            JSONArray imagesArray = new JSONArray(adObject.getString("images"));
            if (imagesArray.length() > 0) {
                // Thumbnails are fetched asynchronously. buildEditData runs once every download
                // has finished; a failed download is skipped and the list is still set up.
                progressDialog.show();
                // Each result is stored at the index of its image, so the original order is kept
                // however the callbacks arrive. The counter is a one-element array because the
                // lambda can only capture effectively final locals.
                final int total = imagesArray.length();
                final int[] counter = {0};
                final Bitmap[] loadedBitmaps = new Bitmap[total];
                final String[] loadedIds = new String[total];
                for (int ph = 0; ph < total; ph++) {
                    JSONObject tObj = (JSONObject) imagesArray.get(ph);
                    String imageUrl = tObj.getString("thumb");
                    loadedIds[ph] = tObj.getString("id");
                    final int index = ph;
                    Ion.with(this)
                            .load(imageUrl)
                            .withBitmap()
                            .asBitmap()
                            .setCallback((e, bitmap) -> {
                                if (e != null) {
                                    e.printStackTrace();
                                } else {
                                    loadedBitmaps[index] = bitmap;
                                }
                                counter[0]++;
                                if (counter[0] == total) {
                                    // After the last callback, results are copied in order and
                                    // failed downloads are skipped, with ids dropped alongside so
                                    // the two lists stay paired. Example: with 3 images and the
                                    // second failing, ids 0 and 2 are kept.
                                    for (int b = 0; b < total; b++) {
                                        if (loadedBitmaps[b] != null) {
                                            photosInitialIds.add(loadedIds[b]);
                                            photosInitialBitmaps.add(loadedBitmaps[b]);
                                        }
                                    }
                                    // The adapter is attached only now, so the photo row can show
                                    // the existing thumbnails as soon as it is bound.
                                    buildEditData();
                                    progressDialog.hide();
                                }
                            });
                }
            } else {
                buildEditData();
            }
        } catch (JSONException ex) {
            // Any JSON error stops setup here. It is only logged, and the list stays empty because
            // buildEditData never runs.
            Log.d("MyActivity", "EditAdActivity onCreate() JSONException ex = " + ex);
        }
    }

    /**
     * Attaches the adapter to the finished items map and creates the add-photo listener. It runs
     * once, after init and any thumbnail downloads, because both the rows and the initial photo
     * lists must be ready before the first bind.
     */
    private void buildEditData() {
        postAdAdapter = new PostAdAdapter(this, items);
        mRecyclerView.setNestedScrollingEnabled(false);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setItemViewCacheSize(20);
        mRecyclerView.setDrawingCacheEnabled(true);
        mRecyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        postAdAdapter.setOnClick(this);

        // Uses the same 30-photo limit as the photo row tap. Once the limit is reached it shows a
        // toast instead of opening the picker.
        addPhotoClickListener = (view) -> {
            if (numOfUploadedImages < 30) {
                startMediaPicker();
            } else {
                Utilities.showToastMsg(activity, getResources().getString(R.string.photo_cannot_more_than, 30));
            }
        };

        mRecyclerView.setAdapter(postAdAdapter);
    }


    /* Set default region and town */
    private JSONObject setDefaultRegionTown() {
        try {
            LinkedHashMap<String, JSONObject> jRegions = app.getMapData("region");
            JSONArray jReg = new JSONArray(jRegions.values());
            JSONObject sRegion = Utilities.findObjByIdFromMap(jRegions, 1);
            int selectedRegionIndex = Utilities.getPositionIndex(jReg, sRegion.getString("id"));
            ItemObj regionItem = new ItemObj(
                    getResources().getString(R.string.region),
                    sRegion.getString("name"),
                    2,
                    "region",
                    true,
                    true,
                    -1);
            regionItem.selectedIndex = selectedRegionIndex;
            regionItem.jsonkey = "towns";
            regionItem.subkey = "town";
            regionItem.isShowClearIcon = false;
            items.put("region", regionItem);
            postParams.put("region", sRegion.getString("id"));

            JSONArray jTowns = sRegion.getJSONArray("towns");
            JSONObject sTown = Utilities.findObjByIdFromJSON(jTowns, 2);
            int selectedTownIndex = Utilities.getPositionIndex(jTowns, sTown.getString("id"));
            ItemObj townItem = new ItemObj(getResources().getString(R.string.town), sTown.getString("name"), 2, "town", true, true, -1);
            townItem.selectedIndex = selectedTownIndex;
            townItem.dataStr = jTowns.toString();
            townItem.isShowClearIcon = false;
            townItem.subkey = "district";
            townItem.jsonkey = "districts";
            items.put("town", townItem);
            postParams.put("town", sTown.getString("id"));

            return sTown;
        } catch (JSONException ex) {
            return null;
        }
    }

    /**
     * Replaces the map row with one centred on the given town, using its coordinates and any map
     * or zoom settings. selectedIndex -1 means no point is pinned; the body's coordinates are not
     * touched here.
     */
    private void setDefaultMap(JSONObject sTown) {
        try {
            /**** MAP BLOCK ****/
            JSONObject mapObj = new JSONObject();
            mapObj.put("latitude", sTown.get("latitude"));
            mapObj.put("longitude", sTown.get("longitude"));
            if (sTown.has("map")) {
                mapObj.put("map", sTown.getString("map"));
            }
            if (sTown.has("zoom")) {
                mapObj.put("zoom", sTown.getString("zoom"));
            }
            ItemObj mapObjItem = new ItemObj(getResources().getString(R.string.place_coord_on_map), "", 10, "map", true, true, -1, 2);
            mapObjItem.dataStr = mapObj.toString();
            items.put("map", mapObjItem);
        } catch (JSONException ex) {
        }
    }

    /**
     * Adds one phone checkbox row under the key "phone_" plus the current phoneKey, with the first
     * phone opening its group. The caller must increment phoneKey afterwards, or the next call
     * would overwrite this row.
     */
    private void addPhone(String phoneStr, boolean status) {

        try {
            JSONObject dataObj = new JSONObject();
            dataObj.put("status", status);
            dataObj.put("value", phoneStr);
            String itemPhoneKey = "phone_" + phoneKey;
            int rowPos = phoneKey == 0 ? 1 : 0;
            ItemObj obj = new ItemObj("", phoneStr, 7, itemPhoneKey, true, false, -1, rowPos);
            obj.dataStr = dataObj.toString();
            items.put(itemPhoneKey, obj);
        } catch (JSONException ex) {
        }
    }


    /**
     * Appends the "add phone" (type 53) and "save" (type 8) rows. They are only moved to the end
     * if they were removed first, which is what the phone result handler does.
     */
    private void addPhoneButton() {
        items.put("addphone", new ItemObj(getResources().getString(R.string.add_phone), "", 53, "addphone", true, false, -1, 2));
        items.put("savead", new ItemObj("", getResources().getString(R.string.save), 8, "savead", true, false, -1));
    }


    /**
     * Clears the row named by subkey and removes its body value, then repeats for that row's own
     * subkey. For example, clearing from region resets town, then district; district's subkey is
     * not a row key, so the chain stops there.
     */
    private void resetDependencyItems(ItemObj item) {
        // Reset Dependency items
        if (item.subkey != null && !item.subkey.isEmpty() && items.containsKey(item.subkey)) {
            ItemObj subItem = items.get(item.subkey);
            subItem.selectedIndex = -1;
            subItem.title = "";
            subItem.dataStr = null;
            subItem.adapterPosition = null;
            subItem.valStatus = "normal";
            subItem.obj = null;
            subItem.selectedData = null;
            postParams.remove(subItem.key);
            resetDependencyItems(subItem);
        }
    }


    /**
     * Handles every row tap and every value the adapter reports, dispatching on the row type.
     * Position -1 means the user cleared the row. Text types copy dataStr into the stored row and
     * the body, list types open a picker, and checkbox types update the body directly. JSON errors
     * are silently ignored.
     */
    @Override
    public void onItemClick(int position, ItemObj item) {
        if (position == -1) { // Clear/remove item data
            item.selectedIndex = -1;
            item.title = "";
            item.dataStr = null;
            item.valStatus = "normal";
            item.obj = null;
            item.selectedData = null;
            // A key already in the body is kept with an empty value, so the cleared field is still
            // sent. submitAd later drops empty values only for hidden rows.
            if (postParams.has(item.key)) {
                try {
                    postParams.put(item.key, "");
                } catch (JSONException ex) {
                }
            } else {
                postParams.remove(item.key);
            }
            // A row that has never been picked has no recorded position, so the whole list is
            // refreshed instead of a single row.
            if (item.adapterPosition != null) {
                postAdAdapter.notifyItemChanged(item.adapterPosition);
            } else {
                postAdAdapter.notifyDataSetChanged();
            }
            return;
        }

        try {
            ItemObj selItem;
            // Text rows store their text, and the filled marker follows it: 0 for any text, -1 for
            // empty or null. Types 1 and 14 are handled the same way.
            if (item.type == 1) { // In this case dataStr is updated
                selItem = items.get(item.key);
                selItem.dataStr = item.dataStr;
                selItem.selectedIndex = selItem.dataStr != null && !selItem.dataStr.isEmpty() ? 0 : -1;
                postParams.put(item.key, item.dataStr);
            } else if (item.type == 14) { // In this case dataStr is updated
                selItem = items.get(item.key);
                selItem.dataStr = item.dataStr;
                selItem.selectedIndex = selItem.dataStr != null && !selItem.dataStr.isEmpty() ? 0 : -1;
                postParams.put(item.key, item.dataStr);
            } else if (item.type == 3) {
                selItem = items.get(item.key);
                selItem.dataStr = item.dataStr;
                postParams.put(item.key, item.dataStr);
            } else if (item.type == 10) {
                Intent intent = new Intent(this, MapSelectActivity.class);
                intent.putExtra("itemObj", item);
                // The map screen and every screen below reply with request code 1, and
                // onActivityResult tells them apart by the extras they return.
                startActivityForResult(intent, 1);
            } else if (item.type == 2) {
                JSONArray obj;
                // dataStr holds a narrowed list when one exists (a region's towns, the relabelled
                // price types). Otherwise the full catalogue for the row's key is used.
                if (item.dataStr == null) {
                    LinkedHashMap<String, JSONObject> mapArr = app.getMapData(item.key);
                    obj = new JSONArray(mapArr.values());
                } else {
                    obj = new JSONArray(item.dataStr);
                }
                // The row's position is recorded so that bottomSheetItemClicked can refresh this
                // row and the rows just below it.
                item.adapterPosition = position;
                bottomSheetCustomFragment = new BottomSheetCustomFragment(item, obj, this);
                bottomSheetCustomFragment.setCallback(this);
                bottomSheetCustomFragment.show(getSupportFragmentManager(), bottomSheetCustomFragment.getTag());
            } else if (item.type == 6) {
                // Resolve JSONArray data
                JSONArray jObj, subjObj;
                JSONObject thisObj;
                if (item.dataStr == null) {
                    LinkedHashMap<String, JSONObject> mapArr = app.getMapData(item.key);
                    jObj = new JSONArray(mapArr.values());
                } else {
                    jObj = new JSONArray(item.dataStr);
                }
                // Every nested entry under jsonkey (buildings, or micro districts for the district
                // row) is indexed by id. onActivityResult needs this to recover the full entry
                // from the id the search screen returns.
                for (int w = 0; w < jObj.length(); w++) {
                    thisObj = (JSONObject) jObj.get(w);
                    if (thisObj.has(item.jsonkey) && thisObj.getJSONArray(item.jsonkey).length() > 0) {
                        subjObj = thisObj.getJSONArray(item.jsonkey);
                        for (int j = 0; j < subjObj.length(); j++) {
                            JSONObject itObj = (JSONObject) subjObj.get(j);
                            buildings.put(itObj.getString("id"), itObj);
                        }
                    }
                }
                Intent intent = new Intent(this, ListSearchTableView.class);
                intent.putExtra("itemObj", item);
                intent.putExtra("position", position);
                intent.putExtra("title", item.hint);
                startActivityForResult(intent, 1);
            } else if (item.type == 7) {
                // Only the phone checkboxes match here. phone_info also contains "phone", but it
                // is a type 2 row and never reaches this branch.
                if (item.key.contains("phone")) { // Checkbox phone item
                    JSONObject sObj = new JSONObject(item.dataStr);
                    String phoneStr = sObj.getString("value");
                    boolean status = sObj.getBoolean("status");
                    if (status) {
                        // Adding checks for duplicates first, so ticking twice cannot list a
                        // number twice.
                        if (!phonesList.contains(phoneStr)) {
                            phonesList.add(phoneStr);
                        }
                    } else {
                        phonesList.remove(phoneStr);
                    }

                    selItem = items.get(item.key);
                    if (selItem != null) {
                        selItem.dataStr = new JSONObject().put("status", status).put("value", phoneStr).toString();
                    }
                    JSONArray phoneArr = new JSONArray(phonesList);
                    postParams.put("phone", phoneArr);

                } else { // Other checkboxes
                    JSONObject sObj = new JSONObject(item.dataStr);
                    boolean status = sObj.getBoolean("status");
                    selItem = items.get(item.key);
                    if (selItem != null) {
                        selItem.dataStr = new JSONObject().put("status", status).toString();
                    }
                    // Other checkboxes are posted as the strings "1" and "0".
                    postParams.put(item.key, status ? "1" : "0");
                    if (item.key.equals("is_common_deal")) {
                        // Ticking the common-deal box shows the deal-term row and unticking hides
                        // it. The row is refreshed only if it has a recorded position.
                        ItemObj commonDealUntil = items.get("common_deal_until");
                        commonDealUntil.isHidden = !status;
                        if (commonDealUntil.adapterPosition != null) {
                            postAdAdapter.notifyItemChanged(commonDealUntil.adapterPosition);
                        }
                    }
                }
            } else if (item.type == 53) {
                Intent intent = new Intent(this, UserAddPhoneEmailActivity.class);
                intent.putExtra("type", "phone");
                startActivityForResult(intent, 1);
            } else if (item.type == 8) {
                submitAd();
            } else if (item.type == 4) {
                if (numOfUploadedImages < 30) {
                    // The photo row passes its FlowLayout in item.obj. It is kept so that
                    // thumbnails returned by the picker are added to it.
                    photoFlowLayout = (FlowLayout) item.obj;
                    startMediaPicker();
                } else {
                    Utilities.showToastMsg(activity, getResources().getString(R.string.photo_cannot_more_than, 30));
                }
            } else if (item.type == 9) {
                // A cleared video link is posted as an empty string rather than removed. The
                // thumbnail travels in selectedData.
                if (item.dataStr != null && !item.dataStr.isEmpty()) {
                    postParams.put(item.key, item.dataStr);
                } else {
                    postParams.put(item.key, "");
                }
                selItem = items.get(item.key);
                selItem.dataStr = item.dataStr;
                selItem.selectedData = item.selectedData;
            } else if (item.type == 46) {
                if (item.dataStr != null && !item.dataStr.isEmpty()) {
                    postParams.put(item.key, item.dataStr);
                } else {
                    postParams.put(item.key, "");
                }
                selItem = items.get(item.key);
                selItem.dataStr = item.dataStr;
            } else if (item.type == 47) {
                selItem = items.get(item.key);
                selItem.dataStr = item.dataStr;
                JSONObject dataObj = new JSONObject(item.dataStr);
                String value = dataObj.getString("common_deal_until");
                // An empty date removes the key from the body and marks the row unfilled, instead
                // of posting an empty value.
                if (value.isEmpty()) {
                    postParams.remove("common_deal_until");
                    selItem.selectedIndex = -1;
                } else {
                    postParams.put("common_deal_until", dataObj.getString("common_deal_until"));
                    selItem.selectedIndex = 0;
                }
            }
        } catch (JSONException ex) {
        }
    }

    /**
     * Applies a choice made in the bottom sheet. The chosen entry's nested list goes to the
     * dependent row, which is cleared and unhidden, or hidden when that list is empty.
     * Multi-select rows post an array of ids, single-select rows post one id, and the row's title,
     * index and position are then updated and refreshed.
     */
    @Override
    public void bottomSheetItemClicked(ItemObj item, int index, JSONObject dataObj) {
        bottomSheetCustomFragment.dismiss();
        ItemObj selectedItem = items.get(item.key);
        try {
            if (item.subkey != null && !item.subkey.isEmpty()) { // enable subkey
                ItemObj subItem = items.get(item.subkey);
                subItem.isEnabled = true;
                subItem.isHidden = false;
                subItem.selectedIndex = -1;
                subItem.title = "";
                // The dependent row gets the chosen entry's nested list, for example a region's
                // towns. Its old choice and body values, and those of its own dependent, are
                // removed.
                subItem.dataStr = dataObj.getString(item.jsonkey);
                postParams.remove(subItem.key);
                postParams.remove(subItem.subkey);
                JSONArray jArr = new JSONArray(subItem.dataStr);
                if (jArr.length() < 1) {
                    subItem.isHidden = true;
                }
                if (item.adapterPosition != null) {
                    // This assumes the dependent row sits directly below the picked row in the
                    // list.
                    postAdAdapter.notifyItemChanged(item.adapterPosition + 1);
                }

                // Changing the region also hides and clears the district row two positions below,
                // since a district from the old town no longer applies.
                if (item.key.equals("region")) {
                    ItemObj districtItem = items.get("district");
                    districtItem.isEnabled = true;
                    districtItem.isHidden = true;
                    districtItem.selectedIndex = -1;
                    districtItem.title = "";
                    districtItem.dataStr = null;
                    postParams.remove(districtItem.key);
                    postParams.remove(districtItem.subkey);
                    if (item.adapterPosition != null) {
                        postAdAdapter.notifyItemChanged(item.adapterPosition + 2);
                    }
                }
            }
            // Entries that carry coordinates, such as towns, recentre the map. preselectListItem
            // called with "map" also clears the pinned point and removes latitude and longitude
            // from the body.
            if (dataObj.has("latitude") && dataObj.has("longitude")) {
                preselectListItem("map", "map", dataObj);
            }

            // Multi-select example: picking {id 3, "A"} and {id 5, "B"} posts [3,5] and titles the
            // row "A, B". The joined name is written into dataObj so the shared title code below
            // uses it.
            if (item.inputType == 2 && item.selectedData != null) { // Multi list selection
                selectedItem.selectedData = item.selectedData;
                JSONArray allObjs = new JSONArray(selectedItem.selectedData);
                ArrayList<String> selectedTitleList = new ArrayList<String>();
                JSONObject itemObj;
                JSONArray jobj = new JSONArray();
                for (int i = 0; i < allObjs.length(); i++) {
                    itemObj = (JSONObject) allObjs.getJSONObject(i);
                    selectedTitleList.add(itemObj.getString("name"));
                    jobj.put(itemObj.getInt("id"));
                }
                dataObj.put("name", selectedTitleList.toString().replace("[", "").replace("]", ""));
                postParams.put(selectedItem.key, jobj);
            } else { // Single list selection
                postParams.put(selectedItem.key, dataObj.getString("id"));
                // A parking pick re-applies the garage rule (builder only for id 1) and resets the
                // building choice. That also resets region, town and map to their defaults.
                if (selectedItem.key.equals("parking_type")) {
                    ItemObj parkingTypeObj = selectedItem;
                    ItemObj builderObj = items.get("builder");
                    if (dataObj.getInt("id") == 1) {
                        builderObj.isHidden = false;
                        parkingTypeObj.rowPosition = 1;
                    } else {
                        builderObj.isHidden = true;
                        parkingTypeObj.rowPosition = 3;
                    }

                    resetBuildingObj(builderObj);
                    builderObj.rowPosition = 2;

                    if (builderObj.adapterPosition != null) {
                        postAdAdapter.notifyItemChanged(builderObj.adapterPosition);
                    }
                }
            }

            selectedItem.title = dataObj.getString("name");
            selectedItem.selectedIndex = index;
            selectedItem.obj = item.obj;
            selectedItem.adapterPosition = item.adapterPosition;
            selectedItem.valStatus = "normal";
            if (item.adapterPosition != null) {
                postAdAdapter.notifyItemChanged(item.adapterPosition);
            }
        } catch (JSONException ex) {
        }
    }

    /**
     * Fills the strip with the server thumbnails only while it is still empty: no new photos and a
     * count of zero. Binding the row again therefore does not add duplicates.
     */
    public void addInitialPhotos(FlowLayout flowLayout) {
        photoFlowLayout = flowLayout;
        if (photosToSubmit.size() < 1 && numOfUploadedImages < 1) {
            for (int b = 0; b < photosInitialBitmaps.size(); b++) {
                addPhoto(photosInitialBitmaps.get(b), photosInitialIds.get(b));
            }
        }
    }

    /**
     * Adds one thumbnail with a delete button and raises the count. id is the server id for
     * existing photos and null for newly picked ones, which are queued for upload. Nothing happens
     * until a photo row has supplied its FlowLayout.
     */
    public void addPhoto(Bitmap bitmap, String id) {
        LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View addView = vi.inflate(R.layout.photo_thumb_item, null);
        if (photoFlowLayout == null) return;
        LinearLayout addPhotoLayout = photoFlowLayout.findViewById(R.id.addPhotoLayout);
        ViewGroup.LayoutParams addLayoutParams = addPhotoLayout.getLayoutParams();
        // The add-photo tile is sized like the thumbnails so that three fit per line. The strip
        // switches to left alignment once it holds a thumbnail.
        addLayoutParams.width = photoThumbWidth;
        addPhotoLayout.setLayoutParams(addLayoutParams);
        photoFlowLayout.setGravity(Gravity.LEFT);

        ImageView imgv = addView.findViewById(R.id.photoThumb);
        ViewGroup.LayoutParams layoutParams = imgv.getLayoutParams();
        layoutParams.width = photoThumbWidth;
        imgv.setLayoutParams(layoutParams);
        imgv.setImageBitmap(bitmap);
        ImageButton delBtn = addView.findViewById(R.id.deleteThumb_btn);
        // The bitmap is stored as the button's tag so the delete handler can remove exactly this
        // bitmap from the upload queue.
        delBtn.setTag(bitmap);

        if (id != null) {
            // The server id becomes the button's view id, so server ids must be numeric strings.
            // New photos keep the id from the layout.
            delBtn.setId(Integer.valueOf(id));
        } else {
            photosToSubmit.add(bitmap);
        }

        delBtn.setOnClickListener((view1) -> {
            int currentId = view1.getId();
            // Only existing photos with a positive id are queued for deletion on the server.
            // Removing from photosToSubmit does nothing for them, since they were never queued for
            // upload.
            if (id != null && currentId > 0) {
                photoIdsToDelete.add(currentId);
            }
            photoFlowLayout.removeView(addView);
            numOfUploadedImages--;
            photosToSubmit.remove(view1.getTag());
            if (numOfUploadedImages == 0) {
                // With the last thumbnail gone, the strip goes back to centred alignment around
                // the add tile.
                photoFlowLayout.setGravity(Gravity.CENTER);
            }
        });

        photoFlowLayout.addView(addView);
        numOfUploadedImages++;
    }


    /**
     * Opens the image picker once storage permission is held. Without it, the permission is
     * requested with code 123 and onRequestPermissionsResult calls this method again. API level 33
     * and above use a different permission set from older versions.
     */
    public void startMediaPicker() {
        if (Build.VERSION.SDK_INT >= 33 && !Utilities.hasPermissions(this, Constants.STORAGE_PERMISSIONS_33)) {
            ActivityCompat.requestPermissions(this, Constants.STORAGE_PERMISSIONS_33, 123);
        } else if (Build.VERSION.SDK_INT < 33 && !Utilities.hasPermissions(this, Constants.STORAGE_PERMISSIONS)) {
            ActivityCompat.requestPermissions(this, Constants.STORAGE_PERMISSIONS, 123);
        } else {
            try {
                Config config = new Config();
                config.setCameraHeight(R.dimen.app_camera_height);  //set height of camera
                config.setToolbarTitleRes(R.string.custom_title); //toolbar title
                config.setSelectionMin(1);        //Minimum selection number
                // Only the remaining slots can be picked: for example, with 12 thumbnails shown,
                // up to 18 more.
                config.setSelectionLimit(30 - numOfUploadedImages); // remaining number of photos
                config.setPhotoUploadLimit(30);   // max number of photos
                config.setSelectedBottomHeight(R.dimen.bottom_height); //height of bottom view for pick button
                config.setSelectedCloseImage(R.drawable.close_ic); // Override selected close image
                config.setFlashOn(false);

                ImagePickerActivity.setConfig(config);
                // Request code 13 marks picker results in onActivityResult.
                startActivityForResult(new Intent(this, ImagePickerActivity.class), 13);
            } catch (SecurityException ex) {
                Utilities.showDialog(this, getResources().getString(R.string.error_occured_please_try_again));
            }
        }
    }


    /**
     * On code 123, retries the picker when the first requested permission was granted. Otherwise
     * it shows a generic error dialog.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 123) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startMediaPicker();
            } else {
                Utilities.showDialog(this, getResources().getString(R.string.error_occured_please_try_again));
            }
        }
    }


    /**
     * Uploads the new photos as JPEG at quality 100 under the form keys file[0], file[1] and so
     * on, in one POST. Called only after the ad fields and any deletions are done, so every
     * outcome except a non-success body reloads the ad.
     */
    public void uploadPhotos() {
        RequestParams params = new RequestParams();
        if (photosToSubmit.size() > 0) {
            // The queue is reversed in place before numbering, so the most recently added photo is
            // sent as file[0].
            Collections.reverse(photosToSubmit);
        }
        int i = 0;
        for (Bitmap bm : photosToSubmit) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bm.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            byte[] bitmapdata = bos.toByteArray();
            ByteArrayInputStream bs = new ByteArrayInputStream(bitmapdata);
            params.put("file[" + i + "]", bs);
            i++;
        }

        ApiRestClient.postPhotos("/ads/" + ad_id + "/images", params, new JsonHttpResponseHandler() {


            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject bodyObj) {
                try {
                    if (bodyObj != null && bodyObj.has("outcome") && bodyObj.getString("outcome").equals("success")) {
                        getUpdatedAd();
                    }
                } catch (JSONException ex) {
                }
                progressDialog.hide();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray bodyObj) {
                getUpdatedAd();
                progressDialog.hide();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // A failed upload still reloads the ad, because the field changes were already
                // saved by the PATCH.
                getUpdatedAd();
                progressDialog.hide();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errorString, Throwable throwable) {
                getUpdatedAd();
                progressDialog.hide();
            }
        });
    }

    /**
     * Deletes one server photo. The callback runs after success and after failure alike, so the
     * counting in submitAd always reaches the end. Failures also show an error dialog.
     */
    private void deleteImage(Integer id, EditAdActivity.DeleteImageCallback callback) {
        ApiRestClient.delete("/ads/" + ad_id + "/images/" + id, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                callback.doExecute();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                callback.doExecute();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                Utilities.showDialog(EditAdActivity.this, getResources().getString(R.string.error_deleting_ad_image));
                callback.doExecute();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable e) {
                Utilities.showDialog(EditAdActivity.this, getResources().getString(R.string.error_deleting_ad_image));
                callback.doExecute();
            }
        });
    }

    /**
     * Handles results from the picker (code 13), the search and map screens (a "data" extra
     * holding the edited row) and the add-phone screen (a "phone" extra). Nothing is done unless
     * the result is RESULT_OK.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode == RESULT_OK) {
            try {
                if (requestCode == 13) {
                    // Picked images are turned into bitmaps by the helper, and each one is added
                    // as a new photo for upload.
                    ArrayList<Uri> mediaUriList = intent.getParcelableArrayListExtra("image_uris");
                    ArrayList<Bitmap> resizedImages = Utilities.convertUriToBitmap(activity, mediaUriList, intent);
                    if (resizedImages != null && resizedImages.size() > 0) {
                        for (Bitmap bmap : resizedImages) {
                            addPhoto(bmap, null);
                        }
                    }
                } else if (intent.hasExtra("data")) {
                    ItemObj nItem = (ItemObj) intent.getSerializableExtra("data");
                    // The returned key is a path split on "__": the row key first, then selected
                    // ids. Examples are "builder__7", "district__12" or "district__12__40".
                    String[] pathValues = nItem.key.split("__");
                    ItemObj item = null;
                    if (pathValues.length > 0) {
                        item = items.get(pathValues[0]);
                        if (pathValues[0].equals("builder")) {
                            String[] titleVal = nItem.title.split("__");
                            // The builder title arrives as two parts joined by "__". The text
                            // after the first separator is kept, or the whole text when there is
                            // none.
                            nItem.title = titleVal.length > 1 ? titleVal[1] : titleVal[0];
                            JSONObject selBuildObj = null;
                            if (nItem.dataStr != null) {
                                JSONObject jObj = new JSONObject(nItem.dataStr);
                                selBuildObj = buildings.get(jObj.getString("id"));
                            }

                            // An id not found in the buildings map counts as no building, so the
                            // building choice and the location rows are reset.
                            if (selBuildObj == null) {
                                resetBuildingObj(nItem);

                            } else {

                                // A known building prefills the rows it has data for. Address,
                                // house number and crossing are cleared when the building lacks
                                // them, so values from a previous building do not remain.
                                if (selBuildObj.has("serie")) {
                                    preselectListItem("serie", "serie", selBuildObj);
                                }
                                if (selBuildObj.has("material_id")) {
                                    preselectListItem("building_type", "material_id", selBuildObj);
                                }
                                if (selBuildObj.has("completion_year")) {
                                    preselectListItem("year", "completion_year", selBuildObj);
                                }
                                if (selBuildObj.has("ceiling_height") && !selBuildObj.isNull("ceiling_height")) {
                                    preselectListItem("ceiling_height", "ceiling_height", selBuildObj);
                                }
                                if (selBuildObj.has("heating")) {
                                    preselectListItem("heating", "heating", selBuildObj);
                                }
                                if (selBuildObj.has("floors")) {
                                    preselectListItem("floors", "floors", selBuildObj);
                                }
                                if (selBuildObj.has("building_type")) {
                                    preselectListItem("building_type", "building_type", selBuildObj);
                                }
                                if (selBuildObj.has("region_id")) {
                                    preselectListItem("region", "region_id", selBuildObj);
                                }
                                if (selBuildObj.has("town_id")) {
                                    preselectListItem("town", "town_id", selBuildObj);
                                }
                                if (selBuildObj.has("district_id") || selBuildObj.has("microdistrict_id")) {
                                    preselectListItem("district", "district_id", selBuildObj);
                                }

                                if (selBuildObj.has("street") && !selBuildObj.isNull("street")) {
                                    preselectListItem("address", "street", selBuildObj);
                                } else {
                                    onItemClick(-1, items.get("address"));
                                }

                                if (selBuildObj.has("house_number") && !selBuildObj.isNull("house_number")) {
                                    preselectListItem("house_number", "house_number", selBuildObj);
                                } else {
                                    onItemClick(-1, items.get("house_number"));
                                }

                                if (selBuildObj.has("crossing") && !selBuildObj.isNull("crossing")) {
                                    preselectListItem("crossing", "crossing", selBuildObj);
                                } else {
                                    onItemClick(-1, items.get("crossing"));
                                }

                                if (selBuildObj.has("latitude") && selBuildObj.has("longitude")) {
                                    preselectListItem("map", "builder", selBuildObj);
                                }

                                JSONObject objToPass = new JSONObject(nItem.dataStr);
                                // building_id is posted as a number from the returned row data,
                                // not from the path.
                                postParams.put("building_id", objToPass.getInt("id"));
                            }
                        } else if (pathValues[0].equals("district")) {
                            nItem.title = nItem.title.replace("__", ", ");
                            item = items.get(pathValues[0]);

                            if (nItem.selectedData != null) {
                                JSONObject selectedData = new JSONObject(nItem.selectedData);
                                JSONObject mapObj = new JSONObject();
                                // A district that carries coordinates recentres the map, and the
                                // map row is refreshed at its position in items.
                                mapObj.put("latitude", selectedData.get("latitude"));
                                mapObj.put("longitude", selectedData.get("longitude"));
                                if (selectedData.has("map")) {
                                    mapObj.put("map", selectedData.getString("map"));
                                }
                                ItemObj mapItem = items.get("map");
                                mapItem.dataStr = mapObj.toString();
                                mapItem.selectedData = mapObj.toString();
                                mapItem.obj = null;
                                int mapPosition = Utilities.getPositionFromHashMapByKey(items, "map");
                                if (mapPosition > -1) {
                                    postAdAdapter.notifyItemChanged(mapPosition);
                                }
                            }

                            // Example: "district__12__40" posts district 12 and micro_district 40,
                            // while "district__12" posts district 12 and removes micro_district.
                            if (pathValues.length == 3) {
                                postParams.put(item.key, pathValues[1]);
                                postParams.put(item.subkey, pathValues[2]);
                            } else {
                                postParams.put(item.key, pathValues[1]);
                                postParams.remove(item.subkey);
                            }
                        } else if (pathValues[0].equals("map")) {
                            item = items.get(pathValues[0]);
                            if (nItem.selectedData != null) {
                                item.selectedData = nItem.selectedData;
                                item.obj = null;
                                JSONObject selectedData = new JSONObject(nItem.selectedData);
                                // Only a returned pinned point updates the body's latitude and
                                // longitude.
                                postParams.put("latitude", selectedData.get("latitude"));
                                postParams.put("longitude", selectedData.get("longitude"));
                            }

                        }
                    }
                    // The row named by the path's first part takes the returned title, index and
                    // position.
                    item.title = nItem.title;
                    item.selectedIndex = nItem.selectedIndex;
                    item.valStatus = "normal";
                    if (nItem.adapterPosition != null) {
                        item.adapterPosition = nItem.adapterPosition;
                        postAdAdapter.notifyItemChanged(nItem.adapterPosition);
                    } else {
                        postAdAdapter.notifyDataSetChanged();
                    }
                } else if (intent.hasExtra("phone")) {
                    String phoneStr = intent.getExtras().getString("phone");
                    // A newly added phone is ticked and added to phonesList. The two button rows
                    // are removed and re-added so they move back after it.
                    addPhone(phoneStr, true);
                    phoneKey++;
                    phonesList.add(phoneStr);
                    items.remove("addphone");
                    items.remove("savead");
                    addPhoneButton();
                    JSONArray phoneArr = new JSONArray(phonesList);
                    try {
                        postParams.put("phone", phoneArr);
                    } catch (JSONException ex) {
                    }
                    postAdAdapter.notifyDataSetChanged();
                }
            } catch (JSONException ex) {
                Log.d("MyActivity", "JSONException ex " + ex);
            }
        }
    }

    /**
     * Clears a building choice. Region and town go back to their defaults, the map is recentred on
     * that town, and every building-derived row is cleared along with its body key. Keys such as
     * latitude or completion_year have no row, so only their body value is removed.
     */
    private void resetBuildingObj(ItemObj obj) {
        obj.title = "";
        obj.dataStr = null;
        obj.selectedIndex = -1;
        obj.valStatus = "normal";
        obj.obj = null;
        obj.selectedData = null;

        JSONObject sTown = setDefaultRegionTown();
        setDefaultMap(sTown);

        String[] preItemKeys = {
                "district",
                "builder",
                "serie",
                "material",
                "year",
                "building_type",
                "ceiling_height",
                "heating",
                "floors",
                "address",
                "house_number",
                "crossing",
                "completion_year",
                "latitude",
                "longitude",
                "building_id",
        };

        List<String> preItemKeysList = Arrays.asList(preItemKeys);

        ItemObj preItem;
        for (String key : preItemKeysList) {
            preItem = items.get(key);
            if (preItem != null) {
                preItem.selectedIndex = -1;
                preItem.title = "";
                preItem.dataStr = null;
                preItem.valStatus = "normal";
                preItem.obj = null;
                preItem.selectedData = null;
                resetDependencyItems(preItem);
            }
            postParams.remove(key);
        }
    }

    /**
     * Copies one value from a building, town or district object into the row nKey, read from its
     * key sKey. It fills the row according to the row's type, refreshes it and posts the value
     * under the body key mapped from sKey. Hidden rows are left alone, and JSON errors are only
     * logged.
     */
    private void preselectListItem(String nKey, String sKey, JSONObject selBuildObj) {
        try {
            String goKey = sKey;
            boolean hasKey = selBuildObj.has(sKey);
            // A numeric value below 1 counts as not set. For example, floors 0 leaves the row
            // untouched.
            if (hasKey && (Integer.class.isInstance(selBuildObj.get(sKey)) || Float.class.isInstance(selBuildObj.get(sKey)))) {
                int val = selBuildObj.getInt(sKey);
                if (val < 1) {
                    return;
                }
            }

            ItemObj item = items.get(nKey);
            if (item.isHidden) return;

            if (item.type == 2) {
                LinkedHashMap<String, JSONObject> mapArr = app.getMapData(nKey);
                JSONArray jobj = new JSONArray(mapArr.values());
                // The matching catalogue entry sets the index and title, and its nested list under
                // jsonkey (or subkey) becomes the dependent row's data.
                JSONObject sobj = Utilities.findObjByIdFromMap(mapArr, selBuildObj.getInt(sKey));
                if (sobj != null) {
                    item.selectedIndex = Utilities.getPositionIndex(jobj, sobj.getString("id"));
                    item.title = sobj.getString("name");
                    // Resolve Dependencies
                    if (item.subkey != null && !item.subkey.isEmpty()) {
                        ItemObj subItem = items.get(item.subkey);
                        subItem.isEnabled = true;
                        String itemKey = (item.jsonkey == null || item.jsonkey.isEmpty()) ? item.subkey : item.jsonkey;
                        subItem.dataStr = sobj.getString(itemKey);
                    }
                }
            } else if (item.type == 6) {
                if (nKey.equals("district")) {
                    String selectedItemStr = "";
                    boolean isHidden = true;
                    int selectedItemIndex = -1;
                    // Three district cases: neither id set clears both keys; a district alone
                    // posts district; a micro district builds a "district, micro district" title
                    // and posts micro_district. The row is then shown and required only when one
                    // of them is set.
                    if (selBuildObj.isNull("district_id") && selBuildObj.isNull("microdistrict_id")) {
                        postParams.remove("district");
                        postParams.remove("micro_district");
                    } else if (selBuildObj.isNull("microdistrict_id")) {
                        isHidden = false;
                        LinkedHashMap<String, JSONObject> mapArr = app.getMapData("district");
                        JSONObject sobj = Utilities.findObjByIdFromMap(mapArr, selBuildObj.getInt("district_id"));
                        selectedItemStr = sobj.getString("name");
                        postParams.put("district", selBuildObj.getString("district_id"));
                        postParams.remove("micro_district");
                        selectedItemIndex = Utilities.getIndexFromTwoLevelList(new JSONArray(app.getMapData("district").values()), "district", "micro_districts", "district", selBuildObj.getInt("district_id"));
                    } else {
                        isHidden = false;
                        JSONObject district = Utilities.findObjByIdFromMap(app.getMapData("district"), selBuildObj.getInt("district_id"));
                        JSONObject micro_district = Utilities.findObjByIdFromMap(app.getMapData("micro_district"), selBuildObj.getInt("microdistrict_id"));
                        selectedItemStr = district.getString("name") + ", " + micro_district.getString("name");
                        selectedItemIndex = Utilities.getIndexFromTwoLevelList(new JSONArray(app.getMapData("district").values()), "district", "micro_districts", "micro_districts", selBuildObj.getInt("microdistrict_id"));
                        postParams.put("micro_district", selBuildObj.getString("microdistrict_id"));
                    }

                    item.title = selectedItemStr;
                    item.selectedIndex = selectedItemIndex;
                    item.isHidden = isHidden;
                    item.isRequired = !isHidden;
                }
            } else if (item.type == 10) {
                JSONObject mapObj = new JSONObject();
                mapObj.put("latitude", selBuildObj.get("latitude"));
                mapObj.put("longitude", selBuildObj.get("longitude"));
                if (selBuildObj.has("map")) {
                    mapObj.put("map", selBuildObj.getString("map"));
                }
                if (selBuildObj.has("zoom")) {
                    mapObj.put("zoom", selBuildObj.getString("zoom"));
                }

                item.dataStr = mapObj.toString();
                // Only a building pins its point: the active map name is looked up for the
                // location, the point is stored and selectedIndex 1 marks the map as filled. Any
                // other source recentres the map and clears the pinned point together with the
                // body's coordinates.
                if (sKey.equals("builder")) {
                    String locMapName = Utilities.getActiveMap(app.mapData, selBuildObj);
                    if (locMapName != null) {
                        mapObj.put("map", locMapName);
                    }
                    item.selectedData = mapObj.toString();
                    item.selectedIndex = 1;
                    item.obj = null;
                    postParams.put("latitude", selBuildObj.get("latitude"));
                    postParams.put("longitude", selBuildObj.get("longitude"));
                } else {
                    item.selectedData = null;
                    item.obj = null;
                    item.selectedIndex = -1;
                    postParams.remove("latitude");
                    postParams.remove("longitude");
                }

            } else if (item.type == 1) {
                item.title = selBuildObj.getString(sKey);
                item.dataStr = selBuildObj.getString(sKey);
            }

            int pos = Utilities.getPositionFromHashMapByKey(items, nKey);
            if (pos > -1) {
                postAdAdapter.notifyItemChanged(pos);
            }

            // Translates building field names into body keys, for example completion_year to year
            // and street to address. Text rows post the string, all other rows the integer.
            if (sKey.equals("material_id")) {
                goKey = "building_type";
            } else if (sKey.equals("region_id")) {
                goKey = "region";
            } else if (sKey.equals("town_id")) {
                goKey = "town";
            } else if (sKey.equals("district_id")) {
                goKey = "district";
            } else if (sKey.equals("street")) {
                goKey = "address";
            } else if (sKey.equals("completion_year")) {
                goKey = "year";
            }

            if (hasKey) {
                postParams.put(goKey, item.type == 1 ? selBuildObj.getString(sKey) : selBuildObj.getInt(sKey));
            }

        } catch (JSONException ex) {
            Log.d("MyActivity", "preselectListItem() JSONException e = " + ex);
        }

    }

    /**
     * Saves the form. It validates, needs at least one ticked phone, tidies the body and sends it
     * as a PATCH. After a success outcome it chains photo deletions, the upload and the reload,
     * and each failure path shows a dialog and hides the progress.
     */
    private void submitAd() {
        if (!isValideToSubmit()) return;

        if (phonesList.size() < 1) {
            Utilities.showDialog(this, getResources().getString(R.string.one_phone_at_least_needed));
            return;
        }
        progressDialog.show();
        Utilities.showToastMsg(activity, getResources().getString(R.string.data_loading));

        try {
            JSONArray keys = postParams.names();
            String itemKey;
            String val;
            ItemObj item;
            for (int i = 0; i < keys.length(); i++) {
                itemKey = keys.getString(i);
                val = postParams.getString(itemKey);
                item = items.get(itemKey);
                // Empty values are dropped only for hidden rows. An empty value on a visible row
                // is kept, so a cleared field is still sent.
                if (val.isEmpty() && item != null && item.isHidden) {
                    postParams.remove(itemKey);
                }
            }
            ItemObj priceTypeObj = items.get("price_type");
            if (!priceTypeObj.isHidden) {
                // When the price is per unit, the total is posted instead. Example: square "50"
                // and price "1200" post 60000.0; category 5 uses land_square. If price_type was
                // never set, getInt throws and the catch leaves the price as entered.
                if (postParams.getInt("price_type") == 1) {
                    postParams.put("price", items.get("price").dataStr);
                    if (category_id == 5) {
                        postParams.put("price", postParams.getDouble("land_square") * postParams.getInt("price"));
                    } else {
                        postParams.put("price", postParams.getDouble("square") * postParams.getInt("price"));
                    }
                }
            }
        } catch (JSONException ex) {
        }
        ApiRestClient.patchJsonBody(this, "/ads", postParams, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject bodyObj) {
                try {
                    if (bodyObj != null && bodyObj.has("outcome") && bodyObj.getString("outcome").equals("success")) {
                        if (photoIdsToDelete.size() > 0) {
                            photoDeletedCounter = 0;
                            for (int p = 0; p < photoIdsToDelete.size(); p++) {
                                // All deletions are started at once, and each callback compares
                                // the counter before raising it. With 3 ids the callbacks see 0, 1
                                // and 2, so only the last one moves on to the upload or the
                                // reload.
                                deleteImage(photoIdsToDelete.get(p), () -> {
                                    if (photoDeletedCounter == photoIdsToDelete.size() - 1) {
                                        if (photosToSubmit.size() > 0) {
                                            uploadPhotos();
                                        } else {
                                            getUpdatedAd();
                                        }
                                    }
                                    photoDeletedCounter++;
                                });
                            }
                        } else if (photosToSubmit.size() > 0) {
                            uploadPhotos();
                        } else {
                            getUpdatedAd();
                        }
                    } else {
                        Utilities.showDialog(activity, getResources().getString(R.string.error_post_ad));
                        progressDialog.hide();
                    }
                } catch (JSONException ex) {
                    Utilities.showDialog(activity, getResources().getString(R.string.error_post_ad));
                    progressDialog.hide();
                }
            }

            // An array body is not an expected reply, so it is reported as a failed save.
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray bodyArr) {
                Utilities.showDialog(activity, getResources().getString(R.string.error_post_ad));
                progressDialog.hide();
            }

            @Override
            public void onStart() {

            }

            @Override
            public void onProgress(long byteWritten, long totalSize) {

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errorString, Throwable throwable) {
                Utilities.showDialog(activity, getResources().getString(R.string.error_post_ad));
                progressDialog.hide();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorObj) {
                try {
                    // A body with outcome "error" shows the server's user_message, or a fixed
                    // fallback text when none is given. Any other failure body only hides the
                    // progress.
                    if (errorObj != null && errorObj.has("outcome") && errorObj.getString("outcome").equals("error")) {
                        JSONObject dataObj = errorObj.getJSONObject("data");
                        String msg = (dataObj != null && dataObj.has("user_message")) ? dataObj.getString("user_message") : "Ошибка регистрации";
                        Utilities.showDialog(activity, msg);
                    }
                } catch (JSONException ex) {
                    Utilities.showDialog(activity, getResources().getString(R.string.error_post_ad));
                }
                progressDialog.hide();
            }
        });
    }

    /**
     * Fetches the saved ad, builds it through AdModel and returns it to the caller as "data" with
     * isEditSuccess set, then closes the screen. Any other outcome only hides the progress, and
     * network failures show a no-connection dialog.
     */
    private void getUpdatedAd() {
        progressDialog.show();
        RequestParams params = new RequestParams();
        params.put("no_counter", "1");
        ApiRestClient.getRaw("/public/ads/" + ad_id, params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                        String msg = getResources().getString(R.string.edit_ad_success_msg);
                        Utilities.showToastMsg(EditAdActivity.this, msg);
                        AdModel adModel = new AdModel(activity, app);
                        JSONObject adData = adModel.build(response.getJSONObject("data"));
                        Intent intent = new Intent();
                        intent.putExtra("data", adData.toString());
                        intent.putExtra("isEditSuccess", true);
                        setResult(RESULT_OK, intent);
                        progressDialog.dismiss();
                        finish();
                    }
                } catch (JSONException ex) {
                }
                progressDialog.hide();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                progressDialog.hide();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable e) {
                Utilities.showDialog(activity, getResources().getString(R.string.no_connection));
                progressDialog.hide();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                Utilities.showDialog(activity, getResources().getString(R.string.no_connection));
                progressDialog.hide();
            }
        });
    }


    /**
     * Sets visibility and group edges in a single pass in items order. Listed rows are hidden; the
     * others are shown with rowPosition 0, or 1 when they follow a header. Each header gives 2 to
     * the visible row before it, and the second-last entry always gets 2. Example: visible header,
     * B, C, header, E gives B=1, C=2, E=1.
     */
    private void hideFields(List<String> fields) {
        int first = 0;
        ItemObj prevItem = null;
        int o = 0;
        for (Map.Entry<String, ItemObj> entry : items.entrySet()) {
            ItemObj item = entry.getValue();
            if (fields.contains(entry.getKey())) {
                item.isHidden = true;
            } else {
                item.isHidden = false;
                item.rowPosition = 0;
                if (first != 0) {
                    item.rowPosition = 1;
                    first = 0;
                }
                // A separator closes the previous group and opens a new one
                if (item.type == 0) {
                    if (prevItem != null) {
                        prevItem.rowPosition = 2;
                    }
                    first = 1;
                }
                // o counts hidden entries too, so this matches the second-last entry in items,
                // which is the add-phone row when the buttons are last.
                if (o == items.size() - 2) {
                    item.rowPosition = 2;
                }

                prevItem = item;
            }
            o++;
        }
    }

    /**
     * Marks rows as required for validation. Every key passed in must already exist in items.
     */
    private void requireFields(List<String> fields) {
        for (String key : fields) {
            ItemObj itemObj = items.get(key);
            itemObj.isRequired = true;
        }
    }

    /**
     * Checks required visible rows in items order and stops at the first failure. It marks that
     * row as an error, refreshes it, shows its label in a toast and scrolls to it, using the
     * entry's index in items as its list position.
     */
    private boolean isValideToSubmit() {

        if (items.size() < 1) return false;

        int e = 0;
        ItemObj item;
        for (Map.Entry<String, ItemObj> entry : items.entrySet()) {
            item = entry.getValue();
            if (item.isRequired && !item.isHidden) {
                // A row fails when it has no selection, or when it is numeric and holds "0" or
                // "0.".
                if (item.selectedIndex < 0 ||
                        (item.inputType == 3 && (item.dataStr.equals("0.") || item.dataStr.equals("0")))) {
                    item.valStatus = "error";
                    postAdAdapter.notifyItemChanged(e);
                    Utilities.showToastMsg(activity, getResources().getString(R.string.field_not_filled) +  "\n" +  "\"" + item.hint + "\"");
                    mRecyclerView.scrollToPosition(e);
                    return false;
                } else {
                    // Check that floor does not exceed total floors
                    if (item.key.equals("floors")) {
                        try {
                            int floor = 0;
                            int floors = 0;
                            if (postParams.has("floor")) {
                                floor = postParams.getInt("floor");
                            }
                            if (postParams.has("floors")) {
                                floors = postParams.getInt("floors");
                            }
                            if (floor > floors) {
                                item.valStatus = "error";
                                postAdAdapter.notifyItemChanged(e);
                                Utilities.showToastMsg(activity, getResources().getString(R.string.check_entered_floors));
                                mRecyclerView.scrollToPosition(e);
                                return false;
                            } else {
                                item.valStatus = "normal";
                                postAdAdapter.notifyItemChanged(e);
                            }
                        } catch (JSONException ex) {
                        }
                    }
                    // Reset error state;
                    else if (Arrays.asList(Constants.INPUT_FIELD_TYPES).contains(item.type)) {
                        item.valStatus = "normal";
                        postAdAdapter.notifyItemChanged(e);
                    }
                }
            }
            e++;
        }
        return true;
    }


    /**
     * Asks for confirmation instead of leaving straight away, so unsaved edits are not lost by
     * accident.
     */
    @Override
    public void onBackPressed() {
        showExitConfirmDialog(activity, getResources().getString(R.string.are_you_sure_to_exit_ad));
    }

    /**
     * Reports this screen to analytics each time it comes to the front.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mFirebaseAnalytics.setCurrentScreen(this, getResources().getString(R.string.edit_ad), null);
    }

    /**
     * Required by the info listener. The profile image plays no part in editing an ad.
     */
    @Override
    public void onSelfProfileImageLoaded(Bitmap bmap) {

    }

    /**
     * Called once per delete request, after it succeeds or fails.
     */
    interface DeleteImageCallback {
        void doExecute();
    }
}
