/*
 * Keeps one DDP session for the whole process. connect() opens a socket, its Listener sends the
 * handshake once the socket opens, and received() turns each server message into a callback
 * result. Method calls and subscriptions draw their ids from one shared counter, and the two maps
 * keyed by those ids are how "result", "ready" and "nosub" messages find their callbacks. Every
 * public method, received() and dropped() synchronize on the instance, so the shared fields only
 * change under that lock. Messages and close events from a socket that is no longer the current
 * one are ignored, so a replaced connection cannot fire callbacks that belong to the new one.
 */
package rocks.castl.castl.restclient.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import app.async.MainThreadCallback;
import app.auth.AppLogger;

/**
 * Singleton Meteor DDP client over an OkHttp WebSocket: the connect handshake, method calls,
 * stream subscriptions ("changed" events) and ping/pong. A dropped socket fails every pending
 * callback; disconnect() drops them silently.
 */
public class ChatSocket {
    /**
     * Debug logging for this tag is switched on once, when the class loads.
     */
    private static final String TAG = ChatSocket.class.getSimpleName();

    static {
        AppLogger.enableTag(TAG);
    }

    private static ChatSocket instance;

    /**
     * One OkHttp client is shared by every socket that connect() opens.
     */
    private final OkHttpClient client = new OkHttpClient();
    /**
     * Null while disconnected. Its identity is compared with the socket that raised each listener
     * event, which is how stale events are filtered out.
     */
    private WebSocket webSocket;
    /**
     * Becomes true only on the DDP "connected" answer, not when the socket opens. Calls made
     * between the two therefore fail with "not connected".
     */
    private boolean connected;
    /**
     * reset() never clears this counter, so ids keep growing across reconnects: "1", "2", then "3"
     * on the next session. A late answer can therefore never match a new call.
     */
    private int lastId;
    private MainThreadCallback connectCallback;
    /**
     * A method id stays here until its "result" arrives or the session ends.
     */
    private final Map<String, MainThreadCallback> methodCallbacks = new HashMap<>();
    private final Map<String, Subscription> subscriptions = new HashMap<>();

    public static synchronized ChatSocket getInstance() {
        if (instance == null) {
            instance = new ChatSocket();
        }
        return instance;
    }

    /**
     * Opens the socket and sends DDP connect. The callback gets the session id.
     */
    public synchronized void connect(String url, MainThreadCallback callback) {
        // Closes any previous socket and drops its callbacks without calling them. That socket's
        // later close events fail the identity check in received() and dropped().
        disconnect();
        connectCallback = callback;
        // The connect callback is answered in received() when "connected" arrives, or failed in
        // dropped().
        webSocket = client.newWebSocket(new Request.Builder().url(url).build(), new Listener());
    }

    /**
     * The callback, if any, gets the method's result (null when it has none) or its error.
     */
    public synchronized void callMethod(String method, JsonArray params, MainThreadCallback callback) {
        // Before the handshake completes, the call is refused at once instead of being queued.
        if (!connected) {
            if (callback != null) {
                callback.fulfill(new IOException("not connected"));
            }
            return;
        }
        // Pre-increment, so the first id of a fresh instance is "1".
        final String id = String.valueOf(++lastId);
        // Without a callback, nothing is stored, and the later "result" finds no entry and is
        // ignored.
        if (callback != null) {
            methodCallbacks.put(id, callback);
        }
        final JsonObject message = message("method", id);
        message.addProperty("method", method);
        message.add("params", params);
        webSocket.send(message.toString());
    }

    /**
     * Subscribes to one event of a stream. eventCallback gets a SubscriptionEvent per change,
     * readyCallback (nullable) the subscription's ready or its failure.
     */
    public synchronized void subscribe(String stream, String event, MainThreadCallback eventCallback, MainThreadCallback readyCallback) {
        if (!connected) {
            if (readyCallback != null) {
                readyCallback.fulfill(new IOException("not connected"));
            }
            return;
        }
        final String id = String.valueOf(++lastId);
        // The subscription is registered before the "sub" message is sent, so its "ready" or
        // "nosub" always finds the entry.
        subscriptions.put(id, new Subscription(stream, event, eventCallback, readyCallback));
        final JsonObject message = message("sub", id);
        message.addProperty("name", stream);
        final JsonArray params = new JsonArray();
        params.add(event);
        params.add(false);
        message.add("params", params);
        webSocket.send(message.toString());
    }

    public synchronized void unsubscribe(String stream, String event) {
        // Iterates over a copy so entries can be removed during the loop. Every subscription with
        // this stream and event pair is removed, and each gets its own "unsub" with its own id.
        for (Map.Entry<String, Subscription> entry : new ArrayList<>(subscriptions.entrySet())) {
            if (entry.getValue().stream.equals(stream) && entry.getValue().event.equals(event)) {
                subscriptions.remove(entry.getKey());
                if (webSocket != null) {
                    webSocket.send(message("unsub", entry.getKey()).toString());
                }
            }
        }
    }

    public synchronized void disconnect() {
        if (webSocket != null) {
            // Code 1000 is a normal closure. reset() then discards all callbacks without calling
            // them.
            webSocket.close(1000, null);
        }
        reset();
    }

    private void reset() {
        // Clears state without notifying anyone; dropped() is the path that fails the callbacks.
        webSocket = null;
        connected = false;
        connectCallback = null;
        methodCallbacks.clear();
        subscriptions.clear();
    }

    /**
     * The id is left out when null, as in the handshake's "connect" message.
     */
    private static JsonObject message(String msg, String id) {
        final JsonObject message = new JsonObject();
        message.addProperty("msg", msg);
        if (id != null) {
            message.addProperty("id", id);
        }
        return message;
    }

    /**
     * Fails everything pending on an unexpected close, so the caller can reconnect.
     */
    private synchronized void dropped(WebSocket socket, Throwable error) {
        // Ignores a socket that has already been replaced or reset, so one drop fails each
        // callback at most once.
        if (socket != webSocket) {
            return;
        }
        AppLogger.debug(TAG, "socket dropped: " + error);
        // Callbacks are gathered before reset() empties the maps they live in.
        final List<MainThreadCallback> callbacks = new ArrayList<>(methodCallbacks.values());
        if (connectCallback != null) {
            callbacks.add(connectCallback);
        }
        // Each subscription's event callback gets the error as well. Its ready callback gets it
        // only if "ready" has not yet arrived, so a ready callback is answered at most once.
        for (Subscription subscription : subscriptions.values()) {
            callbacks.add(subscription.eventCallback);
            if (!subscription.ready && subscription.readyCallback != null) {
                callbacks.add(subscription.readyCallback);
            }
        }
        // State is cleared before any callback fires, so none of them sees the dropped session's
        // flag or maps.
        reset();
        for (MainThreadCallback callback : callbacks) {
            callback.fulfill(error);
        }
    }

    private synchronized void received(WebSocket socket, JsonObject message) {
        // Messages without a "msg" field are ignored.
        if (socket != webSocket || !message.has("msg")) {
            return;
        }
        // Null when the message has no "id". For example, a ping without an id is answered by a
        // pong without one.
        final String id = message.has("id") ? message.get("id").getAsString() : null;
        switch (message.get("msg").getAsString()) {
            case "connected":
                connected = true;
                if (connectCallback != null) {
                    connectCallback.fulfill(message.get("session").getAsString());
                    connectCallback = null;
                }
                break;
            case "failed":
                // dropped() runs first, while this socket is still current, so pending callbacks
                // fail. The socket's own close events that follow are then filtered out as stale.
                dropped(socket, new IOException("DDP version not supported: " + message));
                socket.close(1000, null);
                break;
            case "ping":
                // The pong carries back the ping's id, if it had one.
                socket.send(message("pong", id).toString());
                break;
            case "result":
                // remove() means each call is answered at most once.
                final MainThreadCallback callback = methodCallbacks.remove(id);
                if (callback != null) {
                    // A server error becomes an IOException that carries the error's JSON.
                    // Otherwise the callback gets the "result" element, which is null when the
                    // method returned nothing.
                    callback.fulfill(message.has("error") ? new IOException("DDP error " + message.get("error")) : message.get("result"));
                }
                break;
            case "ready":
                // One "ready" can list several subscription ids. The ready flag keeps a repeated
                // id from answering twice.
                for (JsonElement subId : message.getAsJsonArray("subs")) {
                    final Subscription subscription = subscriptions.get(subId.getAsString());
                    if (subscription != null && !subscription.ready) {
                        subscription.ready = true;
                        if (subscription.readyCallback != null) {
                            subscription.readyCallback.fulfill(subId.getAsString());
                        }
                    }
                }
                break;
            case "nosub":
                // A "nosub" ends the subscription in every case, but only a subscription that was
                // never ready reports it, through its ready callback.
                final Subscription subscription = subscriptions.remove(id);
                if (subscription != null && subscription.readyCallback != null && !subscription.ready) {
                    subscription.readyCallback.fulfill(new IOException("DDP nosub " + message.get("error")));
                }
                break;
            case "changed":
                final JsonObject fields = message.getAsJsonObject("fields");
                // Only changes that carry both an event name and arguments are delivered; anything
                // else is ignored.
                if (fields == null || !fields.has("eventName") || !fields.has("args")) {
                    break;
                }
                // "collection" is the stream name. Every subscription matching the stream and
                // event pair gets its own SubscriptionEvent.
                final String stream = message.get("collection").getAsString();
                final String event = fields.get("eventName").getAsString();
                for (Subscription sub : subscriptions.values()) {
                    if (sub.stream.equals(stream) && sub.event.equals(event)) {
                        sub.eventCallback.fulfill(new SubscriptionEvent(fields.getAsJsonArray("args")));
                    }
                }
                break;
            default:
        }
    }

    private class Listener extends WebSocketListener {
        @Override
        public void onOpen(WebSocket socket, Response response) {
            // The handshake has no id and offers DDP version "1" only. A server that rejects it
            // answers "failed".
            final JsonObject connect = message("connect", null);
            connect.addProperty("version", "1");
            final JsonArray support = new JsonArray();
            support.add("1");
            connect.add("support", support);
            socket.send(connect.toString());
        }

        @Override
        public void onMessage(WebSocket socket, String text) {
            // A parse error or a non-object message raises a RuntimeException. It is logged and
            // skipped, and the socket stays open.
            try {
                received(socket, new JsonParser().parse(text).getAsJsonObject());
            } catch (RuntimeException e) {
                AppLogger.debug(TAG, "bad DDP message: " + text);
            }
        }

        @Override
        public void onClosing(WebSocket socket, int code, String reason) {
            // Acknowledges the server's close first, then fails everything pending for this
            // socket.
            socket.close(1000, null);
            dropped(socket, new IOException("socket closed: " + code + " " + reason));
        }

        @Override
        public void onFailure(WebSocket socket, Throwable t, Response response) {
            dropped(socket, t);
        }
    }

    /**
     * ready flips to true once and never back. The other fields are fixed when the subscription is
     * created.
     */
    private static class Subscription {
        final String stream;
        final String event;
        final MainThreadCallback eventCallback;
        final MainThreadCallback readyCallback;
        boolean ready;

        Subscription(String stream, String event, MainThreadCallback eventCallback, MainThreadCallback readyCallback) {
            this.stream = stream;
            this.event = event;
            this.eventCallback = eventCallback;
            this.readyCallback = readyCallback;
        }
    }

    /**
     * One stream event. Args are [data], [operation, data] or, for typing, [userId, isTyping],
     * which is given as data {userId, isTyping}.
     */
    public static class SubscriptionEvent {
        private final String operation;
        private final JsonObject data;

        /**
         * With args ["inserted", {…}], operation is "inserted" and data is the object. With [{…}],
         * operation is null. With ["u1", true], data becomes {userId:"u1", isTyping:true} and
         * operation is also "u1". Empty args give null and an empty object.
         */
        SubscriptionEvent(JsonArray args) {
            final JsonElement last = args.size() > 0 ? args.get(args.size() - 1) : new JsonObject();
            this.operation = args.size() > 1 && args.get(0).isJsonPrimitive() ? args.get(0).getAsString() : null;
            if (last.isJsonObject()) {
                this.data = last.getAsJsonObject();
            } else {
                this.data = new JsonObject();
                if (args.size() > 1) {
                    data.add("userId", args.get(0));
                    data.add("isTyping", args.get(1));
                }
            }
        }

        public String getOperation() {
            return operation;
        }

        public JsonObject getData() {
            return data;
        }
    }
}
