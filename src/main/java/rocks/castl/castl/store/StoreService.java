/*
 * Holds the app's single redux store of RootState, loads it from a JSON file at setup and writes
 * it back periodically. Web views register for a scope and get a snapshot of that part of the
 * state. Each later dispatch is then mirrored to the registered web views as a StoreNotification
 * on EventBus before the local store handles it. Actions arriving from web views come back through
 * onAppNotification and are dispatched with their window uuid, so they are not echoed to the
 * sender. Persistence runs on a background HandlerThread every five minutes while the app is
 * active, and once more when it goes inactive. setup must run before anything else; until then
 * most methods return null or do nothing.
 */
package rocks.castl.castl.store;

import android.os.Handler;
import android.os.HandlerThread;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import com.glung.redux.Store;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import app.auth.AppLogger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusException;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import rocks.castl.castl.model.appnotification.ActionNotification;
import rocks.castl.castl.model.appnotification.AppNotification;
import rocks.castl.castl.model.appnotification.AppStateChangedNotification;
import rocks.castl.castl.model.appnotification.StoreNotification;
import rocks.castl.castl.store.action.Action;
import rocks.castl.castl.store.action.StoreResetAction;
import rocks.castl.castl.store.reducer.RootReducer;
import rocks.castl.castl.store.state.ChatMandatorState;
import rocks.castl.castl.store.state.ChatRoomState;
import rocks.castl.castl.store.state.RootState;

public class StoreService {
    /**
     * The version is part of the file name. A different value makes setup look for a different
     * file, so files written under another version are not read.
     */
    public static final int STORE_VERSION = 3;
    private static final String TAG = StoreService.class.getSimpleName();
    /**
     * One shared Gson instance is built lazily. It keeps null fields and routes Action values
     * through Action.JsonTypeAdapter for both directions.
     */
    private static Gson gson;
    private static StoreService instance;
    private redux.api.Store<RootState> store;
    private File persistenceDir;
    /**
     * The id is part of the file name, so each id has its own file. Version 3 with id 42 gives
     * "store_v3.42.json".
     */
    private long id;
    /**
     * Maps each scope string to the set of web view window uuids registered for it. The set
     * ignores duplicate registrations.
     */
    private HashMap<String, HashSet<String>> scopeRegistrations = new HashMap<>();
    /**
     * The handler and its thread are both null whenever the timer is stopped.
     */
    private Handler persistenceHandler;
    private HandlerThread persistenceHandlerThread;

    private StoreService() {
        AppLogger.enableTag(TAG);
    }

    public static Gson getGson() {
        if (StoreService.gson == null) {
            GsonBuilder builder = new GsonBuilder();
            builder.serializeNulls();
            // The Z pattern writes the zone as a numeric offset such as +0100.
            builder.setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
            builder.registerTypeAdapter(Action.class, new Action.JsonTypeAdapter());
            StoreService.gson = builder.create();
        }
        return StoreService.gson;
    }

    public static StoreService getInstance() {
        if (StoreService.instance == null) {
            AppLogger.debug(TAG, "creating instance");
            StoreService.instance = new StoreService();
        }
        return StoreService.instance;
    }

    private File getPersistenceFile(File persistenceDir) {
        return new File(persistenceDir, "store_v" + STORE_VERSION + "." + id + ".json");
    }

    /**
     * The state is written here first and renamed onto the real file only after the write
     * completes.
     */
    private File getPersistenceTempFile(File persistenceDir) {
        return new File(persistenceDir, "store_v" + STORE_VERSION + "." + id + ".json.tmp");
    }

    private void startPersistenceTimer() {
        // The thread is created only on the first start, or again after a stop has cleared it.
        if (persistenceHandler == null || persistenceHandlerThread == null) {
            persistenceHandlerThread = new HandlerThread("storeServicePersistnceHandlerThread");
            persistenceHandlerThread.start();
            persistenceHandler = new Handler(persistenceHandlerThread.getLooper());
        }

        // Pending runs are cleared first, so repeated active notifications leave a single
        // scheduled persist instead of stacking them.
        persistenceHandler.removeCallbacksAndMessages(null);
        persistenceHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // This runs on the persistence thread. The reschedule that follows keeps the
                // five-minute cycle going until stopPersistenceTimer.
                persist();
                startPersistenceTimer();
            }
        }, 1000 * 60 * 5); // persist every 5 minutes
    }

    private void stopPersistenceTimer() {
        if (persistenceHandler != null && persistenceHandlerThread != null) {
            persistenceHandler.removeCallbacksAndMessages(null);
            // Pending callbacks were just removed, so quitting loses no scheduled persist. Nulling
            // both fields lets the next start build a fresh thread.
            persistenceHandlerThread.quitSafely();
            persistenceHandler = null;
            persistenceHandlerThread = null;
        }
    }

    public void dispatch(Action action) {
        dispatch(action, null);
    }

    public RootState getState() {
        if (store == null) {
            // This returns null before setup has created the store.
            return null;
        }
        return store.getState();
    }

    public JsonObject getStateAsJsonObject() {
        if (store == null) return null;
        // The cast assumes RootState serializes to a JSON object.
        return (JsonObject) StoreService.getGson().toJsonTree(store.getState());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAppNotification(AppNotification notification) {
        // Notifications posted by dispatch carry Scope.target, so this check keeps them from being
        // dispatched a second time. Only incoming notifications that carry a window uuid are used.
        if (notification instanceof StoreNotification && !AppNotification.Scope.target.equals(notification.getScope()) && notification.getWindowUuid() != null) {
            StoreNotification storeNotification = (StoreNotification) notification;
            try {
                // The sender's uuid is passed on so the action is not mirrored back to that
                // window. Actions that fail to parse or dispatch are dropped.
                dispatch(StoreService.getGson().fromJson(storeNotification.getAction(), Action.class), notification.getWindowUuid());
            } catch (Exception e) {
                // ignore
            }
        } else if (notification instanceof ActionNotification) {
            ActionNotification actionNotification = (ActionNotification) notification;
            if ("webViewDestroyed".equals(actionNotification.getAction())) {
                // A destroyed web view is removed from every scope. Scopes left with empty sets
                // stay in the map.
                for (Map.Entry<String, HashSet<String>> entry : scopeRegistrations.entrySet()) {
                    entry.getValue().remove(actionNotification.getTarget());
                }
            }
        } else if (notification instanceof AppStateChangedNotification) {
            AppStateChangedNotification stateNotification = (AppStateChangedNotification) notification;
            if (AppStateChangedNotification.AppState.active.equals(stateNotification.getState())) {
                startPersistenceTimer();
            } else if (AppStateChangedNotification.AppState.inactive.equals(stateNotification.getState())) {
                stopPersistenceTimer();
                persist();
            }
        }
    }

    /**
     * This does nothing before setup. The method is synchronized so the timer thread and the main
     * thread never write the temp file at the same time.
     */
    public synchronized void persist() {
        if (persistenceDir == null || store == null) return;
        File tempFile = getPersistenceTempFile(persistenceDir);
        try (FileWriter writer = new FileWriter(tempFile)) {
            AppLogger.debug(TAG, "persist to temp file " + tempFile);
            // Only the persistable part of the state is written, not the whole RootState.
            JsonElement jsonElement = StoreService.getGson().toJsonTree(store.getState().getPersistableState());
            AppLogger.debug(TAG, "persist json of length " + jsonElement.toString().length());
            writer.write(jsonElement.toString());
            // The writer is closed explicitly so all content is flushed before the rename. The
            // second close from try-with-resources has no effect.
            writer.close();
            File targetFile = getPersistenceFile(persistenceDir);
            AppLogger.debug(TAG, "persisted " + tempFile.length() + " bytes to temp file, moving to " + targetFile);
            // The rename result is only logged. If the write or rename fails, the previous target
            // file is left in place.
            AppLogger.debug(TAG, "success? " + tempFile.renameTo(targetFile) + " ... " + targetFile.length());
        } catch (IOException e) {
            AppLogger.debug(TAG, "Error writing persistence file: " + e.getMessage());
        }
    }

    /**
     * Returns a snapshot of the requested part of the state and registers the target, so later
     * dispatches with exactly this scope string are mirrored to it. Throws if the store is not
     * ready or the scope is unknown. A registration still happens when the snapshot is empty
     * because a mandator or chat is missing.
     */
    public JsonObject registerWebViewForScope(String target, String scope) throws Exception {
        if (store == null) throw new Exception("store not ready");
        JsonObject res = new JsonObject();
        if ("profiles".equals(scope)) {
            res = (JsonObject) StoreService.getGson().toJsonTree(store.getState().getProfiles());
        } else if ("mediaItems".equals(scope)) {
            res = (JsonObject) StoreService.getGson().toJsonTree(store.getState().getMediaItems());
        } else if (scope.startsWith("chats.byMandator")) {
            // A scope like "chats.byMandator.7.chats.12" splits into [chats, byMandator, 7, chats,
            // 12], giving mandator id 7 and chat id 12.
            String parts[] = scope.split("\\.");
            String mandatorId = parts[2];
            ChatMandatorState chatMandatorState = store.getState().getChats().getByMandator().get(mandatorId);
            // A scope ending in "status" is checked before the chat-room form and returns the
            // mandator's status.
            if (scope.endsWith("status") && chatMandatorState != null) {
                res = (JsonObject) StoreService.getGson().toJsonTree(chatMandatorState.getStatus());
            } else if ("chats".equals(parts[3]) && chatMandatorState != null) {
                String chatId = parts[4];
                ChatRoomState chatState = chatMandatorState.getChats().get(chatId);
                if (chatState != null) {
                    res = (JsonObject) StoreService.getGson().toJsonTree(chatState);
                }
            }
        } else if ("badgeCounts".equals(scope)) {
            res = (JsonObject) StoreService.getGson().toJsonTree(store.getState().getBadgeCounts());
        } else {
            throw new Exception("invalid scope");
        }
        if (!scopeRegistrations.containsKey(scope)) {
            scopeRegistrations.put(scope, new HashSet<>());
        }
        HashSet<String> registeredTargets = scopeRegistrations.get(scope);
        registeredTargets.add(target);
        return res;
    }

    /**
     * The "*" scope makes dispatch mirror the reset to every registered web view. The reset state
     * is then written straight to disk on the calling thread.
     */
    public void reset() {
        dispatch(new StoreResetAction("*"), null);
        persist();
    }

    public void setup(File persistenceDir, long id) {
        this.persistenceDir = persistenceDir;
        this.id = id;
        RootState rootState = new RootState();
        // The file name depends on the id just stored, so that assignment must come first.
        File persistenceFile = getPersistenceFile(persistenceDir);
        AppLogger.debug(TAG, "setup " + persistenceFile + " " + persistenceFile.length());
        try (FileReader r = new FileReader(persistenceFile)) {
            rootState = StoreService.getGson().fromJson(r, RootState.class);
        } catch (Exception e) {
            // A missing or unreadable file is not fatal; the store then starts from a fresh
            // RootState.
            AppLogger.debug(TAG, "Error parsing persistence file: " + e.getMessage());
        }
        // Calling setup again replaces the store, and subscriptions made on the old store do not
        // carry over.
        store = new Store.Creator().create(new RootReducer(), rootState);
        try {
            EventBus.getDefault().register(this);
        } catch (EventBusException e) {
            e.printStackTrace();
        }
    }

    public redux.api.Store.Subscription subscribe(redux.api.Store.Subscriber listener) {
        // This returns null before setup, and no subscription is made.
        if (store == null) return null;
        return store.subscribe(listener);
    }

    public void dispatch(Action action, String targetUuid) {
        if (store == null) {
            // Before setup, actions are dropped, not queued.
            return;
        }
        HashSet<String> registeredTargets = new HashSet<>();
        // "*" sends the action to every registered web view. Any other scope reaches only the
        // targets registered for exactly that string, and an unregistered scope reaches none.
        if ("*".equals(action.getScope())) {
            for (Map.Entry<String, HashSet<String>> entry : scopeRegistrations.entrySet()) {
                registeredTargets.addAll(entry.getValue());
            }
        } else if (scopeRegistrations.containsKey(action.getScope())) {
            registeredTargets = scopeRegistrations.get(action.getScope());
        }
        for (String windowUuid : registeredTargets) {
            // The window the action came from is skipped. With a null targetUuid, every registered
            // target receives it.
            if (targetUuid == null || !targetUuid.equals(windowUuid)) {
                StoreNotification storeNotification = new StoreNotification();
                storeNotification.setScope(AppNotification.Scope.target);
                storeNotification.setWindowUuid(windowUuid);
                storeNotification.setAction(StoreService.getGson().toJsonTree(action).getAsJsonObject());
                EventBus.getDefault().post(storeNotification);
            }
        }
        // The local reducer runs only after all mirror notifications have been posted.
        store.dispatch(action);
    }
}
