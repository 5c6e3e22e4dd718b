/*
 * Builds a property ad form and sends it to the server. A map of ItemObj rows, filled in init
 * after the user's own profile loads, feeds a RecyclerView through PostAdAdapter. A JSONObject of
 * request parameters is kept in step as rows are picked, typed or cleared. Row taps arrive in
 * onItemClick, which either edits the row in place or opens a bottom sheet, a list search screen,
 * the map picker, the phone screen or the image picker; their answers come back through
 * bottomSheetItemClicked and onActivityResult. On submit the rows are validated and the ad JSON is
 * posted, then the picked bitmaps are uploaded to the new ad before the next screen opens.
 */
package com.selbevia.housekg.ads;

import android.app.Activity;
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

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.view.LayoutInflaterCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selbevia.housekg.R;
import com.selbevia.housekg.adapters.PostAdAdapter;
import com.selbevia.housekg.base.BaseActivity;
import com.selbevia.housekg.common.Constants;
import com.selbevia.housekg.common.SharedData;
import com.selbevia.housekg.common.Utilities;
import com.selbevia.housekg.helpers.bottomsheet.BottomSheetCustomFragment;
import com.selbevia.housekg.helpers.listsearch.ListSearchTableView;
import com.selbevia.housekg.models.ItemObj;
import com.selbevia.housekg.network.ApiRestClient;
import com.selbevia.housekg.pages.AddPaidServicesActivity;
import com.selbevia.housekg.pages.MapSelectActivity;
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens to three sources: row taps from PostAdAdapter, choices from BottomSheetCustomFragment,
 * and the self-info load that triggers init. Most of the state below is set only once init has
 * run.
 */
public class PostAdActivity extends BaseActivity implements PostAdAdapter.OnItemClicked,
        BottomSheetCustomFragment.CallbackClass, SharedData.SelfInfoListener {

  /**
   * Static reference assigned in init. It is later used as the Context for toasts and for
   * converting picked image URIs, so it holds the most recently initialised instance.
   */
  public static Activity activity;
  /**
   * Form rows keyed by item key. Insertion order is the row order handed to the adapter, and
   * hideFields, isValideToSubmit and the +1/+2 notifications after a region pick rely on it.
   * Putting a new value under an existing key keeps that key's position.
   */
  public LinkedHashMap<String, ItemObj> items;
  private PostAdAdapter postAdAdapter;
  /**
   * Kept so that the selection callback can dismiss the sheet opened for the tapped row.
   */
  private BottomSheetCustomFragment bottomSheetCustomFragment;
  /**
   * Request body sent to /ads. Keys usually match item keys, but some rows write other names, such
   * as micro_district, latitude, longitude or building_id.
   */
  public JSONObject postParams;
  private RecyclerView mRecyclerView;
  /**
   * Read from the intent in init. It chooses the hide and require lists, the square label, the
   * price type label and which square multiplies a per-unit price.
   */
  private int category_id;
  /**
   * Bitmaps waiting for upload, in the order they were added. Each thumbnail's delete button
   * removes its own bitmap from this list.
   */
  public ArrayList<Bitmap> photos;
  /**
   * Number of thumbnails currently shown. The photo row refuses to open the picker at 30, and
   * startMediaPicker uses the count to size the picker's selection limit.
   */
  public int numOfUploadedImages = 0;
  /**
   * The photo row's FlowLayout, taken from the tapped row's obj before the picker opens. addPhoto
   * adds thumbnails to it and shows nothing while it is null.
   */
  private FlowLayout photoFlowLayout;
  /**
   * Thumbnail width in pixels. It stays 100 until the RecyclerView has been measured and the
   * runnable posted in init recomputes it.
   */
  private int photoThumbWidth = 100;
  /**
   * Building entries keyed by id. They are gathered from the nested lists of a type 6 row when its
   * search screen opens, and looked up when a builder result returns.
   */
  public LinkedHashMap<String, JSONObject> buildings;
  /**
   * Phone numbers currently ticked for the ad. They are sent as the phone array, and a submit
   * needs at least one.
   */
  private List<String> phonesList;
  /**
   * Next suffix for phone_N row keys, so that each added phone gets a distinct key.
   */
  private int phoneKey;

  /**
   * Keys hidden for flats. Each category below has its own list of this kind. The list goes to
   * hideFields, which shows every key that is not listed.
   */
  private final List<String> apartmentFields = Arrays.asList(
          "commercial_type",
          "material",
          "room_location",
          "room_option",
          "parking_type",
          "land_square_about",
          "land_square",
          "land_location",
          "land_amenities",
          "land_options",
          "irrigation",
          "canalization",
          "water",
          "electricity",
          "options"
  );

  private final List<String> roomFields = Arrays.asList(
          "commercial_type",
          "parking_type",
          "serie",
          "builder",
          "building_type",
          "material",
          "condition",
          "year",
          "living_square",
          "land_square_about",
          "land_square",
          "land_location",
          "land_amenities",
          "land_options",
          "irrigation",
          "canalization",
          "water",
          "toilet",
          "electricity",
          "gas",
          "balcony",
          "door",
          "parking",
          "flooring",
          "ceiling_height",
          "safety",
          "flat_options",
          "options",
          "price_type"
  );

  private final List<String> houseFields = Arrays.asList(
          "commercial_type",
          "builder",
          "room_location",
          "room_option",
          "parking_type",
          "serie",
          "building_type",
          "floor",
          "land_location",
          "land_amenities",
          "flat_options",
          "land_options",
          "irrigation",
          "balcony",
          "door",
          "parking"
  );

  private final List<String> commercialFields = Arrays.asList(
          "rooms",
          "room_location",
          "room_option",
          "parking_type",
          "serie",
          "building_type",
          "living_square",
          "kitchen_square",
          "land_location",
          "land_amenities",
          "land_options",
          "irrigation",
          "toilet",
          "canalization",
          "water",
          "electricity",
          "gas",
          "balcony",
          "door",
          "parking",
          "furniture",
          "flooring",
          "flat_options",
          "options"
  );

  private final List<String> areaFields = Arrays.asList(
          "commercial_type",
          "about_object",
          "room_location",
          "room_option",
          "parking_type",
          "land_square_about",
          "rooms",
          "builder",
          "serie",
          "building_type",
          "material",
          "year",
          "floor",
          "floors",
          "heating",
          "square",
          "living_square",
          "kitchen_square",
          "condition",
          "phone_info",
          "internet",
          "irrigation",
          "canalization",
          "water",
          "electricity",
          "gas",
          "balcony",
          "door",
          "parking",
          "furniture",
          "flooring",
          "ceiling_height",
          "safety",
          "toilet",
          "flat_options",
          "options"
  );

  private final List<String> dachaFields = Arrays.asList(
          "commercial_type",
          "builder",
          "room_location",
          "parking_type",
          "room_option",
          "serie",
          "building_type",
          "year",
          "floor",
          "floors",
          "living_square",
          "kitchen_square",
          "internet",
          "toilet",
          "land_amenities",
          "land_options",
          "land_location",
          "balcony",
          "door",
          "parking",
          "flooring",
          "ceiling_height",
          "safety",
          "flat_options"
  );

  private final List<String> garajFields = Arrays.asList(
          "commercial_type",
          "rooms",
          "room_location",
          "room_option",
          "builder",
          "serie",
          "building_type",
          "material",
          "year",
          "floor",
          "floors",
          "square_about",
          "square",
          "living_square",
          "kitchen_square",
          "heating",
          "characteristics",
          "condition",
          "phone_info",
          "toilet",
          "internet",
          "land_square_about",
          "land_square",
          "land_location",
          "land_amenities",
          "land_options",
          "irrigation",
          "canalization",
          "water",
          "electricity",
          "gas",
          "balcony",
          "door",
          "parking",
          "furniture",
          "flooring",
          "ceiling_height",
          "safety",
          "flat_options",
          "options",
          "price_type"
  );

  /**
   * Rows hidden when type_id is 2. They are applied after hideFields so that the category pass
   * does not show them again.
   */
  private final List<String> hiddenRentFields = Arrays.asList(
          "installment",
          "mortgage",
          "exchange"
  );

  /**
   * Keys forced to required for commercial listings through requireFields; the area and dacha
   * lists work the same way. Every key in such a list must already exist in items.
   */
  private final List<String> commercialRequireFields = Arrays.asList(
          "square",
          "district",
          "map",
          "price",
          "owner_type",
          "comment_allowed"
  );

  private final List<String> areaRequireFields = Arrays.asList(
          "land_square",
          "district",
          "map",
          "price",
          "owner_type",
          "comment_allowed"
  );

  private final List<String> dachaRequireFields = Arrays.asList(
          "rooms",
          "material",
          "square",
          "district",
          "map",
          "price",
          "owner_type",
          "comment_allowed"
  );

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The Iconics factory wraps the AppCompat delegate and is installed before super.onCreate. A
    // LayoutInflater accepts a factory only once, and AppCompat would otherwise install its own
    // during onCreate.
    LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
    super.onCreate(savedInstanceState);

    setContentViewWithCloseButton(R.layout.activity_post_ad);
    setTitle(getResources().getString(R.string.post_ad));

    // init waits until the user's own profile has loaded, because the form reads phones and the
    // common-deal permission from app. Until then items, postParams and the adapter are all null.
    app.onSelfInfoLoaded = this;
    app.getSelfInfo();
  }

  /**
   * Called once getSelfInfo finishes. Each call rebuilds the whole form, parameters and adapter
   * from scratch.
   */
  @Override
  public void onSelfInfoLoaded(JSONObject userInfo) {
    init();
  }

  private void init() {
    Intent intent = getIntent();
    // Both ids default to 1 when the intent lacks them. type_id is used only in this method, for
    // the title and the rental rows; category_id is kept in a field.
    int type_id = intent.getIntExtra("type_id", 1);
    category_id = intent.getIntExtra("category_id", 1);

    // Any JSONException in this block ends setup at that point without a message, leaving later
    // rows and the adapter unset.
    try {
      postParams = new JSONObject();
      postParams.put("source", 1);
      postParams.put("type", type_id);
      postParams.put("category", category_id);

      activity = this;
      photos = new ArrayList<Bitmap>();
      buildings = new LinkedHashMap<String, JSONObject>();

      items = new LinkedHashMap<String, ItemObj>();
      // Type 0 rows act as section headers. hideFields closes the previous group before them and
      // opens a new group after them.
      items.put("about_object", new ItemObj("", getResources().getString(R.string.about_object), 0, "about_object", true, false, -1));

      ItemObj rentalTempItem = new ItemObj(getResources().getString(R.string.rental_term), "", 2, "rental_term", true, true, -1, 1);
      items.put("rental_term", rentalTempItem);

      ItemObj roomsItem = new ItemObj(getResources().getString(R.string.rooms), "", 2, "rooms", true, true, -1, 1);
      items.put("rooms", roomsItem);

      items.put("room_location", new ItemObj(getResources().getString(R.string.room_location), "", 2, "room_location", true, true, -1));
      items.put("parking_type", new ItemObj(getResources().getString(R.string.parking_type), "", 2, "parking_type", true, true, -1));
      items.put("commercial_type", new ItemObj(getResources().getString(R.string.commercial_type), "", 2, "commercial_type", true, true, -1));

      ItemObj builderItem = new ItemObj(getResources().getString(R.string.living_complex), "", 6, "builder", true, false, -1);
      builderItem.subkey = "buildings";
      builderItem.jsonkey = "buildings";
      items.put("builder", builderItem);

      items.put("serie", new ItemObj(getResources().getString(R.string.serie), "", 2, "serie", true, true, -1));
      items.put("building_type", new ItemObj(getResources().getString(R.string.building_type), "", 2, "building_type", true, true, -1));

      ItemObj materialItem = new ItemObj(getResources().getString(R.string.building_type), "", 2, "material", true, true, -1);
      items.put("material", materialItem);
      items.put("year", new ItemObj(getResources().getString(R.string.year), "", 2, "year", true, false, -1));

      // Floor and floors are optional only for category 3. When floors is required, validation
      // also checks floor against floors.
      boolean isFloorRequired = category_id != 3;
      ItemObj floorItem = new ItemObj(getResources().getString(R.string.floor), "", 2, "floor", true, isFloorRequired, -1);
      floorItem.isShowClearIcon = true;
      items.put("floor", floorItem);

      ItemObj floorsItem = new ItemObj(getResources().getString(R.string.floors_in_house), "", 2, "floors", true, isFloorRequired, -1);
      floorsItem.isShowClearIcon = true;
      items.put("floors", floorsItem);

      items.put("condition", new ItemObj(getResources().getString(R.string.condition), "", 2, "condition", true, true, -1));
      items.put("heating", new ItemObj(getResources().getString(R.string.heating), "", 2, "heating", true, false, -1));
      // The label comes from a string resource looked up by name, square_ followed by the category
      // id, so each category needs such a resource.
      items.put("square_about", new ItemObj("", Utilities.getStringByIdName(this, "square_" + category_id), 0, "square_about", true, false, -1, 1));

      // inputType 3 marks numeric text rows. Validation treats a value of 0 or 0. in them as
      // unfilled.
      ItemObj squareItem = new ItemObj(getResources().getString(R.string.square_common) + ", " + getResources().getString(R.string.meter_m2), "", 1, "square", true, true, -1);
      squareItem.inputType = 3;
      items.put("square", squareItem);
      ItemObj livingSquareItem = new ItemObj(getResources().getString(R.string.living_square) + ", " + getResources().getString(R.string.meter_m2), "", 1, "living_square", true, false, -1);
      livingSquareItem.inputType = 3;
      items.put("living_square", livingSquareItem);
      ItemObj kitchensquareItem = new ItemObj(getResources().getString(R.string.kitchen_square) + ", " + getResources().getString(R.string.meter_m2), "", 1, "kitchen_square", true, false, -1, 2);
      kitchensquareItem.inputType = 3;
      items.put("kitchen_square", kitchensquareItem);
      items.put("land_square_about", new ItemObj("", getResources().getString(R.string.land_square), 0, "land_square_about", true, false, -1));

      ItemObj landSquareItem = new ItemObj(getResources().getString(R.string.land_square) + ", " + getResources().getString(R.string.land_sotka_short), "", 1, "land_square", true, false, -1);
      landSquareItem.inputType = 3;
      items.put("land_square", landSquareItem);
      items.put("photos", new ItemObj("", getResources().getString(R.string.photos), 0, "photos", true, false, -1));
      // Type 4 is the photo picker row. Tapping it stores the row's FlowLayout and starts the
      // picker.
      items.put("photo", new ItemObj(getResources().getString(R.string.photo), "photo", 4, "photo", true, false, -1));

      items.put("video", new ItemObj("", getResources().getString(R.string.video), 0, "video", true, false, -1));
      items.put("video_url", new ItemObj(getResources().getString(R.string.link_youtube), "", 9, "video_url", true, false, -1, 3));
      items.put("location", new ItemObj("", getResources().getString(R.string.location), 0, "location", true, false, -1, 1));

      // Puts the region and town rows into items here, so they sit between location and district
      // in row order. It returns the chosen town, which decides district visibility and centres
      // the default map.
      JSONObject defaultTown = setDefaultRegionTown();

      // Districts
      ItemObj districtItem = new ItemObj(getResources().getString(R.string.district), "", 6, "district", true, true, -1);
      districtItem.subkey = "micro_district";
      districtItem.jsonkey = "micro_districts";
      districtItem.defaultTitle = getResources().getString(R.string.district_search);
      // District stays hidden when the default town has no districts list or an empty one. The
      // same test is repeated after hideFields, which would otherwise show the row.
      districtItem.isHidden = !defaultTown.has(items.get("town").jsonkey) || defaultTown.getJSONArray(items.get("town").jsonkey).length() <= 0;
      items.put("district", districtItem);

      items.put("address", new ItemObj(getResources().getString(R.string.address), "", 1, "address", true, false, -1));
      ItemObj housenumberItem = new ItemObj(getResources().getString(R.string.house_number), "", 1, "house_number", true, false, -1);

      items.put("house_number", housenumberItem);
      items.put("crossing", new ItemObj(getResources().getString(R.string.crossing), "", 1, "crossing", true, false, -1));

      // Adds the map row at this position, centred on the default town's coordinates.
      setDefaultMap(defaultTown);

      items.put("characteristics", new ItemObj("", getResources().getString(R.string.characteristics), 0, "characteristics", true, false, -1, 1));
      items.put("phone_info", new ItemObj(getResources().getString(R.string.phone), "", 2, "phone_info", true, false, -1));
      items.put("internet", new ItemObj(getResources().getString(R.string.internet), "", 2, "internet", true, false, -1));
      items.put("toilet", new ItemObj(getResources().getString(R.string.toilet), "", 2, "toilet", true, false, -1));

      ItemObj landLocationItem = new ItemObj(getResources().getString(R.string.land_location), "", 2, "land_location", true, false, -1);
      items.put("land_location", landLocationItem);

      ItemObj landAmenitiesItem = new ItemObj(getResources().getString(R.string.land_amenities), "", 2, "land_amenities", true, false, -1);
      // inputType 2 marks multi-select lists. bottomSheetItemClicked posts an array of ids for
      // them and shows the names joined by commas.
      landAmenitiesItem.inputType = 2;
      items.put("land_amenities", landAmenitiesItem);

      ItemObj landOptionsItem = new ItemObj(getResources().getString(R.string.land_options), "", 2, "land_options", true, false, -1);
      landOptionsItem.inputType = 2;
      items.put("land_options", landOptionsItem);

      ItemObj irrigationItem = new ItemObj(getResources().getString(R.string.irrigation), "", 2, "irrigation", true, false, -1);
      items.put("irrigation", irrigationItem);

      ItemObj canalissationItem = new ItemObj(getResources().getString(R.string.canalization), "", 2, "canalization", true, false, -1);
      items.put("canalization", canalissationItem);

      ItemObj waterItem = new ItemObj(getResources().getString(R.string.water), "", 2, "water", true, false, -1);
      items.put("water", waterItem);

      ItemObj electricityItem = new ItemObj(getResources().getString(R.string.electricity), "", 2, "electricity", true, false, -1);
      items.put("electricity", electricityItem);

      ItemObj gasItem = new ItemObj(getResources().getString(R.string.gas), "", 2, "gas", true, false, -1);
      items.put("gas", gasItem);

      items.put("balcony", new ItemObj(getResources().getString(R.string.balcony), "", 2, "balcony", true, false, -1));
      items.put("door", new ItemObj(getResources().getString(R.string.door), "", 2, "door", true, false, -1));
      items.put("parking", new ItemObj(getResources().getString(R.string.parking), "", 2, "parking", true, false, -1));

      ItemObj furnitureItem = new ItemObj(getResources().getString(R.string.furniture), "", 2, "furniture", true, false, -1);
      items.put("furniture", furnitureItem);
      items.put("flooring", new ItemObj(getResources().getString(R.string.flooring), "", 2, "flooring", true, false, -1));

      ItemObj ceilingHeightItem = new ItemObj(getResources().getString(R.string.ceiling_height)+", "+getResources().getString(R.string.meter_m), "", 1, "ceiling_height", true, false, -1);
      ceilingHeightItem.inputType = 3;
      items.put("ceiling_height", ceilingHeightItem);

      ItemObj safetyItem = new ItemObj(getResources().getString(R.string.safety), "", 2, "safety", true, false, -1);
      safetyItem.inputType = 2;
      items.put("safety", safetyItem);


      ItemObj flatOptionsItem = new ItemObj(getResources().getString(R.string.flat_options), "", 2, "flat_options", true, false, -1, 2);
      flatOptionsItem.inputType = 2;
      items.put("flat_options", flatOptionsItem);

      ItemObj optionsItem = new ItemObj(getResources().getString(R.string.flat_options), "", 2, "options", true, false, -1, 2);
      optionsItem.inputType = 2;
      items.put("options", optionsItem);

      ItemObj roomOptionsItem = new ItemObj(getResources().getString(R.string.flat_options), "", 2, "room_option", true, false, -1, 2);
      roomOptionsItem.inputType = 2;
      items.put("room_option", roomOptionsItem);

      ItemObj documentItem = new ItemObj(getResources().getString(R.string.document), "", 2, "document", true, false, -1, 2);
      documentItem.inputType = 2;
      items.put("document", documentItem);

      ItemObj cadastreNumber = new ItemObj(getResources().getString(R.string.eni_code), "", 46, "cadastre_number", true, false, -1, 2);
      items.put("cadastre_number", cadastreNumber);

      items.put("ad_description", new ItemObj("", getResources().getString(R.string.ad_description), 0, "ad_description", true, false, -1));
      items.put("description", new ItemObj(getResources().getString(R.string.ad_description), "", 3, "description", true, false, -1));

      items.put("price_deal_condition", new ItemObj("", getResources().getString(R.string.price_deal_condition), 0, "price_deal_condition", true, false, -1));

      // The default currency is the entry whose is_default is 1. Its name is shown and its
      // position preselects the list. Its id goes into postParams at once, so the required
      // currency row passes validation without a tap.
      LinkedHashMap<String, JSONObject> currencyMap = app.getMapData("currency");
      JSONArray currencyJSONArray = new JSONArray(currencyMap.values());

      // Choose default
      JSONObject selectedCurrencyName = Utilities.findObjByIdAndKeyFromJSON(currencyJSONArray, 1, "is_default");
      int selectedCurrencyPos = Utilities.getPositionIndex(currencyJSONArray, selectedCurrencyName.getString("id"));
      ItemObj currencyItem = new ItemObj(getResources().getString(R.string.currency), selectedCurrencyName.getString("name"), 2, "currency", true, true, selectedCurrencyPos);
      currencyItem.rowPosition = 1;
      items.put("currency", currencyItem);
      postParams.put("currency", selectedCurrencyName.getString("id"));

      ItemObj priceItem = new ItemObj(getResources().getString(R.string.price), "", 14, "price", true, true, -1);
      items.put("price", priceItem);

      LinkedHashMap<String, JSONObject> priceTypeMap = app.getMapData("price_type");
      JSONArray priceTypeJSONArray = new JSONArray(priceTypeMap.values());

      // The second price type entry gets a label that depends on the category. submitAd treats
      // price type id 1 as a price per unit and multiplies it by the area.
      int areaNameRes = category_id == 5 ? R.string.price_type_area : R.string.price_type_m2;
      priceTypeJSONArray.getJSONObject(1).put("name", getResources().getString(areaNameRes));

      // Choose default
      JSONObject selectedPriceTypeName = priceTypeJSONArray.getJSONObject(0);
      int selectedPriceTypePos = 0;
      ItemObj priceTypeItem = new ItemObj(getResources().getString(R.string.price_is_shown), selectedPriceTypeName.getString("name"), 2, "price_type", true, true, selectedPriceTypePos);
      // The relabelled list is stored in dataStr, so the bottom sheet shows these names instead of
      // reloading the app's map data. The first entry is the default and is posted at once.
      priceTypeItem.dataStr = priceTypeJSONArray.toString();
      priceTypeItem.rowPosition = 1;
      priceTypeItem.isShowClearIcon = false;
      items.put("price_type", priceTypeItem);
      postParams.put("price_type", selectedPriceTypeName.getString("id"));

      items.put("installment", new ItemObj("", getResources().getString(R.string.installment), 7, "installment", true, false, -1));
      items.put("mortgage", new ItemObj("", getResources().getString(R.string.has_mortgage), 7, "mortgage", true, false, -1));
      items.put("exchange", new ItemObj(getResources().getString(R.string.has_exchange), "", 2, "exchange", true, false, -1));

      items.put("owner_type", new ItemObj(getResources().getString(R.string.account_type), "", 2, "owner_type", true, true, -1));

      // Comment permission defaults to the entry with id 3. It is found by id rather than by an
      // is_default flag, and its id is posted at once, like currency.
      LinkedHashMap<String, JSONObject> commentAllowedMap = app.getMapData("comment_allowed");
      JSONArray commentAllowedJSONArray = new JSONArray(commentAllowedMap.values());
      JSONObject selectedCommentAllowedName = Utilities.findObjByIdFromJSON(commentAllowedJSONArray, 3);
      int selectedCommentAllowedPos = Utilities.getPositionIndex(commentAllowedJSONArray, selectedCommentAllowedName.getString("id"));
      ItemObj commentAllowedItem = new ItemObj(getResources().getString(R.string.who_can_comment), selectedCommentAllowedName.getString("name"), 2, "comment_allowed", true, true, selectedCommentAllowedPos, 2);
      items.put("comment_allowed", commentAllowedItem);
      postParams.put("comment_allowed", selectedCommentAllowedName.getString("id"));

      // These rows are added only for users allowed common deals. Without them commonDealUntilItem
      // stays null and none of these keys reach postParams.
      ItemObj commonDealUntilItem = null;
      if(app.isUserAllowedCommonDeals()) {
        items.put("is_common_deal_header", new ItemObj("", getResources().getString(R.string.for_verified_companies), 0, "is_common_deal_header", true, false, -1));
        ItemObj isCommonDealItem = new ItemObj("", getResources().getString(R.string.common_sale), 7, "is_common_deal", true, false, -1);
        isCommonDealItem.hint = getResources().getString(R.string.joint_sales_desc);
        items.put("is_common_deal", isCommonDealItem);

        // The term row is required, but it is hidden further down and shown only while
        // is_common_deal is ticked, so it is validated only then.
        commonDealUntilItem = new ItemObj(getResources().getString(R.string.term_exclusive_agreement), "", 47, "common_deal_until", true, true, -1);
        items.put("common_deal_until", commonDealUntilItem);

        ItemObj isHiddenDealItem = new ItemObj("", getResources().getString(R.string.closed_sale), 7, "is_hidden_deal", true, false, -1);
        isHiddenDealItem.hint = getResources().getString(R.string.closed_sales_desc);
        items.put("is_hidden_deal", isHiddenDealItem);
      }

      // Add user phones
      items.put("phone_header", new ItemObj("", getResources().getString(R.string.phone), 0, "phone_header", true, false, -1));

      // Each stored phone becomes a ticked phone_N row, and phoneKey advances in step so that
      // later phones continue the numbering. Every stored phone is sent by default.
      phoneKey = 0;
      phonesList = app.getPhones();
      for(int phoneIndex = phoneKey; phoneIndex < phonesList.size(); phoneIndex++) {
        addPhone(phonesList.get(phoneIndex));
        phoneKey += 1;
      }

      postParams.put("phone", new JSONArray(phonesList));
      // Adds the add-phone and submit rows last. hideFields relies on addphone being second from
      // the end.
      addPhoneButton();

      // hideFields sets isHidden on every row, so anything that must stay hidden, such as district
      // or common_deal_until, is hidden again after this switch. A category outside 1 to 7 skips
      // hideFields and keeps the visibility set at construction.
      switch (category_id) {
        case 1: // Flats
          hideFields(apartmentFields);
          break;
        case 2: // Houses
          hideFields(houseFields);
          break;
        case 3: // Commercial
          hideFields(commercialFields);
          requireFields(commercialRequireFields);
          break;
        case 4: // Rooms
          hideFields(roomFields);
          break;
        case 5: // Areas
          hideFields(areaFields);
          requireFields(areaRequireFields);
          break;
        case 6: // Dacha
          hideFields(dachaFields);
          requireFields(dachaRequireFields);
          break;
        case 7: // Garaj
          hideFields(garajFields);
          break;
        default:
      }

      // Check if districts exist
      districtItem.isHidden = !defaultTown.has(items.get("town").jsonkey) || defaultTown.getJSONArray(items.get("town").jsonkey).length() <= 0;

      String screenTitle = "";

      // Hidden until is_common_deal is ticked in onItemClick.
      if(commonDealUntilItem != null)
        commonDealUntilItem.isHidden = true;

      ItemObj rentalTermItem = items.get("rental_term");
      // Type 1 hides the rental term. Type 2 shows it and hides installment, mortgage and
      // exchange. Any other type leaves the title empty. Titles are looked up by resource name,
      // for example sell_3 or rent_3 for category 3.
      switch (type_id) {
        case 1:
          rentalTermItem.isHidden = true;
          screenTitle = getResources().getString(getResources().getIdentifier("sell_"+category_id, "string", getPackageName()));
          break;
        case 2:
          rentalTermItem.isHidden = false;
          screenTitle = getResources().getString(getResources().getIdentifier("rent_"+category_id, "string", getPackageName()));
          for(String key : hiddenRentFields) {
            items.get(key).isHidden = true;
          }
          postParams.remove("rental_term");
          break;
      }
      setTitle(screenTitle);

      // The adapter receives the items map itself, so later changes to ItemObj fields appear after
      // a notify call.
      postAdAdapter = new PostAdAdapter(this, items);
      LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
      mRecyclerView = findViewById(R.id.recycle_view);
      // Runs after layout, so that getWidth returns the measured width. Thumbnails added before
      // this runs keep the default width of 100.
      mRecyclerView.post(() -> {
        // Thumbnail width: three columns in the space left after paddings and spacings
        int recycleViewPadding = (int) getResources().getDimension(R.dimen.margin_10);
        int cardPadding = (int) getResources().getDimension(R.dimen.padding_5);
        int cardSpacing = (int) getResources().getDimension(R.dimen.card_elevation);
        int layoutManagerSpacing = (int) getResources().getDimension(R.dimen.photo_thumb_spacing);
        int width = mRecyclerView.getWidth() - recycleViewPadding*2 - cardPadding*2 - cardSpacing*2 - layoutManagerSpacing*2;
        // Example: a width of 1080 with paddings of 30 and 15, elevation 6 and spacing 12 gives
        // 1080-60-30-12-24 = 954, and 954/3 = 318 px per thumbnail.
        photoThumbWidth = (int) Math.floor(width/3);
      });
      mRecyclerView.setNestedScrollingEnabled(false);
      mRecyclerView.setHasFixedSize(true);
      mRecyclerView.setItemViewCacheSize(20);
      mRecyclerView.setDrawingCacheEnabled(true);
      mRecyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
      mRecyclerView.setLayoutManager(mLayoutManager);
      postAdAdapter.setOnClick(this);
      mRecyclerView.setAdapter(postAdAdapter);
    } catch (JSONException ex) {}
  }

  /**
   * Reads the saved region, builds the region and town rows and their postParams entries, and
   * returns the chosen town. Without a positive saved id it falls back to region 1 and town 2.
   * With one it uses the town id that Utilities.getCapitalIdByRegionId gives for that region. It
   * returns null if any JSON read fails.
   */
  private JSONObject setDefaultRegionTown() {
    try {
      JSONObject userRegion = new JSONObject(app.getStringFromPref("region_id"));

      int selectedRegionId = 1;
      int selectedTownId = 2;
      if(userRegion.getInt("id") > 0) {
        selectedRegionId = userRegion.getInt("id");
        selectedTownId = Utilities.getCapitalIdByRegionId(selectedRegionId);
      }

      // Choose default Region
      LinkedHashMap<String, JSONObject> regionMap = app.getMapData("region");
      JSONArray regionJArray = new JSONArray(regionMap.values());
      JSONObject selectedRegionName = Utilities.findObjByIdFromMap(regionMap, selectedRegionId);
      int regionPos = Utilities.getPositionIndex(regionJArray, selectedRegionName.getString("id"));
      ItemObj regionItem = new ItemObj(getResources().getString(R.string.region), selectedRegionName.getString("name"), 2, "region", true, true, -1);
      regionItem.selectedIndex = regionPos;
      regionItem.jsonkey = "towns"; // key of the sub items list inside the selected region
      regionItem.subkey = "town";
      regionItem.isShowClearIcon = false;
      items.put("region", regionItem);
      postParams.put("region", selectedRegionName.getString("id"));

      // Choose default Town
      ItemObj cityItem = new ItemObj(getResources().getString(R.string.town), "", 2, "town", true, true, -1);
      JSONArray cityJArray;
      JSONObject cityObj = new JSONObject();
      // selectedRegionId is always positive here, so the town list always comes from the region. A
      // town id of 0 picks the first town; any other id is searched for in the list.
      if(selectedRegionId > 0) {
        cityJArray = selectedRegionName.getJSONArray("towns");
        if(selectedTownId == 0) {
          cityItem.selectedIndex = 0;
          cityObj = cityJArray.getJSONObject(0);
        } else {
          cityObj = Utilities.findObjByIdFromJSON(cityJArray, selectedTownId);
          cityItem.selectedIndex = Utilities.getPositionIndex(cityJArray, cityObj.getString("id"));
        }
        // Storing the region's towns in dataStr makes the town sheet list only this region's
        // towns.
        cityItem.dataStr = cityJArray.toString();
        cityItem.title = cityObj.getString("name");
        cityItem.isHidden = false;
        postParams.put("town", cityObj.getString("id"));
      }
      cityItem.isShowClearIcon = false;
      // The town's dependants are districts: picking a town copies its districts array into the
      // district row.
      cityItem.subkey = "district";
      cityItem.jsonkey = "districts";
      // Calling this method again, as resetBuildingObj does, replaces the region and town rows
      // with fresh ones in the same positions.
      items.put("town", cityItem);

      return cityObj;
    } catch (JSONException ex) {}

    return null;
  }

  /**
   * Builds the map row's dataStr from the town's latitude and longitude, plus map and zoom when
   * present. The row is not put if either coordinate is missing.
   */
  private void setDefaultMap(JSONObject selectedTownName) {
    try {
      JSONObject mapObj = new JSONObject();
      mapObj.put("latitude", selectedTownName.get("latitude"));
      mapObj.put("longitude", selectedTownName.get("longitude"));
      if (selectedTownName.has("map"))
        mapObj.put("map", selectedTownName.getString("map"));
      if (selectedTownName.has("zoom"))
        mapObj.put("zoom", selectedTownName.getString("zoom"));
      ItemObj mapItem = new ItemObj(getResources().getString(R.string.place_coord_on_map), "", 10, "map", true, true, -1, 2);
      mapItem.dataStr = mapObj.toString();
      items.put("map", mapItem);
    } catch (JSONException ex) {}
  }

  /**
   * Builds a ticked checkbox row for one phone under the key phone_ plus the current phoneKey;
   * callers advance phoneKey afterwards. The first phone row gets 1 as its last constructor
   * argument, later rows get 0.
   */
  private void addPhone(String phoneValue) {
    try {
      JSONObject phoneObj = new JSONObject();
      phoneObj.put("status", true);
      phoneObj.put("value", phoneValue);
      String phoneKeyStr = "phone_"+phoneKey;
      // The status and value pair in dataStr is what onItemClick reads back when this checkbox is
      // toggled.
      ItemObj phoneItem = new ItemObj("", phoneValue, 7, phoneKeyStr, true, false, -1, phoneKey == 0 ? 1 : 0);
      phoneItem.dataStr = phoneObj.toString();
      items.put(phoneKeyStr, phoneItem);
    } catch (JSONException ex) {}
  }

  /**
   * Called only after the phone rows, so that these two rows stay at the end of items.
   * onActivityResult removes them and adds them again after each new phone.
   */
  private void addPhoneButton() {
    items.put("addphone", new ItemObj(getResources().getString(R.string.add_phone), "", 53, "addphone", true, false, -1, 2));
    items.put("postad", new ItemObj("", getResources().getString(R.string.post_ad), 8, "postad", true, false, -1));
  }

  /**
   * Clears the row named by subkey and its postParams entry, then recurses down that row's own
   * subkey. Example: region clears town, town clears district, and the chain stops at district
   * because micro_district is not a row key.
   */
  private void resetDependencyItems(ItemObj superItemObj) {
    if(superItemObj.subkey != null && !superItemObj.subkey.isEmpty() && items.containsKey(superItemObj.subkey)) {
      ItemObj subItemObj = items.get(superItemObj.subkey);

      subItemObj.selectedIndex = -1;
      subItemObj.title = "";
      subItemObj.dataStr = null;
      subItemObj.adapterPosition = null;
      subItemObj.valStatus = "normal";
      subItemObj.obj = null;
      subItemObj.selectedData = null;
      postParams.remove(subItemObj.key);
      resetDependencyItems(subItemObj);
    }
  }

  /**
   * Handles every row event from the adapter. Position -1 means clear the row. Typed rows copy
   * their value into the stored row and postParams; other types open a picker screen, toggle a
   * checkbox or submit. Types with no branch are ignored.
   */
  @Override
  public void onItemClick(int position, ItemObj itemObj) {
    // Clearing also resets the dependent rows and drops the key from postParams.
    if (position == -1) {
      itemObj.selectedIndex = -1;
      itemObj.title = "";
      itemObj.dataStr = null;
      itemObj.adapterPosition = null;
      itemObj.valStatus = "normal";
      itemObj.obj = null;
      itemObj.selectedData = null;

      resetDependencyItems(itemObj);
      postParams.remove(itemObj.key);

      if (itemObj.adapterPosition != null) {
        postAdAdapter.notifyItemChanged(itemObj.adapterPosition);
      } else {
        postAdAdapter.notifyDataSetChanged();
      }
      return;
    }

    try {
      // Typed values are copied onto the row held in items and posted under the row key.
      if (itemObj.type == 1) {
        ItemObj tmpItemObj = items.get(itemObj.key);
        tmpItemObj.dataStr = itemObj.dataStr;
        // A text row counts as filled (index 0) only when it holds text. Empty text sets -1, which
        // fails validation if the row is required.
        tmpItemObj.selectedIndex = tmpItemObj.dataStr != null && !tmpItemObj.dataStr.isEmpty() ? 0 : -1;
        postParams.put(itemObj.key, itemObj.dataStr);
      } else if (itemObj.type == 14) {
        ItemObj tmpItemObj = items.get(itemObj.key);
        tmpItemObj.dataStr = itemObj.dataStr;
        // The price row counts as filled (index 0) only when it holds text, like a text row.
        tmpItemObj.selectedIndex = tmpItemObj.dataStr != null && !tmpItemObj.dataStr.isEmpty() ? 0 : -1;
        postParams.put(itemObj.key, itemObj.dataStr);
      } else if (itemObj.type == 3) {
        // Description rows store the text without touching selectedIndex, so they never count as
        // filled or unfilled.
        items.get(itemObj.key).dataStr = itemObj.dataStr;
        postParams.put(itemObj.key, itemObj.dataStr);
      }
      else if (itemObj.type == 10) {
        // The map picker reports back through onActivityResult with request code 1 and a result
        // key beginning with map.
        Intent intent = new Intent(this, MapSelectActivity.class);
        intent.putExtra("itemObj", itemObj);
        startActivityForResult(intent, 1);
      }
      // Type 2 rows open the bottom sheet. Options come from dataStr when a parent choice stored
      // them there, otherwise from the app's map data under the row key. The row's position is
      // saved so that the callback can refresh it.
      if (itemObj.type == 2) {
        JSONArray jsonArray;
        if (itemObj.dataStr == null) {
          LinkedHashMap<String, JSONObject> MapData = app.getMapData(itemObj.key);
          jsonArray = new JSONArray(MapData.values());
        } else {
          jsonArray = new JSONArray(itemObj.dataStr);
        }
        itemObj.adapterPosition = position;
        bottomSheetCustomFragment = new BottomSheetCustomFragment(itemObj, jsonArray, this);
        bottomSheetCustomFragment.setCallback(this);
        bottomSheetCustomFragment.show(getSupportFragmentManager(), bottomSheetCustomFragment.getTag());
      } else if (itemObj.type == 6) {
        // Type 6 rows open the search screen. First, every entry's nested list under jsonkey is
        // merged into buildings by id. For builder that is each entry's buildings array, so a
        // returned building id can be looked up later.
        JSONArray tmpJSONarray;
        if (itemObj.dataStr == null) {
          LinkedHashMap<String, JSONObject> MapData = app.getMapData(itemObj.key);
          tmpJSONarray = new JSONArray(MapData.values());
        } else {
          tmpJSONarray = new JSONArray(itemObj.dataStr);
        }

        for(int i=0; i < tmpJSONarray.length(); i++) {
          JSONObject districtObj = (JSONObject) tmpJSONarray.get(i);
          if (districtObj.has(itemObj.jsonkey) && districtObj.getJSONArray(itemObj.jsonkey).length() > 0) {
            JSONArray buildJSONObject = districtObj.getJSONArray(itemObj.jsonkey);
            for( int i2 = 0; i2 < buildJSONObject.length(); i2++) {
              JSONObject builder = (JSONObject) buildJSONObject.get(i2);
              buildings.put(builder.getString("id"), builder);
            }
          }
        }

        // The result comes back in onActivityResult with request code 1 and a data extra.
        Intent intent = new Intent(this, ListSearchTableView.class);
        intent.putExtra("itemObj", itemObj);
        intent.putExtra("position", position);
        intent.putExtra("title", itemObj.hint);
        startActivityForResult(intent, 1);
      } else if (itemObj.type == 7) {
        // Type 7 rows are checkboxes whose dataStr holds a status flag. Keys containing phone are
        // the phone_N rows; any other checkbox posts 1 or 0 under its key.
        boolean isChecked = false;
        if(itemObj.key.contains("phone")) {
          JSONObject phoneParamsObj = new JSONObject(itemObj.dataStr);
          String phoneValue = phoneParamsObj.getString("value");
          isChecked = phoneParamsObj.getBoolean("status");
          // Ticking adds the number once and unticking removes it. The whole array is then posted
          // again, so the phone parameter always mirrors phonesList.
          if(isChecked) {
            if(!phonesList.contains(phoneValue))
              phonesList.add(phoneValue);
          } else {
            phonesList.remove(phoneValue);
          }

          ItemObj phoneItemObj = items.get(itemObj.key);
          if (phoneItemObj != null) {
            JSONObject phoneObj = new JSONObject();
            phoneObj.put("status", isChecked);
            phoneObj.put("value", phoneValue);
            phoneItemObj.dataStr = phoneObj.toString();
          }

          JSONArray mArray = new JSONArray(phonesList);
          postParams.put("phone", mArray);
        } else {
          isChecked = new JSONObject(itemObj.dataStr).getBoolean("status");

          ItemObj chkItemObj = items.get(itemObj.key);
          if (chkItemObj != null) {
            JSONObject chkObj = new JSONObject();
            chkObj.put("status", isChecked);
            chkItemObj.dataStr = chkObj.toString();
          }
          postParams.put(itemObj.key, isChecked ? "1" : "0");

          // Ticking is_common_deal shows the required term row and unticking hides it, which also
          // takes it out of validation.
          if(itemObj.key.equals("is_common_deal")) {
            ItemObj commonDealUntilItemObj = items.get("common_deal_until");
            commonDealUntilItemObj.isHidden = !isChecked;
            if (commonDealUntilItemObj.adapterPosition != null) {
              postAdAdapter.notifyItemChanged(commonDealUntilItemObj.adapterPosition);
            }
          }
        }
      } else if (itemObj.type == 53) {
        // Type 53 opens the phone entry screen; a new number comes back in a phone extra.
        Intent intent = new Intent(this, UserAddPhoneEmailActivity.class);
        intent.putExtra("type", "phone");
        startActivityForResult(intent, 1);
      } else if (itemObj.type == 8) {
        submitAd();
      } else if (itemObj.type == 4) {
        // limit photos count to 30
        if(numOfUploadedImages < 30) {
          // The photo row's FlowLayout is read from obj so that addPhoto can add thumbnails to it.
          photoFlowLayout = ((FlowLayout) itemObj.obj);
          startMediaPicker();
        }
        else {
          Utilities.showToastMsg(activity, getResources().getString(R.string.photo_cannot_more_than, 30));
        }
      } else if (itemObj.type == 9) {
        // A cleared video link is posted as an empty string rather than dropped. submitAd later
        // removes empty values only for hidden rows.
        if(itemObj.dataStr != null && !itemObj.dataStr.isEmpty())
          postParams.put(itemObj.key, itemObj.dataStr);
        else
          postParams.put(itemObj.key, "");
        ItemObj tmpItemObj = items.get(itemObj.key);
        tmpItemObj.dataStr = itemObj.dataStr;
        tmpItemObj.selectedData = itemObj.selectedData;
      } else if (itemObj.type == 46) {
        // Cadastre rows follow the same rule as video links but keep no selectedData.
        if(itemObj.dataStr != null && !itemObj.dataStr.isEmpty())
          postParams.put(itemObj.key, itemObj.dataStr);
        else
          postParams.put(itemObj.key, "");
        items.get(itemObj.key).dataStr = itemObj.dataStr;
      } else if (itemObj.type == 47) {
        // Type 47 carries a JSON object whose common_deal_until string is the chosen term. An
        // empty value removes the key and marks the row unfilled.
        ItemObj tmpItemObj = items.get(itemObj.key);
        tmpItemObj.dataStr = itemObj.dataStr;
        JSONObject tmpObj = new JSONObject(itemObj.dataStr);
        if(tmpObj.getString("common_deal_until").isEmpty()) {
          postParams.remove("common_deal_until");
          tmpItemObj.selectedIndex = -1;
        } else {
          postParams.put("common_deal_until", tmpObj.getString("common_deal_until"));
          tmpItemObj.selectedIndex = 0;
        }
      }
    } catch (JSONException ex) {}
  }

  /**
   * Receives a choice from the bottom sheet. It resets and reloads the dependent row, recentres
   * the map when the choice has coordinates, posts the id or ids, then updates the tapped row's
   * title and index and clears its error mark.
   */
  @Override
  public void bottomSheetItemClicked(ItemObj itemObj, int selectedIndex, JSONObject selectedDataJSON) {
    bottomSheetCustomFragment.dismiss();

    ItemObj tmpItemObj = items.get(itemObj.key);

    try {
      // A parent choice such as a region enables and shows its child row, clears its selection and
      // loads its options from the chosen entry's jsonkey array, for example towns. An empty array
      // hides the child again.
      if(itemObj.subkey != null && !itemObj.subkey.isEmpty()) {
        ItemObj subItemObj = items.get(itemObj.subkey);
        subItemObj.isEnabled = true;
        subItemObj.selectedIndex = -1;
        subItemObj.title = "";
        subItemObj.isHidden = false;
        subItemObj.dataStr = selectedDataJSON.getString(itemObj.jsonkey);

        // Removes both the child key and the grandchild key, for example town and district after a
        // region pick.
        postParams.remove(subItemObj.key);
        postParams.remove(subItemObj.subkey);

        JSONArray jArray = new JSONArray(subItemObj.dataStr);
        if (jArray.length() < 1)
          subItemObj.isHidden = true;

        // In insertion order the child row directly follows its parent, hence the +1. A region
        // pick also refreshes district at +2.
        if (itemObj.adapterPosition != null) {
          postAdAdapter.notifyItemChanged(itemObj.adapterPosition + 1);
        }

        // A region pick also clears and hides district, because that row's options belong to the
        // previous town.
        if(itemObj.key.equals("region")) {
          ItemObj subSubItemObj = items.get("district");
          subSubItemObj.isEnabled = true;
          subSubItemObj.isHidden = true;
          subSubItemObj.selectedIndex = -1;
          subSubItemObj.title = "";
          subSubItemObj.dataStr = null;

          postParams.remove(subSubItemObj.key);
          postParams.remove(subSubItemObj.subkey);
          if (itemObj.adapterPosition != null) {
            postAdAdapter.notifyItemChanged(itemObj.adapterPosition + 2);
          }
        }
      }
      // A choice that carries coordinates, such as a town, recentres the map row on them and
      // clears any earlier pin and posted coordinates.
      if(selectedDataJSON.has("latitude") && selectedDataJSON.has("longitude")) {
        preselectListItem("map", "map", selectedDataJSON);
      }

      // Multi-select rows post an array of ids and show the names joined by commas. Example:
      // [{id:3,name:Gas},{id:5,name:Water}] posts [3,5] and shows Gas, Water.
      if (itemObj.inputType == 2 && itemObj.selectedData != null) {
        tmpItemObj.selectedData = itemObj.selectedData;
        JSONArray tmpJSON = new JSONArray(tmpItemObj.selectedData);
        List<String> tmpArray = new ArrayList<String>();
        JSONArray ids = new JSONArray();
        for (int j = 0; j < tmpJSON.length(); j++) {
          JSONObject tJson = tmpJSON.getJSONObject(j);
          tmpArray.add(tJson.getString("name"));
          ids.put(tJson.getInt("id"));
        }
        selectedDataJSON.put("name", tmpArray.toString().replace("[", "").replace("]", ""));
        postParams.put(tmpItemObj.key, ids);
      } else {
        postParams.put(tmpItemObj.key, selectedDataJSON.getString("id"));

        // Parking type id 1 shows the building row; any other id hides it. Either way the building
        // choice and every field it filled are reset, and region, town and map go back to their
        // defaults.
        if (tmpItemObj.key.equals("parking_type")) {
          ItemObj buildItem = items.get("builder");
          if(selectedDataJSON.getInt("id") == 1) {
            buildItem.isHidden = false;
            tmpItemObj.rowPosition = 1;
          }
          else {
            buildItem.isHidden = true;
            tmpItemObj.rowPosition = 3;
          }

          resetBuildingObj(buildItem);
          buildItem.rowPosition = 2;

          if (buildItem.adapterPosition != null) {
            postAdAdapter.notifyItemChanged(buildItem.adapterPosition);
          }
        }
      }

      // The tapped row takes the chosen name and index, plus the obj and position from the sheet,
      // and its error mark is cleared.
      tmpItemObj.title = selectedDataJSON.getString("name");
      tmpItemObj.selectedIndex = selectedIndex;
      tmpItemObj.obj = itemObj.obj;
      tmpItemObj.adapterPosition = itemObj.adapterPosition;
      tmpItemObj.valStatus = "normal";

      if (itemObj.adapterPosition != null) {
        postAdAdapter.notifyItemChanged(itemObj.adapterPosition);
      }
    } catch (JSONException ex) {}
  }

  /**
   * Requests the storage permission set that matches the Android version, with request code 123.
   * Once the permissions are held, it opens the picker with a combined limit of 30 photos.
   * onRequestPermissionsResult calls back here after a grant.
   */
  public void startMediaPicker() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            !Utilities.hasPermissions(this, Constants.STORAGE_PERMISSIONS_33)) {
      ActivityCompat.requestPermissions(this, Constants.STORAGE_PERMISSIONS_33, 123);
    } else if (Build.VERSION.SDK_INT < 33 &&
            !Utilities.hasPermissions(this, Constants.STORAGE_PERMISSIONS)) {
      ActivityCompat.requestPermissions(this, Constants.STORAGE_PERMISSIONS, 123);
    } else {
      try {
        Config config = new Config();
        config.setCameraHeight(R.dimen.app_camera_height);
        config.setToolbarTitleRes(R.string.custom_title);
        config.setSelectionMin(1);
        // Example: with 12 thumbnails shown, at most 18 more can be picked.
        config.setSelectionLimit(30 - numOfUploadedImages); // limit to 30 uploads
        config.setPhotoUploadLimit(30); // limit to 30 uploads
        config.setSelectedBottomHeight(R.dimen.bottom_height);
        config.setSelectedCloseImage(R.drawable.close_ic);
        config.setFlashOn(false);
        ImagePickerActivity.setConfig(config);
        Intent i = new Intent(PostAdActivity.this, ImagePickerActivity.class);
        startActivityForResult(i, 13); // image picker request code
      } catch (SecurityException e) {
        Utilities.showDialog(this, getResources().getString(R.string.error_occured_please_try_again));
      }
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (requestCode == 123) {
      // Only the first grant result is checked. A denial shows the generic error dialog.
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        startMediaPicker();
      } else {
        Utilities.showDialog(this, getResources().getString(R.string.error_occured_please_try_again));
      }
    }
  }

  /**
   * Sends every non-null bitmap as a JPEG part to the images endpoint of the newly created ad. It
   * then finishes through submitComplete whatever the reply, since the ad already exists.
   */
  public void uploadPhotos(String adId, String message, String ad_slug, int status, int region_id) {
    RequestParams params = new RequestParams();

    if(photos.size() > 0) {
      // Reverses photos in place, so the last bitmap added is sent first.
      Collections.reverse(photos);
    }

    // i counts only bitmaps that compressed, so the part names stay contiguous as file[0], file[1]
    // and so on even when a bitmap is skipped.
    int i = 0;
    for (Bitmap bit : photos) {
      if (bit != null) {
        ByteArrayOutputStream baos = null;
        try {
          baos = new ByteArrayOutputStream();
          bit.compress(Bitmap.CompressFormat.JPEG, 100, baos);// bit is the bitmap object
          byte[] byteArrayImage = baos.toByteArray();
          // Each part is a stream over the compressed bytes at JPEG quality 100.
          params.put("file[" + i + "]", new ByteArrayInputStream(byteArrayImage));
          baos.close();
          i++;
        } catch (Exception e) {
          e.printStackTrace();
        } finally {
          if (baos != null) {
            try {
              baos.close();
            } catch (Exception ignored) {
            }
          }
        }
      }
    }

    ApiRestClient.postPhotos("/ads/" + adId + "/images", params, new JsonHttpResponseHandler() {
      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        // The photos are uploaded only after the ad already exists. So every reply, whatever its
        // outcome, and both failure callbacks still finish the flow.
        submitComplete(message, ad_slug, status, region_id);
        progressDialog.hide();
      }

      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONArray resp) {
        submitComplete(message, ad_slug, status, region_id);
        progressDialog.hide();
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject jo) {
        submitComplete(message, ad_slug, status, region_id);
        progressDialog.hide();
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, String res, Throwable error) {
        submitComplete(message, ad_slug, status, region_id);
        progressDialog.hide();
      }
    });
  }

  /**
   * Handles the image picker result (request 13) and results from the screens opened with request
   * 1. List search and map screens return a data extra; the phone screen returns a phone extra.
   * Results other than RESULT_OK are ignored.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    ItemObj itemObj;

    if (resultCode == Activity.RESULT_OK) {
      try {
        if (requestCode == 13) {
          // Each picked URI becomes a bitmap, and each bitmap becomes a thumbnail and an upload
          // entry.
          ArrayList<Uri> image_uris = data.getParcelableArrayListExtra("image_uris");
          ArrayList<Bitmap> bitmaps = Utilities.convertUriToBitmap(activity, image_uris, data);
          if (bitmaps != null && bitmaps.size() > 0) {
            // Loop images
            for (Bitmap bit : bitmaps) {
              addPhoto(bit);
            }
          }
        } else if (data.hasExtra("data")) {
          itemObj = (ItemObj) data.getSerializableExtra("data");

          ItemObj tmpItemObj;
          // Check for items with more than one key
          String[] tmparray = itemObj.key.split("__");
          if (tmparray.length > 0) {
            tmpItemObj = items.get(tmparray[0]);
            // A builder title of the form prefix__name is shown as the part after __. The chosen
            // building is looked up in buildings by the id in dataStr. If no building is found,
            // the building row and every field it fills are reset; otherwise each attribute the
            // building has is copied into the matching row.
            if (tmparray[0].equals("builder")) {
              String[] tmpKey = itemObj.title.split("__");
              itemObj.title = tmpKey.length > 1 ? tmpKey[1] : tmpKey[0];
              JSONObject selBuildingObj = null;
              if(itemObj.dataStr != null) {
                JSONObject distObj = new JSONObject(itemObj.dataStr);
                selBuildingObj = buildings.get(distObj.getString("id"));
              }
              if(selBuildingObj == null)
                resetBuildingObj(itemObj);
              else {
                // Each attribute fills its row only when present. preselectListItem skips hidden
                // rows and values of 0 or less.
                if(selBuildingObj.has("serie"))
                  preselectListItem("serie", "serie", selBuildingObj);
                if(selBuildingObj.has("material_id"))
                  preselectListItem("building_type", "material_id", selBuildingObj);
                if(selBuildingObj.has("completion_year"))
                  preselectListItem("year", "completion_year", selBuildingObj);
                if(selBuildingObj.has("ceiling_height") && !selBuildingObj.isNull("ceiling_height"))
                  preselectListItem("ceiling_height", "ceiling_height", selBuildingObj);
                if(selBuildingObj.has("heating"))
                  preselectListItem("heating", "heating", selBuildingObj);
                if(selBuildingObj.has("floors"))
                  preselectListItem("floors", "floors", selBuildingObj);
                if(selBuildingObj.has("building_type"))
                  preselectListItem("building_type", "building_type", selBuildingObj);
                if(selBuildingObj.has("region_id"))
                  preselectListItem("region", "region_id", selBuildingObj);
                if(selBuildingObj.has("town_id"))
                  preselectListItem("town", "town_id", selBuildingObj);
                if(selBuildingObj.has("district_id"))
                  preselectListItem("district", "district_id", selBuildingObj);

                // Text fields the building lacks are cleared, so values left over from an earlier
                // building do not remain.
                if(selBuildingObj.has("street") && !selBuildingObj.isNull("street"))
                  preselectListItem("address", "street", selBuildingObj);
                else
                  onItemClick(-1, items.get("address"));

                if(selBuildingObj.has("house_number") && !selBuildingObj.isNull("house_number"))
                  preselectListItem("house_number", "house_number", selBuildingObj);
                else
                  onItemClick(-1, items.get("house_number"));

                if(selBuildingObj.has("crossing") && !selBuildingObj.isNull("crossing"))
                  preselectListItem("crossing", "crossing", selBuildingObj);
                else
                  onItemClick(-1, items.get("crossing"));

                // fromKey builder makes preselectListItem pin the map at the building's
                // coordinates and post them.
                if(selBuildingObj.has("latitude") && selBuildingObj.has("longitude"))
                  preselectListItem("map", "builder", selBuildingObj);
                postParams.put("building_id", new JSONObject(itemObj.dataStr).getInt("id"));
              }
            } else if (tmparray[0].equals("district")) {
              // District titles arrive as parts joined by __ and are shown joined by a comma.
              itemObj.title = itemObj.title.replace("__", ", ");
              tmpItemObj = items.get(tmparray[0]);

              // Change coordinates to the selected district
              if(itemObj.selectedData != null) {
                // A district result with coordinates recentres the map row on that district and
                // drops any earlier view held in obj.
                ItemObj mapItemObj = items.get("map");
                JSONObject distObj = new JSONObject(itemObj.selectedData);
                JSONObject mapObj = new JSONObject();
                mapObj.put("latitude", distObj.get("latitude"));
                mapObj.put("longitude", distObj.get("longitude"));
                if (distObj.has("map"))
                  mapObj.put("map", distObj.getString("map"));

                mapItemObj.dataStr = mapObj.toString();
                mapItemObj.obj = null;
                int mapPosition = Utilities.getPositionFromHashMapByKey(items, "map");
                if (mapPosition > -1) {
                  postAdAdapter.notifyItemChanged(mapPosition);
                }
              }

              // prepare parameters for server
              if(tmparray.length == 3) {
                // A three-part key carries both ids. Example: district__12__34 posts district 12
                // and micro_district 34, while district__12 posts district 12 and removes
                // micro_district.
                postParams.put(tmpItemObj.key, tmparray[1]);
                postParams.put(tmpItemObj.subkey, tmparray[2]);
              } else {
                postParams.put(tmpItemObj.key, tmparray[1]);
                postParams.remove(tmpItemObj.subkey);
              }
            } else if (tmparray[0].equals("map")) {
              tmpItemObj = items.get(tmparray[0]);
              if(itemObj.selectedData != null) {
                tmpItemObj.selectedData = itemObj.selectedData;
                tmpItemObj.obj = null;
                JSONObject distObj = new JSONObject(itemObj.selectedData);
                postParams.put("latitude", distObj.get("latitude"));
                postParams.put("longitude", distObj.get("longitude"));
              }
            }
          } else {
            tmpItemObj = null;
          }
          // Every data result then updates the row's title and index, clears its error mark and
          // refreshes the row.
          tmpItemObj.title = itemObj.title;
          tmpItemObj.selectedIndex = itemObj.selectedIndex;
          tmpItemObj.valStatus = "normal";
          if (itemObj.adapterPosition != null) {
            tmpItemObj.adapterPosition = itemObj.adapterPosition;
            postAdAdapter.notifyItemChanged(itemObj.adapterPosition);
          } else {
            postAdAdapter.notifyDataSetChanged();
          }
        } else if (data.hasExtra("phone")) {
          Bundle bundle = data.getExtras();
          String newPhone = bundle.getString("phone");

          // The new phone is ticked and added to phonesList. The two trailing rows are then added
          // again so that they stay below the new phone row.
          addPhone(newPhone);
          phoneKey++;
          phonesList.add(newPhone);

          items.remove("addphone");
          items.remove("postad");
          addPhoneButton();

          JSONArray mArray = new JSONArray(phonesList);
          try {
            postParams.put("phone", mArray);
          } catch (JSONException ex) {}

          postAdAdapter.notifyDataSetChanged();
        }
      } catch (JSONException ex) {
        Log.d("MyActivity", "JSONException ex = " + ex);
      }
    }
  }

  /**
   * Clears the building row, restores the default region, town and map, and clears every field a
   * building can fill, together with their postParams keys.
   */
  private void resetBuildingObj(ItemObj buildItem) {
    buildItem.title = "";
    buildItem.dataStr = null;
    buildItem.selectedIndex = -1;
    buildItem.valStatus = "normal";
    buildItem.obj = null;
    buildItem.selectedData = null;
    // Rebuilds the region and town rows with their default ids posted again, and a map row centred
    // on that town.
    setDefaultMap(setDefaultRegionTown());

    List<String> resetFields = Arrays.asList(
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
            "building_id"
    );

    // resetDependencyItems also clears each row's children. postParams loses the key whether or
    // not a row exists, which covers keys such as latitude or building_id that have no row.
    for(String key : resetFields) {
      ItemObj dpndtItem = items.get(key);
      if (dpndtItem != null) {
        dpndtItem.selectedIndex = -1;
        dpndtItem.title = "";
        dpndtItem.dataStr = null;
        dpndtItem.valStatus = "normal";
        dpndtItem.obj = null;
        dpndtItem.selectedData = null;
        resetDependencyItems(dpndtItem);
      }
      postParams.remove(key);
    }
  }

  /**
   * Adds the bitmap for upload and, when the photo row's layout is known, a thumbnail sized to
   * photoThumbWidth with its own delete button.
   */
  public void addPhoto(Bitmap bitmap) {
    // The bitmap is stored before the layout check, so it is uploaded even when no thumbnail is
    // shown. The counter moves only when a thumbnail is added.
    photos.add(bitmap);
    // inflate it into a child view and then attach it to the ViewGroup container

    LayoutInflater mPhotoInflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
    View photoLayout = mPhotoInflater.inflate(R.layout.photo_thumb_item, null);

    if (photoFlowLayout == null) {
      return;
    }

    // The add tile is resized to the thumbnail width so that it lines up with the photos, and the
    // row aligns left once it holds a photo.
    LinearLayout addPhotoLayout = photoFlowLayout.findViewById(R.id.addPhotoLayout);
    ViewGroup.LayoutParams alp = addPhotoLayout.getLayoutParams();
    alp.width = photoThumbWidth;
    addPhotoLayout.setLayoutParams(alp);
    photoFlowLayout.setGravity(Gravity.LEFT);

    ImageView thumb = photoLayout.findViewById(R.id.photoThumb);
    ViewGroup.LayoutParams lp = thumb.getLayoutParams();
    lp.width = photoThumbWidth;
    thumb.setLayoutParams(lp);

    thumb.setImageBitmap(bitmap);
    ImageButton btnDeleteThumb = photoLayout.findViewById(R.id.deleteThumb_btn);
    // The bitmap in the tag identifies the entry to remove from photos. When no photos remain, the
    // row centres its add tile again.
    btnDeleteThumb.setTag(bitmap);
    btnDeleteThumb.setOnClickListener(v -> {
      photoFlowLayout.removeView(photoLayout);
      numOfUploadedImages -= 1;
      photos.remove(v.getTag());
      if(numOfUploadedImages == 0)
        photoFlowLayout.setGravity(Gravity.CENTER);
    });

    photoFlowLayout.addView(photoLayout);
    numOfUploadedImages += 1;
  }

  /**
   * Copies one value from a JSON object, such as a building or a town choice, into the row onKey,
   * refreshes that row and posts the value under a parameter name derived from fromKey.
   */
  private void preselectListItem(String onKey, String fromKey, JSONObject locObj) {
    try {
      // Proceeds when fromKey is absent, holds a non-numeric value or holds a number of at least
      // 1; numeric 0 or below means not set. Example: region_id 0 leaves region unchanged.
      if(!locObj.has(fromKey) || (!Integer.class.isInstance(locObj.get(fromKey)) && !Float.class.isInstance(locObj.get(fromKey))) || locObj.getInt(fromKey) >= 1) {

        ItemObj itemObj = items.get(onKey);
        // Hidden rows are left alone, so fields hidden for the current category are never filled
        // or posted from here.
        if (itemObj.isHidden) {
          return;
        }

        int type = itemObj.type;
        // List rows look the id up in the app map data for onKey and show its name. For a parent
        // row, they also load the child row's options from the matching entry.
        if (type == 2) {
          LinkedHashMap<String, JSONObject> regionMap = app.getMapData(onKey);
          JSONArray mJArray = new JSONArray(regionMap.values());
          JSONObject selectedRegionName = Utilities.findObjByIdFromMap(regionMap, locObj.getInt(fromKey));

          if (selectedRegionName != null) {
            itemObj.selectedIndex = Utilities.getPositionIndex(mJArray, selectedRegionName.getString("id"));
            itemObj.title = selectedRegionName.getString("name");
            if(itemObj.subkey != null && !itemObj.subkey.isEmpty()) {
              ItemObj subItemObj = items.get(itemObj.subkey);
              subItemObj.isEnabled = true;
              subItemObj.dataStr = selectedRegionName.getString((itemObj.jsonkey != null && !itemObj.jsonkey.isEmpty() ) ? itemObj.jsonkey : itemObj.subkey);
            }
          }
        } else if (itemObj.type == 6) {
          // The district row has three cases. With neither id set, both keys are cleared. With
          // only a district, it is posted. With a micro-district, micro_district is posted and the
          // title reads district, micro-district. With either id set, the row becomes visible and
          // required.
          if (onKey.equals("district")) {
            String sub_district_title = "";
            boolean parent_hidden = true;
            boolean parent_required = false;
            int selDistrictPos = -1;
            if(locObj.isNull("district_id") && locObj.isNull("microdistrict_id")) {
              postParams.remove("district");
              postParams.remove("micro_district");
            } else if (locObj.isNull("microdistrict_id")) {
              LinkedHashMap<String, JSONObject> districtMap = app.getMapData("district");

              JSONObject districtName = Utilities.findObjByIdFromMap(districtMap, locObj.getInt("district_id"));
              sub_district_title = districtName.getString("name");
              String districtId = locObj.getString("district_id");
              postParams.put("district", districtId);
              postParams.remove("micro_district");

              JSONArray districtJArray = new JSONArray(districtMap.values());
              selDistrictPos = Utilities.getIndexFromTwoLevelList(districtJArray, "district", "micro_districts", "district", locObj.getInt("district_id"));
              parent_hidden = false;
              parent_required = true;
            } else {
              LinkedHashMap<String, JSONObject> districtMap = app.getMapData("district");
              JSONObject districtName = Utilities.findObjByIdFromMap(districtMap, locObj.getInt("district_id"));

              LinkedHashMap<String, JSONObject> microDistrictMap = app.getMapData("micro_district");
              JSONObject microDistrictName = Utilities.findObjByIdFromMap(microDistrictMap, locObj.getInt("microdistrict_id"));
              sub_district_title = districtName.getString("name") + ", " + microDistrictName.getString("name");
              String districtId = locObj.getString("microdistrict_id");
              parent_hidden = false;
              parent_required = true;

              JSONArray districtJArray = new JSONArray(districtMap.values());
              selDistrictPos = Utilities.getIndexFromTwoLevelList(districtJArray, "district", "micro_districts", "micro_districts", locObj.getInt("microdistrict_id"));
              postParams.put("micro_district", districtId);
            }
            itemObj.title = sub_district_title;
            itemObj.selectedIndex = selDistrictPos;
            itemObj.isHidden = parent_hidden;
            itemObj.isRequired = parent_required;
          }
        } else if (itemObj.type == 10) {
          // Map rows take the coordinates plus optional map and zoom. Only a building (fromKey
          // builder) sets a pin: selectedIndex 1, the active map name and posted coordinates. Any
          // other source recentres the map without a pin and removes the posted coordinates.
          JSONObject tmpObj = new JSONObject();
          tmpObj.put("latitude", locObj.get("latitude"));
          tmpObj.put("longitude", locObj.get("longitude"));
          if (locObj.has("map"))
            tmpObj.put("map", locObj.getString("map"));
          if (locObj.has("zoom"))
            tmpObj.put("zoom", locObj.getString("zoom"));

          itemObj.dataStr = tmpObj.toString();
          //map
          if (fromKey.equals("builder")) {
            String mapName = Utilities.getActiveMap(app.mapData, locObj);
            if (mapName != null)
              tmpObj.put("map", mapName);
            itemObj.selectedData = tmpObj.toString();
            itemObj.selectedIndex = 1;
            itemObj.obj = null;
            postParams.put("latitude", locObj.get("latitude"));
            postParams.put("longitude", locObj.get("longitude"));
          } else {
            itemObj.selectedData = null;
            itemObj.obj = null;
            itemObj.selectedIndex = -1;
            postParams.remove("latitude");
            postParams.remove("longitude");
          }
        } else if (itemObj.type == 1) {
          // Text rows show the value and keep it as a string.
          itemObj.title = locObj.getString(fromKey);
          itemObj.dataStr = locObj.getString(fromKey);
        }
        // The adapter position is taken as the row's index in items.
        int adapterPos = Utilities.getPositionFromHashMapByKey(items, onKey);
        if (adapterPos > -1) {
          postAdAdapter.notifyItemChanged(adapterPos);
        }

        // Maps building attribute names to request keys; any other name is posted as it is.
        String parameterName = "";
        if (fromKey.equals("material_id"))
          parameterName = "building_type";
        else if (fromKey.equals("region_id"))
          parameterName = "region";
        else if (fromKey.equals("town_id"))
          parameterName = "town";
        else if (fromKey.equals("district_id"))
          parameterName = "district";
        else if (fromKey.equals("street"))
          parameterName = "address";
        else if (fromKey.equals("completion_year"))
          parameterName = "year";
        else
          parameterName = fromKey;

        // Text rows post the value as it is, other rows as an int. Key names go through the
        // mapping above, for example material_id becomes building_type.
        if(locObj.has(fromKey))
          postParams.put(parameterName, itemObj.type == 1 ? locObj.getString(fromKey) : locObj.getInt(fromKey));
      }
    } catch (JSONException ex) {
      Log.d("MyActivity", "preselectListItem() JSONException ex = " + ex + " OnKey = " + onKey);
    }
  }

  /**
   * Validates the rows, requires a phone, tidies postParams and posts the ad. On success, a
   * returned token logs the user in and photos are uploaded before submitComplete. Any other reply
   * shows an error and hides the progress dialog.
   */
  private void submitAd() {
    if (!isValideToSubmit()) {
      return;
    }

    if(phonesList.size() < 1) {
      Utilities.showDialog(this, getResources().getString(R.string.one_phone_at_least_needed));
      return;
    }

    progressDialog.show();
    Utilities.showToastMsg(rootActivity, getResources().getString(R.string.data_loading));
    try {
      // Empty values whose row is hidden are dropped. Empty values of visible rows are sent as
      // they are.
      JSONArray itemNamesArray = postParams.names();
      for (int i = 0; i < itemNamesArray.length(); i++) {
        String key = itemNamesArray.getString(i);
        String value = postParams.getString(key);
        ItemObj tmpItemObj = items.get(key);
        if (value.isEmpty() && tmpItemObj != null && tmpItemObj.isHidden) {
          postParams.remove(key);
        }
      }

      // With price type 1 the entered price is per unit, and the total is sent: the typed price
      // times land_square for category 5, or times square otherwise. Example: price 1000 and
      // square 50 post 50000.0.
      if (!items.get("price_type").isHidden && postParams.getInt("price_type") == 1) {
        postParams.put("price", items.get("price").dataStr);
        if(category_id == 5)
          postParams.put("price", postParams.getDouble("land_square") * postParams.getInt("price"));
        else
          postParams.put("price", postParams.getDouble("square") * postParams.getInt("price"));
      }

      // bypass_ad_limit 1 is added to every submission.
      postParams.put("bypass_ad_limit", 1);
    } catch (JSONException ex) {
      Utilities.showDialog(this, getResources().getString(R.string.error_post_ad));
      progressDialog.hide();
      return;
    }

    // The body is sent as JSON. The handler's onStart and onProgress do nothing.
    ApiRestClient.postJsonBody("/ads", postParams, new JsonHttpResponseHandler() {
      @Override
      public void onStart() {
      }

      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        try {
          // Only outcome success counts. data must carry slug and status, plus ad_id when photos
          // exist; otherwise the JSONException branch shows the error.
          if (response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
            JSONObject dataObj = response.getJSONObject("data");
            String message = getResources().getString(R.string.post_ad_success_msg);
            if(dataObj.has("token"))
              app.loginUser(dataObj.getString("token"), getContentResolver());
            if (photos.size() > 0) {
              Utilities.showToastMsg(activity, getResources().getString(R.string.loading_photos));
              uploadPhotos(dataObj.getString("ad_id"), message, dataObj.getString("slug"), dataObj.getInt("status"), postParams.getInt("region"));
            } else {
              submitComplete(message, dataObj.getString("slug"), dataObj.getInt("status"), postParams.getInt("region"));
            }
          } else {
            Utilities.showDialog(PostAdActivity.this, getResources().getString(R.string.error_post_ad));
            progressDialog.hide();
          }
        } catch (JSONException ex) {
          Utilities.showDialog(PostAdActivity.this, getResources().getString(R.string.error_post_ad));
          progressDialog.hide();
        }
      }

      // A reply that is a JSON array is treated as a failure.
      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONArray resp) {
        Utilities.showDialog(PostAdActivity.this, getResources().getString(R.string.error_post_ad));
        progressDialog.hide();
      }

      @Override
      public void onProgress(long bytesWritten, long totalSize) {
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, String res, Throwable error) {
        Utilities.showDialog(PostAdActivity.this, getResources().getString(R.string.error_post_ad));
        progressDialog.hide();
      }

      // Structured errors show the server's user_message when present, or else a fixed fallback
      // text. An error object without outcome error shows no dialog but still hides the progress
      // dialog.
      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorObj) {
        try {
          if (errorObj != null && errorObj.has("outcome") && errorObj.getString("outcome").equals("error")) {
            JSONObject dataObj = errorObj.getJSONObject("data");
            String message = "Ошибка регистрации";
            if (dataObj != null && dataObj.has("user_message"))
              message = dataObj.getString("user_message");
            Utilities.showDialog(rootActivity, message);
          }
        } catch (JSONException ex) {
          Utilities.showDialog(PostAdActivity.this, getResources().getString(R.string.error_post_ad));
        }
        progressDialog.hide();
      }
    });
  }

  /**
   * Routes after a successful post. An unpaid ad opens the ads list with its slug; any other
   * status opens paid services with the slug and message. Both branches finish this screen.
   */
  private void submitComplete(String message, String slug, int status, int region_id) {
    // Status 4: the ad is not paid yet
    if(status == 4) {
      try {
        JSONObject unpaid_ad_obj = new JSONObject();
        unpaid_ad_obj.put("ad_slug", slug);
        // Open the ads list with the unpaid ad data
        Intent intent = new Intent(this, AdsListActivity.class);
        // REORDER_TO_FRONT brings an existing ads list instance forward instead of starting a new
        // one.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("unpaid_ad_data", unpaid_ad_obj.toString());
        startActivity(intent);
        finish();
      } catch (JSONException ex) {}
    } else {
      Intent intent = new Intent(this, AddPaidServicesActivity.class);
      intent.putExtra("ad_slug", slug);
      intent.putExtra("msg", message);

      // Region 1 is left out of the extras; any other region id is passed on.
      if (region_id != 1)
        intent.putExtra("region_id", region_id);
      startActivity(intent);
      // Sets the shared refresh flag for the user cabinet; the unpaid branch does not set it.
      SharedData.refreshUserCabinet = true;
      finish();
    }
  }

  /**
   * Shows every row not in keys and recomputes rowPosition for the visible rows in order. The
   * first row after a header gets 1. The last row before a header and the row second from the end
   * get 2. The others get 0. Hidden rows keep their rowPosition and are skipped when finding the
   * previous row.
   */
  private void hideFields(List<String> keys) {
    ItemObj previousItemObj = null;
    boolean prevObjectIsHeader = false;
    int index = 0;
    for (Map.Entry<String, ItemObj> entry : items.entrySet()) {
      ItemObj itemObj = entry.getValue();
      if (keys.contains(entry.getKey())) {
        itemObj.isHidden = true;
      } else {
        itemObj.isHidden = false;
        itemObj.rowPosition = 0;

        if(prevObjectIsHeader) {
          itemObj.rowPosition = 1;
          prevObjectIsHeader = false;
        }

        if(itemObj.type == 0) {
          if(previousItemObj != null) {
            previousItemObj.rowPosition = 2;
          }
          prevObjectIsHeader = true;
        }
        // index counts hidden rows too, so this targets addphone, which addPhoneButton puts second
        // from last.
        if(index == (items.size()-2)) {
          itemObj.rowPosition = 2;
        }
        previousItemObj = itemObj;
      }
      index += 1;
    }
  }

  /**
   * Each key must exist in items, or the lookup returns null and setting the flag throws.
   */
  private void requireFields(List<String> requireFields) {
    for (String key : requireFields) {
      ItemObj itemObj = items.get(key);
      itemObj.isRequired = true;
    }
  }

  /**
   * Walks the rows in order and stops at the first visible required row that is unfilled: a
   * negative selectedIndex, or a numeric row holding 0 or 0.. That row is marked as an error, a
   * toast names it by hint and the list scrolls to it. Filled input rows are set back to normal.
   */
  private boolean isValideToSubmit() {
    if (items.size() < 1) {
      return false;
    }

    int pos = 0;
    for (Map.Entry<String, ItemObj> entry : items.entrySet()) {
      ItemObj itemObj = entry.getValue();
      if (itemObj.isRequired && !itemObj.isHidden) {
        if (itemObj.selectedIndex < 0 || (itemObj.inputType == 3 && (itemObj.dataStr.equals("0.") || itemObj.dataStr.equals("0")))) {
          itemObj.valStatus = "error";
          postAdAdapter.notifyItemChanged(pos);
          String msg = getResources().getString(R.string.field_not_filled) + "\n\"" + itemObj.hint + "\"";
          Utilities.showToastMsg(rootActivity, msg);
          mRecyclerView.clearFocus();
          mRecyclerView.scrollToPosition(pos);

          return false;
        } else {
          // The floors row also checks floor against floors using the posted values, with a
          // missing value counting as 0. Example: floor 5 with floors 3 fails, and floor 3 with
          // floors 5 passes.
          if(itemObj.key.equals("floors")) {
            try {
              int floor = postParams.has("floor") ? postParams.getInt("floor") : 0;
              int floors = postParams.has("floors") ? postParams.getInt("floors") : 0;
              if(floor > floors) {
                itemObj.valStatus = "error";
                postAdAdapter.notifyItemChanged(pos);
                Utilities.showToastMsg(rootActivity, getResources().getString(R.string.check_entered_floors));
                mRecyclerView.scrollToPosition(pos);
                return false;
              } else {
                itemObj.valStatus = "normal";
                postAdAdapter.notifyItemChanged(pos);
              }
            } catch (JSONException ex) {}
          } else if(Arrays.asList(Constants.INPUT_FIELD_TYPES).contains(itemObj.type)) {
            itemObj.valStatus = "normal";
            postAdAdapter.notifyItemChanged(pos);
          }
        }
      }
      pos += 1;
    }
    return true;
  }

  @Override
  public void onBackPressed() {
    // Back opens a confirmation dialog instead of leaving the form at once.
    showExitConfirmDialog(this, getResources().getString(R.string.are_you_sure_to_exit_ad));
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Reports this screen's name to Firebase Analytics on every resume.
    mFirebaseAnalytics.setCurrentScreen(this, getResources().getString(R.string.post_ad), null /* class override */);
  }

  /**
   * Required by the self-info listener; profile images are not used on this screen.
   */
  @Override
  public void onSelfProfileImageLoaded(Bitmap bitmap) {

  }
}
