/*
 * Converts one raw ad record from JSON into a flat JSONObject of display-ready values. build
 * copies the record's fields and passes coded ones through app.parseProperty. It takes localized
 * strings from the activity and composes derived text such as location, area, building and title.
 * Before any of that it calls getPriceObj, which walks the ad's price list against the app's
 * currency map. That call yields formatted prices in the ad's own currency and in another one,
 * plus optional deviation and price-direction markers. Both methods return null instead of
 * throwing when a required key is missing or has the wrong type, so callers must check for null.
 */
package com.selbevia.housekg.models;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.selbevia.housekg.R;
import com.selbevia.housekg.common.SharedData;
import com.selbevia.housekg.common.Utilities;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Objects;

/**
 * Holds no per-ad state: both fields are set only in the constructor and reused by every call, so
 * one instance can convert a whole list of ads.
 */
public class AdModel {
    /**
     * Source of parseProperty lookups, the currency map and the isHousePlus switch used by both
     * methods.
     */
    private SharedData app;
    /**
     * Supplies localized strings, plural resources and the package name used to find string
     * resources by name.
     */
    private Activity activity;

    public AdModel(Activity activity, SharedData app) {
        this.app = app;
        this.activity = activity;
    }


    //returns JSONObject
    public JSONObject build(JSONObject itemObj) {

        // Every getString, getJSONArray or getInt on a missing or wrongly typed key throws
        // JSONException. The catch at the end turns that into a logged null result, so the ad is
        // dropped rather than partly built.
        try {
            // The raw created_at and upped_at strings are each run through Utilities formatting
            // helpers; sDate is taken from upped_at only.
            String created_at = Utilities.parseDate(itemObj.getString("created_at"));
            String created_at_human = Utilities.parseToHumanDate(itemObj.getString("created_at"));
            String upped_at = Utilities.parseDate(itemObj.getString("upped_at"));
            String upped_at_human = Utilities.parseToHumanDate(itemObj.getString("upped_at"));
            String sDate = Utilities.parseDateToTimestamp(itemObj.getString("upped_at"));
            // upped_at_icon is "0" only when both raw timestamp strings are identical; any textual
            // difference, even in format, gives "1".
            String upped_at_icon = Objects.equals(itemObj.getString("created_at"), itemObj.getString("upped_at")) ? "0" : "1";
            JSONArray images = itemObj.getJSONArray("images");
            String imageUrl = "";
            // Thumbnail choice: the first image's square URL wins. With no images, the video
            // thumbnail is used only when both video fields are non-null and non-empty; otherwise
            // imageUrl stays empty.
            if (images.length() > 0) {
                JSONObject imageObj = (JSONObject) images.get(0);
                imageUrl = imageObj.getString("square");
            } else if (!itemObj.isNull("video_url") && !itemObj.isNull("video_thumbnail") && itemObj.getString("video_url").length() > 0 && itemObj.getString("video_thumbnail").length() > 0) {
                imageUrl = itemObj.getString("video_thumbnail");
            }
            String numOfImages = String.valueOf(images.length());
            // Prices are built before anything is written because a failed price build makes the
            // whole result null; the returned keys are copied further down.
            JSONObject priceObj = getPriceObj(itemObj);
            if (priceObj == null)
                return null;
            // A null owner_type is passed to parseProperty as "1" for the display value, while
            // owner_type_id below still receives the raw value.
            String owner_type = itemObj.isNull("owner_type") ? "1" : itemObj.getString("owner_type");

            JSONObject obj = new JSONObject();
            obj.put("ad_id", itemObj.getString("id"));
            obj.put("region_id", itemObj.getString("region"));
            // Coded fields are stored twice from here on: the parseProperty result under the plain
            // key and the raw value under a matching _id key. Region and town keep their ids as
            // strings.
            obj.put("region", app.parseProperty("region", itemObj.get("region")));
            obj.put("town_id", itemObj.getString("town"));
            obj.put("town", app.parseProperty("town", itemObj.get("town")));
            obj.put("category", app.parseProperty("category", itemObj.get("category")));
            obj.put("category_id", itemObj.get("category"));
            obj.put("imageUrl", imageUrl);
            obj.put("numOfImages", numOfImages);
            // The image list is stored as its JSON text, unlike phones below, which is stored as a
            // JSONArray.
            obj.put("images", itemObj.getString("images"));
            obj.put("created_at", created_at);
            obj.put("created_at_human", created_at_human);
            obj.put("upped_at", upped_at);
            obj.put("upped_at_human", upped_at_human);
            obj.put("sDate", sDate);
            obj.put("upped_at_icon", upped_at_icon);
            obj.put("slug", itemObj.getString("slug"));
            obj.put("phones", itemObj.getJSONArray("phones"));
            obj.put("user_id", itemObj.getString("user_id"));
            // Defaults when missing or null: comment_allowed 1, price_type 0, and 0 for each of
            // the three counters.
            obj.put("comment_allowed", !itemObj.isNull("comment_allowed") ? itemObj.getInt("comment_allowed") : 1);
            obj.put("currency_id", itemObj.getString("currency_id"));
            obj.put("price_id", priceObj.getInt("price_id"));
            obj.put("price_m2_id", priceObj.getInt("price_m2_id"));
            obj.put("price_default", priceObj.getString("price_default"));
            obj.put("price_other", priceObj.getString("price_other"));
            obj.put("price_default_m2", priceObj.getString("price_default_m2"));
            obj.put("price_other_m2", priceObj.getString("price_other_m2"));
            obj.put("price_type", !itemObj.isNull("price_type") ? itemObj.getInt("price_type") : 0);
            // These two keys exist only when getPriceObj added them, so they are optional in the
            // output as well.
            if (priceObj.has("price_deviation"))
                obj.put("price_deviation", priceObj.getString("price_deviation"));
            if (priceObj.has("previous_price"))
                obj.put("previous_price", priceObj.getString("previous_price"));
            obj.put("counter", itemObj.has("counter") && !itemObj.isNull("counter") ? itemObj.getInt("counter") : 0);
            obj.put("comment_count", itemObj.has("comment_count") && !itemObj.isNull("comment_count") ? itemObj.getInt("comment_count") : 0);
            obj.put("favourite_counter", itemObj.has("favourite_counter") && !itemObj.isNull("favourite_counter") ? itemObj.getInt("favourite_counter") : 0);
            obj.put("featured", itemObj.getString("featured"));
            // Plain get copies values as they are, including JSONObject.NULL, but throws when the
            // key is absent, so every key read this way must exist in the input.
            obj.put("installment", itemObj.get("installment"));
            obj.put("mortgage", itemObj.get("mortgage"));
            obj.put("owner_type", app.parseProperty("owner_type", owner_type));
            obj.put("owner_type_id", itemObj.get("owner_type"));
            obj.put("rooms", app.parseProperty("rooms", itemObj.get("rooms")));
            obj.put("rooms_id", itemObj.get("rooms"));
            obj.put("building_id", itemObj.get("building_id"));
            obj.put("building_type", app.parseProperty("building_type", itemObj.get("building_type")));
            obj.put("building_type_id", itemObj.get("building_type"));
            obj.put("serie", app.parseProperty("serie", itemObj.get("serie")));
            obj.put("serie_id", itemObj.get("serie"));
            obj.put("material", app.parseProperty("material", itemObj.get("material")));
            obj.put("material_id", itemObj.get("material"));
            obj.put("options", itemObj.get("options"));
            obj.put("year", itemObj.get("year"));
            obj.put("floors", itemObj.get("floors"));
            obj.put("floor", app.parseProperty("floor", itemObj.get("floor")));
            obj.put("living_square", itemObj.get("living_square"));
            obj.put("kitchen_square", itemObj.get("kitchen_square"));
            obj.put("address", itemObj.get("address"));
            obj.put("house_number", itemObj.get("house_number"));
            obj.put("latitude", itemObj.get("latitude"));
            obj.put("longitude", itemObj.get("longitude"));
            obj.put("condition", app.parseProperty("condition", itemObj.get("condition")));
            obj.put("condition_id", itemObj.get("condition"));
            obj.put("phone_info", app.parseProperty("phone_info", itemObj.get("phone_info")));
            obj.put("phone_info_id", itemObj.get("phone_info"));
            obj.put("internet", app.parseProperty("internet", itemObj.get("internet")));
            obj.put("internet_id", itemObj.get("internet"));
            obj.put("toilet", app.parseProperty("toilet", itemObj.get("toilet")));
            obj.put("toilet_id", itemObj.get("toilet"));
            obj.put("canalization", app.parseProperty("canalization", itemObj.get("canalization")));
            obj.put("canalization_id", itemObj.get("canalization"));
            obj.put("water", app.parseProperty("water", itemObj.get("water")));
            obj.put("water_id", itemObj.get("water"));
            obj.put("electricity", app.parseProperty("electricity", itemObj.get("electricity")));
            obj.put("electricity_id", itemObj.get("electricity"));
            obj.put("heating", app.parseProperty("heating", itemObj.get("heating")));
            obj.put("heating_id", itemObj.get("heating"));
            obj.put("gas", app.parseProperty("gas", itemObj.get("gas")));
            obj.put("gas_id", itemObj.get("gas"));
            obj.put("balcony", app.parseProperty("balcony", itemObj.get("balcony")));
            obj.put("balcony_id", itemObj.get("balcony"));
            obj.put("door", app.parseProperty("door", itemObj.get("door")));
            obj.put("door_id", itemObj.get("door"));
            obj.put("parking", app.parseProperty("parking", itemObj.get("parking")));
            obj.put("parking_id", itemObj.get("parking"));
            obj.put("furniture", app.parseProperty("furniture", itemObj.get("furniture")));
            obj.put("furniture_id", itemObj.get("furniture"));
            obj.put("flooring", app.parseProperty("flooring", itemObj.get("flooring")));
            obj.put("flooring_id", itemObj.get("flooring"));
            obj.put("safety", itemObj.get("safety"));
            obj.put("description", itemObj.get("description"));
            obj.put("exchange", app.parseProperty("exchange", itemObj.get("exchange")));
            obj.put("exchange_id", itemObj.get("exchange"));
            obj.put("rental_term", app.parseProperty("rental_term", itemObj.get("rental_term")));
            obj.put("rental_term_id", itemObj.get("rental_term"));
            obj.put("flat_options", itemObj.get("flat_options"));
            obj.put("district", app.parseProperty("district", itemObj.get("district")));
            obj.put("district_id", itemObj.get("district"));
            obj.put("micro_district", app.parseProperty("micro_district", itemObj.get("micro_district")));
            obj.put("micro_district_id", itemObj.get("micro_district"));
            obj.put("crossing", itemObj.get("crossing"));
            obj.put("irrigation", app.parseProperty("irrigation", itemObj.get("irrigation")));
            obj.put("irrigation_id", itemObj.get("irrigation"));
            obj.put("land_amenities", itemObj.get("land_amenities"));
            obj.put("land_options", itemObj.get("land_options"));
            obj.put("land_location", app.parseProperty("land_location", itemObj.get("land_location")));
            obj.put("land_location_id", itemObj.get("land_location"));
            // The display type comes from type_id, the same key that later picks the sell or rent
            // wording at the start of the title.
            obj.put("type", app.parseProperty("type", itemObj.get("type_id")));
            obj.put("type_id", itemObj.get("type_id"));
            obj.put("is_favourite", itemObj.get("is_favourite"));
            obj.put("unread_count", itemObj.get("unread_count"));
            // building_owner_id repeats the building_id value.
            obj.put("building_owner_id", itemObj.get("building_id"));
            obj.put("video_url", itemObj.get("video_url"));
            obj.put("video_thumbnail", itemObj.get("video_thumbnail"));
            obj.put("status", itemObj.get("status"));

            // Dealer fields fall back to 0 or an empty string when absent or null, so readers can
            // call getInt or getString on them without checks.
            obj.put("dealer_id", itemObj.has("dealer_id") && !itemObj.isNull("dealer_id") ? itemObj.getInt("dealer_id") : 0);
            obj.put("dealer_name", itemObj.has("dealer_name") && !itemObj.isNull("dealer_name") ? itemObj.getString("dealer_name") : "");
            obj.put("dealer_image", itemObj.has("dealer_image") && !itemObj.isNull("dealer_image") ? itemObj.getString("dealer_image") : "");
            obj.put("dealer_plan_id", itemObj.has("dealer_plan_id") && !itemObj.isNull("dealer_plan_id") ? itemObj.getInt("dealer_plan_id") : 0);
            if (itemObj.has("dealer_is_verified")) {
                obj.put("dealer_is_verified", itemObj.get("dealer_is_verified"));
            }

            obj.put("user_image", itemObj.get("user_image"));
            obj.put("user_name", itemObj.get("user_name"));
            obj.put("user_hash", itemObj.get("user_hash"));

            obj.put("document", itemObj.get("document"));
            // A null cadastre number or end date becomes an empty string; present values are
            // copied unchanged.
            obj.put("cadastre_number", itemObj.isNull("cadastre_number") ? "" : itemObj.get("cadastre_number"));
            obj.put("cadastre_data", itemObj.get("cadastre_data"));

            obj.put("is_premium", itemObj.get("is_premium"));
            obj.put("premium_until", itemObj.isNull("premium_until") ? "" : itemObj.get("premium_until"));
            // On Android, put with a null value removes the key. When the source lacks these keys
            // they are therefore absent from the result, not stored as null.
            obj.put("premium_gradient", itemObj.has("premium_gradient") ? itemObj.get("premium_gradient") : null);
            obj.put("premium_dark_gradient", itemObj.has("premium_dark_gradient") ? itemObj.get("premium_dark_gradient") : null);

            obj.put("is_vip", itemObj.get("is_vip"));
            obj.put("vipped_until", itemObj.isNull("vipped_until") ? "" : itemObj.get("vipped_until"));

            obj.put("ad_color", itemObj.get("ad_color"));
            obj.put("ad_dark_color", itemObj.get("ad_dark_color"));
            obj.put("colored_until", itemObj.isNull("colored_until") ? "" : itemObj.get("colored_until"));

            obj.put("is_autoup", itemObj.get("is_autoup"));
            obj.put("autoup_until", itemObj.isNull("autoup_until") ? "" : itemObj.get("autoup_until"));

            obj.put("is_urgent", itemObj.get("is_urgent"));
            obj.put("urgent_until", itemObj.isNull("urgent_until") ? "" : itemObj.get("urgent_until"));

            obj.put("is_top", itemObj.get("is_top"));
            obj.put("topped_until", itemObj.isNull("topped_until") ? "" : itemObj.get("topped_until"));

            // Same null rule: when a source value is absent or null, put receives null and the key
            // is left out of the result.
            obj.put("room_location", itemObj.has("room_location") && !itemObj.isNull("room_location") ? itemObj.get("room_location") : null);
            obj.put("parking_type", itemObj.has("parking_type") && !itemObj.isNull("parking_type") ? itemObj.get("parking_type") : null);
            obj.put("room_option", itemObj.has("room_option") && !itemObj.isNull("room_option") ? itemObj.get("room_option") : null);
            obj.put("commercial_type", itemObj.has("commercial_type") && !itemObj.isNull("commercial_type") ? itemObj.get("commercial_type") : null);

            obj.put("is_common_deal", itemObj.has("is_common_deal") && !itemObj.isNull("is_common_deal") ? itemObj.get("is_common_deal") : null);
            obj.put("common_deal_until", itemObj.has("common_deal_until") && !itemObj.isNull("common_deal_until") ? itemObj.get("common_deal_until") : null);
            obj.put("is_hidden_deal", itemObj.has("is_hidden_deal") && !itemObj.isNull("is_hidden_deal") ? itemObj.get("is_hidden_deal") : null);

            // block_reason is copied only when present and non-null, so readers must test for the
            // key.
            if (itemObj.has("block_reason") && !itemObj.isNull("block_reason")) {
                obj.put("block_reason", itemObj.getString("block_reason"));
            }

            if (itemObj.has("banner")) {
                obj.put("banner", itemObj.get("banner"));
            }


            // Example: town T, micro-district M, address A, house 12 and crossing C give "T, M, A
            // 12 / C". Each part after the town is skipped when null or empty. The town and
            // micro-district parts use the display values already put into obj.
            String location = obj.getString("town");
            if (!obj.getString("micro_district").isEmpty())
                location += ", " + obj.getString("micro_district");
            if (!itemObj.isNull("address") && !itemObj.getString("address").isEmpty())
                location += ", " + itemObj.getString("address");
            if (!itemObj.isNull("house_number") && !itemObj.getString("house_number").isEmpty())
                location += " " + itemObj.getString("house_number");
            if (!itemObj.isNull("crossing") && !itemObj.getString("crossing").isEmpty())
                location += " / " + itemObj.getString("crossing");
            obj.put("location", location);


            String square = "";
            // getInt truncates a decimal area, so any value below 1 counts as zero and leaves
            // square empty.
            if (!itemObj.isNull("square") && itemObj.getInt("square") > 0) {
                String squareFull = String.valueOf(itemObj.get("square"));
                // Only decimal text is trimmed, first the trailing zeros, then a bare trailing
                // dot: "45.50" becomes "45.5", and "45.00" becomes "45." and then "45".
                if (squareFull.contains("."))
                    squareFull = squareFull.replaceAll("0*$", "").replaceAll("\\.$", "");
                square = squareFull + " " + activity.getString(R.string.square_short);
            }
            obj.put("square", square);
            obj.put("square_id", itemObj.get("square"));

            String land_square = "";
            if (!itemObj.isNull("land_square") && itemObj.getInt("land_square") > 0) {
                String lSquareFull = String.valueOf(itemObj.get("land_square"));
                if (lSquareFull.contains("."))
                    lSquareFull = lSquareFull.replaceAll("0*$", "").replaceAll("\\.$", "");
                // The plural form is chosen by the rounded area while the text shows the trimmed
                // value, so "6.5" picks the form for 7 and displays 6.5.
                land_square = activity.getResources().getQuantityString(R.plurals.number_of_ares, (int) Math.round(Double.parseDouble(lSquareFull)), lSquareFull);
            }
            obj.put("land_square", land_square);
            obj.put("land_square_id", itemObj.get("land_square"));

            String ceiling_height = "";
            // Ceiling height uses the same getInt test but keeps the number's text without
            // trimming.
            if (!itemObj.isNull("ceiling_height") && itemObj.getInt("ceiling_height") > 0) {
                String ceiling = String.valueOf(itemObj.get("ceiling_height"));
                ceiling_height = ceiling + " " + activity.getString(R.string.meter_short);
            }
            obj.put("ceiling_height", ceiling_height);
            obj.put("ceiling_height_id", itemObj.get("ceiling_height"));

            // square_full extends the display square with ", " parts: living area shown as an
            // integer and kitchen area as its raw text, each followed by the square_short unit.
            if (!itemObj.isNull("living_square") && itemObj.getInt("living_square") > 0) {
                square += ", " + activity.getString(R.string.living) + " - " + itemObj.getInt("living_square") + " " + activity.getString(R.string.square_short);
            }
            if (!itemObj.isNull("kitchen_square") && !itemObj.getString("kitchen_square").isEmpty()) {
                square += ", " + activity.getString(R.string.kitchen) + " - " + itemObj.getString("kitchen_square") + " " + activity.getString(R.string.square_short);
            }
            obj.put("square_full", square);


            // The building_type and material display values are joined with no separator, and the
            // year is added after ", " only when something comes before it.
            String building = "";
            if (!itemObj.isNull("building_type"))
                building += obj.get("building_type");
            if (!itemObj.isNull("material"))
                building += obj.get("material");
            if (!itemObj.isNull("year"))
                building += (building.isEmpty() ? "" : ", ") + itemObj.get("year");
            obj.put("building", building);

            String aboutAd = "";
            // type_id 1 selects the sell string and any other value the rent string; this prefix
            // starts every title.
            if (itemObj.getInt("type_id") == 1)
                aboutAd += activity.getString(R.string.sell);
            else
                aboutAd += activity.getString(R.string.rent);


            //Set ad title
            String title;
            // For category 7 with a parking type, the lowercased parking type label replaces the
            // category in the title. Otherwise the lowercased category label is used. Outside
            // categories 5 and 7, a non-zero rooms value adds a count, e.g. "<sell> • <category> •
            // 2-<num_rooms>".
            if (((int) itemObj.get("category")) == 7 && itemObj.has("parking_type") && !itemObj.isNull("parking_type")) {
                title = aboutAd + " • " + app.parseProperty("parking_type", itemObj.get("parking_type")).toLowerCase();
            } else {
                title = aboutAd + " • " + obj.getString("category").toLowerCase();
                if (((int) itemObj.get("category")) != 5 && ((int) itemObj.get("category")) != 7 && !itemObj.isNull("rooms") && itemObj.getInt("rooms") != 0) {
                    title += " • " + obj.getString("rooms") + "-" + activity.getString(R.string.num_rooms);
                }
            }
            // The test uses the trimmed display square, but the text appended is the raw square
            // value from the input.
            if (!obj.getString("square").isEmpty()) {
                title += ", " + itemObj.getString("square") + " " + activity.getString(R.string.square_short);
            }
            // Only categories 1 and 3 get floor text. A digits-only floor becomes "3 <floor>" and
            // other labels are used as they are. A positive floors count adds " <from> 9" to both
            // the title and floor_full, and floor_full is set only on this path.
            if ((((int) itemObj.get("category")) == 1 || ((int) itemObj.get("category")) == 3) && !itemObj.isNull("floor") && !obj.getString("floor").isEmpty()) {
                String floor = obj.getString("floor").isEmpty() ? "" : TextUtils.isDigitsOnly(obj.getString("floor")) ? obj.getString("floor") + " " + activity.getString(R.string.floor).toLowerCase() : obj.getString("floor");
                title += ", " + floor;
                if (!itemObj.isNull("floors") && itemObj.getInt("floors") > 0) {
                    floor += " " + activity.getString(R.string.from) + " " + itemObj.getString("floors");
                    title += " " + activity.getString(R.string.from) + " " + itemObj.getString("floors");
                }
                obj.put("floor_full", floor);
            }


            // The land area, already pluralized, ends the title after a bullet.
            if (!land_square.isEmpty()) {
                title += " • " + land_square;
            }

            obj.put("title", title);


            if (itemObj.has("banner")) {
                obj.put("banner", itemObj.get("banner"));
            }

            if (itemObj.has("lead") && !itemObj.isNull("lead")) {
                obj.put("lead", itemObj.get("lead"));
            }

            if (itemObj.has("original_language")) {
                obj.put("original_language", itemObj.get("original_language"));
            }

            // is_paid follows the null rule above: when the key is absent, no key is written.
            obj.put("is_paid", itemObj.has("is_paid") ? itemObj.get("is_paid") : null);

            if (itemObj.has("paid_sticker") && !itemObj.isNull("paid_sticker")) {
                obj.put("paid_sticker", itemObj.get("paid_sticker"));
            }

            return obj;
        } catch (JSONException e) {
            // Logged at debug level under a fixed tag; the caller receives null and must skip the
            // ad.
            Log.d("MyActivity", "AdModel JSONException = " + e);
            return null;
        }
    }


    /**
     * Builds the price fields for one ad. The entry whose currency matches the ad's currency_id
     * fills the default price, price_id and price_m2_id, and entries in other currencies fill the
     * other price. Per-area prices use m2_price, or are_price with the sotka unit for category 5
     * when present. Returns null on JSONException.
     */
    public JSONObject getPriceObj(JSONObject adObj) {
        try {
            long priceIdNum = 0;
            String priceDefault = "";
            String priceOther = "";
            String priceDefaultM2 = "";
            String priceOtherM2 = "";

            long priceM2Id = 0;
            JSONObject obj = new JSONObject();
            // prices is read as a string and parsed again, so both an embedded array and a
            // JSON-encoded string are accepted.
            JSONArray prices = new JSONArray(adObj.getString("prices"));
            for (int i = 0, len = prices.length(); i < len; i++) {
                JSONObject priceObj = (JSONObject) prices.get(i);
                // Each entry's id is looked up in the app's currency map, and entries whose
                // currency is not found are skipped entirely.
                JSONObject currencyObj = Utilities.findObjByIdFromMap(app.getMapData("currency"), Integer.valueOf(priceObj.getString("id")));
                if (currencyObj == null)
                    continue;

                String square = priceObj.getString("m2_price");
                String landSquare = activity.getString(R.string.square_short);

                if (((int) adObj.get("category")) == 5 && priceObj.has("are_price")) {
                    square = priceObj.getString("are_price");
                    landSquare = activity.getString(R.string.land_sotka_short);
                }
                String currentPrice;
                String currentM2Price;
                try {
                    // Amounts are grouped by thousands with spaces: 1250000 becomes "1,250,000"
                    // and then "1 250 000" when the default locale groups with commas. Non-integer
                    // text such as "1234.5" makes Long.valueOf fail, and the raw text is shown
                    // instead.
                    currentPrice = String.format("%,d", Long.valueOf(priceObj.getString("price"))).replace(',', ' ');
                    currentM2Price = String.format("%,d", Long.valueOf(square)).replace(',', ' ');
                } catch (NumberFormatException ex) {
                    currentPrice = (priceObj.getString("price"));
                    currentM2Price = square;
                }
                // Entries are handled in array order and each later one overwrites earlier values.
                // With several non-default currencies, the last entry decides price_other.
                if (currencyObj.getInt("id") == adObj.getInt("currency_id")) {
                    priceIdNum = priceObj.getLong("price");
                    // The per-area value must parse as a number and is truncated here, so "1234.5"
                    // gives 1234.
                    priceM2Id = (long) Double.parseDouble(square);
                    // A zero price in the ad's currency shows the negotiable string and clears
                    // other-currency texts set by earlier entries; later entries can still set
                    // them again.
                    if (priceObj.getInt("price") == 0) {
                        priceDefault = activity.getString(R.string.negotiable);
                        priceOtherM2 = "";
                        priceOther = "";
                    } else {
                        // Currency id 1 puts the sign after the amount, as in "1 250 000 S"; every
                        // other currency puts it before, as in "S1 250 000".
                        priceDefault = currencyObj.getInt("id") == 1 ? currentPrice + " " + currencyObj.getString("sign") : currencyObj.getString("sign") + currentPrice;

                        //RENT ADDITION
                        if (adObj.has("rental_term") && !adObj.isNull("rental_term")) {
                            // When rental_term is set, a suffix is found by resource name, so term
                            // 2 looks up rental_price_2. A string with that name must exist,
                            // because getIdentifier returns 0 otherwise and getString then throws.
                            String rentalPriceSign = "rental_price_" + adObj.getInt("rental_term");
                            int resId = activity.getResources().getIdentifier(rentalPriceSign, "string", activity.getPackageName());
                            priceDefault += "/" + activity.getString(resId);
                        }

                        // A zero per-area value leaves the per-area text empty. The unit is
                        // square_short or the sotka unit chosen above.
                        if (Double.parseDouble(square) != 0) {
                            priceDefaultM2 = (currencyObj.getInt("id") == 1 ? currentM2Price + " " + currencyObj.getString("sign") : currencyObj.getString("sign") + currentM2Price) + "/" + landSquare;
                        }
                    }

                } else if (priceObj.getInt("price") == 0) {
                    // A zero price in another currency clears the other-currency texts without
                    // marking anything negotiable.
                    priceOtherM2 = "";
                    priceOther = "";
                } else {
                    priceOther = currencyObj.getInt("id") == 1 ? currentPrice + " " + currencyObj.getString("sign") : currencyObj.getString("sign") + currentPrice;

                    //RENT ADDITION
                    if (adObj.has("rental_term") && !adObj.isNull("rental_term")) {
                        String rentalPriceSign = "rental_price_" + adObj.getInt("rental_term");
                        int resId = activity.getResources().getIdentifier(rentalPriceSign, "string", activity.getPackageName());
                        priceOther += "/" + activity.getString(resId);
                    }

                    if (Double.parseDouble(square) != 0) {
                        priceOtherM2 = (currencyObj.getInt("id") == 1 ? currentM2Price + " " + currencyObj.getString("sign") : currencyObj.getString("sign") + currentM2Price) + "/" + landSquare;
                    }
                }
            }

            // The deviation and price-direction markers are added only when app.isHousePlus()
            // returns true.
            if (app.isHousePlus()) {
                if (adObj.has("price_deviation") && !adObj.isNull("price_deviation")) {
                    double avgPriceDeviationRounded = adObj.getDouble("price_deviation");
                    // The deviation is rounded to two decimals. 3.14159 becomes 3.14 and is
                    // labelled as fair price; -12.3456 becomes -12.35 and is shown as "12.35"
                    // below market. Values above +5 add no key.
                    avgPriceDeviationRounded = Math.round(avgPriceDeviationRounded * 100);
                    avgPriceDeviationRounded = avgPriceDeviationRounded / 100;
                    if (avgPriceDeviationRounded >= -5 && avgPriceDeviationRounded <= 5) {
                        String fairPriceString = SharedData.getContext().getResources().getString(R.string.fair_price);
                        obj.put("price_deviation", fairPriceString);
                    } else if (avgPriceDeviationRounded < -5) {
                        String avgDeviationString = String.valueOf(avgPriceDeviationRounded * -1);
                        String deviationString = SharedData.getContext().getResources().getString(R.string.below_market_price_than, avgDeviationString);
                        obj.put("price_deviation", deviationString);
                    }
                }

                // previous_price is compared with the default-currency price found above, or with
                // 0 if no entry matched. A lower current price gives "move_down", a higher one
                // "move_up", and equal prices add nothing.
                if (adObj.has("previous_price") && !adObj.isNull("previous_price") && (priceIdNum != adObj.getInt("previous_price"))) {
                    if (priceIdNum < adObj.getInt("previous_price"))
                        obj.put("previous_price", "move_down");
                    else
                        obj.put("previous_price", "move_up");
                }
            }

            obj.put("price_id", priceIdNum);
            obj.put("price_m2_id", priceM2Id);
            obj.put("price_default", priceDefault);
            obj.put("price_other", priceOther);
            obj.put("price_default_m2", priceDefaultM2);
            // The other per-area price is kept only when a default per-area price exists, so it
            // never appears on its own.
            obj.put("price_other_m2", priceDefaultM2.isEmpty() ? "" : priceOtherM2);
            return obj;
        } catch (JSONException ex) {
            // Logged at debug level; build treats this null as a failed ad and returns null
            // itself.
            Log.d("MyActivity", "AdModel JSONException ex = " + ex);
            return null;
        }
    }


}
