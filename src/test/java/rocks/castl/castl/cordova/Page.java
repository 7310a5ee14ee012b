package rocks.castl.castl.cordova;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;

/**
 * Plays the web page that a CastlCordovaFragment shows, since Robolectric runs no JavaScript: it
 * calls the plugins as cordova.exec does and reads what the native side sends back to the page.
 */
public class Page {

    private final CastlCordovaFragment fragment;

    /** Screens whose pages load the web app, which reports ready first thing, as the real one does. */
    private static final java.util.List<FragmentActivity> webApp = new java.util.ArrayList<>();
    private static final java.util.Set<String> reported = new java.util.HashSet<>();

    public static void webApp(FragmentActivity activity) {
        webApp.clear();
        webApp.add(activity);
    }

    private static void reportReady(Fragment fragment) {
        if (fragment instanceof CastlCordovaFragment && ((CastlCordovaFragment) fragment).getAppView() != null
                && reported.add(((CastlCordovaFragment) fragment).getUuid())) {
            try {
                new Page((CastlCordovaFragment) fragment).send("CastlCordovaPlugin", "ready",
                        "[\"" + ((CastlCordovaFragment) fragment).getUuid() + "\"]", result -> { });
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        if (fragment.isAdded()) fragment.getChildFragmentManager().getFragments().forEach(Page::reportReady);
    }

    /** Reports ready once for each loaded page among the fragments and their children. */
    public static void readyAll(androidx.fragment.app.FragmentManager fragments) {
        fragments.getFragments().forEach(Page::reportReady);
    }

    public static boolean reportedReady(CastlCordovaFragment page) {
        return reported.contains(page.getUuid());
    }

    public Page(CastlCordovaFragment fragment) {
        this.fragment = fragment;
    }

    /** The first page with a web view among the activity's fragments and their children. */
    public static Page find(FragmentActivity activity) {
        CastlCordovaFragment[] page = new CastlCordovaFragment[1];
        waitFor(() -> {
            page[0] = activity.getSupportFragmentManager().getFragments().stream()
                    .flatMap(f -> Stream.concat(Stream.of(f), f.getChildFragmentManager().getFragments().stream()))
                    .filter(f -> f instanceof CastlCordovaFragment && ((CastlCordovaFragment) f).getAppView() != null)
                    .map(f -> (CastlCordovaFragment) f).findFirst().orElse(null);
            return page[0] != null;
        });
        return new Page(page[0]);
    }

    /** The page that a screen (a tab or a details page) holds. */
    public static Page in(Fragment screen) {
        CastlCordovaFragment[] page = new CastlCordovaFragment[1];
        waitFor(() -> (page[0] = screen.getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof CastlCordovaFragment && ((CastlCordovaFragment) f).getAppView() != null)
                .map(f -> (CastlCordovaFragment) f).findFirst().orElse(null)) != null);
        return new Page(page[0]);
    }

    /** Runs the main looper, its clock going on, while the HTTP calls answer, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            webApp.removeIf(FragmentActivity::isDestroyed);
            for (FragmentActivity activity : new java.util.ArrayList<>(webApp)) {
                activity.getSupportFragmentManager().getFragments().forEach(Page::reportReady);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Calls service.action with the JSON arguments and waits for the result the page gets. */
    public PluginResult exec(String service, String action, String args) throws Exception {
        final PluginResult[] result = new PluginResult[1];
        send(service, action, args, pluginResult -> result[0] = pluginResult);
        waitFor(() -> result[0] != null);
        return result[0];
    }

    /** Calls service.action as cordova.exec does; false where the plugin knows no such action. */
    public boolean send(String service, String action, String args, java.util.function.Consumer<PluginResult> page) throws Exception {
        CordovaPlugin plugin = fragment.getAppView().getPluginManager().getPlugin(service);
        CallbackContext callback = new CallbackContext(service + action, fragment.getAppView()) {
            @Override
            public void sendPluginResult(PluginResult pluginResult) {
                page.accept(pluginResult);
            }
        };
        return plugin.execute(action, new JSONArray(args), callback);
    }

    public CastlCordovaFragment fragment() {
        return fragment;
    }

    /** A result's message as the page's script reads it: JSON text, a string unquoted. */
    public static Object value(PluginResult result) throws Exception {
        return new JSONArray("[" + result.getMessage() + "]").get(0);
    }

    /** The page reports that it has loaded, as its script does first. */
    public PluginResult ready() throws Exception {
        return exec("CastlCordovaPlugin", "ready", "[\"" + fragment.getUuid() + "\"]");
    }

    /** The last script the native side ran in the page. */
    public String lastScript() {
        return shadowOf((WebView) fragment.getAppView().getView()).getLastEvaluatedJavascript();
    }
}
