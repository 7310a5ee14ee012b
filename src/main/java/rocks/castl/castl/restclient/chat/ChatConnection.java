/*
 * Keeps one chat session for the current profile in step with the app's Redux-style store. It
 * opens a websocket through ChatSocket, authenticates in three sequential steps, fetches
 * subscriptions over the REST API and then listens to live streams. Server events and REST results
 * become ChatStatusUpdateAction, ChatUpdateMessagesAction and ChatRoomUpdateAction dispatches. A
 * store subscriber reacts to state changes by opening or closing room streams, loading history,
 * sending NEW messages and toggling typing. Per-room refreshes pass through updateQueue, which
 * handleQueue drains in staggered batches of up to PARALLEL_UPDATES, with runningUpdates counting
 * batch members still in flight. connect builds the per-session maps and disconnect sets them to
 * null, so many callbacks check for null before touching them.
 */
package rocks.castl.castl.restclient.chat;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.IOException;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import redux.api.Store;

import app.async.MainThreadCallback;
import app.async.ParallelTasks;
import app.async.SequentialTasks;
import app.auth.AppLogger;
import app.media.IsoDateFormatter;

import rocks.castl.castl.CastlApp;
import rocks.castl.castl.model.appnotification.ActionNotification;
import rocks.castl.castl.model.appnotification.AppNotification;
import rocks.castl.castl.model.appnotification.SimpleAppNotification;
import rocks.castl.castl.restclient.CastlRestClient;
import rocks.castl.castl.restclient.RequestMethod;
import rocks.castl.castl.store.StoreService;
import rocks.castl.castl.store.action.ChatRoomUpdateAction;
import rocks.castl.castl.store.action.ChatStatusUpdateAction;
import rocks.castl.castl.store.action.ChatUnsubscribeRoomAction;
import rocks.castl.castl.store.action.ChatUpdateMessagesAction;
import rocks.castl.castl.store.reducer.ChatReducer;
import rocks.castl.castl.store.state.ChatMandatorState;
import rocks.castl.castl.store.state.ChatMessageState;
import rocks.castl.castl.store.state.ChatRoomState;
import rocks.castl.castl.store.state.ChatStatusState;
import rocks.castl.castl.store.state.ChatSubscriptionState;

/**
 * Lazily created singleton. init must run before any other call, because it creates the HTTP
 * client, Gson and the session fields that the rest of the methods read.
 */
public class ChatConnection {
    private static final String TAG = ChatConnection.class.getSimpleName();

    static {
        AppLogger.enableTag(TAG);
    }

    private static String chatApiUrl() {
        return System.getProperty("castl.chat.url", "https://msg.chatserver.example");
    }

    /**
     * Content type for the Gson-encoded request bodies that apiRequest sends for POST and PATCH.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * Extra delay per batch position in handleQueue. With 500 here, the third room of a batch
     * (execution 2) starts 500 + 2 * 500 = 1500 ms after the batch is formed.
     */
    private static final int SUBSCRIPTION_UPDATE_DELAY = 500;
    /**
     * Upper bound on how many subscriptions StoreStateTask schedules for one sync, counted after
     * filtering and sorting.
     */
    private static final int MAX_SYNC_PER_SESSION = 300;
    /**
     * Largest number of room updates that handleQueue takes from updateQueue into one batch.
     */
    private static final int PARALLEL_UPDATES = 5;

    /**
     * Created in the constructor, so it is bound to the looper of the thread that first calls
     * getInstance. All delayed work, such as monitoring, reconnects and queued updates, is posted
     * through it.
     */
    private Handler handler;
    private ChatSocket chatSocket;

    private String currentProfileId;
    private String authToken;
    /**
     * Resume token returned by validateCastlAppUser in the second connect step. apiRequest refuses
     * to send anything while it is null.
     */
    private String chatToken;
    /**
     * Derived in init from the profile id, so profile 42 becomes "42-castl-profile". It is used as
     * the REST user header, in the typing payload and in the user stream name.
     */
    private String chatUserId;
    private ChatDelegate delegate;

    private Store.Subscription storeSubscription;
    /**
     * Last chat state object seen by the store subscriber. The subscriber compares by reference,
     * so an unchanged object is skipped without rescanning its rooms.
     */
    private ChatMandatorState previousStoreChatMandatorState;

    private static ChatConnection instance;

    /**
     * Room ids whose history request is in flight. This keeps repeated isLoadMore notifications
     * from starting a second request for the same room.
     */
    private Set<String> loadingRoomHistoryProgress;

    private OkHttpClient client;
    private Gson gson;

    /**
     * startMonitoring is a single Runnable instance, so removeCallbacks can cancel the pending
     * monitoring start. reconnectTimeOut stays non-null only while a reconnect is scheduled.
     */
    private Runnable startMonitoring;
    private Runnable reconnectTimeOut;
    /**
     * Rooms with a message stream. A room maps to false after subscribe is requested and to true
     * once the subscription is confirmed. A missing key means the room is not subscribed.
     */
    private Map<String, Boolean> openRooms;
    /**
     * Last typing flag sent per room. Only rooms whose stream was confirmed have an entry, and
     * setRoomTyping sends nothing for other rooms.
     */
    private Map<String, Boolean> roomIsTyping;
    /**
     * Local message ids already handed to the server, so a message still marked NEW is not sent
     * twice. The room stream also checks an incoming alias against this set to drop the local
     * copy.
     */
    private Set<String> scheduledMessages;

    /**
     * Count of non-API failures within the current batch. handleQueue resets it when a new batch
     * starts and triggers a reconnect when it reaches 5.
     */
    private int timeouts;
    /**
     * Room ids waiting for a REST refresh. Rooms with a confirmed stream are inserted at the front
     * and the rest are appended.
     */
    private ArrayList<String> updateQueue;
    /**
     * Number of rooms from the current batch whose update has not finished. handleQueue starts no
     * new batch until this is back to 0.
     */
    private int runningUpdates;
    /**
     * Pending refresh per room. A key means the room is queued; doSubscriptionUpdate removes the
     * entry when it runs, and disconnect sets the whole map to null.
     */
    private Map<String, ScheduledSubscriptionUpdate> scheduledSubscriptionUpdates;

    /**
     * Private constructor, so getInstance controls creation. The lambda is stored once so that the
     * same Runnable can later be removed from the handler.
     */
    private ChatConnection() {
        this.handler = new Handler();
        this.startMonitoring = () -> setupSubscriptionMonitoring();

        this.timeouts = 0;
        this.updateQueue = new ArrayList<>();
        this.runningUpdates = 0;
    }


    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static ChatConnection getInstance() {
        if (instance == null) {
            instance = new ChatConnection();
        }
        return instance;
    }


    /**
     * Calls deinit first, so a repeated init drops the previous session, listeners and socket
     * before the new profile's session starts. Connect, read and write each time out after 30
     * seconds.
     */
    public void init(String currentProfileId, String authToken, ChatDelegate delegate) {
        AppLogger.debug(TAG, "init");
        deinit();

        this.currentProfileId = currentProfileId;
        this.authToken = authToken;
        this.delegate = delegate;
        this.chatUserId = this.currentProfileId + "-castl-profile";

        final OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(30, TimeUnit.SECONDS);
        builder.readTimeout(30, TimeUnit.SECONDS);
        builder.writeTimeout(30, TimeUnit.SECONDS);
        this.client = builder.build();

        this.gson = new Gson();

        // Registration is needed for the @Subscribe method onAppNotification to receive EventBus
        // posts.
        EventBus.getDefault().register(this);

        connect();
    }


    /**
     * Clears credentials and the client before disconnect runs. From then on apiRequest returns
     * early and new requests are not sent.
     */
    public void deinit() {
        AppLogger.debug(TAG, "deinit");
        this.currentProfileId = null;
        this.authToken = null;
        this.chatUserId = null;
        this.client = null;
        this.gson = null;

        EventBus.getDefault().unregister(this);

        disconnect();
        // disconnect dropped the pending reconnect; the next session may schedule its own
        this.reconnectTimeOut = null;
    }


    /**
     * Delivered on the main thread. Only ActionNotification instances with the action
     * "webViewDestroyed" are handled; every other notification is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAppNotification(AppNotification notification) {
        if (notification instanceof  ActionNotification) {
            ActionNotification actionNotification = (ActionNotification) notification;
            if ("webViewDestroyed".equals(actionNotification.getAction())) {
                onWebViewDestroyed(actionNotification.getTarget());
            }
        }
    }


    /**
     * Starts a new session with fresh maps and zeroed counters, and cancels any pending monitoring
     * start or reconnect. The three steps run in order, each receiving the previous step's result
     * as o: the socket connect, then app-user validation, then login with the returned token.
     */
    private void connect() {
        AppLogger.debug(TAG, "connect");
        this.scheduledSubscriptionUpdates = new HashMap<>();
        this.openRooms = new HashMap<>();
        this.roomIsTyping = new HashMap<>();
        this.loadingRoomHistoryProgress = new HashSet<>();
        this.scheduledMessages = new HashSet<>();
        handler.removeCallbacks(startMonitoring);
        handler.removeCallbacks(reconnectTimeOut);
        // The socket object comes from ChatSocket's own getInstance and is kept in a field.
        // disconnect uses that field to close the socket and then sets it to null.
        chatSocket = ChatSocket.getInstance();
        this.runningUpdates = 0;
        this.timeouts = 0;

        SequentialTasks.Step[] steps = new SequentialTasks.Step[] {
                new SequentialTasks.Step() {
                    @Override
                    public void execute(MainThreadCallback mainThreadCallback, Object o) {
                        // Converts the REST base URL into a websocket URL by swapping the leading
                        // http for ws. This keeps the "s" of https, giving wss.
                        chatSocket.connect(chatApiUrl().replaceFirst("^http", "ws") + "/websocket/", mainThreadCallback);
                    }
                },
                new SequentialTasks.Step() {
                    @Override
                    public void execute(MainThreadCallback mainThreadCallback, Object o) {
                        // Here o is whatever the socket connect step passed on, logged as the
                        // session.
                        AppLogger.debug(TAG, "connection successful. session " + o + ", authenticating ...");

                        JsonObject authObject = new JsonObject();
                        JsonObject userObject = new JsonObject();
                        userObject.addProperty("appToken", authToken);
                        userObject.addProperty("chatProfileId", currentProfileId);
                        authObject.add("user", userObject);

                        JsonArray params = new JsonArray();
                        params.add(authObject);

                        // Sends the app token and profile id as a single-element params array. The
                        // reply is handed to the next step.
                        chatSocket.callMethod("validateCastlAppUser", params, mainThreadCallback);
                    }
                },
                new SequentialTasks.Step() {
                    @Override
                    public void execute(MainThreadCallback mainThreadCallback, Object o) {
                        AppLogger.debug(TAG, "authentication successful, perform login ...");
                        // Expects a reply shaped like {"token":{"token":"..."}}. Any other shape
                        // throws inside the step, which the final error callback handles.
                        chatToken = ((JsonObject) o).getAsJsonObject("token").get("token").getAsString();

                        JsonObject authDataObject = new JsonObject();
                        authDataObject.addProperty("resume", chatToken);

                        JsonArray params = new JsonArray();
                        params.add(authDataObject);

                        // Logs in with the resume token. Its result is what the final onSuccess
                        // receives.
                        chatSocket.callMethod("login", params, mainThreadCallback);
                    }
                },
        };
        // A failure in any step schedules one reconnect. On success the store is marked online,
        // and subscription monitoring starts after 2 seconds.
        new SequentialTasks(steps, new MainThreadCallback() {
                @Override
                public void onError(Throwable throwable) {
                    AppLogger.debug(TAG, "connection error: " + throwable);
                    throwable.printStackTrace();
                    startReconnectTimeout();
                }
                @Override
                public void onSuccess(Object o) {
                    AppLogger.debug(TAG, "connected");
                    updateStoreOnlineStatus(true);
                    handler.postDelayed(startMonitoring, 2000);
                }
        });
    }


    /**
     * Tears down the session. With the queue cleared, handleQueue reports loading done (when
     * timeouts is below 5), and pending handler work is cancelled before the socket and maps go
     * away.
     */
    private void disconnect() {
        AppLogger.debug(TAG, "disconnect");
        updateQueue.clear();
        handleQueue();
        handler.removeCallbacks(startMonitoring);
        handler.removeCallbacks(reconnectTimeOut);

        if (chatSocket != null) {
            chatSocket.disconnect();
            chatSocket = null;
        }
        // Marks the store offline under currentProfileId. When deinit is the caller, that id has
        // already been set to null.
        updateStoreOnlineStatus(false);
        this.scheduledSubscriptionUpdates = null;
        this.openRooms = null;
        // Unsubscribes from the store so no more state changes reach the subscriber that reads the
        // now-null maps.
        if (storeSubscription != null) {
            storeSubscription.unsubscribe();
            storeSubscription = null;
        }
        this.previousStoreChatMandatorState = null;
        this.loadingRoomHistoryProgress = null;
        this.scheduledMessages = null;
        this.timeouts = 0;
    }


    /**
     * Does nothing while a reconnect is already pending. Otherwise it disconnects and schedules
     * connect after 5 seconds.
     */
    private void startReconnectTimeout() {
        if (reconnectTimeOut != null) {
            return;
        }

        disconnect();
        AppLogger.debug(TAG, "scheduling reconnect");
        this.reconnectTimeOut = new Runnable() {
            @Override
            public void run() {
                // Cleared before connect, so that a failure during the new connect can schedule
                // the next attempt.
                reconnectTimeOut = null;
                connect();
            }
        };
        handler.postDelayed(reconnectTimeOut, 5000);
    }


    /**
     * Fetches subscriptions changed since the stored timestamp, or all of them when none is
     * stored. It then applies the changes to the store, queues room refreshes, listens for live
     * subscription changes and finally subscribes to the store.
     */
    private void setupSubscriptionMonitoring() {
        AppLogger.debug(TAG, "setupSubscriptionMonitoring, on main " + (Looper.myLooper() == Looper.getMainLooper()));
        final Map<String, Object> parameters = new HashMap<>();
        final Date updatedSince = getStoreChatStatusState().getLastSubscriptionsUpdateTimestamp();
        if (updatedSince != null) {
            parameters.put("updatedSince", IsoDateFormatter.getInstance().format(updatedSince));
        }
        apiRequest("/api/v1/subscriptions.get", RequestMethod.GET, parameters, new MainThreadCallback() {
            @Override
            public void onError(Throwable throwable) {
                throwable.printStackTrace();
                startReconnectTimeout();
            }

            @Override
            public void onSuccess(Object o) {
                // The session may have been torn down while the request was in flight. If so, the
                // result is dropped.
                if (chatSocket == null) {
                    return;
                }

                final JsonObject result = (JsonObject) o;
                final Map<String, ChatSubscriptionState> subscriptions = new HashMap<>();
                final List<String> removedSubscriptions = new ArrayList<>();
                Date newDate = null;

                // Entries without an object shape or a "rid" are skipped. The newest parsable
                // _updatedAt across both lists becomes the next timestamp.
                for (JsonElement updateElement : result.getAsJsonArray("update")) {
                    if (!updateElement.isJsonObject() || !updateElement.getAsJsonObject().has("rid")) {
                        continue;
                    }
                    JsonObject object = updateElement.getAsJsonObject();
                    String roomId = object.get("rid").getAsString();
                    try {
                        Date date = IsoDateFormatter.getInstance().parse(object.get("_updatedAt").getAsString());
                        if (newDate == null || date.after(newDate)) {
                            newDate = date;
                        }
                    } catch (Exception e) {
                        // ignore ...
                        AppLogger.debug(TAG, "Error parsing date: " + e.getMessage());
                    }
                    ChatSubscriptionState subscriptionState = getStoreSubscriptionState(roomId);
                    // Keeps the stored last message and overlays the new subscription fields onto
                    // the stored data. Keys the server did not send survive unchanged.
                    subscriptions.put(roomId, new ChatSubscriptionState(roomId, subscriptionState.getLastMessage(), mergeJsonObjects(subscriptionState.getData(), jsonForSubscription(object))));
                }

                // Removed rooms also count toward the newest timestamp. A date that fails to parse
                // is ignored without logging.
                for (JsonElement removeElement : result.getAsJsonArray("remove")) {
                    if (!removeElement.isJsonObject() || !removeElement.getAsJsonObject().has("rid")) {
                        continue;
                    }
                    JsonObject object = removeElement.getAsJsonObject();
                    String roomId = object.get("rid").getAsString();
                    try {
                        Date date = IsoDateFormatter.getInstance().parse(object.get("_updatedAt").getAsString());
                        if (newDate == null || date.after(newDate)) {
                            newDate = date;
                        }
                    } catch (Exception e) {
                        // ignore ...
                    }
                    removedSubscriptions.add(roomId);
                }

                // Dispatches only when something changed, so an empty reply leaves the stored
                // timestamp as it was.
                if (subscriptions.size() > 0 || removedSubscriptions.size() > 0) {
                    ChatStatusUpdateAction action = new ChatStatusUpdateAction(currentProfileId);
                    if (newDate != null) {
                        // Stores the newest date minus one minute, so the next fetch overlaps the
                        // last one. For example, a newest update at 12:00:30 is stored as
                        // 11:59:30.
                        action.setLastSubscriptionsUpdateTimestamp(new Date(newDate.getTime() - 60000));
                    }
                    if (subscriptions.size() > 0) {
                        action.setUpdatedSubscriptions(subscriptions);
                    }
                    if (removedSubscriptions.size() > 0) {
                        action.setRemovedSubscriptions(removedSubscriptions);
                    }
                    StoreService.getInstance().dispatch(action);
                }

                // Runs the scheduling on an AsyncTask. Rooms changed in this reply are always
                // selected for refresh, even when they have no unread messages.
                new StoreStateTask().execute(subscriptions);

                // Listens on the user stream keyed by chatUserId. A "removed" operation drops the
                // room from the store, and any other operation merges the new fields and queues
                // that room for refresh.
                chatSocket.subscribe("stream-notify-user", chatUserId + "/subscriptions-changed", new MainThreadCallback() {
                    @Override
                    public void onError(Throwable throwable) {
                    }

                    @Override
                    public void onSuccess(Object o) {
                        final ChatSocket.SubscriptionEvent event = (ChatSocket.SubscriptionEvent) o;
                        final String roomId = event.getData().get("rid").getAsString();

                        if ("removed".equals(event.getOperation())) {
                            final ChatStatusUpdateAction action = new ChatStatusUpdateAction(currentProfileId);
                            final List<String> removedSubscriptions = new ArrayList<>(1);
                            removedSubscriptions.add(roomId);
                            action.setRemovedSubscriptions(removedSubscriptions);
                            StoreService.getInstance().dispatch(action);
                        } else {
                            ChatSubscriptionState subscriptionState = getStoreSubscriptionState(roomId);
                            ChatStatusUpdateAction action = new ChatStatusUpdateAction(currentProfileId);
                            final Map<String, ChatSubscriptionState> updatedSubscriptions = new HashMap<>(1);
                            updatedSubscriptions.put(roomId, new ChatSubscriptionState(subscriptionState.getId(), subscriptionState.getLastMessage(), mergeJsonObjects(subscriptionState.getData(), jsonForSubscription(event.getData()))));
                            action.setUpdatedSubscriptions(updatedSubscriptions);
                            StoreService.getInstance().dispatch(action);

                            // Queues the room and then tries to start a batch. If a batch is still
                            // running, handleQueue returns and the room waits.
                            scheduleSubscriptionUpdate(roomId);
                            handleQueue();
                        }
                    }
                }, null);

                // The store subscription starts only after the first subscription sync has been
                // dispatched.
                subscribeStore();
            }
        });
    }


    /**
     * Runs on every store change. For this profile's rooms it opens or closes message streams,
     * starts history loads, syncs this user's typing flag and sends messages in NEW status.
     */
    private void subscribeStore() {
        storeSubscription = StoreService.getInstance().subscribe(new Store.Subscriber() {
            @Override
            public void onStateChanged() {
                final ChatMandatorState chatMandatorState = StoreService.getInstance().getState().getChats().getByMandator().get(currentProfileId);
                // A missing profile state is ignored. The same object as last time means nothing
                // relevant changed, so the rooms are not scanned again.
                if (chatMandatorState == null || chatMandatorState == previousStoreChatMandatorState) {
                    return;
                }
                previousStoreChatMandatorState = chatMandatorState;

                for (final Map.Entry<String, ChatRoomState> chatRoomStateEntry : chatMandatorState.getChats().entrySet()) {
                    final String roomId = chatRoomStateEntry.getKey();
                    final ChatRoomState chatRoomState = chatRoomStateEntry.getValue();

                    // An active subscription means some view needs this room, so a message stream
                    // is opened if none exists yet.
                    if (chatRoomState.getActiveSubscriptions().size() > 0 && !openRooms.containsKey(roomId)) {
                        startRoomUpdates(roomId);
                    }
                    if (chatRoomState.isLoadMore()) {
                        loadRoomHistory(roomId);
                    }
                    // Compares this user's presence in the store's typing list with the flag last
                    // sent. The socket is called only when the two differ.
                    if (roomIsTyping.containsKey(roomId)) {
                        final boolean isTyping = chatRoomState.getTypingUsers().contains(chatUserId);
                        if (isTyping != roomIsTyping.get(roomId)) {
                            setRoomTyping(roomId, isTyping);
                        }
                    }
                    // Every store change lists the NEW messages again. sendMessage's
                    // scheduledMessages check keeps each one from being posted twice.
                    for (ChatMessageState message : chatRoomState.getMessages()) {
                        if (message.getStatus().equals(ChatMessageState.Status.NEW)) {
                            sendMessage(roomId, message);
                        }
                    }
                }

                // openRooms is null after disconnect. Returning here skips the cleanup loop below.
                if (openRooms == null) {
                    return;
                }

                // iterate over a copy, stopRoomUpdates removes entries from openRooms
                for (String token : new ArrayList<>(openRooms.keySet())) {
                    // Closes the stream when the room is gone from the store or no view subscribes
                    // to it any more.
                    if (!chatMandatorState.getChats().containsKey(token) || chatMandatorState.getChats().get(token).getActiveSubscriptions().size() == 0) {
                        stopRoomUpdates(token);
                    }
                }
            }
        });
    }


    /**
     * Opens the message stream for a room once. The first callback handles each message event, and
     * the second handles the outcome of the subscription itself.
     */
    private void startRoomUpdates(final String roomId) {
        if (chatSocket == null) {
            return;
        }
        if (openRooms == null) {
            return;
        }
        if (openRooms.containsKey(roomId)) {
            return;
        }
        // The placeholder false is set before subscribing, so calls made while the subscription is
        // pending return at the containsKey check.
        openRooms.put(roomId, false);
        final ChatSocket socket = this.chatSocket;
        socket.subscribe("stream-room-messages", roomId, new MainThreadCallback() {
            @Override
            public void onError(Throwable throwable) {
                AppLogger.debug(TAG, "error during roomUpdate: " + throwable.getMessage());
            }

            @Override
            public void onSuccess(Object o) {
                final ChatSocket.SubscriptionEvent event = (ChatSocket.SubscriptionEvent) o;
                // Events are matched to stored messages by server _id. An unknown id is added as a
                // DONE message, while a known one is updated only when its unread flag changed.
                final String id = event.getData().get("_id").getAsString();
                final JsonObject data = jsonForMessage(event.getData());
                boolean update = false;
                ChatRoomState chatRoomState = getStoreChatRoomState(roomId);
                int messageIndex = ChatReducer.indexOfMessage(chatRoomState.getMessages(), id);
                if (messageIndex >= 0) {
                    ChatMessageState message = chatRoomState.getMessages().get(messageIndex);
                    boolean unread = message.getData().has("unread") && message.getData().get("unread").getAsBoolean();
                    // jsonForMessage always sets "unread", so this read cannot fail. Unread flags
                    // are compared as booleans.
                    if (data.get("unread").getAsBoolean() != unread) {
                        ChatUpdateMessagesAction action = new ChatUpdateMessagesAction(currentProfileId, roomId);
                        List<ChatMessageState> updateMessages = new ArrayList<>(1);
                        updateMessages.add(new ChatMessageState(message.getId(), message.getStatus(), data));
                        action.setUpdate(updateMessages);
                        StoreService.getInstance().dispatch(action);
                    }
                } else {
                    update = true;
                    ChatUpdateMessagesAction action = new ChatUpdateMessagesAction(currentProfileId, roomId);
                    List<ChatMessageState> insertMessages = new ArrayList<>(1);
                    insertMessages.add(new ChatMessageState(id, ChatMessageState.Status.DONE, data));
                    action.setAdd(insertMessages);
                    // sendMessage puts the local id in alias. When the server's copy arrives, the
                    // local placeholder with that id is removed in the same action.
                    if (event.getData().has("alias")) {
                        final String alias = event.getData().get("alias").getAsString();
                        if (!"".equals(alias) && scheduledMessages.contains(alias)) {
                            List<String> removeMessages = new ArrayList<>(1);
                            removeMessages.add(alias);
                            action.setRemove(removeMessages);
                        }
                    }
                    StoreService.getInstance().dispatch(action);
                }
                // Only newly added user messages, which have an empty or missing "t", update the
                // subscription's last message. The newest stored message is used, or JSON null
                // when the room is empty.
                if (update && (!data.has("t") || "".equals(data.get("t").getAsString()))) {
                    final ChatSubscriptionState subscriptionState = getStoreSubscriptionState(roomId);
                    chatRoomState = getStoreChatRoomState(roomId);
                    ChatMessageState lastMessage = null;
                    if (chatRoomState.getMessages().size() > 0) {
                        lastMessage = chatRoomState.getMessages().get(chatRoomState.getMessages().size() - 1);
                    }
                    ChatStatusUpdateAction action = new ChatStatusUpdateAction(currentProfileId);
                    final Map<String, ChatSubscriptionState> updatedSubscriptions = new HashMap<>(1);
                    updatedSubscriptions.put(roomId, new ChatSubscriptionState(subscriptionState.getId(), lastMessage == null ? JsonNull.INSTANCE : lastMessage.getData(), subscriptionState.getData()));
                    action.setUpdatedSubscriptions(updatedSubscriptions);
                    StoreService.getInstance().dispatch(action);
                }
                // Marks the room read on the server while a view is subscribed and the delegate
                // reports that chat as visible.
                if (chatRoomState.getActiveSubscriptions().size() > 0 && delegate.isChatVisible(roomId)) {
                    final JsonArray params = new JsonArray();
                    params.add(roomId);
                    chatSocket.callMethod("readMessages", params, null);
                }
            }
        }, new MainThreadCallback() {
            @Override
            public void onError(Throwable throwable) {
                // A failed subscription removes the room from openRooms, so the next store change
                // can try again.
                if (openRooms == null) {
                    return;
                }
                openRooms.remove(roomId);
            }

            @Override
            public void onSuccess(Object o) {
                // The room may have been closed while the subscription was pending. Typing and
                // read-state work starts only if the room is still wanted.
                if (openRooms.containsKey(roomId)) {
                    // Sets true to mark the stream as confirmed. Creating the typing entry here
                    // lets setRoomTyping and the store subscriber handle this room from now on.
                    openRooms.put(roomId, true);
                    roomIsTyping.put(roomId, false);

                    final JsonArray params = new JsonArray();
                    params.add(roomId);
                    chatSocket.callMethod("readMessages", params, null);

                    // Each typing event adds the user to, or removes them from, the room's typing
                    // list in the store.
                    chatSocket.subscribe("stream-notify-room", roomId + "/typing", new MainThreadCallback() {
                        @Override
                        public void onError(Throwable throwable) {
                        }

                        @Override
                        public void onSuccess(Object o) {
                            final ChatSocket.SubscriptionEvent event = (ChatSocket.SubscriptionEvent) o;
                            final String userId = event.getData().get("userId").getAsString();
                            final Boolean isTyping = event.getData().get("isTyping").getAsBoolean();
                            final ChatRoomUpdateAction action = new ChatRoomUpdateAction(currentProfileId, roomId);
                            if (isTyping) {
                                action.setAddTypingUser(userId);
                            } else {
                                action.setRemoveTypingUser(userId);
                            }
                            StoreService.getInstance().dispatch(action);
                        }
                    }, null);

                    // Checks messages still marked unread locally against the server right after
                    // the stream opens.
                    updateRoomReadStates(roomId);
                }
            }
        });
    }

    /**
     * Closes a room's streams. If this user's typing flag is still on, false is sent first,
     * because setRoomTyping needs the roomIsTyping entry that is removed next.
     */
    private void stopRoomUpdates(final String roomId) {
        if (chatSocket == null) {
            return;
        }
        if (openRooms == null) {
            return;
        }
        if (!openRooms.containsKey(roomId)) {
            return;
        }
        if (Boolean.TRUE.equals(roomIsTyping.get(roomId))) {
            setRoomTyping(roomId, false);
        }
        openRooms.remove(roomId);
        roomIsTyping.remove(roomId);
        final ChatSocket socket = this.chatSocket;
        socket.unsubscribe("stream-room-messages", roomId);
        socket.unsubscribe("stream-notify-room", roomId + "/typing");
    }


    /**
     * Sends one getMessage request per locally unread message. When the server reports it read,
     * the message is replaced with the server copy in DONE status; errors are ignored.
     */
    private void updateRoomReadStates(final String roomId) {
        final ChatRoomState chatRoomState = getStoreChatRoomState(roomId);

        for (ChatMessageState messageState : chatRoomState.getMessages()) {
            if (messageState.getData().has("unread") && messageState.getData().get("unread").getAsBoolean()) {
                final Map<String, Object> parameters = new HashMap<>();
                parameters.put("msgId", messageState.getId());
                apiRequest("/api/v1/chat.getMessage", RequestMethod.GET, parameters, new MainThreadCallback() {
                    @Override
                    public void onError(Throwable throwable) {
                    }

                    @Override
                    public void onSuccess(Object o) {
                        final JsonObject data = (JsonObject) o;
                        final String messageId = data.getAsJsonObject().get("_id").getAsString();
                        final JsonObject message = data.getAsJsonObject("message");
                        if (!message.get("unread").getAsBoolean()) {
                            ChatUpdateMessagesAction action = new ChatUpdateMessagesAction(currentProfileId, roomId);
                            List<ChatMessageState> updateMessages = new ArrayList<>(1);
                            updateMessages.add(new ChatMessageState(messageId, ChatMessageState.Status.DONE, message));
                            action.setUpdate(updateMessages);
                            StoreService.getInstance().dispatch(action);
                        }
                    }
                });
            }
        }
    }

    /**
     * Scans every profile, not only the current one, and unsubscribes the destroyed web view from
     * each room it was subscribed to. The store subscriber then closes streams left without active
     * subscriptions.
     */
    private void onWebViewDestroyed(final String destroyedWebViewId) {
        for (Map.Entry<String, ChatMandatorState> profileEntry : StoreService.getInstance().getState().getChats().getByMandator().entrySet()) {
            for (Map.Entry<String, ChatRoomState> chatEntry : profileEntry.getValue().getChats().entrySet()) {
                if (chatEntry.getValue().getActiveSubscriptions().contains(destroyedWebViewId)) {
                    final ChatUnsubscribeRoomAction unsubscribeRoomAction = new ChatUnsubscribeRoomAction(profileEntry.getKey(), chatEntry.getKey(), destroyedWebViewId);
                    StoreService.getInstance().dispatch(unsubscribeRoomAction);
                }
            }
        }
    }

    /**
     * Starts the next batch only when no update from the previous batch is running, so batches
     * never overlap. Each room's start is staggered on the handler.
     */
    private void handleQueue() {
        // Five non-API failures in one batch are taken to mean a broken connection. The queue is
        // abandoned for a reconnect and loading is reported finished.
        if (timeouts == 5) {
            // something wrong with the connection, start a reconnect
            AppLogger.debug(TAG, "too many timeouts, reconnecting");
            timeouts = 0;
            startReconnectTimeout();
            EventBus.getDefault().post(new SimpleAppNotification(SimpleAppNotification.Name.CHAT_LOADING, 0));
            return;
        }
        if (updateQueue.size() == 0) {
            EventBus.getDefault().post(new SimpleAppNotification(SimpleAppNotification.Name.CHAT_LOADING, 0));
            AppLogger.debug(TAG, "handleQueue all done");
            return;
        } else if (runningUpdates >= 1) {
            return;
        }
        this.timeouts = 0;
        AppLogger.debug(TAG, "handleQueue " + updateQueue.size() + " " + runningUpdates);
        // Queue length before removal, used for progress. A queue of 12 reports 12, 11, 10 and so
        // on as the batch's rooms start.
        final int queueSize = updateQueue.size();
        final List<String> roomIds = new ArrayList<>(PARALLEL_UPDATES);
        // Takes up to PARALLEL_UPDATES rooms from the front. Each one increments runningUpdates
        // before it is scheduled.
        while (runningUpdates < PARALLEL_UPDATES && updateQueue.size() > 0) {
            runningUpdates++;
            roomIds.add(updateQueue.remove(0));
        }

        for (int i = 0; i < roomIds.size(); i++) {
            final int execution = i;
            // Delay is 500 ms plus 500 ms per position, plus another 500 ms on an emulator. Five
            // rooms start at 500, 1000, 1500, 2000 and 2500 ms, or 1000 to 3000 ms on an emulator.
            handler.postDelayed(() -> runQueuedUpdate(queueSize, execution, roomIds),
                    500 + (execution * SUBSCRIPTION_UPDATE_DELAY) + (CastlApp.isEmulator() ? 500 : 0));
        }
    }

    /**
     * Posts how many rooms remain counting this one, then runs the REST refresh for the room at
     * this batch position.
     */
    private void runQueuedUpdate(int queueSize, int execution, List<String> roomIds) {
        EventBus.getDefault().post(new SimpleAppNotification(SimpleAppNotification.Name.CHAT_LOADING, queueSize - execution));
        String roomId = roomIds.get(execution);
        doSubscriptionUpdate(roomId, true);
    }


    /**
     * Sends a locally created message at most once while its id stays in scheduledMessages. The
     * message is marked PROGRESS, posted through REST, and on success replaced by the server's
     * copy.
     */
    private void sendMessage(final String roomId, final ChatMessageState message) {
        if (scheduledMessages.contains(message.getId())) {
            return;
        }

        // Recorded before posting, because the store change caused by the PROGRESS dispatch calls
        // the subscriber again while the status may still read NEW.
        this.scheduledMessages.add(message.getId());
        // Posting defers the dispatch to a later main-loop turn instead of dispatching from inside
        // the store subscriber that called this method.
        handler.post(new Runnable() {
            @Override
            public void run() {
                final ChatUpdateMessagesAction action = new ChatUpdateMessagesAction(currentProfileId, roomId);
                List<ChatMessageState> updateMessages = new ArrayList<>(1);
                updateMessages.add(new ChatMessageState(message.getId(), ChatMessageState.Status.PROGRESS, null));
                action.setUpdate(updateMessages);
                StoreService.getInstance().dispatch(action);

                // Reuses a server id already stored on the message, for example on a resend.
                // Otherwise a random UUID becomes the message _id.
                String id;
                if (message.getData().get("_id") != null && !message.getData().get("_id").isJsonNull()) {
                    id = message.getData().get("_id").getAsString();
                } else {
                    id = UUID.randomUUID().toString();
                }

                final Map<String, Object> messageMap = new HashMap<>();
                messageMap.put("_id", id);
                messageMap.put("rid", roomId);
                messageMap.put("alias", message.getId());
                messageMap.put("msg", message.getData().get("msg").getAsString());
                if (message.getData().has("attachments")) {
                    messageMap.put("attachments", message.getData().getAsJsonArray("attachments"));
                }

                // The body carries the message fields both at the top level and nested under
                // "message".
                final Map<String, Object> parameters = new HashMap<>(messageMap);
                parameters.put("message", messageMap);

                apiRequest("/api/v1/chat.sendMessage", RequestMethod.POST, parameters, new MainThreadCallback() {
                    @Override
                    public void onError(Throwable throwable) {
                        // A non-2xx reply whose body mentions a duplicate key is ignored. The
                        // message stays in PROGRESS and remains in scheduledMessages.
                        if (throwable instanceof ChatApiException) {
                            final ChatApiException exception = (ChatApiException) throwable;
                            if (exception.getStatusCode() > 299 && exception.getBody() != null && exception.getBody().contains("duplicate key error")) {
                                return;
                            }
                        }
                        // Any other failure marks the message ERROR and removes it from
                        // scheduledMessages, so it can be sent again if its status returns to NEW.
                        final ChatUpdateMessagesAction action = new ChatUpdateMessagesAction(currentProfileId, roomId);
                        final List<ChatMessageState> updateMessages = new ArrayList<>(1);
                        updateMessages.add(new ChatMessageState(message.getId(), ChatMessageState.Status.ERROR, null));
                        action.setUpdate(updateMessages);
                        StoreService.getInstance().dispatch(action);
                        if (scheduledMessages != null) {
                            scheduledMessages.remove(message.getId());
                        }
                    }

                    @Override
                    public void onSuccess(Object o) {
                        // Adds the server copy under its server id and removes the local copy in
                        // one action. The stream echo finds the id already stored and does not add
                        // it again.
                        final JsonObject jsonMessage = ((JsonObject) o).getAsJsonObject("message");
                        final ChatUpdateMessagesAction action = new ChatUpdateMessagesAction(currentProfileId, roomId);
                        final List<ChatMessageState> addMessages = new ArrayList<>(1);
                        addMessages.add(new ChatMessageState(jsonMessage.get("_id").getAsString(), ChatMessageState.Status.DONE, jsonForMessage(jsonMessage)));
                        action.setAdd(addMessages);
                        final List<String> removeMessages = new ArrayList<>(1);
                        removeMessages.add(message.getId());
                        action.setRemove(removeMessages);
                        StoreService.getInstance().dispatch(action);
                    }
                });
            }
        });
    }


    /**
     * Loads up to 20 older messages for a room once per isLoadMore request. Either outcome clears
     * loadMore in the store.
     */
    private void loadRoomHistory(final String roomId) {
        if (loadingRoomHistoryProgress.contains(roomId)) {
            return;
        }
        loadingRoomHistoryProgress.add(roomId);

        final ChatRoomState chatRoomState = getStoreChatRoomState(roomId);
        // request history
        final Map<String, Object> parameters = new HashMap<>();
        parameters.put("roomId", roomId);
        parameters.put("count", String.valueOf(20));
        if (chatRoomState.getMessages().size() > 0) {
            // The first stored message is the oldest, since other methods treat the last as the
            // newest. Its ts is sent as "latest", so the server returns messages before it.
            parameters.put("latest", chatRoomState.getMessages().get(0).getData().get("ts").getAsString());
        }

        // The endpoint depends on the room type stored in the subscription data: direct, private
        // group or channel.
        apiRequest(messageHistoryUrlFor(getStoreSubscriptionState(roomId)), RequestMethod.GET, parameters, new MainThreadCallback() {
            @Override
            public void onError(Throwable throwable) {
                // The set can be null if the session was torn down while the request ran.
                if (loadingRoomHistoryProgress != null) {
                    loadingRoomHistoryProgress.remove(roomId);
                }
                final ChatRoomUpdateAction action = new ChatRoomUpdateAction(currentProfileId, roomId);
                // allLoaded stays false, so a later isLoadMore can try again.
                action.setLoadMore(false);
                action.setAllLoaded(false);
                StoreService.getInstance().dispatch(action);
            }

            @Override
            public void onSuccess(Object result) {
                final JsonArray resultChatMessages = ((JsonObject) result).getAsJsonArray("messages");
                // update messages
                final ChatUpdateMessagesAction action = new ChatUpdateMessagesAction(currentProfileId, roomId);
                final List<ChatMessageState> addMessages = new ArrayList<>(resultChatMessages.size());
                for (JsonElement element : resultChatMessages) {
                    final JsonObject jsonMessage = element.getAsJsonObject();
                    final String messageId = jsonMessage.get("_id").getAsString();
                    final JsonObject messageData = jsonForMessage(jsonMessage);
                    addMessages.add(new ChatMessageState(messageId, ChatMessageState.Status.DONE, messageData));
                }
                action.setAdd(addMessages);
                StoreService.getInstance().dispatch(action);
                if (loadingRoomHistoryProgress != null) {
                    loadingRoomHistoryProgress.remove(roomId);
                }
                final ChatRoomUpdateAction roomUpdateAction = new ChatRoomUpdateAction(currentProfileId, roomId);
                roomUpdateAction.setLoadMore(false);
                // Fewer than 10 results marks the history complete. For example, 7 returned sets
                // allLoaded to true and 20 sets it to false.
                roomUpdateAction.setAllLoaded(resultChatMessages.size() < 10);
                StoreService.getInstance().dispatch(roomUpdateAction);
            }
        });
    }

    /**
     * Sends only for rooms with a confirmed stream and only when the flag changes. The payload is
     * [roomId + "/typing", chatUserId, flag].
     */
    private void setRoomTyping(final String roomId, final boolean isTyping) {
        if (roomIsTyping.containsKey(roomId) && roomIsTyping.get(roomId) != isTyping && chatSocket != null) {
            roomIsTyping.put(roomId, isTyping);

            JsonArray params = new JsonArray();
            params.add(roomId + "/typing");
            params.add(chatUserId);
            params.add(isTyping);
            chatSocket.callMethod("stream-notify-room", params, null);
        }
    }


    /**
     * Copies the subscription fields the app stores. Gson stores a missing field as JSON null.
     * _updatedAt may arrive as {"$date": millis} or as a string, and either way it becomes an ISO
     * string under "ts".
     */
    private JsonObject jsonForSubscription(JsonObject from) {
        final JsonObject target = new JsonObject();
        target.add("rid", from.get("rid"));
        target.add("t", from.get("t"));
        target.add("name", from.get("name"));
        target.add("open", from.get("open"));
        target.add("alert", from.get("alert"));
        target.add("unread", from.get("unread"));
        if (from.get("_updatedAt").isJsonObject()) {
            long date = from.getAsJsonObject("_updatedAt").get("$date").getAsLong();
            target.addProperty("ts", IsoDateFormatter.getInstance().format(new Date(date)));
        } else {
            target.addProperty("ts", from.get("_updatedAt").getAsString());
        }
        return target;
    }

    /**
     * Reduces a server message to the sender id, text, unread flag (false when absent) and ts
     * normalised to an ISO string. "t" and "attachments" are copied only when present.
     */
    private JsonObject jsonForMessage(JsonObject jsonMessage) {
        final JsonObject messageData = new JsonObject();
        messageData.add("u", jsonMessage.getAsJsonObject("u").get("_id"));
        messageData.add("msg", jsonMessage.get("msg"));
        messageData.addProperty("unread", (jsonMessage.has("unread") && jsonMessage.get("unread").getAsBoolean()));
        if (jsonMessage.get("ts").isJsonObject()) {
            long date = jsonMessage.getAsJsonObject("ts").get("$date").getAsLong();
            messageData.addProperty("ts", IsoDateFormatter.getInstance().format(new Date(date)));
        } else {
            messageData.add("ts", jsonMessage.get("ts"));
        }
        if (jsonMessage.has("t")) {
            messageData.add("t", jsonMessage.get("t"));
        }
        if (jsonMessage.has("attachments")) {
            messageData.add("attachments", jsonMessage.get("attachments"));
        }
        return messageData;
    }


    /**
     * Passes the server URL and chat token only when going online. An offline update carries just
     * the connected flag.
     */
    private void updateStoreOnlineStatus(final Boolean isConnected) {
        ChatStatusUpdateAction action = new ChatStatusUpdateAction(currentProfileId);
        action.setConnected(isConnected);
        if (isConnected) {
            action.setServerUrl(chatApiUrl());
            action.setAuthToken(chatToken);
        }
        StoreService.getInstance().dispatch(action);
    }

    /**
     * Package-private accessors for the current session's ids. Both are null after deinit.
     */
    String getCurrentProfileId() {
        return currentProfileId;
    }

    String getChatUserId() {
        return chatUserId;
    }

    /**
     * Returns an empty status whenever the profile has no chat state yet, because the missing map
     * entry raises a NullPointerException that is caught here.
     */
    public ChatStatusState getStoreChatStatusState() {
        try {
            return StoreService.getInstance().getState().getChats().getByMandator().get(currentProfileId).getStatus();
        } catch (NullPointerException e) {
            return new ChatStatusState();
        }
    }

    /**
     * Falls back to a subscription with no last message and empty data. Callers can then read and
     * merge data without null checks, though fields such as "t" may still be absent.
     */
    private ChatSubscriptionState getStoreSubscriptionState(String roomId) {
        ChatSubscriptionState subscriptionState = getStoreChatStatusState().getSubscriptions().get(roomId);
        if (subscriptionState == null) {
            subscriptionState = new ChatSubscriptionState(roomId, null, new JsonObject());
        }
        return subscriptionState;
    }

    /**
     * Returns an empty room state when the profile or the room is missing, so callers can read
     * messages without null checks.
     */
    private ChatRoomState getStoreChatRoomState(String roomId) {
        try {
            final ChatRoomState chatRoomState = StoreService.getInstance().getState().getChats().getByMandator().get(currentProfileId).getChats().get(roomId);
            if (chatRoomState == null) {
                return new ChatRoomState();
            }
            return chatRoomState;
        } catch (NullPointerException e) {
            return new ChatRoomState();
        }
    }


    /**
     * Shallow merge into a new object where additive wins on shared keys. For example,
     * {"t":"p","name":"a"} merged with {"name":"b"} gives {"t":"p","name":"b"}.
     */
    private JsonObject mergeJsonObjects(JsonObject state, JsonObject additive) {
        final JsonObject merged = new JsonObject();
        for (Map.Entry<String, JsonElement> entry : state.entrySet()) {
            merged.add(entry.getKey(), entry.getValue());
        }
        for (Map.Entry<String, JsonElement> entry : additive.entrySet()) {
            merged.add(entry.getKey(), entry.getValue());
        }
        return merged;
    }

    /**
     * Sends a REST call authenticated with the user id and chat token headers. It returns without
     * calling back when there is no token yet. The parsed JSON object or a Throwable is handed to
     * fulfill, and non-2xx replies become a ChatApiException carrying the status code and body.
     */
    void apiRequest(String path, RequestMethod requestMethod, Map<String, Object> parameters, MainThreadCallback mainThreadCallback) {
        if (chatToken == null || chatUserId == null) {
            return;
        }
        Request.Builder requestBuilder = new Request.Builder();
        HttpUrl.Builder httpBuilder;
        try {
            httpBuilder = HttpUrl.get(new URL(chatApiUrl() + path)).newBuilder();
        } catch (Exception e) {
            mainThreadCallback.fulfill(e);
            return;
        }
        switch (requestMethod) {
            case GET:
                // For GET, each parameter becomes a query parameter through toString and the
                // request has no body.
                for (String parameterName : parameters.keySet()) {
                    httpBuilder.addQueryParameter(parameterName, parameters.get(parameterName).toString());
                }
                requestBuilder.method(requestMethod.name(), null);
                break;
            case POST:
            case PATCH:
                // gson is null after deinit. The request is then dropped without a callback.
                if (gson == null) {
                    return;
                }
                final RequestBody body = RequestBody.create(JSON, gson.toJson(parameters));
                requestBuilder.method(requestMethod.name(), body);
                break;
            default:
        }
        requestBuilder.url(httpBuilder.build());
        requestBuilder.addHeader("X-User-Id", chatUserId);
        requestBuilder.addHeader("X-Auth-token", chatToken);
        final Request request = requestBuilder.build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (mainThreadCallback == null) {
                    return;
                }
                mainThreadCallback.fulfill(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (mainThreadCallback == null) {
                    return;
                }
                if (response.isSuccessful()) {
                    try {
                        // Only a JSON object body counts as success. Any other body, or a parse
                        // failure, is delivered as the caught exception.
                        final JsonObject object = (JsonObject) new JsonParser().parse(response.body().string());
                        mainThreadCallback.fulfill(object);
                    } catch (Exception e) {
                        mainThreadCallback.fulfill(e);
                    }
                } else {
                    final String error = response.body().string();
                    AppLogger.debug(TAG, "apiRequest RESPONSE ERROR: " + path + " - " + error);
                    mainThreadCallback.fulfill(new ChatApiException(response.code(), error));
                }
            }
        });
    }

    /**
     * Maps the room type "d", "p" or "c" to its history endpoint, and returns null for any other
     * type.
     */
    private String messageHistoryUrlFor(ChatSubscriptionState subscriptionState) {
        String t = subscriptionState.getData().get("t").getAsString();

        if ("d".equals(t)) {
            return "/api/v1/im.history";
        } else if ("p".equals(t)) {
            return "/api/v1/groups.history";
        } else if ("c".equals(t)) {
            return "/api/v1/channels.history";
        }
        return null;
    }

    /**
     * Queues a REST refresh for a room that is open or is a channel. Rooms without a stored type
     * are skipped, and a missing open flag counts as closed.
     */
    private void scheduleSubscriptionUpdate(String roomId) {
        final ChatSubscriptionState subscriptionState = getStoreSubscriptionState(roomId);
        String t;
        boolean open;
        try {
            t = subscriptionState.getData().get("t").getAsString();
            try {
                open = subscriptionState.getData().get("open").getAsBoolean();
            } catch (NullPointerException e) {
                open = false;
            }
        } catch (NullPointerException e) {
            return;
        }

        if (!open && !"c".equals(t)) {
            return;
        }

        // A confirmed stream makes the room count as open, which gives an interval of 1000 ms
        // instead of 200 and puts the room at the front of the queue.
        boolean isOpen = openRooms.containsKey(roomId) && openRooms.get(roomId).equals(true);
        long timeInterval = isOpen ? 1000 : 200;
        if (!scheduledSubscriptionUpdates.containsKey(roomId)) {
            // A new entry is created only for private groups or rooms without a confirmed stream.
            // A direct room with a confirmed stream and no pending entry is not queued.
            if ("p".equals(t) || !isOpen) {
                final ArrayList<ChatMessageState> subscriptionMessages = getStoreChatRoomState(roomId).getMessages();
                // The ts of the newest stored message is sent as "oldest", so only newer messages
                // are fetched. An empty room passes null, which asks for a single message.
                final String oldestDate = subscriptionMessages.size() > 0 ? subscriptionMessages.get(subscriptionMessages.size() - 1).getData().get("ts").getAsString() : null;
                ScheduledSubscriptionUpdate scheduledSubscriptionUpdate = new ScheduledSubscriptionUpdate(oldestDate, timeInterval);
                scheduledSubscriptionUpdates.put(roomId, scheduledSubscriptionUpdate);
                if (isOpen) {
                    updateQueue.add(0, roomId);
                } else {
                    updateQueue.add(roomId);
                }
            }
        } else {
            // An already pending room is moved rather than duplicated, to the front or back
            // depending on whether its stream is confirmed.
            updateQueue.remove(roomId);
            if (isOpen) {
                updateQueue.add(0, roomId);
            } else {
                updateQueue.add(roomId);
            }
        }
    }

    private void doSubscriptionUpdate(final String roomId) {
        doSubscriptionUpdate(roomId, false);
    }

    /**
     * Runs one room's refresh from the batch: the history request, plus info and members requests
     * for private groups. The results then update messages, the subscription's last message and
     * the group data.
     */
    private void doSubscriptionUpdate(final String roomId, final boolean already_running) {
        final ScheduledSubscriptionUpdate update;
        try {
            // The map is null after disconnect. The NullPointerException caught here ends the
            // call.
            update = scheduledSubscriptionUpdates.remove(roomId);
        } catch (NullPointerException e) {
            return;
        }
        if (update == null) {
            handleQueue();
            return;
        }

        final ChatSubscriptionState subscriptionState = getStoreSubscriptionState(roomId);

        final String apiEndpoint = messageHistoryUrlFor(subscriptionState);
        if (apiEndpoint == null) {
            handleQueue();
            return;
        }

        final List<ParallelTasks.ParallelTask> parallelTasks = new ArrayList<>(1);
        final Map<String, Object> messageParameters = new HashMap<>();
        messageParameters.put("roomId", roomId);
        // Without an oldest date only the newest message is fetched. With one, count is dropped
        // and every message since that date is requested.
        messageParameters.put("count", String.valueOf(1));
        messageParameters.put("unreads", "true");
        if (update.getOldest() != null) {
            messageParameters.remove("count");
            messageParameters.put("oldest", update.getOldest());
        }
        parallelTasks.add(new ParallelTasks.ParallelTask() {
            @Override
            public void execute(MainThreadCallback mainThreadCallback) {
                apiRequest(apiEndpoint, RequestMethod.GET, messageParameters, mainThreadCallback);
            }
        });

        // Private groups also fetch info and members. The results list follows the order the tasks
        // were added: history, info, members.
        if ("p".equals(subscriptionState.getData().get("t").getAsString())) {
            final Map<String, Object> infoParameters = new HashMap<>();
            infoParameters.put("roomId", roomId);
            parallelTasks.add(new ParallelTasks.ParallelTask() {
                @Override
                public void execute(MainThreadCallback mainThreadCallback) {
                    apiRequest("/api/v1/groups.info", RequestMethod.GET, infoParameters, mainThreadCallback);
                }
            });

            parallelTasks.add(new ParallelTasks.ParallelTask() {
                @Override
                public void execute(MainThreadCallback mainThreadCallback) {
                    apiRequest("/api/v1/groups.members", RequestMethod.GET, infoParameters, mainThreadCallback);
                }
            });
        }

        if (parallelTasks.size() == 0) {
            runningUpdates--;
            handleQueue();
        }
        new ParallelTasks(parallelTasks.toArray(new ParallelTasks.ParallelTask[parallelTasks.size()]), new MainThreadCallback() {
            @Override
            public void onError(Throwable throwable) {
                // A 400 reply with "error-room-not-found" removes the subscription. Other API
                // errors are only logged, while non-API failures count toward the reconnect
                // threshold.
                if (throwable instanceof ChatApiException) {
                    if (((ChatApiException) throwable).getStatusCode() == 400) {
                        JsonObject body = ((ChatApiException) throwable).getJsonBody();
                        if (body.has("errorType") && "error-room-not-found".equals(body.get("errorType").getAsString())) {
                            final ChatStatusUpdateAction action = new ChatStatusUpdateAction(currentProfileId);
                            final List<String> removedSubscriptions = new ArrayList<>(1);
                            removedSubscriptions.add(roomId);
                            action.setRemovedSubscriptions(removedSubscriptions);
                            StoreService.getInstance().dispatch(action);
                        }
                    }
                } else {
                    timeouts++;
                }
                AppLogger.debug(TAG, "onError " + roomId + " " + timeouts + ", on main " + (Looper.myLooper() == Looper.getMainLooper()) + " " + throwable);
                runningUpdates--;
                handleQueue();
            }

            @Override
            public void onSuccess(Object result) throws ParseException {
                boolean updateSubscription = false;
                final List<Object> results = (List<Object>) result;

                final JsonArray resultChatMessages = ((JsonObject) results.get(0)).getAsJsonArray("messages");
                // New messages from the history reply are added as DONE. Messages whose ids are
                // already stored go through the same add action.
                if (resultChatMessages.size() > 0) {
                    // update messages
                    final ChatUpdateMessagesAction action = new ChatUpdateMessagesAction(currentProfileId, roomId);
                    final List<ChatMessageState> addMessages = new ArrayList<>(resultChatMessages.size());
                    for (JsonElement element : resultChatMessages) {
                        final JsonObject jsonMessage = element.getAsJsonObject();
                        final String messageId = jsonMessage.get("_id").getAsString();
                        final JsonObject messageData = jsonForMessage(jsonMessage);
                        addMessages.add(new ChatMessageState(messageId, ChatMessageState.Status.DONE, messageData));
                    }
                    action.setAdd(addMessages);
                    StoreService.getInstance().dispatch(action);
                }

                final ChatRoomState chatRoomState = getStoreChatRoomState(roomId);

                // The subscription may have been removed while the requests ran. The update then
                // ends here, still releasing its batch slot.
                final ChatSubscriptionState subscriptionState = getStoreChatStatusState().getSubscriptions().get(roomId);
                if (subscriptionState == null) {
                    AppLogger.debug(TAG, "subscriptionState is null");
                    runningUpdates--;
                    handleQueue();
                    return;
                }
                JsonElement subscriptionLastMessage = subscriptionState.getLastMessage();
                JsonObject subscriptionData = subscriptionState.getData();

                if (chatRoomState.getMessages().size() > 0) {
                    ChatMessageState lastUserMessage = null;
                    // Scans from the newest message backwards for the latest one without a system
                    // type "t".
                    for (int i = chatRoomState.getMessages().size() - 1; i >= 0; i--) {
                        final ChatMessageState message = chatRoomState.getMessages().get(i);
                        if (!message.getData().has("t") || "".equals(message.getData().get("t").getAsString())) {
                            lastUserMessage = message;
                            break;
                        }
                    }
                    // The subscription's last message is replaced when it is missing or JSON null,
                    // or when its ts differs from that user message.
                    if (lastUserMessage != null && (subscriptionLastMessage == null || subscriptionLastMessage.isJsonNull() || !subscriptionLastMessage.getAsJsonObject().get("ts").getAsString().equals(lastUserMessage.getData().get("ts").getAsString()))) {
                        updateSubscription = true;
                        subscriptionLastMessage = lastUserMessage.getData();
                    }
                }


                // For private groups, the topic, the owner's id and the list of member ids are
                // merged into the subscription data, which always triggers a subscription update.
                if ("p".equals(subscriptionState.getData().get("t").getAsString())) {
                    JsonObject groupInfo = ((JsonObject) results.get(1));
                    JsonObject groupMembers = ((JsonObject) results.get(2));

                    final JsonObject updatedSubscriptionData = new JsonObject();
                    updatedSubscriptionData.addProperty("topic", groupInfo.getAsJsonObject("group").get("topic").getAsString());
                    updatedSubscriptionData.addProperty("owner", groupInfo.getAsJsonObject("group").getAsJsonObject("u").get("_id").getAsString());

                    final JsonArray updatedMembers = new JsonArray();
                    final JsonArray membersArray = groupMembers.getAsJsonArray("members");
                    for (JsonElement e : membersArray) {
                        updatedMembers.add(e.getAsJsonObject().get("_id").getAsString());
                    }
                    updatedSubscriptionData.add("members", updatedMembers);
                    updatedSubscriptionData.addProperty("owner", groupInfo.getAsJsonObject("group").getAsJsonObject("u").get("_id").getAsString());

                    subscriptionData = mergeJsonObjects(subscriptionData, updatedSubscriptionData);

                    updateSubscription = true;
                }

                if (updateSubscription) {
                    ChatStatusUpdateAction action = new ChatStatusUpdateAction(currentProfileId);
                    final Map<String, ChatSubscriptionState> updatedSubscriptions = new HashMap<>(1);
                    updatedSubscriptions.put(roomId, new ChatSubscriptionState(subscriptionState.getId(), subscriptionLastMessage, subscriptionData));
                    action.setUpdatedSubscriptions(updatedSubscriptions);
                    StoreService.getInstance().dispatch(action);
                }

                // When the room has a phantom state and its newest message is more than 1800 *
                // 1000 ms (30 minutes) old, a message with an "end" phantom attachment is added
                // from this user.
                if (chatRoomState.getPhantomState() != null) {
                    ChatMessageState lastMessage = chatRoomState.getMessages().get(chatRoomState.getMessages().size() - 1);
                    Date lastMessageDate = IsoDateFormatter.getInstance().parse(lastMessage.getData().get("ts").getAsString());
                    Date refDate = new Date(new Date().getTime() - (1800 * 1000));
                    if (lastMessageDate.before(refDate)) {
                        final ChatUpdateMessagesAction action = new ChatUpdateMessagesAction(currentProfileId, roomId);
                        final List<ChatMessageState> addMessages = new ArrayList<>(1);
                        List<JsonObject> attachments = new ArrayList<>();
                        attachments.add(ChatMessageState.createPhantomAttachment(chatRoomState.getPhantomState().getSessionId(), "end"));
                        addMessages.add(ChatMessageState.create(chatUserId, "", attachments));
                        action.setAdd(addMessages);
                        StoreService.getInstance().dispatch(action);
                    }
                }

                // Every path through a started update must decrement once and call handleQueue, or
                // the next batch would never start.
                runningUpdates--;
                handleQueue();
            }
        });
    }


    /**
     * Pending refresh for one room: the ts to fetch from, which is null for a single latest
     * message, and the interval chosen when it was queued.
     */
    public static class ScheduledSubscriptionUpdate {
        public final long timeInterval;
        private String oldest;

        public ScheduledSubscriptionUpdate(String oldest, long timeInterval) {
            this.oldest = oldest;
            this.timeInterval = timeInterval;
        }

        public String getOldest() {
            return oldest;
        }
    }

    /**
     * Chooses which rooms to refresh after a subscription sync. It runs the selection off the main
     * thread and then starts the queue from onPostExecute, which Android runs on the main thread.
     */
    public class StoreStateTask extends AsyncTask<Map<String, ChatSubscriptionState>, Void, Void> {
        private StoreStateTask() {
        }

        @Override
        public Void doInBackground(Map<String, ChatSubscriptionState>... params) {
            AppLogger.debug(TAG, "preparing sync ... ");
            long start = System.currentTimeMillis();
            GregorianCalendar calendar = new GregorianCalendar();
            calendar.add(Calendar.MONTH, -1);
            Date threshold = calendar.getTime();
            // Keeps subscriptions whose ts falls within the last month and that either lack a last
            // message, have unread messages or were just changed on the server.
            List<Map.Entry<String, ChatSubscriptionState>> subscriptions = getStoreChatStatusState().getSubscriptions().entrySet()
                    .stream()
                    .filter(e -> CastlRestClient.getGson().fromJson(e.getValue().getData().get("ts"), Date.class).after(threshold)
                            && (e.getValue().getLastMessage() == null || e.getValue().getLastMessage().isJsonNull() || e.getValue().getData().get("unread").getAsInt() > 0 || params[0].containsKey(e.getKey())))
                    .sorted((a, b) -> {
                        // Sorts by more unread messages first, then by newer ts. For example,
                        // unread 3 comes before unread 0, and at equal unread counts a ts of 12:00
                        // comes before 11:00.
                        Date aTs = CastlRestClient.getGson().fromJson(a.getValue().getData().get("ts"), Date.class);
                        Date bTs = CastlRestClient.getGson().fromJson(b.getValue().getData().get("ts"), Date.class);
                        if (a.getValue().getData().get("unread").getAsInt() > b.getValue().getData().get("unread").getAsInt()) {
                            return -1;
                        } else if (a.getValue().getData().get("unread").getAsInt() < b.getValue().getData().get("unread").getAsInt()) {
                            return 1;
                        }
                        if (aTs.after(bTs)) {
                            return -1;
                        } else if (bTs.after(aTs)) {
                            return 1;
                        }
                        return 0;
                    })
                    .collect(Collectors.toList());
            for (int i = 0; i < subscriptions.size(); i++) {
                // Stops after MAX_SYNC_PER_SESSION rooms. With 450 candidates, only the first 300
                // in sorted order are queued.
                if (i >= MAX_SYNC_PER_SESSION) {
                    break;
                }
                Map.Entry<String, ChatSubscriptionState> subscription = subscriptions.get(i);
                scheduleSubscriptionUpdate(subscription.getKey());
            }
            AppLogger.debug(TAG, "preparing took ... " + (System.currentTimeMillis() - start) + " milliseconds.");
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            AppLogger.debug(TAG, "proceed with queue ..." + updateQueue.size());
            // Starts the first batch once all selected rooms are queued.
            handleQueue();
        }
    }
}
