/*
 * Part of the backend stand-in (see BackendServer): the ad detail routes: favourites, comments, complaints, price history, analytics, logs.
 * Comments live in their ad (ad.comments, each top-level comment with its children), so that GET /ads/{id} returns them.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

class DetailRoutes {

    static void register(BackendServer s) throws org.json.JSONException {
        // seed comments (seed-detail.json "ad_comments": {ad_id, user_id, body, parent_id?}) go into their ads
        JSONArray ads = s.list("ads");
        for (int i = 0; i < ads.length(); i++) {
            if (!ads.getJSONObject(i).has("comments")) ads.getJSONObject(i).put("comments", new JSONArray());
        }
        JSONArray seeded = s.list("ad_comments");
        for (int i = 0; i < seeded.length(); i++) {
            JSONObject c = seeded.getJSONObject(i);
            addComment(s, s.byId("ads", c.getInt("ad_id")), s.byId("users", c.getInt("user_id")), c.getString("body"), c.optInt("parent_id"));
        }

        s.route("POST", "/ads/(\\d+)/favourite", r -> favourite(s, r, true));
        s.route("DELETE", "/ads/(\\d+)/favourite", r -> favourite(s, r, false));

        s.route("GET", "/ads/(\\d+)/comments", r -> {
            JSONObject ad = s.byId("ads", r.intGroup(1));
            JSONObject user = r.user();
            JSONArray list = new JSONArray(ad.getJSONArray("comments").toString());
            // the owner has read them now
            if (user != null && user.getInt("id") == ad.getInt("user_id")) {
                forEachComment(ad, c -> c.put("is_read", 1));
                ad.put("unread_count", 0);
            }
            return new JSONObject().put("list", list).put("count", countComments(ad));
        });
        s.route("POST", "/ads/(\\d+)/comments", r -> {
            JSONObject ad = s.byId("ads", r.intGroup(1));
            JSONObject user = r.user();
            if (ad.optInt("comment_allowed", 1) == 2) throw new BackendServer.Fail("Комментарии отключены");
            if (ad.optInt("comment_allowed", 1) == 3 && user == null) throw new BackendServer.Fail("Unauthorized", 401, 401);
            String body = r.param("body") == null ? "" : r.param("body").trim();
            if (body.isEmpty()) throw new BackendServer.Fail("Пустой комментарий");
            int parent = r.param("parent_id") == null ? 0 : Integer.parseInt(r.param("parent_id"));
            return addComment(s, ad, user, body, parent);
        });
        s.route("DELETE", "/ads/(\\d+)/comments/(\\d+)", r -> {
            JSONObject ad = s.byId("ads", r.intGroup(1));
            JSONObject user = r.requireUser();
            JSONArray top = ad.getJSONArray("comments");
            for (int i = 0; i < top.length(); i++) {
                JSONObject c = top.getJSONObject(i);
                JSONArray children = c.getJSONArray("children");
                if (c.getInt("id") == r.intGroup(2)) {
                    mayDelete(user, ad, c);
                    top.remove(i);
                    ad.put("comment_count", countComments(ad));
                    return new JSONObject().put("id", r.intGroup(2));
                }
                for (int j = 0; j < children.length(); j++) {
                    if (children.getJSONObject(j).getInt("id") == r.intGroup(2)) {
                        mayDelete(user, ad, children.getJSONObject(j));
                        children.remove(j);
                        ad.put("comment_count", countComments(ad));
                        return new JSONObject().put("id", r.intGroup(2));
                    }
                }
            }
            throw new BackendServer.Fail("Not found", 404, 200);
        });
        s.route("POST", "/ads/(\\d+)/comments/(\\d+)/complain", r -> complaint(s, r, new JSONObject()
                .put("ad_id", r.intGroup(1)).put("comment_id", r.intGroup(2))));

        s.route("POST", "/ads/complain/(\\d+)", r -> {
            s.byId("ads", r.intGroup(1));
            return complaint(s, r, new JSONObject().put("ad_id", r.intGroup(1)).put("user_id", r.param("user_id")));
        });
        s.route("POST", "/user/([^/]+)/complain", r -> {
            if (s.find("users", "hash", r.group(1)) == null) throw new BackendServer.Fail("Not found", 404, 200);
            return complaint(s, r, new JSONObject().put("user_hash", r.group(1)));
        });

        // a seller's public page: the user and his published ads
        s.route("GET", "/user/([^/]+)/info", r -> {
            JSONObject seller = s.find("users", "hash", r.group(1));
            if (seller == null) throw new BackendServer.Fail("Not found", 404, 200);
            JSONArray all = s.list("ads"), own = new JSONArray();
            for (int i = 0; i < all.length(); i++) {
                JSONObject ad = all.getJSONObject(i);
                if (ad.optInt("user_id") == seller.getInt("id") && ad.optInt("status") == 1) own.put(CoreRoutes.withUser(s, r, ad));
            }
            JSONObject user = CoreRoutes.selfInfo(seller);
            user.remove("email");
            user.remove("balance");
            return new JSONObject().put("user", user).put("ads", new JSONObject().put("data", s.page(own, idSuffixFilter(r))));
        });

        s.route("GET", "/public/analytics", r -> analytics(s, r));

        s.route("POST", "/ads/([^/]+)/up", r -> {
            JSONObject ad = owned(s, r);
            if (ad.optInt("status") != 1) throw new BackendServer.Fail("Объявление не опубликовано", 0, 400);
            String now = BackendServer.now();
            if (ad.optString("upped_at").substring(0, 10).equals(now.substring(0, 10))) {
                throw new BackendServer.Fail("Объявление уже поднято сегодня", 0, 400);
            }
            return ad.put("upped_at", now);
        });
        s.route("PATCH", "/ads/([^/]+)/deactivate", r -> {
            JSONObject ad = owned(s, r);
            int reason = r.param("reason") == null ? 0 : Integer.parseInt(r.param("reason"));
            if (reason < 1 || reason > 3) throw new BackendServer.Fail("Укажите причину", 0, 400);
            return ad.put("status", 5).put("deactivate_reason", reason);
        });
        s.route("DELETE", "/ads/([^/]+)", r -> {
            JSONObject ad = owned(s, r);
            s.remove("ads", "id", ad.getInt("id"));
            return new JSONObject().put("id", ad.getInt("id"));
        });
        s.route("POST", "/ads/([^/]+)/write-moderator", r -> {
            JSONObject ad = owned(s, r);
            String message = r.param("message") == null ? "" : r.param("message").trim();
            if (message.isEmpty()) throw new BackendServer.Fail("Пустое сообщение", 0, 400);
            return s.insert("moderator_messages", new JSONObject().put("ad_id", ad.getInt("id")).put("message", message).put("created_at", BackendServer.now()));
        });

        // made from the ad's stored price changes (collection "price_changes": ad_id, date, price, currency_id) and its current price
        s.route("GET", "/ads/([^/]+)/price-history", r -> {
            r.requireUser();
            JSONObject ad = s.find("ads", "slug", r.group(1));
            if (ad == null) throw new BackendServer.Fail("Not found", 404, 200);
            java.util.List<JSONObject> steps = new java.util.ArrayList<>();
            JSONArray changes = s.list("price_changes");
            for (int i = 0; i < changes.length(); i++) {
                if (changes.getJSONObject(i).getInt("ad_id") == ad.getInt("id")) steps.add(changes.getJSONObject(i));
            }
            steps.sort((a, b) -> a.optString("date").compareTo(b.optString("date")));
            Object current = BackendServer.fieldValue(ad, "price");
            if (current != null && (steps.isEmpty() || steps.get(steps.size() - 1).getDouble("price") != Double.parseDouble(current.toString()))) {
                steps.add(new JSONObject().put("date", ad.optString("created_at").substring(0, 10)).put("price", current).put("currency_id", ad.getInt("currency_id")));
            }
            JSONArray prices = new JSONArray();
            for (int i = steps.size() - 1; i >= 0; i--) {
                JSONObject step = steps.get(i);
                JSONObject row = new JSONObject().put("date", step.getString("date")).put("price", step.get("price"))
                        .put("currency_id", step.getInt("currency_id")).put("ad", JSONObject.NULL).put("service", JSONObject.NULL);
                if (i > 0) {
                    double diff = step.getDouble("price") - steps.get(i - 1).getDouble("price");
                    row.put("change", Math.abs((long) diff)).put("move", diff > 0 ? "up" : "down");
                } else {
                    row.put("change", JSONObject.NULL).put("move", JSONObject.NULL);
                }
                prices.put(row);
            }
            return new JSONObject().put("prices", BackendServer.slice(prices, r)).put("count", prices.length());
        });

        s.route("POST", "/ads/(\\d+)/log-call", r -> {
            JSONObject ad = s.byId("ads", r.intGroup(1));
            return ad.put("calls", ad.optInt("calls") + 1);
        });
        s.route("POST", "/(\\w+)/(\\d+)/log-message", r -> {
            JSONObject item = s.byId(r.group(1), r.intGroup(2));
            return item.put("messages", item.optInt("messages") + 1);
        });
    }

    interface CommentVisitor {
        void visit(JSONObject comment) throws Exception;
    }

    static void forEachComment(JSONObject ad, CommentVisitor v) throws Exception {
        JSONArray top = ad.getJSONArray("comments");
        for (int i = 0; i < top.length(); i++) {
            v.visit(top.getJSONObject(i));
            JSONArray children = top.getJSONObject(i).getJSONArray("children");
            for (int j = 0; j < children.length(); j++) v.visit(children.getJSONObject(j));
        }
    }

    static int countComments(JSONObject ad) throws Exception {
        int[] n = {0};
        forEachComment(ad, c -> n[0]++);
        return n[0];
    }

    /** A comment as the app reads it; a reply (parent_id of a top-level comment) goes into that comment's children. */
    static JSONObject addComment(BackendServer s, JSONObject ad, JSONObject user, String body, int parentId) throws org.json.JSONException {
        int id = 0;
        try {
            int[] max = {0};
            for (int i = 0; i < s.list("ads").length(); i++) forEachComment(s.list("ads").getJSONObject(i), c -> max[0] = Math.max(max[0], c.getInt("id")));
            id = max[0] + 1;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        JSONObject parent = null;
        JSONArray top = ad.getJSONArray("comments");
        for (int i = 0; i < top.length() && parentId > 0; i++) {
            if (top.getJSONObject(i).getInt("id") == parentId) parent = top.getJSONObject(i);
        }
        if (parentId > 0 && parent == null) throw new BackendServer.Fail("Not found", 404, 200);
        JSONObject dealer = user == null ? null : user.optJSONObject("dealer");
        JSONObject c = new JSONObject().put("id", id).put("parent_id", parent == null ? id : parentId).put("body", body)
                .put("parsed_urls", "[]").put("created_at", BackendServer.now())
                .put("user_id", user == null ? 0 : user.getInt("id"))
                .put("user_hash", user == null ? "" : user.optString("hash"))
                .put("name", user == null ? "" : user.optString("name"))
                .put("user_image", user == null || user.optJSONObject("image") == null ? "" : user.getJSONObject("image").optString("medium"))
                .put("dealer_id", dealer == null ? JSONObject.NULL : dealer.get("id"))
                .put("dealer_name", dealer == null ? JSONObject.NULL : dealer.opt("name"))
                .put("dealer_image", dealer == null ? JSONObject.NULL : "")
                .put("user_verified", false).put("is_child", parent == null ? 0 : 1)
                .put("is_read", user != null && user.getInt("id") == ad.getInt("user_id") ? 1 : 0)
                .put("children", new JSONArray());
        if (parent == null) top.put(c);
        else parent.getJSONArray("children").put(c);
        try {
            ad.put("comment_count", countComments(ad));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        if (c.getInt("is_read") == 0) ad.put("unread_count", ad.optInt("unread_count") + 1);
        return c;
    }

    /** The author of a comment, the ad's owner or the ad's dealer may delete it. */
    static void mayDelete(JSONObject user, JSONObject ad, JSONObject comment) throws org.json.JSONException {
        JSONObject dealer = user.optJSONObject("dealer");
        boolean ok = comment.getInt("user_id") == user.getInt("id") || ad.getInt("user_id") == user.getInt("id")
                || (dealer != null && dealer.getInt("id") == ad.optInt("dealer_id"));
        if (!ok) throw new BackendServer.Fail("Forbidden", 403, 403);
    }

    static Object complaint(BackendServer s, BackendServer.Request r, JSONObject c) throws Exception {
        String text = r.param("complaint") == null ? "" : r.param("complaint").trim();
        if (text.isEmpty()) throw new BackendServer.Fail("Пустая жалоба", 0, 400);
        JSONObject user = r.user();
        c.put("complaint", text).put("source", r.param("source")).put("created_at", BackendServer.now());
        if (user != null) c.put("user_id", user.getInt("id"));
        return s.insert("complaints", c);
    }

    static Object favourite(BackendServer s, BackendServer.Request r, boolean add) throws Exception {
        JSONObject user = r.requireUser();
        JSONObject ad = s.byId("ads", r.intGroup(1));
        JSONArray favs = s.list("favourites");
        int found = -1;
        for (int i = 0; i < favs.length(); i++) {
            JSONObject f = favs.getJSONObject(i);
            if (f.optInt("user_id") == user.getInt("id") && f.optInt("ad_id") == ad.getInt("id")) found = i;
        }
        if (add && found < 0) {
            s.insert("favourites", new JSONObject().put("user_id", user.getInt("id")).put("ad_id", ad.getInt("id")).put("created_at", BackendServer.now()));
            ad.put("favourite_counter", ad.optInt("favourite_counter") + 1);
        } else if (!add && found >= 0) {
            favs.remove(found);
            ad.put("favourite_counter", Math.max(0, ad.optInt("favourite_counter") - 1));
        }
        return new JSONObject().put("ad_id", ad.getInt("id")).put("is_favourite", add ? 1 : 0);
    }

    /** The ad of the slug in the path, if the signed-in user (or his dealer) owns it. */
    static JSONObject owned(BackendServer s, BackendServer.Request r) throws Exception {
        JSONObject user = r.requireUser();
        JSONObject ad = s.find("ads", "slug", r.group(1));
        if (ad == null) throw new BackendServer.Fail("Not found", 404, 404);
        JSONObject dealer = user.optJSONObject("dealer");
        if (ad.getInt("user_id") != user.getInt("id") && (dealer == null || dealer.getInt("id") != ad.optInt("dealer_id"))) {
            throw new BackendServer.Fail("Forbidden", 403, 403);
        }
        return ad;
    }

    /**
     * The detail screen's filters name fields with an "_id" suffix (region_id, town_id…):
     * the request with such a filter, in the page's terms.
     */
    static BackendServer.Request idSuffixFilter(BackendServer.Request r) throws Exception {
        String f = r.param("filter");
        if (f == null || f.isEmpty()) return r;
        JSONObject filter = new JSONObject(f), out = new JSONObject();
        for (java.util.Iterator<String> it = filter.keys(); it.hasNext(); ) {
            String key = it.next();
            Object cond = filter.get(key);
            String field = key.equals("type_id") || key.equals("id") || !key.endsWith("_id") ? key : key.substring(0, key.length() - 3);
            out.put(field, cond);
        }
        r.query.put("filter", out.toString());
        return r;
    }

    /** Count and average prices (in som, currency 1) of the published ads that match the filter; rate = som per USD. */
    static Object analytics(BackendServer s, BackendServer.Request r) throws Exception {
        JSONObject filter = new JSONObject(idSuffixFilter(r).param("filter"));
        JSONArray all = s.list("ads");
        int n = 0;
        double sum = 0, sumM2 = 0, rate = 0;
        for (int i = 0; i < all.length(); i++) {
            JSONObject ad = all.getJSONObject(i);
            if (ad.optInt("status") != 1 || !BackendServer.matches(ad, filter) || ad.optJSONArray("prices") == null) continue;
            JSONObject som = null, usd = null;
            for (int j = 0; j < ad.getJSONArray("prices").length(); j++) {
                JSONObject p = ad.getJSONArray("prices").getJSONObject(j);
                if (p.optInt("id") == 1) som = p;
                if (p.optInt("id") == 2) usd = p;
            }
            if (som == null || usd == null) continue;
            n++;
            sum += som.getDouble("price");
            sumM2 += som.optDouble("m2_price", 0);
            rate += som.getDouble("price") / usd.getDouble("price");
        }
        return new JSONObject().put("count", String.valueOf(n)).put("rate", n == 0 ? 0 : rate / n)
                .put("average_price", n == 0 ? 0 : sum / n).put("average_m2_price", n == 0 ? 0 : sumM2 / n)
                .put("chart", JSONObject.NULL);
    }
}
