/*
 * Part of the backend stand-in (see BackendServer): sign-in, the cabinet, the user's ads, profile settings and favourites.
 * Sign-in is a plain stand-in: a one-time code is made up, written to the server log (no SMS, no e-mail) and
 * accepted once; an existing user may use his password instead.
 */
package standin;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import org.json.JSONArray;
import org.json.JSONObject;

class AccountRoutes {

    /** The ad statuses that the cabinet counts (UserAdModel's tabs). */
    private static final int[] COUNTED = {1, 4, 5, 6, 7, 0};

    static void register(BackendServer s) {
        // pending one-time codes: "signin:<login>" or "add:<userId>:<login>" -> code
        Map<String, String> codes = new HashMap<>();
        Random random = new Random();

        // ---- sign-in ----

        s.route("POST", "/public/sso/user_check", r -> {
            String login = login(r);
            return new JSONObject().put("status", findByLogin(s, login) != null ? 1 : 0);
        });

        // step B: a code for the phone or e-mail (a new user, a forgotten password, or a resend)
        s.route("POST", "/public/sso/code", r -> {
            String login = login(r);
            String code = String.format("%04d", random.nextInt(10000));
            synchronized (codes) {
                codes.put("signin:" + login, code);
            }
            s.log("sign-in code for " + login + ": " + code);
            return new JSONObject().put("status", 1);
        });

        // step B: sign in with the code (a new user is registered) or with the password
        s.route("POST", "/public/sso/login", r -> {
            String login = login(r);
            JSONObject user = findByLogin(s, login);
            boolean isNew = false;
            if (r.param("code") != null) {
                synchronized (codes) {
                    String code = codes.get("signin:" + login);
                    if (code == null || !code.equals(r.param("code"))) {
                        throw new BackendServer.Fail("Неверный код", 100401, 400);
                    }
                    codes.remove("signin:" + login);
                }
                if (user == null) {
                    user = s.insert("users", newUser(login));
                    isNew = true;
                }
            } else {
                String password = r.param("password");
                if (user == null || password == null || user.isNull("password") || !password.equals(user.optString("password"))) {
                    throw new BackendServer.Fail("Неверный логин или пароль", 100402, 400);
                }
            }
            return new JSONObject().put("user_token", s.issueToken(user)).put("is_new", isNew ? 1 : 0);
        });

        // the password: set after sign-up or changed in the cabinet
        s.route("POST", "/self/password", r -> {
            JSONObject user = r.requireUser();
            String password = r.param("password");
            if (password == null || password.isEmpty()) throw new BackendServer.Fail("Пароль не задан", 100403, 400);
            user.put("password", password);
            return new JSONObject().put("status", 1);
        });

        // ---- adding and removing phones and e-mails ----

        s.route("POST", "/sso/phone_check", r -> {
            JSONObject user = r.requireUser();
            String login = login(r);
            JSONObject owner = findByLogin(s, login);
            if (owner != null) {
                throw new BackendServer.Fail(owner.getInt("id") == user.getInt("id") ? "Уже добавлено" : "Уже используется другим пользователем", 100404, 400);
            }
            String code = String.format("%04d", random.nextInt(10000));
            synchronized (codes) {
                codes.put("add:" + user.getInt("id") + ":" + login, code);
            }
            s.log("confirmation code for " + login + ": " + code);
            return new JSONObject().put("status", 1);
        });

        s.route("POST", "/sso/phone", r -> {
            JSONObject user = r.requireUser();
            String login = login(r);
            String key = "add:" + user.getInt("id") + ":" + login;
            synchronized (codes) {
                if (codes.get(key) == null || !codes.get(key).equals(r.param("code"))) {
                    throw new BackendServer.Fail("Неверный код", 100401, 400);
                }
                codes.remove(key);
            }
            if (login.contains("@")) {
                user.put("email", login);
            } else {
                if (user.optJSONArray("phones") == null) user.put("phones", new JSONArray());
                user.getJSONArray("phones").put(login);
            }
            return new JSONObject().put("user_token", s.issueToken(user));
        });

        s.route("DELETE", "/sso/phone/(.+)", r -> {
            JSONObject user = r.requireUser();
            String value = r.group(1).trim();
            if (value.contains("@")) {
                if (!value.equalsIgnoreCase(user.optString("email"))) throw new BackendServer.Fail("Не найдено", 100405, 400);
                user.put("email", JSONObject.NULL);
            } else {
                String digits = value.replaceAll("[^0-9]", "");
                JSONArray phones = user.optJSONArray("phones");
                boolean removed = false;
                for (int i = 0; phones != null && i < phones.length(); i++) {
                    if (phones.getString(i).replaceAll("[^0-9]", "").equals(digits)) {
                        phones.remove(i);
                        removed = true;
                        break;
                    }
                }
                if (!removed) throw new BackendServer.Fail("Не найдено", 100405, 400);
                if (digits.equals(user.optString("phone"))) user.put("phone", phones.length() > 0 ? phones.getString(0) : JSONObject.NULL);
            }
            return new JSONObject().put("phone", value).put("user_token", s.issueToken(user));
        });

        // ---- profile ----

        s.route("PATCH", "/self/info", r -> {
            JSONObject user = r.requireUser();
            for (String k : new String[]{"name", "notification_message", "notification_comment", "notification_search", "notification_status"}) {
                if (r.body.has(k)) user.put(k, r.body.get(k));
            }
            return new JSONObject().put("token", s.issueToken(user));
        });

        s.route("POST", "/self/image", r -> {
            JSONObject user = r.requireUser();
            JSONArray parts = r.body.optJSONArray("parts");
            if (parts == null || !parts.toString().contains("\"file")) throw new BackendServer.Fail("Нет файла", 100406, 400);
            String path = "/images/avatar-" + user.getInt("id") + "-" + System.currentTimeMillis() + ".png";
            s.images.put(path, r.files.get("file"));
            user.put("image", new JSONObject().put("medium", path).put("small", path));
            return user.getJSONObject("image");
        });

        s.route("DELETE", "/self/image", r -> {
            JSONObject user = r.requireUser();
            user.put("image", new JSONObject().put("medium", JSONObject.NULL));
            return new JSONObject().put("status", 1);
        });

        // ---- the cabinet and my ads ----

        s.route("GET", "/self/account", r -> {
            JSONObject user = r.requireUser();
            JSONObject account = CoreRoutes.selfInfo(user);
            int status = r.param("status") == null || r.param("status").isEmpty() ? 1 : Integer.parseInt(r.param("status"));
            Map<Integer, Integer> counts = new HashMap<>();
            JSONArray all = s.list("ads"), mine = new JSONArray();
            for (int i = 0; i < all.length(); i++) {
                JSONObject ad = all.getJSONObject(i);
                if (ad.optInt("user_id") != user.getInt("id")) continue;
                counts.merge(ad.optInt("status"), 1, Integer::sum);
                if (ad.optInt("status") == status) mine.put(CoreRoutes.withUser(s, r, ad));
            }
            // keyed by status code, as models.UserAdModel.populateAdsList reads them; active always
            JSONObject counters = new JSONObject();
            for (int st : COUNTED) {
                if (st == 1 || counts.containsKey(st)) counters.put(String.valueOf(st), counts.getOrDefault(st, 0));
            }
            JSONObject ads = s.page(mine, r);
            account.put("counters", counters);
            account.put("ads", new JSONObject().put("list", ads.getJSONArray("list")).put("count", ads.getInt("count")));
            account.put("timestamp", ads.get("timestamp"));
            JSONArray reports = new JSONArray(), allReports = s.list("reports");
            for (int i = 0; i < allReports.length(); i++) {
                if (allReports.getJSONObject(i).optInt("user_id") == user.getInt("id")) reports.put(allReports.getJSONObject(i));
            }
            account.put("reports", new JSONObject().put("list", reports).put("count", reports.length()));
            return account;
        });

        // ---- favourites and saved searches ----

        s.route("GET", "/ads/favourites/all", r -> {
            JSONObject user = r.requireUser();
            JSONArray favs = s.list("favourites"), ads = new JSONArray();
            for (int i = favs.length() - 1; i >= 0; i--) {
                JSONObject f = favs.getJSONObject(i);
                if (f.optInt("user_id") != user.getInt("id")) continue;
                JSONObject ad = s.find("ads", "id", f.optInt("ad_id"));
                if (ad != null) ads.put(CoreRoutes.withUser(s, r, ad));
            }
            return new JSONObject().put("count", ads.length()).put("list", BackendServer.slice(ads, r));
        });

        // the list of saved searches is SearchRoutes' (GET /search-result); renaming, notifications and deleting are here
        s.route("PATCH", "/search-result/(\\d+)", r -> {
            JSONObject item = ownSearch(s, r);
            if (r.body.has("custom_title")) item.put("custom_title", r.body.get("custom_title"));
            if (r.body.has("send_notifications")) item.put("send_notifications", r.body.getInt("send_notifications"));
            JSONObject out = new JSONObject(item.toString());
            out.remove("user_id");
            return out;
        });

        s.route("DELETE", "/search-result/(\\d+)", r -> {
            ownSearch(s, r);
            s.remove("search_results", "id", r.intGroup(1));
            return new JSONObject().put("status", 1);
        });
    }

    /** The phone (digits only, as stored) or the e-mail (lower case) of a sign-in form. */
    static String login(BackendServer.Request r) {
        String email = r.param("email");
        if (email != null && !email.trim().isEmpty()) return email.trim().toLowerCase();
        String phone = r.param("phone");
        if (phone == null || phone.replaceAll("[^0-9]", "").isEmpty()) throw new BackendServer.Fail("Введите телефон или e-mail", 100400, 400);
        return phone.replaceAll("[^0-9]", "");
    }

    static JSONObject findByLogin(BackendServer s, String login) throws Exception {
        JSONArray users = s.list("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject u = users.getJSONObject(i);
            if (login.contains("@")) {
                if (login.equalsIgnoreCase(u.optString("email"))) return u;
                continue;
            }
            if (login.equals(u.optString("phone"))) return u;
            JSONArray phones = u.optJSONArray("phones");
            for (int j = 0; phones != null && j < phones.length(); j++) {
                if (phones.getString(j).replaceAll("[^0-9]", "").equals(login)) return u;
            }
        }
        return null;
    }

    static JSONObject newUser(String login) throws Exception {
        boolean email = login.contains("@");
        return new JSONObject()
                .put("name", JSONObject.NULL)
                .put("email", email ? login : JSONObject.NULL)
                .put("phone", email ? JSONObject.NULL : login)
                .put("password", JSONObject.NULL)
                .put("phones", email ? new JSONArray() : new JSONArray().put(login))
                .put("image", new JSONObject().put("medium", JSONObject.NULL))
                .put("hash", Long.toHexString(Double.doubleToLongBits(Math.random())))
                .put("balance", 0)
                .put("unread_messages", 0)
                .put("plus", JSONObject.NULL)
                .put("notification_message", 1)
                .put("notification_comment", 1)
                .put("notification_search", 1)
                .put("notification_status", 1);
    }

    static JSONObject ownSearch(BackendServer s, BackendServer.Request r) throws Exception {
        JSONObject user = r.requireUser();
        JSONObject item = s.byId("search_results", r.intGroup(1));
        if (item.optInt("user_id") != user.getInt("id")) throw new BackendServer.Fail("Not found", 404, 404);
        return item;
    }
}
