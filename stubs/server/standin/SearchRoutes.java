/*
 * Part of the backend stand-in (see BackendServer): the search routes: suggestions, map clusters and geocoding, saved searches.
 */
package standin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers handlers for query suggestions, ads by a list of ids, map clustering, reverse
 * geocoding and saved searches over the in-memory data. preFilter applies the polygon, text and
 * currency-price conditions itself and writes the request's filter back without them, so the later
 * matches and page() calls see only the fields they know. mapCluster keeps the ads inside the two
 * corner coordinates. Past max_points (30 by default), unless disable_groups=1, it groups them by
 * district, else town, else region, placing each group at the dictionary's coordinates for that
 * place; otherwise it gives one marker per distinct coordinate pair. Saved searches are stored
 * with a random hex hash and listed newest first through savedView, which flattens each filter
 * condition into the flat fields the app reads. The batch route merges an extra filter into the
 * saved one and shows only active ads.
 */
class SearchRoutes {

    static void register(BackendServer s) {
        // Suggestions answer without the envelope: the app reads "suggestions" at the top.
        s.route("GET", "/public/suggest", r -> new BackendServer.Raw(new JSONObject().put("suggestions", suggest(s, r.param("q")))));

        s.route("GET", "/ads/ids", r -> {
            JSONArray ads = CoreRoutes.visibleAds(s, r), out = new JSONArray();
            List<String> ids = java.util.Arrays.asList(String.valueOf(r.param("ids")).split(","));
            for (int i = 0; i < ads.length(); i++) {
                if (ids.contains(String.valueOf(ads.getJSONObject(i).opt("id")))) out.put(ads.getJSONObject(i));
            }
            return s.page(preFilter(out, r), r);
        });

        s.route("GET", "/map-cluster", r -> mapCluster(s, r));
        s.route("GET", "/map-geocode", r -> geocode(s, Double.parseDouble(r.param("latitude")), Double.parseDouble(r.param("longitude"))));

        // Saved searches: the app posts the filter; the stand-in keeps it and lists it as the
        // flat record that the favourites screen turns back into a filter.
        s.route("POST", "/search-result", r -> {
            JSONObject user = r.requireUser();
            JSONObject filter = r.body.optJSONObject("filter");
            if (filter == null) filter = new JSONObject(r.body.optString("filter", "{}"));
            if (filter.length() == 0) throw new BackendServer.Fail("Empty search");
            JSONObject record = new JSONObject()
                    .put("user_id", user.getInt("id"))
                    .put("hash", Long.toHexString(Double.doubleToLongBits(Math.random())))
                    .put("filter", filter)
                    .put("sort_by", r.body.optString("sort_by", "upped_at desc"))
                    .put("title", r.body.optString("title", ""))
                    .put("custom_title", r.body.has("custom_title") && !r.body.optString("custom_title").isEmpty()
                            ? r.body.getString("custom_title") : JSONObject.NULL)
                    .put("send_notifications", r.body.optInt("send_notifications", 1))
                    .put("created_at", BackendServer.now());
            s.insert("search_results", record);
            return savedView(s, record);
        });
        s.route("GET", "/search-result", r -> {
            JSONObject user = r.requireUser();
            JSONArray all = s.list("search_results"), mine = new JSONArray();
            for (int i = all.length() - 1; i >= 0; i--) {
                if (all.getJSONObject(i).optInt("user_id") == user.getInt("id")) mine.put(savedView(s, all.getJSONObject(i)));
            }
            return new JSONObject().put("list", BackendServer.slice(mine, r)).put("count", mine.length());
        });
        // The ads of a saved search (a push or chat link names it by its hash).
        s.route("GET", "/search-result/batch/([^/]+)", r -> {
            JSONObject record = s.find("search_results", "hash", r.group(1));
            if (record == null) throw new BackendServer.Fail("Not found", 404, 200);
            JSONObject filter = new JSONObject(record.getJSONObject("filter").toString());
            if (r.param("filter") != null && !r.param("filter").isEmpty()) {
                JSONObject more = new JSONObject(r.param("filter"));
                for (Iterator<String> it = more.keys(); it.hasNext(); ) {
                    String k = it.next();
                    filter.put(k, more.get(k));
                }
            }
            r.query.put("filter", filter.toString());
            // the public ads only, as for anyone who follows the search
            JSONArray ads = CoreRoutes.visibleAds(s, r), active = new JSONArray();
            for (int i = 0; i < ads.length(); i++) if (ads.getJSONObject(i).optInt("status") == 1) active.put(ads.getJSONObject(i));
            return s.page(preFilter(active, r), r);
        });
    }

    /**
     * The filter fields that BackendServer.matches does not know: "polygon" (ads inside the drawn
     * area, value [[lat,lng],…]), "q" (a word in the title, description or address) and
     * "currency" (the "price" condition then holds for the ad's price in that currency). They are
     * applied here and taken out of the request's filter, which page() then applies.
     */
    static JSONArray preFilter(JSONArray items, BackendServer.Request r) throws JSONException {
        String f = r.param("filter");
        if (f == null || f.isEmpty()) return items;
        JSONObject filter = new JSONObject(f);
        Object polygon = filter.remove("polygon");
        Object q = filter.remove("q");
        // a price "in a currency": the ad's price in that currency
        Object currency = filter.remove("currency");
        Object price = currency instanceof JSONObject ? filter.remove("price") : null;
        r.query.put("filter", filter.toString());
        JSONArray out = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject ad = items.getJSONObject(i);
            if (polygon instanceof JSONObject && !inPolygon(ad, coords(((JSONObject) polygon).get("value")))) continue;
            if (q instanceof JSONObject && !hasText(ad, ((JSONObject) q).optString("value"))) continue;
            if (price != null && !BackendServer.matches(new JSONObject().put("price", priceIn(ad, ((JSONObject) currency).opt("value"))),
                    new JSONObject().put("price", price))) continue;
            out.put(ad);
        }
        return out;
    }

    private static Object priceIn(JSONObject ad, Object currencyId) throws JSONException {
        JSONArray prices = ad.optJSONArray("prices");
        for (int i = 0; prices != null && i < prices.length(); i++) {
            if (String.valueOf(prices.getJSONObject(i).opt("id")).equals(String.valueOf(currencyId))) return prices.getJSONObject(i).opt("price");
        }
        return JSONObject.NULL;
    }

    private static JSONArray coords(Object value) throws JSONException {
        return value instanceof JSONArray ? (JSONArray) value : new JSONArray(String.valueOf(value));
    }

    /** Ray casting over the polygon's [lat,lng] corners. */
    static boolean inPolygon(JSONObject ad, JSONArray poly) throws JSONException {
        if (ad.isNull("latitude") || ad.isNull("longitude") || poly.length() < 3) return false;
        double y = ad.getDouble("latitude"), x = ad.getDouble("longitude");
        boolean inside = false;
        for (int i = 0, j = poly.length() - 1; i < poly.length(); j = i++) {
            double yi = poly.getJSONArray(i).getDouble(0), xi = poly.getJSONArray(i).getDouble(1);
            double yj = poly.getJSONArray(j).getDouble(0), xj = poly.getJSONArray(j).getDouble(1);
            if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi) inside = !inside;
        }
        return inside;
    }

    private static boolean hasText(JSONObject ad, String text) {
        String t = text.trim().toLowerCase();
        if (t.isEmpty()) return true;
        for (String k : new String[]{"title", "description", "address", "crossing"}) {
            if (ad.optString(k).toLowerCase().contains(t)) return true;
        }
        return false;
    }

    /** Category × type pairs whose names, or whose ads' titles, contain the query. */
    static JSONArray suggest(BackendServer s, String q) throws JSONException {
        String t = q == null ? "" : q.trim().toLowerCase();
        JSONArray out = new JSONArray();
        if (t.isEmpty()) return out;
        JSONObject dic = s.db.getJSONObject("dictionary");
        JSONArray types = dic.getJSONArray("type"), cats = dic.getJSONArray("category");
        for (int i = 0; i < types.length(); i++) {
            JSONObject type = types.getJSONObject(i);
            for (int j = 0; j < cats.length(); j++) {
                JSONObject cat = cats.getJSONObject(j);
                String title = type.getString("name") + " " + cat.getString("name").toLowerCase();
                if (title.toLowerCase().contains(t) || cat.getString("name").toLowerCase().contains(t)) {
                    out.put(new JSONObject().put("title", title).put("cat", cat.getInt("id")).put("type_id", type.getInt("id")));
                }
            }
        }
        return out;
    }

    /**
     * Ads of the filter inside the bounds. Up to max_points ads (or with disable_groups=1) come as
     * markers, one per point, with the full ads in "list" (an object for one ad, else an array);
     * more are grouped by area (district, else town, else region) with their count.
     */
    static JSONObject mapCluster(BackendServer s, BackendServer.Request r) throws Exception {
        JSONArray ads = preFilter(CoreRoutes.visibleAds(s, r), r);
        JSONObject filter = r.param("filter") == null || r.param("filter").isEmpty() ? new JSONObject() : new JSONObject(r.param("filter"));
        double[] sw = point(r.param("start_coordinate")), ne = point(r.param("end_coordinate"));
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < ads.length(); i++) {
            JSONObject ad = ads.getJSONObject(i);
            if (!BackendServer.matches(ad, filter) || ad.isNull("latitude") || ad.isNull("longitude")) continue;
            double lat = ad.getDouble("latitude"), lng = ad.getDouble("longitude");
            if (sw != null && ne != null && (lat < Math.min(sw[0], ne[0]) || lat > Math.max(sw[0], ne[0])
                    || lng < Math.min(sw[1], ne[1]) || lng > Math.max(sw[1], ne[1]))) continue;
            found.add(ad);
        }
        int maxPoints = r.param("max_points") == null ? 30 : Integer.parseInt(r.param("max_points"));
        boolean group = !"1".equals(r.param("disable_groups")) && found.size() > maxPoints;
        JSONArray list = new JSONArray();
        if (group) {
            Map<String, JSONObject> areas = new LinkedHashMap<>();
            for (JSONObject ad : found) {
                String level = !ad.isNull("district") ? "district" : !ad.isNull("town") ? "town" : "region";
                String key = level + ":" + ad.opt(level);
                JSONObject area = areas.get(key);
                if (area == null) {
                    JSONObject place = place(s, level, ad.opt(level));
                    area = new JSONObject().put("id", key).put("count", 0)
                            .put("name", place == null ? "" : place.optString("name"))
                            .put("latitude", place == null ? ad.getDouble("latitude") : place.getDouble("latitude"))
                            .put("longitude", place == null ? ad.getDouble("longitude") : place.getDouble("longitude"));
                    areas.put(key, area);
                }
                area.put("count", area.getInt("count") + 1);
            }
            for (JSONObject area : areas.values()) list.put(area);
        } else {
            Map<String, JSONArray> points = new LinkedHashMap<>();
            for (JSONObject ad : found) {
                String key = ad.getDouble("latitude") + "," + ad.getDouble("longitude");
                points.computeIfAbsent(key, k -> new JSONArray()).put(ad);
            }
            for (JSONArray at : points.values()) {
                JSONObject first = at.getJSONObject(0);
                JSONObject marker = new JSONObject().put("latitude", first.getDouble("latitude"))
                        .put("longitude", first.getDouble("longitude")).put("count", at.length())
                        .put("list", at.length() == 1 ? first : at);
                if (at.length() == 1) marker.put("id", first.getInt("id")).put("price", BackendServer.fieldValue(first, "price"));
                list.put(marker);
            }
        }
        return new JSONObject().put("group", group).put("count", String.valueOf(found.size())).put("list", list);
    }

    private static double[] point(String s) {
        if (s == null || !s.contains(",")) return null;
        String[] p = s.split(",");
        return new double[]{Double.parseDouble(p[0]), Double.parseDouble(p[1])};
    }

    /** The dictionary's region, town, district or micro-district of that id. */
    static JSONObject place(BackendServer s, String level, Object id) throws JSONException {
        for (JSONObject[] p : places(s)) {
            int depth = level.equals("region") ? 0 : level.equals("town") ? 1 : level.equals("district") ? 2 : 3;
            if (p[depth] != null && String.valueOf(p[depth].opt("id")).equals(String.valueOf(id))) return p[depth];
        }
        return null;
    }

    /** Every [region, town, district, micro-district] path of the dictionary (shorter paths end in null). */
    private static List<JSONObject[]> places(BackendServer s) throws JSONException {
        List<JSONObject[]> out = new ArrayList<>();
        JSONArray regions = s.db.getJSONObject("dictionary").getJSONArray("region");
        for (int i = 0; i < regions.length(); i++) {
            JSONObject region = regions.getJSONObject(i);
            out.add(new JSONObject[]{region, null, null, null});
            JSONArray towns = region.optJSONArray("towns");
            for (int j = 0; towns != null && j < towns.length(); j++) {
                JSONObject town = towns.getJSONObject(j);
                out.add(new JSONObject[]{region, town, null, null});
                JSONArray districts = town.optJSONArray("districts");
                for (int k = 0; districts != null && k < districts.length(); k++) {
                    JSONObject district = districts.getJSONObject(k);
                    out.add(new JSONObject[]{region, town, district, null});
                    JSONArray micros = district.optJSONArray("micro_districts");
                    for (int m = 0; micros != null && m < micros.length(); m++) {
                        out.add(new JSONObject[]{region, town, district, micros.getJSONObject(m)});
                    }
                }
            }
        }
        return out;
    }

    /** The nearest town of the dictionary, and within it the nearest district and micro-district. */
    static JSONObject geocode(BackendServer s, double lat, double lng) throws JSONException {
        JSONObject[] best = null;
        double bestDist = Double.MAX_VALUE;
        for (JSONObject[] p : places(s)) {
            JSONObject deepest = p[3] != null ? p[3] : p[2] != null ? p[2] : p[1];
            if (deepest == null || deepest.isNull("latitude")) continue;
            double d = Math.pow(deepest.getDouble("latitude") - lat, 2) + Math.pow(deepest.getDouble("longitude") - lng, 2);
            if (d < bestDist) {
                bestDist = d;
                best = p;
            }
        }
        if (best == null) throw new BackendServer.Fail("Not found");
        JSONObject out = new JSONObject().put("region_id", best[0].getInt("id")).put("town_id", best[1].getInt("id"));
        if (best[2] != null) out.put("district_id", best[2].getInt("id"));
        if (best[3] != null) out.put("micro_district_id", best[3].getInt("id"));
        return out;
    }

    /**
     * A saved search as the app lists it: its id, titles, notification flag and hash, and each
     * filter field flat: an "=" as the value ({id, name} for a dictionary list), an "in" list as
     * "<field>_multiple": [{id, name}], a range as "<field>_from" / "<field>_to", the polygon as
     * its JSON text, and the sort as "sort_by": "key order".
     */
    static JSONObject savedView(BackendServer s, JSONObject record) throws JSONException {
        JSONObject out = new JSONObject().put("id", record.getInt("id")).put("hash", record.getString("hash"))
                .put("title", record.optString("title")).put("custom_title", record.opt("custom_title"))
                .put("send_notifications", record.optInt("send_notifications"))
                .put("sort_by", record.optString("sort_by", "upped_at desc"));
        JSONObject filter = record.getJSONObject("filter");
        JSONObject dic = s.db.getJSONObject("dictionary");
        for (Iterator<String> it = filter.keys(); it.hasNext(); ) {
            String key = it.next();
            Object cond = filter.get(key);
            if (key.equals("polygon")) {
                out.put("polygon", ((JSONObject) cond).get("value").toString());
            } else if (key.equals("q")) {
                out.put("q_text", ((JSONObject) cond).optString("value"));
            } else if (cond instanceof JSONArray) {
                JSONArray range = (JSONArray) cond;
                for (int i = 0; i < range.length(); i++) {
                    JSONObject c = range.getJSONObject(i);
                    out.put(key + (c.optString("operator").equals("<=") ? "_to" : "_from"), c.get("value"));
                }
            } else if (cond instanceof JSONObject) {
                JSONObject c = (JSONObject) cond;
                String op = c.optString("operator", "=");
                Object value = c.get("value");
                if (op.equals("in")) {
                    JSONArray values = value instanceof JSONArray ? (JSONArray) value : new JSONArray().put(value), named = new JSONArray();
                    for (int i = 0; i < values.length(); i++) named.put(named(dic, key, values.get(i)));
                    out.put(key + "_multiple", named);
                } else if (op.equals(">=")) {
                    out.put(key + "_from", value);
                } else if (op.equals("<=")) {
                    out.put(key + "_to", value);
                } else if (op.equals("=")) {
                    out.put(key, dictionaryList(dic, key) != null ? named(dic, key, value) : value);
                }
            }
        }
        return out;
    }

    private static JSONArray dictionaryList(JSONObject dic, String key) {
        String name = key.equals("type_id") ? "type" : key;
        return dic.optJSONArray(name);
    }

    /** {id, name} of a dictionary entry; places (town, district…) are looked up in the region tree. */
    private static JSONObject named(JSONObject dic, String key, Object id) throws JSONException {
        JSONObject out = new JSONObject().put("id", id);
        JSONArray list = dictionaryList(dic, key);
        for (int i = 0; list != null && i < list.length(); i++) {
            if (String.valueOf(list.getJSONObject(i).opt("id")).equals(String.valueOf(id))) return out.put("name", list.getJSONObject(i).optString("name"));
        }
        return out.put("name", String.valueOf(id));
    }
}
