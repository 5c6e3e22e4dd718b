/*
 * Part of the backend stand-in (see BackendServer): posting and editing ads, their photos and documents, and paid services.
 */
package standin;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers in-memory handlers on the BackendServer for creating and editing ads, adding and
 * removing their photos, checking YouTube links, paid services and dealer documents. A new ad
 * starts from the keys of the first seeded ad (blankAd). apply then copies the form onto it,
 * renaming "type" to type_id, turning numeric text into numbers, stripping "+" from phones and
 * working out the som and dollar prices at RATE. The owner and active-dealer fields are filled in,
 * and status 4 is set when the user's active ads of that type and category reach adLimit. Edits,
 * photo changes and payments go through ownAd, which answers 404 for a missing ad and 403 for
 * another user's ad. pay refuses with LOW_BALANCE when the balance is short; otherwise it deducts
 * the amount, sets the service's flag and until-time by product id, and records a transaction.
 * Photos and documents are kept in s.images under generated paths, and registration first gives
 * seeded images numeric ids so the delete route can find them.
 */
class PostRoutes {

    /** Som per US dollar, for the two prices every ad carries. */
    static final int RATE = 87;

    /** Form values that stay text; every other numeric value is stored as a number, as the seed ads hold them. */
    static final List<String> TEXT = Arrays.asList("address", "house_number", "crossing", "description", "video_url",
            "cadastre_number", "common_deal_until", "kitchen_square", "slug");

    /** The low-balance answer of billing: the app shows its fill-balance dialog on this code. */
    static final int LOW_BALANCE = 150004;

    static void register(BackendServer s) throws org.json.JSONException {
        // every stored image carries its id, which the edit screen deletes it by
        JSONArray seeded = s.list("ads");
        for (int i = 0; i < seeded.length(); i++) {
            JSONArray images = seeded.getJSONObject(i).optJSONArray("images");
            for (int j = 0; images != null && j < images.length(); j++) {
                if (!images.getJSONObject(j).has("id")) images.getJSONObject(j).put("id", j + 1);
            }
        }
        s.route("POST", "/ads", r -> {
            JSONObject user = r.requireUser();
            JSONObject ad = blankAd(s);
            apply(ad, r.body);
            ad.put("user_id", user.getInt("id")).put("user_name", user.optString("name")).put("user_hash", user.optString("hash"))
                    .put("user_image", user.optJSONObject("image") == null ? JSONObject.NULL : user.getJSONObject("image").opt("medium"));
            JSONObject dealer = user.optJSONObject("dealer");
            if (dealer != null && dealer.optInt("status") == 1) {
                ad.put("dealer_id", dealer.getInt("id")).put("dealer_name", dealer.optString("name"))
                        .put("dealer_plan_id", dealer.opt("plan_id")).put("dealer_is_verified",
                                dealer.optJSONObject("verification") != null && dealer.getJSONObject("verification").optInt("status") == 1 ? 1 : 0);
            }
            String now = BackendServer.now();
            ad.put("created_at", now).put("upped_at", now).put("created_date", now);
            // over the free limit of active ads of one type and category the ad waits for payment (status 4)
            ad.put("status", activeAds(s, user, ad) >= adLimit(s, user) ? 4 : 1);
            s.insert("ads", ad);
            ad.put("slug", "ad-" + ad.getInt("id") + (ad.optInt("type_id") == 2 ? "-arenda" : "-prodazha"));
            return new JSONObject().put("ad_id", ad.getInt("id")).put("slug", ad.getString("slug")).put("status", ad.getInt("status"));
        });

        s.route("PATCH", "/ads", r -> {
            JSONObject ad = ownAd(s, r, s.find("ads", "slug", r.body.optString("slug")));
            apply(ad, r.body);
            return new JSONObject().put("ad_id", ad.getInt("id")).put("slug", ad.getString("slug")).put("status", ad.getInt("status"));
        });

        s.route("POST", "/ads/(\\d+)/images", r -> {
            JSONObject ad = ownAd(s, r, s.find("ads", "id", r.intGroup(1)));
            JSONArray images = ad.getJSONArray("images");
            JSONArray parts = r.body.optJSONArray("parts");
            int next = 0;
            for (int i = 0; i < images.length(); i++) next = Math.max(next, images.getJSONObject(i).optInt("id"));
            for (int i = 0; parts != null && i < parts.length(); i++) {
                if (!parts.getString(i).startsWith("file[")) continue;
                String path = "/images/ad-" + ad.getInt("id") + "-" + (++next) + ".jpg";
                s.images.put(path, r.files.get(parts.getString(i).split(":")[0]));
                images.put(new JSONObject().put("id", next).put("square", path).put("medium", path).put("big", path).put("thumb", path));
            }
            return images;
        });

        s.route("DELETE", "/ads/(\\d+)/images/(\\d+)", r -> {
            JSONObject ad = ownAd(s, r, s.find("ads", "id", r.intGroup(1)));
            JSONArray images = ad.getJSONArray("images");
            for (int i = 0; i < images.length(); i++) {
                if (images.getJSONObject(i).optInt("id") == r.intGroup(2)) {
                    images.remove(i);
                    return images;
                }
            }
            throw new BackendServer.Fail("Фото не найдено", 0, 400);
        });

        s.route("GET", "/public/ads/(\\d+)", r -> CoreRoutes.withUser(s, r, s.byId("ads", r.intGroup(1))));

        s.route("POST", "/public/validate/youtube", r -> {
            String id = youtubeId(r.body.optString("url"));
            if (id == null) throw new BackendServer.Fail("Неверная ссылка на видео YouTube", 0, 400);
            return "/images/youtube-" + id + ".jpg";
        });

        s.route("POST", "/ads/([^/]+)/pay", r -> pay(s, r, r.body.optInt("product_id")));
        s.route("POST", "/ads/([^/]+)/restore", r -> pay(s, r, 24));

        s.route("POST", "/dealer/(\\d+)/verification-request", r -> {
            JSONObject dealer = ownDealer(r, r.intGroup(1));
            JSONArray docs = dealer.optJSONArray("documents");
            if (docs == null) dealer.put("documents", docs = new JSONArray());
            JSONArray parts = r.body.optJSONArray("parts");
            for (int i = 0; parts != null && i < parts.length(); i++) {
                String part = parts.getString(i);
                if (!part.startsWith("documents[")) continue;
                String name = part.contains(":") ? part.substring(part.indexOf(':') + 1) : part;
                int id = 1;
                for (JSONObject u : users(s)) {
                    JSONObject d = u.optJSONObject("dealer");
                    JSONArray ds = d == null ? null : d.optJSONArray("documents");
                    for (int j = 0; ds != null && j < ds.length(); j++) id = Math.max(id, ds.getJSONObject(j).getInt("id") + 1);
                }
                String url = "/images/document-" + id + "-" + name;
                s.images.put(url, r.files.get(part.split(":")[0]));
                docs.put(new JSONObject().put("id", id).put("name", name).put("url", url));
            }
            if (docs.length() == 0) throw new BackendServer.Fail("Добавьте документы", 0, 400);
            dealer.put("verification", new JSONObject().put("status", 0));
            return dealer;
        });

        s.route("DELETE", "/dealer/document/(\\d+)", r -> {
            JSONObject dealer = r.requireUser().optJSONObject("dealer");
            JSONArray docs = dealer == null ? null : dealer.optJSONArray("documents");
            for (int i = 0; docs != null && i < docs.length(); i++) {
                if (docs.getJSONObject(i).getInt("id") == r.intGroup(1)) {
                    docs.remove(i);
                    return docs;
                }
            }
            throw new BackendServer.Fail("Документ не найден", 0, 400);
        });
    }

    /** A new ad with every key of the seed ads: counters and flags 0, lists empty, the rest null. */
    static JSONObject blankAd(BackendServer s) throws Exception {
        JSONObject template = s.list("ads").getJSONObject(0), ad = new JSONObject();
        for (java.util.Iterator<String> it = template.keys(); it.hasNext(); ) {
            String k = it.next();
            Object v = template.get(k);
            boolean counter = k.startsWith("is_") || Arrays.asList("featured", "counter", "comment_count", "favourite_counter",
                    "unread_count", "price_type", "installment", "mortgage").contains(k);
            ad.put(k, v instanceof JSONArray ? new JSONArray() : counter ? 0 : JSONObject.NULL);
        }
        return ad;
    }

    /** Copies the posted fields onto the ad under the names the ads carry, and works out its two prices. */
    static void apply(JSONObject ad, JSONObject body) throws Exception {
        for (java.util.Iterator<String> it = body.keys(); it.hasNext(); ) {
            String k = it.next();
            Object v = body.get(k);
            switch (k) {
                case "source": case "bypass_ad_limit": case "price": case "currency": case "phone":
                    continue;
                case "type":
                    ad.put("type_id", number(v));
                    continue;
                default:
                    ad.put(k, TEXT.contains(k) || v instanceof JSONArray ? v : number(v));
            }
        }
        if (body.has("phone")) {
            JSONArray phones = new JSONArray(), given = body.getJSONArray("phone");
            for (int i = 0; i < given.length(); i++) phones.put(given.getString(i).replace("+", ""));
            ad.put("phones", phones);
        }
        if (body.has("currency")) ad.put("currency_id", Integer.parseInt(body.get("currency").toString()));
        if (body.has("price")) {
            double price = Double.parseDouble(body.get("price").toString());
            double som = ad.optInt("currency_id") == 1 ? price : price * RATE, usd = som / RATE;
            double square = ad.optDouble("square", 0);
            ad.put("prices", new JSONArray()
                    .put(new JSONObject().put("id", 1).put("price", Math.round(som)).put("m2_price", square > 0 ? Math.round(som / square) : 0))
                    .put(new JSONObject().put("id", 2).put("price", Math.round(usd)).put("m2_price", square > 0 ? Math.round(usd / square) : 0)));
        }
        if (body.has("video_url")) {
            String id = youtubeId(body.optString("video_url"));
            ad.put("video_thumbnail", id == null ? JSONObject.NULL : "/images/youtube-" + id + ".jpg");
        }
    }

    /** "12" → 12, "12.5" → 12.5, "" → null; anything else unchanged. */
    static Object number(Object v) {
        String t = String.valueOf(v);
        if (v == JSONObject.NULL || t.isEmpty()) return JSONObject.NULL;
        try {
            double d = Double.parseDouble(t);
            return d == Math.rint(d) && !t.contains(".") ? (Object) (long) d : (Object) d;
        } catch (NumberFormatException e) {
            return v;
        }
    }

    static String youtubeId(String url) {
        Matcher m = Pattern.compile("^(?:https?://)?(?:www\\.|m\\.)?(?:youtube\\.com/(?:watch\\?(?:.*&)?v=|embed/|shorts/)|youtu\\.be/)([A-Za-z0-9_-]{11})").matcher(url);
        return m.find() ? m.group(1) : null;
    }

    static JSONObject ownAd(BackendServer s, BackendServer.Request r, JSONObject ad) throws Exception {
        JSONObject user = r.requireUser();
        if (ad == null) throw new BackendServer.Fail("Объявление не найдено", 404, 404);
        if (ad.optInt("user_id") != user.getInt("id")) throw new BackendServer.Fail("Это не ваше объявление", 403, 403);
        return ad;
    }

    static JSONObject ownDealer(BackendServer.Request r, int dealerId) throws Exception {
        JSONObject dealer = r.requireUser().optJSONObject("dealer");
        if (dealer == null || dealer.getInt("id") != dealerId) throw new BackendServer.Fail("Компания не найдена", 404, 404);
        return dealer;
    }

    static List<JSONObject> users(BackendServer s) throws Exception {
        List<JSONObject> out = new java.util.ArrayList<>();
        for (int i = 0; i < s.list("users").length(); i++) out.add(s.list("users").getJSONObject(i));
        return out;
    }

    static int activeAds(BackendServer s, JSONObject user, JSONObject ad) throws Exception {
        int n = 0;
        JSONArray all = s.list("ads");
        for (int i = 0; i < all.length(); i++) {
            JSONObject a = all.getJSONObject(i);
            if (a.optInt("user_id") == user.getInt("id") && a.optInt("status") == 1
                    && a.optInt("type_id") == ad.optInt("type_id") && a.optInt("category") == ad.optInt("category")) n++;
        }
        return n;
    }

    /** The dictionary's ad_limit, or for an active company the dealer_ad_limit of its plan. */
    static int adLimit(BackendServer s, JSONObject user) throws Exception {
        JSONObject dict = s.db.getJSONObject("dictionary");
        JSONObject dealer = user.optJSONObject("dealer");
        if (dealer != null && dealer.optInt("status") == 1 && dict.has("dealer_ad_limit")) {
            return dict.getJSONObject("dealer_ad_limit").optInt(String.valueOf(dealer.opt("plan_id")), dict.optInt("ad_limit"));
        }
        return dict.optInt("ad_limit");
    }

    static JSONObject product(BackendServer s, int id) throws Exception {
        JSONArray list = s.db.getJSONObject("dictionary").getJSONObject("products").getJSONObject("data").getJSONArray("list");
        for (int i = 0; i < list.length(); i++) if (list.getJSONObject(i).getInt("id") == id) return list.getJSONObject(i);
        throw new BackendServer.Fail("Услуга не найдена", 0, 400);
    }

    /**
     * Billing: the amount the app asks is taken from the user's balance. Balances are 0 (only test
     * code gives one), so the answer is the low-balance refusal.
     */
    static Object pay(BackendServer s, BackendServer.Request r, int productId) throws Exception {
        JSONObject user = r.requireUser();
        JSONObject ad = ownAd(s, r, s.find("ads", "slug", r.group(1)));
        JSONObject product = product(s, productId);
        int amount = r.body.has("amount") ? (int) Math.round(Double.parseDouble(r.body.get("amount").toString())) : product.optInt("amount");
        if (amount <= 0) amount = product.optInt("amount");
        if (user.optInt("balance") < amount) throw new BackendServer.Fail("Недостаточно средств на балансе", LOW_BALANCE, 400);
        user.put("balance", user.optInt("balance") - amount);
        int days = 1;
        for (String period : new String[]{"days", "weeks", "one_time"}) {
            if (r.body.has(period)) days = r.body.getInt(period) * (period.equals("weeks") ? 7 : 1);
        }
        String until = BackendServer.time(System.currentTimeMillis() + days * 86_400_000L);
        switch (productId) {
            case 1: ad.put("is_vip", 1).put("vipped_until", until); break;
            case 2:
                ad.put("colored_until", until);
                JSONArray colors = s.db.getJSONObject("dictionary").getJSONArray("ad_color");
                for (int i = 0; i < colors.length(); i++) {
                    if (colors.getJSONObject(i).getInt("id") == r.body.optInt("color")) ad.put("ad_color", colors.getJSONObject(i).getString("color"));
                }
                break;
            case 3: ad.put("is_autoup", 1).put("autoup_until", until); break;
            case 4: ad.put("is_urgent", 1).put("urgent_until", until); break;
            case 9: ad.put("is_top", 1).put("topped_until", until).put("upped_at", BackendServer.now()); break;
            case 23: ad.put("is_premium", 1).put("premium_until", until); break;
            case 34: ad.put("paid_sticker", r.body.optJSONArray("paid_sticker") == null ? new JSONArray() : r.body.getJSONArray("paid_sticker")); break;
            case 24: case 30: ad.put("status", 1).put("upped_at", BackendServer.now()); break;
            default:
        }
        s.insert("transactions", new JSONObject().put("user_id", user.getInt("id")).put("ad", ad.getInt("id"))
                .put("product", product.optString("name")).put("amount", -amount).put("created_at", BackendServer.now()));
        return new JSONObject().put("balance", user.getInt("balance")).put("ad_id", ad.getInt("id"));
    }
}
