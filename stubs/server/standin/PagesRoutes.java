/*
 * Part of the backend stand-in (see BackendServer): the magazine, price pages, the realty check and its reports, notifications.
 * The cadastre lookup is the stand-in's own path (the app's code names none): GET /report/cadastre?code=… answers the
 * object's address, or an error when no object has that code. A report purchase is billing: refused with the low-balance
 * answer (code 150004) unless test code has given the user a balance; a bought report is stored with status 0 (in work).
 */
package standin;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

class PagesRoutes {
    static final int LOW_BALANCE = 150004;

    static void register(BackendServer s) {
        s.route("GET", "/public/articles", r -> newestFirst(s, "articles", null, r));

        s.route("GET", "/report/cadastre", r -> {
            JSONObject object = cadastre(s, r.param("code"));
            return new JSONObject().put("code", object.getString("code")).put("address", object.getString("address"));
        });

        s.route("POST", "/report/purchase", r -> {
            JSONObject user = r.requireUser();
            JSONObject object = cadastre(s, r.body.optString("code"));
            JSONObject product = product(s, r.body.optInt("product_id"));
            int price = product.getInt("amount");
            if (user.optInt("balance") < price) {
                s.log("report purchase refused: balance " + user.optInt("balance") + " < " + price);
                throw new BackendServer.Fail("Недостаточно средств на балансе", LOW_BALANCE, 400);
            }
            user.put("balance", user.optInt("balance") - price);
            return s.insert("reports", new JSONObject().put("user_id", user.getInt("id")).put("code", object.getString("code"))
                    .put("address", object.getString("address")).put("product_id", product.getInt("id"))
                    .put("created_at", BackendServer.now())
                    .put("status", 0).put("url", JSONObject.NULL));
        });

        s.route("GET", "/report", r -> newestFirst(s, "reports", r.requireUser(), r));

        s.route("GET", "/self/notifications", r -> newestFirst(s, "notifications", r.requireUser(), r));
    }

    /** The cadastre object with this code (codes are upper case), else the not-found error. */
    static JSONObject cadastre(BackendServer s, String code) {
        JSONObject object = code == null ? null : s.find("cadastre", "code", code.trim().toUpperCase());
        if (object == null) throw new BackendServer.Fail("Объект с таким ЕНИ не найден", 404, 200);
        return object;
    }

    /** A product of the dictionary by id. */
    static JSONObject product(BackendServer s, int id) throws Exception {
        JSONArray products = s.db.getJSONObject("dictionary").getJSONObject("products").getJSONObject("data").getJSONArray("list");
        for (int i = 0; i < products.length(); i++) {
            if (products.getJSONObject(i).getInt("id") == id) return products.getJSONObject(i);
        }
        throw new BackendServer.Fail("Неизвестная услуга");
    }

    /** The collection (only the user's items when a user is given), newest first, with offset/limit: {list, count}. */
    static JSONObject newestFirst(BackendServer s, String name, JSONObject user, BackendServer.Request r) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        JSONArray all = s.list(name);
        for (int i = 0; i < all.length(); i++) {
            JSONObject o = all.getJSONObject(i);
            if (user == null || o.optInt("user_id") == user.getInt("id")) found.add(o);
        }
        found.sort((a, b) -> b.optString("created_at").compareTo(a.optString("created_at")));
        return new JSONObject().put("list", BackendServer.slice(new JSONArray(found), r)).put("count", found.size());
    }
}
