/*
 * Part of the backend stand-in (see BackendServer): companies, buildings and builders.
 * Companies ("dealers", seeded from seed-company.json) keep their plan, contacts, work schedule,
 * logo and banner; their ads are the active ads whose dealer_id is theirs. A user's self info
 * carries a summary of his company under "dealer", kept in step with the company record.
 * Paying for a plan goes through the billing stand-in: it is always refused. Refusals and invalid
 * forms answer HTTP 400 with the error envelope, which the app's handlers read in onFailure.
 */
package standin;

import java.util.Iterator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class CompanyRoutes {

    /** The fields of a company that its owner may set with POST or PATCH /dealer. */
    private static final String[] EDITABLE = {"name", "description", "agent_name", "address", "email", "website",
            "instagram", "facebook", "youtube", "is_autoup", "autoup_time", "welcome_message", "extra_settings"};

    static void register(BackendServer s) throws JSONException {
        JSONArray dealers = s.list("dealers");
        for (int i = 0; i < dealers.length(); i++) syncOwner(s, dealers.getJSONObject(i));

        s.route("GET", "/public/dealer", r -> {
            JSONArray out = new JSONArray();
            for (int i = 0; i < dealers.length(); i++) {
                JSONObject d = dealers.getJSONObject(i);
                // only companies with a paid plan are listed
                if (d.optInt("status") == 1 && !d.isNull("plan_id")) out.put(summary(s, d));
            }
            return s.page(out, withoutSort(r, "id"));
        });
        s.route("GET", "/dealer/(\\d+)", r -> dealerReply(s, r, s.byId("dealers", r.intGroup(1))));
        s.route("GET", "/dealer/slug/([^/]+)", r -> {
            JSONObject d = s.find("dealers", "slug", r.group(1));
            if (d == null) throw new BackendServer.Fail("Компания не найдена", 404, 200);
            return dealerReply(s, r, d);
        });
        s.route("GET", "/dealer/(\\d+)/ads", r -> {
            JSONObject d = s.byId("dealers", r.intGroup(1));
            JSONArray visible = CoreRoutes.visibleAds(s, r), own = new JSONArray();
            for (int i = 0; i < visible.length(); i++) {
                JSONObject ad = visible.getJSONObject(i);
                if (ad.optInt("status") == 1 && ad.optInt("dealer_id") == d.getInt("id")) own.put(ad);
            }
            return s.page(own, withoutSort(r, "upped_at"));
        });
        s.route("POST", "/dealer/(\\d+)/log-view", r -> count(s.byId("dealers", r.intGroup(1)), "view_count"));
        s.route("POST", "/dealer/(\\d+)/log-contact", r -> count(s.byId("dealers", r.intGroup(1)), "contact_count"));

        s.route("POST", "/dealer", r -> {
            JSONObject user = r.requireUser();
            if (user.has("dealer") && !user.isNull("dealer")) throw new BackendServer.Fail("У вас уже есть компания", 0, 400);
            String name = r.body.optString("name").trim();
            if (name.isEmpty()) throw new BackendServer.Fail("Укажите название компании", 0, 400);
            if (r.body.optInt("type") < 1) throw new BackendServer.Fail("Укажите тип компании", 0, 400);
            JSONArray phones = phones(r.body.optJSONArray("phones"));
            if (phones.length() == 0) throw new BackendServer.Fail("Нужен хотя бы один телефон", 0, 400);
            JSONObject d = new JSONObject().put("user_id", user.getInt("id")).put("type", r.body.getInt("type"))
                    .put("plan_id", JSONObject.NULL).put("status", 1).put("is_verified", 0).put("entity_type_id", 1)
                    .put("logo_path", JSONObject.NULL).put("banner_path", JSONObject.NULL).put("agent_name", "")
                    .put("user_created_at", user.optString("created_at", BackendServer.now()))
                    .put("work_schedule", JSONObject.NULL).put("latitude", JSONObject.NULL)
                    .put("longitude", JSONObject.NULL).put("view_count", 0).put("contact_count", 0);
            copyEditable(r.body, d);
            d.put("phones", phones);
            s.insert("dealers", d);
            d.put("slug", slugOf(name, d.getInt("id")));
            syncOwner(s, d);
            s.log("dealer " + d.getInt("id") + " created by user " + user.getInt("id"));
            return new JSONObject().put("dealer_id", d.getInt("id")).put("slug", d.getString("slug"));
        });
        s.route("PATCH", "/dealer", r -> {
            JSONObject d = owned(s, r, r.body.optInt("id"));
            if (r.body.has("name") && r.body.optString("name").trim().isEmpty()) throw new BackendServer.Fail("Укажите название компании", 0, 400);
            if (r.body.has("phones")) {
                JSONArray phones = phones(r.body.optJSONArray("phones"));
                if (phones.length() == 0) throw new BackendServer.Fail("Нужен хотя бы один телефон", 0, 400);
                d.put("phones", phones);
            }
            if (r.body.optInt("type") > 0) d.put("type", r.body.getInt("type"));
            copyEditable(r.body, d);
            syncOwner(s, d);
            return new JSONObject().put("dealer_id", d.getInt("id")).put("slug", d.getString("slug"));
        });
        s.route("POST", "/dealer/(\\d+)/image/(logo|banner)", r -> {
            JSONObject d = owned(s, r, r.intGroup(1));
            JSONArray parts = r.body.optJSONArray("parts");
            boolean hasFile = false;
            for (int i = 0; parts != null && i < parts.length(); i++) hasFile |= parts.getString(i).startsWith("file");
            if (!hasFile) throw new BackendServer.Fail("Файл не получен", 0, 400);
            String path = "/images/dealer_" + d.getInt("id") + "_" + r.group(2) + ".jpg";
            s.images.put(path, r.files.get("file"));
            d.put(r.group(2) + "_path", path);
            syncOwner(s, d);
            return new JSONObject().put("url", path);
        });
        // The billing stand-in: a plan is never paid. A balance below the price gets the low-balance
        // answer, any other the unconfirmed-payment one.
        s.route("POST", "/dealer/(\\d+)/pay", r -> {
            JSONObject user = r.requireUser();
            JSONObject d = owned(s, r, r.intGroup(1));
            s.log("payment refused: dealer " + d.getInt("id") + " product " + r.body.opt("product_id") + " amount " + r.body.opt("amount"));
            if (user.optInt("balance") < r.body.optInt("amount")) {
                throw new BackendServer.Fail("Недостаточно средств на балансе", 150004, 400);
            }
            throw new BackendServer.Fail("Платёж не подтверждён", 150005, 400);
        });

        s.route("GET", "/public/buildings", r -> {
            JSONArray all = s.list("buildings"), out = new JSONArray();
            for (int i = 0; i < all.length(); i++) out.put(rated(s, all.getJSONObject(i)));
            return s.page(out, withoutSort(r, "id"));
        });
        s.route("GET", "/public/builders", r -> {
            JSONArray all = s.list("builders"), out = new JSONArray();
            for (int i = 0; i < all.length(); i++) {
                JSONObject b = rated(s, all.getJSONObject(i));
                JSONArray own = new JSONArray(), buildings = s.list("buildings");
                for (int j = 0; j < buildings.length(); j++) {
                    if (buildings.getJSONObject(j).optInt("builder_id") == b.getInt("id")) own.put(buildings.getJSONObject(j));
                }
                out.put(b.put("buildings", own));
            }
            return s.page(out, withoutSort(r, "id"));
        });
        s.route("POST", "/buildings/add-request", r -> {
            JSONObject user = r.requireUser();
            String name = r.body.optString("name").trim(), builder = r.body.optString("builder").trim();
            if (name.isEmpty() || builder.isEmpty()) throw new BackendServer.Fail("Укажите название комплекса и застройщика", 0, 400);
            JSONObject req = new JSONObject().put("user_id", user.getInt("id")).put("name", name).put("builder", builder)
                    .put("address", r.body.optString("address").trim()).put("source", r.body.opt("source")).put("created_at", BackendServer.now());
            return new JSONObject().put("id", s.insert("buildings_requests", req).getInt("id"));
        });
    }

    /** Without a sort of its own (an unset one reaches the server as the text "null"), a list is sorted by key. */
    private static BackendServer.Request withoutSort(BackendServer.Request r, String key) {
        String orderby = r.query.get("orderby");
        if (orderby == null || orderby.isEmpty() || orderby.equals("null")) {
            r.query.put("orderby", key);
            r.query.put("sort", key.equals("id") ? "asc" : "desc");
        }
        return r;
    }

    /** The company's own page: the record with its ad counts and its owner's hash; log_view=1 counts the view. */
    private static JSONObject dealerReply(BackendServer s, BackendServer.Request r, JSONObject d) throws Exception {
        if ("1".equals(r.query.get("log_view"))) count(d, "view_count");
        JSONObject out = summary(s, d);
        JSONObject owner = d.isNull("user_id") ? null : s.find("users", "id", d.get("user_id"));
        if (owner != null) out.put("user_hash", owner.getString("hash"));
        JSONObject user = r.user();
        JSONArray reviews = s.list("reviews");
        for (int i = 0; user != null && i < reviews.length(); i++) {
            JSONObject rv = reviews.getJSONObject(i);
            if (rv.optInt("entity") == d.optInt("entity_type_id", 1) && rv.optInt("entity_id") == d.getInt("id")
                    && rv.optInt("user_id") == user.getInt("id")) out.put("my_review", rv);
        }
        return out;
    }

    /** A copy of the company with its live ad counts and ratings. */
    private static JSONObject summary(BackendServer s, JSONObject d) throws JSONException {
        JSONObject out = rated(s, d);
        int sale = 0, rent = 0;
        JSONArray ads = s.list("ads");
        for (int i = 0; i < ads.length(); i++) {
            JSONObject ad = ads.getJSONObject(i);
            if (ad.optInt("status") != 1 || ad.optInt("dealer_id") != d.getInt("id")) continue;
            if (ad.optInt("type_id") == 1) sale++;
            else if (ad.optInt("type_id") == 2) rent++;
        }
        out.remove("view_count");
        out.remove("contact_count");
        return out.put("sale_ad_count", sale).put("rent_ad_count", rent).put("total_ad_count", sale + rent);
    }

    /** A copy with rating and review_count from the stored reviews of the entity (none: rating null, count 0). */
    static JSONObject rated(BackendServer s, JSONObject o) throws JSONException {
        JSONObject out = new JSONObject(o.toString());
        JSONArray reviews = s.list("reviews");
        double sum = 0;
        int n = 0;
        for (int i = 0; i < reviews.length(); i++) {
            JSONObject rv = reviews.getJSONObject(i);
            if (rv.optInt("entity") == o.optInt("entity_type_id") && rv.optInt("entity_id") == o.getInt("id") && rv.has("rating")) {
                sum += rv.optDouble("rating");
                n++;
            }
        }
        return out.put("rating", n == 0 ? JSONObject.NULL : Math.round(sum / n * 10) / 10.0).put("review_count", n);
    }

    private static JSONObject count(JSONObject d, String key) throws JSONException {
        d.put(key, d.optInt(key) + 1);
        return new JSONObject().put(key, d.getInt(key));
    }

    /** The company of the given id, if the signed-in user owns it. */
    private static JSONObject owned(BackendServer s, BackendServer.Request r, int id) throws Exception {
        JSONObject user = r.requireUser();
        JSONObject d = s.byId("dealers", id);
        if (d.isNull("user_id") || d.getInt("user_id") != user.getInt("id")) throw new BackendServer.Fail("Нет доступа к компании", 403, 403);
        return d;
    }

    /** Phones as the app sends them (strings or {number}) become {number} objects. */
    private static JSONArray phones(JSONArray in) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; in != null && i < in.length(); i++) {
            Object p = in.get(i);
            String number = p instanceof JSONObject ? ((JSONObject) p).optString("number") : String.valueOf(p);
            if (!number.trim().isEmpty()) out.put(new JSONObject().put("number", number.trim()));
        }
        return out;
    }

    private static void copyEditable(JSONObject from, JSONObject to) throws JSONException {
        for (String key : EDITABLE) if (from.has(key)) to.put(key, from.get(key));
    }

    /** The owner's self info carries his company as the cabinet and the edit form read it. */
    private static void syncOwner(BackendServer s, JSONObject d) throws JSONException {
        if (d.isNull("user_id")) return;
        JSONObject owner = s.find("users", "id", d.get("user_id"));
        if (owner == null) return;
        JSONObject mine = owner.optJSONObject("dealer") == null ? new JSONObject() : owner.getJSONObject("dealer");
        for (Iterator<String> it = d.keys(); it.hasNext(); ) {
            String key = it.next();
            if (!key.equals("user_id") && !key.equals("view_count") && !key.equals("contact_count")) mine.put(key, d.get(key));
        }
        String plan = "";
        if (!d.isNull("plan_id")) {
            JSONArray products = s.db.getJSONObject("dictionary").getJSONObject("products").getJSONObject("data").getJSONArray("list");
            for (int i = 0; i < products.length(); i++) {
                if (products.getJSONObject(i).getInt("id") == d.getInt("plan_id")) plan = products.getJSONObject(i).getString("name");
            }
        }
        owner.put("dealer", mine.put("plan", plan).put("plan_end", d.isNull("plan_id") ? JSONObject.NULL : d.opt("plan_end")));
    }

    private static String slugOf(String name, int id) {
        String latin = name.toLowerCase().replaceAll("[^a-z0-9]+", "-").replaceAll("(^-|-$)", "");
        return (latin.isEmpty() ? "company" : latin) + "-" + id;
    }
}
