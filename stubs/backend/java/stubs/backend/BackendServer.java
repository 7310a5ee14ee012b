/*
 * Stand-in for the app's REST server (https://app.service.example /apiv1/ and /mobile-api/, and
 * the bump service's /galaxy-rock), which can't be had here. A small working HTTP server on
 * 127.0.0.1 (JDK com.sun.net.httpserver + Gson) that answers the endpoints CastlAPI and
 * CastlMobileAPI call, on in-memory state seeded from a data file (see Store): Basic-auth login
 * gives a token, the authentication-token header identifies the account, castl-profile picks the
 * acting (managed) profile, and what one call changes the next call sees. It also serves uploaded
 * and seeded media bytes under /media/{id}.
 *
 * Start it in-process with BackendServer.start(0, seedFile) and point the client at baseUrl(), or
 * run main [port] [seedFile] (defaults 8480, stubs/backend/data.json).
 */
package stubs.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs an HTTP server on the loopback address. defineRoutes registers its routes, and serve strips
 * an optional apiv1 or mobile-api prefix before routes are matched segment by segment. dispatch
 * answers 405 when the path matches a route but the method does not, and 404 when no route
 * matches. It runs each matched handler while holding the store's lock, except galaxy-rock, which
 * holds that lock only briefly so that Bump can wait for a second caller. Handlers throw
 * Store.ApiError to get a JSON error with that status. Any other exception gives a 500.
 */
public final class BackendServer {

    /** A handled request: path variables, query, headers, body and (for authed routes) who calls. */
    static final class Req {
        String method, contentType;
        final Map<String, String> vars = new HashMap<>(), query = new HashMap<>();
        Headers headers;
        byte[] body;
        Store.Account account;
        Store.Prof actor;

        /** A numeric path variable; "me" is the acting profile. */
        long id(String name) {
            String v = vars.get(name);
            if ("me".equals(v) && actor != null) return actor.id;
            try { return Long.parseLong(v); } catch (NumberFormatException e) { throw new Store.ApiError(404, "not_found"); }
        }

        long q(String name, long def) {
            String v = query.get(name);
            if (v == null || v.isEmpty() || v.equals("null")) return def;
            try { return Long.parseLong(v); } catch (NumberFormatException e) { throw new Store.ApiError(400, "bad_" + name); }
        }

        JsonObject json() {
            if (body == null || body.length == 0) return new JsonObject();
            try {
                JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
                if (!e.isJsonObject()) throw new Store.ApiError(400, "json_object_expected");
                return e.getAsJsonObject();
            } catch (JsonParseException | IllegalStateException e) { throw new Store.ApiError(400, "bad_json"); }
        }

        boolean multipart() { return contentType != null && contentType.toLowerCase(Locale.ROOT).startsWith("multipart/"); }
    }

    static final class Resp {
        final int status; final String type; final byte[] body;
        Resp(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
    }

    interface Handler { Resp handle(Req r) throws Exception; }

    private static final class Route {
        final String method, api; final String[] parts; final boolean auth; final Handler handler;
        Route(String method, String api, String path, boolean auth, Handler handler) {
            this.method = method; this.api = api; this.auth = auth; this.handler = handler;
            this.parts = split(path);
        }
    }

    private static final Gson GSON = new GsonBuilder().serializeNulls().create();
    private static final byte[] PIXEL_PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");

    private final HttpServer http;
    private final ExecutorService pool;
    private final Store store = new Store();
    private final List<Route> routes = new ArrayList<>();
    private final Bump bump = new Bump();
    private final Map<String, Headers> headersByPath = new java.util.concurrent.ConcurrentHashMap<>();

    private BackendServer(int port, JsonObject seed) throws IOException {
        store.load(seed);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "backend-stub"); t.setDaemon(true); return t; });
        http.setExecutor(pool);
        http.createContext("/", this::serve);
        defineRoutes();
    }

    public static BackendServer start(int port, File seedData) {
        try (InputStream in = new FileInputStream(seedData)) { return start(port, in); }
        catch (IOException e) { throw new UncheckedIOException(e); }
    }

    public static BackendServer start(int port, InputStream seedData) {
        try {
            JsonObject seed = JsonParser.parseReader(new InputStreamReader(seedData, StandardCharsets.UTF_8)).getAsJsonObject();
            BackendServer s = new BackendServer(port, seed);
            s.http.start();
            s.store.baseUrl = s.baseUrl();
            return s;
        } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    public int port() { return http.getAddress().getPort(); }
    public String baseUrl() { return "http://127.0.0.1:" + port(); }
    public void stop() { http.stop(0); pool.shutdownNow(); }

    /** Replaces the clock the server reads "today" and timestamps from (e.g. to pass midnight). */
    public void setClock(Clock clock) { synchronized (store) { store.clock = clock; } }

    /** The tracking events the profile has sent (POST mobile-api/trackings), oldest first. */
    public List<JsonObject> trackings(long profileId) {
        synchronized (store) {
            Store.Prof p = store.profiles.get(profileId);
            return p == null ? Collections.emptyList() : new ArrayList<>(p.trackings);
        }
    }

    /** Sets one of the counts that GET profiles/badge-counts answers for the profile (e.g. "tab_chats"). */
    public void setBadgeCount(long profileId, String key, int count) { synchronized (store) { store.profiles.get(profileId).badges.put(key, count); } }

    /** The headers of the last request to a path (e.g. "/apiv1/ping"), or null. */
    public Headers lastHeaders(String path) { return headersByPath.get(path); }

    /** The push devices the profile's account registered (POST profiles/me/devices). */
    public List<JsonObject> devices(long profileId) {
        synchronized (store) {
            for (Store.Account a : store.accounts.values()) if (a.profileId == profileId) return new ArrayList<>(a.devices);
            return Collections.emptyList();
        }
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8480;
        File seed = new File(args.length > 1 ? args[1] : "stubs/backend/data.json");
        BackendServer s = start(port, seed);
        System.out.println(s.baseUrl());
    }

    // =====================================================================================
    // Routes (paths as the client's Retrofit interfaces spell them; trailing slashes ignored)
    // =====================================================================================

    private void get(String api, String path, Handler h) { routes.add(new Route("GET", api, path, true, h)); }
    private void post(String api, String path, Handler h) { routes.add(new Route("POST", api, path, true, h)); }
    private void del(String api, String path, Handler h) { routes.add(new Route("DELETE", api, path, true, h)); }

    private static final String A = "apiv1", M = "mobile-api";

    private void defineRoutes() {
        Store s = store;
        // ---- session, version ----
        routes.add(new Route("GET", A, "authenticate", false, r -> {
            String[] cred = basic(r.headers.getFirst("Authorization"));
            return json(200, Store.o("token", s.authenticate(cred[0], cred[1])));
        }));
        routes.add(new Route("GET", A, "version", false, r -> json(200, s.version(r.query.get("platform"), r.query.get("version")))));
        get(A, "ping", r -> json(200, s.profileJson(s.profile(r.account.profileId), r.actor)));
        get(A, "logout", r -> json(200, Store.o("token", s.logout(r.headers.getFirst("authentication-token")))));
        post(A, "profiles/me/devices", r -> { s.addDevice(r.account, r.json()); return empty(); });
        get(A, "profiles/me/profiles", r -> json(200, s.managedProfiles(r.account)));
        routes.add(new Route("DELETE", M, "account", true, r -> { s.deleteAccount(r.account, r.json()); return empty(); }));

        // ---- profiles ----
        get(A, "profiles/badge-counts", r -> json(200, s.badgeCounts(r.actor)));
        get(A, "profiles/{id}", r -> json(200, s.profileJson(s.profile(r.id("id")), r.actor)));
        get(M, "profiles", r -> {
            JsonArray data = new JsonArray();
            Set<Long> seen = new LinkedHashSet<>();
            for (String part : Objects.toString(r.query.get("ids"), "").split(","))
                if (part.trim().matches("\\d+")) seen.add(Long.parseLong(part.trim()));
            for (long id : seen) if (s.profiles.containsKey(id)) data.add(s.minimalJson(s.profiles.get(id)));
            return json(200, Store.listEnvelope(data, null, null, data.size()));
        });
        get(M, "profiles/{id}/overview", r -> single(s.overviewJson(s.profile(r.id("id")), r.actor)));
        get(M, "profiles/{id}/overview/lvl", r -> single(s.levelJson(s.profile(r.id("id")))));
        post(M, "profiles/{id}/report", r -> { s.reportProfile(r.actor, r.id("id"), r.json()); return empty(); });
        get(M, "configs", r -> single(s.configs.deepCopy()));
        post(M, "profile/redeem-daily-win-cp", r -> single(s.redeemDailyWin(r.actor)));
        post(M, "trackings", r -> { s.track(r.actor, r.json()); return empty(); });
        get(M, "search/users", r -> json(200, s.searchUsers(r.actor, r.query.get("query"), r.q("page", 1))));
        get(A, "profile-settings/privacy", r -> json(200, r.actor.privacy.deepCopy()));
        post(A, "profile-settings/privacy", r -> { s.setPrivacy(r.actor, r.json()); return empty(); });

        // ---- posts, timeline, comments, stars ----
        get(M, "posts/timeline/{timeline}", r -> json(200, s.timeline(r.actor, r.vars.get("timeline"), r.q("page", 1))));
        get(M, "posts/{id}", r -> single(s.postJson(s.visiblePost(r.actor, r.id("id")), r.actor, true)));
        get(M, "challenges/bets/{id}", r -> single(s.betJson(r.id("id"))));
        post(A, "comments/post/{id}", r -> { s.addComment(r.actor, r.id("id"), r.json()); return empty(); });
        get(A, "comments/post/{id}", r -> json(200, s.listComments(r.actor, r.id("id"))));
        routes.add(new Route("PATCH", A, "stars/add", true, r -> json(200, s.addStars(r.actor, r.json()))));
        get(A, "stars/symbols", r -> json(200, s.starSymbols.deepCopy()));
        post(A, "posts/{id}/star-double", r -> { s.recommend(r.actor, r.id("id")); return empty(); });
        del(A, "profiles/{p}/posts/{id}", r -> { s.deletePost(r.account, r.id("p"), r.id("id")); return empty(); });
        post(A, "profiles/{p}/posts/{id}/report", r -> { s.reportPost(r.actor, r.id("p"), r.id("id")); return empty(); });

        // ---- friends, fans ----
        post(A, "profiles/me/friendrequests", r -> { s.requestFriendship(r.actor, r.json()); return empty(); });
        del(A, "profiles/me/friendrequests/{id}", r -> { s.deleteFriendRequest(r.actor, r.id("id")); return empty(); });
        del(A, "profiles/me/friends/{id}", r -> { s.deleteFriendship(r.actor, r.id("id")); return empty(); });
        get(A, "profiles/{id}/fans", r -> { s.addFan(r.actor, r.id("id")); return ok(); });
        del(A, "profiles/{id}/fans", r -> { s.removeFan(r.actor, r.id("id")); return ok(); });
        get(A, "profiles/{id}/favs/friends", r -> json(200, s.friendsPage(r.actor, r.id("id"))));

        // ---- pictures and media ----
        post(A, "profiles/{id}/settings/set_profilepic", r -> picture(r, false));
        post(A, "profiles/{id}/settings/set_mainpic", r -> picture(r, true));
        post(A, "general/media", r -> json(200, s.pollMedia(r.actor, r.json())));
        get(A, "profiles/{p}/albums/{a}/medias", r -> json(200, s.albumMedias(r.actor, r.id("p"), r.id("a"), r.q("cursor", 0))));
        get(A, "profiles/{p}/albums/{a}/medias/{m}", r -> json(200, s.mediaItemJson(s.albumMedia(r.id("p"), r.id("a"), r.id("m")), r.actor)));
        del(A, "profiles/{p}/albums/{a}/medias/{m}", r -> {
            if (!r.account.roles.containsKey(r.id("p"))) throw new Store.ApiError(403, "profile_not_managed");
            s.albumMedia(r.id("p"), r.id("a"), r.id("m")).deleted = true;
            return ok();
        });
        post(A, "profiles/{p}/albums/{a}/medias", r -> {
            if (!r.account.roles.containsKey(r.id("p"))) throw new Store.ApiError(403, "profile_not_managed");
            Map<String, Part> parts = multipart(r);
            Part f = parts.get("file"), checksum = parts.get("checksum");
            if (f == null) throw new Store.ApiError(400, "file_missing");
            Store.Media m = s.storeUpload(s.profile(r.id("p")), f.data, f.contentType, "album", r.id("a"));
            // the checksum the client sent along (of its source file, before re-encoding), as received
            JsonObject item = s.mediaItemJson(m, r.actor);
            item.addProperty("checksum", checksum == null ? null : new String(checksum.data, StandardCharsets.UTF_8));
            return json(200, item);
        });
        routes.add(new Route("GET", "", "media/{id}", false, r -> {
            Store.Media m = s.media.get(r.id("id"));
            if (m == null || m.deleted) throw new Store.ApiError(404, "media_not_found");
            return new Resp(200, m.contentType, m.bytes != null ? m.bytes : "image".equals(m.type) ? PIXEL_PNG : new byte[0]);
        }));

        // ---- clan (galaxy) ----
        get(A, "galaxy", r -> json(200, s.galaxy(r.actor)));
        post(M, "galaxy/members", r -> { s.addGalaxyMember(r.account, r.json()); return empty(); });

        // ---- shooting stars ----
        get(A, "stargate/meteor", r -> json(200, s.stargateMeteor(r.actor)));
        post(A, "stargate/meteor", r -> json(200, s.catchAdStar(r.actor, r.json())));
        get(A, "meteors", r -> {
            JsonObject m = s.fetchMeteor(r.actor);
            return m == null ? new Resp(204, null, new byte[0]) : json(200, m);
        });
        post(A, "meteors", r -> json(200, s.createMeteor(r.actor, r.json())));
        post(A, "meteors/{id}", r -> json(200, s.catchMeteor(r.actor, r.id("id"))));

        // ---- products ----
        get(A, "purchases/products", r -> json(200, Store.byPlatform(s.products, r.query.get("platform"))));
        get(A, "galaxy/carmashipplus/plans", r -> json(200, Store.byPlatform(s.plans, r.query.get("platform"))));

        // ---- bump service (served by the same stand-in at the root) ----
        routes.add(new Route("POST", "", "galaxy-rock", true, r -> json(200, bump.rock(r))));
    }

    private Resp picture(Req r, boolean main) throws IOException {
        long id = r.id("id");
        long mediaId;
        if (r.multipart()) {
            if (!r.account.roles.containsKey(id)) throw new Store.ApiError(403, "profile_not_managed");
            Part f = multipart(r).get("file");
            if (f == null) throw new Store.ApiError(400, "file_missing");
            mediaId = store.storeUpload(store.profile(id), f.data, f.contentType, main ? "mainpics" : "profilepics", null).id;
        } else {
            mediaId = Store.lng(r.json(), "media_id", 0);
        }
        store.setPicture(r.account, id, mediaId, main);
        return ok();
    }

    // =====================================================================================
    // Dispatch
    // =====================================================================================

    private void serve(HttpExchange ex) throws IOException {
        Resp resp;
        String api = "";
        try {
            Req r = new Req();
            r.method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            r.headers = ex.getRequestHeaders();
            headersByPath.put(ex.getRequestURI().getPath(), r.headers);
            r.contentType = r.headers.getFirst("Content-Type");
            try (InputStream in = ex.getRequestBody()) { r.body = in.readAllBytes(); }
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) for (String kv : raw.split("&")) {
                int eq = kv.indexOf('=');
                String k = URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), StandardCharsets.UTF_8);
                r.query.put(k, eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
            }
            String[] segs = split(ex.getRequestURI().getPath());
            if (segs.length > 0 && (segs[0].equals(A) || segs[0].equals(M))) {
                api = segs[0];
                segs = Arrays.copyOfRange(segs, 1, segs.length);
            }
            resp = dispatch(r, api, segs);
        } catch (Store.ApiError e) {
            resp = error(e.status, e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            resp = error(500, "internal_error: " + e);
        }
        ex.getResponseHeaders().set("Content-Type", resp.type == null ? "application/json; charset=utf-8" : resp.type);
        boolean noBody = resp.body.length == 0;
        ex.sendResponseHeaders(resp.status, noBody ? -1 : resp.body.length);
        if (!noBody) try (OutputStream out = ex.getResponseBody()) { out.write(resp.body); }
        ex.close();
    }

    private Resp dispatch(Req r, String api, String[] segs) throws Exception {
        boolean pathKnown = false;
        for (Route route : routes) {
            if (!route.api.equals(api) || !match(route.parts, segs, r.vars)) continue;
            pathKnown = true;
            if (!route.method.equals(r.method)) continue;
            if (route.api.isEmpty() && route.parts[0].equals("galaxy-rock")) return authed(r, route);   // waits unlocked
            synchronized (store) { return authed(r, route); }
        }
        throw new Store.ApiError(pathKnown ? 405 : 404, pathKnown ? "method_not_allowed" : "no_such_endpoint");
    }

    private Resp authed(Req r, Route route) throws Exception {
        if (route.auth) {
            synchronized (store) {
                r.account = store.accountFor(r.headers.getFirst("authentication-token"));
                if (r.account == null) throw new Store.ApiError(401, "unauthorized");
                r.actor = store.actor(r.account, r.headers.getFirst("castl-profile"));
            }
        }
        return route.handler.handle(r);
    }

    private static boolean match(String[] pattern, String[] segs, Map<String, String> vars) {
        if (pattern.length != segs.length) return false;
        Map<String, String> found = new HashMap<>();
        for (int i = 0; i < pattern.length; i++) {
            if (pattern[i].startsWith("{")) found.put(pattern[i].substring(1, pattern[i].length() - 1), segs[i]);
            else if (!pattern[i].equals(segs[i])) return false;
        }
        vars.clear();
        vars.putAll(found);
        return true;
    }

    private static String[] split(String path) {
        return Arrays.stream(path.split("/")).filter(p -> !p.isEmpty()).toArray(String[]::new);
    }

    // =====================================================================================
    // Responses
    // =====================================================================================

    static Resp json(int status, JsonElement e) { return new Resp(status, null, GSON.toJson(e).getBytes(StandardCharsets.UTF_8)); }
    static Resp empty() { return new Resp(200, null, new byte[0]); }
    static Resp ok() { JsonArray a = new JsonArray(); a.add("ok"); return json(200, a); }

    /** mobile-api SingleResponse envelope. */
    static Resp single(JsonElement data) { return json(200, Store.o("data", data, "status", 200)); }

    static Resp error(int status, String code) { return json(status, Store.o("status", status, "error", code, "data", null)); }

    private static String[] basic(String header) {
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) throw new Store.ApiError(401, "basic_auth_required");
        String decoded;
        try { decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8); }
        catch (IllegalArgumentException e) { throw new Store.ApiError(401, "bad_basic_auth"); }
        int colon = decoded.indexOf(':');
        if (colon < 0) throw new Store.ApiError(401, "bad_basic_auth");
        return new String[]{decoded.substring(0, colon), decoded.substring(colon + 1)};
    }

    // =====================================================================================
    // multipart/form-data
    // =====================================================================================

    static final class Part { String name, filename, contentType; byte[] data; }

    static Map<String, Part> multipart(Req r) {
        if (!r.multipart()) throw new Store.ApiError(400, "multipart_expected");
        String boundary = null;
        for (String p : r.contentType.split(";")) {
            p = p.trim();
            if (p.toLowerCase(Locale.ROOT).startsWith("boundary=")) boundary = p.substring(9).replace("\"", "");
        }
        if (boundary == null) throw new Store.ApiError(400, "multipart_boundary_missing");
        byte[] body = r.body, delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, Part> parts = new LinkedHashMap<>();
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd < 0) break;
            int end = indexOf(body, next, headEnd + 4);
            if (end < 0) throw new Store.ApiError(400, "multipart_truncated");
            Part part = new Part();
            for (String line : new String(body, start, headEnd - start, StandardCharsets.UTF_8).split("\r\n")) {
                String l = line.toLowerCase(Locale.ROOT);
                if (l.startsWith("content-type:")) part.contentType = line.substring(13).trim();
                if (l.startsWith("content-disposition:")) {
                    part.name = headerParam(line, "name");
                    part.filename = headerParam(line, "filename");
                }
            }
            part.data = Arrays.copyOfRange(body, headEnd + 4, end);
            if (part.name != null) parts.put(part.name, part);
            pos = end + 2;
        }
        return parts;
    }

    private static String headerParam(String line, String key) {
        for (String p : line.split(";")) {
            p = p.trim();
            if (p.startsWith(key + "=")) return p.substring(key.length() + 1).replace("\"", "");
        }
        return null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    // =====================================================================================
    // Bump ("galaxy-rock"): two phones bumped within a few seconds and ~200 m are matched
    // =====================================================================================

    private final class Bump {
        private final class Entry { long profileId, ts; double lat, lng; String uuid; }
        private final List<Entry> recent = new ArrayList<>();

        JsonObject rock(Req r) throws InterruptedException {
            JsonObject body = r.json();
            JsonObject coord = Store.obj(body, "coordinate");
            if (!coord.has("lat") || !coord.has("lng")) throw new Store.ApiError(400, "coordinate_missing");
            if (!"add".equals(Store.str(body, "action", null))) throw new Store.ApiError(400, "unknown_action");
            long profileId = Store.lng(body, "profileId", 0);
            long waitMs;
            Entry me = new Entry();
            synchronized (store) {
                if (!r.account.roles.containsKey(profileId)) throw new Store.ApiError(403, "profile_not_managed");
                waitMs = store.bumpWaitMs;
                me.ts = store.clock.millis();
            }
            me.profileId = profileId;
            me.lat = Store.dbl(coord, "lat", 0);
            me.lng = Store.dbl(coord, "lng", 0);
            long deadline = System.currentTimeMillis() + waitMs;
            synchronized (this) {
                recent.removeIf(e -> me.ts - e.ts > 60_000);
                recent.add(me);
                notifyAll();
                while (true) {
                    List<Entry> matches = new ArrayList<>();
                    for (Entry e : recent)
                        if (e != me && e.profileId != me.profileId && Math.abs(e.ts - me.ts) <= waitMs + 1000
                                && meters(e, me) <= store.bumpRadiusMeters) matches.add(e);
                    if (matches.size() > 1) return Store.o("success", false, "error", "ambiguous", "rocks", new JsonArray());
                    if (matches.size() == 1) {
                        Entry other = matches.get(0);
                        if (other.uuid == null) other.uuid = UUID.randomUUID().toString();
                        me.uuid = other.uuid;
                        notifyAll();
                        JsonArray rocks = new JsonArray();
                        for (Entry e : List.of(me, other)) rocks.add(Store.o("profileId", e.profileId, "timestamp", e.ts));
                        return Store.o("success", true, "uuid", me.uuid, "rocks", rocks);
                    }
                    long left = deadline - System.currentTimeMillis();
                    if (left <= 0) {
                        recent.remove(me);
                        return Store.o("success", false, "error", "nomatch", "rocks", new JsonArray());
                    }
                    wait(left);
                }
            }
        }

        private double meters(Entry a, Entry b) {
            double dLat = Math.toRadians(b.lat - a.lat), dLng = Math.toRadians(b.lng - a.lng);
            double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                    + Math.cos(Math.toRadians(a.lat)) * Math.cos(Math.toRadians(b.lat)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
            return 2 * 6_371_000 * Math.asin(Math.sqrt(h));
        }
    }
}
