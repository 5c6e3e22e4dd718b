/*
 * Part of the backend stand-in (see BackendServer): the start-up routes — the dictionary, the ads
 * feed and an ad, the user's self info and badge, devices and read notifications, the about page
 * and the feedback form of the settings page.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

class CoreRoutes {

    static void register(BackendServer s) {
        s.route("GET", "/public/data", r -> {
            // the complexes under each builder carry their rating and review count from the stored reviews
            JSONArray builders = s.db.getJSONObject("dictionary").getJSONArray("builder");
            for (int i = 0; i < builders.length(); i++) {
                JSONArray buildings = builders.getJSONObject(i).getJSONArray("buildings");
                for (int j = 0; j < buildings.length(); j++) {
                    JSONObject b = buildings.getJSONObject(j);
                    JSONObject rated = CompanyRoutes.rated(s, new JSONObject().put("id", b.get("id")).put("entity_type_id", 3));
                    b.put("rating", rated.get("rating")).put("reviews", rated.get("review_count"));
                }
            }
            return s.db.getJSONObject("dictionary");
        });
        // the about text is HTML (seed-a.json, app_pages)
        s.route("GET", "/public/data/about", r -> s.find("app_pages", "key", "about").getString("html"));
        s.route("POST", "/user/feedback", r -> {
            if (r.body.optString("feedback").trim().isEmpty()) throw new BackendServer.Fail("Feedback is empty");
            JSONObject user = r.user();
            return s.insert("feedback", new JSONObject().put("email", r.body.optString("email"))
                    .put("feedback", r.body.getString("feedback")).put("source", r.body.opt("source"))
                    .put("user_id", user == null ? JSONObject.NULL : user.get("id")));
        });

        s.route("GET", "/ads", r -> s.page(SearchRoutes.preFilter(visibleAds(s, r), r), r));
        s.route("GET", "/ads/(\\d+)", r -> detail(s, r, s.byId("ads", r.intGroup(1))));
        s.route("GET", "/ads/slug/([^/]+)", r -> {
            JSONObject ad = s.find("ads", "slug", r.group(1));
            if (ad == null) throw new BackendServer.Fail("Not found", 404, 200);
            return detail(s, r, ad);
        });

        s.route("GET", "/self/info", r -> selfInfo(r.requireUser()));
        s.route("GET", "/self/badge", r -> new JSONObject().put("badge", badge(s, r.requireUser())));

        s.route("POST", "/device", r -> {
            JSONObject device = s.find("devices", "device_uid", r.body.optString("device_uid"));
            if (device == null) device = s.insert("devices", new JSONObject());
            for (java.util.Iterator<String> it = r.body.keys(); it.hasNext(); ) {
                String k = it.next();
                if (!k.equals("id")) device.put(k, r.body.get(k));
            }
            return device;
        });
        s.route("PATCH", "/device", r -> {
            JSONObject device = s.find("devices", "device_uid", r.body.optString("device_uid"));
            if (device == null) throw new BackendServer.Fail("Unknown device");
            return device.put("status", r.body.opt("status"));
        });
        s.route("POST", "/notification/(\\d+)/read", r -> {
            JSONObject user = r.requireUser();
            JSONObject n = s.find("notifications", "id", r.intGroup(1));
            if (n != null && n.optInt("user_id") == user.getInt("id")) n.put("is_read", 1);
            return new JSONObject().put("badge", badge(s, user));
        });
    }

    /** Active ads for everyone; the owner also sees his own ads of any status. */
    static JSONArray visibleAds(BackendServer s, BackendServer.Request r) throws Exception {
        JSONObject user = r.user();
        JSONArray all = s.list("ads"), out = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject ad = all.getJSONObject(i);
            if (ad.optInt("status") == 1 || (user != null && ad.optInt("user_id") == user.getInt("id"))) {
                out.put(withUser(s, r, ad));
            }
        }
        return out;
    }

    /** One ad with its seller's numbers; a view is counted unless no_counter is asked. */
    static JSONObject detail(BackendServer s, BackendServer.Request r, JSONObject ad) throws Exception {
        if (r.param("no_counter") == null) ad.put("counter", ad.optInt("counter") + 1);
        int userAds = 0;
        JSONArray all = s.list("ads");
        for (int i = 0; i < all.length(); i++) {
            JSONObject other = all.getJSONObject(i);
            if (other.optInt("user_id") == ad.optInt("user_id") && other.optInt("status") == 1) userAds++;
        }
        return withUser(s, r, ad).put("user_ads_count", userAds)
                .put("user_last_activity", JSONObject.NULL).put("user_message_data", JSONObject.NULL);
    }

    /** The ad as the requesting user sees it: is_favourite is his own. */
    static JSONObject withUser(BackendServer s, BackendServer.Request r, JSONObject ad) throws Exception {
        JSONObject user = r.user();
        boolean fav = false;
        if (user != null) {
            JSONArray favs = s.list("favourites");
            for (int i = 0; i < favs.length(); i++) {
                JSONObject f = favs.getJSONObject(i);
                fav |= f.optInt("user_id") == user.getInt("id") && f.optInt("ad_id") == ad.getInt("id");
            }
        }
        return new JSONObject(ad.toString()).put("is_favourite", fav ? 1 : 0);
    }

    /** The self info that the app caches as "selfInfoData": the user without his secrets. */
    static JSONObject selfInfo(JSONObject user) throws Exception {
        JSONObject info = new JSONObject(user.toString());
        info.remove("password");
        return info;
    }

    /** Unread notifications and chat messages. */
    static int badge(BackendServer s, JSONObject user) throws Exception {
        int n = user.optInt("unread_messages");
        JSONArray all = s.list("notifications");
        for (int i = 0; i < all.length(); i++) {
            JSONObject o = all.getJSONObject(i);
            if (o.optInt("user_id") == user.getInt("id") && o.optInt("is_read") == 0) n++;
        }
        return n;
    }
}
