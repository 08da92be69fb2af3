/*
 * Each handler holds the instance lock while it reads or changes the shared data tree and follow
 * list. On /db it covers the Firebase Realtime Database REST API only in part. Query parameters
 * such as auth, orderBy or shallow are ignored. Every method other than PUT just reads the node,
 * where Firebase would push a new child on POST, merge on PATCH and remove on DELETE.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Stands in for the app's outside servers on this machine: the wallpaper API (/api/...), the
 * realtime database (/db/<path>.json), the remote ad config (/config) and the media the data
 * names (/media/...: solid placeholder images it draws, placeholder bytes for videos). Every
 * answer is computed from stubs/server/data.json and the request; counters and follows change in
 * memory only. A test may set a database node or the ad config with PUT and a JSON body on the
 * same path, as the realtime database's REST API does; "null" removes it, and without an ad
 * config /config answers 404. Those changes are in memory too.
 */
public class StubServer {
    public static final int DEFAULT_PORT = 8765;
    public static final int PAGE_SIZE = 10;

    private static final String RUNNING = "stubserver.running";

    private final Gson gson = new Gson();
    private final JsonObject data;
    private final List<JsonObject> follows = new ArrayList<>();

    StubServer(JsonObject data) {
        this.data = data;
        for (JsonElement follow : data.getAsJsonArray("follows")) {
            follows.add(follow.getAsJsonObject());
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        start(port);
        System.out.println("Stub server on http://localhost:" + port + "/");
    }

    /**
     * Starts the server on localhost with a fresh copy of the data; does nothing if running. Its
     * stopper is kept in the system properties: each Robolectric sandbox loads its own copy of
     * this class, and all of them start and stop the one server.
     */
    public static void start(int port) throws IOException {
        synchronized (System.getProperties()) {
            if (System.getProperties().get(RUNNING) != null) {
                return;
            }
            StubServer stub = new StubServer(loadData());
            HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
            server.createContext("/", stub::handle);
            ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
                Thread thread = new Thread(runnable, "stub-server");
                thread.setDaemon(true);
                return thread;
            });
            server.setExecutor(executor);
            server.start();
            System.getProperties().put(RUNNING, (Runnable) () -> {
                server.stop(0);
                executor.shutdownNow();
            });
        }
    }

    public static void stop() {
        Runnable stopper = (Runnable) System.getProperties().remove(RUNNING);
        if (stopper != null) {
            stopper.run();
        }
    }

    /** The data file: the stubserver.data property, else stubs/server/data.json from here. */
    static JsonObject loadData() throws IOException {
        Path path = Paths.get(System.getProperty("stubserver.data", "stubs/server/data.json"));
        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            return new JsonParser().parse(reader).getAsJsonObject();
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/api/")) {
                Map<String, String> params = params(exchange);
                Answer answer;
                synchronized (this) {
                    answer = api(exchange.getRequestMethod(), path.substring(5).split("/"), params);
                }
                send(exchange, answer.status, "application/json; charset=utf-8",
                        gson.toJson(answer.body).getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/db/") && path.endsWith(".json")) {
                JsonElement node;
                synchronized (this) {
                    if (exchange.getRequestMethod().equals("PUT")) {
                        dbPut(path.substring(4, path.length() - 5), body(exchange));
                    }
                    node = dbNode(path.substring(4, path.length() - 5));
                }
                send(exchange, 200, "application/json; charset=utf-8",
                        gson.toJson(node).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/config")) {
                JsonElement config;
                synchronized (this) {
                    if (exchange.getRequestMethod().equals("PUT")) {
                        data.add("adConfig", body(exchange));
                    }
                    config = data.get("adConfig");
                }
                if (config.isJsonNull()) {
                    sendError(exchange, 404, "No ad config");
                } else {
                    send(exchange, 200, "application/json; charset=utf-8",
                            gson.toJson(config).getBytes(StandardCharsets.UTF_8));
                }
            } else if (path.startsWith("/media/")) {
                media(exchange, path.substring(7));
            } else {
                sendError(exchange, 404, "No such path: " + path);
            }
        } catch (RuntimeException e) {
            // Failures here, a bad /db PUT included, answer 400 as plain text, where the Firebase
            // REST API answers JSON with an error field.
            sendError(exchange, 400, String.valueOf(e.getMessage()));
        } finally {
            exchange.close();
        }
    }

    // ---- API ----

    private static class Answer {
        final int status;
        final Object body;

        Answer(int status, Object body) {
            this.status = status;
            this.body = body;
        }
    }

    private static Answer ok(Object body) {
        return new Answer(200, body);
    }

    private Answer api(String method, String[] segments, Map<String, String> params) {
        int page = intParam(params, "page", 0);
        boolean get = method.equals("GET");
        boolean post = method.equals("POST");
        String route = String.join("/", segments);
        if (get && segments.length == 2 && segments[0].equals("version")) {
            return ok(version(Integer.parseInt(segments[1])));
        } else if (get && route.equals("categories")) {
            return ok(categories());
        } else if (get && route.equals("home")) {
            return ok(home());
        } else if (get && route.equals("wallpapers")) {
            String order = params.getOrDefault("order", "created");
            if (!order.equals("created") && !order.equals("views")) {
                return error(400, "Unknown order: " + order);
            }
            return ok(page(sorted(reviewed(), order), page, PAGE_SIZE));
        } else if (get && route.equals("wallpapers/random")) {
            List<JsonObject> list = reviewed();
            Collections.shuffle(list);
            return ok(page(list, page, Math.max(1, Math.min(100, intParam(params, "size", PAGE_SIZE)))));
        } else if (get && route.equals("wallpapers/search")) {
            return ok(page(sorted(search(params.getOrDefault("query", "")), "created"), page, PAGE_SIZE));
        } else if (get && route.equals("wallpapers/following")) {
            return ok(page(sorted(followingWallpapers(intParam(params, "user", -1)), "created"), page, PAGE_SIZE));
        } else if (get && route.equals("wallpapers/category")) {
            return ok(page(sorted(withField(reviewed(), "category", intParam(params, "id", -1)), "created"), page, PAGE_SIZE));
        } else if (get && route.equals("packs")) {
            return ok(packs());
        } else if (get && route.equals("wallpapers/pack")) {
            return ok(page(sorted(withField(reviewed(), "pack", intParam(params, "id", -1)), "created"), page, PAGE_SIZE));
        } else if (get && route.equals("tags")) {
            return ok(data.get("tags"));
        } else if (get && route.equals("promos")) {
            return ok(data.get("promos"));
        } else if (get && route.equals("users/followed")) {
            return ok(followedUsers(intParam(params, "user", -1)));
        } else if (get && route.equals("users/search")) {
            return ok(searchUsers(params.getOrDefault("query", "")));
        } else if (get && route.equals("wallpapers/user")) {
            return ok(page(sorted(withField(reviewed(), "userid", intParam(params, "id", -1)), "created"), page, PAGE_SIZE));
        } else if (get && route.equals("wallpapers/own")) {
            return ok(page(sorted(withField(all(), "userid", intParam(params, "id", -1)), "created"), page, PAGE_SIZE));
        } else if (get && segments.length == 2 && segments[0].equals("users")) {
            return user(Integer.parseInt(segments[1]), intParam(params, "viewer", -1));
        } else if (post && segments.length == 3 && segments[0].equals("users") && segments[2].equals("follow")) {
            return ok(follow(Integer.parseInt(segments[1]), intParam(params, "follower", -1), params.get("key")));
        } else if (post && route.equals("login")) {
            return ok(login(params.get("username"), params.get("password")));
        } else if (post && segments.length == 3 && segments[0].equals("wallpapers")
                && (segments[2].equals("views") || segments[2].equals("downloads")
                        || segments[2].equals("sets") || segments[2].equals("shares"))) {
            return count(segments[1], segments[2]);
        }
        return error(404, "No such endpoint: " + method + " " + route);
    }

    private Answer error(int status, String message) {
        return new Answer(status, response(status, message));
    }

    /** An ApiResponse: code, message and values from name/value pairs. */
    private JsonObject response(int code, String message, String... pairs) {
        JsonObject response = new JsonObject();
        response.addProperty("code", code);
        response.addProperty("message", message);
        JsonArray values = new JsonArray();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            JsonObject value = new JsonObject();
            value.addProperty("name", pairs[i]);
            value.addProperty("value", pairs[i + 1]);
            values.add(value);
        }
        response.add("values", values);
        return response;
    }

    private JsonObject version(int code) {
        JsonObject versions = data.getAsJsonObject("versions");
        List<String> supported = new ArrayList<>();
        boolean found = false;
        for (JsonElement version : versions.getAsJsonArray("supported")) {
            supported.add(version.getAsString());
            found |= version.getAsInt() == code;
        }
        String list = String.join(",", supported);
        if (found) {
            return response(200, "Supported", "versions", list);
        }
        return response(202, versions.get("updates").getAsString(),
                "message", versions.get("message").getAsString(), "versions", list);
    }

    private JsonArray categories() {
        return data.getAsJsonArray("categories").deepCopy();
    }

    private JsonObject home() {
        JsonObject home = new JsonObject();
        home.add("categories", categories());
        JsonArray slides = new JsonArray();
        for (JsonElement element : data.getAsJsonArray("slides")) {
            JsonObject slide = element.getAsJsonObject().deepCopy();
            slide.add("category", byId("categories", slide.get("category").getAsInt()));
            slides.add(slide);
        }
        home.add("slides", slides);
        home.add("wallpapers", page(sorted(reviewed(), "created"), 0, PAGE_SIZE));
        home.add("packs", packs());
        return home;
    }

    /** Each pack with the thumbnails of its newest wallpapers (at most 3) as images. */
    private JsonArray packs() {
        JsonArray packs = new JsonArray();
        for (JsonElement element : data.getAsJsonArray("packs")) {
            JsonObject pack = element.getAsJsonObject().deepCopy();
            JsonArray images = new JsonArray();
            for (JsonObject wallpaper : sorted(withField(reviewed(), "pack", pack.get("id").getAsInt()), "created")) {
                if (images.size() < 3) {
                    images.add(wallpaper.get("thumbnail").getAsString());
                }
            }
            pack.add("images", images);
            packs.add(pack);
        }
        return packs;
    }

    private JsonObject byId(String list, int id) {
        for (JsonElement element : data.getAsJsonArray(list)) {
            if (element.getAsJsonObject().get("id").getAsInt() == id) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    /** Every wallpaper as the API shows it: with its uploader and its counters. */
    private List<JsonObject> all() {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement element : data.getAsJsonArray("wallpapers")) {
            JsonObject wallpaper = element.getAsJsonObject().deepCopy();
            JsonObject user = byId("users", wallpaper.get("userid").getAsInt());
            wallpaper.addProperty("username", user.get("name").getAsString());
            wallpaper.addProperty("userimage", user.get("image").getAsString());
            wallpaper.addProperty("trusted", user.get("trusted").getAsBoolean());
            JsonObject counters = data.getAsJsonObject("counters").getAsJsonObject(wallpaper.get("id").getAsString());
            for (String counter : new String[] {"views", "downloads", "sets", "shares"}) {
                wallpaper.addProperty(counter, counters.get(counter).getAsInt());
            }
            list.add(wallpaper);
        }
        return list;
    }

    /** The wallpapers that passed review: the public ones. */
    private List<JsonObject> reviewed() {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject wallpaper : all()) {
            if (wallpaper.get("review").getAsBoolean()) {
                list.add(wallpaper);
            }
        }
        return list;
    }

    private static List<JsonObject> withField(List<JsonObject> wallpapers, String field, int value) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject wallpaper : wallpapers) {
            if (wallpaper.get(field).getAsInt() == value) {
                list.add(wallpaper);
            }
        }
        return list;
    }

    /** Newest first ("created") or most viewed first ("views"); ties newest id first. */
    private static List<JsonObject> sorted(List<JsonObject> wallpapers, String order) {
        Comparator<JsonObject> comparator = order.equals("views")
                ? Comparator.comparingInt(w -> w.get("views").getAsInt())
                : Comparator.comparing(w -> w.get("created").getAsString());
        comparator = comparator.thenComparingInt(w -> w.get("id").getAsInt());
        List<JsonObject> list = new ArrayList<>(wallpapers);
        list.sort(comparator.reversed());
        return list;
    }

    private static JsonArray page(List<JsonObject> list, int page, int size) {
        JsonArray array = new JsonArray();
        for (int i = Math.max(0, page) * size; i < list.size() && i < (Math.max(0, page) + 1) * size; i++) {
            array.add(list.get(i));
        }
        return array;
    }

    /** Title containing the query, or a tag equal to it (case ignored). */
    private List<JsonObject> search(String query) {
        String q = query.trim().toLowerCase();
        List<JsonObject> list = new ArrayList<>();
        if (q.isEmpty()) {
            return list;
        }
        for (JsonObject wallpaper : reviewed()) {
            boolean match = wallpaper.get("title").getAsString().toLowerCase().contains(q);
            for (String tag : wallpaper.get("tags").getAsString().toLowerCase().split(",")) {
                match |= tag.trim().equals(q);
            }
            if (match) {
                list.add(wallpaper);
            }
        }
        return list;
    }

    private boolean follows(int follower, int user) {
        for (JsonObject follow : follows) {
            if (follow.get("follower").getAsInt() == follower && follow.get("user").getAsInt() == user) {
                return true;
            }
        }
        return false;
    }

    private List<JsonObject> followingWallpapers(int follower) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject wallpaper : reviewed()) {
            if (follows(follower, wallpaper.get("userid").getAsInt())) {
                list.add(wallpaper);
            }
        }
        return list;
    }

    /** A user as the app lists them: no password, no token. */
    private static JsonObject publicUser(JsonObject user) {
        JsonObject shown = new JsonObject();
        for (String field : new String[] {"id", "name", "label", "image", "thumbnail", "trusted"}) {
            shown.add(field, user.get(field));
        }
        return shown;
    }

    private JsonArray followedUsers(int follower) {
        JsonArray users = new JsonArray();
        for (JsonElement element : data.getAsJsonArray("users")) {
            if (follows(follower, element.getAsJsonObject().get("id").getAsInt())) {
                users.add(publicUser(element.getAsJsonObject()));
            }
        }
        return users;
    }

    private JsonArray searchUsers(String query) {
        String q = query.trim().toLowerCase();
        JsonArray users = new JsonArray();
        for (JsonElement element : data.getAsJsonArray("users")) {
            JsonObject user = element.getAsJsonObject();
            if (!q.isEmpty() && (user.get("name").getAsString().toLowerCase().contains(q)
                    || user.get("label").getAsString().toLowerCase().contains(q))) {
                users.add(publicUser(user));
            }
        }
        return users;
    }

    /** A user seen by viewer: whether viewer follows them, and their counts. */
    private Answer user(int id, int viewer) {
        if (byId("users", id) == null) {
            return error(404, "No such user: " + id);
        }
        int followers = 0;
        int following = 0;
        for (JsonObject follow : follows) {
            followers += follow.get("user").getAsInt() == id ? 1 : 0;
            following += follow.get("follower").getAsInt() == id ? 1 : 0;
        }
        int wallpapers = withField(reviewed(), "userid", id).size();
        return ok(response(200, "User", "follow", String.valueOf(follows(viewer, id)),
                "followers", String.valueOf(followers), "following", String.valueOf(following),
                "wallpapers", String.valueOf(wallpapers)));
    }

    /** Toggles follower following user: 200 now followed, 202 no longer; refused without the key. */
    private JsonObject follow(int user, int follower, String key) {
        JsonObject account = byId("users", follower);
        if (account == null || key == null || !account.get("token").getAsString().equals(key)) {
            return response(401, "Not logged in");
        }
        if (byId("users", user) == null || user == follower) {
            return response(400, "Cannot follow this user");
        }
        for (JsonObject follow : follows) {
            if (follow.get("follower").getAsInt() == follower && follow.get("user").getAsInt() == user) {
                follows.remove(follow);
                return response(202, "Unfollowed");
            }
        }
        JsonObject follow = new JsonObject();
        follow.addProperty("user", user);
        follow.addProperty("follower", follower);
        follows.add(follow);
        return response(200, "Followed");
    }

    private JsonObject login(String username, String password) {
        for (JsonElement element : data.getAsJsonArray("users")) {
            JsonObject user = element.getAsJsonObject();
            if (user.get("name").getAsString().equals(username) && user.get("password").getAsString().equals(password)) {
                return response(200, "Logged in", "id", user.get("id").getAsString(),
                        "token", user.get("token").getAsString(), "name", user.get("name").getAsString(),
                        "image", user.get("image").getAsString());
            }
        }
        return response(401, "Wrong username or password");
    }

    /** Adds one to a wallpaper's counter and answers the new total. */
    private Answer count(String id, String counter) {
        JsonObject counters = data.getAsJsonObject("counters").getAsJsonObject(id);
        if (counters == null) {
            return error(404, "No such wallpaper: " + id);
        }
        int total = counters.get(counter).getAsInt() + 1;
        counters.addProperty(counter, total);
        return ok(total);
    }

    // ---- realtime database ----

    /** The node at a path of the tree ("Notch/PunchHole Walls"), or null. */
    private JsonElement dbNode(String path) {
        JsonElement node = data.get("db");
        for (String key : path.split("/")) {
            if (key.isEmpty()) {
                continue;
            }
            if (node != null && node.isJsonObject()) {
                node = node.getAsJsonObject().get(key);
            } else if (node != null && node.isJsonArray() && key.matches("\\d+")
                    && Integer.parseInt(key) < node.getAsJsonArray().size()) {
                node = node.getAsJsonArray().get(Integer.parseInt(key));
            } else {
                node = null;
            }
        }
        return node == null ? JsonNull.INSTANCE : node;
    }

    /** Sets the node at a path of the tree whose parents exist; null removes it. */
    private void dbPut(String path, JsonElement value) {
        // A PUT on the root itself (/db/.json) splits into one empty key, so the value is stored
        // as a member with an empty name instead of replacing the whole tree as Firebase does.
        String[] keys = path.split("/");
        JsonObject parent = data.getAsJsonObject("db");
        for (int i = 0; i < keys.length - 1; i++) {
            // Each parent must already exist as an object. A missing one yields null and then a
            // NullPointerException, and an array yields a ClassCastException; both are answered
            // 400 by handle. Firebase's PUT creates missing parents instead.
            parent = parent.getAsJsonObject(keys[i]);
        }
        if (value.isJsonNull()) {
            parent.remove(keys[keys.length - 1]);
        } else {
            parent.add(keys[keys.length - 1], value);
        }
    }

    // ---- media ----

    /** A solid 64x96 image in a colour taken from its name, or placeholder bytes for a video. */
    private void media(HttpExchange exchange, String name) throws IOException {
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        if (extension.equals("png") || extension.equals("jpg") || extension.equals("jpeg")) {
            BufferedImage image = new BufferedImage(64, 96, BufferedImage.TYPE_INT_RGB);
            Color color = Color.getHSBColor((name.hashCode() & 0xffff) / 65536f, 0.6f, 0.85f);
            for (int y = 0; y < image.getHeight(); y++) {
                for (int x = 0; x < image.getWidth(); x++) {
                    image.setRGB(x, y, color.getRGB());
                }
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ImageIO.write(image, extension.equals("png") ? "png" : "jpg", bytes);
            send(exchange, 200, extension.equals("png") ? "image/png" : "image/jpeg", bytes.toByteArray());
        } else if (extension.equals("mp4")) {
            byte[] bytes = new byte[4096];
            byte[] label = ("placeholder video " + name).getBytes(StandardCharsets.UTF_8);
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = label[i % label.length];
            }
            send(exchange, 200, "video/mp4", bytes);
        } else {
            sendError(exchange, 404, "No such media: " + name);
        }
    }

    // ---- HTTP ----

    /** Query parameters, and form fields of a POST body. */
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        parse(exchange.getRequestURI().getRawQuery(), params);
        if (exchange.getRequestMethod().equals("POST")) {
            try (InputStream in = exchange.getRequestBody()) {
                parse(new String(in.readAllBytes(), StandardCharsets.UTF_8), params);
            }
        }
        return params;
    }

    private static void parse(String encoded, Map<String, String> params) {
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        for (String pair : encoded.split("&")) {
            int equals = pair.indexOf('=');
            String name = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    /** A request's JSON body ("null" for none). */
    private static JsonElement body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new JsonParser().parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private static int intParam(Map<String, String> params, String name, int fallback) {
        String value = params.get(name);
        return value == null || value.isEmpty() ? fallback : Integer.parseInt(value);
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void sendError(HttpExchange exchange, int status, String message) throws IOException {
        send(exchange, status, "text/plain; charset=utf-8", message.getBytes(StandardCharsets.UTF_8));
    }
}
