package rocks.castl.castl;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.squareup.picasso.PicassoProvider;

import java.io.ByteArrayInputStream;
import java.io.FileReader;
import java.lang.reflect.Field;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.function.Consumer;

import org.robolectric.Robolectric;

import rocks.castl.castl.cordova.CordovaFragmentInstanceManagerQueue;
import rocks.castl.castl.restclient.CastlRestClient;
import stubs.backend.BackendServer;
import stubs.chat.ChatServer;

/**
 * The stand-in servers on the ports that the build points the app at (pom.xml's surefire
 * settings), each test starting from the seed data.
 */
public final class Servers {

    /** Where the running servers are stopped from: Robolectric may load this class once per sandbox. */
    private static final String RUNNING_BACKEND = "castl.test.backend.stop";
    private static final String RUNNING_CHAT = "castl.test.chat.stop";

    private static void stop(String running) {
        Object stop = System.getProperties().remove(running);
        if (stop instanceof Runnable) ((Runnable) stop).run();
    }

    /** A backend with fresh state from stubs/backend/data.json, edited by the given change. */
    public static synchronized BackendServer backend(Consumer<JsonObject> change) throws Exception {
        stop(RUNNING_BACKEND);
        JsonObject seed;
        try (FileReader reader = new FileReader("stubs/backend/data.json")) {
            seed = JsonParser.parseReader(reader).getAsJsonObject();
        }
        change.accept(seed);
        int port = URI.create(System.getProperty("castl.service.url")).getPort();
        BackendServer backend = BackendServer.start(port, new ByteArrayInputStream(seed.toString().getBytes(StandardCharsets.UTF_8)));
        System.getProperties().put(RUNNING_BACKEND, (Runnable) backend::stop);
        // A new start of the app: no session, no unauthorized handler and no web view still
        // waited for from the last test's screens.
        CastlRestClient.getInstance().reset();
        CastlRestClient.getInstance().setUnAuthorizedHandler(null);
        for (String queue : new String[] {"requests", "priorityRequests"}) {
            Field field = CordovaFragmentInstanceManagerQueue.class.getDeclaredField(queue);
            field.setAccessible(true);
            ((Collection<?>) field.get(null)).clear();
        }
        // The manifest's providers, which Robolectric leaves to the test to create.
        Robolectric.setupContentProvider(PicassoProvider.class, "rocks.castl.castl.com.squareup.picasso");
        return backend;
    }

    public static BackendServer backend() throws Exception {
        return backend(seed -> { });
    }

    /** A chat server with no rooms yet. */
    public static synchronized ChatServer chat() throws Exception {
        stop(RUNNING_CHAT);
        ChatServer chat = ChatServer.start(URI.create(System.getProperty("castl.chat.url")).getPort());
        System.getProperties().put(RUNNING_CHAT, (Runnable) chat::stop);
        return chat;
    }
}
