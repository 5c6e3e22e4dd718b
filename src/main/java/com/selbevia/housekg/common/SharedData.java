/*
 * Holds process-wide state for the app in one Application object: a private preferences file, the
 * login token and flags, id-keyed dictionaries built from a server data JSON, the user's phone
 * list and avatar file, and a chat socket. onCreate stores the instance in a static field and then
 * runs init, so the static getters and the instance helpers that go through that field work only
 * after onCreate. buildMapDictionary turns the server payload into LinkedHashMaps inside mapData,
 * and parseProperty, getMainCategories and the other lookups read them back. getSelfInfo caches
 * the profile as a preference string that getUserObject reparses on every call, then loads the
 * avatar, opens the socket at most once per login and notifies listeners on the main thread.
 */
package com.selbevia.housekg.common;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.TextView;

import androidx.multidex.MultiDex;

import com.selbevia.housekg.R;
import com.selbevia.housekg.helpers.Base64;
import com.selbevia.housekg.models.ItemObj;
import com.selbevia.housekg.network.ApiRestClient;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.Iconics;
import com.mikepenz.materialdrawer.AccountHeader;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.model.SecondaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IProfile;
import com.yandex.mobile.ads.common.MobileAds;
import com.yariksoffice.lingver.Lingver;

import cz.msebera.android.httpclient.Header;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.client.SocketOptionBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static fields such as isLoggedIn, token and language are shared across the process and reset by
 * init; instance fields hold the caches and listeners that the methods below fill and read.
 */
public class SharedData extends Application{
    /**
     * Holds single JSONObjects stored under a name, "ad_limits" and "business_verification",
     * filled by buildMapDictionary and read through getDataFromHashMap; init replaces it with an
     * empty map.
     */
    private LinkedHashMap<String, JSONObject> hashMapData;
    /**
     * isLoggedIn becomes true in loginUser, and in refreshIfNeeded and buildMapDictionary whenever
     * a token preference exists; init and logout set it false, and logout also sets
     * refreshUserCabinet to true.
     */
    public static boolean isLoggedIn, refreshUserCabinet, refreshFavoritesCabinet, isPostAd;
    /**
     * Built from the comma-separated "map_provider" string, so a value "a,b" becomes the array
     * ["a","b"] and a value with no comma becomes a one-element array.
     */
    public static JSONArray activeMapProvider;
    /**
     * Held only in memory through setSearchApiResponse, so it is gone once the process is
     * recreated.
     */
    private String searchApiResponse;

    /**
     * The editor and reader both point at the "housekg_preferences" file; every save below calls
     * commit, so the value is written before the call returns, on whatever thread called it.
     */
    private SharedPreferences.Editor editor;
    private SharedPreferences reader;

    /**
     * Mirrors the "locale" preference; the code "kg" is turned into "ky" wherever it is handed to
     * Lingver.
     */
    public static String language;

    // drawer and header shared with the activities
    public TextView badgeCount_txt;
    public SecondaryDrawerItem closedSaleItem;
    public SecondaryDrawerItem commonSaleItem;
    /**
     * No method in this class reads or writes the drawer and header fields; they are only held
     * here so whoever builds the drawer can reach it from any activity.
     */
    public Drawer drawer;
    public AccountHeader headerResult;
    public SecondaryDrawerItem notificationsItem;
    public IProfile profile;
    public SecondaryDrawerItem profileItem;

    /**
     * Null until socketConnect runs and set back to null by logout; onSelfInfoLoadSuccess opens a
     * socket only while this is null.
     */
    private Socket socket;
    /**
     * Can return null before a self-info response carrying a hash has arrived, or after logout.
     */
    public Socket getSocket() {
        return socket;
    }
    // define app
    private static SharedData app;

    /**
     * addPhone and onSelfInfoLoadSuccess store entries with a leading "+"; setPhones keeps the
     * given list as it is, including its identity.
     */
    private List<String> phones;

    /**
     * Called synchronously from socketConnect right after the socket is created; socketConnect
     * itself never calls connect on it.
     */
    public interface SocketInitListener {
        void onSocketInit(Socket socket);
    }
    public SocketInitListener onSocketInitListener;
    /**
     * Both callbacks share one interface but are delivered through two separate fields, so each
     * field only ever receives one of the two calls and an implementer must still supply both
     * methods.
     */
    public interface SelfInfoListener {
        void onSelfInfoLoaded(JSONObject info);
        void onSelfProfileImageLoaded(Bitmap bitmap);
    }
    public SelfInfoListener onSelfInfoLoaded;
    public SelfInfoListener onSelfProfileImageLoaded;
    /**
     * The badge value is delivered on the main looper after it has been saved as the "badgeCount"
     * preference.
     */
    public interface SelfBadgeListener {
        void onSelfBadgeLoaded(int badge);
    }
    public SelfBadgeListener onSelfBadgeListener;
    /**
     * Returns the instance stored by onCreate; it is null until onCreate has run.
     */
    public SharedData getInstance(){
        return app;
    }

    /**
     * Set to the same object as app in onCreate, exposed as a plain Context for code that has no
     * Context of its own.
     */
    private static Context mContext;
    private static FirebaseAnalytics mFirebaseAnalytics;
    /**
     * One flag shared by all activities; whichever of activityResumed or activityPaused was called
     * last decides its value.
     */
    private static boolean activityVisible;

    public static boolean isActivityRunning() {
        return activityVisible;
    }

    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }

    /**
     * app and mContext must be assigned before init, because init reads preferences through the
     * static app field.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        app = this;
        mContext = this;
        init();
    }

    /**
     * MultiDex is installed here, before onCreate, so classes in secondary dex files can be loaded
     * by the time init touches the libraries.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    public static Context getContext(){
        return mContext;
    }

    /**
     * Returns null until init has run.
     */
    public static FirebaseAnalytics getFirebaseAnalytics() {
        return mFirebaseAnalytics;
    }

    /**
     * A placeholder option with id 0 and the localized any_choice name, rebuilt on each init so
     * the name follows the current resources.
     */
    private static JSONObject emptyJsonObj;
    /**
     * Rebuilds both caches as empty maps and resets the flags, so calling it again, as
     * refreshIfNeeded does, discards any dictionaries already built; the static token is left as
     * it was.
     */
    private void init(){
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        //shared prefs
        this.mapData = new LinkedHashMap<>();
        this.hashMapData = new LinkedHashMap<>();
        editor = this.getSharedPreferences("housekg_preferences", Context.MODE_PRIVATE).edit();
        reader = this.getSharedPreferences("housekg_preferences", Context.MODE_PRIVATE);

        isLoggedIn = false;//default if no token exists
        refreshUserCabinet = false;
        refreshFavoritesCabinet = false;
        isPostAd = false;

        this.phones = new ArrayList<>();

        // The system language is saved only when no locale preference exists, so a language chosen
        // later survives restarts.
        if (app.getStringFromPref("locale") == null) {
            app.saveStringToPref("locale", getSystemLanguage());
        }
        language = getStringFromPref("locale");
        // Any IllegalStateException from Lingver.init is swallowed, so init can run a second time
        // without that exception ending the process.
        try {
            Lingver.init(this, language.equals("kg") ? "ky" : language);
        }catch(IllegalStateException e){
        }

        emptyJsonObj = new JSONObject();
        try {
            emptyJsonObj.put("id", 0);
            emptyJsonObj.put("name", getResources().getString(R.string.any_choice));
        } catch (JSONException ignored) {
        }

        // Ads initialization is started with an empty completion callback, so nothing here waits
        // for it to finish.
        MobileAds.initialize(this, () -> {
        });

        // Registering both fonts lets Iconics resolve icon names from the GoogleMaterial and
        // FontAwesome sets anywhere in the app.
        Iconics.registerFont(new GoogleMaterial());
        Iconics.registerFont(new FontAwesome());

        if (!getUserId_2().isEmpty()) {
            mFirebaseAnalytics.setUserId(getUserId_2());
        }
    }

    /**
     * Keeps the device language only when Constants.APP_LANGUAGES lists it; for example a device
     * language "de" that is not listed yields "ru".
     */
    private String getSystemLanguage() {
        String systemLanguage = getApplicationContext().getResources().getConfiguration().locale.getLanguage();
        return Arrays.asList(Constants.APP_LANGUAGES).contains(systemLanguage) ? systemLanguage : "ru";
    }

    /**
     * Rebuilds state after the process was recreated: when mapData is empty it reruns init,
     * reparses the stored "data" preference into the dictionaries and restores the token, so
     * callers can invoke it at the start of any screen.
     */
    public void refreshIfNeeded(){
        // init leaves mapData empty, so the first call after startup always does this work until
        // buildMapDictionary has filled it.
        if (this.mapData == null || this.mapData.size() < 1) {
            String token;
            SharedData.app.init();
            String data = SharedData.app.getStringFromPref("data");

            //we store it as a string, so we have to convert back to JSON obj
            if(data != null && data.length() > 0) {
                try {
                    buildMapDictionary(new JSONObject(data));
                } catch (JSONException ignored) {
                }
            }
            token = SharedData.app.getStringFromPref("token");
            // Only the presence of a stored token decides the login state here; the token's
            // contents are not checked.
            if (token != null) {
                SharedData.app.setUserObjectWithToken(SharedData.app.parseTokenToJson(token), token);
                isLoggedIn = true;
            }

            if (getStringFromPref("locale") == null) {
                saveStringToPref("locale", getSystemLanguage());
            }
            language = getStringFromPref("locale");
        }
    }
    /**
     * Clears the login state in memory first, then the stored token and profile, then tears down
     * the socket; the phone list, mapData and the avatar file are left as they are, and
     * deleteProfileImage is a separate call.
     */
    public void logout() {
        isLoggedIn = false;
        refreshUserCabinet = true;
        setUserObjectWithToken(null, null);
        //Removing the token from sharedpref
        removeStringFromPref("token");
        removeStringFromPref("selfInfoData");
        Utilities.signInToggle(this, getContentResolver());

        // Listeners for the connect events and the two message events are detached, so code still
        // holding this Socket gets no further callbacks for them; nulling the field lets the next
        // onSelfInfoLoadSuccess open a new one.
        if (socket != null) {
            socket.disconnect();
            socket.off(Socket.EVENT_CONNECT);
            socket.off(Socket.EVENT_DISCONNECT);
            socket.off(Socket.EVENT_CONNECT_ERROR);
            socket.off("private message");
            socket.off("messages count");
            socket = null;
        }
    }

    /**
     * Callers still decode the token before calling; passing null, null, as logout does, clears
     * the static token.
     */
    public void setUserObjectWithToken(JSONObject userObject, String token) {
        //the user object is not kept, just the token
        SharedData.token = token;
    }

    /**
     * Parses the "selfInfoData" preference again on every call, so callers that call it several
     * times, such as isHousePlus, parse it several times; returns null when nothing is stored or
     * the stored text is not valid JSON.
     */
    public JSONObject getUserObject() {
        try {
            if (app.getStringFromPref("selfInfoData") != null) {
                return new JSONObject(app.getStringFromPref("selfInfoData"));
            }
        } catch (JSONException ignored) {
        }
        return null;
    }

    /**
     * True only when "plus" exists, is not null and its "status" is 1; for example
     * {"plus":{"status":2}} gives false, and a "plus" with no "status" throws JSONException
     * internally and also gives false.
     */
    public boolean isHousePlus() {
        try {
            if (getUserObject() != null) {
                if (getUserObject().has("plus") && !getUserObject().isNull("plus")) {
                    return getUserObject().getJSONObject("plus").getInt("status") == 1;
                }
            }
        } catch (JSONException ignored) {
        }
        return false;
    }

    public static String token;

    /**
     * getBadge calls this from its network callback, so the commit runs on that thread.
     */
    public void saveIntToPref(String key, int value) {
        editor.putInt(key, value);
        editor.commit();
    }

    /**
     * Returns 0 both for a missing key and for a key that holds another type, so a stored 0 cannot
     * be told apart from an absent value.
     */
    public int getIntFromPref(String key) {
        try {
            reader = getSharedPreferences("housekg_preferences", Context.MODE_PRIVATE);
            return reader.getInt(key, 0);
        } catch (ClassCastException ignored) {
            return 0;
        }
    }

    /**
     * editor.remove works for any value type, so this behaves exactly like removeStringFromPref.
     */
    public void removeIntFromPref(String key) {
        editor.remove(key);
        editor.commit();
    }

    public void saveStringToPref(String key, String value) {
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Returns null for a missing key, which init and refreshIfNeeded use to detect a first run and
     * a logged-out state.
     */
    public String getStringFromPref(String key) {
        reader = getSharedPreferences("housekg_preferences", Context.MODE_PRIVATE);
        return reader.getString(key, null);
    }

    public void removeStringFromPref(String key) {
        editor.remove(key);
        editor.commit();
    }

    public void saveSetToPref(String key, Set<String> value) {
        editor.putStringSet(key, value);
        editor.commit();
    }

    /**
     * Never returns null for a missing key: an empty HashSet is the default.
     */
    public Set<String> getStringSet(String key) {
        reader = getSharedPreferences("housekg_preferences", Context.MODE_PRIVATE);
        return reader.getStringSet(key, new HashSet<>());
    }

    /**
     * Decodes the payload part of a JWT token into a JSON object.
     */
    public JSONObject parseTokenToJson(String token) {
        if (token != null) {
            try {
                // split takes a regex, so the dot is escaped; an unescaped "." would match every
                // character. For "aaa.bbb.ccc" the payload is "bbb", and a token with no dot makes
                // split[1] throw ArrayIndexOutOfBoundsException, which is not one of the caught
                // types.
                String[] split = token.split("\\.");
                // new String uses the platform default charset for the decoded bytes; a payload
                // that is not valid JSON ends in the catch and returns null.
                String payload = new String(Base64.decodeFast(split[1]));
                return new JSONObject(payload);
            } catch (JSONException | NumberFormatException e) {
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * Maps a dictionary name such as "rooms" to its entries keyed by id string; LinkedHashMap
     * keeps the server's array order when iterated.
     */
    public Map<String, LinkedHashMap<String, JSONObject>> mapData;
    /**
     * Returns null for an unknown name, and for every name between init and the next
     * buildMapDictionary; the returned map is the cached one, so changes made by callers change
     * the cache.
     */
    public LinkedHashMap<String, JSONObject> getMapData(String key){
        return mapData.get(key);
    }

    private void setMapData(String key, LinkedHashMap<String, JSONObject> data){
        mapData.put(key, data);
    }

    public JSONObject getDataFromHashMap(String key){
        return hashMapData.get(key);
    }

    /**
     * Keys each object by id.toString(); for example [{"id":3},{"id":1}] gives keys "3","1" in
     * that order. A repeated id keeps the later object at the first one's position, and a
     * JSONException such as a missing id stops the loop while keeping the entries already added.
     */
    public LinkedHashMap<String, JSONObject> convertToLinkedMap(JSONArray data){
        LinkedHashMap<String, JSONObject> map = new LinkedHashMap<>();
        JSONObject obj;
        try {
            for(int i = 0, n = data.length(); i < n; i++){
                obj = (JSONObject)data.get(i);
                map.put(obj.get("id").toString(), obj);
            }
        } catch (JSONException ignored) {
        }
        return map;
    }

    /**
     * Same as convertToLinkedMap but keyed by the named field; buildMapDictionary uses it to key
     * payment_account by "type_id".
     */
    public LinkedHashMap<String, JSONObject> convertToLinkedMapByKey(JSONArray data, String key){
        LinkedHashMap<String, JSONObject> map = new LinkedHashMap<>();
        JSONObject obj;
        try {
            for(int i = 0, n = data.length(); i < n; i++){
                obj = (JSONObject)data.get(i);
                map.put(obj.get(key).toString(), obj);
            }
        } catch (JSONException ignored) {
        }
        return map;
    }

    /**
     * Each step reads a required field, so the first missing or mistyped one throws JSONException,
     * which is only logged: the maps set before it stay, every later map keeps its old value and
     * the token restore at the end is skipped. For example a payload without "serie" leaves only
     * type, category and owner_type updated.
     */
    public void buildMapDictionary(JSONObject data) {
        try {
            setMapData("type", convertToLinkedMap((JSONArray)data.get("type")));
            setMapData("category", convertToLinkedMap((JSONArray)data.get("category")));
            // The server field "account_type" is stored under the name "owner_type".
            setMapData("owner_type", convertToLinkedMap((JSONArray)data.get("account_type")));
            setMapData("serie", convertToLinkedMap((JSONArray)data.get("serie")));
            setMapData("building_type", convertToLinkedMap((JSONArray)data.get("building_type")));
            setMapData("material", convertToLinkedMap((JSONArray)data.get("material")));
            setMapData("floor", convertToLinkedMap((JSONArray)data.get("floor")));
            setMapData("options", convertToLinkedMap((JSONArray)data.get("options")));
            setMapData("condition", convertToLinkedMap((JSONArray)data.get("condition")));
            setMapData("rooms", convertToLinkedMap((JSONArray)data.get("rooms")));
            setMapData("phone_info", convertToLinkedMap((JSONArray)data.get("phone_info")));
            setMapData("internet", convertToLinkedMap((JSONArray)data.get("internet")));
            setMapData("toilet", convertToLinkedMap((JSONArray)data.get("toilet")));
            setMapData("canalization", convertToLinkedMap((JSONArray)data.get("canalization")));
            setMapData("water", convertToLinkedMap((JSONArray)data.get("water")));
            setMapData("electricity", convertToLinkedMap((JSONArray)data.get("electricity")));
            setMapData("heating", convertToLinkedMap((JSONArray)data.get("heating")));
            setMapData("gas", convertToLinkedMap((JSONArray)data.get("gas")));
            setMapData("balcony", convertToLinkedMap((JSONArray)data.get("balcony")));
            setMapData("door", convertToLinkedMap((JSONArray)data.get("door")));
            setMapData("parking", convertToLinkedMap((JSONArray)data.get("parking")));
            setMapData("furniture", convertToLinkedMap((JSONArray)data.get("furniture")));
            setMapData("flooring", convertToLinkedMap((JSONArray)data.get("flooring")));
            setMapData("safety", convertToLinkedMap((JSONArray)data.get("safety")));
            setMapData("flat_options", convertToLinkedMap((JSONArray)data.get("flat_options")));
            setMapData("exchange", convertToLinkedMap((JSONArray)data.get("exchange")));
            setMapData("irrigation", convertToLinkedMap((JSONArray)data.get("irrigation")));
            setMapData("land_amenities", convertToLinkedMap((JSONArray)data.get("land_amenities")));
            setMapData("land_location", convertToLinkedMap((JSONArray)data.get("land_location")));
            setMapData("land_options", convertToLinkedMap((JSONArray)data.get("land_options")));
            setMapData("rental_term", convertToLinkedMap((JSONArray)data.get("rental_term")));
            setMapData("comment_allowed", convertToLinkedMap((JSONArray)data.get("comment_allowed")));
            setMapData("country", convertToLinkedMap((JSONArray)data.get("country")));
            setMapData("currency", convertToLinkedMap((JSONArray)data.get("currency")));
            setMapData("ad_color", convertToLinkedMap((JSONArray)data.get("ad_color")));
            setMapData("builder", convertToLinkedMap((JSONArray)data.get("builder")));
            setMapData("building_state", convertToLinkedMap((JSONArray)data.get("building_state")));
            setMapData("payment_account", convertToLinkedMapByKey((JSONArray)data.get("payment_account"), "type_id"));
            setMapData("article_categories", convertToLinkedMap((JSONArray)data.get("article_categories")));
            setMapData("bonuses", convertToLinkedMap((JSONArray)data.get("bonuses")));
            setMapData("payment_amounts", convertToLinkedMap((JSONArray)data.get("payment_amounts")));
            // The server field "time_created" is stored under the name "created_at".
            setMapData("created_at", convertToLinkedMap((JSONArray)data.get("time_created")));
            setMapData("document", convertToLinkedMap((JSONArray)data.get("document")));
            setMapData("dealer_type", convertToLinkedMap((JSONArray)data.get("dealer_type")));
            // Products sit two levels deeper than the other lists, at products.data.list.
            setMapData("products", convertToLinkedMap(((JSONObject)data.get("products")).getJSONObject("data").getJSONArray("list")));
            setMapData("room_location", convertToLinkedMap((JSONArray)data.get("room_location")));
            setMapData("parking_type", convertToLinkedMap((JSONArray)data.get("parking_type")));
            setMapData("room_option", convertToLinkedMap((JSONArray)data.get("room_option")));
            setMapData("commercial_type", convertToLinkedMap((JSONArray)data.get("commercial_type")));
            // "floors" is a copy of "floor" without entries whose id is 0 or below; for ids
            // [-1,0,1,2] "floors" keeps 1 and 2 while "floor" keeps all four.
            JSONArray floorJson = (JSONArray)data.get("floor");
            JSONArray floorJsonNew = new JSONArray();
            for(int i = 0; i < floorJson.length(); i++) {
                JSONObject obj = (JSONObject) floorJson.get(i);
                if (obj.getInt("id") > 0) {
                    floorJsonNew.put(obj);
                }
            }
            setMapData("floors", convertToLinkedMap(floorJsonNew));

            // Flattens the region tree: every town of every region, every district of every town
            // and every micro district of every district is appended to its own flat array, so
            // lookups by id need no parent. An id shared by two parents keeps the last object, and
            // any missing nested list aborts the rest of the method.
            JSONArray regionJson = (JSONArray)data.get("region");
            JSONArray townJson = new JSONArray();
            JSONArray districtJson = new JSONArray();
            JSONArray microDistrictJson = new JSONArray();
            JSONArray twn;
            JSONObject tObj;
            JSONArray districts;
            for(int i = 0; i < regionJson.length(); i++){
                twn = (JSONArray)((JSONObject)regionJson.get(i)).get("towns");
                for(int j = 0; j < twn.length(); j++){
                    tObj = (JSONObject)twn.get(j);
                    districts = (JSONArray)tObj.get("districts");
                    townJson.put(tObj);
                    for(int k = 0; k < districts.length(); k++){ //district here
                        JSONObject obj = (JSONObject)districts.get(k);
                        JSONArray micro_districts = (JSONArray)obj.get("micro_districts");
                        districtJson.put(obj);
                        for(int b = 0; b < micro_districts.length(); b++){
                            JSONObject x = (JSONObject)micro_districts.get(b);
                            microDistrictJson.put(x);
                        }
                    }
                }

            }
            // The region map keeps the nested objects, so each region entry still contains its
            // towns and districts.
            setMapData("region", convertToLinkedMap(regionJson));
            setMapData("town", convertToLinkedMap(townJson));
            setMapData("district", convertToLinkedMap(districtJson));
            setMapData("micro_district", convertToLinkedMap(microDistrictJson));

            // Buildings are flattened out of the builder list in the same way; "builder" itself
            // was already stored above with its buildings nested.
            JSONArray bdr = (JSONArray)data.get("builder");
            JSONArray buildings = new JSONArray();
            JSONArray builds;
            JSONObject o;
            for(int i = 0; i < bdr.length(); i++){
                builds = (JSONArray)((JSONObject)bdr.get(i)).get("buildings");
                for(int j = 0; j < builds.length(); j++){
                    o = (JSONObject)builds.get(j);
                    buildings.put(o);
                }
            }
            setMapData("buildings", convertToLinkedMap(buildings));
            // build year
            int currentYear = Calendar.getInstance().get(Calendar.YEAR);
            JSONArray yearJson = new JSONArray();
            while (currentYear >= 1960) {
                JSONObject year = new JSONObject();
                year.put("name", currentYear);
                year.put("id", currentYear);
                yearJson.put(year);
                currentYear--;
            }
            setMapData("year", convertToLinkedMap(yearJson));
            //price by
            JSONArray priceTypeJson = new JSONArray();
            JSONObject priceTypeAll = new JSONObject();
            priceTypeAll.put("name", getResources().getString(R.string.price_type_all).toLowerCase());
            priceTypeAll.put("id", 0);
            priceTypeJson.put(priceTypeAll);
            JSONObject priceTypeJson2 = new JSONObject();
            priceTypeJson2.put("name", getResources().getString(R.string.price_type_m2).toLowerCase());
            priceTypeJson2.put("id", 1);
            priceTypeJson.put(priceTypeJson2);
            setMapData("price_type", convertToLinkedMap(priceTypeJson));

            priceTypeJson = new JSONArray();
            priceTypeJson.put(priceTypeAll);
            JSONObject priceTypeJson3 = new JSONObject();
            priceTypeJson3.put("name", getResources().getString(R.string.price_type_area).toLowerCase());
            priceTypeJson3.put("id", 1);
            priceTypeJson.put(priceTypeJson3);

            //languages json
            JSONArray languages = new JSONArray();
            languages.put(new JSONObject().put("id", "kg").put("name", getResources().getString(R.string.lang_kg)));
            languages.put(new JSONObject().put("id", "ru").put("name", getResources().getString(R.string.lang_ru)));
            languages.put(new JSONObject().put("id", "en").put("name", getResources().getString(R.string.lang_en)));
            setMapData("languages", convertToLinkedMap(languages));

            //sorting
            setSortMapData();
            //limits
            JSONObject limitsJson = new JSONObject();
            limitsJson.put("ad_limit", data.get("ad_limit"));
            limitsJson.put("dealer_ad_limit", data.get("dealer_ad_limit"));
            hashMapData.put("ad_limits", limitsJson);

            //business verification price
            JSONObject businessObj = new JSONObject();
            businessObj.put("business_verification", data.get("business_verification"));
            businessObj.put("business_verification_verified", data.get("business_verification_verified"));
            hashMapData.put("business_verification", businessObj);

            //active map providers
            String activeMapProviderString = (String)data.get("map_provider");
            SharedData.activeMapProvider = new JSONArray(activeMapProviderString.split(","));

            //stickers
            JSONArray stickerJson = (JSONArray) data.get("paid_stickers");
            setMapData("paid_stickers", convertToLinkedMap(stickerJson));

            // Kept as a string preference, so it also survives restarts before the dictionaries
            // are rebuilt.
            app.saveStringToPref("min_amount", data.getString("min_amount"));

            // Whenever a token is stored, loading the dictionaries also marks the user as logged
            // in, whichever caller triggered the load.
            String token = app.getStringFromPref("token");
            if( token != null){
                JSONObject userObject = app.parseTokenToJson(token);
                app.setUserObjectWithToken(userObject, token);
                isLoggedIn = true;
            }
        } catch (JSONException ex) {
            Log.d("MyActivity", "JSONException " + ex.getMessage());
        }
    }

    /**
     * Ids are not consecutive (1, 8, 2, 3, 6, 9) and the map keeps this insertion order; each
     * entry pairs a field name in "key" with "asc" or "desc" in "order".
     */
    public void setSortMapData(){
        try{
            JSONArray items = new JSONArray();

            JSONObject byDate = new JSONObject();
            byDate.put("name", getResources().getString(R.string.new_ads));
            byDate.put("id", 1);
            byDate.put("key", "upped_at");
            byDate.put("order", "desc");
            items.put(byDate);

            byDate = new JSONObject();
            byDate.put("name", getResources().getString(R.string.created_at));
            byDate.put("id", 8);
            byDate.put("key", "created_date");
            byDate.put("order", "desc");
            items.put(byDate);

            byDate = new JSONObject();
            byDate.put("name", getResources().getString(R.string.price_cheap_ads));
            byDate.put("id", 2);
            byDate.put("key", "price");
            byDate.put("order", "asc");
            items.put(byDate);

            byDate = new JSONObject();
            byDate.put("name", getResources().getString(R.string.price_expensive_ads));
            byDate.put("id", 3);
            byDate.put("key", "price");
            byDate.put("order", "desc");
            items.put(byDate);

            byDate = new JSONObject();
            byDate.put("name", getResources().getString(R.string.top_viewed));
            byDate.put("id", 6);
            byDate.put("key", "counter");
            byDate.put("order", "desc");
            items.put(byDate);

            byDate = new JSONObject();
            byDate.put("name", getResources().getString(R.string.by_favourite_counter));
            byDate.put("id", 9);
            byDate.put("key", "favourite_counter");
            byDate.put("order", "desc");
            items.put(byDate);

            setMapData("sort", convertToLinkedMap(items));
        }catch (JSONException ex){
        }
    }

    //shortcut methods
    public String parseProperty(String key, Object propertyId){
        String propName = "";
        LinkedHashMap<String, JSONObject> properties = getMapData(key);
        try{
            JSONObject obj = properties.get(propertyId.toString());
            if(obj != null)
                propName = obj.getString("name");
        }catch(JSONException ex){
        }
        return propName;
    }

    /**
     * Same lookup returning any field; for example parseProperty("sort", 2, "key") returns "price"
     * after setSortMapData has run.
     */
    public String parseProperty(String key, Object propertyId, String property){
        String propName = "";
        LinkedHashMap<String, JSONObject> properties = getMapData(key);
        try{
            JSONObject obj = properties.get(propertyId.toString());
            if(obj != null)
                propName = obj.getString(property);
        }catch(JSONException ex){
        }
        return propName;
    }


    public void setPhones(List<String> list) {
        this.phones = list;
    }

    /**
     * Returns a copy, so changes to the returned list do not reach the stored one; addPhone and
     * removePhone change the stored list.
     */
    public List<String> getPhones() {
        return new ArrayList<>(this.phones);
    }

    /**
     * Removes spaces and adds a leading "+" when missing, so "12 34" is stored as "+1234";
     * duplicates are allowed, and an empty string after removing spaces makes substring throw
     * StringIndexOutOfBoundsException.
     */
    public void addPhone(String phone) {
        phone = phone.replace(" ", "");
        Boolean hasPlus = phone.substring(0, 1).equals("+");
        this.phones.add(hasPlus ? phone : "+" + phone);
    }

    /**
     * Applies the same normalization as addPhone, so "12 34" removes "+1234"; only the first
     * matching entry is removed.
     */
    public void removePhone(String phone) {
        phone = phone.replace(" ", "");
        Boolean hasPlus = phone.substring(0, 1).equals("+");
        this.phones.remove(hasPlus ? phone : "+" + phone);
    }

    /**
     * The TypeToken gives Gson the full generic type, so each value is written as an ItemObj and
     * getItemMapFromPref can read it back as one.
     */
    public void saveItemMapToPref(String key, LinkedHashMap<String, ItemObj> items) {
        Type type = new TypeToken<LinkedHashMap<String, ItemObj>>(){}.getType();
        Gson gson = new Gson();
        String json = gson.toJson(items, type);
        saveStringToPref(key, json);
    }

    /**
     * When the key is missing the JSON string is null and Gson returns null, so callers get null
     * rather than an empty map.
     */
    public LinkedHashMap<String, ItemObj> getItemMapFromPref(String key) {
        String json = getStringFromPref(key);
        Type type = new TypeToken<LinkedHashMap<String, ItemObj>>(){}.getType();
        Gson gson = new Gson();
        return gson.fromJson(json, type);
    }

    /**
     * Serialized with Gson using the full nested generic type; the matching getApiMapToPref
     * returns null when the key is missing.
     */
    public void saveApiMapToPref(String key, Map<String, LinkedHashMap<String, JSONObject>> items) {
        Type type = new TypeToken<Map<String, LinkedHashMap<String, JSONObject>>>(){}.getType();
        Gson gson = new Gson();
        String json = gson.toJson(items, type);
        saveStringToPref(key, json);
    }

    public Map<String, LinkedHashMap<String, JSONObject>> getApiMapToPref(String key) {
        String json = getStringFromPref(key);
        Type type = new TypeToken<Map<String, LinkedHashMap<String, JSONObject>>>(){}.getType();
        Gson gson = new Gson();
        return gson.fromJson(json, type);
    }

    /**
     * Plain string-to-string maps round-trip through a JSON string preference; getMapFromPref
     * returns null when the key is missing.
     */
    public void saveMapToPref(String key, LinkedHashMap<String, String> items) {
        Type type = new TypeToken<LinkedHashMap<String, String>>(){}.getType();
        Gson gson = new Gson();
        String json = gson.toJson(items, type);
        saveStringToPref(key, json);
    }

    public LinkedHashMap<String, String> getMapFromPref(String key) {
        String json = getStringFromPref(key);
        Type type = new TypeToken<LinkedHashMap<String, String>>(){}.getType();
        Gson gson = new Gson();
        return gson.fromJson(json, type);
    }

    /**
     * Compares the item's id as a string with each list element's toString, so the list must hold
     * plain ids: [1,"2"] with {"id":2} matches on "2". An item without "id" gives false.
     */
    public boolean isConfItemExist(JSONArray list, JSONObject item) {
        try {
            String itemId = item.getString("id");
            for(int i = 0, n = list.length(); i < n; i++){
                if(itemId.equals(list.get(i).toString())){
                    return true;
                }
            }
        } catch (JSONException ignored) {
        }
        return false;
    }

    /**
     * Returns "" when logged out, when no self info is cached or when it has no "id"; otherwise
     * the id from the cached profile.
     */
    public String getUserId_2(){
        String yandexBanner = "";
        try{
            if (SharedData.isLoggedIn) {
                JSONObject uObj = this.getUserObject();
                if (uObj != null) {
                    yandexBanner = uObj.getString("id");
                }
            }
        }catch (JSONException e){
        }
        return yandexBanner;
    }

    /**
     * Needs a logged-in user whose cached "dealer" object has status 1 and both "common_deals" and
     * "hidden_deals" equal to 1; for example {"status":1,"common_deals":1,"hidden_deals":0} gives
     * false.
     */
    public boolean isUserAllowedCommonDeals() {
        try {
            if (SharedData.isLoggedIn && getUserObject() != null && getUserObject().has("dealer")) {
                JSONObject obj = getUserObject().getJSONObject("dealer");
                return obj.getInt("status") == 1 && obj.has("common_deals") && obj.has("hidden_deals") && obj.getInt("common_deals") == 1 && obj.getInt("hidden_deals") == 1;
            }
        } catch (JSONException e) {
        }
        return false;
    }

    /**
     * Only a JSONObject response whose "outcome" is "success" is processed; the other overloads
     * are empty, so failures and array responses leave the cache and listeners untouched.
     */
    public void getSelfInfo() {
        ApiRestClient.getAuth("/self/info", null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response != null && response.has("outcome")) {
                        if (response.getString("outcome").equals("success")) {
                            onSelfInfoLoadSuccess(response.getJSONObject("data"));
                        }
                    }
                } catch (JSONException e) {
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {}
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {}
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {}
        });
    }

    /**
     * Saves the profile first, so getUserObject already returns the new data inside the callbacks
     * below. A missing "image" throws JSONException, which is only logged and skips the avatar
     * load, the socket and the listener call.
     */
    public void onSelfInfoLoadSuccess(JSONObject response) {
        try {
            saveStringToPref("selfInfoData", response.toString());

            // The phone list is replaced only when "phones" is present and not null; otherwise the
            // previous list stays.
            if (!response.isNull("phones")) {
                JSONArray phones = response.getJSONArray("phones");
                List<String> numbers = new ArrayList<>();
                for(int i = 0; i < phones.length(); i++) {
                    // Each number gets a leading "+" when missing, e.g. "123" becomes "+123"; an
                    // empty string here makes substring throw.
                    numbers.add(phones.getString(i).substring(0, 1).equals("+") ? phones.getString(i) : "+" + phones.getString(i));
                }
                app.setPhones(numbers);
            }

            org.json.JSONObject image = response.getJSONObject("image");
            //call and intercept avatar image
            ((Builders.Any.B) Ion.with(getContext()).load(image.getString("medium"))).withBitmap().asBitmap().setCallback((e, result) -> {
                if (e != null || result == null) {
                    return;
                }
                //on loaded image thumbnail
                saveProfileImage(result);
                if (onSelfProfileImageLoaded != null) {
                    onSelfProfileImageLoaded.onSelfProfileImageLoaded(result);
                }
            });
            // At most one socket per login session; a later self-info load with a hash reuses the
            // existing socket until logout clears it.
            if (!response.isNull("hash") && socket == null) {
                socketConnect(response.getString("hash"));
            }
            // Posting to the main looper lets the listener update views whatever thread delivered
            // the network response.
            new Handler(getContext().getMainLooper()).post(() -> {
                if (onSelfInfoLoaded != null) {
                    onSelfInfoLoaded.onSelfInfoLoaded(response);
                }
            });
        } catch (JSONException e) {
            Log.d("MyActivity", "JSONException ex = " + e);
        }
    }

    /**
     * The badge is saved as the "badgeCount" preference before listeners hear of it, so a screen
     * created later can still read the last value.
     */
    public void getBadge() {
        ApiRestClient.getAuth("/self/badge", null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response != null && response.has("outcome")) {
                        if (response.getString("outcome").equals("success")) {
                            int badge = response.getJSONObject("data").getInt("badge");
                            app.saveIntToPref("badgeCount", badge);
                            new Handler(Looper.getMainLooper()).post(() -> {
                                if (onSelfBadgeListener != null) {
                                    onSelfBadgeListener.onSelfBadgeLoaded(badge);
                                }
                            });
                        }
                    }
                } catch (JSONException e) {
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {}
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {}
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {}
        });
    }

    /**
     * The token is saved first so refreshIfNeeded and buildMapDictionary can restore the session
     * after a restart; the profile itself is not fetched here.
     */
    public void loginUser(String token, ContentResolver contentResolver) {
        saveStringToPref("token", token);
        setUserObjectWithToken(SharedData.app.parseTokenToJson(token), token);
        mFirebaseAnalytics.setUserId(getUserId_2());
        isLoggedIn = true;
        Utilities.signInToggle(this, contentResolver);
    }

    /**
     * Overwrites "userProfileImage.jpg" in the app-private "imageDir" directory; the bytes are PNG
     * despite the name, and the quality value of 100 has no effect for PNG.
     */
    public void saveProfileImage(Bitmap bitmap) {
        ContextWrapper cw = new ContextWrapper(getApplicationContext());
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
        File mypath = new File(directory, "userProfileImage.jpg");
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(mypath);
            // Use the compress method on the BitMap object to write image to the OutputStream
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                assert fos != null;
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        directory.getAbsolutePath();
    }

    /**
     * Returns null when the file does not exist, since FileNotFoundException is caught as an
     * IOException, and also when BitmapFactory cannot decode the file.
     */
    public Bitmap getProfileImage() {
        Bitmap b = null;
        try {
            ContextWrapper cw = new ContextWrapper(getApplicationContext());
            File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
            File f = new File(directory.getAbsolutePath(), "userProfileImage.jpg");
            try (FileInputStream in = new FileInputStream(f)) {
                b = BitmapFactory.decodeStream(in);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return b;
    }

    /**
     * Does nothing when the file is missing; the result of delete is not checked.
     */
    public void deleteProfileImage() {
        ContextWrapper cw = new ContextWrapper(getApplicationContext());
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
        File file = new File(directory.getAbsolutePath(), "userProfileImage.jpg");
        if(file.exists()) {
            file.delete();
        }
    }

    /**
     * Builds the home menu: "sell" and "rent" entries sharing the same category children, then
     * fixed entries in display order. Icons are named from ids, e.g. id 12 gives "type_12" and
     * category 4 gives "cat_4"; both the "category" and "products" maps must already be built,
     * otherwise a null map throws.
     */
    public JSONArray getMainCategories() {
        JSONArray finalCategories = new JSONArray();
        LinkedHashMap<String, JSONObject> categoryMaps = app.getMapData("category");
        JSONArray allCategories = new JSONArray(categoryMaps.values());
        try {
            JSONObject type1Obj = new JSONObject();
            type1Obj.put("id", 1);
            type1Obj.put("name", getResources().getString(R.string.sell));
            type1Obj.put("icon", "type_" + type1Obj.getInt("id"));

            JSONObject type2Obj = new JSONObject();
            type2Obj.put("id", 2);
            type2Obj.put("name", getResources().getString(R.string.rent));
            type2Obj.put("icon", "type_" + type2Obj.getInt("id"));

            // the category objects are updated in place and shared by both types
            for (int i = 0; i < allCategories.length(); i++) {
                JSONObject categoryObj = allCategories.getJSONObject(i);
                categoryObj.put("name", Utilities.toCamelCase(categoryObj.getString("name")));
                categoryObj.put("icon", "cat_" + categoryObj.getInt("id"));
            }

            type1Obj.put("children", allCategories);
            type2Obj.put("children", allCategories);

            finalCategories.put(type1Obj);
            finalCategories.put(type2Obj);
            // The presence of product 22 picks the entry with id 9; otherwise the entry with id 6
            // takes that place in the list.
            if (app.getMapData("products").containsKey(String.valueOf(22))) {
                JSONObject realtyCheck = new JSONObject();
                realtyCheck.put("id", 9);
                realtyCheck.put("name", getResources().getString(R.string.realty_check));
                realtyCheck.put("icon", "type_" + realtyCheck.getInt("id"));
                finalCategories.put(realtyCheck);
            } else {
                JSONObject type6Obj = new JSONObject();
                type6Obj.put("id", 6);
                type6Obj.put("name", getResources().getString(R.string.magazine));
                type6Obj.put("icon", "type_" + type6Obj.getInt("id"));
                finalCategories.put(type6Obj);
            }

            JSONObject type12Obj = new JSONObject();
            type12Obj.put("id", 12);
            type12Obj.put("name", getResources().getString(R.string.daily));
            type12Obj.put("icon", "type_" + type12Obj.getInt("id"));
            finalCategories.put(type12Obj);

            JSONObject type5Obj = new JSONObject();
            type5Obj.put("id", 5);
            type5Obj.put("name", getResources().getString(R.string.companies));
            type5Obj.put("icon", "type_" + type5Obj.getInt("id"));
            finalCategories.put(type5Obj);

            JSONObject type3Obj = new JSONObject();
            type3Obj.put("id", 3);
            type3Obj.put("name", getResources().getString(R.string.buildings));
            type3Obj.put("icon", "type_" + type3Obj.getInt("id"));
            finalCategories.put(type3Obj);

            JSONObject type4Obj = new JSONObject();
            type4Obj.put("id", 4);
            type4Obj.put("name", getResources().getString(R.string.builders));
            type4Obj.put("icon", "type_" + type4Obj.getInt("id"));
            finalCategories.put(type4Obj);

            JSONObject type11Obj = new JSONObject();
            type11Obj.put("id", 11);
            type11Obj.put("name", getResources().getString(R.string.ikkul));
            type11Obj.put("icon", "type_" + type11Obj.getInt("id"));
            finalCategories.put(type11Obj);

            JSONObject type13Obj = new JSONObject();
            type13Obj.put("id", 13);
            type13Obj.put("name", getResources().getString(R.string.districts_bishkek));
            type13Obj.put("icon", "type_" + type13Obj.getInt("id"));
            finalCategories.put(type13Obj);

            JSONObject type10Obj = new JSONObject();
            type10Obj.put("id", 10);
            type10Obj.put("name", getResources().getString(R.string.price_analysis));
            type10Obj.put("icon", "type_" + type10Obj.getInt("id"));
            finalCategories.put(type10Obj);

            JSONObject urgentAds = new JSONObject();
            urgentAds.put("id", 14);
            urgentAds.put("name", getResources().getString(R.string.urgent_ads));
            urgentAds.put("icon", "type_" + urgentAds.getInt("id"));
            finalCategories.put(urgentAds);

            JSONObject postAd = new JSONObject();
            postAd.put("id", 15);
            postAd.put("name", getResources().getString(R.string.post_ad));
            postAd.put("icon", "type_" + postAd.getInt("id"));
            finalCategories.put(postAd);
        } catch (JSONException e) {
            Log.d("MyActivity", "JSONException e = " + e);
        }
        return  finalCategories;
    }

    /**
     * Builds socket.io options with the path "/socket", the hash sent as "userHash" in the auth
     * payload and a custom user-agent header. Each call replaces the socket field without closing
     * the old one, so onSelfInfoLoadSuccess only calls it while the field is null.
     */
    public void socketConnect(String hash) {
        try {
            SocketOptionBuilder builder = IO.Options.builder();

            IO.Options options = builder
                    .setPath("/socket")
                    .setAuth(Collections.singletonMap("userHash", hash))
                    .setExtraHeaders(Collections.singletonMap("userAgent", Collections.singletonList("Housekg/Android/1.96.1")))
                    .build();

            // The chat socket lives on the same server as the REST backend (the "api_url" setting).
            socket = IO.socket(ApiRestClient.getBaseUrl(this), options);
            if (onSocketInitListener != null) {
                onSocketInitListener.onSocketInit(socket);
            }
        } catch (URISyntaxException e) {
            // Only a malformed base URL setting can cause this, so it is rethrown as unchecked.
            throw new RuntimeException(e);
        }
    }

    /**
     * Uses the static language, so it is valid only after init has set it; "kg" is passed to
     * Lingver as "ky".
     */
    public void setLanguage(Context context) {
        String lang = language.equals("kg") ? "ky" : language;
        Lingver.getInstance().setLocale(context, lang);
    }

    public void setSearchApiResponse(String response) {
        this.searchApiResponse = response;
    }

    public String getSearchApiResponse() {
        return searchApiResponse;
    }

    /**
     * Copies the map's values into an array and returns the element at the position
     * Utilities.getPositionIndex gives for categoryId; when JSONArray.get throws JSONException,
     * for example for an index outside the array, the result is null.
     */
    public JSONObject getJsonObjFromMapData(String key, String categoryId) {
        JSONObject res = null;
        try {
            LinkedHashMap<String, JSONObject> map = getMapData(key);
            JSONArray categoryCollection = new JSONArray(map.values());
            res = (JSONObject) categoryCollection.get(Utilities.getPositionIndex(categoryCollection, categoryId));
        } catch (JSONException e) {
        }
        return res;
    }

    /**
     * Returns the products present among 31, 32 and 33 in that order, skipping absent ones; for
     * example a map holding 31 and 33 yields two elements, and an empty array comes back before
     * dictionaries are built.
     */
    public JSONArray getCadastreProductList() {
        JSONArray products = new JSONArray();
        LinkedHashMap<String, JSONObject> map = getMapData("products");
        if (map == null) return products;
        if (map.containsKey(String.valueOf(31))) {
            products.put(map.get(String.valueOf(31)));//31, 32, 33 are cadastres ids
        }
        if (map.containsKey(String.valueOf(32))) {
            products.put(map.get(String.valueOf(32)));//31, 32, 33 are cadastres ids
        }
        if (map.containsKey(String.valueOf(33))) {
            products.put(map.get(String.valueOf(33)));//31, 32, 33 are cadastres ids
        }
        return products;
    }
}
