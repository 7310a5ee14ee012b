package rocks.castl.castl.restclient.chat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * A non-2xx answer of the chat REST API, with its status code and raw body.
 */
public class ChatApiException extends Exception {
    private final int statusCode;
    private final String body;

    public ChatApiException(int statusCode, String body) {
        super("chat api error " + statusCode + ": " + body);
        this.statusCode = statusCode;
        this.body = body;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getBody() {
        return body;
    }

    /**
     * The body as a JSON object; an empty object when the body is not one.
     */
    public JsonObject getJsonBody() {
        try {
            final JsonElement element = new JsonParser().parse(body);
            return element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
        } catch (Exception e) {
            return new JsonObject();
        }
    }
}
