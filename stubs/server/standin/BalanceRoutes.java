/*
 * Part of the backend stand-in (see BackendServer): balance, payments, promo codes, House Plus and reviews.
 * Billing is a plain stand-in that answers unpaid: online top-ups get as far as the SMS code
 * (made up and written to the log) and are never confirmed, no promo code is known, and a
 * purchase is refused with the low-balance answer (code 150004) unless test code has given the
 * user a balance. Reviews, replies and ratings are stored and read back.
 */
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class BalanceRoutes {
    static final int LOW_BALANCE = 150004;
    static final int HOUSE_PLUS = 35;
    private static final Random RANDOM = new Random();

    static void register(BackendServer s) {

        s.route("GET", "/self/balance", r -> new JSONObject().put("balance", r.requireUser().optInt("balance")));

        // ---- online top-ups: phone, then the SMS code; never confirmed ----
        s.route("GET", "/secured/payment/(mbank|bakai)/create", r -> startPayment(s, r, r.group(1)));
        s.route("GET", "/secured/payment/megapay/check", r -> startPayment(s, r, "megapay"));
        s.route("GET", "/secured/payment/mbank/confirm", r -> {
            String error = confirmError(s, r, "mbank", r.param("quid"), r.param("otp"));
            return new JSONObject().put("code", 320).put("comment", error);
        });
        s.route("GET", "/secured/payment/megapay/create", r -> {
            // MegaPay names the payment by the phone: its latest one.
            Object id = null;
            JSONArray payments = s.list("payments");
            for (int i = 0; i < payments.length(); i++) {
                JSONObject p = payments.getJSONObject(i);
                if (p.getString("provider").equals("megapay") && p.getString("phone").equals(r.param("phone"))) id = p.get("id");
            }
            String error = confirmError(s, r, "megapay", id, r.param("sms_code"));
            return new JSONObject().put("status", "failed").put("data", new JSONObject().put("message", error));
        });
        s.route("GET", "/secured/payment/bakai/confirm", r -> {
            String error = confirmError(s, r, "bakai", r.param("id"), r.param("otp"));
            return new JSONObject().put("status", "rejected").put("detail", error);
        });

        // ---- promo codes: none is known ----
        s.route("POST", "/promo/redeem", r -> {
            String code = r.param("code") == null ? "" : r.param("code").trim();
            if (code.isEmpty()) throw new BackendServer.Fail("Введите промокод", 0, 400);
            s.log("promo code " + code + " refused: no such code");
            throw new BackendServer.Fail("Промокод «" + code + "» не найден или уже использован", 160001, 400);
        });

        // ---- payment history ----
        s.route("GET", "/self/transactions", r -> {
            JSONObject user = r.requireUser();
            List<JSONObject> mine = new ArrayList<>();
            JSONArray all = s.list("transactions");
            for (int i = 0; i < all.length(); i++) {
                if (all.getJSONObject(i).optInt("user_id") == user.getInt("id")) mine.add(all.getJSONObject(i));
            }
            mine.sort((a, b) -> b.optString("created_at").compareTo(a.optString("created_at")));
            JSONArray page = BackendServer.slice(new JSONArray(mine), r), list = new JSONArray();
            for (int i = 0; i < page.length(); i++) {
                JSONObject tx = new JSONObject(page.get(i).toString());
                JSONObject ad = tx.isNull("ad") ? null : s.find("ads", "id", tx.get("ad"));
                if (ad != null) tx.put("ad_images", ad.optJSONArray("images"));
                list.put(tx);
            }
            return new JSONObject().put("list", list).put("count", mine.size());
        });

        // ---- House Plus ----
        s.route("POST", "/self/plus/pay", r -> {
            JSONObject user = r.requireUser();
            int amount = product(s, HOUSE_PLUS).getInt("amount");
            pay(s, user, amount, "House Plus", null);
            JSONObject plus = user.optJSONObject("plus");
            long from = System.currentTimeMillis();
            if (plus != null && plus.optInt("status") == 1) from = Math.max(from, parse(plus.getString("end")));
            user.put("plus", new JSONObject().put("status", 1).put("end", BackendServer.time(from + 30L * 24 * 3600 * 1000)));
            return new JSONObject().put("balance", user.getInt("balance")).put("plus", user.get("plus"));
        });

        // ---- reviews ----
        s.route("GET", "/reviews/(\\d+)/(\\d+)", r -> reviews(s, r, r.intGroup(1), r.intGroup(2)));
        s.route("POST", "/reviews", r -> {
            JSONObject user = r.requireUser();
            int type = Integer.parseInt(r.param("entity_type_id")), entityId = Integer.parseInt(r.param("entity_id"));
            if (isOwner(s, user, type, entityId)) throw new BackendServer.Fail("Нельзя оставить отзыв о себе", 0, 400);
            if (myReview(s, user, type, entityId) != null) throw new BackendServer.Fail("Вы уже оставили отзыв", 0, 400);
            JSONObject review = new JSONObject().put("entity", type).put("entity_id", entityId).put("user_id", user.getInt("id"))
                    .put("created_at", BackendServer.now()).put("moderated", 1).put("reply", "");
            return s.insert("reviews", withText(review, r));
        });
        s.route("PATCH", "/reviews/(\\d+)", r -> withText(ownReview(s, r), r));
        s.route("DELETE", "/reviews/(\\d+)", r -> {
            JSONObject review = ownReview(s, r);
            s.remove("reviews", "id", review.getInt("id"));
            return new JSONObject().put("id", review.getInt("id"));
        });
        s.route("POST", "/reviews/(\\d+)/reply", r -> {
            JSONObject user = r.requireUser();
            JSONObject review = s.byId("reviews", r.intGroup(1));
            if (!isOwner(s, user, review.getInt("entity"), review.getInt("entity_id"))) {
                throw new BackendServer.Fail("Отвечать на отзывы может только владелец", 0, 403);
            }
            String body = r.param("body") == null ? "" : r.param("body").trim();
            if (body.isEmpty()) throw new BackendServer.Fail("Ответ не может быть пустым", 0, 400);
            return review.put("reply", body).put("reply_user_id", user.getInt("id")).put("reply_created_at", BackendServer.now());
        });
    }

    // ---- billing ----

    static JSONObject product(BackendServer s, int id) throws JSONException {
        JSONArray products = s.db.getJSONObject("dictionary").getJSONObject("products").getJSONObject("data").getJSONArray("list");
        for (int i = 0; i < products.length(); i++) {
            if (products.getJSONObject(i).getInt("id") == id) return products.getJSONObject(i);
        }
        throw new BackendServer.Fail("Unknown product", 404, 404);
    }

    /** Takes amount from the user's balance and writes the transaction; a low balance is refused. */
    static void pay(BackendServer s, JSONObject user, int amount, String product, Object adId) throws JSONException {
        if (user.optInt("balance") < amount) {
            throw new BackendServer.Fail("Недостаточно средств на балансе. Пополните баланс.", LOW_BALANCE, 400);
        }
        user.put("balance", user.optInt("balance") - amount);
        s.insert("transactions", new JSONObject().put("user_id", user.getInt("id")).put("product", product)
                .put("amount", -amount).put("created_at", BackendServer.now()).put("ad", adId == null ? JSONObject.NULL : adId));
    }

    /** Step one of an online top-up: checks the phone and amount, makes up the SMS code and logs it. */
    private static JSONObject startPayment(BackendServer s, BackendServer.Request r, String provider) throws JSONException {
        String phone = r.param("phone") == null ? "" : r.param("phone");
        int amount = r.param("amount") == null ? 0 : Integer.parseInt(r.param("amount"));
        if (!phone.matches("996\\d{9}")) throw new BackendServer.Fail("Неверный номер телефона", 0, 400);
        if (amount <= 0) throw new BackendServer.Fail("Неверная сумма", 0, 400);
        String code = String.format(provider.equals("bakai") ? "%05d" : "%04d", RANDOM.nextInt(provider.equals("bakai") ? 100000 : 10000));
        JSONObject payment = s.insert("payments", new JSONObject().put("provider", provider).put("phone", phone)
                .put("amount", amount).put("code", code).put("status", "waiting"));
        s.log(provider + " payment " + payment.getInt("id") + ": SMS code for +" + phone + " is " + code);
        String id = String.valueOf(payment.getInt("id"));
        switch (provider) {
            case "mbank":
                JSONObject owner = s.find("users", "phone", phone);
                return new JSONObject().put("code", 110).put("quid", id).put("displayName", owner != null ? owner.getString("name") : "+" + phone);
            case "megapay":
                String message = "Код подтверждения отправлен на +" + phone;
                return new JSONObject().put("message", message).put("data", new JSONObject().put("payment_confirmation", true).put("message", message));
            default:
                return new JSONObject().put("status", "waiting").put("id", id).put("order_id", id);
        }
    }

    /** Step two: a wrong code is named as such; a right one still leaves the payment unconfirmed. */
    private static String confirmError(BackendServer s, BackendServer.Request r, String provider, Object id, String code) throws JSONException {
        JSONObject payment = id == null ? null : s.find("payments", "id", id);
        if (payment == null || !payment.getString("provider").equals(provider)) return "Платёж не найден";
        if (!payment.getString("code").equals(code)) return "Неверный код подтверждения";
        payment.put("status", "unconfirmed");
        s.log(provider + " payment " + payment.getInt("id") + " not confirmed: billing is not available here");
        return "Платёж не подтверждён банком. Баланс не пополнен.";
    }

    // ---- reviews ----

    /**
     * The entity's reviews with the rating summary; the user's own review comes at the top level
     * as "my_review" (also when limit is 0), and the list leaves it out.
     */
    private static Object reviews(BackendServer s, BackendServer.Request r, int type, int entityId) throws Exception {
        JSONObject user = r.user();
        JSONObject mine = user == null ? null : myReview(s, user, type, entityId);
        List<JSONObject> others = new ArrayList<>();
        JSONObject counts = new JSONObject();
        for (int star = 1; star <= 5; star++) counts.put(String.valueOf(star), 0);
        int total = 0, sum = 0;
        JSONArray all = s.list("reviews");
        for (int i = 0; i < all.length(); i++) {
            JSONObject review = all.getJSONObject(i);
            if (review.getInt("entity") != type || review.getInt("entity_id") != entityId) continue;
            String star = String.valueOf(review.getInt("rating"));
            counts.put(star, counts.getInt(star) + 1);
            total++;
            sum += review.getInt("rating");
            if (review != mine) others.add(review);
        }
        others.sort((a, b) -> b.optString("created_at").compareTo(a.optString("created_at")) != 0
                ? b.optString("created_at").compareTo(a.optString("created_at")) : b.optInt("id") - a.optInt("id"));
        JSONArray page = BackendServer.slice(new JSONArray(others), r), list = new JSONArray();
        for (int i = 0; i < page.length(); i++) list.put(shown(s, page.getJSONObject(i)));
        JSONObject data = new JSONObject().put("entity", type).put("entity_id", entityId)
                .put("rating", total == 0 ? 0 : Math.round(10.0 * sum / total) / 10.0).put("review_count", total)
                .put("review_rating", counts).put("is_owner", user != null && isOwner(s, user, type, entityId))
                .put("list", list).put("count", others.size());
        return withTopLevel(data, new JSONObject().put("my_review", mine == null ? JSONObject.NULL : shown(s, mine)));
    }

    /** A stored review as the app shows it: author and replier as user or company, a reply always present. */
    private static JSONObject shown(BackendServer s, JSONObject review) throws JSONException {
        JSONObject out = new JSONObject(review.toString());
        JSONObject author = s.find("users", "id", review.getInt("user_id"));
        out.put("user_name", author.optString("name")).put("user_hash", author.optString("hash"))
                .put("user_image", image(author));
        JSONObject dealer = author.optJSONObject("dealer");
        out.put("dealer_id", dealer == null ? JSONObject.NULL : dealer.get("id"))
                .put("dealer_name", dealer == null ? JSONObject.NULL : dealer.optString("name"))
                .put("dealer_image", dealer == null ? "" : dealer.optString("logo_path"));
        JSONObject replier = review.isNull("reply_user_id") ? null : s.find("users", "id", review.get("reply_user_id"));
        JSONObject replierDealer = replier == null ? null : replier.optJSONObject("dealer");
        out.put("reply", review.optString("reply")).put("reply_created_at", review.optString("reply_created_at"))
                .put("reply_user_name", replier == null ? "" : replier.optString("name"))
                .put("reply_user_image", replier == null ? "" : image(replier))
                .put("reply_dealer_name", replierDealer == null ? JSONObject.NULL : replierDealer.optString("name"))
                .put("reply_dealer_image", replierDealer == null ? "" : replierDealer.optString("logo_path"));
        return out;
    }

    private static String image(JSONObject user) {
        JSONObject image = user.optJSONObject("image");
        return image == null || image.isNull("medium") ? "" : image.optString("medium");
    }

    static JSONObject myReview(BackendServer s, JSONObject user, int type, int entityId) throws JSONException {
        JSONArray all = s.list("reviews");
        for (int i = 0; i < all.length(); i++) {
            JSONObject review = all.getJSONObject(i);
            if (review.getInt("entity") == type && review.getInt("entity_id") == entityId && review.getInt("user_id") == user.getInt("id")) return review;
        }
        return null;
    }

    /** A company (type 1) is owned by the user whose dealer it is; the stand-in's builders and complexes have no owner. */
    static boolean isOwner(BackendServer s, JSONObject user, int type, int entityId) throws JSONException {
        if (type != 1) return false;
        JSONObject dealer = user.optJSONObject("dealer");
        if (dealer != null && dealer.optInt("id") == entityId) return true;
        JSONObject company = s.find("dealers", "id", entityId);
        return company != null && company.optInt("user_id") == user.getInt("id");
    }

    private static JSONObject ownReview(BackendServer s, BackendServer.Request r) throws JSONException {
        JSONObject user = r.requireUser();
        JSONObject review = s.byId("reviews", r.intGroup(1));
        if (review.getInt("user_id") != user.getInt("id")) throw new BackendServer.Fail("Это не ваш отзыв", 0, 403);
        return review;
    }

    private static JSONObject withText(JSONObject review, BackendServer.Request r) throws JSONException {
        int rating = r.param("rating") == null ? 0 : Integer.parseInt(r.param("rating"));
        String body = r.param("body") == null ? "" : r.param("body").trim();
        if (rating < 1 || rating > 5) throw new BackendServer.Fail("Выберите оценку", 0, 400);
        if (body.isEmpty()) throw new BackendServer.Fail("Напишите отзыв", 0, 400);
        return review.put("rating", rating).put("body", body);
    }

    // ---- helpers ----

    /** Answers {"outcome":"success","data":data} with more top-level keys where the app reads them (my_review of GET /reviews). */
    private static Object withTopLevel(JSONObject data, JSONObject top) throws Exception {
        JSONObject reply = new JSONObject().put("outcome", "success").put("data", data);
        for (java.util.Iterator<String> it = top.keys(); it.hasNext(); ) {
            String key = it.next();
            reply.put(key, top.get(key));
        }
        return new BackendServer.Raw(reply);
    }

    static long parse(String date) {
        try {
            return BackendServer.timeFormat().parse(date).getTime();
        } catch (java.text.ParseException e) {
            return 0;
        }
    }
}
