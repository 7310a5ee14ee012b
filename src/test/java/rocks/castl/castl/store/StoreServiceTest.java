/*
 * Exercises the store three ways: saving state to a file named from the id given to setup and
 * reading it back, how ENTITY_PATCH merges into entities that ENTITY_UPDATE created, and how
 * RootReducer orders, adds and removes chat messages. The first two tests share the StoreService
 * singleton, so each calls setup before dispatching, and later steps read the singleton's current
 * state. The chat test calls the reducer directly on a fresh RootState.
 */
package rocks.castl.castl.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rocks.castl.castl.store.action.Action;
import rocks.castl.castl.store.action.ChatUpdateMessagesAction;
import rocks.castl.castl.store.reducer.RootReducer;
import rocks.castl.castl.store.state.ChatMessageState;
import rocks.castl.castl.store.state.ChatRoomState;
import rocks.castl.castl.store.state.EntityDataState;
import rocks.castl.castl.store.state.RootState;

@RunWith(RobolectricTestRunner.class)
public class StoreServiceTest {

    /** An action as a web page sends it: JSON read through the store's own Gson. */
    private static Action action(String json) {
        // Parsing with the store's own Gson means the "type" and "scope" fields go through
        // whatever adapters the store uses for Action.
        return StoreService.getGson().fromJson(json, Action.class);
    }

    private static EntityDataState profile(String id) {
        // Gives null when the current profiles state has no entry for the id, and the assertNull
        // checks rely on that.
        return StoreService.getInstance().getState().getProfiles().getById().get(id);
    }

    @Test
    public void persistsItsStateAndReadsItBackPerId() throws Exception {
        File dir = Files.createTempDirectory("store").toFile();
        StoreService store = StoreService.getInstance();
        // With id 42, persist must write the file checked below, "store_v3.42.json".
        store.setup(dir, 42);
        store.dispatch(action("{\"type\":\"ENTITY_UPDATE\",\"scope\":\"profiles\",\"timestamp\":5,"
                + "\"entities\":[{\"id\":\"7\",\"data\":{\"name\":\"Ann\"}}]}"));
        store.persist();

        assertTrue(new File(dir, "store_v3.42.json").exists());
        // Calling setup again with the same directory and id must reload profile 7 from that file.
        store.setup(dir, 42);
        assertEquals("Ann", profile("7").getData().get("name").getAsString());
        // Id 43 names a different file, and it has not been written, so the reloaded state must
        // not contain profile 7.
        store.setup(dir, 43);
        assertNull(profile("7"));
    }

    @Test
    public void patchMergesIntoAKnownEntityAndNeverCreatesOne() {
        StoreService store = StoreService.getInstance();
        // An id from nanoTime names a file that is very unlikely to exist, so the shared singleton
        // starts this test without earlier entities.
        store.setup(new File(System.getProperty("java.io.tmpdir")), System.nanoTime());
        store.dispatch(action("{\"type\":\"ENTITY_UPDATE\",\"scope\":\"profiles\",\"timestamp\":5,"
                + "\"entities\":[{\"id\":\"7\",\"data\":{\"a\":1,\"b\":2}}]}"));
        // Patches a known id, 7, and an id that was never created, 8.
        store.dispatch(action("{\"type\":\"ENTITY_PATCH\",\"scope\":\"profiles\",\"timestamp\":9,"
                + "\"entities\":[{\"id\":\"7\",\"data\":{\"b\":3}},{\"id\":\"8\",\"data\":{\"b\":4}}]}"));

        // The patch merges its fields: {"a":1,"b":2} with {"b":3} gives {"a":1,"b":3}.
        assertEquals("{\"a\":1,\"b\":3}", profile("7").getData().toString());
        // A patch sets lastPatch to its own timestamp and leaves lastUpdate at 5, from the earlier
        // update.
        assertEquals(9, profile("7").getLastPatch());
        assertEquals(5, profile("7").getLastUpdate());
        // Patching an unknown id must not create it.
        assertNull(profile("8"));
        // Another scope's reducer leaves the profiles alone.
        assertTrue(store.getState().getMediaItems().getById().isEmpty());
    }

    private static ChatMessageState message(String id, String ts) {
        JsonObject data = new JsonObject();
        data.addProperty("_id", id);
        data.addProperty("ts", ts);
        return new ChatMessageState(id, ChatMessageState.Status.DONE, data);
    }

    private static ArrayList<String> ids(RootState state) {
        ArrayList<String> ids = new ArrayList<>();
        ChatRoomState room = state.getChats().getByMandator().get("m").getChats().get("r");
        for (ChatMessageState message : room.getMessages()) ids.add(message.getId());
        return ids;
    }

    @Test
    public void chatMessagesAreOrderedByTimestampAndAddedOnce() {
        RootReducer reducer = new RootReducer();
        ChatUpdateMessagesAction first = new ChatUpdateMessagesAction("m", "r");
        // The messages are given with b first, but a's ts of 2024-01-01 sorts before b's
        // 2024-01-02.
        first.setAdd(new ArrayList<>(Arrays.asList(message("b", "2024-01-02"), message("a", "2024-01-01"))));
        RootState state = reducer.reduce(new RootState(), first);
        assertEquals(Arrays.asList("a", "b"), ids(state));

        ChatUpdateMessagesAction second = new ChatUpdateMessagesAction("m", "r");
        // This adds "a" again with a later ts, adds "c" and removes "b".
        second.setAdd(new ArrayList<>(Arrays.asList(message("a", "2024-01-09"), message("c", "2024-01-03"))));
        second.setRemove(new ArrayList<>(Arrays.asList("b")));
        state = reducer.reduce(state, second);
        // Expected result: a, c. The second "a" is not added, and c (2024-01-03) comes after a
        // (2024-01-01).
        assertEquals(Arrays.asList("a", "c"), ids(state));
        // The stored "a" keeps its first data (ts 2024-01-01), so adding a duplicate id does not
        // replace the stored message.
        assertEquals("2024-01-01", state.getChats().getByMandator().get("m").getChats().get("r")
                .getMessages().get(0).getData().get("ts").getAsString());
    }
}
