/*
 * Acts as a second chat user over the network. login authenticates with basic credentials at the
 * REST service to get an app token, then validates that token over the chat websocket with a DDP
 * connect and a method call, keeping the chat user id and auth token from the reply. After that
 * the socket is closed, and every call sends JSON to the chat server's /api/v1 endpoints with
 * those two values as headers. Both base URLs come from system properties.
 */
package rocks.castl.castl.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * Another user of the chat, as a second phone would be: logged in at the REST stand-in, then at the
 * chat stand-in over DDP with that app token; talks REST v1 from then on.
 */
final class Peer {

    /**
     * One client shared by the REST calls and the websocket.
     */
    private static final OkHttpClient HTTP = new OkHttpClient();
    /**
     * Read once at class load; its http or https scheme is turned into ws or wss for the socket.
     */
    private static final String CHAT = System.getProperty("castl.chat.url");

    final String userId;
    private final String token;

    private Peer(String userId, String token) {
        this.userId = userId;
        this.token = token;
    }

    static Peer login(String email, String password, long profileId) throws Exception {
        Request auth = new Request.Builder().url(System.getProperty("castl.service.url") + "/apiv1/authenticate")
                .header("Authorization", Credentials.basic(email, password)).build();
        String appToken;
        try (Response response = HTTP.newCall(auth).execute()) {
            // The app token is the "token" field of the JSON reply; try-with-resources closes the
            // response.
            appToken = JsonParser.parseString(response.body().string()).getAsJsonObject().get("token").getAsString();
        }
        // The listener runs on the client's thread; the queue hands frames to the waiting caller.
        BlockingQueue<JsonObject> received = new LinkedBlockingQueue<>();
        WebSocket ws = HTTP.newWebSocket(new Request.Builder().url(CHAT.replaceFirst("^http", "ws") + "/websocket/").build(), new WebSocketListener() {
            @Override
            public void onMessage(WebSocket webSocket, String text) {
                received.add(JsonParser.parseString(text).getAsJsonObject());
            }
        });
        // The DDP connect has to come before the method call on the same socket.
        ws.send("{\"msg\":\"connect\",\"version\":\"1\",\"support\":[\"1\"]}");
        ws.send("{\"msg\":\"method\",\"id\":\"1\",\"method\":\"validateCastlAppUser\",\"params\":[{\"user\":{\"appToken\":\""
                + appToken + "\",\"chatProfileId\":\"" + profileId + "\"}}]}");
        // Frames without "result" are skipped; poll gives up after 10 seconds with null and the
        // loop just polls again.
        while (true) {
            JsonObject message = received.poll(10, TimeUnit.SECONDS);
            if (message != null && message.has("result")) {
                // Closed with the normal code 1000, since only REST is used from here on.
                ws.close(1000, null);
                // User id is "<profileId>-castl-profile", e.g. 102 gives "102-castl-profile"; the
                // token sits at result.token.token.
                return new Peer(profileId + "-castl-profile", message.getAsJsonObject("result").getAsJsonObject("token").get("token").getAsString());
            }
        }
    }

    JsonObject rest(String method, String endpoint, String json) throws Exception {
        // A null json sends no body, as the GET in history needs; the user id and token go in as
        // X-User-Id and X-Auth-Token.
        Request request = new Request.Builder().url(CHAT + "/api/v1/" + endpoint)
                .method(method, json == null ? null : RequestBody.create(MediaType.parse("application/json"), json))
                .header("X-User-Id", userId).header("X-Auth-Token", token).build();
        try (Response response = HTTP.newCall(request).execute()) {
            return JsonParser.parseString(response.body().string()).getAsJsonObject();
        }
    }

    /** The direct room with a profile, made if new. */
    String roomWith(long profileId) throws Exception {
        // im.create takes the profile id as the username and answers with room.rid.
        return rest("POST", "im.create", "{\"username\":\"" + profileId + "\"}").getAsJsonObject("room").get("rid").getAsString();
    }

    void say(String roomId, String text) throws Exception {
        // roomId and text are put into the JSON unescaped.
        rest("POST", "chat.sendMessage", "{\"message\":{\"rid\":\"" + roomId + "\",\"msg\":\"" + text + "\"}}");
    }

    JsonArray history(String roomId) throws Exception {
        // The room id is added to the query string as is.
        return rest("GET", "im.history?roomId=" + roomId, null).getAsJsonArray("messages");
    }
}
