/*
 * Shows a map page from app assets in the given WebView and sends it markers and settings as
 * generated JavaScript. The constructor loads the page, registers MarkerWebInterface under the
 * name android_callback, and installs a client whose onPageFinished calls initMap with the start
 * values. Later calls such as setZoom and showMarkers evaluate more script in the same page.
 * Coordinates sent back by the page arrive through the interface's getMapCenter and go to the
 * OnGetMapCenter listener, so that listener has to be set before the page reports them.
 */
package com.selbevia.housekg.models;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.selbevia.housekg.common.SharedData;

import org.json.JSONObject;

import java.util.List;

public class BasicMapView {
    private WebView map;
    /**
     * markerId, mapProvider and hasTileSwitcher are read only when the page finishes loading, so a
     * change made after construction but before then still reaches initMap.
     */
    public int markerId;
    /**
     * Called from the interface's getMapCenter on the WebView's background bridge thread. Nothing
     * here moves the call to the main thread.
     */
    public OnGetMapCenter onGetMapCenter;
    public String mapProvider;
    public Boolean hasTileSwitcher;

    public interface OnGetMapCenter{
        void onGetMapCenter(float lat, float lon);
    }

    /**
     * lat goes into the script unquoted, so it must be text that is valid JavaScript in that
     * position, such as "1.5".
     */
    public BasicMapView(WebView map, String lat, Context context, int id, String mapProvider, Boolean hasTileSwitcher) {
        this.markerId = id;
        this.map = map;
        this.mapProvider = mapProvider;
        this.hasTileSwitcher = hasTileSwitcher;
        map.setVerticalScrollBarEnabled(false);
        this.map.getSettings().setJavaScriptEnabled(true);

        this.map.loadUrl("file:///android_asset/2gis/basic_map.html");

        this.map.addJavascriptInterface(new BasicMapView.MarkerWebInterface(context), "android_callback");

        this.map.setWebViewClient(new WebViewClient(){

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every navigation the page attempts opens in an external viewer, if one takes it.
                // Returning true keeps this WebView on the map page.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    context.startActivity(i);
                } catch (ActivityNotFoundException ignored) {
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Strings go through jsString, while markerId and hasTileSwitcher print as
                // literals. For example, with lat "1.5", id 5 and a TRUE switcher, the script is
                // initMap(1.5, 5, "a", "b", true); and a null hasTileSwitcher prints as null.
                final String myJs = "initMap(" + lat + ", " + markerId + ", " + jsString(SharedData.activeMapProvider.toString()) + ", "+ jsString(BasicMapView.this.mapProvider) + ", "+BasicMapView.this.hasTileSwitcher+");";

                BasicMapView.this.map.evaluateJavascript(myJs, null);
            }

        });
    }

    /**
     * Registered as android_callback, and WebView runs these methods on its background thread
     * rather than the main thread.
     */
    private class MarkerWebInterface {

        private Context context;

        MarkerWebInterface(Context c) {
            context = c;
        }

        @JavascriptInterface
        public void getMapCenter(float lat, float lon){
            onGetMapCenter.onGetMapCenter(lat, lon);
        }

        @JavascriptInterface
        public void clickCopyright(String url) {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(i);
        }
        @JavascriptInterface
        public void touchMarker(String modalId, String lat, String lon, boolean isDraggable) {
            Toast toast = Toast.makeText(context, "Filial id is "+modalId, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    public void setOnGetMapCenter(OnGetMapCenter onGetMapCenter){
        this.onGetMapCenter = onGetMapCenter;
    }

    /**
     * No result callback is passed. Coordinates reach Java only if the page calls
     * android_callback.getMapCenter, which forwards them to onGetMapCenter.
     */
    public void getMapCenter(){
        this.map.evaluateJavascript("getMapCenter();", null);
    }

    public void setZoom(int zoom){
        this.map.evaluateJavascript("setZoom(" + zoom + ")", null);
    }

    /**
     * Posted to the view's queue so evaluateJavascript runs on the UI thread, after any work
     * already queued there.
     */
    public void showMarkers(List<Marker> marker) {
        map.post(() -> map.evaluateJavascript(prepareMarkerMessage(marker), null));
    }

    /**
     * The array script is followed by a call to setMarkersAndAvatar with the markers array and
     * three nulls. lat and lon are declared but left undefined.
     */
    private String prepareMarkerMessage(List<BasicMapView.Marker> markers) {
        StringBuilder markersArrayJs = getMarkersArray(markers);
        StringBuilder message = new StringBuilder(markersArrayJs + "var lat; var lon; setMarkersAndAvatar(markers, null, null, null);");
        return message.toString();
    }

    /**
     * Builds script declaring markers[i] = [lat, lon, [ids]]. A trailing comma on filialIDs is
     * dropped before splitting on commas, so "12,15," gives "12" and "15". An empty
     * filialIDs gives one empty id.
     */
    public static StringBuilder getMarkersArray(List<BasicMapView.Marker> markers){
        //create markers array
        StringBuilder markersArrayJs = new StringBuilder("var markers = new Array(" + markers.size() + ");");
        markersArrayJs.append("for (var i = 0; i < " + markers.size() + "; i++) {markers[i] = new Array(3);} ");
        for(int i = 0; i < markers.size(); i++){
            // For one marker at (1.5, 2.5) with filialIDs "7,", this loop emits markers[0][0] =
            // 1.5;markers[0][1] = 2.5;markers[0][2] = ["7"];
            markersArrayJs.append("markers[" + i + "][0] = " + (markers.get(i).getLat()) + ";");
            markersArrayJs.append("markers[" + i + "][1] = " + (markers.get(i).getLon()) + ";");

            String ids = markers.get(i).getFilialIDs();
            String[] markerIds = (ids.endsWith(",") ? ids.substring(0, ids.length()-1) : ids).split(",");
            markersArrayJs.append("markers[" + i + "][2] = [");
            for(int j = 0; j < markerIds.length; j++){
                markersArrayJs.append(jsString(markerIds[j]));
                if(j+1 < markerIds.length) markersArrayJs.append(",");
            }
            markersArrayJs.append("];");
        }
        return markersArrayJs;
    }

    /**
     * JSONObject.quote wraps the text in double quotes and escapes quotes, backslashes and control
     * characters, so any value becomes one JavaScript string literal. String.valueOf turns null
     * into the text "null", so jsString(null) gives the quoted string "null", not JavaScript null.
     */
    private static String jsString(String value) {
        return JSONObject.quote(String.valueOf(value));
    }

    /**
     * Static, so it can be built without a BasicMapView. filialIDs starts equal to filial_id and
     * is the value that getMarkersArray splits on commas.
     */
    public static class Marker {
        private double lat;
        private double lon;
        private String filial_id;
        private String filialIDs;

        public Marker(String filial_id, double lat, double lon) {
            this.filial_id = filial_id;
            this.lon = lon;
            this.lat = lat;
            this.filialIDs = filial_id;
        }

        public String getFilial_id() {
            return filial_id;
        }
        public void setFilial_id(String filial_id) {
            this.filial_id = filial_id;
        }
        public double getLon() {
            return lon;
        }
        public void setLon(double lon) {
            this.lon = lon;
        }
        public double getLat() {
            return lat;
        }
        public void setLat(double lat) {
            this.lat = lat;
        }

        public String getFilialIDs() {
            return filialIDs;
        }
        public void setFilialIDs(String filialIDs) {
            this.filialIDs = filialIDs;
        }

    }
}
