/*
 * Builds and submits a property ad form: every form row is an ItemObj in the ordered map items,
 * shown by PostAdAdapter in a RecyclerView, and each choice the user makes is mirrored into the
 * JSON body postParams. onCreate asks for the user's own info, and init builds the rows only when
 * onSelfInfoLoaded fires. init seeds defaults (region, town, map, currency, price type, comment
 * permission, saved phones), then hides and requires rows by category_id and type_id. Taps reach
 * onItemClick, which either stores a typed value or opens a bottom sheet, a searchable list, the
 * map, the phone screen or the image picker; their answers come back through
 * bottomSheetItemClicked and onActivityResult. submitAd validates, posts to /ads, uploads photos
 * to the new ad if any, and submitComplete then leaves for the next screen.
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

import androidx.core.app.ActivityCompat;
import androidx.core.view.LayoutInflaterCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.housekg.common.ApiRestClient;
import com.selbevia.housekg.common.BottomSheetCustomFragment;
import com.selbevia.housekg.common.Constants;
import com.selbevia.housekg.common.SharedData;
import com.selbevia.housekg.common.Utilities;
import com.selbevia.housekg.models.ItemObj;
import com.selbevia.housekg.userprofile.UserAddPhoneEmailActivity;
import com.gun0912.tedpicker.Config;
import com.gun0912.tedpicker.ImagePickerActivity;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the adapter's click listener, the bottom sheet's selection callback and the self-info
 * listener. init runs only from onSelfInfoLoaded, so items, postParams, photos, buildings and
 * phonesList stay null until the user info has loaded.
 */
public class PostAdActivity extends BaseActivity implements PostAdAdapter.OnItemClicked, BottomSheetCustomFragment.CallbackClass, SharedData.SelfInfoListener {
    private RecyclerView mRecyclerView;

    private BottomSheetCustomFragment bottomSheetCustomFragment;
    /**
     * Set to the current instance in init and used as the context for upload toasts and for bitmap
     * conversion; being static, it keeps whichever instance ran init last.
     */
    public static Activity activity;
    /**
     * Insertion order is display order: adapter positions are found by walking this map
     * (getPositionFromHashMapByKey, and the pos counter in isValideToSubmit), and most row keys
     * double as postParams keys.
     */
    public LinkedHashMap<String, ItemObj> items;
    private PostAdAdapter postAdAdapter;
    private int type_id; // sell or rent
    private int category_id; // apartment, room, house etc.
    /**
     * Phones currently switched on for the ad; it is re-serialised into postParams "phone" on
     * every change, and submitAd refuses to send with an empty list.
     */
    private List<String> phonesList;
    /**
     * Suffix for the next "phone_N" row key; addPhone reads it but does not advance it, so every
     * caller increments it afterwards or the next phone overwrites the same row.
     */
    private int phoneKey;
    /**
     * Bitmaps queued for upload after the ad is created; addPhoto appends and a thumbnail's delete
     * button removes.
     */
    public ArrayList<Bitmap> photos;
    /**
     * Count of thumbnails on screen; it caps picking at 30 and sets the picker's remaining
     * selection limit.
     */
    public int numOfUploadedImages = 0;
    /**
     * Thumbnail container taken from the photo row's obj when that row is tapped; until then
     * addPhoto queues bitmaps but draws nothing.
     */
    private FlowLayout photoFlowLayout;
    public JSONObject postParams;
    /**
     * Building id to building JSON, filled when a searchable list opens and read when the builder
     * result returns, to prefill the building's details.
     */
    public LinkedHashMap<String, JSONObject> buildings;
    /**
     * Placeholder width in pixels until the post-layout runnable in init computes a third of the
     * usable row width.
     */
    private int photoThumbWidth = 100;
    /**
     * Keys hidden for each category; init picks one list by category_id, and hideFields shows
     * every row not in the chosen list.
     */
    private List<String> apartmentFields =  Arrays.asList("material", "room_location", "room_option", "parking_type", "land_square_about", "land_square", "land_location", "land_amenities", "land_options", "irrigation", "canalization", "water","electricity","options");
    private List<String> roomFields = Arrays.asList("parking_type", "serie", "builder", "building_type", "material", "condition", "year", "living_square", "land_square_about", "land_square", "land_location", "land_amenities", "land_options", "irrigation", "canalization", "water", "toilet", "electricity", "gas", "balcony", "door", "parking", "flooring", "ceiling_height", "safety", "flat_options", "options","price_type");
    private List<String> houseFields = Arrays.asList("builder", "room_location", "room_option", "parking_type", "serie", "building_type", "floor", "land_location", "land_amenities", "flat_options", "land_options", "irrigation", "balcony", "door", "parking");
    private List<String> commercialFields = Arrays.asList("rooms", "room_location", "room_option", "parking_type", "serie", "building_type", "floor", "living_square", "kitchen_square", "land_location", "land_amenities", "land_options", "irrigation", "toilet", "canalization", "water", "electricity", "gas", "balcony", "door", "parking", "furniture", "flooring", "flat_options", "options");
    private List<String> areaFields = Arrays.asList("about_object", "room_location", "room_option", "parking_type", "land_square_about", "rooms", "builder", "serie", "building_type", "material", "year", "floor", "floors", "heating", "square", "living_square", "kitchen_square", "condition", "phone_info", "internet", "irrigation", "canalization", "water", "electricity", "gas", "balcony", "door", "parking", "furniture", "flooring", "ceiling_height", "safety", "toilet", "flat_options", "options","price_type");
    private List<String> dachaFields = Arrays.asList("builder", "room_location", "parking_type", "room_option", "serie", "building_type", "year", "floor", "floors", "living_square", "kitchen_square", "internet", "toilet", "land_amenities", "land_options", "land_location", "balcony", "door", "parking", "flooring", "ceiling_height", "safety", "flat_options");
    private List<String> garajFields = Arrays.asList("rooms", "room_location", "room_option", "builder", "serie", "building_type", "material", "year", "floor", "floors", "square_about", "square", "living_square", "kitchen_square", "heating", "characteristics", "condition", "phone_info", "toilet", "internet", "land_square_about", "land_square", "land_location", "land_amenities", "land_options", "irrigation", "canalization", "water", "electricity","gas", "balcony", "door", "parking", "furniture", "flooring", "ceiling_height", "safety", "flat_options", "options","price_type");
    /**
     * Hidden when type_id is 2, after hideFields has run, so these stay hidden whatever the
     * category list says.
     */
    private List<String> hiddenRentFields = Arrays.asList("installment", "mortgage", "exchange");
    /**
     * Marked required on top of each row's own required flag, for categories 3, 5 and 6 only.
     */
    private List<String> commercialRequireFields = Arrays.asList("square", "district", "map", "price", "owner_type", "comment_allowed");
    private List<String> areaRequireFields = Arrays.asList("land_square", "district", "map", "price", "owner_type", "comment_allowed");
    private List<String> dachaRequireFields = Arrays.asList("rooms", "material", "square", "district", "map", "price", "owner_type", "comment_allowed");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The Iconics factory goes in before super.onCreate because a LayoutInflater accepts only
        // one factory; wrapping getDelegate() keeps AppCompat's own view inflation working.
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
        super.onCreate(savedInstanceState);
        setContentViewWithCloseButton(R.layout.activity_post_ad);
        setTitle(getResources().getString(R.string.post_ad));
        // The listener is registered before the request so the loaded callback can reach this
        // activity and start init.
        app.onSelfInfoLoaded = this;

        app.getSelfInfo();
    }

    @Override
    public void onSelfInfoLoaded(JSONObject userInfoData) {
        // Each call rebuilds items and postParams from scratch, so a second load discards anything
        // already entered.
        init();
    }

    private void init() {
        Intent intent = getIntent();
        String title = "";
        // Both ids fall back to 1 when the launching intent lacks them.
        type_id = intent.getIntExtra("type_id", 1);
        category_id = intent.getIntExtra("category_id", 1);

        try {
            // Base body fields: source is always 1, and type and category echo the ids the form
            // was opened with.
            postParams = new JSONObject();
            postParams.put("source", 1);
            postParams.put("type", type_id);
            postParams.put("category", category_id);


            activity = PostAdActivity.this;
            photos = new ArrayList<>();

            buildings = new LinkedHashMap<String, JSONObject>();
            items = new LinkedHashMap<>();

            // Type 0 rows are section headers, with their text in the second argument; hideFields
            // uses them to open and close row groups.
            items.put("about_object", new ItemObj("", getResources().getString(R.string.about_object), 0, "about_object", true, false, -1));

            // Created shown here; the type_id switch near the end of init decides whether it stays
            // visible.
            ItemObj rentalTerm = new ItemObj(getResources().getString(R.string.rental_term), "", 2, "rental_term", true, true, -1, 1);
            items.put("rental_term", rentalTerm);

            items.put("rooms", new ItemObj(getResources().getString(R.string.rooms), "", 2, "rooms", true, true, -1, 1));
            items.put("room_location", new ItemObj(getResources().getString(R.string.room_location), "", 2, "room_location", true, true, -1));
            items.put("parking_type", new ItemObj(getResources().getString(R.string.parking_type), "", 2, "parking_type", true, true, -1));
            // Type 6 opens the searchable list screen; jsonkey "buildings" makes onItemClick
            // gather each entry's "buildings" array into the buildings map before the list opens.
            ItemObj building = new ItemObj(getResources().getString(R.string.living_complex), "", 6, "builder", true, false, -1);
            building.subkey = "buildings";
            building.jsonkey = "buildings";
            items.put("builder", building);
            items.put("serie", new ItemObj(getResources().getString(R.string.serie), "", 2, "serie", true, true, -1));
            items.put("building_type", new ItemObj(getResources().getString(R.string.building_type), "", 2, "building_type", true, true, -1));

            ItemObj material = new ItemObj(getResources().getString(R.string.building_type), "", 2, "material", true, true, -1);
            items.put("material", material);

            items.put("year", new ItemObj(getResources().getString(R.string.construction_year), "", 2, "year", true, false, -1));
            items.put("floor", new ItemObj(getResources().getString(R.string.floor), "", 2, "floor", true, true, -1));
            items.put("floors", new ItemObj(getResources().getString(R.string.floors_in_house), "", 2, "floors", true, true, -1));
            items.put("condition", new ItemObj(getResources().getString(R.string.condition), "", 2, "condition", true, true, -1));
            items.put("heating", new ItemObj(getResources().getString(R.string.heating), "", 2, "heating", true, false, -1));
            // The header text is looked up by resource name, so category 3 uses the string named
            // "square_3".
            items.put("square_about", new ItemObj("", Utilities.getStringByIdName(this, "square_" + category_id), 0, "square_about", true, false, -1, 1));

            ItemObj square = new ItemObj(getResources().getString(R.string.square_common) + ", " + getResources().getString(R.string.meter_m2), "", 1, "square", true, true, -1);
            // inputType 3 makes validation treat "0" and "0." as unfilled when the row is
            // required.
            square.inputType = 3;
            items.put("square", square);

            ItemObj livingSquare = new ItemObj(getResources().getString(R.string.living_square) + ", " + getResources().getString(R.string.meter_m2), "", 1, "living_square", true, false, -1);
            livingSquare.inputType = 3;
            items.put("living_square", livingSquare);

            ItemObj kitchenSquare = new ItemObj(getResources().getString(R.string.kitchen_square) + ", " + getResources().getString(R.string.meter_m2), "", 1, "kitchen_square", true, false, -1, 2);
            kitchenSquare.inputType = 3;
            items.put("kitchen_square", kitchenSquare);

            items.put("land_square_about", new ItemObj("", getResources().getString(R.string.land_square), 0, "land_square_about", true, false, -1));
            // Land area row; categories 5 and 6 differ here, since the area list makes it required
            // while the dacha list requires square instead.
            ItemObj active_element = new ItemObj(getResources().getString(R.string.land_square) + ", " + getResources().getString(R.string.land_sotka_short), "", 1, "land_square", true, true, -1);
            active_element.inputType = 3;
            items.put("land_square", active_element);

            items.put("photos", new ItemObj("", getResources().getString(R.string.photos), 0, "photos", true, false, -1));
            // Type 4 is the photo row: tapping it starts the image picker and hands its FlowLayout
            // to addPhoto.
            items.put("photo", new ItemObj(getResources().getString(R.string.photo), "photo", 4, "photo", true, false, -1));
            items.put("video", new ItemObj("", getResources().getString(R.string.video), 0, "video", true, false, -1));
            items.put("video_url", new ItemObj(getResources().getString(R.string.link_youtube), "", 9, "video_url", true, false, -1, 3));

            items.put("location", new ItemObj("", getResources().getString(R.string.location), 0, "location", true, false, -1, 1));


            // Puts the region and town rows right after the location header and returns the chosen
            // town JSON, whose coordinates then seed the map row, so this call has to come before
            // setDefaultMap.
            JSONObject geo_data = setDefaultRegionTown();

            // Picking a town fills this row's list, because town.jsonkey is "districts"; its own
            // subkey and jsonkey route micro-district ids from the list result into postParams
            // "micro_district".
            ItemObj district = new ItemObj(getResources().getString(R.string.district), "", 6, "district", true, true, -1);
            district.subkey = "micro_district";
            district.jsonkey = "micro_districts";
            district.defaultTitle = getResources().getString(R.string.district_search);
            items.put("district", district);


            items.put("address", new ItemObj(getResources().getString(R.string.address), "", 1, "address", true, false, -1));
            ItemObj house_number = new ItemObj(getResources().getString(R.string.house_number), "", 1, "house_number", true, false, -1);
            items.put("house_number", house_number);
            items.put("crossing", new ItemObj(getResources().getString(R.string.crossing), "", 1, "crossing", true, false, -1));

            // Add default map object
            setDefaultMap(geo_data);

            // One scratch variable reused for every row that needs fields set after construction.
            ItemObj active;

            items.put("characteristics", new ItemObj("", getResources().getString(R.string.characteristics), 0, "characteristics", true, false, -1, 1));
            items.put("phone_info", new ItemObj(getResources().getString(R.string.phone), "", 2, "phone_info", true, false, -1));
            items.put("internet", new ItemObj(getResources().getString(R.string.internet), "", 2, "internet", true, false, -1));
            items.put("toilet", new ItemObj(getResources().getString(R.string.toilet), "", 2, "toilet", true, false, -1));
            items.put("land_location", new ItemObj(getResources().getString(R.string.land_location), "", 2, "land_location", true, false, -1));

            // inputType 2 marks a multi-select list: bottomSheetItemClicked posts an array of the
            // chosen ids and shows their names joined by commas.
            active = new ItemObj(getResources().getString(R.string.land_amenities), "", 2, "land_amenities", true, false, -1);
            active.inputType = 2;
            items.put("land_amenities", active);

            active = new ItemObj(getResources().getString(R.string.land_options), "", 2, "land_options", true, false, -1);
            active.inputType = 2;
            items.put("land_options", active);
            items.put("irrigation", new ItemObj(getResources().getString(R.string.irrigation), "", 2, "irrigation", true, false, -1));
            items.put("canalization", new ItemObj(getResources().getString(R.string.canalization), "", 2, "canalization", true, false, -1));
            items.put("water", new ItemObj(getResources().getString(R.string.water), "", 2, "water", true, false, -1));
            items.put("electricity", new ItemObj(getResources().getString(R.string.electricity), "", 2, "electricity", true, false, -1));
            items.put("gas", new ItemObj(getResources().getString(R.string.gas), "", 2, "gas", true, false, -1));
            items.put("balcony", new ItemObj(getResources().getString(R.string.balcony), "", 2, "balcony", true, false, -1));
            items.put("door", new ItemObj(getResources().getString(R.string.door), "", 2, "door", true, false, -1));
            items.put("parking", new ItemObj(getResources().getString(R.string.parking), "", 2, "parking", true, false, -1));
            items.put("furniture", new ItemObj(getResources().getString(R.string.furniture), "", 2, "furniture", true, false, -1));
            items.put("flooring", new ItemObj(getResources().getString(R.string.flooring), "", 2, "flooring", true, false, -1));
            active = new ItemObj(getResources().getString(R.string.ceiling_height) + ", " + getResources().getString(R.string.meter_m), "", 1, "ceiling_height", true, false, -1);
            active.inputType = 3;
            items.put("ceiling_height", active);

            active = new ItemObj(getResources().getString(R.string.safety), "", 2, "safety", true, false, -1);
            active.inputType = 2;
            items.put("safety", active);



            active = new ItemObj(getResources().getString(R.string.flat_options), "", 2, "flat_options", true, false, -1, 2);
            active.inputType = 2;
            items.put("flat_options", active);
            // options and room_option reuse the flat_options label but post under their own keys.
            active = new ItemObj(getResources().getString(R.string.flat_options), "", 2, "options", true, false, -1, 2);
            active.inputType = 2;
            items.put("options", active);

            active = new ItemObj(getResources().getString(R.string.flat_options), "", 2, "room_option", true, false, -1, 2);
            active.inputType = 2;
            items.put("room_option", active);

            active = new ItemObj(getResources().getString(R.string.document), "", 2, "document", true, false, -1, 2);
            active.inputType = 2;
            items.put("document", active);

            items.put("ad_description", new ItemObj("", getResources().getString(R.string.ad_description), 0, "ad_description", true, false, -1));
            active = new ItemObj(getResources().getString(R.string.ad_description), "", 3, "description", true, false, -1);
            items.put("description", active);

            items.put("price_deal_condition", new ItemObj("", getResources().getString(R.string.price_deal_condition), 0, "price_deal_condition", true, false, -1));

            // The default currency is the entry whose is_default is 1; its position becomes the
            // preselected index, and its id goes into postParams at once so a user who never opens
            // the list still sends a currency.
            LinkedHashMap<String, JSONObject> currencyObj = app.getMapData("currency");
            JSONArray currencyData = new JSONArray(currencyObj.values());
            JSONObject defCurrencyObj = Utilities.findObjByIdAndKeyFromJSON(currencyData, 1, "is_default");
            int indexObj = Utilities.getPositionIndex(currencyData, defCurrencyObj.getString("id"));
            active = new ItemObj(getResources().getString(R.string.currency), defCurrencyObj.getString("name"), 2, "currency", true, true, indexObj);
            active.rowPosition = 1;
            items.put("currency", active);
            // Add default currency
            postParams.put("currency",defCurrencyObj.getString("id"));

            // Add price field
            active = new ItemObj(getResources().getString(R.string.price), "", 14, "price", true, true, -1);
            // Type 14: onItemClick copies the typed text and sets selectedIndex to 0; submitAd
            // copies this row's text into "price" again just before sending.
            items.put("price", active);

            // The first price_type entry is the preset, and its id is posted immediately; submitAd
            // multiplies price by square when the posted price_type is 1.
            LinkedHashMap<String, JSONObject> priceTypeMap = app.getMapData("price_type");
            JSONArray priceTypeArr = new JSONArray(priceTypeMap.values());
            JSONObject priceTypeObj = priceTypeArr.getJSONObject(0);
            active = new ItemObj(getResources().getString(R.string.price_is_shown), priceTypeObj.getString("name"), 2, "price_type", true, true, 0);
            active.rowPosition = 1;
            active.isShowClearIcon = false;
            items.put("price_type", active);
            postParams.put("price_type",priceTypeObj.getString("id"));


            // Type 7 toggles, posted as "1" or "0" under their key when switched.
            items.put("installment", new ItemObj("", getResources().getString(R.string.installment), 7, "installment", true, false, -1));
            items.put("mortgage", new ItemObj("", getResources().getString(R.string.has_mortgage), 7, "mortgage", true, false, -1));
            active = new ItemObj(getResources().getString(R.string.has_exchange), "", 2, "exchange", true, false, -1);
            items.put("exchange", active);
            items.put("owner_type", new ItemObj(getResources().getString(R.string.account_type), "", 2, "owner_type", true, true, -1));

            // Add default value for comment_allowed field
            LinkedHashMap<String, JSONObject> commentObj = app.getMapData("comment_allowed");
            JSONArray commentAllowedData = new JSONArray(commentObj.values());
            // The comment permission preset is the entry with id 3, found by id rather than by
            // position, and it is posted immediately.
            JSONObject defaultCommentObj = Utilities.findObjByIdFromJSON(commentAllowedData, 3);
            int indexComment = Utilities.getPositionIndex(commentAllowedData, defaultCommentObj.getString("id"));
            active = new ItemObj(getResources().getString(R.string.who_can_comment), defaultCommentObj.getString("name"), 2, "comment_allowed", true, true, indexComment, 2);
            items.put("comment_allowed", active);
            postParams.put("comment_allowed", defaultCommentObj.getString("id"));

            items.put("phone_header", new ItemObj("", getResources().getString(R.string.phone), 0, "phone_header", true, false, -1));

            // Builds one row per saved phone: for two phones, rows phone_0 (first row of its
            // group) and phone_1 are added, phoneKey ends at 2, and postParams "phone" holds both
            // numbers.
            phoneKey = 0;
            phonesList = app.getPhones();

            for (int i = phoneKey; i < phonesList.size(); i++) {
                addPhone(phonesList.get(i));
                phoneKey++;
            }

            postParams.put("phone", new JSONArray(phonesList));

            // The add-phone and submit rows are appended last; hideFields treats the
            // second-to-last entry as a group end, and onActivityResult re-appends both after
            // adding a phone.
            addPhoneButton();

            // Ids without a case (outside 1 to 7) skip hideFields, so rows keep their constructor
            // visibility and row positions.
            switch (category_id){
                case 1:
                    hideFields(apartmentFields);
                    break;
                case 4:
                    hideFields(roomFields);
                    break;
                case 2:
                    hideFields(houseFields);
                    break;
                case 3:
                    hideFields(commercialFields);
                    requireFields(commercialRequireFields);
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
                    break;
            }

            // Runs after hideFields so the rent-only and sell-only changes below override the
            // category lists.
            ItemObj rental_term = items.get("rental_term");

            switch (type_id){
                case 1:
                    rental_term.isHidden = true;
                    // The title comes from a string named by type and category, e.g. type 1 and
                    // category 2 read "sell_2", and type 2 reads "rent_" plus the category; any
                    // other type_id leaves the title empty.
                    title = getResources().getString(getResources().getIdentifier("sell_" + category_id, "string", getPackageName()));
                    break;
                case 2:
                    rental_term.isHidden = false;
                    title = getResources().getString(getResources().getIdentifier("rent_" + category_id, "string", getPackageName()));
                    for(String key:hiddenRentFields){
                        ItemObj item = items.get(key);
                        item.isHidden = true;
                    }
                    postParams.remove("rental_term");
                    break;
            }

            setTitle(title);

            postAdAdapter = new PostAdAdapter(this, items);

            LinearLayoutManager layoutManager = new LinearLayoutManager(this);

            mRecyclerView = findViewById(R.id.recycle_view);

            // Deferred until after layout so getWidth is non-zero; for example a 1080 px list with
            // margin 16, padding 4, elevation 2 and spacing 8 gives (1080 - 32 - 8 - 4 - 16) / 3 =
            // 340 px per thumbnail.
            mRecyclerView.post(new Runnable() {
                @Override
                public void run() {
                    int parentMargin = (int)getResources().getDimension(R.dimen.default_margin);
                    int parentPadding = (int)getResources().getDimension(R.dimen.padding_xs);
                    int parentCardElevation = (int)getResources().getDimension(R.dimen.card_elevation);
                    int photoThumbSpacing = (int)getResources().getDimension(R.dimen.photo_thumb_spacing);
                    int maxElementsInOneRow = 3;

                    photoThumbWidth = (int) Math.floor((mRecyclerView.getWidth() - (parentMargin * 2) - (parentPadding * 2) - (parentCardElevation * 2) - (photoThumbSpacing * 2)) / maxElementsInOneRow);
                }
            });
            // Scrolling is left to the enclosing layout, and setHasFixedSize tells RecyclerView
            // that adapter changes do not resize it.
            mRecyclerView.setNestedScrollingEnabled(false);
            mRecyclerView.setHasFixedSize(true);
            // Keeps up to 20 off-screen rows bound before they are recycled.
            mRecyclerView.setItemViewCacheSize(20);
            mRecyclerView.setDrawingCacheEnabled(true);
            mRecyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
            mRecyclerView.setLayoutManager(layoutManager);
            postAdAdapter.setOnClick(this);
            mRecyclerView.setAdapter(postAdAdapter);

        } catch(JSONException e){
        }
    }

    /**
     * The region comes from the JSON saved under the "region_id" preference when its id is
     * positive, and its capital town comes from Utilities; otherwise region 1 and town 2 are used.
     * Re-putting existing keys in a LinkedHashMap keeps their place, so calls from
     * resetBuildingObj reset these rows without reordering the form.
     */
    private JSONObject setDefaultRegionTown(){
        int regionId = 1;
        int capitalTownId = 2;
        try {
            // A stored value that does not parse as JSON, or lacks "id", ends in the catch, which
            // returns null before either row is added.
            JSONObject jsonObject = new JSONObject(app.getStringFromPref("region_id"));
            if (jsonObject.getInt("id") > 0) {
                regionId = jsonObject.getInt("id");
                capitalTownId = Utilities.getCapitalIdByRegionId(regionId);
            }

            // The region index is taken from the same map order the bottom sheet lists, so
            // selectedIndex lines up with the sheet's positions.
            LinkedHashMap<String, JSONObject> regionObj = app.getMapData("region");
            JSONArray regionArr = new JSONArray(regionObj.values());
            // Add default value for region field
            JSONObject defaultRegion = Utilities.findObjByIdFromMap(regionObj, regionId);
            int indexRegion = Utilities.getPositionIndex(regionArr, defaultRegion.getString("id"));

            ItemObj region = new ItemObj(getResources().getString(R.string.region), defaultRegion.getString("name"), 2, "region", true, true, -1);
            region.selectedIndex = indexRegion;
            region.jsonkey = "towns";
            region.subkey = "town";
            region.isShowClearIcon = false;
            items.put("region", region);
            postParams.put("region", defaultRegion.getString("id"));

            // Add default value for town field
            ItemObj town = new ItemObj(getResources().getString(R.string.town), "", 2, "town", true, true, -1);
            JSONObject selfTown = new JSONObject();

            if(regionId > 0){

                JSONArray defaultTowns = defaultRegion.getJSONArray("towns");

                // A capital id of 0 falls back to the first town in the region's list; otherwise
                // the town is found by id and its position in that list is stored.
                if (capitalTownId == 0) {
                    town.selectedIndex = 0;
                    selfTown = defaultTowns.getJSONObject(0);
                } else {
                    selfTown = Utilities.findObjByIdFromJSON(defaultTowns, capitalTownId);
                    town.selectedIndex = Utilities.getPositionIndex(defaultTowns, selfTown.getString("id"));
                }
                // Storing the region's own towns in dataStr makes the town bottom sheet list only
                // those towns, since onItemClick prefers dataStr over the global map data.
                town.dataStr = defaultTowns.toString();
                town.title = selfTown.getString("name");
                town.isHidden = false;


                postParams.put("town", selfTown.getString("id"));
            }

            town.isShowClearIcon = false;
            // Choosing a town pushes that town's "districts" array into the district row and
            // clears the district params.
            town.subkey = "district";
            town.jsonkey = "districts";
            items.put("town", town);


            // The returned town object is the geo data for setDefaultMap, and it is an empty
            // object if the region branch was skipped.
            return selfTown;

        } catch(JSONException e){
            return null;
        }
    }

    /**
     * Seeds the map row with the given latitude and longitude plus optional map and zoom. The row
     * is required and starts at selectedIndex -1, so validation fails until a map result or a
     * chosen building confirms a point.
     */
    private void setDefaultMap(JSONObject geo_data){
        try{
            JSONObject obj = new JSONObject();
            obj.put("latitude", geo_data.get("latitude"));
            obj.put("longitude", geo_data.get("longitude"));

            if(geo_data.has("map")){
                obj.put("map", geo_data.getString("map"));
            }
            if(geo_data.has("zoom")){
                obj.put("zoom", geo_data.getString("zoom"));
            }

            ItemObj map = new ItemObj(getResources().getString(R.string.place_coord_on_map), "", 10, "map", true, true, -1, 2);

            map.dataStr = obj.toString();

            items.put("map", map);
        }
        catch(JSONException e){

        }
    }

    /**
     * Each phone row is a type 7 toggle whose dataStr holds {"status":true,"value":phone}; only
     * the row for phoneKey 0 gets row position 1, marking it as the first row of its group.
     */
    private void addPhone(String phone){
        try {

            JSONObject obj = new JSONObject();
            obj.put("status", true);
            obj.put("value", phone);
             String keyStr = "phone_"+phoneKey;
                ItemObj item = new ItemObj("", phone, 7, keyStr, true, false, -1, phoneKey == 0 ? 1 : 0);

            item.dataStr = obj.toString();

            items.put(keyStr, item);
        }
        catch(JSONException e){

        }
    }
    /**
     * Putting fresh keys appends them, so calling this after removing both rows moves them back to
     * the end of the form.
     */
    private void addPhoneButton(){
        ItemObj item = new ItemObj(getResources().getString(R.string.add_phone), "", 16, "addphone", true, false, -1, 2);
        items.put("addphone", item);
        ItemObj item_post = new ItemObj("", getResources().getString(R.string.post_ad), 8, "postad", true, false, -1);
        items.put("postad", item_post);
    }

    /**
     * Clears the row named by item.subkey and then its own subkey, down the chain: clearing the
     * region clears town, then district, and stops there because no row is keyed "micro_district".
     * Each cleared row's value is also removed from postParams.
     */
    private void resetDependencyItems(ItemObj item){
        if(item.subkey != null && !item.subkey.isEmpty() && items.containsKey(item.subkey)){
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
     * Position -1 is the clear action, also used by onActivityResult to blank address rows. Other
     * positions dispatch on the row type: text types store their value directly, list and map
     * types open a screen whose answer comes back later, and types 8 and 16 submit or add a phone.
     */
    @Override
    public void onItemClick(int position, ItemObj itemObj) {
        if(position == -1){
            itemObj.selectedIndex = -1;
            itemObj.title = "";
            itemObj.dataStr = null;
            itemObj.adapterPosition = null;
            itemObj.valStatus = "normal";
            itemObj.obj = null;
            itemObj.selectedData = null;

            resetDependencyItems(itemObj);
            postParams.remove(itemObj.key);

            postAdAdapter.notifyDataSetChanged();
            return;
        }

        try {

            // Plain text rows count as filled only while non-empty (selectedIndex 0, otherwise
            // -1); the raw string is posted under the row key.
            if(itemObj.type == 1){

                ItemObj obj = items.get(itemObj.key);
                obj.dataStr = itemObj.dataStr;
                obj.selectedIndex = obj.dataStr != null && !obj.dataStr.isEmpty() ? 0 : -1;
                postParams.put(itemObj.key,itemObj.dataStr);

            } else if(itemObj.type == 14){

                ItemObj obj = items.get(itemObj.key);
                obj.dataStr = itemObj.dataStr;
                obj.selectedIndex = 0;
                postParams.put(itemObj.key,itemObj.dataStr);

            } else if(itemObj.type == 3){

                // Description text is posted as typed and does not change selectedIndex.
                ItemObj obj = items.get(itemObj.key);
                obj.dataStr = itemObj.dataStr;
                postParams.put(itemObj.key,itemObj.dataStr);

            } else if(itemObj.type == 10){

                // Map, searchable list and phone screens all return on request code 1;
                // onActivityResult tells them apart by the "data" or "phone" extra.
                Intent intent = new Intent(PostAdActivity.this, MapSelectActivity.class);
                intent.putExtra("itemObj", itemObj);
                startActivityForResult(intent,1);

            } else if(itemObj.type == 2){
                // The sheet lists the row's dataStr when a parent choice has filled it, otherwise
                // the app's map data for the row key; adapterPosition is saved so the callback can
                // refresh this row and the rows below it.
                JSONArray listArr;
                if(itemObj.dataStr == null){
                    listArr = new JSONArray(app.getMapData(itemObj.key).values());
                } else {
                    listArr = new JSONArray(itemObj.dataStr);
                }
                itemObj.adapterPosition = position;
                bottomSheetCustomFragment = new BottomSheetCustomFragment(itemObj, listArr, this);
                bottomSheetCustomFragment.setCallback(this);
                bottomSheetCustomFragment.show(getSupportFragmentManager(), bottomSheetCustomFragment.getTag());

            } else if(itemObj.type == 6){
                JSONArray listArr;
                if(itemObj.dataStr == null){
                    listArr = new JSONArray(app.getMapData(itemObj.key).values());
                } else {
                    listArr = new JSONArray(itemObj.dataStr);
                }
                // Whatever searchable row is opened, each entry's jsonkey array is merged into
                // buildings by id, so the map holds entries from every list opened so far.
                for (int i = 0; i < listArr.length(); i++) {
                    JSONObject obj = (JSONObject) listArr.get(i);
                    if(obj.has(itemObj.jsonkey)){
                        if(obj.getJSONArray(itemObj.jsonkey).length() > 0){
                            JSONArray jsonArray = obj.getJSONArray(itemObj.jsonkey);
                            for(int n = 0; n < jsonArray.length(); n++)
                            {
                                JSONObject object = (JSONObject) jsonArray.get(n);
                                buildings.put(object.getString("id"), object);
                            }
                        }
                    }
                }
                Intent intent = new Intent(PostAdActivity.this, ListSearchTableView.class);
                intent.putExtra("itemObj", itemObj);
                intent.putExtra("position", position);
                intent.putExtra("title", itemObj.hint);
                startActivityForResult(intent,1);

            } else if(itemObj.type == 7){

                // Keys containing "phone" are phone toggles: switching one on adds the number if
                // it is not already there, switching it off removes it, and the whole list is
                // re-posted. Other toggles post "1" or "0", e.g. mortgage on gives "mortgage":"1".
                if(itemObj.key.contains("phone")){
                    JSONObject obj = new JSONObject(itemObj.dataStr);
                    String phone = obj.getString("value");
                    boolean status = obj.getBoolean("status");
                    if(status == true) {
                        if(!phonesList.contains(phone)){
                            phonesList.add(phone);
                        }
                    } else {
                        phonesList.remove(phone);
                    }
                    ItemObj item = items.get(itemObj.key);
                    if(item != null){
                        JSONObject obj2 = new JSONObject();
                        obj2.put("status", status);
                        obj2.put("value", phone);
                        item.dataStr = obj2.toString();
                    }
                    JSONArray phonesArray = new JSONArray(phonesList);
                    postParams.put("phone", phonesArray);
                } else {
                    JSONObject obj = new JSONObject(itemObj.dataStr);
                    boolean status = obj.getBoolean("status");
                    ItemObj item = items.get(itemObj.key);
                    if(item != null){
                        JSONObject obj3 = new JSONObject();
                        obj3.put("status", status);
                        item.dataStr = obj3.toString();
                    }
                    postParams.put(itemObj.key, status ? "1" : "0");
                }

            } else if(itemObj.type == 16){
                // The phone screen's result returns with a "phone" extra and is handled at the end
                // of onActivityResult.
                Intent intent = new Intent(PostAdActivity.this, UserAddPhoneEmailActivity.class);
                intent.putExtra("type", "phone");
                startActivityForResult(intent,1);

            } else if(itemObj.type == 8){
                submitAd();

            } else if(itemObj.type == 4){
                // With 30 thumbnails already shown the picker is not opened; otherwise the row's
                // FlowLayout is kept so new bitmaps can be drawn into it.
                if(numOfUploadedImages < 30){
                    photoFlowLayout = (FlowLayout)itemObj.obj;
                    startMediaPicker();
                } else {
                    Utilities.showToastMsg(activity, getResources().getString(R.string.photo_cannot_more_than, 30));
                }
            } else if(itemObj.type == 9){

                // An empty or missing link is posted as an empty string rather than removed;
                // submitAd drops empty strings only for hidden rows.
                if(itemObj.dataStr == null || itemObj.dataStr.isEmpty()){
                    postParams.put(itemObj.key, "");
                } else {
                    postParams.put(itemObj.key, itemObj.dataStr);
                }
                ItemObj obj = items.get(itemObj.key);
                obj.dataStr = itemObj.dataStr;
                obj.selectedData = itemObj.selectedData;
            }

        } catch(JSONException e){
        }
    }

    /**
     * itemObj is the row the sheet was opened for, parent is the chosen JSON entry and position
     * its index in the sheet. A child row is refilled from the entry first, then the map preset,
     * and finally the row's own title and value.
     */
    @Override
    public void bottomSheetItemClicked(ItemObj itemObj, int position, JSONObject parent) {
        bottomSheetCustomFragment.dismiss();
        ItemObj obj = items.get(itemObj.key);

        try{

            // Rows with a child, such as region to town or town to district, re-enable the child,
            // clear its choice and its grandchild's param, and load the child's list from the
            // entry's jsonkey array; the child stays hidden when that list is empty.
            if(itemObj.subkey != null && !itemObj.subkey.isEmpty()){


                ItemObj subItem = items.get(itemObj.subkey);
                subItem.isEnabled = true;
                subItem.selectedIndex = -1;
                subItem.title = "";
                subItem.isHidden = false;
                subItem.dataStr = parent.getString(itemObj.jsonkey);

                postParams.remove(subItem.key);
                postParams.remove(subItem.subkey);

                JSONArray jsonArray = new JSONArray(subItem.dataStr);

                if(jsonArray.length() < 1){
                    subItem.isHidden = true;
                }

                // The +1 here and the +2 below assume region, town and district sit next to each
                // other in items, as setDefaultRegionTown and init insert them.
                if(itemObj.adapterPosition != null )
                    postAdAdapter.notifyItemChanged(itemObj.adapterPosition + 1);

                // A new region also empties and hides the district row, until a town supplies its
                // districts.
                if (itemObj.key.equals("region")) {

                    ItemObj subItemDistrict = items.get("district");
                    subItemDistrict.isEnabled = true;
                    subItemDistrict.isHidden = true;
                    subItemDistrict.selectedIndex = -1;
                    subItemDistrict.title = "";
                    subItemDistrict.dataStr = null;

                    postParams.remove(subItemDistrict.key);
                    postParams.remove(subItemDistrict.subkey);


                    if(itemObj.adapterPosition != null )
                        postAdAdapter.notifyItemChanged(itemObj.adapterPosition + 2);
                }

            }

            // Entries with coordinates, such as a town, move the map preset through
            // preselectListItem with originalKey "map", which also clears any confirmed
            // coordinates.
            if(parent.has("latitude") && parent.has("longitude")){
                preselectListItem("map", "map", parent);
            }

            // Multi-select: selectedData is an array of chosen {id, name} objects; for ids 2 and 5
            // named A and B, the title becomes "A, B" and the param [2,5]. The joined name is
            // written into parent so the shared title assignment below picks it up.
            if(itemObj.inputType == 2 && itemObj.selectedData != null){

                obj.selectedData = itemObj.selectedData;

                JSONArray jsonArray = new JSONArray(obj.selectedData);

                List<String> stringList = new ArrayList<>();
                JSONArray jsonArray2 = new JSONArray();
                for(int n = 0; n < jsonArray.length(); n++)
                {
                    JSONObject object = jsonArray.getJSONObject(n);
                    stringList.add(object.getString("name"));
                    jsonArray2.put(object.getInt("id"));
                }
                parent.put("name", stringList.toString().replace("[","").replace("]",""));

                postParams.put(obj.key,jsonArray2);
            } else {
                postParams.put(obj.key,parent.getString("id"));

                // Parking type id 1 shows the builder row and opens its group; any other id hides
                // it. Either way the building choice is reset, which also resets region, town and
                // map to their defaults.
                if(obj.key.equals("parking_type")){
                    ItemObj active = items.get("builder");
                    if(parent.getInt("id") == 1){
                        active.isHidden = false;
                        obj.rowPosition = 1;
                    } else {
                        active.isHidden = true;
                        obj.rowPosition = 3;
                    }
                    resetBuildingObj(active);
                    active.rowPosition = 2;

                    if(active.adapterPosition != null )
                        postAdAdapter.notifyItemChanged(active.adapterPosition);
                }
            }

            // Single- and multi-select both finish here: title from the entry, index from the
            // sheet, and any error mark cleared.
            obj.title = parent.getString("name");
            obj.selectedIndex = position;
            obj.obj = itemObj.obj;
            obj.adapterPosition = itemObj.adapterPosition;

            obj.valStatus = "normal";

            if(itemObj.adapterPosition != null )
                postAdAdapter.notifyItemChanged(itemObj.adapterPosition);

        } catch(JSONException e){
        }
    }

    /**
     * Android 13 and later need a different permission set from older versions; without it,
     * permission is requested with code 123, and onRequestPermissionsResult calls this again once
     * it is granted.
     */
    public void startMediaPicker() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !Utilities.hasPermissions(this, Constants.STORAGE_PERMISSIONS_33)) {
            ActivityCompat.requestPermissions(
                    this,
                    Constants.STORAGE_PERMISSIONS_33,
                    123);

        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && !Utilities.hasPermissions(this, Constants.STORAGE_PERMISSIONS)) {
            ActivityCompat.requestPermissions(
                    this,
                    Constants.STORAGE_PERMISSIONS,
                    123);

        } else{
            try {
                Config config = new Config();
                config.setCameraHeight(R.dimen.app_camera_height);
                config.setToolbarTitleRes(R.string.custom_title);
                config.setSelectionMin(1);
                // The picker may return only the remaining quota: with 12 thumbnails shown, up to
                // 18 more. Its result arrives on request code 13.
                config.setSelectionLimit(30 - numOfUploadedImages);
                config.setPhotoUploadLimit(30);
                config.setSelectedBottomHeight(R.dimen.bottom_height);
                config.setSelectedCloseImage(R.drawable.ic_clear);
                config.setFlashOn(false);
                ImagePickerActivity.setConfig(config);

                startActivityForResult(new Intent(this, ImagePickerActivity.class), 13);

            } catch (SecurityException ex) {
                Utilities.showDialog(this, getResources().getString(R.string.error_occured_please_try_again));
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode){
            case 123:
                // Only the first permission result is checked before retrying the picker.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    startMediaPicker();
                } else {
                    Utilities.showDialog(this, getResources().getString(R.string.error_occured_please_try_again));
                }
                break;
        }
    }

    /**
     * Sends the queued bitmaps as one multipart request to /ads/{ad_id}/images, then always
     * finishes through submitComplete with the ad's slug and status.
     */
    public void uploadPhotos(String ad_id, String message, String ad_slug, int status) {

        final RequestParams params = new RequestParams();
        int i = 0;
        // Reverses photos in place, so files are sent newest first.
        if (photos.size() > 0) {
            Collections.reverse(photos);
        }
        // Each non-null bitmap becomes a full-quality JPEG under field "file[i]"; i advances only
        // after a successful encode, so the indexes stay consecutive when a bitmap is null or
        // fails.
        for (Bitmap bmp : photos) {

            if (bmp != null) {


                ByteArrayOutputStream stream = null;
                try {

                    stream = new ByteArrayOutputStream();

                    bmp.compress(Bitmap.CompressFormat.JPEG, 100, stream);

                    byte[] byte_arr = stream.toByteArray();

                    ByteArrayInputStream bs = new ByteArrayInputStream(byte_arr);

                    params.put("file["+i+"]", bs);

                    stream.close();

                    i++;

                } catch (Exception e) {

                    e.printStackTrace();

                } finally {
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }


        // Whatever the outcome value, submitComplete gets the same message; only a JSON error
        // while reading an object response appends the network notice to it.
        ApiRestClient.postPhotos("/ads/" + ad_id + "/images", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response != null) {
                        if (response.has("outcome")) {

                            if (response.getString("outcome").equals("success")) {

                                submitComplete(message, ad_slug, status);

                            } else {
                                submitComplete(message, ad_slug, status);
                            }
                        }
                    }
                } catch (JSONException e) {
                    submitComplete(message + " " + getResources().getString(R.string.photos_cannot_be_uploaded_because_network_issues), ad_slug, status);
                }

                progressDialog.hide();
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {

                submitComplete(message, ad_slug,status);

                progressDialog.hide();
            }
            // Called when request fails
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                submitComplete(message, ad_slug,status);
                progressDialog.hide();
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                submitComplete(message, ad_slug,status);
                progressDialog.hide();
            }
        });
    }

    /**
     * Only RESULT_OK is handled. Code 13 carries picked images; any other code carries either a
     * "data" row from the list or map screen or a new "phone".
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode == RESULT_OK) {
            try {
                if ((requestCode == 13) && resultCode == RESULT_OK) {
                    ArrayList uriList = intent.getParcelableArrayListExtra("image_uris");
                    // URIs are turned into bitmaps, and each one is queued and drawn by addPhoto.
                    ArrayList<Bitmap> photosListBmp = Utilities.convertUriToBitmap(activity, uriList, intent);
                    if(photosListBmp != null && photosListBmp.size() > 0) {
                        for(Bitmap bmp:photosListBmp) {
                            addPhoto(bmp);
                        }
                    }
                } else {
                    ItemObj itemObj;

                    ItemObj obj = null;
                    if(intent.hasExtra("data")){

                        itemObj = (ItemObj) intent.getSerializableExtra("data");
                        // A returned key packs the row key and ids separated by "__":
                        // "district__12__40" targets the district row with district 12 and
                        // micro-district 40, while "builder__7" targets the builder row.
                        String[] keysArray = itemObj.key.split("__");

                        if(keysArray.length > 0){
                            obj = items.get(keysArray[0]);

                            if (keysArray[0].equals("builder")) {
                                // A two-part builder title keeps only the part after the
                                // separator.
                                String[] obj_titles = itemObj.title.split("__");
                                itemObj.title = obj_titles.length > 1 ? obj_titles[1] : obj_titles[0];

                                // dataStr holds the building id; an id missing from buildings
                                // resets the building and all fields derived from it.
                                JSONObject selectedBuildingData = buildings.get(itemObj.dataStr);

                                if(selectedBuildingData == null){
                                    resetBuildingObj(itemObj);
                                } else {
                                    // Each attribute the building has is copied into its row.
                                    // Order matters: the region fills the town list and the town
                                    // fills the district list, and building_type runs after
                                    // material_id so it wins when both are present.
                                    if (selectedBuildingData.has("serie")) {
                                        preselectListItem("serie", "serie", selectedBuildingData);
                                    }
                                    if (selectedBuildingData.has("material_id")) {
                                        preselectListItem("building_type", "material_id", selectedBuildingData);
                                    }
                                    if (selectedBuildingData.has("completion_year")) {
                                        preselectListItem("year", "completion_year", selectedBuildingData);
                                    }
                                    if (selectedBuildingData.has("ceiling_height") && !selectedBuildingData.isNull("ceiling_height")) {
                                        preselectListItem("ceiling_height", "ceiling_height", selectedBuildingData);
                                    }
                                    if (selectedBuildingData.has("heating")) {
                                        preselectListItem("heating", "heating", selectedBuildingData);
                                    }

                                    if (selectedBuildingData.has("floors")) {
                                        preselectListItem("floors", "floors", selectedBuildingData);
                                    }
                                    if (selectedBuildingData.has("building_type")) {
                                        preselectListItem("building_type", "building_type", selectedBuildingData);
                                    }

                                    if (selectedBuildingData.has("region_id")) {
                                        preselectListItem("region", "region_id", selectedBuildingData);
                                    }
                                    if (selectedBuildingData.has("town_id")) {
                                        preselectListItem("town", "town_id", selectedBuildingData);
                                    }
                                    if (selectedBuildingData.has("district_id")) {
                                        preselectListItem("district", "district_id", selectedBuildingData);
                                    }
                                    // Text fields missing or null in the building are cleared
                                    // through the position -1 path, so values from a previous
                                    // building do not linger.
                                    if (selectedBuildingData.has("street") && !selectedBuildingData.isNull("street")) {
                                        preselectListItem("address", "street", selectedBuildingData);
                                    } else {
                                        onItemClick(-1, items.get("address"));
                                    }
                                    if (selectedBuildingData.has("house_number") && !selectedBuildingData.isNull("house_number")) {
                                        preselectListItem("house_number", "house_number", selectedBuildingData);
                                    } else {
                                        onItemClick(-1, items.get("house_number"));
                                    }
                                    if (selectedBuildingData.has("crossing") && !selectedBuildingData.isNull("crossing")) {
                                        preselectListItem("crossing", "crossing", selectedBuildingData);
                                    } else {
                                        onItemClick(-1, items.get("crossing"));
                                    }
                                    if (selectedBuildingData.has("latitude") && selectedBuildingData.has("longitude")) {
                                        preselectListItem("map", "builder", selectedBuildingData);
                                    }
                                    // The building id is posted only when the building was found.
                                    postParams.put("building_id",itemObj.dataStr);
                                }


                            } else if (keysArray[0].equals("district")){
                                // A two-level district title is shown joined by a comma, e.g.
                                // "Center__North" becomes "Center, North".
                                itemObj.title = itemObj.title.replace("__", ", ");

                                obj = items.get(keysArray[0]);

                                // A district result carrying coordinates moves the map preset
                                // only; it leaves the map's confirmation state alone.
                                if(itemObj.selectedData != null){

                                    ItemObj subItemMap = items.get("map");

                                    JSONObject selectedData = new JSONObject(itemObj.selectedData);

                                    JSONObject obj2 = new JSONObject();
                                    obj2.put("latitude", selectedData.get("latitude"));
                                    obj2.put("longitude", selectedData.get("longitude"));

                                    if(selectedData.has("map")){
                                        obj2.put("map", selectedData.getString("map"));
                                    }

                                    subItemMap.dataStr = obj2.toString();
                                    subItemMap.obj = null;

                                    int pos = Utilities.getPositionFromHashMapByKey(items, "map");
                                    if(pos > -1)
                                        postAdAdapter.notifyItemChanged(pos);
                                }

                                // Three parts post both district and micro-district ids; two parts
                                // post the district and drop any earlier micro-district.
                                if(keysArray.length == 3){
                                    postParams.put(obj.key, keysArray[1]);
                                    postParams.put(obj.subkey, keysArray[2]);
                                } else {
                                    postParams.put(obj.key, keysArray[1]);
                                    postParams.remove(obj.subkey);
                                }

                            } else if (keysArray[0].equals("map")){
                                // The chosen point is posted as separate latitude and longitude
                                // params, and selectedData keeps it for the map row.
                                obj = items.get(keysArray[0]);

                                if(itemObj.selectedData != null) {
                                    obj.selectedData = itemObj.selectedData;
                                    obj.obj = null;

                                    JSONObject selectedData = new JSONObject(itemObj.selectedData);
                                    postParams.put("latitude", selectedData.get("latitude"));
                                    postParams.put("longitude", selectedData.get("longitude"));
                                }
                            }

                        }

                        // Every "data" result ends by copying the returned title and index into
                        // the stored row and clearing its error mark.
                        obj.title = itemObj.title;
                        obj.selectedIndex = itemObj.selectedIndex;

                        obj.valStatus = "normal";

                        if(itemObj.adapterPosition != null ) {
                            obj.adapterPosition = itemObj.adapterPosition;
                            postAdAdapter.notifyItemChanged(itemObj.adapterPosition);
                        } else {
                            postAdAdapter.notifyDataSetChanged();
                        }

                    } else if(intent.hasExtra("phone")){

                        String phone = intent.getExtras().getString("phone");

                        // add new phone to PostAd items
                        addPhone(phone);
                        // The new row was keyed with the old phoneKey, so the counter moves on
                        // only after addPhone.
                        phoneKey++;
                        phonesList.add(phone);
                        // Removing and re-adding the button rows keeps them after the new phone
                        // row.
                        items.remove("addphone");
                        items.remove("postad");
                        addPhoneButton();
                        JSONArray phonesArray = new JSONArray(phonesList);
                        try {
                            postParams.put("phone", phonesArray);
                        } catch(JSONException e){

                        }

                        postAdAdapter.notifyDataSetChanged();
                    }
                }
            }

            catch(JSONException e){
            }
        }
    }

    /**
     * Clears the given row, restores region, town and map defaults, then clears every row and
     * param a building can set. Keys without a row, such as building_id, latitude and longitude,
     * only have their param removed.
     */
    private void resetBuildingObj(ItemObj subItem){

        subItem.title = "";
        subItem.dataStr = null;
        subItem.selectedIndex = -1;
        subItem.valStatus = "normal";
        subItem.obj = null;
        subItem.selectedData = null;
        setDefaultMap(setDefaultRegionTown());

        List<String> keys = Arrays.asList("district", "builder", "serie", "material", "year", "building_type", "ceiling_height", "heating", "floors", "address", "house_number", "crossing", "completion_year", "latitude", "longitude", "building_id");
        for(String key:keys){
            ItemObj active = items.get(key);
            if(active != null){
                active.selectedIndex = -1;
                active.title = "";
                active.dataStr = null;
                active.valStatus = "normal";
                active.obj = null;
                active.selectedData = null;
                resetDependencyItems(active);
            }
            postParams.remove(key);
        }

    }

    /**
     * The bitmap is queued even when no FlowLayout has been captured; then nothing is drawn and
     * numOfUploadedImages stays the same.
     */
    public void addPhoto(Bitmap bitmap) {

        photos.add(bitmap);

        int layout = R.layout.photo_thumb_item;

        final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final View view = inflater.inflate(layout, null);

        if (photoFlowLayout == null)
        {
            return;
        }

        // The add button and each thumbnail get the computed width, and the gallery switches to
        // left alignment once it holds a thumbnail.
        LinearLayout addPhotoButton = photoFlowLayout.findViewById(R.id.addPhotoLayout);
        ViewGroup.LayoutParams params = addPhotoButton.getLayoutParams();
        params.width = photoThumbWidth;
        addPhotoButton.setLayoutParams(params);
        photoFlowLayout.setGravity(Gravity.LEFT);

        ImageView photoThumb = view.findViewById(R.id.photoThumb);
        ViewGroup.LayoutParams paramsImage = photoThumb.getLayoutParams();
        paramsImage.width = photoThumbWidth;
        photoThumb.setLayoutParams(paramsImage);
        photoThumb.setImageBitmap(bitmap);

        // The bitmap tagged on the delete button lets the click remove that exact entry from
        // photos.
        ImageButton deleteButton = view.findViewById(R.id.deleteThumb_btn);
        deleteButton.setTag(bitmap);
        deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Deleting the last thumbnail re-centres the add button.
                photoFlowLayout.removeView(view);
                numOfUploadedImages--;
                photos.remove(v.getTag());
                if(numOfUploadedImages == 0){
                    photoFlowLayout.setGravity(Gravity.CENTER);
                }
            }

        });
        photoFlowLayout.addView(view);
        numOfUploadedImages++;
    }

    /**
     * Copies data[originalKey] into the row named key. keyData maps id-style names to postParams
     * names (material_id to building_type, region_id to region, and so on), and the value is
     * posted under keyData at the end.
     */
    private void preselectListItem(String key, String originalKey, JSONObject data) {
        String keyData;

        try {
            if (originalKey.equals("material_id")) {
                keyData = "building_type";
            } else if (originalKey.equals("region_id")) {
                keyData = "region";
            } else if (originalKey.equals("town_id")) {
                keyData = "town";
            }  else if (originalKey.equals("district_id")) {
                keyData = "district";
            }  else {
                keyData = originalKey;
            }

            // An Integer or Float value below 1 aborts without changes, e.g. "floors":0 leaves the
            // floors row untouched.
            if(data.has(originalKey)) {
                if(Integer.class.isInstance(data.get(originalKey)) || Float.class.isInstance(data.get(originalKey))){
                    if(data.getInt(originalKey) < 1){
                        return;
                    }
                }
            }


            ItemObj obj;
            obj = items.get(key);

            // Hidden rows are skipped entirely, so nothing is posted for them.
            if(obj.isHidden){
                return;
            }

            // List rows find the entry by id in the app's map data, take its position and name,
            // and load the child row's list from the entry, using jsonkey when set, otherwise
            // subkey.
            if(obj.type == 2){

                LinkedHashMap<String, JSONObject> listObj = app.getMapData(key);
                JSONArray listArr = new JSONArray(listObj.values());

                JSONObject selectedObj = Utilities.findObjByIdFromMap(listObj, data.getInt(originalKey));

                if(selectedObj != null){
                    int index = Utilities.getPositionIndex(listArr, selectedObj.getString("id"));
                    obj.selectedIndex = index;
                    obj.title = selectedObj.getString("name");

                    if(obj.subkey != null && !obj.subkey.isEmpty()) {

                        ItemObj subItem = items.get(obj.subkey);
                        subItem.isEnabled = true;
                        //ITEM_DATA_REFS_TO_API_DATA: if jsonkey than get data of jsonkey, otherwise of subkey, e.g.: { "title": "Микрорайоны", "subkey": "micro_district", "jsonkey": "micro_districts" },
                        subItem.dataStr = selectedObj.getString(obj.jsonkey != null && !obj.jsonkey.isEmpty() ? obj.jsonkey : obj.subkey);
                    }
                }

            }  else if(obj.type == 6){

                // Only the district row is handled among searchable rows. data.get throws when
                // district_id or microdistrict_id is absent, and JSONObject.NULL equals null, so
                // the checks below catch JSON nulls.
                if(key.equals("district")){
                  // No district and no micro-district: the row is hidden, no longer required, and
                  // both params are dropped.
                  if (data.get("district_id").equals(null) && data.get("microdistrict_id").equals(null)) {
                    obj.title = "";
                    postParams.remove("district");
                    postParams.remove("micro_district");
                    obj.selectedIndex = -1;
                    obj.isHidden = true;
                    obj.isRequired = false;
                  } else {
                    // District only: the district's name is the title and micro_district is
                    // dropped. With both ids the title reads "District, Micro" and the district id
                    // is posted by the final put below.
                    if (data.get("microdistrict_id").equals(null)) {
                      JSONObject district = Utilities.findObjByIdFromMap(app.getMapData("district"), data.getInt("district_id"));
                      obj.title = district.getString("name");
                      String property = data.getString("district_id");
                      postParams.put("district", property);
                      postParams.remove("micro_district");
                      obj.selectedIndex = Utilities.getIndexFromTwoLevelList(new JSONArray(app.getMapData("district").values()), "district", "micro_districts", "district", data.getInt("district_id"));
                    } else {
                      JSONObject district2 = Utilities.findObjByIdFromMap(app.getMapData("district"), data.getInt("district_id"));
                      JSONObject microDistrict = Utilities.findObjByIdFromMap(app.getMapData("micro_district"), data.getInt("microdistrict_id"));
                      obj.title = district2.getString("name") + ", " + microDistrict.getString("name");
                      String property2 = data.getString("microdistrict_id");
                      obj.selectedIndex = Utilities.getIndexFromTwoLevelList(new JSONArray(app.getMapData("district").values()), "district", "micro_districts", "micro_districts", data.getInt("microdistrict_id"));
                      postParams.put("micro_district", property2);
                    }
                    obj.isHidden = false;
                    obj.isRequired = true;
                  }
                }

            } else if(obj.type == 10){

                // The map preset always takes the data's coordinates; only a building confirms
                // them (selectedIndex 1, active map attached, coordinates posted), while other
                // sources clear any confirmed point.
                JSONObject obj2 = new JSONObject();
                obj2.put("latitude", data.get("latitude"));
                obj2.put("longitude", data.get("longitude"));

                if(data.has("map")){
                    obj2.put("map", data.getString("map"));
                }
                if(data.has("zoom")){
                    obj2.put("zoom", data.getString("zoom"));
                }

                obj.dataStr = obj2.toString();

                if(originalKey.equals("builder")){
                    String activeMap = Utilities.getActiveMap(app.mapData, data);
                    if(activeMap != null){
                        obj2.put("map", activeMap);
                    }
                    obj.selectedData = obj2.toString();
                    obj.selectedIndex = 1;
                    obj.obj = null;
                    postParams.put("latitude", data.get("latitude"));
                    postParams.put("longitude", data.get("longitude"));
                } else {
                    obj.selectedData = null;
                    obj.obj = null;
                    obj.selectedIndex = -1;
                    postParams.remove("latitude");
                    postParams.remove("longitude");
                }

            } else if(obj.type == 1){
                // Text rows take the value as a string for both the title and the stored text.
                obj.title = data.getString(originalKey);
                obj.dataStr = data.getString(originalKey);
            }

            int pos = Utilities.getPositionFromHashMapByKey(items, key);
            if(pos > -1)
                postAdAdapter.notifyItemChanged(pos);

            // The value is posted under keyData, after the row has been updated: as is for text
            // rows and as an int for the others.
            if(data.has(originalKey)) {
                postParams.put(keyData, obj.type == 1 ? data.get(originalKey) : data.getInt(originalKey));
            }

        } catch(JSONException e) {
            Log.d("MyActivity", "preselectListItem() JSONException ex = " + e.toString() + " OnKey = " + key);
        }

    }

    /**
     * Sends the ad after validation and a phone check. Empty values of hidden rows are removed;
     * names() returns a separate array, so removing keys inside the loop is fine.
     */
    private void submitAd() {
        // Validate all fields
        if(!isValideToSubmit()){
            return;
        }
        if(phonesList.size() < 1){
            Utilities.showDialog(this, getResources().getString(R.string.one_phone_at_least_needed));
            return;
        }

        progressDialog.show();

        Utilities.showToastMsg(this.rootActivity, getResources().getString(R.string.data_loading));

        try {

            JSONArray jsonArray = postParams.names ();
            for (int i = 0; i < jsonArray.length(); i++) {

                String key = jsonArray.getString (i);
                String value = postParams.getString (key);
                ItemObj itemObj = items.get(key);

                if(value.isEmpty()){
                    if(itemObj != null && itemObj.isHidden){
                        postParams.remove(key);
                    }
                }
            }

            // The price text is re-posted from its row; for price type 1 it is multiplied by the
            // square, e.g. square 50 and price 1000 give 50000.0.
            ItemObj price_type = items.get("price_type");
            postParams.put("price", items.get("price").dataStr);
            if(!price_type.isHidden && postParams.getInt("price_type") == 1){
                double total = postParams.getDouble("square") * postParams.getInt("price");
                postParams.put("price", total);
            }

            postParams.put("bypass_ad_limit", 1);

        } catch(JSONException e){

        }



        // On success the body's data gives ad_id, slug and status; a returned token logs the user
        // in before photos are uploaded, or submitComplete runs straight away when there are none.
        ApiRestClient.postJsonBody("/ads", postParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response != null) {
                        if (response.has("outcome")) {

                            if (response.getString("outcome").equals("success")) {

                                JSONObject data = response.getJSONObject("data");

                                String message = getResources().getString(R.string.post_ad_success_msg);

                                if(data.has("token")) {
                                    app.loginUser(data.getString("token"), getContentResolver());
                                }

                                if(photos.size() > 0) {
                                    Utilities.showToastMsg(activity, getResources().getString(R.string.loading_photos));
                                    uploadPhotos(data.getString("ad_id"), message, data.getString("slug"), data.getInt("status"));
                                } else {
                                    submitComplete(message, data.getString("slug"), data.getInt("status"));
                                }
                            } else {
                                Utilities.showDialog(PostAdActivity.this, getResources().getString(R.string.error_post_ad));
                                progressDialog.hide();
                            }
                        }
                    }

                } catch (JSONException e) {
                    Utilities.showDialog(PostAdActivity.this, getResources().getString(R.string.error_post_ad));
                    progressDialog.hide();
                }
            }
            @Override
            public void onStart() {
            }
            @Override
            public void onProgress(long bytesWritten, long totalSize) {
            }
            // A JSON array answer is treated as a failed post.
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                Utilities.showDialog(PostAdActivity.this, getResources().getString(R.string.error_post_ad));
                progressDialog.hide();
            }
            // An error body with outcome "error" shows the server's user_message when present,
            // otherwise a fixed fallback message.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                try {
                    String user_error = "Ошибка регистрации";
                    if(errorResponse != null){
                        if(errorResponse.has("outcome")){
                            if(errorResponse.getString("outcome").equals("error")){

                                JSONObject jsonObject = errorResponse.getJSONObject("data");

                                if(jsonObject != null){
                                    if(jsonObject.has("user_message")) {
                                        user_error = jsonObject.getString("user_message");
                                    }
                                }

                                Utilities.showDialog(rootActivity, user_error);
                            }
                        }
                    }
                } catch (JSONException ex) {
                    Utilities.showDialog(PostAdActivity.this, getResources().getString(R.string.error_post_ad));
                }
                progressDialog.hide();
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                Utilities.showDialog(PostAdActivity.this, getResources().getString(R.string.error_post_ad));
                progressDialog.hide();
            }
        });
    }

    /**
     * Status 4 reopens the ads list with the slug in "unpaid_ad_data" and brings an existing list
     * to the front. Any other status goes to the paid-services screen and flags the user cabinet
     * for refresh; both paths close this activity.
     */
    private void submitComplete(String message, String ad_slug, int status) {

        Intent intent;

        switch(status){
            case 4:
                try {
                    JSONObject data = new JSONObject();
                    data.put("ad_slug", ad_slug);

                    intent = new Intent(PostAdActivity.this, AdsListActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.putExtra("unpaid_ad_data", data.toString());
                    startActivity(intent);
                    finish();

                } catch (JSONException e) {

                }
                break;

            default:
                intent = new Intent(PostAdActivity.this, AddPaidServicesActivity.class);
                intent.putExtra("ad_slug", ad_slug); // 'slug', 'status' полученные при отправке на сервер
                intent.putExtra("msg", message);
                startActivity(intent);
                SharedData.refreshUserCabinet = true;
                finish();
                break;
        }
    }

    /**
     * Walks items in order: listed keys are hidden and every other row is shown with row position
     * 0, except that a row just after a header gets 1. For visible rows header, B, C, header, B is
     * 1 and C is 2; hidden rows never become prevField, so a group ends at its last visible row.
     */
    private void hideFields(List<String> fields) {
        ItemObj prevField = null;
        boolean headerAdded = false;
        int counter = 0;

        Set set = items.entrySet();
        Iterator iterator = set.iterator();
        while(iterator.hasNext()) {
            Map.Entry mentry = (Map.Entry)iterator.next();
            ItemObj obj = (ItemObj)mentry.getValue();

            if(fields.contains((String)mentry.getKey())){
                obj.isHidden = true;
            } else {
                obj.isHidden = false;
                obj.rowPosition = 0;

                if(headerAdded){
                    obj.rowPosition = 1;
                    headerAdded = false;

                }
                switch(obj.type) {
                    case 0:
                         // A header closes the group of the previous visible field
                        if(prevField != null){
                            prevField.rowPosition = 2;
                        }
                        headerAdded = true;
                        break;
                }
                // The entry before the last one closes its group
                if(counter == (items.size()-2)){
                    obj.rowPosition = 2;
                }

                prevField = obj;

            }
            counter++;
        }
    }

    /**
     * Only adds the required flag, and every listed key has to exist in items or the lookup yields
     * null.
     */
    private void requireFields(List<String> fields) {
        for (String field : fields) {
            ItemObj item = items.get(field);
            item.isRequired = true;
        }
    }

    /**
     * Checks visible required rows in display order and stops at the first failure, marking it,
     * naming it in a toast and scrolling to it. pos counts hidden rows too, matching the adapter
     * positions used elsewhere.
     */
    private boolean isValideToSubmit(){
        if(items.size() < 1){
            return false;
        }

        int pos = 0;

        Set set = items.entrySet();
        Iterator iterator = set.iterator();
        while(iterator.hasNext()) {
            Map.Entry mentry = (Map.Entry)iterator.next();
            ItemObj obj = (ItemObj)mentry.getValue();

            if(obj.isRequired && !obj.isHidden){
                // Fails when nothing is chosen (selectedIndex below 0) or when a required
                // inputType 3 row holds "0" or "0.".
                if(obj.selectedIndex < 0 || (obj.inputType == 3 && (obj.dataStr.equals("0.") || obj.dataStr.equals("0")))){
                    obj.valStatus = "error";
                    postAdAdapter.notifyItemChanged(pos);
                    Utilities.showToastMsg(rootActivity, getResources().getString(R.string.field_not_filled) + "\n\"" + obj.hint + "\"");
                    mRecyclerView.clearFocus();
                    mRecyclerView.scrollToPosition(pos);
                    return false;
                } else {
                    // The floors row also checks the posted floor against the posted floor count,
                    // with a missing value counting as 0: floor 9 with 5 floors is an error.
                    if(obj.key.equals("floors")){
                        try {
                            int floor = postParams.has("floor") ? postParams.getInt("floor") : 0;
                            int floors = postParams.has("floors") ? postParams.getInt("floors") : 0;
                            if (floor > floors) {
                                obj.valStatus = "error";
                                postAdAdapter.notifyItemChanged(pos);
                                Utilities.showToastMsg(rootActivity, getResources().getString(R.string.check_entered_floors));
                                mRecyclerView.scrollToPosition(pos);
                                return false;
                            } else {
                                obj.valStatus = "normal";
                                postAdAdapter.notifyItemChanged(pos);
                            }
                        }  catch(JSONException e){
                        }
                    } else if(Arrays.asList(Constants.INPUT_FIELD_TYPES).contains(obj.type)){
                        obj.valStatus = "normal";
                        postAdAdapter.notifyItemChanged(pos);
                    }
                }
            }
            pos++;
        }

        return true;
    }

    /**
     * Reports the screen name to Firebase Analytics on every resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mFirebaseAnalytics.setCurrentScreen(this, getResources().getString(R.string.post_ad), null);
    }

    /**
     * Required by SelfInfoListener; the profile image has no use on this form.
     */
    @Override
    public void onSelfProfileImageLoaded(Bitmap obj) {

    }
}
