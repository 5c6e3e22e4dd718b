/*
 * Lets the user pick a point on a map that MapViewObj draws in a WebView, and returns the caller's
 * ItemObj with that point. onCreate centres the map using itemObj's selectedData, or its dataStr
 * when there is none, and stores the MapViewObj in itemObj.obj. The map is built only while
 * itemObj.obj is still null. Each onMapMove call overwrites the selection with the new
 * coordinates, and the done item returns itemObj. The "isHiddenMenu" extra hides the done menu and
 * switches the marker type.
 */
package com.selbevia.housekg;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.selbevia.housekg.models.ItemObj;
import com.selbevia.housekg.models.MapViewObj;

import org.json.JSONException;
import org.json.JSONObject;

public class MapSelectActivity extends RootActivity implements MapViewObj.OnMapMoved {

    private WebView mapView;
    private MapViewObj mapViewObj;

    public ItemObj itemObj;
    private boolean isHiddenMenu = false;
    /**
     * Provider name: the intent extra wins, then the data's "map" field, otherwise null.
     */
    private String activeMapProvider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentViewWithBackButton(R.layout.content_map_select);

        mapView = findViewById(R.id.mapView);

        Intent intent = getIntent();
        if (intent.hasExtra("isHiddenMenu")) isHiddenMenu = intent.getBooleanExtra("isHiddenMenu", false);

        if (intent.hasExtra("itemObj")) {
            try {
                itemObj = (ItemObj) intent.getSerializableExtra("itemObj");

                if (itemObj.obj == null) {

                    JSONObject obj = (itemObj.selectedData != null) ? new JSONObject(itemObj.selectedData) : new JSONObject(itemObj.dataStr);
                    activeMapProvider = (intent.hasExtra("activeMapProvider")) ? intent.getStringExtra("activeMapProvider") : (obj.has("map")) ? obj.getString("map") : null;
                    // Example: latitude 42.87 and longitude 74.6 with no zoom field give
                    // "42.87,74.6,16" as the start position.
                    String latlng = obj.getString("latitude") + "," + obj.getString("longitude");
                    int zoom = (obj.has("zoom")) ? obj.getInt("zoom") : 16;

                    // Marker type 2 is used when the menu is hidden, 1 otherwise.
                    int markerType = (isHiddenMenu) ? 2 : 1;

                    mapViewObj = new MapViewObj(mapView, latlng+","+zoom, MapSelectActivity.this, markerType, activeMapProvider, true);
                    mapViewObj.setOnMapMove(this);

                    itemObj.obj = mapViewObj;
                }
            } catch (JSONException e) {}

        }

        ImageButton zoomInBtn = findViewById(R.id.zoomIn_btn);
        zoomInBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap changes the zoom by one step in or out.
                mapViewObj.setZoom(1);
            }
        });

        ImageButton zoomOutBtn = findViewById(R.id.zoomOut_btn);
        zoomOutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mapViewObj.setZoom(-1);
            }
        });
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!isHiddenMenu) getMenuInflater().inflate(R.menu.menu_done, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.menu_item_done) {
            Intent intent = new Intent();
            intent.putExtra("data", itemObj);
            setResult(RESULT_OK, intent);
            finish();
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onMapMove(float lat, float lng) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("latitude", (double) lat);
            obj.put("longitude", (double) lng);
            if (activeMapProvider != null) obj.put("map", activeMapProvider);

            itemObj.selectedData = obj.toString();
            itemObj.selectedIndex = 1;
        } catch (JSONException e) { }


    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports this screen to Firebase Analytics under the map-select title each time it
        // resumes.
        mFirebaseAnalytics.setCurrentScreen(this, getResources().getString(R.string.map_select), null);
    }
}
