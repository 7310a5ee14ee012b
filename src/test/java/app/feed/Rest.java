/*
 * Gives tests a view of the backend from outside the app, using an account's email and password.
 * Every request first authenticates with Basic credentials at /apiv1/authenticate and reads a
 * token from the JSON answer. It then opens a second connection to the requested path and sends
 * that token in the authentication-token header. The base URL comes from the castl.service.url
 * system property. get parses the reply as JSON, and send writes a JSON body and returns only the
 * status code.
 */
package app.feed;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** Reads the REST stand-in's state as an account sees it, outside the app. */
public final class Rest {

    /**
     * Checked exceptions are rethrown unchecked, so tests and lambdas passed to Page.waitFor can
     * call this without a throws clause. A status of 400 or more gives null rather than an
     * exception.
     */
    public static JsonElement get(String email, String password, String path) {
        try {
            return fetch(email, password, path);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The profile's stars as the server keeps them. */
    public static long stars(String email, String password, long profileId) {
        // Reads data.star_count from the profile overview. Any path that returns an error status
        // leaves get with null.
        return get(email, password, "/mobile-api/profiles/" + profileId + "/overview").getAsJsonObject()
                .getAsJsonObject("data").get("star_count").getAsLong();
    }

    /** A call of the account's from another device, with a JSON body; its HTTP status. */
    public static int send(String email, String password, String method, String path, String json) throws Exception {
        // Each call authenticates again, so this has no state shared with earlier calls.
        HttpURLConnection c = open(email, password, path);
        c.setRequestMethod(method);
        // Output must be enabled before getOutputStream. Writing the body is what sends the
        // request, and getResponseCode then waits for the answer.
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        return c.getResponseCode();
    }

    private static JsonElement fetch(String email, String password, String path) throws Exception {
        HttpURLConnection c = open(email, password, path);
        // The response code is read first, because getInputStream throws for error statuses.
        // Checking the code lets a 404 on a deleted post come back as null instead.
        return c.getResponseCode() >= 400 ? null : read(c);
    }

    private static HttpURLConnection open(String email, String password, String path) throws Exception {
        // Without this property the URLs begin with the text "null", so tests need it set before
        // any call.
        String base = System.getProperty("castl.service.url");
        HttpURLConnection auth = (HttpURLConnection) new URL(base + "/apiv1/authenticate").openConnection();
        auth.setRequestProperty("Authorization", "Basic " + Base64.getEncoder()
                .encodeToString((email + ":" + password).getBytes(StandardCharsets.UTF_8)));
        // The token is the "token" member of the authentication answer's JSON object.
        String token = read(auth).getAsJsonObject().get("token").getAsString();
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        c.setRequestProperty("authentication-token", token);
        return c;
    }

    private static JsonElement read(HttpURLConnection c) throws Exception {
        // The reader decodes as UTF-8 and is closed once the whole body has been parsed into one
        // element.
        try (InputStreamReader in = new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(in);
        }
    }
}
