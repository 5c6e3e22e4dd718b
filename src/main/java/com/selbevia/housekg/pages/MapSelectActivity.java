/*
 * Shows a WebView map for the ItemObj passed in the "itemObj" extra, in one of two modes chosen in
 * onCreate. When isHiddenMenu is true and a filterStr extra is present, an ExtendedMapView opens
 * at the item's coordinates. Each onMapMoved then sends the visible bounds to "/map-cluster", and
 * loadPaidMapPins stores each returned marker's ads in mapItems under a "latitude,longitude" key
 * and draws them; a tap on a one-ad marker opens AdDetailActivity. Otherwise a BasicMapView is
 * created, onGetMapCenter writes its reported centre into itemObj.selectedData, and the Done menu
 * item returns itemObj to the caller. The zoom buttons drive whichever view was created.
 */
package com.selbevia.housekg.pages;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.selbevia.housekg.R;
import com.selbevia.housekg.ads.AdDetailActivity;
import com.selbevia.housekg.base.RootActivity;
import com.selbevia.housekg.models.BasicMapView;
import com.selbevia.housekg.models.ExtendedMapView;
import com.selbevia.housekg.models.ItemObj;
import com.selbevia.housekg.models.MapBounds;
import com.selbevia.housekg.network.ApiRestClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapSelectActivity extends RootActivity implements BasicMapView.OnGetMapCenter,
                                                               ExtendedMapView.DGMapWebViewDelegate,
                                                               ExtendedMapView.OnMapMoved {

    /**
     * Deserialized from the intent; in picker mode it collects the chosen centre, and the Done
     * item returns it as "data".
     */
    public ItemObj itemObj;
    private String filterStr = "";
    /**
     * Together with filterStr this picks the map mode; when true it also leaves out the Done menu.
     */
    private boolean isHiddenMenu = false;
    private ExtendedMapView extendedMapView;
    private BasicMapView basicMapView;
    /**
     * Taken from the "activeMapProvider" extra when given, else from the item's "map" field, else
     * null; it is passed to the map view and saved with a picked centre.
     */
    private String activeMapProvider;
    /**
     * Created only in extended mode; keys are the double coordinates joined by a comma, built the
     * same way in loadPaidMapPins and onMarkerClicked so that lookups match.
     */
    private Map<String, JSONArray> mapItems;
    /**
     * Last zoom the extended map reported through onMapMoved or onGetZoom; the extended map's zoom
     * buttons step from it.
     */
    private int curZoom = 15;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithBackButton(R.layout.content_map_select);

        WebView mapView = findViewById(R.id.mapView);

        Intent intent = getIntent();
        if (intent.hasExtra("isHiddenMenu"))
            isHiddenMenu = intent.getBooleanExtra("isHiddenMenu", false);

        if (intent.hasExtra("itemObj")) {
            try {
                itemObj = (ItemObj) intent.getSerializableExtra("itemObj");
                JSONObject reItemObj = null;

                // An earlier pick saved in selectedData wins over the item's own dataStr, so
                // reopening the picker starts at that pick; an incoming item whose obj is already
                // set gets no map at all.
                if (itemObj.obj == null) {
                    if (itemObj.selectedData != null)
                        reItemObj = new JSONObject(itemObj.selectedData);
                    else
                        reItemObj = new JSONObject(itemObj.dataStr);

                    if (intent.hasExtra("activeMapProvider"))
                        activeMapProvider = intent.getStringExtra("activeMapProvider");
                    else
                        activeMapProvider = reItemObj.has("map") ? reItemObj.getString("map") : null;
                } else return;

                int markerType = isHiddenMenu ? 2 : 1;
                if (isHiddenMenu && intent.hasExtra("filterStr")) {
                    filterStr = intent.getStringExtra("filterStr");
                    // initialize ExtendedMapView
                    extendedMapView = new ExtendedMapView(mapView, this, markerType);
                    // Opens at the item's latitude and longitude at curZoom, which is 15 on first
                    // load.
                    extendedMapView.loadMap( reItemObj.getDouble("latitude"),
                                             reItemObj.getDouble("longitude"),
                                             curZoom,
                                             8, "",
                                             activeMapProvider,
                                             true );
                    extendedMapView.setCallback(this);
                    extendedMapView.setOnMapMove(this);
                    mapItems = new LinkedHashMap<>();
                    // Zoom +
                    ((ImageButton) findViewById(R.id.zoomIn_btn)).setOnClickListener(v -> {
                        // The extended view gets an absolute level one above or below curZoom, so
                        // 15 becomes 16; curZoom itself changes only when the map reports back.
                        extendedMapView.setZoom(curZoom + 1);
                    });
                    // Zoom -
                    ((ImageButton) findViewById(R.id.zoomOut_btn)).setOnClickListener(v -> {
                        extendedMapView.setZoom(curZoom - 1);
                    });
                } else {
                    String coord = reItemObj.getString("latitude") + "," + reItemObj.getString("longitude");
                    // Uses the stored zoom if present, else 16, so latitude 1.5 and longitude 2.5
                    // give the string "1.5,2.5,16".
                    String zoom = reItemObj.has("zoom") ? reItemObj.getInt("zoom") + "" : "16";

                    // initialize BasicMapView (basic WebView)
                    basicMapView = new BasicMapView(mapView, coord + "," + zoom, this, markerType, activeMapProvider, true);
                    basicMapView.setOnGetMapCenter(this);
                    // Keeps the view on the item; onCreate sets up no map for an incoming item
                    // whose obj is already set.
                    itemObj.obj = basicMapView;
                    // Zoom +
                    ((ImageButton) findViewById(R.id.zoomIn_btn)).setOnClickListener(v -> {
                        // The basic view is passed +1 or -1 here, not a level derived from
                        // curZoom.
                        basicMapView.setZoom(1);
                    });
                    // Zoom -
                    ((ImageButton) findViewById(R.id.zoomOut_btn)).setOnClickListener(v -> {
                        basicMapView.setZoom(-1);
                    });
                }
            } catch (JSONException ignored) {}
        }
    }

    @Override public void onGetBounds(MapBounds bounds) {}

    @Override public void onMapLoaded() {}

    @Override public void onAreaChange(String area) {}

    private void loadPaidMapPins(String query) {
        // filterStr from the intent is appended as is, after the bounds query and the fixed flags.
        ApiRestClient.get("/map-cluster?" + query + "&mobile_view=1&disable_groups=1&filter=" + filterStr, null, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if(response != null && response.has("outcome") && response.getString("outcome").equals("success")) {
                        JSONObject data = response.getJSONObject("data");
                        JSONArray listData = data.getJSONArray("list");
                        JSONArray clusterData = new JSONArray();

                        for (int i = 0; i < listData.length(); i++) {
                            JSONObject obj = listData.getJSONObject(i);

                            double latitude = obj.getDouble("latitude");
                            double longitude = obj.getDouble("longitude");
                            JSONArray grList = new JSONArray();

                            if (obj.has("list")) {
                                // A marker's "list" holds either one ad object or an array of ads;
                                // both end up in grList, so a single ad gives a one-element array.
                                if (obj.get("list") instanceof JSONObject) { // a marker contains a single Ad
                                    grList.put(obj.getJSONObject("list"));
                                } else {
                                    grList = obj.getJSONArray("list");
                                }
                                // add map marker info details
                                String key = latitude + "," + longitude;
                                // Only markers that have a "list" are stored, and a later response
                                // for the same coordinates overwrites the entry.
                                mapItems.put(key, grList);
                            }
                            // cluster info
                            JSONObject obj1 = new JSONObject();
                            obj1.put("latitude", latitude);
                            obj1.put("longitude", longitude);
                            obj1.put("cnt", grList.length());
                            clusterData.put(obj1);
                        }
                        // No call is made for an empty list.
                        if (listData.length() > 0) extendedMapView.setNonGroupedMarkers(listData);
                    }
                } catch (JSONException ignored) {}
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {}

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray timeline) {}

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {}
        });
    }

    // ------------------------------------------------------------------------------------------
    //                                     ActionBar Menu

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true keeps the options menu, which stays empty in hidden-menu mode.
        if (!isHiddenMenu)
            getMenuInflater().inflate(R.menu.menu_done, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_item_done) {
            Intent intent = new Intent();
            // Carries whatever onGetMapCenter last wrote into selectedData; without a centre
            // report, the item goes back with the data it came in with.
            intent.putExtra("data", itemObj);
            setResult(RESULT_OK, intent);
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    //                                     END ActionBar Menu
    // -----------------------------------------------------------------------------------

    @Override
    public void onGetMapCenter(float latitude, float longitude) {
        try {
            JSONObject obj = new JSONObject();
            // The float centre values are widened to double; "map" is added only when a provider
            // is known, and onCreate reads it back from selectedData on a later visit.
            obj.put("latitude", (double) latitude);
            obj.put("longitude", (double) longitude);
            if (activeMapProvider != null)
                obj.put("map", activeMapProvider);

            itemObj.selectedData = obj.toString();
            itemObj.selectedIndex = 1;
        } catch (JSONException ignored) {}
    }

    @Override
    protected void onResume() {
        super.onResume();
        mFirebaseAnalytics.setCurrentScreen(this, getResources().getString(R.string.map_select), null);
    }

    @Override
    public void onGetZoom(double latitude, double longitude, int zoom) {
        curZoom = zoom;
        // Recentres on the given point one level closer than the reported zoom, so 12 gives 13.
        extendedMapView.setView(latitude, longitude, (zoom + 1), null);
    }

    @Override
    public void onMapMoved(int zoom, MapBounds bounds, double latitude, double longitude) {
        curZoom = zoom;
        if (isHiddenMenu) {
            // start_coordinate pairs the top latitude with the right longitude, and end_coordinate
            // pairs the bottom latitude with the left longitude, which are the top-right and
            // bottom-left corners of the visible area.
            String query = "start_coordinate=" + bounds.getTopLeft().latitude + "," + bounds.getBottomRight().longitude;
            query += "&end_coordinate=" +bounds.getBottomRight().latitude + "," + bounds.getTopLeft().longitude;
            // Every move sends a new request; earlier ones are not cancelled, and each response
            // adds to mapItems.
            loadPaidMapPins(query);
        }
    }

    @Override
    public void onMarkerClicked(String id, double latitude, double longitude) {
        String key = latitude + "," + longitude;
        JSONArray markerData = mapItems.get(key);

        // A missing key or a marker holding several ads opens nothing; only a single ad opens its
        // details, by its "id".
        if (markerData != null && markerData.length() == 1) {
            try {
                JSONObject obj = markerData.getJSONObject(0);
                Intent adDetailActivity = new Intent(this, AdDetailActivity.class);
                adDetailActivity.putExtra("ad_id", obj.getInt("id"));
                startActivityForResult(adDetailActivity, 1);
            } catch (JSONException ignored) {}
        }
    }

    @Override
    public void onGroupedMarkerClicked(String id, double latitude, double longitude) {
        // Asks the extended map for the zoom at the grouped marker; onGetZoom, when called with
        // it, recentres there one level closer.
        extendedMapView.getZoom(latitude, longitude);
    }
}
