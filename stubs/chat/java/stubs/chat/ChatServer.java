// Stand-in for the chat server (Rocket.Chat-style, with the castl login method), which can't be had
// here: the DDP-over-WebSocket subset and the REST v1 calls the app makes, on one port, with rooms,
// subscriptions and messages kept in memory. Users are "<profileId>-castl-profile", username = profile id.
package stubs.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * One port: a plain socket front answers REST itself and hands WebSocket upgrades (any path, e.g.
 * /websocket/) to a Java-WebSocket server on an internal port. The server pings every
 * "chatserver.pingMillis" ms (15000) and drops a connection that did not answer the last ping.
 */
public final class ChatServer {
    private final ServerSocket front;
    private final Ddp ddp;
    private final ExecutorService pool = Executors.newCachedThreadPool(ChatServer::daemon);
    private final ScheduledExecutorService heartbeat = Executors.newSingleThreadScheduledExecutor(ChatServer::daemon);

    /**
     * Users, login tokens, rooms, messages and subscriptions live only in these maps, so all of
     * them are lost when the stub stops, whereas the real chat server keeps them in its database.
     */
    private final Map<String, String> usernames = new HashMap<>();        // user id -> username
    private final Map<String, String> tokens = new HashMap<>();           // chat token -> user id
    private final Map<String, JsonObject> rooms = new LinkedHashMap<>();  // {_id, t, name, topic, u, members}
    private final Map<String, List<JsonObject>> messages = new HashMap<>(); // room id -> messages by ts
    private final Map<String, JsonObject> subscriptions = new LinkedHashMap<>(); // "user room" -> subscription
    private long lastTs;

    private ChatServer(int port) throws Exception {
        front = bind(port);
        ddp = new Ddp();
        ddp.setReuseAddr(true);
        ddp.start();
        ddp.started.await(10, TimeUnit.SECONDS);
        pool.execute(this::accept);
        final long ping = Long.getLong("chatserver.pingMillis", 15000);
        heartbeat.scheduleAtFixedRate(this::ping, ping, ping, TimeUnit.MILLISECONDS);
    }

    /** The port may still be held for a moment by the server stopped just before. */
    private static ServerSocket bind(int port) throws Exception {
        for (int i = 0; ; i++) {
            try {
                return new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
            } catch (BindException e) {
                if (i == 50) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    public static ChatServer start(int port) throws Exception {
        return new ChatServer(port);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + front.getLocalPort();
    }

    public void stop() {
        try {
            front.close();
            ddp.stop(1000);
        } catch (Exception ignored) {
        }
        heartbeat.shutdownNow();
        pool.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        final ChatServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 3000);
        System.out.println("chat stub on " + server.baseUrl() + " (run the app with -Dcastl.chat.url=" + server.baseUrl() + ")");
        Thread.currentThread().join();
    }

    private static Thread daemon(Runnable runnable) {
        final Thread thread = new Thread(runnable, "chat-stub");
        thread.setDaemon(true);
        return thread;
    }

    // ---------------------------------------------------------------- HTTP front

    private void accept() {
        while (!front.isClosed()) {
            try {
                final Socket socket = front.accept();
                pool.execute(() -> serve(socket));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            final InputStream in = new BufferedInputStream(s.getInputStream());
            final ByteArrayOutputStream headBytes = new ByteArrayOutputStream();
            int b;
            while (!headBytes.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n") && (b = in.read()) >= 0) {
                headBytes.write(b);
            }
            final String head = headBytes.toString(StandardCharsets.ISO_8859_1);
            final Map<String, String> headers = new HashMap<>();
            final String[] lines = head.split("\r\n");
            for (int i = 1; i < lines.length; i++) {
                final int colon = lines[i].indexOf(':');
                if (colon > 0) {
                    headers.put(lines[i].substring(0, colon).trim().toLowerCase(Locale.ROOT), lines[i].substring(colon + 1).trim());
                }
            }
            if ("websocket".equalsIgnoreCase(headers.get("upgrade"))) {
                try (Socket back = new Socket(InetAddress.getLoopbackAddress(), ddp.getPort())) {
                    back.getOutputStream().write(headBytes.toByteArray());
                    pool.execute(() -> pump(in, back));
                    pump(back.getInputStream(), s);
                }
                return;
            }
            final String[] request = lines[0].split(" ");
            final byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
            final URI uri = new URI(request[1]);
            final Map<String, String> query = new HashMap<>();
            if (uri.getRawQuery() != null) {
                for (String pair : uri.getRawQuery().split("&")) {
                    final String[] kv = pair.split("=", 2);
                    query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
                }
            }
            int status;
            JsonObject answer;
            try {
                answer = rest(request[0], uri.getPath(), query, headers, new String(body, StandardCharsets.UTF_8));
                status = answer.has("status") && "error".equals(answer.get("status").getAsString()) ? 401 : answer.get("success").getAsBoolean() ? 200 : 400;
            } catch (RuntimeException | ParseException e) {
                answer = obj("success", false, "error", String.valueOf(e));
                status = 400;
            }
            final byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
            final OutputStream os = s.getOutputStream();
            os.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Error") + "\r\nContent-Type: application/json\r\nContent-Length: "
                    + out.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            os.write(out);
            os.flush();
        } catch (Exception ignored) {
        }
    }

    private static void pump(InputStream from, Socket to) {
        try {
            from.transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException ignored) {
        }
    }

    // ---------------------------------------------------------------- REST v1

    private synchronized JsonObject rest(String method, String path, Map<String, String> q, Map<String, String> headers, String body) throws ParseException {
        final String user = headers.get("x-user-id");
        if (user == null || !user.equals(tokens.get(headers.get("x-auth-token")))) {
            return obj("status", "error", "message", "You must be logged in to do this.");
        }
        final JsonObject b = "POST".equals(method) && !body.isEmpty() ? JsonParser.parseString(body).getAsJsonObject() : new JsonObject();
        // Only the few endpoints below are served here, whereas the real server has many more; any
        // other method and path pair falls through to the default branch and gets a 400 answer
        // with an "unknown endpoint" error.
        final String endpoint = method + " " + path.replaceFirst("^/api/v1/", "");
        switch (endpoint) {
            case "GET subscriptions.get": {
                final long since = q.containsKey("updatedSince") ? time(q.get("updatedSince")) : -1;
                final JsonArray update = new JsonArray();
                for (JsonObject sub : subscriptions.values()) {
                    if (sub.getAsJsonObject("u").get("_id").getAsString().equals(user) && sub.get("_updatedAt").getAsLong() > since) {
                        update.add(out(sub, false));
                    }
                }
                return obj("update", update, "remove", new JsonArray(), "success", true);
            }
            case "GET im.history":
            case "GET groups.history":
            case "GET channels.history": {
                final JsonObject room = room(q.get("roomId"), user, endpoint.startsWith("GET im") ? "d" : endpoint.startsWith("GET groups") ? "p" : "c");
                if (room == null) {
                    return roomNotFound();
                }
                final long latest = q.containsKey("latest") ? time(q.get("latest")) : Long.MAX_VALUE;
                final long oldest = q.containsKey("oldest") ? time(q.get("oldest")) : Long.MIN_VALUE;
                final int count = q.containsKey("count") ? Integer.parseInt(q.get("count")) : Integer.MAX_VALUE;
                final JsonArray result = new JsonArray();
                final List<JsonObject> list = messages.get(room.get("_id").getAsString());
                for (int i = list.size() - 1; i >= 0 && result.size() < count; i--) {
                    final long ts = list.get(i).get("ts").getAsLong();
                    if (ts < latest && ts > oldest) {
                        result.add(out(list.get(i), false));
                    }
                }
                return obj("messages", result, "success", true);
            }
            case "GET groups.info": {
                final JsonObject room = room(q.get("roomId"), user, "p");
                return room == null ? roomNotFound() : obj("group", roomOut(room), "success", true);
            }
            case "GET groups.members": {
                final JsonObject room = room(q.get("roomId"), user, "p");
                if (room == null) {
                    return roomNotFound();
                }
                final JsonArray members = new JsonArray();
                for (JsonElement id : room.getAsJsonArray("members")) {
                    // Every member is reported with the fixed status "online" and with the
                    // username as the display name, whereas the real server reports each user's
                    // actual presence and name.
                    members.add(obj("_id", id, "username", usernames.get(id.getAsString()), "name", usernames.get(id.getAsString()), "status", "online"));
                }
                return obj("members", members, "count", members.size(), "offset", 0, "total", members.size(), "success", true);
            }
            case "GET chat.getMessage": {
                final JsonObject message = findMessage(q.get("msgId"));
                if (message == null || room(message.get("rid").getAsString(), user, null) == null) {
                    return obj("success", false, "error", "Message not found [error-not-allowed]", "errorType", "error-not-allowed");
                }
                // ChatConnection reads the id at the top level, so it is given there too
                return obj("_id", message.get("_id"), "message", out(message, false), "success", true);
            }
            case "POST chat.sendMessage":
                return sendMessage(user, b.has("message") ? b.getAsJsonObject("message") : b);
            case "POST im.create": {
                // Any username is accepted and becomes a user on first sight through user(), so a
                // direct room can be opened with anyone, whereas the real server refuses a
                // username that does not exist.
                final String other = user(b.get("username").getAsString());
                final String rid = user.compareTo(other) < 0 ? user + other : other + user;
                if (!rooms.containsKey(rid)) {
                    final JsonArray members = new JsonArray();
                    members.add(user);
                    if (!other.equals(user)) {
                        members.add(other);
                    }
                    createRoom(rid, "d", "", user, members);
                }
                final JsonObject room = roomOut(rooms.get(rid));
                room.addProperty("rid", rid);
                return obj("room", room, "success", true);
            }
            default:
                return obj("success", false, "error", "unknown endpoint " + endpoint);
        }
    }

    private JsonObject sendMessage(String user, JsonObject m) {
        final JsonObject room = room(m.get("rid").getAsString(), user, null);
        if (room == null) {
            return roomNotFound();
        }
        final String id = m.has("_id") ? m.get("_id").getAsString() : UUID.randomUUID().toString();
        if (findMessage(id) != null) {
            return obj("success", false, "error", "E11000 duplicate key error collection: rocketchat_message index: _id_ dup key: { _id: \"" + id + "\" }");
        }
        final long now = now();
        final JsonObject message = obj("_id", id, "rid", room.get("_id"), "msg", m.has("msg") ? m.get("msg").getAsString() : "", "ts", now,
                "u", obj("_id", user, "username", usernames.get(user)), "unread", true, "_updatedAt", now);
        if (m.has("alias")) {
            message.add("alias", m.get("alias"));
        }
        if (m.has("attachments")) {
            message.add("attachments", m.get("attachments"));
        }
        messages.get(room.get("_id").getAsString()).add(message);
        for (JsonElement member : room.getAsJsonArray("members")) {
            final JsonObject sub = subscriptions.get(member.getAsString() + " " + room.get("_id").getAsString());
            sub.addProperty("open", true);
            if (!member.getAsString().equals(user)) {
                sub.addProperty("unread", sub.get("unread").getAsInt() + 1);
                sub.addProperty("alert", true);
            }
            subscriptionChanged(sub, "updated");
        }
        broadcast("stream-room-messages", room.get("_id").getAsString(), array(out(message, true)), null);
        return obj("message", out(message, false), "success", true);
    }

    private JsonObject createRoom(String rid, String t, String name, String owner, JsonArray members) {
        final JsonArray names = new JsonArray();
        for (JsonElement member : members) {
            names.add(usernames.get(member.getAsString()));
        }
        final JsonObject room = obj("_id", rid, "t", t, "name", name, "topic", "", "u", obj("_id", owner, "username", usernames.get(owner)),
                "members", members, "usernames", names, "ts", now());
        rooms.put(rid, room);
        messages.put(rid, new ArrayList<>());
        for (JsonElement member : members) {
            String subName = name;
            for (JsonElement other : members) {
                if ("d".equals(t) && (!other.equals(member) || members.size() == 1)) {
                    subName = usernames.get(other.getAsString());
                }
            }
            final JsonObject sub = obj("_id", UUID.randomUUID().toString(), "rid", rid, "u", obj("_id", member, "username", usernames.get(member.getAsString())),
                    "t", t, "name", subName, "open", member.getAsString().equals(owner), "alert", false, "unread", 0, "ts", now());
            subscriptions.put(member.getAsString() + " " + rid, sub);
            subscriptionChanged(sub, "inserted");
        }
        return room;
    }

    /**
     * The room, if it has this type (any when null) and the user may read it (member, or channel).
     */
    private JsonObject room(String rid, String user, String t) {
        final JsonObject room = rid == null ? null : rooms.get(rid);
        if (room == null || (t != null && !t.equals(room.get("t").getAsString()))) {
            return null;
        }
        return room.getAsJsonArray("members").contains(new JsonPrimitive(user)) || "c".equals(room.get("t").getAsString()) ? room : null;
    }

    private static JsonObject roomNotFound() {
        return obj("success", false, "error", "The required \"roomId\" param provided does not match any room [error-room-not-found]", "errorType", "error-room-not-found");
    }

    private static JsonObject roomOut(JsonObject room) {
        final JsonObject out = room.deepCopy();
        out.remove("members");
        out.addProperty("ts", iso(room.get("ts").getAsLong()));
        return out;
    }

    private JsonObject findMessage(String id) {
        for (List<JsonObject> list : messages.values()) {
            for (JsonObject message : list) {
                if (message.get("_id").getAsString().equals(id)) {
                    return message;
                }
            }
        }
        return null;
    }

    /** The user for a username (= profile id), made on first sight. */
    private String user(String username) {
        final String id = username + "-castl-profile";
        usernames.put(id, username);
        return id;
    }

    private void subscriptionChanged(JsonObject sub, String operation) {
        sub.addProperty("_updatedAt", now());
        final String user = sub.getAsJsonObject("u").get("_id").getAsString();
        broadcast("stream-notify-user", user + "/subscriptions-changed", array(new JsonPrimitive(operation), out(sub, true)), null);
    }

    /** readMessages: the user's subscription is read, and so are the others' messages in the room. */
    private void markRead(String user, String rid) {
        final JsonObject sub = subscriptions.get(user + " " + rid);
        if (sub == null) {
            return;
        }
        if (sub.get("unread").getAsInt() > 0 || sub.get("alert").getAsBoolean()) {
            sub.addProperty("unread", 0);
            sub.addProperty("alert", false);
            subscriptionChanged(sub, "updated");
        }
        for (JsonObject message : messages.get(rid)) {
            if (message.get("unread").getAsBoolean() && !message.getAsJsonObject("u").get("_id").getAsString().equals(user)) {
                message.addProperty("unread", false);
                message.addProperty("_updatedAt", now());
                broadcast("stream-room-messages", rid, array(out(message, true)), null);
            }
        }
    }

    // ---------------------------------------------------------------- DDP

    private static final class Connection {
        String userId;
        boolean awaitingPong;
        final Map<String, String> subs = new HashMap<>(); // sub id -> "stream event"
    }

    private final class Ddp extends WebSocketServer {
        final CountDownLatch started = new CountDownLatch(1);

        Ddp() {
            super(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        }

        @Override
        public void onStart() {
            started.countDown();
        }

        @Override
        public void onOpen(WebSocket ws, ClientHandshake handshake) {
            ws.setAttachment(new Connection());
            ws.send(obj("server_id", "0").toString());
        }

        @Override
        public void onClose(WebSocket ws, int code, String reason, boolean remote) {
        }

        @Override
        public void onError(WebSocket ws, Exception e) {
        }

        @Override
        public void onMessage(WebSocket ws, String text) {
            synchronized (ChatServer.this) {
                ddpMessage(ws, ws.getAttachment(), JsonParser.parseString(text).getAsJsonObject());
            }
        }
    }

    private void ddpMessage(WebSocket ws, Connection c, JsonObject m) {
        c.awaitingPong = false;
        final String id = m.has("id") ? m.get("id").getAsString() : null;
        switch (m.has("msg") ? m.get("msg").getAsString() : "") {
            case "connect":
                ws.send(obj("msg", "connected", "session", UUID.randomUUID().toString()).toString());
                break;
            case "ping":
                ws.send((id == null ? obj("msg", "pong") : obj("msg", "pong", "id", id)).toString());
                break;
            case "method": {
                final JsonObject result = obj("msg", "result", "id", id);
                try {
                    final JsonElement value = method(ws, c, m.get("method").getAsString(), m.has("params") ? m.getAsJsonArray("params") : new JsonArray());
                    if (value != null) {
                        result.add("result", value);
                    }
                } catch (RuntimeException e) {
                    final String reason = e.getMessage() == null ? String.valueOf(e) : e.getMessage();
                    // Every failure becomes error 403 here, whereas Meteor reports an unknown
                    // method ("Method '…' not found") as error 404.
                    result.add("error", obj("isClientSafe", true, "error", 403, "reason", reason, "message", reason + " [403]", "errorType", "Meteor.Error"));
                }
                ws.send(result.toString());
                ws.send(obj("msg", "updated", "methods", array(new JsonPrimitive(id))).toString());
                break;
            }
            case "sub": {
                final String stream = m.get("name").getAsString();
                final String event = m.getAsJsonArray("params").get(0).getAsString();
                final boolean allowed = c.userId != null && ("stream-room-messages".equals(stream) || "stream-notify-room".equals(stream)
                        || ("stream-notify-user".equals(stream) && event.startsWith(c.userId + "/")));
                if (allowed) {
                    c.subs.put(id, stream + " " + event);
                    ws.send(obj("msg", "ready", "subs", array(new JsonPrimitive(id))).toString());
                } else {
                    ws.send(obj("msg", "nosub", "id", id, "error", obj("error", "not-allowed", "reason", "Not allowed", "errorType", "Meteor.Error")).toString());
                }
                break;
            }
            case "unsub":
                c.subs.remove(id);
                ws.send(obj("msg", "nosub", "id", id).toString());
                break;
            default:
        }
    }

    private JsonElement method(WebSocket ws, Connection c, String method, JsonArray params) {
        switch (method) {
            case "validateCastlAppUser": {
                final JsonObject user = params.get(0).getAsJsonObject().getAsJsonObject("user");
                if (!appUser(user)) {
                    throw new IllegalStateException("invalid app token");
                }
                final String token = UUID.randomUUID().toString();
                tokens.put(token, user(user.get("chatProfileId").getAsString()));
                return obj("token", obj("token", token));
            }
            case "login": {
                final String token = params.get(0).getAsJsonObject().get("resume").getAsString();
                if (!tokens.containsKey(token)) {
                    throw new IllegalStateException("You've been logged out by the server. Please log in again.");
                }
                c.userId = tokens.get(token);
                // The answer carries no tokenExpires field, which Meteor's resume login returns,
                // and the token stays valid until the stub stops.
                return obj("id", c.userId, "token", token, "type", "resume");
            }
            default:
        }
        if (c.userId == null) {
            throw new IllegalStateException("not logged in");
        }
        switch (method) {
            case "readMessages":
                markRead(c.userId, params.get(0).getAsString());
                return null;
            case "stream-notify-room": {
                final JsonArray args = params.deepCopy();
                args.remove(0);
                broadcast("stream-notify-room", params.get(0).getAsString(), args, ws);
                return null;
            }
            default:
                throw new IllegalStateException("Method '" + method + "' not found");
        }
    }

    /**
     * The app token is one the REST stand-in (castl.service.url) gave: its ping answers for it
     * with the profile as castl-profile (a profile of that account).
     */
    private static boolean appUser(JsonObject user) {
        try {
            final HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("castl.service.url", "http://127.0.0.1:8480") + "/apiv1/ping").openConnection();
            c.setRequestProperty("authentication-token", user.get("appToken").getAsString());
            c.setRequestProperty("castl-profile", user.get("chatProfileId").getAsString());
            return c.getResponseCode() == 200;
        } catch (Exception e) {
            return false;
        }
    }

    /** Sends a "changed" event to every connection (except one) subscribed to this stream event. */
    private void broadcast(String stream, String event, JsonArray args, WebSocket except) {
        final JsonObject changed = obj("msg", "changed", "collection", stream, "id", "id", "fields", obj("eventName", event, "args", args));
        for (WebSocket ws : ddp.getConnections()) {
            final Connection c = ws.getAttachment();
            if (ws != except && c != null && c.subs.containsValue(stream + " " + event) && ws.isOpen()) {
                ws.send(changed.toString());
            }
        }
    }

    private synchronized void ping() {
        for (WebSocket ws : ddp.getConnections()) {
            final Connection c = ws.getAttachment();
            if (c != null && c.awaitingPong) {
                ws.close(1000, "no pong");
            } else if (c != null) {
                c.awaitingPong = true;
                ws.send(obj("msg", "ping").toString());
            }
        }
    }

    // ---------------------------------------------------------------- JSON and dates

    private static JsonObject obj(Object... keysAndValues) {
        final JsonObject o = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            final Object v = keysAndValues[i + 1];
            final String k = (String) keysAndValues[i];
            if (v instanceof JsonElement) {
                o.add(k, (JsonElement) v);
            } else if (v instanceof Number) {
                o.addProperty(k, (Number) v);
            } else if (v instanceof Boolean) {
                o.addProperty(k, (Boolean) v);
            } else if (v != null) {
                o.addProperty(k, v.toString());
            }
        }
        return o;
    }

    private static JsonArray array(JsonElement... elements) {
        final JsonArray a = new JsonArray();
        for (JsonElement e : elements) {
            a.add(e);
        }
        return a;
    }

    /** A copy with ts/_updatedAt as {$date} (DDP, EJSON) or as ISO strings (REST). */
    private static JsonObject out(JsonObject o, boolean ddp) {
        final JsonObject copy = o.deepCopy();
        for (String key : new String[] {"ts", "_updatedAt"}) {
            if (copy.has(key)) {
                final long t = copy.get(key).getAsLong();
                copy.add(key, ddp ? obj("$date", t) : new JsonPrimitive(iso(t)));
            }
        }
        return copy;
    }

    /** Strictly increasing, so messages keep their order in history queries. */
    private long now() {
        lastTs = Math.max(System.currentTimeMillis(), lastTs + 1);
        return lastTs;
    }

    private static String iso(long t) {
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(t));
    }

    private static long time(String iso) throws ParseException {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ROOT).parse(iso.replaceFirst("Z$", "+0000")).getTime();
    }
}
