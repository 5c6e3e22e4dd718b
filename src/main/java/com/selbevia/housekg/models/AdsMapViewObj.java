/*
 * Drives a map page loaded from the app's assets inside a WebView. Java methods become JavaScript
 * function calls that run through evaluateJavascript. The page reports back along two separate
 * paths: navigations it triggers are caught in shouldOverrideUrlLoading, matched by keyword,
 * parsed from query parameters and passed to the DGMapWebViewDelegate set with setCallback, while
 * calls on the android_callback bridge object go to the OnMapMoved listener set with setOnMapMove.
 * Neither listener is null-checked where it is called, so each must be set before the page can
 * report the matching events. loadMap must run first, because init is sent only when that page
 * finishes loading.
 */
package com.selbevia.housekg.models;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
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

public class AdsMapViewObj {

    /**
     * Receives events parsed from intercepted URLs; its call sites have no null check, so
     * setCallback must be called before the page loads, moves or reports a click.
     */
    private DGMapWebViewDelegate callback;
    public interface DGMapWebViewDelegate {
        void onMapMoved(int zoom, MapBounds bounds, double lat, double lng);
        void onMarkerClicked(String filialIds, double lat, double lng);
        void onGroupedMarkerClicked(String filialIds, double lat, double lng);
        void onGetZoom(double lat, double lng, int zoom);
        void onGetBounds(MapBounds bounds);
        void onMapLoaded();
    }

    /**
     * Listener fed by the android_callback bridge rather than by URL interception; onAreaChange
     * receives the raw string the page passed.
     */
    public interface OnMapMoved {
        void onMapMoved(int zoom, MapBounds bounds, double lat, double lng);
        void onAreaChange(String area);
        void onMarkerClicked(String id, double lat, double lng);
        void onGroupedMarkerClicked(String id, double lat, double lng);
    }

    public int markerId;
    private WebView map;
    private Context context;
    /**
     * Written only inside the getBounds callback, so it holds the last bounds that arrived from
     * the page, or null until the first ones arrive.
     */
    private MapBounds mapBounds;

    public AdsMapViewObj(WebView map, Context context, int _markerId) {
        this.markerId = _markerId;
        this.map = map;
        this.context = context;
        map.setVerticalScrollBarEnabled(false);
        map.getSettings().setJavaScriptEnabled(true);
        // Exposes MapInterface to the page's JavaScript as a global named android_callback; only
        // its @JavascriptInterface methods can be called from the page.
        map.addJavascriptInterface(new MapInterface(context), "android_callback");// will be appointed as a name of Object

        // This is a static switch, so it turns on remote debugging for every WebView in the
        // process, not just this one.
        WebView.setWebContentsDebuggingEnabled(true);
    }

    /**
     * MapInterface calls this without a null check, so it must be set before the page uses the
     * bridge.
     */
    public OnMapMoved onMap;

    public void setOnMapMove(OnMapMoved _onMapMove) {
        onMap = _onMapMove;
    }

    //------------------------------------------------------------------------ LOAD MAP ---------------------------------------------------------------------------------
    public void loadMap(final double latitude, final double longitude, final int zoom, final int minZoom, final String polygons, final String activeTileProvider) {

        map.loadUrl("file:///android_asset/2gis/ads_map.html");
        map.setWebViewClient(new WebViewClient() {

            // Returning true for every URL keeps the WebView on the asset page: links to 2gis.ru
            // open in an external app, and every other URL is read as a message from the page and
            // never loaded.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                if (url.contains("2gis.ru")) {
                    // 2ГИС хочет что бы приложение открыло ссылку на сайт
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    context.startActivity(browserIntent);

                } else if (url.contains("mapLoaded")) {
                    // The delegate learns of a finished map only from this page message, not from
                    // onPageFinished below.
                    callback.onMapLoaded();
                } else if (url.contains("mapUnavailable")) {
                    // 2ГИС сообщает о не корректной загрузки карты
                } else if (url.contains("mapMoved")) {
                    mapMoved(url);
                } else if (url.contains("markerClicked")) {
                    // Matching is by substring and case-sensitive, so a groupedMarkerClicked URL,
                    // whose M is upper case, does not fall into this branch even though it is
                    // tested first.
                    markerClicked(url);
                } else if (url.contains("groupedMarkerClicked")) {
                    groupedMarkerClicked(url);

                }

                return true;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Builds a JavaScript object literal in which string values go through jsString,
                // so quotes inside them cannot end the literal early. With latitude 42.87,
                // longitude 74.59, zoom 12 and minZoom 10, the script begins
                // init({latitude:42.87,longitude:74.59,zoom:12,minZoom:10,mapProvidersJSON:
                // followed by a quoted string. polygons is sent as quoted text, not as a parsed
                // array.
                String parameters =
                        "latitude:" + latitude +
                                ",longitude:" + longitude +
                                ",zoom:" + zoom +
                                ",minZoom:" + minZoom +
                                ",mapProvidersJSON:" + jsString(SharedData.activeMapProvider.toString()) +
                                ",polygons:" + jsString(polygons) +
                                ",activeTileProvider:" + jsString(activeTileProvider);

                String init = "init({%s});";
                init = String.format(init, parameters);

                // This runs after every finished page load, so a reload sends init again with the
                // values captured when loadMap was called.
                map.evaluateJavascript(init, null);
            }

            @Override
            public void onLoadResource(final WebView view, String url) {
            }
        });
    }

    public void zoomIn() {
        map.evaluateJavascript("zoomIn()", null);
    }

    public void zoomOut() {
        map.evaluateJavascript("zoomOut()", null);
    }

    public void setZoom(int zoom) {
        map.evaluateJavascript("setZoom(" + zoom + ")", null);
    }

    /**
     * The zoom comes back later through onGetZoom, together with the latitude and longitude passed
     * in here, which are returned unchanged. Posting puts the script call on the WebView's thread.
     */
    public void getZoom(final double latitude, final double longitude) {
        map.post(new Runnable() {
            @Override
            public void run() {
                map.evaluateJavascript("getZoom()", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        // s には返り値が格納される
                        if (!Utilities.isNumeric(s)) {
                            // The result arrives as JSON text, and any result that
                            // Utilities.isNumeric rejects ends the call without notifying the
                            // delegate. A fractional result such as 12.7 is truncated to 12 by
                            // intValue.
                            return;
                        }

                        int zoom = Double.valueOf(s).intValue();
                        callback.onGetZoom(latitude, longitude, zoom);
                    }
                });
            }
        });

    }

    /**
     * Returns whatever mapBounds held before this call, because the script result arrives
     * asynchronously. The fresh bounds reach the delegate through onGetBounds and are stored in
     * mapBounds at the same moment.
     */
    public MapBounds getBounds() {
        map.evaluateJavascript("getBounds();", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                // The result is JSON text of an array such as [42.9, 74.7, 42.8, 74.5]. Spaces and
                // Unicode separators are removed, the first and last characters (the brackets) are
                // cut off, and the rest is split into nLat, nLon, sLat and sLon in that order.
                // Fewer than four values makes the array index throw.
                String str = value.replaceAll("[\\p{Z}\\s]+","");
                String _str = str.substring(1, str.length() - 1);
                String[] values = _str.split(",");

                double nLat = Double.valueOf(values[0]);
                double nLon = Double.valueOf(values[1]);
                double sLat = Double.valueOf(values[2]);
                double sLon = Double.valueOf(values[3]);

                mapBounds = new MapBounds(new LatLng(nLat, nLon), new LatLng(sLat, sLon));
                callback.onGetBounds(mapBounds);
            }
        });
        return mapBounds;
    }

    public void invalidateSize() {
        map.evaluateJavascript("invalidateSize()", null);
    }

    public void setView(double lat, double lon) {
        String setView = "setView(" + lat + "," + lon + ")";
        map.evaluateJavascript(setView, null);
    }

    public void setView(double lat, double lon, int zoom) {
        String setView = "setView(" + lat + "," + lon + ", " + zoom + ")";
        map.evaluateJavascript(setView, null);
    }

    /**
     * Only the type string is quoted; the numbers are concatenated as Java prints them.
     */
    public void setView(double lat, double lon, int zoom, String type) {
        String setView = "setView(" + lat + "," + lon + ", " + zoom + ", " + jsString(type) + ")";
        map.evaluateJavascript(setView, null);
    }

    /**
     * mapMove is written as the JavaScript literal true or false.
     */
    public void setView(double lat, double lon, int zoom, String type, boolean mapMove) {
        String setView = "setView(" + lat + "," + lon + ", " + zoom + ", " + jsString(type) + ", " + mapMove + ")";
        map.evaluateJavascript(setView, null);
    }

    public void setTileProvider(String type) {
        String setTile = "setTileProvider(" + jsString(type) + ")";
        map.evaluateJavascript(setTile, null);
    }

    public void showUserLocation(String image_url, double latitude, double longitude) {
        // создает или показывает метку пользователя на карте
        String showUserLocation = "showUserLocationMarker(" + jsString(image_url) + "," + latitude + "," + longitude + ")";
        map.evaluateJavascript(showUserLocation, null);
    }

    public void moveUserLocation(double latitude, double longitude) {
        String moveUserLocation = "moveUserLoactionMarker(" + latitude + "," + longitude + ")";
        map.evaluateJavascript(moveUserLocation, null);
    }

    public void hideUserLocation(double latitude, double longitude) {
        // прячет метку пользователя, на картае
        String hideUserLocation = "removeUserLocationMarker()";
        map.evaluateJavascript(hideUserLocation, null);
    }

    public void addIcon(String url, String iconUrl, int width, int height) {
        String addIcon = "addIcon(" + jsString(url) + "," + jsString(iconUrl) + "," + width + "," + height + ")";
        map.evaluateJavascript(addIcon, null);
    }

    public void addMarker(String id, String url, double latitude, double longitude) {
        String addMarker = "addMarker(" + jsString(id) + "," + jsString(url) + "," + latitude + "," + longitude + ")";
        map.evaluateJavascript(addMarker, null);
    }

    public void addCounterMarker(String url, int counter, String price, double latitude, double longitude) {
        // counter is wrapped in single quotes, so the page gets it as a string such as '5', while
        // price goes through jsString and is double-quoted.
        String addMarker = "addCounterMarker(" + jsString(url) + ",'" + counter + "'," + jsString(price) + "," + latitude + "," + longitude + ")";
        map.evaluateJavascript(addMarker, null);
    }

    /**
     * isUpper and isOutside are passed as plain integers, not as JavaScript booleans.
     */
    public void addPriceMarker(String place, String price, double latitude, double longitude, int isUpper, int isOutside) {
        String addPriceMarker = "addPriceMarker(" + jsString(place) + "," + jsString(price) + "," + latitude + "," + longitude + "," + isUpper + "," + isOutside + ")";
        map.evaluateJavascript(addPriceMarker, null);
    }

    public void deletePolygons() {
        map.evaluateJavascript("deletePolygons()", null);
    }

    public void setNonGroupedMarkers(final JSONArray markers) {
        map.post(new Runnable() {
            @Override
            public void run() {
                // String.valueOf on a JSONArray gives its compact JSON text, which is also a valid
                // JavaScript array literal, so the markers are passed inline as data.
                String addPriceMarker = "setNonGroupedMarkers(" + String.valueOf(markers) + ")";
                map.evaluateJavascript(addPriceMarker, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                    }
                });
            }
        });
    }

    /**
     * Follows the same path as setNonGroupedMarkers, but calls setGroupedMarkers on the page.
     */
    public void setGroupedMarkers(final JSONArray markers) {
        map.post(new Runnable() {
            @Override
            public void run() {
                String addPriceMarker = "setGroupedMarkers(" + String.valueOf(markers) + ")";
                map.evaluateJavascript(addPriceMarker, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                    }
                });
            }
        });
    }

    /**
     * Because this is posted, it runs after any marker calls already waiting in the WebView's
     * queue, in the order they were posted.
     */
    public void removeAllMarkers() {
        map.post(new Runnable() {
            @Override
            public void run() {
                map.evaluateJavascript("removeAllMarkers()", null);
            }
        });
    }

    public void removeOffscreenMarkers() {
        map.post(new Runnable() {
            @Override
            public void run() {
                map.evaluateJavascript("removeOffscreenMarkers()", null);
            }
        });
    }

    /**
     * Turns an event URL's query into the delegate's arguments. A missing or non-numeric parameter
     * makes valueOf throw, and the exception leaves shouldOverrideUrlLoading. Here the south-west
     * corner is passed to MapBounds first.
     */
    private void mapMoved(final String url) {

        final Uri data = Uri.parse(url);
        final int zoom = Integer.valueOf(data.getQueryParameter("zoom"));
        final double southWestLat = Double.valueOf(data.getQueryParameter("southWestLat"));
        final double southWestLng = Double.valueOf(data.getQueryParameter("southWestLng"));
        final double northEastLat = Double.valueOf(data.getQueryParameter("northEastLat"));
        final double northEastLng = Double.valueOf(data.getQueryParameter("northEastLng"));
        final double lat = Double.valueOf(data.getQueryParameter("lat"));
        final double lng = Double.valueOf(data.getQueryParameter("lng"));
        MapBounds bounds = new MapBounds(new LatLng(southWestLat, southWestLng), new LatLng(northEastLat, northEastLng));
        callback.onMapMoved(zoom, bounds, lat, lng);
    }

    /**
     * id is null when the URL has no id parameter, because getQueryParameter returns null in that
     * case; lat and lng must both be present and numeric.
     */
    private void markerClicked(final String url) {
        final Uri data = Uri.parse(url);
        final String id = data.getQueryParameter("id");
        final double lat = Double.valueOf(data.getQueryParameter("lat"));
        final double lng = Double.valueOf(data.getQueryParameter("lng"));
        callback.onMarkerClicked(id, lat, lng);
    }

    /**
     * Uses the same parsing as markerClicked but reports to onGroupedMarkerClicked.
     */
    private void groupedMarkerClicked(final String url) {
        final Uri data = Uri.parse(url);
        final String id = data.getQueryParameter("id");
        final double lat = Double.valueOf(data.getQueryParameter("lat"));
        final double lng = Double.valueOf(data.getQueryParameter("lng"));
        callback.onGroupedMarkerClicked(id, lat, lng);
    }

    /**
     * No result is read here. Before KitKat the script runs as a javascript: URL, because
     * evaluateJavascript needs KitKat or later.
     */
    public void getMapCenter() {
        String getMapCenter = "getMapCenter();";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            map.evaluateJavascript(getMapCenter, null);
        } else {
            map.loadUrl("javascript: " + getMapCenter);
        }
    }

    private void showMarkers(final List<Marker> markers) {
        // A Handler built with no arguments binds to the calling thread's Looper, so this must be
        // called from a thread that has one. The script runs 600 ms later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    map.evaluateJavascript(prepareMarkerMessage(markers), null);
                } else {
                    map.loadUrl("javascript: " + prepareMarkerMessage(markers));
                }
            }
        }, 600);
    }

    private String prepareMarkerMessage(final List<Marker> markers) {
        // The declarations from getMarkersArray come first, so the markers variable exists when
        // setMarkersAndAvatar reads it.
        String setAvatarsAndMarkers = "var lat; var lon; setMarkersAndAvatar(markers, null, null, null);";
        return getMarkersArray(markers) + setAvatarsAndMarkers;
    }

    /**
     * Emits JavaScript source, not JSON. For two markers it starts with var markers = new
     * Array(2); followed by a loop that gives each slot a three-element array, and then, for each
     * marker, assignments of lat, lon and an array of quoted ids.
     */
    public static StringBuilder getMarkersArray(final List<Marker> markers) {
        StringBuilder str = new StringBuilder("var markers = new Array(" + markers.size() + ");");

        String for_first = "for (var i = 0; i < " + markers.size() + "; i++) {markers[i] = new Array(3);} ";
        str.append(for_first);
        for (int _i = 0; _i < markers.size(); _i++) {
            str.append("markers[" + _i + "][0] = " + markers.get(_i).getLat() + ";");
            str.append("markers[" + _i + "][1] = " + markers.get(_i).getLon() + ";");

            // filialIDs must end with exactly one trailing separator, which is dropped before
            // splitting: 12,15, becomes the ids 12 and 15. An empty string makes substring throw.
            String[] ids = markers.get(_i).getFilialIDs().substring(0, markers.get(_i).getFilialIDs().length() - 1).split(",");
            str.append("markers[" + _i + "][2] = [");
            for (int _j = 0; _j < ids.length; _j++) {
                str.append(jsString(ids[_j]));
                // Commas go between ids only, never after the last one.
                if (_j + 1 < ids.length) {
                    str.append(",");
                }
            }
            str.append("];");
        }
        return str;
    }

    /**
     * JSONObject.quote returns a double-quoted, escaped literal that the page parses as a
     * JavaScript string. A null value becomes the quoted text null rather than a JavaScript null,
     * because String.valueOf runs first.
     */
    private static String jsString(Object value) {
        return JSONObject.quote(String.valueOf(value));
    }

    private class MarkerWebInterface {
        /**
         * Keeps its own Context for the toast and the browser intent.
         */
        private Context context;

        MarkerWebInterface(Context c) {
            this.context = c;
        }

        public void clickCopyright(final String url) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(browserIntent);
        }

        @JavascriptInterface
        public void touchMarker(final String filialIds, final String lat, final String lon, final boolean isNotOffsite) {
            Toast.makeText(context, "Filial id is " + filialIds, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The WebView calls bridge methods on a background thread, not on the main thread, so listener
     * code that touches views must hand that work back to the main thread.
     */
    private class MapInterface {
        private Context context;

        MapInterface(Context c) {
            this.context = c;
        }

        /**
         * Uses the same query parsing as mapMoved, but the page passes the URL as an argument
         * instead of navigating, and the result goes to onMap instead of the delegate.
         */
        @JavascriptInterface
        public void onMapMoved(final String url) {
            final Uri data = Uri.parse(url);
            final int zoom = Integer.valueOf(data.getQueryParameter("zoom"));
            final double southWestLat = Double.valueOf(data.getQueryParameter("southWestLat"));
            final double southWestLng = Double.valueOf(data.getQueryParameter("southWestLng"));
            final double northEastLat = Double.valueOf(data.getQueryParameter("northEastLat"));
            final double northEastLng = Double.valueOf(data.getQueryParameter("northEastLng"));
            final double lat = Double.valueOf(data.getQueryParameter("lat"));
            final double lng = Double.valueOf(data.getQueryParameter("lng"));
            MapBounds bounds = new MapBounds(new LatLng(southWestLat, southWestLng), new LatLng(northEastLat, northEastLng));
            onMap.onMapMoved(zoom, bounds, lat, lng);
        }

        @JavascriptInterface
        public void onAreaChange(final String url) {
            // The page's string is passed through unparsed.
            onMap.onAreaChange(url);
        }

        @JavascriptInterface
        public void onGroupedMarkerClicked(final String url) {
            final Uri data = Uri.parse(url);
            final String id = data.getQueryParameter("id");
            final double lat = Double.valueOf(data.getQueryParameter("lat"));
            final double lng = Double.valueOf(data.getQueryParameter("lng"));
            onMap.onGroupedMarkerClicked(id, lat, lng);
        }

        @JavascriptInterface
        public void onMarkerClicked(final String url) {
            final Uri data = Uri.parse(url);
            final String id = data.getQueryParameter("id");
            final double lat = Double.valueOf(data.getQueryParameter("lat"));
            final double lng = Double.valueOf(data.getQueryParameter("lng"));
            onMap.onMarkerClicked(id, lat, lng);
        }

        @JavascriptInterface
        public void touchMarker(final String filialIds, final String lat, final String lon, final boolean isNotOffsite) {
            Toast.makeText(context, "Filial id is " + filialIds, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * This is a non-static inner class, so a Marker can be created only through an AdsMapViewObj
     * instance. filialIDs starts equal to filial_id and is the field getMarkersArray reads, so it
     * needs the trailing separator described there.
     */
    public class Marker {
        private String filial_id;
        private double lon;
        private double lat;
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
     * Replaces any earlier delegate; the next intercepted URL goes to the new one.
     */
    public void setCallback(DGMapWebViewDelegate callback) {
        this.callback = callback;
    }
}
