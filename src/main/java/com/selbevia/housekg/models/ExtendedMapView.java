/*
 * Drives a map page from app assets inside a WebView by evaluating JavaScript calls built from
 * Java values, with string arguments quoted through jsString. Events come back by two routes.
 * Calls the page makes on the android_callback interface (MapInterface) are parsed from query
 * strings and go to the OnMapMoved listener. Navigations caught in shouldOverrideUrlLoading are
 * parsed the same way and go to the DGMapWebViewDelegate. The constructor only configures the
 * WebView, and loadMap loads the page and sends the start position once it finishes. Both
 * listeners are read at event time, so each must be set before the events that use it.
 */
package com.selbevia.housekg.models;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.selbevia.housekg.common.SharedData;
import com.selbevia.housekg.common.Utilities;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExtendedMapView {
    private WebView map;
    private Context context;
    /**
     * Last bounds parsed in getBounds' result callback. It is null until the first result has
     * arrived.
     */
    private MapBounds mapBounds;
    public int markerId;
    /**
     * Set only by setCallback. It receives the navigation-route events and the results of getZoom
     * and getBounds.
     */
    private DGMapWebViewDelegate callback;
    /**
     * Receives the events the page reports through MapInterface, on the WebView's background
     * thread.
     */
    public OnMapMoved onMap;

    /**
     * Receives events parsed from intercepted navigations (onMapLoaded, onMapMoved and the two
     * click events), plus the results of getZoom and getBounds.
     */
    public interface DGMapWebViewDelegate {
        void onMapLoaded();
        void onMapMoved(int zoom, MapBounds bounds, double lat, double lon);
        void onGetBounds(MapBounds bounds);
        void onGetZoom(double lat, double lng, int zoom);
        void onMarkerClicked(String id, double lat, double lng);
        void onGroupedMarkerClicked(String id, double lat, double lng);
    }

    /**
     * onAreaChange passes the page's text through unparsed, while the other three methods get
     * values parsed from query parameters.
     */
    public interface OnMapMoved {
        void onMapMoved(int zoom, MapBounds bounds, double lat, double lon);
        void onMarkerClicked(String id, double lat, double lng);
        void onGroupedMarkerClicked(String id, double lat, double lng);
        void onAreaChange (String value);
    }

    /**
     * An inner class rather than a static one, so creating it needs an ExtendedMapView instance.
     * filialIDs starts equal to filial_id.
     */
    public class Marker {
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

    /**
     * No page is loaded here. Until loadMap runs, the registered interface and the script-building
     * methods have no map page to talk to.
     */
    public ExtendedMapView(WebView map, Context context, int id) {
        this.markerId = id;
        this.map      = map;
        this.context  = context;

        map.setVerticalScrollBarEnabled(false);
        map.getSettings().setJavaScriptEnabled(true);
        map.addJavascriptInterface(new ExtendedMapView.MapInterface(this.context), "android_callback");
    }

    /**
     * WebView runs these methods on a private background thread, so the onMap listener is called
     * off the main thread and must switch threads itself before touching views.
     */
    private class MapInterface {
        private Context context;
        MapInterface(Context c) {
            context = c;
        }
        @JavascriptInterface
        public void onMapMoved(String url) {
            Uri uri = Uri.parse(url);
            int zoom = Integer.valueOf(uri.getQueryParameter("zoom"));
            double southWestLat = Double.valueOf(uri.getQueryParameter("southWestLat"));
            double southWestLng = Double.valueOf(uri.getQueryParameter("southWestLng"));
            double northEastLat = Double.valueOf(uri.getQueryParameter("northEastLat"));
            double northEastLng = Double.valueOf(uri.getQueryParameter("northEastLng"));
            double lat          = Double.valueOf(uri.getQueryParameter("lat"));
            double lon          = Double.valueOf(uri.getQueryParameter("lng"));
            MapBounds bounds    = new MapBounds(new LatLng(southWestLat, southWestLng), new LatLng(northEastLat, northEastLng));
            onMap.onMapMoved(zoom, bounds, lat, lon);
        }
        @JavascriptInterface
        public void onAreaChange(String value) {
            onMap.onAreaChange(value);
        }
        @JavascriptInterface
        public void onGroupedMarkerClicked(String url) {
            // The id is kept as text, and only lat and lng are parsed as numbers.
            Uri uri   = Uri.parse(url);
            String id = uri.getQueryParameter("id");
            double lat = Double.valueOf(uri.getQueryParameter("lat"));
            double lng = Double.valueOf(uri.getQueryParameter("lng"));
            onMap.onGroupedMarkerClicked(id, lat, lng);
        }
        @JavascriptInterface
        public void onMarkerClicked(String url) {
            Uri uri   = Uri.parse(url);
            String id = uri.getQueryParameter("id");
            double lat = Double.valueOf(uri.getQueryParameter("lat"));
            double lng = Double.valueOf(uri.getQueryParameter("lng"));
            onMap.onMarkerClicked(id, lat, lng);
        }


        @JavascriptInterface
        public void touchMarker(String modalId, String lat, String lon, boolean isDraggable) {
            Toast toast = Toast.makeText(context, "Filial id is "+modalId, Toast.LENGTH_LONG);
            toast.show();
        }

    }

    private class MarkerWebInterface {

        private Context context;

        MarkerWebInterface(Context c) {
            context = c;
        }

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

    public void setOnMapMove(OnMapMoved onMap){
        this.onMap = onMap;
    }

    /**
     * Each call loads the page again and installs a new client. The arguments are captured by that
     * client and sent to init only in onPageFinished, once the page exists. removeDGLinks reaches
     * the page as isAdDetail.
     */
    public void loadMap(double lat, double lon, int zoom, int minZoom, String activeArea, String mapProvidersJSON, boolean removeDGLinks){
        map.loadUrl("file:///android_asset/2gis/extended_map.html");

        map.setWebViewClient(new WebViewClient(){

            @Override
            public void onLoadResource (WebView view, String url) {

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Builds one call such as
                // init({latitude:1.5,longitude:2.5,zoom:12,minZoom:3,mapProvidersJSON:"…",polygons:"…",activeTileProvider:"…",isAdDetail:false});
                // Numbers and the boolean go in as literals, and the three strings go through
                // jsString, so a null activeArea arrives as the text "null".
                String strStart    = "init({";
                String latitude    = "latitude:"       + lat + ",";
                String longitude   = "longitude:"      + lon + ",";
                String mapZoom     = "zoom:"           + zoom + ",";
                String mapMinZoom  = "minZoom:"        + minZoom + ",";
                String mapProviders= "mapProvidersJSON:" + jsString(SharedData.activeMapProvider.toString()) + ",";
                String activePolygon = "polygons:"      + jsString(activeArea) + ",";
                String activeTileProvider = "activeTileProvider:"  + jsString(mapProvidersJSON) + ",";
                String removeLinks = "isAdDetail:"      + removeDGLinks;
                String strEnd      = "});";
                String myJs = strStart + latitude + longitude + mapZoom + mapMinZoom + mapProviders + activePolygon + activeTileProvider + removeLinks + strEnd;
                map.evaluateJavascript(myJs, null);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if(url.contains("2gis.ru")) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    context.startActivity(i);
                } else if(url.contains("mapLoaded")){
                    callback.onMapLoaded();
                }else if (url.contains("mapUnavailable")){
                    //nothing to do
                } else if(url.contains("mapMoved")){
                    mapMoved(url);
                }else if(url.contains("markerClicked")){
                    markerClicked(url);
                }else if(url.contains("groupedMarkerClicked")){
                    groupedMarkerClicked(url);
                }

                return true;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }
        });
    }

    public void zoomIn(){
        map.evaluateJavascript("zoomIn()", null);
    }

    public void zoomOut(){
        map.evaluateJavascript("zoomOut()", null);
    }

    public void setZoom(int zoom){
        map.evaluateJavascript("setZoom(" + zoom + ")", null);
    }

    public void getZoom(final double lat, final double lng) {
        // Posted so the script runs on the UI thread. The result arrives as text: "13.6" passes
        // isNumeric and is truncated to zoom 13. A non-numeric result, such as "null" before the
        // page is ready, is dropped and onGetZoom is not called. lat and lng pass through
        // unchanged.
        map.post(() -> map.evaluateJavascript("getZoom()", res -> {
            if (!Utilities.isNumeric(res)) {
            } else {
                double zoom = Double.valueOf(res);
                callback.onGetZoom(lat, lng, (int) zoom);
            }
        }));
    }

    /**
     * The return happens before the script result is in, so it yields the bounds from the last
     * completed call, or null if none has completed; fresh bounds reach the caller through
     * onGetBounds. For example, "[1.5,2.5,3.5,4.5]" loses its whitespace and brackets, then splits
     * into SW (1.5,2.5) and NE (3.5,4.5).
     */
    public MapBounds getBounds(){
        map.evaluateJavascript("getBounds();", res -> {
            if (res == null || !res.trim().startsWith("[")) return; //no array, e.g. "null" before the page loads
            res = res.replaceAll("[\\p{Z}\\s]+", ""); //remove whitespace
            res = res.substring(1, res.length()-1);   //remove [ ]
            String[] coords = res.split(",");
            mapBounds = new MapBounds(new LatLng(Double.valueOf(coords[0]), Double.valueOf(coords[1])), new LatLng(Double.valueOf(coords[2]), Double.valueOf(coords[3])));
            callback.onGetBounds(mapBounds);
        });
        return mapBounds;
    }

    public void invalidateSize(){
        map.evaluateJavascript("invalidateSize()", null);
    }

    /**
     * The setView overloads append their extra arguments in a fixed order: latitude, longitude,
     * zoom, quoted tile provider, then the animate literal.
     */
    public void setView(double lat, double lng){
        map.evaluateJavascript("setView(" +lat + "," + lng + ")", null);
    }

    public void setView(double lat, double lng, int zoom){
        map.evaluateJavascript("setView(" +lat + "," + lng + ", " + zoom + ")", null);
    }

    public void setView(double lat, double lng, int zoom, String tileProvider){
        map.evaluateJavascript("setView(" +lat + "," + lng + ", " + zoom + ", " + jsString(tileProvider) + ")", null);
    }

    public void setView(double lat, double lng, int zoom, String tileProvider, boolean animate){
        map.evaluateJavascript("setView(" +lat + "," + lng + ", " + zoom + ", " + jsString(tileProvider) + ", " + animate + ")", null);
    }

    //Sets the current tile provider
    public void setTileProvider(String tileProvider){
        map.evaluateJavascript("setTileProvider(" + jsString(tileProvider) + ")", null);
    }

    public void showUserLocation(String type, double lat, double lng){
        map.evaluateJavascript("showUserLocationMarker(" + jsString(type) + "," + lat + "," + lng + ")", null);
    }

    public void moveUserLocation(double lat, double lng){
        map.evaluateJavascript("moveUserLoactionMarker(" + lat + "," + lng + ")", null);
    }

    public void hideUserLocation(double lat, double lng){
        map.evaluateJavascript("removeUserLocationMarker()", null);
    }

    //Adds an icon with the given id, uri and size
    public void addIcon(String id, String uri, int width, int height){
        map.evaluateJavascript("addIcon(" + jsString(id) + "," + jsString(uri) + "," + width + "," + height + ")", null);
    }

    //Adds a marker with a given icon and title on map with the specified coordinates
    public void addMarker(String icon, String title, double lat, double lng){
        map.evaluateJavascript("addMarker(" + jsString(icon) + "," + jsString(title) + "," + lat + "," + lng + ")", null);
    }

    //Adds a marker with a given count
    public void addCounterMarker(String type, int count, String title, double lat, double lng){
        // count is wrapped in single quotes, so the page receives it as a string, for example '7'.
        // price and count in addPriceMarker arrive as numbers.
        map.evaluateJavascript("addCounterMarker(" + jsString(type) + ",'" + count + "'," + jsString(title) + "," + lat + "," + lng + ")", null);
    }

    //Adds a marker of a specific icon type with a price label
    public void addPriceMarker(String type, String title, double lat, double lng, int price, int count){
        map.evaluateJavascript("addPriceMarker(" + jsString(type) + "," + jsString(title) + "," + lat + "," + lng + "," + price + "," + count + ")", null);
    }

    public void deletePolygons(){
        map.evaluateJavascript("deletePolygons()", null);
    }

    /**
     * A JSONArray's text form is a JavaScript array literal, so values goes in directly as the
     * argument. The call is posted to run on the UI thread.
     */
    public void setNonGroupedMarkers(final JSONArray values){
        map.post(() -> {
            final String js = "setNonGroupedMarkers(" + values + ")";
            map.evaluateJavascript(js, s -> {
            });
        });
    }

    public void setGroupedMarkers(final JSONArray values){
        map.post(() -> {
            final String js = "setGroupedMarkers(" + values + ")";
            map.evaluateJavascript(js, s -> {
            });
        });
    }

    /**
     * Like the two marker setters, this is posted, so calls made in sequence run in that order.
     * Unposted calls such as setZoom are evaluated immediately and can run ahead of work still in
     * the queue.
     */
    public void removeAllMarkers(){
        map.post(() -> {
            map.evaluateJavascript("removeAllMarkers()", null);
        });
    }

    public void removeOffscreenMarkers(){
        map.post(() -> {
            map.evaluateJavascript("removeOffscreenMarkers()", null);
        });
    }

    /**
     * Parses the same parameters as MapInterface.onMapMoved but reports to callback, since it
     * serves the navigation route.
     */
    private void mapMoved(String url){
        Uri uri = Uri.parse(url);
        int zoom = Integer.valueOf(uri.getQueryParameter("zoom"));
        double southWestLat = Double.valueOf(uri.getQueryParameter("southWestLat"));
        double southWestLng = Double.valueOf(uri.getQueryParameter("southWestLng"));
        double northEastLat = Double.valueOf(uri.getQueryParameter("northEastLat"));
        double northEastLng = Double.valueOf(uri.getQueryParameter("northEastLng"));
        double lat          = Double.valueOf(uri.getQueryParameter("lat"));
        double lon          = Double.valueOf(uri.getQueryParameter("lng"));
        MapBounds bounds     = new MapBounds(new LatLng(southWestLat, southWestLng), new LatLng(northEastLat, northEastLng));
        callback.onMapMoved(zoom, bounds, lat, lon);
    }

    private void markerClicked(String url){
        Uri uri   = Uri.parse(url);
        String id = uri.getQueryParameter("id");
        double lat = Double.valueOf(uri.getQueryParameter("lat"));
        double lng = Double.valueOf(uri.getQueryParameter("lng"));
        callback.onMarkerClicked(id, lat, lng);
    }

    private void groupedMarkerClicked(String url){
        Uri uri   = Uri.parse(url);
        String id = uri.getQueryParameter("id");
        double lat = Double.valueOf(uri.getQueryParameter("lat"));
        double lng = Double.valueOf(uri.getQueryParameter("lng"));
        callback.onGroupedMarkerClicked(id, lat, lng);
    }

    /**
     * No result callback is passed, so the script's return value is discarded here.
     */
    public void getMapCenter(){
        map.evaluateJavascript("getMapCenter();", null);
    }

    /**
     * Waits 600 ms on a Handler bound to the calling thread's Looper, so the caller's thread must
     * have one, then evaluates the marker script on that thread.
     */
    private void showMarkers(List<Marker> marker) {
        new Handler().postDelayed(() -> {
            map.evaluateJavascript(prepareMarkerMessage(marker), null);
        }, 600);
    }

    private String prepareMarkerMessage(List<ExtendedMapView.Marker> markers) {
        StringBuilder markersArrayJs = getMarkersArray(markers);
        StringBuilder message = new StringBuilder(markersArrayJs + "var lat; var lon; setMarkersAndAvatar(markers, null, null, null);");
        return message.toString();
    }

    /**
     * Builds the same script as BasicMapView.getMarkersArray, except that the last character of
     * filialIDs is always cut before splitting on commas. For example, "12,15," gives the ids "12"
     * and "15".
     */
    public static StringBuilder getMarkersArray(List<ExtendedMapView.Marker> markers){
        //create markers array
        StringBuilder markersArrayJs = new StringBuilder("var markers = new Array(" + markers.size() + ");");
        markersArrayJs.append("for (var i = 0; i < " + markers.size() + "; i++) {markers[i] = new Array(3);} ");
        for(int i = 0; i < markers.size(); i++){
            markersArrayJs.append("markers[" + i + "][0] = " + (markers.get(i).getLat()) + ";");
            markersArrayJs.append("markers[" + i + "][1] = " + (markers.get(i).getLon()) + ";");

            String[] markerIds = markers.get(i).getFilialIDs().substring(0, markers.get(i).getFilialIDs().length()-1).split(",");
            markersArrayJs.append("markers[" + i + "][2] = [");
            for(int j = 0; j < markerIds.length; j++){
                markersArrayJs.append(jsString(markerIds[j]));
                if(j+1 < markerIds.length) markersArrayJs.append(",");
            }
            markersArrayJs.append("];");
        }
        return markersArrayJs;
    }

    private static String jsString(String value) {
        return JSONObject.quote(String.valueOf(value));
    }

    /**
     * Replaces any earlier delegate. Events that arrive before the first call have no delegate to
     * reach.
     */
    public void setCallback(DGMapWebViewDelegate delegate) {
        callback = delegate;
    }
}
