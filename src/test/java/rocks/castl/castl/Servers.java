package rocks.castl.castl;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.FileReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import rocks.castl.castl.restclient.CastlRestClient;
import stubs.backend.BackendServer;

/**
 * The stand-in servers on the ports that the build points the app at (pom.xml's surefire
 * settings), each test class starting from the seed data.
 */
public final class Servers {

    private static BackendServer backend;

    /** A backend with fresh state from stubs/backend/data.json, edited by the given change. */
    public static synchronized BackendServer backend(Consumer<JsonObject> change) throws Exception {
        if (backend != null) backend.stop();
        JsonObject seed;
        try (FileReader reader = new FileReader("stubs/backend/data.json")) {
            seed = JsonParser.parseReader(reader).getAsJsonObject();
        }
        change.accept(seed);
        int port = URI.create(System.getProperty("castl.service.url")).getPort();
        backend = BackendServer.start(port, new ByteArrayInputStream(seed.toString().getBytes(StandardCharsets.UTF_8)));
        CastlRestClient.getInstance().reset();
        return backend;
    }

    public static BackendServer backend() throws Exception {
        return backend(seed -> { });
    }
}
