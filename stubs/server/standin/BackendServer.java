/*
 * Stand-in for the app's REST backend and chat socket server, which can't be had here. It keeps its
 * data in memory, seeded from stubs/server/seed.json (and the collections of any seed-*.json beside it), and answers in the app's envelope
 * {"outcome":"success"|"error","data":...}. One port serves both: a small front reads the first
 * request line of each connection and hands /socket/... to the Socket.IO server (netty-socketio),
 * everything else to the REST routes (com.sun.net.httpserver). Sign-in and billing are plain
 * stand-ins: one-time codes go to the log, and nothing is ever paid.
 * Alone: mvn -q exec:java -Dexec.classpathScope=test -Dexec.mainClass=standin.BackendServer
 */
package standin;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendServer {

    public interface Handler {
        Object handle(Request r) throws Exception;
    }

    /** An error answer: {"outcome":"error","data":{"user_message":…,"code":…}}, or an HTTP status. */
    public static class Fail extends RuntimeException {
        final int code, status;

        public Fail(String userMessage) {
            this(userMessage, 0, 200);
        }

        public Fail(String userMessage, int code, int status) {
            super(userMessage);
            this.code = code;
            this.status = status;
        }
    }

    /** A reply sent as it is, without the envelope: some calls of the app read their keys at the top. */
    public static class Raw {
        final JSONObject body;

        public Raw(JSONObject body) {
            this.body = body;
        }
    }

    public class Request {
        public final String method, path;
        public final Matcher match;
        public final Map<String, String> query = new HashMap<>();
        /** The bytes of a multipart body's file parts, by part name. */
        public final Map<String, byte[]> files = new HashMap<>();
        public final JSONObject body;
        public final HttpExchange exchange;

        Request(HttpExchange ex, String path, Matcher match, byte[] raw) throws JSONException {
            this.exchange = ex;
            this.method = ex.getRequestMethod();
            this.path = path;
            this.match = match;
            parseForm(ex.getRequestURI().getRawQuery(), query);
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            String text = new String(raw, StandardCharsets.UTF_8).trim();
            if (text.startsWith("{")) {
                body = new JSONObject(text);
            } else {
                body = new JSONObject();
                if (type.startsWith("multipart/")) {
                    body.put("parts", multipartNames(text));
                    multipartFiles(raw, files);
                } else {
                    Map<String, String> form = new HashMap<>();
                    parseForm(text, form);
                    for (Map.Entry<String, String> e : form.entrySet()) body.put(e.getKey(), e.getValue());
                }
            }
        }

        public String group(int i) {
            return match.group(i);
        }

        public int intGroup(int i) {
            return Integer.parseInt(match.group(i));
        }

        /** The signed-in user of the bearer token, or null. */
        public JSONObject user() {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("Bearer ")) return null;
            String token = auth.substring(7);
            return token.equals("null") ? null : tokens.get(token);
        }

        /** The signed-in user; without one the answer is HTTP 401, which makes the app log out. */
        public JSONObject requireUser() {
            JSONObject u = user();
            if (u == null) throw new Fail("Unauthorized", 401, 401);
            return u;
        }

        /** A value from the query, else the body. */
        public String param(String name) {
            return query.containsKey(name) ? query.get(name) : body.has(name) ? body.opt(name).toString() : null;
        }
    }

    private static class Route {
        final String method;
        final Pattern path;
        final Handler handler;

        Route(String method, String path, Handler handler) {
            this.method = method;
            this.path = Pattern.compile(path);
            this.handler = handler;
        }
    }

    public final JSONObject db;
    public final List<String> log = Collections.synchronizedList(new ArrayList<>());
    /** The bytes of the uploaded images, by the path that the upload's answer names. */
    public final Map<String, byte[]> images = java.util.Collections.synchronizedMap(new HashMap<>());
    private final List<Route> routes = new ArrayList<>();
    private final Map<String, JSONObject> tokens = new HashMap<>();
    private HttpServer http;
    private SocketIOServer socket;
    private ServerSocket front;
    private final ExecutorService pipes = Executors.newCachedThreadPool();
    private final ExecutorService answers = Executors.newFixedThreadPool(4);
    /** The requests being answered, and when the last one came: the tests stop the server once both settle. */
    private final java.util.concurrent.atomic.AtomicInteger open = new java.util.concurrent.atomic.AtomicInteger();
    private volatile long lastRequest;

    public BackendServer() throws IOException, JSONException {
        db = new JSONObject(new String(Files.readAllBytes(new File("stubs/server/seed.json").toPath()), StandardCharsets.UTF_8));
        for (File more : new File("stubs/server").listFiles((dir, name) -> name.matches("seed-.+\\.json"))) {
            JSONObject extra = new JSONObject(new String(Files.readAllBytes(more.toPath()), StandardCharsets.UTF_8));
            for (java.util.Iterator<String> it = extra.keys(); it.hasNext(); ) {
                String name = it.next();
                JSONArray items = extra.getJSONArray(name);
                for (int i = 0; i < items.length(); i++) list(name).put(items.get(i));
            }
        }
        CoreRoutes.register(this);
        SearchRoutes.register(this);
        DetailRoutes.register(this);
        PostRoutes.register(this);
        AccountRoutes.register(this);
        BalanceRoutes.register(this);
        CompanyRoutes.register(this);
        PagesRoutes.register(this);
    }

    public void route(String method, String path, Handler handler) {
        routes.add(new Route(method, path, handler));
    }

    // ---- data ----

    public JSONArray list(String name) {
        JSONArray a = db.optJSONArray(name);
        if (a == null) {
            a = new JSONArray();
            try {
                db.put(name, a);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return a;
    }

    public JSONObject find(String name, String key, Object value) {
        JSONArray a = list(name);
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o != null && String.valueOf(o.opt(key)).equals(String.valueOf(value))) return o;
        }
        return null;
    }

    public JSONObject byId(String name, Object id) {
        JSONObject o = find(name, "id", id);
        if (o == null) throw new Fail("Not found", 404, 200);
        return o;
    }

    /** Stores obj in the collection under the next free id. */
    public synchronized JSONObject insert(String name, JSONObject obj) throws JSONException {
        JSONArray a = list(name);
        int id = 0;
        for (int i = 0; i < a.length(); i++) id = Math.max(id, a.getJSONObject(i).optInt("id"));
        obj.put("id", id + 1);
        a.put(obj);
        return obj;
    }

    public boolean remove(String name, String key, Object value) {
        JSONArray a = list(name);
        for (int i = 0; i < a.length(); i++) {
            if (String.valueOf(a.optJSONObject(i).opt(key)).equals(String.valueOf(value))) {
                a.remove(i);
                return true;
            }
        }
        return false;
    }

    /** A JWT-shaped token (header.payload.signature, base64url JSON payload) for the user. */
    public String issueToken(JSONObject user) throws JSONException {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        JSONObject payload = new JSONObject().put("id", user.getInt("id")).put("hash", user.optString("hash"))
                .put("name", user.optString("name")).put("iat", System.currentTimeMillis() / 1000);
        String token = b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(Long.toHexString(Double.doubleToLongBits(Math.random())).getBytes(StandardCharsets.UTF_8));
        tokens.put(token, user);
        return token;
    }

    /** The server's times are "yyyy-MM-dd HH:mm:ss" in UTC+6, the zone in which the app reads them. */
    public static SimpleDateFormat timeFormat() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("GMT+06:00"));
        return f;
    }

    public static String time(long millis) {
        return timeFormat().format(new Date(millis));
    }

    public static String now() {
        return time(System.currentTimeMillis());
    }

    public void log(String line) {
        log.add(line);
        System.out.println("[stand-in] " + line);
    }

    // ---- the app's ad filter ----

    /**
     * filter: {"field":{"value":v,"operator":"="|"in"|"<>"|">="|"<="|"!="}, …}; a field may also hold an
     * array of such conditions (a range). "<>" takes a two-element [from, to] value; with one value it means "not".
     */
    public static boolean matches(JSONObject item, JSONObject filter) throws JSONException {
        for (java.util.Iterator<String> it = filter.keys(); it.hasNext(); ) {
            String key = it.next();
            Object cond = filter.get(key);
            JSONArray conds = cond instanceof JSONArray ? (JSONArray) cond : new JSONArray().put(cond);
            for (int i = 0; i < conds.length(); i++) {
                JSONObject c = conds.optJSONObject(i);
                if (c != null && !test(fieldValue(item, key), c.opt("value"), c.optString("operator", "="))) return false;
            }
        }
        return true;
    }

    /** The ad's value of a filter field; "price" is the ad's price in its own currency. */
    static Object fieldValue(JSONObject item, String key) throws JSONException {
        if (key.equals("price") && item.optJSONArray("prices") != null) {
            JSONArray prices = item.getJSONArray("prices");
            for (int i = 0; i < prices.length(); i++) {
                if (prices.getJSONObject(i).optInt("id") == item.optInt("currency_id")) return prices.getJSONObject(i).opt("price");
            }
        }
        return item.opt(key);
    }

    static boolean test(Object actual, Object value, String op) throws JSONException {
        if (value instanceof String && ((String) value).startsWith("[")) value = new JSONArray((String) value);
        switch (op) {
            case "in":
                JSONArray values = value instanceof JSONArray ? (JSONArray) value : new JSONArray().put(value);
                for (int i = 0; i < values.length(); i++) if (same(actual, values.get(i))) return true;
                return false;
            case "<>":
                if (!(value instanceof JSONArray)) return !same(actual, value);
                JSONArray range = (JSONArray) value;
                return compare(actual, range.get(0)) >= 0 && compare(actual, range.get(1)) <= 0;
            case ">=":
                return compare(actual, value) >= 0;
            case "<=":
                return compare(actual, value) <= 0;
            case "!=":
                return !same(actual, value);
            default:
                return same(actual, value);
        }
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof JSONArray) {
            JSONArray arr = (JSONArray) a;
            for (int i = 0; i < arr.length(); i++) if (same(arr.opt(i), b)) return true;
            return false;
        }
        if (a instanceof Boolean) a = (Boolean) a ? 1 : 0;
        try {
            return Double.parseDouble(String.valueOf(a)) == Double.parseDouble(String.valueOf(b));
        } catch (NumberFormatException e) {
            return String.valueOf(a).equals(String.valueOf(b));
        }
    }

    private static int compare(Object a, Object b) {
        if (a == null || a == JSONObject.NULL) return -1;
        try {
            return Double.compare(Double.parseDouble(String.valueOf(a)), Double.parseDouble(String.valueOf(b)));
        } catch (NumberFormatException e) {
            return String.valueOf(a).compareTo(String.valueOf(b));
        }
    }

    /** filter, orderby/sort and offset/limit over a collection, as the app's list calls send them. */
    public JSONObject page(JSONArray items, Request r) throws JSONException {
        JSONObject filter = r.param("filter") == null || r.param("filter").isEmpty() ? new JSONObject() : new JSONObject(r.param("filter"));
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) if (matches(items.getJSONObject(i), filter)) found.add(items.getJSONObject(i));
        String orderby = r.param("orderby") == null || r.param("orderby").isEmpty() ? "upped_at" : r.param("orderby");
        boolean asc = "asc".equals(r.param("sort"));
        found.sort((a, b) -> (asc ? 1 : -1) * compare(fieldValue0(a, orderby), fieldValue0(b, orderby)));
        return new JSONObject().put("list", slice(new JSONArray(found), r)).put("count", found.size())
                .put("timestamp", System.currentTimeMillis() / 1000);
    }

    /** The page of items that the request's offset and limit (default 0 and 20) ask for. */
    public static JSONArray slice(JSONArray items, Request r) {
        int offset = r.param("offset") == null ? 0 : Integer.parseInt(r.param("offset"));
        int limit = r.param("limit") == null ? 20 : Integer.parseInt(r.param("limit"));
        JSONArray list = new JSONArray();
        for (int i = offset; i < Math.min(items.length(), offset + limit); i++) list.put(items.opt(i));
        return list;
    }

    private static Object fieldValue0(JSONObject item, String key) {
        try {
            Object v = fieldValue(item, key);
            return v == null ? JSONObject.NULL : v;
        } catch (JSONException e) {
            return JSONObject.NULL;
        }
    }

    // ---- the chat socket ----

    /** Emits "private message" {messagesCount, to} to the user's connected app, as a new chat message would. */
    public void privateMessage(JSONObject toUser) throws JSONException {
        toUser.put("unread_messages", toUser.optInt("unread_messages") + 1);
        Map<String, Object> data = new HashMap<>();
        data.put("messagesCount", toUser.getInt("unread_messages"));
        data.put("to", toUser.getInt("id"));
        socket.getRoomOperations(toUser.getString("hash")).sendEvent("private message", data);
    }

    /** The hashes of the users whose app is connected to the chat socket. */
    public java.util.Set<String> socketUsers() {
        java.util.Set<String> hashes = new java.util.HashSet<>();
        for (SocketIOClient c : socket.getAllClients()) hashes.addAll(c.getAllRooms());
        return hashes;
    }

    /** The app sends its user's hash as the socket's auth; the user joins his room and hears his unread count. */
    private com.corundumstudio.socketio.AuthTokenResult onSocketAuth(Object auth, SocketIOClient client) {
        String hash = auth instanceof Map ? String.valueOf(((Map<?, ?>) auth).get("userHash")) : null;
        JSONObject user = hash == null ? null : find("users", "hash", hash);
        if (user == null) return new com.corundumstudio.socketio.AuthTokenResult(false, "unknown user");
        client.joinRoom(hash);
        // the count goes out once the connection is acknowledged, which follows this answer
        java.util.concurrent.CompletableFuture.delayedExecutor(200, java.util.concurrent.TimeUnit.MILLISECONDS)
                .execute(() -> client.sendEvent("messages count", user.optInt("unread_messages")));
        return com.corundumstudio.socketio.AuthTokenResult.AuthTokenResultSuccess;
    }

    // ---- start and stop ----

    /** Starts on 127.0.0.1 at port (0: a free one); returns the base URL that the app's "api_url" setting takes. */
    public String start(int port) throws IOException {
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        http = HttpServer.create(new InetSocketAddress(lo, 0), 0);
        http.createContext("/", ex -> counted(ex, this::serve));
        http.createContext("/images/", ex -> counted(ex, this::image));
        http.setExecutor(answers);
        http.start();
        Configuration conf = new Configuration();
        conf.setHostname("127.0.0.1");
        conf.setPort(freePort());
        conf.setContext("/socket");
        socket = new SocketIOServer(conf);
        socket.getNamespace("").addAuthTokenListener(this::onSocketAuth);
        socket.start();
        front = new ServerSocket(port, 50, lo);
        pipes.submit(this::acceptLoop);
        return url();
    }

    public String url() {
        return "http://127.0.0.1:" + front.getLocalPort();
    }

    public void stop() {
        try {
            front.close();
        } catch (IOException ignored) {
        }
        pipes.shutdownNow();
        http.stop(0);
        answers.shutdownNow();
        socket.stop();
    }

    /** True when no request is being answered and none came in the last ms milliseconds. */
    public boolean quiet(long ms) {
        return open.get() == 0 && System.currentTimeMillis() - lastRequest >= ms;
    }

    private void counted(HttpExchange ex, com.sun.net.httpserver.HttpHandler handler) throws IOException {
        open.incrementAndGet();
        lastRequest = System.currentTimeMillis();
        try {
            handler.handle(ex);
        } finally {
            open.decrementAndGet();
        }
    }

    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return s.getLocalPort();
        }
    }

    private void acceptLoop() {
        while (!front.isClosed()) {
            try {
                Socket in = front.accept();
                pipes.submit(() -> forward(in));
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Reads the first request line and pipes the connection to the socket server or the REST server. */
    private void forward(Socket in) {
        try (Socket client = in) {
            InputStream cin = client.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            int b;
            while ((b = cin.read()) != -1 && b != '\n') head.write(b);
            head.write('\n');
            String line = head.toString("ISO-8859-1");
            String[] parts = line.split(" ");
            int port = parts.length > 1 && parts[1].startsWith("/socket")
                    ? socket.getConfiguration().getPort() : http.getAddress().getPort();
            try (Socket server = new Socket("127.0.0.1", port)) {
                server.getOutputStream().write(head.toByteArray());
                pipes.submit(() -> pipe(server, client));
                pipe(client, server);
            }
        } catch (IOException ignored) {
        }
    }

    private static void pipe(Socket from, Socket to) {
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
                out.flush();
            }
            to.shutdownOutput();
        } catch (IOException ignored) {
        }
    }

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        int status = 200;
        JSONObject reply = new JSONObject();
        try {
            byte[] raw = ex.getRequestBody().readAllBytes();
            Object data = null;
            boolean found = false;
            for (Route route : routes) {
                Matcher m = route.path.matcher(path);
                if (route.method.equals(ex.getRequestMethod()) && m.matches()) {
                    found = true;
                    try {
                        data = route.handler.handle(new Request(ex, path, m, raw));
                    } finally {
                        // kept for the tests, not printed; once a request is listed, its changes are made
                        log.add(ex.getRequestMethod() + " " + ex.getRequestURI());
                    }
                    break;
                }
            }
            if (!found) throw new Fail("No route " + ex.getRequestMethod() + " " + path, 404, 404);
            if (data instanceof Raw) reply = ((Raw) data).body;
            else reply.put("outcome", "success").put("data", data == null ? JSONObject.NULL : data);
        } catch (Fail f) {
            status = f.status;
            try {
                reply.put("outcome", "error").put("data", new JSONObject().put("user_message", f.getMessage()).put("code", f.code));
            } catch (JSONException ignored) {
            }
        } catch (Exception e) {
            status = 500;
            e.printStackTrace();
        }
        // the seed's image paths become addresses on this server
        byte[] out = reply.toString().replace("\"\\/images\\/", "\"" + url().replace("/", "\\/") + "\\/images\\/")
                .replace("\"/images/", "\"" + url() + "/images/").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** An uploaded image comes back as it was sent; any other (the seed's) is one plain placeholder: a grey square. */
    private void image(HttpExchange ex) throws IOException {
        byte[] bytes = images.get(ex.getRequestURI().getPath());
        if (bytes == null) {
            java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics g = img.getGraphics();
            g.setColor(new java.awt.Color(0xB0BEC5));
            g.fillRect(0, 0, 64, 64);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            javax.imageio.ImageIO.write(img, "png", png);
            bytes = png.toByteArray();
        }
        String type = java.net.URLConnection.guessContentTypeFromStream(new java.io.ByteArrayInputStream(bytes));
        ex.getResponseHeaders().set("Content-Type", type == null ? "image/png" : type);
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            into.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    /** The names of a multipart body's parts, with the file name where a part has one. */
    private static JSONArray multipartNames(String text) {
        JSONArray names = new JSONArray();
        Matcher m = Pattern.compile("Content-Disposition: form-data; name=\"([^\"]*)\"(?:; filename=\"([^\"]*)\")?").matcher(text);
        while (m.find()) names.put(m.group(2) != null ? m.group(1) + ":" + m.group(2) : m.group(1));
        return names;
    }

    /** Puts the bytes of each part of a multipart body that carries a file name into files, by part name. */
    private static void multipartFiles(byte[] raw, Map<String, byte[]> files) {
        String body = new String(raw, StandardCharsets.ISO_8859_1); // a char for each byte
        String delimiter = "\r\n" + body.substring(0, Math.max(0, body.indexOf("\r\n")));
        for (String part : body.split(Pattern.quote(delimiter))) {
            Matcher m = Pattern.compile("name=\"([^\"]*)\"; filename=").matcher(part);
            int start = part.indexOf("\r\n\r\n");
            if (m.find() && start >= 0 && m.start() < start) files.put(m.group(1), part.substring(start + 4).getBytes(StandardCharsets.ISO_8859_1));
        }
    }

    public static void main(String[] args) throws Exception {
        BackendServer server = new BackendServer();
        System.out.println("Backend stand-in at " + server.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080));
    }
}
