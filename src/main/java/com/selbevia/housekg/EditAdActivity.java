/*
 * Loads an existing property ad, passed as JSON in the launching intent, into an ordered map of
 * form entries shown in a RecyclerView, and sends the edited values back as a PATCH request. init
 * fills two structures: the items map, which drives the adapter, and postParams, the request body.
 * Every later callback keeps the two in step: bottom sheet picks, results from the search, map and
 * add-phone screens, and text, checkbox and button rows. The form is built only after the user's
 * own info has arrived, the list has a width and every existing photo thumbnail has answered.
 * Saving patches the ad, then deletes removed photos, uploads new ones, fetches the updated ad and
 * returns it to the caller.
 */
package com.selbevia.housekg;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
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

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.view.LayoutInflaterCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.housekg.common.ApiRestClient;
import com.selbevia.housekg.common.BottomSheetCustomFragment;
import com.selbevia.housekg.common.Constants;
import com.selbevia.housekg.common.CustomProgressDialog;
import com.selbevia.housekg.common.SharedData;
import com.selbevia.housekg.common.Utilities;
import com.selbevia.housekg.models.AdModel;
import com.selbevia.housekg.models.ItemObj;
import com.selbevia.housekg.userprofile.UserAddPhoneEmailActivity;
import com.gun0912.tedpicker.Config;
import com.gun0912.tedpicker.ImagePickerActivity;
import com.koushikdutta.async.future.FutureCallback;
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
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the adapter's click handler, the bottom sheet's selection callback and the listener
 * for the user's self info. The app object calls back into onSelfInfoLoaded, the adapter into
 * onItemClick and the sheet into bottomSheetItemClicked, and all three work on the same items and
 * postParams.
 */
public class EditAdActivity extends RootActivity
        implements PostAdAdapter.OnItemClicked, BottomSheetCustomFragment.CallbackClass, SharedData.SelfInfoListener {

    private RecyclerView mRecyclerView;
    public Activity activity;
    /**
     * Holds the sheet opened most recently by onItemClick so that bottomSheetItemClicked can
     * dismiss it. A new sheet replaces it on every click on a type 2 row.
     */
    private BottomSheetCustomFragment bottomSheetCustomFragment;
    private PostAdAdapter postAdAdapter;
    /**
     * Form entries keyed by field name. Insertion order is the row order: isValideToSubmit passes
     * its loop index to notifyItemChanged and scrollToPosition, and
     * Utilities.getPositionFromHashMapByKey turns a key into a row the same way. Hidden entries
     * therefore keep their place in the map.
     */
    public LinkedHashMap<String, ItemObj> items;
    /**
     * Opens the photo picker while fewer than 30 thumbnails are shown, and otherwise shows a toast
     * with the limit. It is created in buildEditData and is public so that code holding this
     * activity can attach it.
     */
    public View.OnClickListener addPhotoClickListener;

    public ArrayList<Bitmap> photos;
    /**
     * Bitmaps picked in this session that are not yet on the server. addPhoto adds to it, a
     * thumbnail's delete button removes from it, and uploadPhotos sends what is left after a
     * successful save.
     */
    public ArrayList<Bitmap> photosToSubmit;
    /**
     * Parallel with photosInitialIds: index i of both lists describes the same server photo. Both
     * are filled as thumbnail requests answer, so their order is arrival order.
     */
    public ArrayList<Bitmap> photosInitialBitmaps;
    public ArrayList<String> photosInitialIds;
    /**
     * Server ids of existing photos the user removed. They are deleted only after the PATCH
     * succeeds, so backing out of the screen deletes nothing.
     */
    public ArrayList<Integer> photoIdsToDelete;
    /**
     * Counts finished delete callbacks in submitAd so that the step after deletion runs exactly
     * once.
     */
    private int photoDeletedCounter;
    /**
     * Counts answered thumbnail requests in init, failures included. When it reaches the number of
     * images, the adapter is built.
     */
    private int thumbsCallbackCount;
    /**
     * Number of thumbnails currently in the photo row, existing and new. addPhoto raises it, each
     * delete click lowers it, and the picker may take at most 30 minus this value.
     */
    public int numOfUploadedImages = 0;

    /**
     * Thumbnail width in pixels. The 100 only holds until onSelfInfoLoaded measures the list and
     * before init runs.
     */
    private int photoThumbWidth = 100;
    private CustomProgressDialog progressDialog;

    private int type_id;
    private int category_id;
    private FlowLayout photoFlowLayout;
    /**
     * Entries found under each parent's jsonkey array, keyed by their id string. onItemClick fills
     * it when a type 6 list opens, and the builder branch of onActivityResult looks the picked id
     * up here.
     */
    public LinkedHashMap<String, JSONObject> buildings;
    /**
     * The ad as received in the intent's data extra. init reads every field from it.
     */
    public JSONObject adObject;
    private String ad_id;
    /**
     * Request body for the PATCH. Each edit handler puts or removes the matching key, so it
     * mirrors the visible form, and submitAd sends it as it stands.
     */
    public JSONObject postParams;
    /**
     * Suffix for the next phone entry key: phone_0, phone_1 and so on.
     */
    private int phoneKey;
    /**
     * Phones currently ticked, posted as the phone array. submitAd refuses to save while it is
     * empty.
     */
    private List<String> phonesList;
    /**
     * Keys that hideFields hides for category 1. There is one such list for each category id from
     * 1 to 7, and the switch at the end of init picks one. Any key that is not listed is shown.
     */
    private List<String> apartmentFields = Arrays.asList(new String[] {"material", "room_location", "room_option", "parking_type", "land_square_about", "land_square", "land_location", "land_amenities", "land_options", "irrigation", "canalization", "water", "electricity", "options"});
    private List<String> roomFields = Arrays.asList(new String[] {"parking_type", "serie", "builder", "building_type", "material", "condition", "year", "living_square", "land_square_about", "land_square", "land_location", "land_amenities", "land_options", "irrigation", "canalization", "water", "electricity", "gas", "balcony", "door", "parking", "flooring", "ceiling_height", "safety", "flat_options", "options", "price_type"});
    private List<String> houseFields = Arrays.asList(new String[] {"builder", "room_location", "room_option", "parking_type", "serie", "building_type", "floor", "land_location", "land_amenities", "land_options", "flat_options", "irrigation", "balcony", "door", "parking"});
    private List<String> commercialFields = Arrays.asList(new String[] {"rooms", "room_location", "room_option", "parking_type", "serie", "building_type", "floor", "living_square", "kitchen_square", "land_location", "land_amenities", "land_options", "irrigation", "toilet", "canalization", "water", "electricity", "gas", "balcony", "door", "parking", "furniture", "flooring", "flat_options", "options"});
    private List<String> areaFields = Arrays.asList(new String[] {"about_object", "room_location", "room_option", "parking_type", "land_square_about", "rooms", "builder", "serie", "building_type", "material", "year", "floor", "floors", "heating", "square", "living_square", "kitchen_square", "condition", "phone_info", "internet", "irrigation", "canalization", "water", "electricity", "gas", "balcony", "door", "parking", "furniture", "flooring", "ceiling_height", "safety", "toilet", "flat_options", "options"});
    private List<String> dachaFields = Arrays.asList(new String[] {"builder", "room_location", "room_option", "parking_type", "serie", "building_type", "year", "floor", "floors", "living_square", "kitchen_square", "internet", "toilet", "land_amenities", "land_options", "land_location", "balcony", "door", "parking", "flooring", "ceiling_height", "safety", "flat_options"});
    private List<String> garajFields = Arrays.asList(new String[] {"rooms", "room_location", "room_option", "builder", "serie", "building_type", "material", "year", "floor", "floors", "square_about", "square", "living_square", "kitchen_square", "heating", "characteristics", "condition", "phone_info", "toilet", "internet", "land_square_about", "land_square", "land_location", "land_amenities", "land_options", "irrigation", "canalization", "water", "electricity", "gas", "balcony", "door", "parking", "furniture", "flooring", "ceiling_height", "safety", "flat_options", "options"});

    /**
     * Keys hidden when the ad's type id is 2. They are applied after the category list, so they
     * override it.
     */
    private List<String> hiddenRentFields = Arrays.asList(new String[] {"installment", "mortgage", "exchange"});
    /**
     * Keys that requireFields marks required for categories 3, 5 and 6. These come on top of the
     * entries that init already builds as required.
     */
    private List<String> commercialRequireFields = Arrays.asList(new String[] {"square", "district", "map", "price", "owner_type", "comment_allowed"});
    private List<String> areaRequireFields = Arrays.asList(new String[] {"land_square", "district", "map", "price", "owner_type", "comment_allowed"});
    private List<String> dachaRequireFields = Arrays.asList(new String[] {"rooms", "material", "square", "district", "map", "price", "owner_type", "comment_allowed"});

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The Iconics factory has to be set before super.onCreate because a LayoutInflater takes a
        // factory only before it has inflated any view.
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
        super.onCreate(savedInstanceState);
        setContentViewWithCloseButton(R.layout.content_edit_ad);
        this.setTitle(getResources().getString(R.string.edit_ad));

        // Registers this activity as the listener before asking for the data so that the answer
        // reaches onSelfInfoLoaded. Building the form waits for that answer.
        app.onSelfInfoLoaded = this;
        app.getSelfInfo();
    }

    /**
     * Runs once the user's own info is loaded. The list setup and init happen here rather than in
     * onCreate, so init, which reads app.getPhones, runs only after that data is in.
     */
    @Override
    public void onSelfInfoLoaded(JSONObject userInfoData){

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView = (RecyclerView) findViewById(R.id.recycle_view);
        mRecyclerView.setLayoutManager(mLayoutManager);
        // Posting defers the work until the RecyclerView has been laid out, so getWidth returns
        // its real width instead of 0.
        mRecyclerView.post(new Runnable() {
            @Override
            public void run() {
                int two_sides_margin = (int) getResources().getDimension(R.dimen.default_margin);
                int card_padding = (int) getResources().getDimension(R.dimen.padding_xs);
                int card_elevation = (int) getResources().getDimension(R.dimen.card_elevation);
                int photo_thumb_spacing = (int) getResources().getDimension(R.dimen.photo_thumb_spacing);

                // Three thumbnails fit per row: the list width minus both outer margins, card
                // paddings, elevations and two gaps, divided by three. With width 1080, margin 32,
                // padding 8, elevation 4 and spacing 8 this is (1080 - 64 - 16 - 8 - 16) / 3 =
                // 325. The division is already integer, so Math.floor changes nothing.
                photoThumbWidth = (int) Math.floor((mRecyclerView.getWidth() - two_sides_margin * 2 - card_padding * 2 - card_elevation * 2 - photo_thumb_spacing * 2) / 3);

                // init runs only after photoThumbWidth is known, because thumbnails added later
                // size themselves from it.
                init();
            }
        });
    }

    /**
     * Builds the form from the ad. A key that adObject lacks makes get or getString throw
     * JSONException. The catch at the end only logs it, so the screen stays without an adapter.
     */
    private void init(){
        try {
            Intent intent = getIntent();
            adObject = new JSONObject(intent.getStringExtra("data"));
            activity = this;
            photos = new ArrayList<>();
            photosToSubmit = new ArrayList<>();
            photosInitialBitmaps = new ArrayList<>();
            photosInitialIds = new ArrayList<>();
            photoIdsToDelete = new ArrayList<>();
            progressDialog = new CustomProgressDialog(this, R.style.CustomProgressDialogTheme);
            // These three are read with getString and getInt, so init stops here if the ad does
            // not carry them. Every request path below uses ad_id.
            ad_id = adObject.getString("ad_id");
            type_id = adObject.getInt("type_id");
            category_id = adObject.getInt("category_id");

            // postParams starts with the fixed identification fields. Each entry below adds its
            // own key only when the ad has a value for it.
            postParams = new JSONObject();
            postParams.put("source", 1);
            postParams.put("type", type_id);
            postParams.put("category", category_id);
            postParams.put("slug", adObject.getString("slug"));
            buildings = new LinkedHashMap<>();

            items = new LinkedHashMap<String, ItemObj>();

            // Entries of type 0 whose first argument is empty show a label only. hideFields treats
            // type 0 as a section header when it sets row positions.
            items.put("about_object", new ItemObj("", getResources().getString(R.string.about_object), 0, "about_object", true, false, -1));

            // Pattern used for most single-choice fields below. When the ad's id is not JSON null,
            // the reference list from app.getMapData becomes an array, and the id's index in it
            // becomes selectedIndex. The matching object's id goes into postParams and its name
            // becomes the title. Without a value, the title stays empty and selectedIndex stays
            // -1.
            String rental_term = "";
            int pos = -1;
            // get(...).equals(null) is true for JSONObject.NULL, so this tests for a JSON null. A
            // key that is missing altogether makes get throw.
            if(!adObject.get("rental_term_id").equals(null)) {
                LinkedHashMap<String, JSONObject> rentalTermData = app.getMapData("rental_term");
                JSONArray rentalTerms = new JSONArray(rentalTermData.values());
                pos = Utilities.getPositionIndex(rentalTerms, adObject.getString("rental_term_id"));
                JSONObject selectedRental = (JSONObject) rentalTerms.get(pos);
                postParams.put("rental_term", selectedRental.getString("id"));
                rental_term = selectedRental.getString("name");
            }
            // Rental term is built for every type. The type switch near the end hides it and drops
            // its parameter for type 1.
            ItemObj rentalItem = new ItemObj(getResources().getString(R.string.rental_term), rental_term, 2, "rental_term", true, true, pos, 1);
            items.put("rental_term", rentalItem);

            String rooms_str = "";
            pos = -1;
            if(!adObject.get("rooms_id").equals(null)) {
                LinkedHashMap<String, JSONObject> roomsData = app.getMapData("rooms");
                JSONArray rooms = new JSONArray(roomsData.values());
                pos = Utilities.getPositionIndex(rooms, adObject.getString("rooms_id"));
                JSONObject selectedRooms = (JSONObject) rooms.get(pos);
                postParams.put("rooms", selectedRooms.getString("id"));
                rooms_str = selectedRooms.getString("name");
            }
            items.put("rooms", new ItemObj(getResources().getString(R.string.rooms), rooms_str, 2, "rooms", true, true, pos, (type_id == 1 ? 1 : 0)));

            // room_location and parking_type are checked with has and isNull. Unlike most entries
            // around them, a missing key leaves the entry empty instead of stopping init.
            ItemObj roomLocationObj = new ItemObj(getResources().getString(R.string.room_location), "", 2, "room_location", true, true, -1);
            if(adObject.has("room_location") && !adObject.isNull("room_location")){
                LinkedHashMap<String, JSONObject> roomLocations = app.getMapData("room_location");
                JSONArray roomLocationData = new JSONArray(roomLocations.values());
                pos = Utilities.getPositionIndex(roomLocationData, adObject.getString("room_location"));
                JSONObject selectedLocation = (JSONObject) roomLocationData.get(pos);
                roomLocationObj.title = selectedLocation.getString("name");
                roomLocationObj.selectedIndex = pos;
                postParams.put("room_location", selectedLocation.getString("id"));
            }
            items.put("room_location", roomLocationObj);

            ItemObj parkingTypeObj = new ItemObj(getResources().getString(R.string.parking_type), "", 2, "parking_type", true, true, -1);
            if(adObject.has("parking_type") && !adObject.isNull("parking_type")){
                LinkedHashMap<String, JSONObject> parkingTypes = app.getMapData("parking_type");
                JSONArray parkingTypesData = new JSONArray(parkingTypes.values());
                pos = Utilities.getPositionIndex(parkingTypesData, adObject.getString("parking_type"));
                JSONObject selectedParkingType = (JSONObject) parkingTypesData.get(pos);
                parkingTypeObj.title = selectedParkingType.getString("name");
                parkingTypeObj.selectedIndex = pos;
                postParams.put("parking_type", selectedParkingType.getString("id"));
            }
            items.put("parking_type", parkingTypeObj);

            String builder = "";
            pos = -1;
            // The builder entry stores the building id. postParams gets building_id, the title
            // comes from app.parseProperty, and the index is searched in the two-level builder
            // list, whose nested buildings arrays hold that id.
            if(!adObject.isNull("building_id")) {
                postParams.put("building_id", adObject.getString("building_id"));
                builder = app.parseProperty("buildings", adObject.get("building_id"));
                JSONArray builders = new JSONArray(app.getMapData("builder").values());
                pos = Utilities.getIndexFromTwoLevelList(builders, "builder", "buildings", "buildings", adObject.getInt("building_id"));
            }

            // Type 6 opens the searchable list. With subkey and jsonkey both set to buildings,
            // onItemClick gathers every builder's buildings array into the buildings map before
            // opening it.
            ItemObj builderObj = new ItemObj(getResources().getString(R.string.living_complex), builder, 6, "builder", true, false, pos);
            builderObj.subkey = "buildings";
            builderObj.jsonkey = "buildings";
            items.put("builder", builderObj);

            String serie = "";
            pos = -1;
            if(!adObject.get("serie_id").equals(null)) {
                LinkedHashMap<String, JSONObject> seriesData = app.getMapData("serie");
                JSONArray series = new JSONArray(seriesData.values());
                pos = Utilities.getPositionIndex(series, adObject.getString("serie_id"));
                JSONObject selectedSerie = (JSONObject) series.get(pos);
                postParams.put("serie", selectedSerie.getString("id"));
                serie = selectedSerie.getString("name");
            }
            items.put("serie", new ItemObj(getResources().getString(R.string.serie), serie, 2, "serie", true, true, pos));

            String building_type = "";
            pos = -1;
            if(!adObject.get("building_type_id").equals(null)) {
                LinkedHashMap<String, JSONObject> buildingTypesData = app.getMapData("building_type");
                JSONArray buildingTypes = new JSONArray(buildingTypesData.values());
                pos = Utilities.getPositionIndex(buildingTypes, adObject.getString("building_type_id"));
                JSONObject selectedBuildingType = (JSONObject) buildingTypes.get(pos);
                postParams.put("building_type", selectedBuildingType.getString("id"));
                building_type = selectedBuildingType.getString("name");
            }
            items.put("building_type", new ItemObj(getResources().getString(R.string.building_type), building_type, 2, "building_type", true, true, pos));

            String material = "";
            pos = -1;
            if(!adObject.get("material_id").equals(null)) {
                LinkedHashMap<String, JSONObject> materialsData = app.getMapData("material");
                JSONArray materials = new JSONArray(materialsData.values());
                pos = Utilities.getPositionIndex(materials, adObject.getString("material_id"));
                JSONObject selectedMaterial = (JSONObject) materials.get(pos);
                postParams.put("material", selectedMaterial.getString("id"));
                material = selectedMaterial.getString("name");
            }
            ItemObj materialObj = new ItemObj(getResources().getString(R.string.building_type), material, 2, "material", true, true, pos);
            items.put("material", materialObj);

            String year = "";
            pos = -1;
            if(!adObject.get("year").equals(null)) {
                LinkedHashMap<String, JSONObject> yearsData = app.getMapData("year");
                JSONArray years = new JSONArray(yearsData.values());
                pos = Utilities.getPositionIndex(years, adObject.getString("year"));
                JSONObject selectedYear = (JSONObject) years.get(pos);
                postParams.put("year", selectedYear.getString("id"));
                year = selectedYear.getString("name");
            }
            items.put("year", new ItemObj(getResources().getString(R.string.construction_year), year, 2, "year", true, false, pos));

            String floor = "";
            pos = -1;
            if(!adObject.get("floor").equals(null)) {
                LinkedHashMap<String, JSONObject> floorsData = app.getMapData("floor");
                JSONArray floors = new JSONArray(floorsData.values());
                pos = Utilities.getPositionIndex(floors, adObject.getString("floor"));
                JSONObject selectedFloor = (JSONObject) floors.get(pos);
                postParams.put("floor", selectedFloor.getString("id"));
                floor = selectedFloor.getString("name");
            }
            items.put("floor", new ItemObj(getResources().getString(R.string.floor), floor, 2, "floor", true, true, pos));

            String floors = "";
            pos = -1;
            if(!adObject.get("floors").equals(null)) {
                LinkedHashMap<String, JSONObject> floorsAmountData = app.getMapData("floors");
                JSONArray floorsAmounts = new JSONArray(floorsAmountData.values());
                pos = Utilities.getPositionIndex(floorsAmounts, adObject.getString("floors"));
                JSONObject selectedFloors = (JSONObject) floorsAmounts.get(pos);
                floors = selectedFloors.getString("name");
                postParams.put("floors", selectedFloors.getString("id"));
            }
            items.put("floors", new ItemObj(getResources().getString(R.string.floors_in_house), floors, 2, "floors", true, true, pos));

            String condition = "";
            pos = -1;
            if(!adObject.get("condition_id").equals(null)) {
                LinkedHashMap<String, JSONObject> conditionsData = app.getMapData("condition");
                JSONArray conditions = new JSONArray(conditionsData.values());
                pos = Utilities.getPositionIndex(conditions, adObject.getString("condition_id"));
                JSONObject selectedCondition = (JSONObject) conditions.get(pos);
                postParams.put("condition", selectedCondition.getString("id"));
                condition = selectedCondition.getString("name");
            }
            items.put("condition", new ItemObj(getResources().getString(R.string.condition), condition, 2, "condition", true, true, pos));

            String heating = "";
            pos = -1;
            if(!adObject.get("heating_id").equals(null)) {
                LinkedHashMap<String, JSONObject> heatingData = app.getMapData("heating");
                JSONArray heatings = new JSONArray(heatingData.values());
                pos = Utilities.getPositionIndex(heatings, adObject.getString("heating_id"));
                JSONObject selectedHeating = (JSONObject) heatings.get(pos);
                postParams.put("heating", selectedHeating.getString("id"));
                heating = selectedHeating.getString("name");
            }
            items.put("heating", new ItemObj(getResources().getString(R.string.heating), heating, 2, "heating", true, false, pos));

            // Section header whose label is the string resource named square_ plus the category
            // id, for example square_3 for category 3.
            items.put("square_about", new ItemObj("", Utilities.getStringByIdName(this,"square_" + category_id), 0, "square_about", true, false, -1, 1));
            // Numeric inputs set inputType 3. For required entries, isValideToSubmit treats the
            // text 0 or 0. as empty.
            ItemObj squareObj = new ItemObj(getResources().getString(R.string.square_common) + ", " + getResources().getString(R.string.meter_m2), "", 1, "square", true, true, -1);
            squareObj.inputType = 3;
            if(!adObject.get("square_id").equals(null)) {
                squareObj.dataStr = adObject.getString("square_id");
                // A text entry counts as filled when selectedIndex is 0 or more, so a stored
                // square marks the required entry as filled before the user touches it.
                squareObj.selectedIndex = 0;
                postParams.put("square", adObject.getString("square_id"));
            }
            items.put("square", squareObj);

            ItemObj livingSquareObj = new ItemObj(getResources().getString(R.string.living_square) + ", " + getResources().getString(R.string.meter_m2), "", 1, "living_square", true, false, -1);
            livingSquareObj.inputType = 3;
            if(!adObject.get("living_square").equals(null)) {
                livingSquareObj.dataStr = adObject.getString("living_square");
                postParams.put("living_square", adObject.getString("living_square"));
            }
            items.put("living_square", livingSquareObj);

            ItemObj kitchenSquareObj = new ItemObj(getResources().getString(R.string.kitchen_square) + ", " + getResources().getString(R.string.meter_m2), "", 1, "kitchen_square", true, false, -1, 2);
            kitchenSquareObj.inputType = 3;
            if(!adObject.get("kitchen_square").equals(null)) {
                kitchenSquareObj.dataStr = adObject.getString("kitchen_square");
                postParams.put("kitchen_square", adObject.getString("kitchen_square"));
            }
            items.put("kitchen_square", kitchenSquareObj);

            items.put("land_square_about", new ItemObj("", getResources().getString(R.string.land_square), 0, "land_square_about", true, false, -1));
            ItemObj landSquareObj = new ItemObj(getResources().getString(R.string.land_square) + ", " + getResources().getString(R.string.land_sotka_short), "", 1, "land_square", true, true, -1);
            landSquareObj.inputType = 3;
            if(!adObject.get("land_square_id").equals(null)) {
                landSquareObj.dataStr = adObject.getString("land_square_id");
                postParams.put("land_square", adObject.getString("land_square_id"));
            }
            items.put("land_square", landSquareObj);

            items.put("photos", new ItemObj("", getResources().getString(R.string.photos), 0, "photos", true, false, -1));
            // The photo row. A click on it (type 4) stores its FlowLayout and opens the picker;
            // addPhoto draws into that layout.
            items.put("photo", new ItemObj(getResources().getString(R.string.photo), "photo", 4, "photo", true, false, -1));

            items.put("video", new ItemObj("", getResources().getString(R.string.video), 0, "video", true, false, -1));
            ItemObj videoUrlObj = new ItemObj(getResources().getString(R.string.link_youtube), "", 9, "video_url", true, false, -1, 3);
            // The video link is restored only when both the URL and its thumbnail are non-empty.
            // The thumbnail is kept in selectedData for display, and only the URL is posted.
            if(!adObject.isNull("video_url") && !adObject.isNull("video_thumbnail") && adObject.getString("video_url").length()>0 && adObject.getString("video_thumbnail").length()>0) {
                videoUrlObj.dataStr = adObject.getString("video_url");
                videoUrlObj.selectedData = adObject.getString("video_thumbnail");
                postParams.put("video_url", adObject.getString("video_url"));
            }
            items.put("video_url", videoUrlObj);

            items.put("location", new ItemObj("", getResources().getString(R.string.location), 0, "location", true, false, -1, 1));

            // Region and town are read without null checks, so an ad without them stops init. Both
            // are required entries with the clear icon turned off.
            LinkedHashMap<String, JSONObject> regionData = app.getMapData("region");
            JSONArray regions = new JSONArray(regionData.values());
            pos = Utilities.getPositionIndex(regions, adObject.getString("region_id"));

            JSONObject selectedRegion = (JSONObject) regions.get(pos);
            postParams.put("region", selectedRegion.getString("id"));

            ItemObj regionObj = new ItemObj(getResources().getString(R.string.region), selectedRegion.getString("name"), 2, "region", true, true, pos);
            // jsonkey and subkey link region to town. Picking a region in the bottom sheet fills
            // the town entry's list from the picked region's towns array.
            regionObj.jsonkey = "towns";
            regionObj.subkey = "town";
            regionObj.isShowClearIcon = false;
            items.put("region", regionObj);

            // Towns come from the chosen region, not from a global list. They are stored in
            // townObj.dataStr so that the town picker offers only that region's towns.
            JSONArray towns = selectedRegion.getJSONArray("towns");
            JSONObject town = Utilities.findObjByIdFromJSON(towns, adObject.getInt("town_id"));
            pos = Utilities.getPositionIndex(towns, town.getString("id"));

            ItemObj townObj = new ItemObj(getResources().getString(R.string.town), town.getString("name"), 2, "town", true, true, pos);
            townObj.dataStr = towns.toString();
            townObj.isShowClearIcon = false;
            townObj.subkey = "district";
            // Town links on to district the same way, through each town's districts array.
            townObj.jsonkey = "districts";
            items.put("town", townObj);
            postParams.put("town", town.getString("id"));

            // District has three cases. A district without a micro district posts district. A
            // micro district posts micro_district and shows its name. Neither hides the entry and
            // makes it optional. The index is searched in the two-level district list at the
            // matching level.
            String district = "";
            boolean isHidden = false;
            boolean isRequired = true;
            pos = -1;
            if(adObject.get("micro_district_id").equals(null) && !adObject.get("district_id").equals(null)){
                district = adObject.getString("district");
                postParams.put("district", adObject.getString("district_id"));
                JSONArray districts = new JSONArray(app.getMapData("district").values());
                pos = Utilities.getIndexFromTwoLevelList(districts, "district", "micro_districts", "district", adObject.getInt("district_id"));
            } else if(!adObject.get("micro_district_id").equals(null)){
                district = adObject.getString("micro_district");
                JSONArray districts = new JSONArray(app.getMapData("district").values());
                pos = Utilities.getIndexFromTwoLevelList(districts, "district", "micro_districts", "micro_districts", adObject.getInt("micro_district_id"));
                postParams.put("micro_district", adObject.getString("micro_district_id"));
            } else if(adObject.isNull("micro_district_id") && adObject.isNull("district_id")) {
                isHidden = true;
                isRequired = false;
            }

            ItemObj districtObj = new ItemObj(getResources().getString(R.string.district), district, 6, "district", true, isRequired, pos);
            districtObj.subkey = "micro_district";
            districtObj.jsonkey = "micro_districts";
            districtObj.isHidden = isHidden;
            districtObj.defaultTitle = getResources().getString(R.string.district_search);
            items.put("district", districtObj);

            ItemObj addrObj = new ItemObj(getResources().getString(R.string.address), "", 1, "address", true, false, -1);
            if(!adObject.get("address").equals(null)) {
                addrObj.dataStr = adObject.getString("address");
                postParams.put("address", adObject.getString("address"));
            }
            items.put("address", addrObj);

            ItemObj houseNumberObj = new ItemObj(getResources().getString(R.string.house_number), "", 1, "house_number", true, false, -1);
            if(!adObject.get("house_number").equals(null)) {
                houseNumberObj.dataStr = adObject.getString("house_number");
                postParams.put("house_number", adObject.getString("house_number"));
            }
            items.put("house_number", houseNumberObj);

            ItemObj crossingObj = new ItemObj(getResources().getString(R.string.crossing), "", 1, "crossing", true, false, -1);
            if(!adObject.get("crossing").equals(null)) {
                crossingObj.dataStr = adObject.getString("crossing");
                postParams.put("crossing", adObject.getString("crossing"));
            }
            items.put("crossing", crossingObj);

            // The map entry keeps two copies. dataStr is the default view: the ad's coordinates
            // plus the town's map and zoom when the town has them. selectedData is the chosen
            // point. Both start from the ad's saved coordinates.
            JSONObject mapDefaultJSONObject = new JSONObject();
            mapDefaultJSONObject.put("latitude", adObject.get("latitude"));
            mapDefaultJSONObject.put("longitude", adObject.get("longitude"));

            if(town.has("map")){
                mapDefaultJSONObject.put("map", town.getString("map"));
            }
            if(town.has("zoom")){
                mapDefaultJSONObject.put("zoom", town.getString("zoom"));
            }

            ItemObj coordObj;
            // selectedIndex 1 marks the required map as filled, so saving passes validation
            // without the user reopening the map.
            coordObj = new ItemObj(getResources().getString(R.string.place_coord_on_map), "", 10, "map", true, true, 1, 2);
            coordObj.dataStr = mapDefaultJSONObject.toString();
            JSONObject mapJSONObject = new JSONObject();
            mapJSONObject.put("latitude", adObject.get("latitude"));
            mapJSONObject.put("longitude", adObject.get("longitude"));
            if(town.has("map")){
                mapJSONObject.put("map", town.getString("map"));
            }
            if(town.has("zoom")){
                mapJSONObject.put("zoom", town.getString("zoom"));
            }
            coordObj.selectedData = mapJSONObject.toString();
            items.put("map", coordObj);

            items.put("characteristics", new ItemObj("", getResources().getString(R.string.characteristics), 0, "characteristics", true, false, -1, 1));

            pos = -1;
            String phone_info = "";
            if(!adObject.get("phone_info_id").equals(null)) {
                LinkedHashMap<String, JSONObject> phoneInfoData = app.getMapData("phone_info");
                JSONArray phoneInfoes = new JSONArray(phoneInfoData.values());
                pos = Utilities.getPositionIndex(phoneInfoes, adObject.getString("phone_info_id"));
                JSONObject selectedPhoneInfo = (JSONObject) phoneInfoes.get(pos);
                postParams.put("phone_info", selectedPhoneInfo.getString("id"));
                phone_info = selectedPhoneInfo.getString("name");
            }
            items.put("phone_info", new ItemObj(getResources().getString(R.string.phone), phone_info, 2, "phone_info", true, false, pos));

            pos = -1;
            String internet = "";
            if(!adObject.get("internet_id").equals(null)) {
                LinkedHashMap<String, JSONObject> internetData = app.getMapData("internet");
                JSONArray internetes = new JSONArray(internetData.values());
                pos = Utilities.getPositionIndex(internetes, adObject.getString("internet_id"));
                JSONObject selectedInternet = (JSONObject) internetes.get(pos);
                postParams.put("internet", selectedInternet.getString("id"));
                internet = selectedInternet.getString("name");
            }
            items.put("internet", new ItemObj(getResources().getString(R.string.internet), internet, 2, "internet", true, false, pos));

            pos = -1;
            String toilet = "";
            if(!adObject.get("toilet_id").equals(null)) {
                LinkedHashMap<String, JSONObject> toiletData = app.getMapData("toilet");
                JSONArray toilets = new JSONArray(toiletData.values());
                pos = Utilities.getPositionIndex(toilets, adObject.getString("toilet_id"));
                JSONObject selectedToilet = (JSONObject) toilets.get(pos);
                postParams.put("toilet", selectedToilet.getString("id"));
                toilet = selectedToilet.getString("name");
            }
            items.put("toilet", new ItemObj(getResources().getString(R.string.toilet), toilet, 2, "toilet", true, false, pos));

            pos = -1;
            String land_location = "";
            if(!adObject.get("land_location_id").equals(null)) {
                LinkedHashMap<String, JSONObject> landLocationData = app.getMapData("land_location");
                JSONArray landLocations = new JSONArray(landLocationData.values());
                pos = Utilities.getPositionIndex(landLocations, adObject.getString("land_location_id"));
                JSONObject selectedLandLocation = (JSONObject) landLocations.get(pos);
                postParams.put("land_location", selectedLandLocation.getString("id"));
                land_location = selectedLandLocation.getString("name");
            }
            ItemObj landLocationObj = new ItemObj(getResources().getString(R.string.land_location), land_location, 2, "land_location", true, false, pos);
            items.put("land_location", landLocationObj);

            // Multi-select pattern, repeated for land options, safety, flat options, options, room
            // option and document. The ad holds a JSON array of ids. Each matching reference entry
            // gets status true and is collected, and the names are joined into the title. For
            // names Fence and Well, titles.toString() gives [Fence, Well], and stripping the
            // brackets leaves Fence, Well. Titles follow the reference list order, not the ad's
            // order.
            ItemObj landAmenitiesObj = new ItemObj(getResources().getString(R.string.land_amenities), "", 2, "land_amenities", true, false, -1);
            if(!adObject.get("land_amenities").equals(null)) {
                JSONArray selected = new JSONArray(adObject.getString("land_amenities"));
                JSONArray initial = new JSONArray(app.getMapData("land_amenities").values());
                JSONArray selectedItems = new JSONArray();
                ArrayList<String> titles = new ArrayList<>();

                for(int i=0; i<initial.length(); i++){
                    JSONObject jsonObj = initial.getJSONObject(i);

                    for(int j=0; j<selected.length(); j++){
                        if(selected.getInt(j)==jsonObj.getInt("id")){
                            jsonObj.put("status", true);
                            selectedItems.put(jsonObj);
                            titles.add(jsonObj.getString("name"));
                        }
                    }
                }

                landAmenitiesObj.title = titles.toString().replace("[", "").replace("]", "");
                // selectedData and the parameter are set only when at least one id matched. The
                // posted value is the ad's original id array text.
                if(selectedItems.length() > 0){
                    landAmenitiesObj.selectedData = selectedItems.toString();
                    postParams.put("land_amenities", adObject.getString("land_amenities"));
                }
            }
            // inputType 2 marks a multi-select. bottomSheetItemClicked reads such entries' choices
            // from selectedData and posts them as an id array.
            landAmenitiesObj.inputType = 2;
            items.put("land_amenities", landAmenitiesObj);

            ItemObj landOptionsObj = new ItemObj(getResources().getString(R.string.land_options), "", 2, "land_options", true, false, -1);
            if(!adObject.get("land_options").equals(null)) {
                JSONArray selected = new JSONArray(adObject.getString("land_options"));
                JSONArray initial = new JSONArray(app.getMapData("land_options").values());
                JSONArray selectedItems = new JSONArray();
                ArrayList<String> titles = new ArrayList<>();

                for(int i=0; i<initial.length(); i++){
                    JSONObject jsonObj = initial.getJSONObject(i);

                    for(int j=0; j<selected.length(); j++){
                        if(selected.getInt(j)==jsonObj.getInt("id")){
                            jsonObj.put("status", true);
                            selectedItems.put(jsonObj);
                            titles.add(jsonObj.getString("name"));
                        }
                    }
                }

                landOptionsObj.title = titles.toString().replace("[", "").replace("]", "");
                if(selectedItems.length() > 0){
                    landOptionsObj.selectedData = selectedItems.toString();
                    postParams.put("land_options", adObject.getString("land_options"));
                }
            }
            landOptionsObj.inputType = 2;
            items.put("land_options", landOptionsObj);

            String irrigation = "";
            pos = -1;
            if(!adObject.get("irrigation_id").equals(null)) {
                LinkedHashMap<String, JSONObject> irrigationData = app.getMapData("irrigation");
                JSONArray irrigations = new JSONArray(irrigationData.values());
                pos = Utilities.getPositionIndex(irrigations, adObject.getString("irrigation_id"));
                JSONObject selectedIrrigation = (JSONObject) irrigations.get(pos);
                postParams.put("irrigation", selectedIrrigation.getString("id"));
                irrigation = selectedIrrigation.getString("name");
            }
            ItemObj irrigationObj = new ItemObj(getResources().getString(R.string.irrigation), irrigation, 2, "irrigation", true, false, pos);
            items.put("irrigation", irrigationObj);

            String canalization = "";
            pos = -1;
            if(!adObject.get("canalization_id").equals(null)) {
                LinkedHashMap<String, JSONObject> canalizationData = app.getMapData("canalization");
                JSONArray canalizations = new JSONArray(canalizationData.values());
                pos = Utilities.getPositionIndex(canalizations, adObject.getString("canalization_id"));
                JSONObject selectedCanalization = (JSONObject) canalizations.get(pos);
                postParams.put("canalization", selectedCanalization.getString("id"));
                canalization = selectedCanalization.getString("name");
            }
            ItemObj canalizationObj = new ItemObj(getResources().getString(R.string.canalization), canalization, 2, "canalization", true, false, pos);
            items.put("canalization", canalizationObj);

            String water = "";
            pos = -1;
            if(!adObject.get("water_id").equals(null)) {
                LinkedHashMap<String, JSONObject> waterData = app.getMapData("water");
                JSONArray waters = new JSONArray(waterData.values());
                pos = Utilities.getPositionIndex(waters, adObject.getString("water_id"));
                JSONObject selectedWater = (JSONObject) waters.get(pos);
                postParams.put("water", selectedWater.getString("id"));
                water = selectedWater.getString("name");
            }
            ItemObj waterObj = new ItemObj(getResources().getString(R.string.water), water, 2, "water", true, false, pos);
            items.put("water", waterObj);

            String electricity = "";
            pos = -1;
            if(!adObject.get("electricity_id").equals(null)) {
                LinkedHashMap<String, JSONObject> electricityData = app.getMapData("electricity");
                JSONArray electricities = new JSONArray(electricityData.values());
                pos = Utilities.getPositionIndex(electricities, adObject.getString("electricity_id"));
                JSONObject selectedElectricity = (JSONObject) electricities.get(pos);
                postParams.put("electricity", selectedElectricity.getString("id"));
                electricity = selectedElectricity.getString("name");
            }
            ItemObj electricityObj = new ItemObj(getResources().getString(R.string.electricity), electricity, 2, "electricity", true, false, pos);
            items.put("electricity", electricityObj);

            String gas = "";
            pos = -1;
            if(!adObject.get("gas_id").equals(null)) {
                LinkedHashMap<String, JSONObject> gasData = app.getMapData("gas");
                JSONArray gasArr = new JSONArray(gasData.values());
                pos = Utilities.getPositionIndex(gasArr, adObject.getString("gas_id"));
                JSONObject selectedGas = (JSONObject) gasArr.get(pos);
                postParams.put("gas", selectedGas.getString("id"));
                gas = selectedGas.getString("name");
            }
            ItemObj gasObj = new ItemObj(getResources().getString(R.string.gas), gas, 2, "gas", true, false, pos);
            items.put("gas", gasObj);

            String balcony = "";
            pos = -1;
            if(!adObject.get("balcony_id").equals(null)) {
                LinkedHashMap<String, JSONObject> balconyData = app.getMapData("balcony");
                JSONArray balconies = new JSONArray(balconyData.values());
                pos = Utilities.getPositionIndex(balconies, adObject.getString("balcony_id"));
                JSONObject selectedBalcony = (JSONObject) balconies.get(pos);
                postParams.put("balcony", selectedBalcony.getString("id"));
                balcony = selectedBalcony.getString("name");
            }
            items.put("balcony", new ItemObj(getResources().getString(R.string.balcony), balcony, 2, "balcony", true, false, pos));

            String door = "";
            pos = -1;
            if(!adObject.get("door_id").equals(null)) {
                LinkedHashMap<String, JSONObject> doorData = app.getMapData("door");
                JSONArray doors = new JSONArray(doorData.values());
                pos = Utilities.getPositionIndex(doors, adObject.getString("door_id"));
                JSONObject selectedDoor = (JSONObject) doors.get(pos);
                postParams.put("door", selectedDoor.getString("id"));
                door = selectedDoor.getString("name");
            }
            items.put("door", new ItemObj(getResources().getString(R.string.door), door, 2, "door", true, false, pos));

            String parking = "";
            pos = -1;
            if(!adObject.get("parking_id").equals(null)) {
                LinkedHashMap<String, JSONObject> parkingData = app.getMapData("parking");
                JSONArray parkings = new JSONArray(parkingData.values());
                pos = Utilities.getPositionIndex(parkings, adObject.getString("parking_id"));
                JSONObject selectedParking = (JSONObject) parkings.get(pos);
                postParams.put("parking", selectedParking.getString("id"));
                parking = selectedParking.getString("name");
            }
            items.put("parking", new ItemObj(getResources().getString(R.string.parking), parking, 2, "parking", true, false, pos));


            String furniture = "";
            pos = -1;
            if(!adObject.get("furniture_id").equals(null)) {
                LinkedHashMap<String, JSONObject> furnitureData = app.getMapData("furniture");
                JSONArray furnitures = new JSONArray(furnitureData.values());
                pos = Utilities.getPositionIndex(furnitures, adObject.getString("furniture_id"));
                JSONObject selectedFurniture = (JSONObject) furnitures.get(pos);
                postParams.put("furniture", selectedFurniture.getString("id"));
                furniture = selectedFurniture.getString("name");
            }
            items.put("furniture", new ItemObj(getResources().getString(R.string.furniture), furniture, 2, "furniture", true, false, pos));

            String flooring = "";
            pos = -1;
            if(!adObject.get("flooring_id").equals(null)) {
                LinkedHashMap<String, JSONObject> flooringData = app.getMapData("flooring");
                JSONArray floorings = new JSONArray(flooringData.values());
                pos = Utilities.getPositionIndex(floorings, adObject.getString("flooring_id"));
                JSONObject selectedFlooring = (JSONObject) floorings.get(pos);
                postParams.put("flooring", selectedFlooring.getString("id"));
                flooring = selectedFlooring.getString("name");
            }
            items.put("flooring", new ItemObj(getResources().getString(R.string.flooring), flooring, 2, "flooring", true, false, pos));

            ItemObj heightObj = new ItemObj(getResources().getString(R.string.ceiling_height) + ", " + getResources().getString(R.string.meter_m), adObject.getString("ceiling_height_id"), 1, "ceiling_height", true, false, -1);
            heightObj.inputType = 3;
            if(!adObject.get("ceiling_height_id").equals(null)) {
                heightObj.dataStr = adObject.getString("ceiling_height_id");
                postParams.put("ceiling_height", adObject.getString("ceiling_height_id"));
            }
            items.put("ceiling_height", heightObj);

            ItemObj safetyObj = new ItemObj(getResources().getString(R.string.safety), "", 2, "safety", true, false, -1);
            if(!adObject.get("safety").equals(null)) {
                JSONArray selected = new JSONArray(adObject.getString("safety"));
                JSONArray initial = new JSONArray(app.getMapData("safety").values());
                JSONArray selectedItems = new JSONArray();
                ArrayList<String> titles = new ArrayList<>();

                for(int i=0; i<initial.length(); i++){
                    JSONObject jsonObj = initial.getJSONObject(i);

                    for(int j=0; j<selected.length(); j++){
                        if(selected.getInt(j)==jsonObj.getInt("id")){
                            jsonObj.put("status", true);
                            selectedItems.put(jsonObj);
                            titles.add(jsonObj.getString("name"));
                        }
                    }
                }

                safetyObj.title = titles.toString().replace("[", "").replace("]", "");
                if(selectedItems.length() > 0){
                    safetyObj.selectedData = selectedItems.toString();
                    postParams.put("safety", adObject.getString("safety"));
                }
            }
            safetyObj.inputType = 2;
            items.put("safety", safetyObj);

            ItemObj flatOptionsObj = new ItemObj(getResources().getString(R.string.flat_options), "", 2, "flat_options", true, false, -1, 2);
            if(!adObject.get("flat_options").equals(null)) {
                JSONArray selected = new JSONArray(adObject.getString("flat_options"));
                JSONArray initial = new JSONArray(app.getMapData("flat_options").values());
                JSONArray selectedItems = new JSONArray();
                ArrayList<String> titles = new ArrayList<>();

                for(int i=0; i<initial.length(); i++){
                    JSONObject jsonObj = initial.getJSONObject(i);

                    for(int j=0; j<selected.length(); j++){
                        if(selected.getInt(j)==jsonObj.getInt("id")){
                            jsonObj.put("status", true);
                            selectedItems.put(jsonObj);
                            titles.add(jsonObj.getString("name"));
                        }
                    }
                }

                flatOptionsObj.title = titles.toString().replace("[", "").replace("]", "");
                if(selectedItems.length() > 0){
                    flatOptionsObj.selectedData = selectedItems.toString();
                    postParams.put("flat_options", adObject.getString("flat_options"));
                }
            }
            flatOptionsObj.inputType = 2;
            items.put("flat_options", flatOptionsObj);

            ItemObj optionsObj = new ItemObj(getResources().getString(R.string.flat_options), "", 2, "options", true, false, -1, 2);
            if(!adObject.get("options").equals(null)) {
                JSONArray selected = new JSONArray(adObject.getString("options"));
                JSONArray initial = new JSONArray(app.getMapData("options").values());
                JSONArray selectedItems = new JSONArray();
                ArrayList<String> titles = new ArrayList<>();

                for(int i=0; i<initial.length(); i++){
                    JSONObject jsonObj = initial.getJSONObject(i);

                    for(int j=0; j<selected.length(); j++){
                        if(selected.getInt(j)==jsonObj.getInt("id")){
                            jsonObj.put("status", true);
                            selectedItems.put(jsonObj);
                            titles.add(jsonObj.getString("name"));
                        }
                    }
                }

                optionsObj.title = titles.toString().replace("[", "").replace("]", "");
                if(selectedItems.length() > 0){
                    optionsObj.selectedData = selectedItems.toString();
                    postParams.put("options", adObject.getString("options"));
                }
            }
            optionsObj.inputType = 2;
            items.put("options", optionsObj);

            ItemObj roomOptionObj = new ItemObj(getResources().getString(R.string.flat_options), "", 2, "room_option", true, false, -1, 2);
            if(!adObject.get("room_option").equals(null)) {
                JSONArray selected = new JSONArray(adObject.getString("room_option"));
                JSONArray initial = new JSONArray(app.getMapData("room_option").values());
                JSONArray selectedItems = new JSONArray();
                ArrayList<String> titles = new ArrayList<>();

                for(int i=0; i<initial.length(); i++){
                    JSONObject jsonObj = initial.getJSONObject(i);

                    for(int j=0; j<selected.length(); j++){
                        if(selected.getInt(j)==jsonObj.getInt("id")){
                            jsonObj.put("status", true);
                            selectedItems.put(jsonObj);
                            titles.add(jsonObj.getString("name"));
                        }
                    }
                }

                roomOptionObj.title = titles.toString().replace("[", "").replace("]", "");
                if(selectedItems.length() > 0){
                    roomOptionObj.selectedData = selectedItems.toString();
                    postParams.put("room_option", adObject.getString("room_option"));
                }
            }
            roomOptionObj.inputType = 2;
            items.put("room_option", roomOptionObj);

            ItemObj documentObj = new ItemObj(getResources().getString(R.string.document), "", 2, "document", true, false, -1, 2);
            if(!adObject.get("document").equals(null)) {
                JSONArray selected = new JSONArray(adObject.getString("document"));
                JSONArray initial = new JSONArray(app.getMapData("document").values());
                JSONArray selectedItems = new JSONArray();
                ArrayList<String> titles = new ArrayList<>();

                for(int i=0; i<initial.length(); i++){
                    JSONObject jsonObj = initial.getJSONObject(i);

                    for(int j=0; j<selected.length(); j++){
                        if(selected.getInt(j)==jsonObj.getInt("id")){
                            jsonObj.put("status", true);
                            selectedItems.put(jsonObj);
                            titles.add(jsonObj.getString("name"));
                        }
                    }
                }

                documentObj.title = titles.toString().replace("[", "").replace("]", "");
                if(selectedItems.length() > 0){
                    documentObj.selectedData = selectedItems.toString();
                    postParams.put("document", adObject.getString("document"));
                }
            }
            documentObj.inputType = 2;
            items.put("document", documentObj);

            items.put("ad_description", new ItemObj("", getResources().getString(R.string.ad_description), 0, "ad_description", true, false, -1));

            // Type 3 is the description. onItemClick copies its text into postParams without
            // touching selectedIndex, since the entry is not required.
            ItemObj descriptionObj = new ItemObj(getResources().getString(R.string.ad_description), "", 3, "description", true, false, -1);
            if(!adObject.get("description").equals(null)) {
                descriptionObj.dataStr = adObject.getString("description");
                postParams.put("description", adObject.getString("description"));
            }
            items.put("description", descriptionObj);

            items.put("price_deal_condition", new ItemObj("", getResources().getString(R.string.price_deal_condition), 0, "price_deal_condition", true, false, -1));

            // Currency must be present. Its name is found by id, its index by the id string, and
            // currency_id is posted as read.
            LinkedHashMap<String, JSONObject> currencyData = app.getMapData("currency");
            JSONArray currencyJSONArray = new JSONArray(currencyData.values());
            JSONObject currency = Utilities.findObjByIdFromJSON(currencyJSONArray, adObject.getInt("currency_id"));
            pos = Utilities.getPositionIndex(currencyJSONArray, adObject.getString("currency_id"));
            ItemObj currencyObj = new ItemObj(getResources().getString(R.string.currency), currency.getString("name"), 2, "currency", true, true, pos);
            currencyObj.rowPosition = 1;
            items.put("currency", currencyObj);
            postParams.put("currency", adObject.getString("currency_id"));

            // Whitespace is stripped, so a formatted price such as 1 500 000 is stored and posted
            // as 1500000. selectedIndex 0 marks the required price as filled.
            String priceValue = adObject.getString("price_id").replaceAll("\\s","");
            ItemObj priceObj = new ItemObj(getResources().getString(R.string.price), priceValue, 14, "price", true, true, 0);
            priceObj.dataStr = priceValue;
            postParams.put("price", priceValue);
            items.put("price", priceObj);

            // price_type is read with getInt, so it must be present. Its clear icon is off, so it
            // cannot be emptied. submitAd multiplies the price by the square when this id is 1.
            LinkedHashMap<String, JSONObject> priceTypeData = app.getMapData("price_type");
            JSONArray priceTypeJSONArray = new JSONArray(priceTypeData.values());
            JSONObject priceType = Utilities.findObjByIdFromJSON(priceTypeJSONArray, adObject.getInt("price_type"));
            pos = Utilities.getPositionIndex(priceTypeJSONArray, adObject.getString("price_type"));
            ItemObj priceTypeObj = new ItemObj(getResources().getString(R.string.price_is_shown), priceType.getString("name"), 2, "price_type", true, true, pos);
            priceTypeObj.rowPosition = 1;
            priceTypeObj.isShowClearIcon = false;
            items.put("price_type", priceTypeObj);
            postParams.put("price_type", priceType.getString("id"));

            // Checkbox entries (type 7) keep a JSON object with status and value in dataStr. A
            // stored 1 starts the box ticked and posts 1. Any other value leaves it unticked and
            // unposted.
            ItemObj installmentObj = new ItemObj("", getResources().getString(R.string.installment), 7, "installment", true, false, -1);
            if(!adObject.get("installment").equals(null) && adObject.getInt("installment") == 1) {
                try {
                    JSONObject installmentData = new JSONObject();
                    installmentData.put("status", true);
                    installmentData.put("value", getResources().getString(R.string.installment));
                    installmentObj.dataStr = installmentData.toString();
                } catch (JSONException e) {}
                postParams.put("installment", adObject.getInt("installment"));
            }
            items.put("installment", installmentObj);

            ItemObj mortgageObj = new ItemObj("", getResources().getString(R.string.has_mortgage), 7, "mortgage", true, false, -1);
            if(!adObject.get("mortgage").equals(null) && adObject.getInt("mortgage") == 1){
                try {
                    JSONObject mortgageData = new JSONObject();
                    mortgageData.put("status", true);
                    mortgageData.put("value", getResources().getString(R.string.has_mortgage));
                    mortgageObj.dataStr = mortgageData.toString();
                } catch (JSONException e) {}
                postParams.put("mortgage", adObject.getInt("mortgage"));
            }
            items.put("mortgage", mortgageObj);

            String exchange = "";
            pos = -1;
            if(!adObject.get("exchange_id").equals(null)) {
                LinkedHashMap<String, JSONObject> exchangeData = app.getMapData("exchange");
                JSONArray exchanges = new JSONArray(exchangeData.values());
                pos = Utilities.getPositionIndex(exchanges, adObject.getString("exchange_id"));
                JSONObject selectedExchange = (JSONObject) exchanges.get(pos);
                postParams.put("exchange", selectedExchange.getString("id"));
                exchange = selectedExchange.getString("name");
            }
            ItemObj exchangeObj = new ItemObj(getResources().getString(R.string.has_exchange), exchange, 2, "exchange", true, false, pos);
            items.put("exchange", exchangeObj);

            String owner_type = "";
            pos = -1;
            if(!adObject.get("owner_type_id").equals(null)) {
                LinkedHashMap<String, JSONObject> ownerTypeData = app.getMapData("owner_type");
                JSONArray ownerTypes = new JSONArray(ownerTypeData.values());
                pos = Utilities.getPositionIndex(ownerTypes, adObject.getString("owner_type_id"));
                JSONObject selectedOwnerType = (JSONObject) ownerTypes.get(pos);
                postParams.put("owner_type", selectedOwnerType.getString("id"));
                owner_type = selectedOwnerType.getString("name");
            }
            items.put("owner_type", new ItemObj(getResources().getString(R.string.account_type), owner_type, 2, "owner_type", true, true, pos));

            // The owner_type variable is reused for the comment permission's name. The value is
            // looked up in the comment_allowed list, and that entry is required.
            owner_type = "";
            pos = -1;
            if(!adObject.isNull("comment_allowed")) {
                LinkedHashMap<String, JSONObject> ownerTypeData = app.getMapData("comment_allowed");
                JSONArray userTypes = new JSONArray(ownerTypeData.values());
                pos = Utilities.getPositionIndex(userTypes, adObject.getString("comment_allowed"));
                JSONObject userType = (JSONObject) userTypes.get(pos);
                postParams.put("comment_allowed", userType.getString("id"));
                owner_type = userType.getString("name");
            }
            items.put("comment_allowed", new ItemObj(getResources().getString(R.string.who_can_comment), owner_type, 2, "comment_allowed", true, true, pos, 2));

            items.put("phone_header", new ItemObj("", getResources().getString(R.string.phone), 0, "phone_header", true, false, -1));

            // Only the user's own phones are offered. Each ad phone gets a leading plus if it
            // lacks one, so 12345 becomes +12345, and it is ticked only if that form is among the
            // user's phones. Ad phones the user no longer has drop out of the posted list.
            List<String> usersPhones = app.getPhones();

            JSONArray adPhones = (JSONArray) adObject.get("phones");
            List<String> checkedPhones = new ArrayList<>();
            for(int p=0; p<adPhones.length(); p++){
                String phone = adPhones.getString(p).substring(0, 1).equals("+") ? adPhones.getString(p) : "+"+adPhones.getString(p);
                if(usersPhones.indexOf(phone)!= -1) checkedPhones.add(phone);
            }

            phonesList = checkedPhones;
            phoneKey = 0;
            // One checkbox entry per user phone, keyed phone_0, phone_1 and so on; phoneKey
            // advances after each call.
            for(int p=0; p<usersPhones.size(); p++){
                boolean checked = phonesList.indexOf(usersPhones.get(p)) != -1;
                addPhone(usersPhones.get(p), checked);
                phoneKey++;
            }

            // The add-phone and save rows are appended after the phones so they stay last.
            // hideFields later counts on the save row being last.
            addPhoneButton();
            postParams.put("phone", new JSONArray(phonesList));

            // The category switch must run before the type switch. hideFields sets isHidden on
            // every entry, false for every key it does not list, so running it later would undo
            // the rental and price-option hiding done by the type switch.
            switch (category_id)
            {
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
                    // For category 7, the builder row depends on the parking type: only parking
                    // type 1 shows it, and both entries' row positions are adjusted to match.
                    // bottomSheetItemClicked applies the same rule when the user changes the
                    // parking type.
                    if(adObject.has("parking_type") && !adObject.isNull("parking_type")){
                        ItemObj parkingTypeItemObj = items.get("parking_type");
                        ItemObj builderItemObj = items.get("builder");
                        if(adObject.getInt("parking_type") == 1) {
                            builderItemObj.isHidden = false;
                            parkingTypeItemObj.rowPosition = 1;
                        } else {
                            builderItemObj.isHidden = true;
                            parkingTypeItemObj.rowPosition = 3;
                        }

                        builderItemObj.rowPosition = 2;
                    }
                    break;
            }

            // Type 1 hides the rental term and removes it from the request. Type 2 shows it and
            // hides installment, mortgage and exchange. Other type ids change nothing here.
            switch (type_id) {
                case 1:
                    rentalItem.isHidden = true;
                    postParams.remove("rental_term");
                    break;
                case 2:
                    rentalItem.isHidden = false;
                    for(String key : hiddenRentFields) {
                        items.get(key).isHidden = true;
                    }
                    break;
            }

            // When the town has no districts and the ad has neither a district nor a micro
            // district, the district row stays hidden. town.getString("districts") throws if the
            // town lacks that key.
            if((new JSONArray(town.getString(townObj.jsonkey)).length() < 1) && adObject.get("micro_district_id").equals(null) && adObject.get("district_id").equals(null)){
                ItemObj districtItemObj = items.get("district");
                districtItemObj.isHidden = true;
            }

            // Each thumbnail is fetched asynchronously. The adapter is built only once every
            // thumbnail request has answered, whether it loaded or failed.
            JSONArray images = new JSONArray(adObject.getString("images"));
            if(images.length()>0){
                progressDialog.show();
                thumbsCallbackCount = 0;
                for(int i=0; i<images.length();i++){
                    JSONObject imgJSONObj = (JSONObject) images.get(i);
                    String thumb = imgJSONObj.getString("thumb");
                    String photoId = imgJSONObj.getString("id");
                    // Each thumbnail URL is loaded into a Bitmap asynchronously. photoId is
                    // captured so that each result can be paired with its server id when it
                    // arrives.
                    Ion.with(this)
                            .load(thumb)
                            .withBitmap()
                            .asBitmap()
                            .setCallback(new FutureCallback<Bitmap>() {
                                @Override
                                public void onCompleted(Exception e, Bitmap thumbBitmap) {
                                    // Only thumbnails that loaded are kept, so ids and bitmaps are
                                    // always added in pairs. A failed one is logged and still
                                    // counted, so one broken image does not block the form.
                                    if(e == null && thumbBitmap != null) {
                                        photosInitialIds.add(photoId);
                                        photosInitialBitmaps.add(thumbBitmap);
                                    } else if(e != null) {
                                        e.printStackTrace();
                                    }
                                    thumbsCallbackCount++;

                                    // Callbacks may arrive in any order. The one that brings the
                                    // count to the number of images builds the adapter and hides
                                    // the progress dialog.
                                    if(thumbsCallbackCount == images.length()) {
                                        buildEditData();
                                        progressDialog.hide();
                                    }
                                }
                            });
                }
            } else {
                // With no images, the adapter is built at once and the progress dialog is never
                // shown.
                buildEditData();
            }
        } catch(JSONException ex) {
            Log.d("MyActivity", "EditAdActivity onCreate() JSONException ex = " + ex.toString());
        }
    }

    /**
     * Creates the adapter over the items map itself and hooks up click handling. It must run only
     * once items is complete, because later changes reach the screen only through notify calls.
     */
    private void buildEditData() {
        postAdAdapter = new PostAdAdapter(this, items);
        mRecyclerView.setNestedScrollingEnabled(false);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setItemViewCacheSize(20);
        mRecyclerView.setDrawingCacheEnabled(true);
        mRecyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        postAdAdapter.setOnClick(this);
        addPhotoClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The limit of 30 counts every thumbnail on screen, old and new.
                if(numOfUploadedImages < 30) {
                    startMediaPicker();
                } else {
                    String showMsg = getResources().getString(R.string.photo_cannot_more_than, 30);
                    Utilities.showToastMsg(activity, showMsg);
                }
            }
        };
        mRecyclerView.setAdapter(postAdAdapter);
    }

    /**
     * Puts the region with id 1 and its town with id 2 back into items and postParams, and returns
     * that town, or null if a lookup throws. resetBuildingObj calls it when a building choice is
     * cleared.
     */
    private JSONObject setDefaultRegionTown(){
        try {
            LinkedHashMap<String, JSONObject> regionData = app.getMapData("region");
            JSONArray regions = new JSONArray(regionData.values());
            JSONObject region = Utilities.findObjByIdFromMap(regionData, 1);
            int pos = Utilities.getPositionIndex(regions, region.getString("id"));
            // The new region entry is built with index -1 and then given the found position.
            // Putting it under an existing key keeps its place in the LinkedHashMap, so its row
            // does not move.
            ItemObj regionObj = new ItemObj(getResources().getString(R.string.region), region.getString("name"), 2, "region", true, true, -1);
            regionObj.selectedIndex = pos;
            regionObj.jsonkey = "towns";
            regionObj.subkey = "town";
            regionObj.isShowClearIcon = false;
            items.put("region", regionObj);
            postParams.put("region", region.getString("id"));

            JSONArray towns = region.getJSONArray("towns");
            JSONObject town = Utilities.findObjByIdFromJSON(towns, 2);
            pos = Utilities.getPositionIndex(towns, town.getString("id"));

            ItemObj townObj = new ItemObj(getResources().getString(R.string.town), town.getString("name"), 2, "town", true, true, -1);
            townObj.selectedIndex = pos;
            townObj.dataStr = towns.toString();
            townObj.isShowClearIcon = false;
            townObj.subkey = "district";
            townObj.jsonkey = "districts";
            items.put("town", townObj);
            postParams.put("town", town.getString("id"));

            return town;
        } catch (JSONException e){
            return null;
        }
    }

    /**
     * Replaces the map entry with one centred on the town's coordinates and with no chosen point,
     * so the required map check fails until the user places one. The town must not be null: only
     * JSONException is caught here.
     */
    private void setDefaultMap(JSONObject town) {
        try {
            JSONObject mapDefaultJSONObject = new JSONObject();
            mapDefaultJSONObject.put("latitude", town.get("latitude"));
            mapDefaultJSONObject.put("longitude", town.get("longitude"));

            if(town.has("map")){
                mapDefaultJSONObject.put("map", town.getString("map"));
            }
            if(town.has("zoom")){
                mapDefaultJSONObject.put("zoom", town.getString("zoom"));
            }

            // Putting the new entry under map keeps its place in items, since a LinkedHashMap
            // keeps the original position of an existing key.
            ItemObj coordObj = new ItemObj(getResources().getString(R.string.place_coord_on_map), "", 10, "map", true, true, -1, 2);
            coordObj.dataStr = mapDefaultJSONObject.toString();
            items.put("map", coordObj);
        } catch (JSONException e) {}
    }

    /**
     * Adds one checkbox row for a phone under phone_ plus the current phoneKey. dataStr holds the
     * status and the number as JSON, the shape that onItemClick reads back on a toggle.
     */
    private void addPhone(String phone, boolean status){
        try {
            ItemObj phoneObj;
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("status", status);
            jsonObj.put("value", phone);

            String k = "phone_" + phoneKey;
            phoneObj = new ItemObj("", phone, 7, k, true, false, -1, (phoneKey == 0 ? 1 : 0));
            phoneObj.dataStr = jsonObj.toString();
            items.put(k, phoneObj);

        } catch(JSONException ex) {}
    }

    /**
     * Appends the add-phone and save rows. Because items keeps insertion order, calling this after
     * removing the two moves both back to the end.
     */
    private void addPhoneButton() {
        items.put("addphone", new ItemObj(getResources().getString(R.string.add_phone), "", 16, "addphone", true, false, -1, 2));
        items.put("postad", new ItemObj("", getResources().getString(R.string.save), 8, "postad", true, false, -1));
    }

    /**
     * Clears the entry named by subkey, removes its parameter and recurses along that entry's own
     * subkey. Starting from region, this clears town and then district, and it stops at district
     * because items has no micro_district entry.
     */
    private void resetDependencyItems(ItemObj itemObj) {
        if (itemObj.subkey != null && !itemObj.subkey.isEmpty() && items.containsKey(itemObj.subkey)) {
            ItemObj item = items.get(itemObj.subkey);
            item.selectedIndex = -1;
            item.title = "";
            item.dataStr = null;
            item.adapterPosition = null;
            item.valStatus = "normal";
            item.obj = null;
            item.selectedData = null;
            postParams.remove(item.key);
            resetDependencyItems(item);
        }
    }

    /**
     * Adapter callback for every row. Branches that edit a value look the stored entry up by key,
     * copy the new value into it and mirror it into postParams.
     */
    @Override
    public void onItemClick(int mPosition, ItemObj itemObj){

        // Position -1 is the clear request: the entry is emptied, its error mark reset, its
        // parameter removed, and the whole list redrawn.
        if(mPosition==-1){
            itemObj.selectedIndex = -1;
            itemObj.title = "";
            itemObj.dataStr = null;
            itemObj.adapterPosition = null;
            itemObj.valStatus = "normal";
            itemObj.obj = null;
            itemObj.selectedData = null;
            postParams.remove(itemObj.key);
            postAdAdapter.notifyDataSetChanged();
            return;
        }

        try {

            // Dispatch on the entry type: text inputs 1, 14 and 3 and the video link 9 copy their
            // text, 7 toggles a checkbox, 2 and 6 open pickers, 10 opens the map, 16 the add-phone
            // screen, 4 the photo picker, and 8 saves.
            if(itemObj.type == 1){

                ItemObj inputItemObj = items.get(itemObj.key);
                inputItemObj.dataStr = itemObj.dataStr;
                // Text counts as filled only when non-empty, so clearing the text makes a required
                // field fail validation again.
                inputItemObj.selectedIndex = (inputItemObj.dataStr != null && !inputItemObj.dataStr.isEmpty() ? 0 : -1);

                postParams.put(itemObj.key, itemObj.dataStr);

            } else if(itemObj.type == 14) {
                ItemObj inputItemObj = items.get(itemObj.key);
                inputItemObj.dataStr = itemObj.dataStr;
                // The price always counts as filled, even when its text is empty.
                inputItemObj.selectedIndex = 0;

                postParams.put(itemObj.key, itemObj.dataStr);

            } else if(itemObj.type == 3){
                ItemObj inputItemObj = items.get(itemObj.key);
                inputItemObj.dataStr = itemObj.dataStr;

                postParams.put(itemObj.key, itemObj.dataStr);

            } else if(itemObj.type == 10){

                // Request code 1 is shared by the map, search and add-phone screens.
                // onActivityResult tells them apart by the extras in the returned intent.
                Intent intent = new Intent(this, MapSelectActivity.class);

                intent.putExtra("itemObj", itemObj);
                startActivityForResult(intent, 1);

            } else if(itemObj.type == 2){
                JSONArray data;
                // A list stored in dataStr, such as the current region's towns, takes precedence
                // over the global reference list for the key.
                if(itemObj.dataStr == null) {
                    LinkedHashMap<String, JSONObject> mapData = app.getMapData(itemObj.key);
                    data = new JSONArray(mapData.values());
                } else {
                    data = new JSONArray(itemObj.dataStr);
                }

                // The clicked row is saved so that bottomSheetItemClicked can refresh it and the
                // dependent rows just after it.
                itemObj.adapterPosition = mPosition;

                bottomSheetCustomFragment = new BottomSheetCustomFragment(itemObj, data, this);
                bottomSheetCustomFragment.setCallback(this);
                bottomSheetCustomFragment.show(getSupportFragmentManager(), bottomSheetCustomFragment.getTag());

            } else if(itemObj.type == 6){

                JSONArray data;
                if(itemObj.dataStr == null) {
                    LinkedHashMap<String, JSONObject> mapData = app.getMapData(itemObj.key);
                    data = new JSONArray(mapData.values());
                } else {
                    data = new JSONArray(itemObj.dataStr);
                }

                // Collect nested entries (e.g. buildings of each builder) by id
                for(int i=0; i<data.length();i++){
                    JSONObject builder = (JSONObject) data.get(i);

                    if(builder.has(itemObj.jsonkey) && builder.getJSONArray(itemObj.jsonkey).length()>0){
                        JSONArray objArrays = builder.getJSONArray(itemObj.jsonkey);

                        for(int j=0; j<objArrays.length(); j++){
                            JSONObject building = (JSONObject) objArrays.get(j);
                            buildings.put(building.getString("id"), building);
                        }
                    }
                }

                // The search screen receives the entry, its row and its hint as the title. It
                // answers with an ItemObj in the data extra, handled in onActivityResult.
                Intent intent = new Intent(this, ListSearchTableView.class);

                intent.putExtra("itemObj", itemObj);
                intent.putExtra("position", mPosition);
                intent.putExtra("title", itemObj.hint);
                startActivityForResult(intent, 1);

            } else if(itemObj.type == 7){

                // Phone rows keep phonesList in step: ticking adds the phone once, unticking
                // removes it, and the whole list is posted as the phone array. Other checkboxes
                // post 1 or 0 under their own key.
                if(itemObj.key.contains("phone")){
                    JSONObject phoneData = new JSONObject(itemObj.dataStr);
                    String phone = phoneData.getString("value");
                    boolean status = phoneData.getBoolean("status");

                    if(status) {
                        if(phonesList.contains(phone)==false) phonesList.add(phone);
                    } else {
                        phonesList.remove(phone);
                    }

                    ItemObj inputItemObj = items.get(itemObj.key);
                    // After a toggle, the stored entry's dataStr holds the plain text true or
                    // false instead of the JSON object it started with.
                    if(inputItemObj != null) inputItemObj.dataStr = String.valueOf(status ? "true" : "false");

                    JSONArray arr = new JSONArray(phonesList);
                    postParams.put("phone", arr);
                } else {
                    JSONObject checkForChecked = new JSONObject(itemObj.dataStr);
                    boolean status = checkForChecked.getBoolean("status");
                    ItemObj inputItemObj = items.get(itemObj.key);
                    if(inputItemObj != null) inputItemObj.dataStr = String.valueOf(status ? "true" : "false");

                    postParams.put(itemObj.key, (status ? "1" : "0"));
                }
            } else if(itemObj.type == 16){

                Intent intent = new Intent(this, UserAddPhoneEmailActivity.class);
                intent.putExtra("type", "phone");
                startActivityForResult(intent, 1);

            } else if(itemObj.type == 8){

                submitAd();

            } else if(itemObj.type == 4) {
                // The clicked photo row's FlowLayout is stored in photoFlowLayout, where addPhoto
                // later places thumbnails.
                if(numOfUploadedImages < 30) {
                    photoFlowLayout = (FlowLayout) itemObj.obj;
                    startMediaPicker();
                } else {
                    String showMsg = getResources().getString(R.string.photo_cannot_more_than, 30);
                    Utilities.showToastMsg(activity, showMsg);
                }
            } else if(itemObj.type == 9){

                // An empty link is posted as an empty string rather than removed, so clearing the
                // video reaches the server.
                if(itemObj.dataStr!=null && !itemObj.dataStr.isEmpty()){
                    postParams.put(itemObj.key, itemObj.dataStr);
                } else {
                    postParams.put(itemObj.key, "");
                }

                ItemObj inputItemObj = items.get(itemObj.key);
                inputItemObj.dataStr = itemObj.dataStr;
                inputItemObj.selectedData = itemObj.selectedData;
            }

        } catch(JSONException ex) {}

    }

    /**
     * Called by the bottom sheet with the entry, the picked index and the picked object. A single
     * choice posts the object's id. A multi-select posts an array of ids. An entry with a subkey
     * also resets the dependent entry and refills its list.
     */
    @Override
    public void bottomSheetItemClicked(ItemObj itemObj, int mPosition, JSONObject objItem) {
        bottomSheetCustomFragment.dismiss();

        ItemObj inputItemObj = items.get(itemObj.key);

        try {

            // A parent with a subkey, such as region or town, clears its child and fills the
            // child's list from the picked object's jsonkey array. It also removes the child's
            // parameter and the grandchild's. A child whose list is empty stays hidden. The
            // refresh at adapterPosition + 1 relies on the child row directly following the
            // parent.
            if(itemObj.subkey != null && !itemObj.subkey.isEmpty()){
                ItemObj currentInputItemObj = items.get(itemObj.subkey);
                currentInputItemObj.isEnabled = true;
                currentInputItemObj.isHidden = false;
                currentInputItemObj.selectedIndex = -1;
                currentInputItemObj.title = "";

                JSONObject buildingObj = objItem;
                currentInputItemObj.dataStr = buildingObj.getString(itemObj.jsonkey);

                postParams.remove(currentInputItemObj.key);
                postParams.remove(currentInputItemObj.subkey);

                if(new JSONArray(currentInputItemObj.dataStr).length() < 1) currentInputItemObj.isHidden = true;
                if(itemObj.adapterPosition != null) {
                    postAdAdapter.notifyItemChanged(itemObj.adapterPosition + 1);
                }

                // Picking a region also hides and clears district, two rows below, since no town
                // in the new region has been chosen yet.
                if(itemObj.key.equals("region")){
                    currentInputItemObj = items.get("district");
                    currentInputItemObj.isEnabled = true;
                    currentInputItemObj.isHidden = true;
                    currentInputItemObj.selectedIndex = -1;
                    currentInputItemObj.title = "";
                    currentInputItemObj.dataStr = null;

                    postParams.remove(currentInputItemObj.key);
                    postParams.remove(currentInputItemObj.subkey);
                    if(itemObj.adapterPosition != null) {
                        postAdAdapter.notifyItemChanged(itemObj.adapterPosition + 2);
                    }
                }
            }

            // A picked object with coordinates, such as a town, recentres the map's default view
            // and clears the chosen point and the posted coordinates.
            if(objItem.has("latitude") && objItem.has("longitude")){
                preselectListItem("map", "map", objItem);
            }

            // For a multi-select, the chosen objects arrive in selectedData. Their names are
            // joined into the object's name, which becomes the title below, and their ids are
            // posted as an array, so choosing ids 3 and 7 posts [3,7].
            if(itemObj.inputType == 2 && itemObj.selectedData != null) {
                inputItemObj.selectedData = itemObj.selectedData;
                JSONArray arr = new JSONArray(inputItemObj.selectedData);
                ArrayList<String> curSelected = new ArrayList<>();
                JSONArray selected = new JSONArray();
                for(int i=0; i<arr.length(); i++){
                    JSONObject tmpObj = arr.getJSONObject(i);
                    curSelected.add(tmpObj.getString("name"));
                    selected.put(tmpObj.getInt("id"));
                }
                objItem.put("name", curSelected.toString().replace("[", "").replace("]", ""));
                postParams.put(inputItemObj.key, selected);
            } else {
                postParams.put(inputItemObj.key, objItem.getString("id"));

                // Changing the parking type shows the builder row only for id 1. It then clears
                // the builder choice and every field a building could have filled, returning
                // region and town to their defaults.
                if(inputItemObj.key.equals("parking_type")){
                    ItemObj builderItemObj = items.get("builder");
                    if(objItem.getInt("id") == 1) {
                        builderItemObj.isHidden = false;
                        inputItemObj.rowPosition = 1;
                    } else {
                        builderItemObj.isHidden = true;
                        inputItemObj.rowPosition = 3;
                    }

                    resetBuildingObj(builderItemObj);

                    builderItemObj.rowPosition = 2;
                    if(builderItemObj.adapterPosition != null) postAdAdapter.notifyItemChanged(builderItemObj.adapterPosition);
                }
            }

            // Common to both paths: the entry takes the picked name and index and loses any error
            // mark before its row is redrawn.
            inputItemObj.title = objItem.getString("name");
            inputItemObj.selectedIndex = mPosition;
            inputItemObj.obj = itemObj.obj;
            inputItemObj.adapterPosition = itemObj.adapterPosition;
            inputItemObj.valStatus = "normal";

            if(itemObj.adapterPosition != null) postAdAdapter.notifyItemChanged(itemObj.adapterPosition);

        } catch(JSONException e) {}
    }

    /**
     * Adds the ad's existing thumbnails to the given layout only while no photo is shown and none
     * is pending. A repeated call after photos exist adds nothing, so thumbnails are not doubled.
     */
    public void addInitialPhotos(FlowLayout mfl){
        photoFlowLayout = mfl;
        if((photosToSubmit.size() < 1) && (numOfUploadedImages < 1)){
            for(int i=0; i<photosInitialBitmaps.size(); i++){
                addPhoto(photosInitialBitmaps.get(i), mfl, photosInitialIds.get(i));
            }
        }
    }

    /**
     * Adds one thumbnail with a delete button to the photo row. A photoId marks a photo already on
     * the server; null marks a newly picked one that still has to be uploaded.
     */
    public void addPhoto(Bitmap bitmap, FlowLayout mfl, String photoId){

        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View photoThumbItem = inflater.inflate(R.layout.photo_thumb_item, null);

        // Without a known photo row, nothing is added and the count is not raised.
        if(photoFlowLayout == null) return;

        LinearLayout addPhotoLayout = (LinearLayout) photoFlowLayout.findViewById(R.id.addPhotoLayout);
        ViewGroup.LayoutParams params = addPhotoLayout.getLayoutParams();
        // The add button and each thumbnail take photoThumbWidth so that three fit per row, and
        // the row aligns left once it holds a photo.
        params.width = photoThumbWidth;
        addPhotoLayout.setLayoutParams(params);
        photoFlowLayout.setGravity(Gravity.LEFT);

        ImageView iv = (ImageView) photoThumbItem.findViewById(R.id.photoThumb);
        ViewGroup.LayoutParams thumbParams = iv.getLayoutParams();
        thumbParams.width = photoThumbWidth;
        iv.setLayoutParams(thumbParams);
        iv.setImageBitmap(bitmap);

        ImageButton iBtn = (ImageButton) photoThumbItem.findViewById(R.id.deleteThumb_btn);
        iBtn.setTag(bitmap);
        if(photoId != null){
            // Server photos carry their id in the button's view id. New photos keep the id from
            // the layout and are queued in photosToSubmit.
            iBtn.setId(Integer.valueOf(photoId));
        } else {
            photosToSubmit.add(bitmap);
        }
        iBtn.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v){
                // The tag is the bitmap, which tells new photos apart. Their button keeps the
                // layout's resource id, a positive number, so only the photosToSubmit check keeps
                // them out of the delete queue.
                int photoTagId = v.getId();
                // Only photos already stored on the server are queued for deletion
                if(photoTagId > 0 && !photosToSubmit.contains(v.getTag())) photoIdsToDelete.add(photoTagId);
                photoFlowLayout.removeView(photoThumbItem);
                numOfUploadedImages--;
                photosToSubmit.remove(v.getTag());
                // With no thumbnails left, the row centres its add button again.
                if(numOfUploadedImages==0) photoFlowLayout.setGravity(Gravity.CENTER);
            }
        });

        photoFlowLayout.addView(photoThumbItem);
        numOfUploadedImages++;
    }

    /**
     * Asks for storage permissions first, using the set for API 33 and above on newer devices. If
     * any is missing, it requests them with code 123 and returns, and onRequestPermissionsResult
     * calls back in once they are granted.
     */
    public void startMediaPicker(){
        String[] permissions;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions = Constants.STORAGE_PERMISSIONS_33;
            if (!Utilities.hasPermissions(this, permissions)) {
                ActivityCompat.requestPermissions(this, permissions, 123);
                return;
            }
        } else {
            permissions = Constants.STORAGE_PERMISSIONS;
            if (!Utilities.hasPermissions(this, permissions)) {
                ActivityCompat.requestPermissions(this, permissions, 123);
                return;
            }
        }

        try {
            Config config = new Config();
            config.setCameraHeight(R.dimen.app_camera_height);
            config.setToolbarTitleRes(R.string.custom_title);
            config.setSelectionMin(1);
            // Only the remaining room is offered: with 12 photos shown, at most 18 more can be
            // picked.
            config.setSelectionLimit(30 - numOfUploadedImages);
            config.setPhotoUploadLimit(30);
            config.setSelectedBottomHeight(R.dimen.bottom_height);
            config.setSelectedCloseImage(R.drawable.ic_clear);
            config.setFlashOn(false);
            ImagePickerActivity.setConfig(config);
            Intent intent = new Intent(this, ImagePickerActivity.class);
            // Code 13 routes the picked URIs to the photo branch of onActivityResult.
            startActivityForResult(intent, 13);

        } catch (SecurityException ex){
            Utilities.showDialog(this, getResources().getString(R.string.error_occured_please_try_again));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 123) {
            // Only the first grant result is checked. A denial shows the generic error dialog and
            // does not open the picker.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                startMediaPicker();
            } else {
                Utilities.showDialog(this, getResources().getString(R.string.error_occured_please_try_again));
            }
        }
    }

    /**
     * Sends every new photo in one multipart request, then refreshes the ad whatever the outcome.
     * The only exception is a JSON object reply whose outcome is not success.
     */
    public void uploadPhotos(){
        RequestParams params = new RequestParams();

        // The list is reversed in place, so photos added as A, B, C go out as file[0] C, file[1] B
        // and file[2] A.
        if(photosToSubmit.size() > 0) Collections.reverse(photosToSubmit);
        int i = 0;
        for(Bitmap bitmap : photosToSubmit){
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // Each bitmap is re-encoded to JPEG at quality 100 in memory and attached as a stream
            // part named file[i].
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            byte[] byteArray = stream.toByteArray();
            params.put("file["+i+"]", new ByteArrayInputStream(byteArray));
            i++;
        }

        // POST to the ad's images path. The refresh in getUpdatedAd is what returns the result to
        // the caller and closes this screen.
        ApiRestClient.postPhotos("/ads/"+ad_id+"/images", params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                try {
                    if (response!=null && response.has("outcome") && response.getString("outcome").equals("success")) {
                        getUpdatedAd();
                    }
                } catch (JSONException e) {}
                progressDialog.hide();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                getUpdatedAd();
                progressDialog.hide();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject response) {
                getUpdatedAd();
                progressDialog.hide();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String data, Throwable e) {
                getUpdatedAd();
                progressDialog.hide();
            }
        });
    }

    /**
     * Lets each delete request report back to the counting chain in submitAd.
     */
    interface DeleteImageCallback {
        public void doExecute();
    }

    /**
     * Deletes one server photo. The callback runs on success and on failure alike, after an error
     * dialog on failure, so a failed delete does not stop the save from finishing.
     */
    private void deleteImage(Integer photoToDeleteId, DeleteImageCallback callback) {
        RequestParams params = null;
        ApiRestClient.delete("/ads/" + ad_id + "/images/" + photoToDeleteId, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                callback.doExecute();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                callback.doExecute();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Utilities.showDialog(activity, getResources().getString(R.string.error_deleting_ad_image));
                callback.doExecute();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable throwable) {
                Utilities.showDialog(activity, getResources().getString(R.string.error_deleting_ad_image));
                callback.doExecute();
            }

        });
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only OK results are handled; cancelling any of the opened screens changes nothing.
        if (resultCode == Activity.RESULT_OK) {

            try{
                // Photos picked with code 13 become new, unsaved thumbnails.
                if (requestCode == 13 && resultCode == Activity.RESULT_OK) {

                    // The picker puts the chosen URIs in image_uris. Utilities.convertUriToBitmap
                    // turns them into bitmaps, and a null or empty result adds nothing.
                    ArrayList imageUris = data.getParcelableArrayListExtra("image_uris");
                    ArrayList<Bitmap> bitmaps = Utilities.convertUriToBitmap(activity, imageUris, data);

                    if(bitmaps!= null && bitmaps.size() > 0){
                        for (Bitmap bitmap : bitmaps) {
                            addPhoto(bitmap, null, null);
                        }
                    }

                } else if(data.hasExtra("data")) {

                    ItemObj newItemObj = (ItemObj) data.getSerializableExtra("data");

                    // Returned keys pack ids after the entry key, joined by double underscores:
                    // district__12__45 splits into district, 12 and 45. The first part names the
                    // entry to update.
                    String keys[] = newItemObj.key.split("__");
                    ItemObj itemObj = null;
                    if(keys.length > 0){
                        itemObj = items.get(keys[0]);

                        if(keys[0].equals("builder")){
                            // A builder title of the form parent__building shows only the part
                            // after the separator; a title without one is kept whole.
                            String[] parsedTitle = newItemObj.title.split("__");
                            newItemObj.title = parsedTitle.length > 1 ? parsedTitle[1] : parsedTitle[0];
                            // The picked building is looked up in the map gathered when the list
                            // opened. If it is not there, the builder choice and everything it
                            // filled are cleared; otherwise, its known properties are copied into
                            // the matching entries.
                            JSONObject buildingObj = buildings.get(newItemObj.dataStr);

                            if(buildingObj == null){
                                resetBuildingObj(newItemObj);
                            } else {
                                if(buildingObj.has("serie")) preselectListItem("serie", "serie", buildingObj);
                                // Both material_id and building_type target the building_type
                                // entry, so when a building has both, the later call wins.
                                if(buildingObj.has("material_id")) preselectListItem("building_type", "material_id", buildingObj);
                                if(buildingObj.has("completion_year")) preselectListItem("year", "completion_year", buildingObj);
                                if(buildingObj.has("ceiling_height") && !buildingObj.isNull("ceiling_height")) preselectListItem("ceiling_height", "ceiling_height", buildingObj);
                                if(buildingObj.has("heating")) preselectListItem("heating", "heating", buildingObj);
                                if(buildingObj.has("floors")) preselectListItem("floors", "floors", buildingObj);
                                if(buildingObj.has("building_type")) preselectListItem("building_type", "building_type", buildingObj);

                                if(buildingObj.has("region_id")) preselectListItem("region", "region_id", buildingObj);
                                if(buildingObj.has("town_id")) preselectListItem("town", "town_id", buildingObj);
                                if(buildingObj.has("district_id") || buildingObj.has("microdistrict_id")) preselectListItem("district", "district_id", buildingObj);
                                // Text fields the building lacks are cleared through the same -1
                                // path that the clear icon uses.
                                if(buildingObj.has("street") && !buildingObj.isNull("street")) preselectListItem("address", "street", buildingObj);
                                else onItemClick(-1, items.get("address"));

                                if(buildingObj.has("house_number") && !buildingObj.isNull("house_number")) preselectListItem("house_number", "house_number", buildingObj);
                                else onItemClick(-1, items.get("house_number"));

                                if(buildingObj.has("crossing") && !buildingObj.isNull("crossing")) preselectListItem("crossing", "crossing", buildingObj);
                                else onItemClick(-1, items.get("crossing"));

                                // Passing builder as jsonkey makes preselectListItem set and post
                                // the building's coordinates as the chosen point, not just
                                // recentre the map.
                                if(buildingObj.has("latitude") && buildingObj.has("longitude")) preselectListItem("map", "builder", buildingObj);

                                postParams.put("building_id", newItemObj.dataStr);
                            }

                        } else if(keys[0].equals("district")){
                            // District titles arrive as district__micro and are shown as district,
                            // micro.
                            newItemObj.title = newItemObj.title.replace("__", ", ");
                            itemObj = items.get(keys[0]);

                            // A district with coordinates becomes both the map's default view and
                            // its chosen point, and only the map row is refreshed.
                            if(newItemObj.selectedData != null){
                                JSONObject newMapJSONObj = new JSONObject(newItemObj.selectedData);

                                JSONObject mapJSONObj = new JSONObject();
                                mapJSONObj.put("latitude", newMapJSONObj.get("latitude"));
                                mapJSONObj.put("longitude", newMapJSONObj.get("longitude"));
                                if(newMapJSONObj.has("map")){
                                    mapJSONObj.put("map", newMapJSONObj.getString("map"));
                                }

                                ItemObj mapItemObj = items.get("map");
                                mapItemObj.dataStr = mapJSONObj.toString();
                                mapItemObj.selectedData = mapJSONObj.toString();
                                mapItemObj.obj = null;

                                int mapPos = Utilities.getPositionFromHashMapByKey(items, "map");
                                if(mapPos > -1) postAdAdapter.notifyItemChanged(mapPos);
                            }

                            // Three parts post both the district and micro district ids. Two parts
                            // post the district and drop any earlier micro district.
                            if(keys.length == 3){
                                postParams.put(itemObj.key, keys[1]);
                                postParams.put(itemObj.subkey, keys[2]);
                            } else {
                                postParams.put(itemObj.key, keys[1]);
                                postParams.remove(itemObj.subkey);
                            }
                        } else if(keys[0].equals("map")){
                            itemObj = items.get(keys[0]);
                            // The map screen returns the chosen point as JSON, and its latitude
                            // and longitude are posted directly.
                            if(newItemObj.selectedData != null) {
                                itemObj.selectedData = newItemObj.selectedData;
                                itemObj.obj = null;
                                JSONObject latlng = new JSONObject(newItemObj.selectedData);
                                postParams.put("latitude", latlng.get("latitude"));
                                postParams.put("longitude", latlng.get("longitude"));
                            }
                        }
                    }

                    // Applies to every returned entry: title, index and a cleared error state,
                    // then a refresh of its row, or of the whole list when its row is unknown.
                    itemObj.title = newItemObj.title;
                    itemObj.selectedIndex = newItemObj.selectedIndex;
                    itemObj.valStatus = "normal";

                    if(newItemObj.adapterPosition != null){
                        itemObj.adapterPosition = newItemObj.adapterPosition;
                        postAdAdapter.notifyItemChanged(newItemObj.adapterPosition);
                    } else {
                        postAdAdapter.notifyDataSetChanged();
                    }
                } else if(data.hasExtra("phone")){
                    Bundle bundle = data.getExtras();
                    String phone = bundle.getString("phone");

                    // A newly added phone starts ticked. The two button rows are removed and
                    // re-added so that they stay after it.
                    addPhone(phone, true);
                    phonesList.add(phone);
                    items.remove("addphone");
                    items.remove("postad");
                    addPhoneButton();

                    JSONArray arr = new JSONArray(phonesList);
                    try {
                        postParams.put("phone", arr);
                    } catch (JSONException e) {}

                    postAdAdapter.notifyDataSetChanged();
                }
            } catch (JSONException e) {}
        }
    }

    /**
     * Clears a builder choice and everything a building could have filled. That means the builder
     * entry itself, region and town back to their defaults with a default map, and each listed key
     * together with its dependent entries and its parameter. Listed keys that have no entry, such
     * as latitude or building_id, only lose their parameter.
     */
    private void resetBuildingObj(ItemObj builderItemObj){
        builderItemObj.title = "";
        builderItemObj.dataStr = null;
        builderItemObj.selectedIndex = -1;
        builderItemObj.valStatus = "normal";
        builderItemObj.obj = null;
        builderItemObj.selectedData = null;

        JSONObject defaultTown = setDefaultRegionTown();
        setDefaultMap(defaultTown);

        String[] preselectedKeys = {"district", "builder", "serie", "material", "year", "building_type", "ceiling_height", "heating", "floors", "address", "house_number", "crossing", "completion_year", "latitude", "longitude", "building_id"};
        for(String key : preselectedKeys){
            ItemObj preselectedItem = items.get(key);
            if(preselectedItem != null) {
                preselectedItem.selectedIndex = -1;
                preselectedItem.title = "";
                preselectedItem.dataStr = null;
                preselectedItem.valStatus = "normal";
                preselectedItem.obj = null;
                preselectedItem.selectedData = null;
                resetDependencyItems(preselectedItem);
            }
            postParams.remove(key);
        }
    }

    /**
     * Copies one property of a JSON object, read under jsonkey, into the entry named key. It then
     * refreshes that row and posts the value under the request name derived from jsonkey.
     */
    private void preselectListItem(String key, String jsonkey, JSONObject passedJsonObj){
        try {
            // A numeric value below 1 means none and leaves the entry untouched. Only Integer and
            // Float values are tested this way.
            if(passedJsonObj.has(jsonkey) && (Integer.class.isInstance(passedJsonObj.get(jsonkey)) || Float.class.isInstance(passedJsonObj.get(jsonkey))) && passedJsonObj.getInt(jsonkey) < 1) return;
            ItemObj item = items.get(key);

            // Hidden entries are skipped entirely, parameter included.
            if(item.isHidden) return;

            // For list entries, the id is looked up in the reference list for key. When it is
            // found, title and index follow, and a child entry is enabled and gets its list from
            // the selected object so it can be picked next.
            if(item.type == 2) {
                LinkedHashMap<String, JSONObject> mapData = app.getMapData(key);
                JSONArray arr = new JSONArray(mapData.values());

                JSONObject selected = Utilities.findObjByIdFromMap(mapData, passedJsonObj.getInt(jsonkey));
                if(selected != null){
                    int pos = Utilities.getPositionIndex(arr, selected.getString("id"));
                    item.selectedIndex = pos;
                    item.title = selected.getString("name");

                    if(item.subkey!=null && !item.subkey.isEmpty()) {
                        ItemObj subItemObj = items.get(item.subkey);
                        subItemObj.isEnabled = true;
                        subItemObj.dataStr = selected.getString(item.jsonkey != null && !item.jsonkey.isEmpty() ? item.jsonkey : item.subkey);
                    }
                }
            } else if(item.type == 6) {
                // The district entry is handled here directly. With neither id, it is hidden and
                // both parameters are dropped. A district alone posts district. A micro district
                // shows both names and posts micro_district.
                if(key.equals("district")) {
                    String title;
                    int selectedIndex;
                    boolean isHidden;
                    boolean isRequired;

                    if(passedJsonObj.get("district_id").equals(null) && passedJsonObj.get("microdistrict_id").equals(null)) {

                        title = "";
                        selectedIndex = -1;
                        isHidden = true;
                        isRequired = false;

                        postParams.remove("district");
                        postParams.remove("micro_district");
                    } else {
                        if(passedJsonObj.get("microdistrict_id").equals(null)){
                            String districtName = Utilities.findObjByIdFromMap(app.getMapData("district"), passedJsonObj.getInt("district_id")).getString("name");
                            title = districtName;
                            postParams.put("district", passedJsonObj.getString("district_id"));
                            selectedIndex = Utilities.getIndexFromTwoLevelList(new JSONArray(app.getMapData("district").values()), "district", "micro_districts", "district", passedJsonObj.getInt("district_id"));
                        } else {
                            String districtName = Utilities.findObjByIdFromMap(app.getMapData("district"), passedJsonObj.getInt("district_id")).getString("name");
                            String microDistrictName = Utilities.findObjByIdFromMap(app.getMapData("micro_district"), passedJsonObj.getInt("microdistrict_id")).getString("name");
                            title = districtName + ", " + microDistrictName;
                            selectedIndex = Utilities.getIndexFromTwoLevelList(new JSONArray(app.getMapData("district").values()), "district", "micro_districts", "micro_districts", passedJsonObj.getInt("microdistrict_id"));
                            postParams.put("micro_district", passedJsonObj.getString("microdistrict_id"));
                        }
                        isRequired = true;
                        isHidden = false;
                    }

                    item.title = title;
                    item.selectedIndex = selectedIndex;
                    item.isHidden = isHidden;
                    item.isRequired = isRequired;
                }
            } else if(item.type == 10) {
                // For the map entry, the coordinates become the default view. Only the builder
                // path also sets them as the chosen point, adding the active map name when one is
                // found, and posts them. Other callers clear the chosen point and the posted
                // coordinates.
                JSONObject mapJSONObj = new JSONObject();
                mapJSONObj.put("latitude", passedJsonObj.get("latitude"));
                mapJSONObj.put("longitude", passedJsonObj.get("longitude"));
                if(passedJsonObj.has("map")){
                    mapJSONObj.put("map", passedJsonObj.getString("map"));
                }
                if(passedJsonObj.has("zoom")){
                    mapJSONObj.put("zoom", passedJsonObj.getString("zoom"));
                }

                item.dataStr = mapJSONObj.toString();

                if(jsonkey.equals("builder")){
                    String activeMap = Utilities.getActiveMap(app.mapData, passedJsonObj);
                    if(activeMap != null) mapJSONObj.put("map", activeMap);
                    item.selectedData = mapJSONObj.toString();
                    item.selectedIndex = 1;
                    item.obj = null;
                    postParams.put("latitude", passedJsonObj.get("latitude"));
                    postParams.put("longitude", passedJsonObj.get("longitude"));
                } else {
                    item.selectedData = null;
                    item.obj = null;
                    item.selectedIndex = -1;
                    postParams.remove("latitude");
                    postParams.remove("longitude");
                }
            } else if(item.type == 1) {
                // Text entries show and store the value as text.
                item.title = passedJsonObj.getString(jsonkey);
                item.dataStr = passedJsonObj.getString(jsonkey);
            }

            int pos = Utilities.getPositionFromHashMapByKey(items, key);
            if(pos > -1) postAdAdapter.notifyItemChanged(pos);

            // Maps source field names to request keys: material_id becomes building_type,
            // region_id becomes region, town_id becomes town, district_id becomes district,
            // street becomes address and completion_year becomes year.
            // Other names are used unchanged.
            String postParamKey = jsonkey;
            if(jsonkey.equals("material_id")){
                postParamKey = "building_type";
            } else if(jsonkey.equals("region_id")){
                postParamKey = "region";
            } else if(jsonkey.equals("town_id")){
                postParamKey = "town";
            } else if(jsonkey.equals("district_id")){
                postParamKey = "district";
            } else if(jsonkey.equals("street")){
                postParamKey = "address";
            } else if(jsonkey.equals("completion_year")){
                postParamKey = "year";
            }

            // Text entries post a string; all others post an int read from the same property. A
            // non-numeric value throws and is only logged.
            if(passedJsonObj.has(jsonkey)) {
                if(item.type == 1) postParams.put(postParamKey, passedJsonObj.getString(jsonkey));
                else postParams.put(postParamKey, passedJsonObj.getInt(jsonkey));
            }
        } catch (JSONException e) {
            Log.d("MyActivity", "preselectListItem() JSONException e = " + e.toString());
        }
    }

    /**
     * Validates the form, requires at least one ticked phone, cleans postParams and sends it as a
     * JSON PATCH to /ads. Photo deletions, uploads and the final refresh follow only when the
     * reply's outcome is success.
     */
    private void submitAd(){
        if(!isValideToSubmit()) return;

        // Phones are checked here because no phone row is marked required.
        if(phonesList.size() < 1){
            String notifyOnePhone = getResources().getString(R.string.one_phone_at_least_needed);
            Utilities.showDialog(this, notifyOnePhone);
            return;
        }

        progressDialog.show();

        String infoMsg = getResources().getString(R.string.data_loading);
        Utilities.showToastMsg(activity, infoMsg);

        try {

            // Parameters whose text is empty and whose entry is hidden are dropped before sending.
            JSONArray keys = postParams.names();
            for (int i = 0; i < keys.length(); ++i) {
                String key = keys.getString(i);
                String val = postParams.getString(key);
                ItemObj item = items.get(key);

                if (val.isEmpty() && item != null && item.isHidden) {
                    postParams.remove(key);
                }
            }

            // When the visible price type is 1, the price is multiplied by the square before
            // sending: a price of 1200 with a square of 85.5 posts 102600.0. The typed price is
            // first reloaded from the entry, so a second save does not multiply twice.
            if(!items.get("price_type").isHidden && postParams.getInt("price_type") == 1){
                postParams.put("price", items.get("price").dataStr);
                double total = postParams.getDouble("square") * postParams.getInt("price");
                postParams.put("price", total);
            }

        } catch (JSONException ex) {}

        // The body is postParams itself, so values set just above, such as the multiplied price,
        // stay in it after the request.
        ApiRestClient.patchJsonBody(this,"/ads", postParams, new JsonHttpResponseHandler() {

            @Override
            public void onStart() {}

            @Override
            public void onProgress(long current, long total) {}

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                try {
                    if (response!=null && response.has("outcome") && response.getString("outcome").equals("success")) {
                        JSONObject data = response.getJSONObject("data");

                        String successMsg = getResources().getString(R.string.post_ad_success_msg);

                        // Removed photos are deleted with one request each. The next step runs
                        // only in the callback that arrives last.
                        if(photoIdsToDelete.size() > 0) {
                            // Continue with upload or refresh once the last deletion has answered
                            photoDeletedCounter = 0;
                            for(int i=0; i<photoIdsToDelete.size(); i++) {
                                deleteImage(photoIdsToDelete.get(i), new DeleteImageCallback() {
                                    @Override
                                    public void doExecute() {
                                        // The counter is compared before it is incremented. With
                                        // three deletions, the callbacks see 0, 1 and 2, and the
                                        // one that sees 2 continues, whichever request finishes
                                        // last.
                                        if(photoDeletedCounter == photoIdsToDelete.size()-1) {
                                            if (photosToSubmit.size() > 0) {
                                                uploadPhotos();
                                            } else {
                                                getUpdatedAd();
                                            }
                                        }
                                        photoDeletedCounter++;
                                    }
                                });
                            }

                        } else if (photosToSubmit.size() > 0) {
                            uploadPhotos();
                        } else {
                            getUpdatedAd();
                        }
                    } else {
                        String errMsg = getResources().getString(R.string.error_post_ad);
                        Utilities.showDialog(activity, errMsg);
                        progressDialog.hide();
                    }
                } catch(JSONException ex) {
                    String errMsg = getResources().getString(R.string.error_post_ad);
                    Utilities.showDialog(activity, errMsg);
                    progressDialog.hide();
                }
            }

            // An array reply is treated as a failure.
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                String errMsg = getResources().getString(R.string.error_post_ad);
                Utilities.showDialog(activity, errMsg);
                progressDialog.hide();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String data, Throwable e) {
                String errMsg = getResources().getString(R.string.error_post_ad);
                Utilities.showDialog(activity, errMsg);
                progressDialog.hide();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject jsonData) {
                try {
                    // An error outcome shows the server's user_message when present, and a fixed
                    // fallback text otherwise. Other replies show nothing but still hide the
                    // dialog.
                    if (jsonData!=null && jsonData.has("outcome") && jsonData.getString("outcome").equals("error")) {
                        JSONObject data = jsonData.getJSONObject("data");
                        String error = "Ошибка регистрации";

                        if(data != null && data.has("user_message")) error = data.getString("user_message");
                        Utilities.showDialog(activity, error);
                    }
                } catch (JSONException ex) {
                    String errMsg = getResources().getString(R.string.error_post_ad);
                    Utilities.showDialog(activity, errMsg);
                }
                progressDialog.hide();
            }
        });
    }

    /**
     * Fetches the saved ad with no_counter set to 1 and builds it with AdModel. It returns the
     * result to the caller as the data extra with isEditSuccess true, then closes the screen. Any
     * other reply keeps the screen open.
     */
    private void getUpdatedAd(){
        progressDialog.show();
        RequestParams params = new RequestParams();
        params.put("no_counter", "1");

        ApiRestClient.getRaw("/public/ads/"+ad_id, params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                try {
                    if (response!=null && response.has("outcome") && response.getString("outcome").equals("success")) {

                        String editSuccessMsg = getResources().getString(R.string.edit_ad_success_msg);
                        Utilities.showToastMsg(EditAdActivity.this, editSuccessMsg);
                        JSONObject updatedAdData = new AdModel(activity, app).build(response.getJSONObject("data"));
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("data", updatedAdData.toString());
                        returnIntent.putExtra("isEditSuccess", true);
                        setResult(Activity.RESULT_OK, returnIntent);
                        finish();
                    }
                } catch (JSONException e) {}

                progressDialog.hide();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                progressDialog.hide();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String rawJsonData, Throwable throwable) {
                Utilities.showDialog(EditAdActivity.this, getResources().getString(R.string.no_connection));

                progressDialog.hide();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse){
                Utilities.showDialog(EditAdActivity.this, getResources().getString(R.string.no_connection));

                progressDialog.hide();
            }
        });
    }

    /**
     * Hides the listed keys, shows all others and recomputes rowPosition for the visible entries
     * in order. The first entry after a header (type 0) gets 1, the visible entry just before a
     * header gets 2, the entry at index size - 2 gets 2, and the rest get 0. Hidden entries keep
     * their old rowPosition.
     */
    private void hideFields(List<String> fieldsList){
        ItemObj lastItem = null;
        boolean isPreviousTypeHeader = false;
        int i = 0;

        Set<Map.Entry<String, ItemObj>> set = items.entrySet();
        Iterator<Map.Entry<String, ItemObj>> iterator = set.iterator();
        while(iterator.hasNext()) {
            Map.Entry<String, ItemObj> it = (Map.Entry<String, ItemObj>)iterator.next();

            ItemObj item = it.getValue();

            if(fieldsList.contains(it.getKey())){
                item.isHidden = true;
            } else {
                item.isHidden = false;
                item.rowPosition = 0;

                if(isPreviousTypeHeader) {
                    item.rowPosition = 1;
                    isPreviousTypeHeader = false;
                }

                if(item.type == 0) {
                    // lastItem is the previous visible entry, so hidden rows between it and the
                    // header are skipped.
                    if(lastItem != null) lastItem.rowPosition = 2;
                    isPreviousTypeHeader = true;
                }

                // With the save row last, index size - 2 is the entry just before it.
                if(i == items.size() - 2) item.rowPosition = 2;
                lastItem = item;
            }

            i++;
        }
    }

    /**
     * Marks each listed key as required. Every listed key must exist in items.
     */
    private void requireFields(List<String> requirableFieldsList){
        for(String fieldName : requirableFieldsList){
            ItemObj item = items.get(fieldName);
            item.isRequired = true;
        }
    }

    /**
     * Walks items in row order and stops at the first required, visible entry that is unfilled or
     * fails the floor check. That entry is marked as an error, its hint is shown in a toast and
     * the list scrolls to it. The loop index is used as the adapter position.
     */
    private boolean isValideToSubmit(){

        if(items.size() < 1) return false;

        int i = 0;
        Set<Map.Entry<String, ItemObj>> set = items.entrySet();
        Iterator<Map.Entry<String, ItemObj>> iterator = set.iterator();
        while(iterator.hasNext()){
            Map.Entry<String, ItemObj> it = (Map.Entry<String, ItemObj>)iterator.next();

            ItemObj item = it.getValue();
            if(item.isRequired && !item.isHidden){
                // Unfilled means selectedIndex below 0, or, for a numeric input, the text 0 or 0.
                if((item.selectedIndex < 0) || (item.inputType == 3 && (item.dataStr.equals("0.") || item.dataStr.equals("0")))) {//input empty
                    item.valStatus = "error";
                    postAdAdapter.notifyItemChanged(i);
                    String showMsg = getResources().getString(R.string.field_not_filled)+"\n\""+item.hint+"\"";
                    Utilities.showToastMsg(activity, showMsg);
                    mRecyclerView.scrollToPosition(i);
                    return false;
                } else if(item.key.equals("floors")){
                    try {
                        int floorNum = postParams.has("floor") ? postParams.getInt("floor") : 0;
                        int floorsNum = postParams.has("floors") ? postParams.getInt("floors") : 0;

                        if(floorNum > floorsNum) {
                            item.valStatus = "error";
                            postAdAdapter.notifyItemChanged(i);
                            String showMsg = getResources().getString(R.string.check_entered_floors);
                            Utilities.showToastMsg(activity, showMsg);
                            mRecyclerView.scrollToPosition(i);
                            return false;
                        } else {
                            item.valStatus = "normal";
                            postAdAdapter.notifyItemChanged(i);
                        }
                    } catch (JSONException e) {}
                } else {
                    // Input entries that pass lose any earlier error mark.
                    if(Arrays.asList(Constants.INPUT_FIELD_TYPES).contains(item.type)){
                        item.valStatus = "normal";
                        postAdAdapter.notifyItemChanged(i);
                    }
                }
            }

            i++;
        }

        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports this screen to analytics under the edit ad title each time it comes to the
        // front.
        mFirebaseAnalytics.setCurrentScreen(this, this.getResources().getString(R.string.edit_ad), null /* class override */);
    }

    /**
     * Required by the self info listener. It is left empty because nothing on this screen uses the
     * profile image.
     */
    @Override
    public void onSelfProfileImageLoaded(Bitmap bitmap) {}

}
