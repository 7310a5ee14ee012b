/*
 * Runs chat flows end to end under Robolectric, with profile 101 on the main screen and a Peer
 * (profile 102) as the other side over the network. Before each test the backend and chat servers
 * are brought up and the peer logs in. main() then logs profile 101 in through the login page and
 * starts MainActivity from the intent that login launches. Tests drive the chat tab's page through
 * Page, by plugin calls and by store actions built as JSON text. They poll the store singleton's
 * state for mandator "101" until rooms, subscriptions and messages reach the expected status, and
 * use the peer both to seed messages and to check what reached the server.
 */
package rocks.castl.castl.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import org.apache.cordova.PluginResult;

import app.auth.DetailsFragment;
import app.media.DetailsFragmentStack;
import rocks.castl.castl.MainActivity;
import rocks.castl.castl.R;
import rocks.castl.castl.Servers;
import rocks.castl.castl.Session;
import rocks.castl.castl.cordova.CastlCordovaFragmentType;
import rocks.castl.castl.cordova.Page;
import rocks.castl.castl.login.LoginActivity;
import rocks.castl.castl.store.StoreService;
import rocks.castl.castl.store.state.ChatMandatorState;
import rocks.castl.castl.store.state.ChatMessageState;
import rocks.castl.castl.store.state.ChatRoomPhantomState;
import rocks.castl.castl.store.state.ChatRoomState;
import rocks.castl.castl.ui.chat.ChatFragment;
import rocks.castl.castl.ui.tabbar.TabBar;
import rocks.castl.castl.ui.topbar.TopBar;

/**
 * Chat as anna (profile 101) has it in MainActivity, against the chat stand-in, with ben (102) as
 * the other side.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /** Every main screen of this run: the page queue is static, so earlier screens' pages load too. */
    private static final List<MainActivity> STARTED = new ArrayList<>();

    /**
     * The other chat user, logged in again before each test once the servers are up.
     */
    private Peer ben;

    @Before
    public void servers() throws Exception {
        // Both servers must be up before Peer.login, which calls the REST service and then the
        // chat websocket.
        Servers.backend();
        Servers.chat();
        // The profile id goes into the chat login, so the peer's chat user id becomes
        // "102-castl-profile".
        ben = Peer.login("ben@castl.example", "rockit", 102);
    }

    /** Anna logs in on the login page; the main screen starts as LoginActivity starts it. */
    private static MainActivity main() throws Exception {
        // Session.form returns the activity whose login page Page.find then searches for.
        LoginActivity login = Session.form(Robolectric.buildActivity(LoginActivity.class).setup().get());
        Page.find(login).exec("CastlCordovaPlugin", "login", "[\"anna@castl.example\",\"stars4anna\"]");
        // One-element array so the polling lambda can hand the intent out.
        Intent[] intent = new Intent[1];
        // getNextStartedActivity takes the intent off the application's queue, so it is consumed
        // here and is not seen by later polls.
        Page.waitFor(() -> (intent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        // MainActivity is built from the very intent LoginActivity launched, so it gets the same
        // extras.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent[0]).setup().get();
        // Recorded so that chatTab can report ready for every screen's pages, not only this one's.
        STARTED.add(main);
        // chats() is null until the store holds mandator "101", so the null check must come before
        // the connected check.
        Page.waitFor(() -> chats() != null && chats().getStatus().isConnected());
        return main;
    }

    /**
     * Read afresh from the store singleton on each call; callers polling it see state changes as
     * the looper runs.
     */
    private static ChatMandatorState chats() {
        return StoreService.getInstance().getState().getChats().getByMandator().get("101");
    }

    /**
     * Null for a room the store does not know; assumes chats() is already non-null.
     */
    private static ChatRoomState room(String roomId) {
        return chats().getChats().get(roomId);
    }

    /**
     * True only if the room exists and any of its messages has both the given status and the given
     * "msg" text; tests poll it with waitFor.
     */
    private static boolean has(String roomId, String text, ChatMessageState.Status status) {
        ChatRoomState room = room(roomId);
        return room != null && room.getMessages().stream().anyMatch(m -> status.equals(m.getStatus()) && text.equals(m.getData().get("msg").getAsString()));
    }

    @Test
    public void connectsAndSyncsTheSubscriptionsWithTheirLastMessages() throws Exception {
        // The direct room with profile 101 is made, and the peer writes into it before the main
        // screen exists, so the message must arrive through the initial sync.
        String roomId = ben.roomWith(101);
        ben.say(roomId, "hi anna");

        main();

        Page.waitFor(() -> chats().getStatus().getSubscriptions().containsKey(roomId));
        // The subscription of a direct room carries the other profile's id, "102", as its name.
        assertEquals("102", chats().getStatus().getSubscriptions().get(roomId).getData().get("name").getAsString());
        Page.waitFor(() -> has(roomId, "hi anna", ChatMessageState.Status.DONE));
    }

    /** The chat tab's page, once ready; every page reports ready when loaded, as the web app does. */
    private static Page chatTab(MainActivity activity) {
        // Selecting the tab is what adds the ChatFragment under MainActivity.CHAT_FRAGMENT.
        activity.onTabSelected(TabBar.Tab.TAB_CHAT);
        ChatFragment[] chat = new ChatFragment[1];
        Page.waitFor(() -> {
            // Runs on each poll for all started screens; Page reports each page uuid only once, so
            // repeating this is harmless.
            STARTED.forEach(started -> Page.readyAll(started.getSupportFragmentManager()));
            chat[0] = (ChatFragment) activity.getSupportFragmentManager().findFragmentByTag(MainActivity.CHAT_FRAGMENT);
            // The fragment appears before its inner Cordova fragment, so both are waited for.
            return chat[0] != null && chat[0].getCastlCordovaFragment() != null;
        });
        return new Page(chat[0].getCastlCordovaFragment());
    }

    /** A store action sent by the page, as its script sends it. */
    private static void dispatch(Page page, String roomId, String fields) throws Exception {
        // Wraps the action in a storeNotification with this page's uuid and the scope
        // chats.byMandator.101.chats.<roomId>; fields are spliced in as raw JSON members, so
        // callers pass complete members with no leading or trailing comma.
        page.exec("CastlCordovaPlugin", "publishAppNotification", "[{\"name\":\"storeNotification\",\"windowUuid\":\""
                + page.fragment().getUuid() + "\",\"action\":{\"scope\":\"chats.byMandator.101.chats." + roomId
                + "\",\"mandatorId\":\"101\",\"roomId\":\"" + roomId + "\"," + fields + "}}]");
    }

    private static void send(Page page, String roomId, String text) throws Exception {
        // Text goes into the JSON unescaped. Example: send(page, "r1", "hello") adds one message
        // with id "draft--hello", status "new", _id "hello-id" and msg "hello".
        dispatch(page, roomId, "\"type\":\"CHAT_UPDATE_MESSAGES\",\"add\":[{\"id\":\"draft--" + text + "\",\"status\":\"new\",\"data\":{\"_id\":\""
                + text + "-id\",\"ts\":\"2024-06-01T10:00:00.000Z\",\"u\":\"101-castl-profile\",\"msg\":\"" + text + "\"}}]");
    }

    private static void subscribe(Page page, String roomId) throws Exception {
        dispatch(page, roomId, "\"type\":\"CHAT_SUBSCRIBE_ROOM\",\"webViewUuid\":\"" + page.fragment().getUuid() + "\"");
    }

    private static String currentPageUrl() {
        // Assumes the top of DetailsFragmentStack is a DetailsFragment; its config holds the route
        // the page was opened at.
        return ((DetailsFragment) DetailsFragmentStack.getCurrentFragment()).config.getUrl();
    }

    @Test
    public void theChatTabShowsTheListAndOpensRoomsAndTheCreatePage() throws Exception {
        MainActivity activity = main();
        Page page = chatTab(activity);
        assertEquals(CastlCordovaFragmentType.CHAT_LIST, page.fragment().getType());

        // Page.value unquotes the returned id; it must equal the peer's own direct room, which
        // im.create returns again rather than making a second one.
        String roomId = (String) Page.value(page.exec("CastlChatPlugin", "createOrGetChatForProfileId", "[\"102\"]"));
        assertEquals(ben.roomWith(101), roomId);
        // getStatus returns an int, hence the comparison with the enum's ordinal.
        assertEquals(PluginResult.Status.OK.ordinal(), page.exec("CastlChatPlugin", "createOrOpenChatForProfileId", "[\"102\"]").getStatus());
        assertTrue(activity.isChatVisible(roomId));

        // send, not exec: the result is not awaited, and the new page's URL is polled instead;
        // "/group" becomes "/chats/create/group".
        page.send("CastlChatPlugin", "openChatCreate", "[\"/group\"]", result -> { });
        Page.waitFor(() -> "/chats/create/group".equals(currentPageUrl()));
        page.exec("CastlChatPlugin", "openChatRoom", "[\"" + roomId + "\"]");
        // Checked right after exec returns, with no wait.
        assertEquals("/chats/room/" + roomId, currentPageUrl());
    }

    @Test
    public void aMessageFromThePageReachesTheServerAndComesBackDoneOrError() throws Exception {
        String roomId = ben.roomWith(101);
        Page page = chatTab(main());
        // monitoring (and with it sending) starts once the subscriptions are in
        Page.waitFor(() -> chats().getStatus().getSubscriptions().containsKey(roomId));

        send(page, roomId, "hello");
        Page.waitFor(() -> has(roomId, "hello", ChatMessageState.Status.DONE));
        // A size of one shows that the draft stays a single entry whose status moved to DONE,
        // rather than a second copy being added.
        assertEquals(1, room(roomId).getMessages().size());
        // The peer's view of the room history proves the server stored the message.
        assertTrue(ben.history(roomId).toString().contains("hello"));

        // An unknown room still gets the draft into the store, and its send ends in ERROR.
        send(page, "nosuchroom", "lost");
        Page.waitFor(() -> has("nosuchroom", "lost", ChatMessageState.Status.ERROR));
    }

    @Test
    public void aMessageFromBenArrivesThroughTheRoomStream() throws Exception {
        String roomId = ben.roomWith(101);
        ben.say(roomId, "first");
        Page page = chatTab(main());
        // Registers this page for the room's scope, which the later check on the page's last
        // script relies on.
        page.exec("CastlCordovaPlugin", "addStoreScope", "[\"" + page.fragment().getUuid() + "\",\"chats.byMandator.101.chats." + roomId + "\"]");
        subscribe(page, roomId);
        // the room's stream is open once anna has read it there
        Page.waitFor(() -> chats().getStatus().getSubscriptions().containsKey(roomId)
                && chats().getStatus().getSubscriptions().get(roomId).getData().get("unread").getAsInt() == 0);

        // Sent only after the stream is open, so it must arrive through that stream and not
        // through a sync.
        ben.say(roomId, "second");

        Page.waitFor(() -> has(roomId, "second", ChatMessageState.Status.DONE));
        // The new message must also have been pushed into the page's web view.
        Page.waitFor(() -> page.lastScript().contains("second"));
    }

    @Test
    public void thePhantomButtonRequestsAndEndsASession() throws Exception {
        String roomId = ben.roomWith(101);
        MainActivity activity = main();
        Page page = chatTab(activity);
        Page.waitFor(() -> chats().getStatus().getSubscriptions().containsKey(roomId));
        page.exec("CastlChatPlugin", "openChatRoom", "[\"" + roomId + "\"]");
        subscribe(page, roomId);
        // Kept to watch the phantom flag on the top bar.
        TopBar topBar = activity.findViewById(R.id.top_bar);

        // The first click requests a session: REQUESTED, with this profile's chat user id as
        // initiator.
        activity.onItemClick(TopBar.Item.ITEM_CHAT_PHANTOM);
        Page.waitFor(() -> room(roomId).getPhantomState() != null);
        assertEquals(ChatRoomPhantomState.Status.REQUESTED, room(roomId).getPhantomState().getStatus());
        assertEquals("101-castl-profile", room(roomId).getPhantomState().getInitiator());
        Page.waitFor(topBar::getPhantomChatActive);

        // The second click ends it; the state is cleared, the top bar flag goes off and the room
        // holds no messages.
        activity.onItemClick(TopBar.Item.ITEM_CHAT_PHANTOM);
        Page.waitFor(() -> room(roomId).getPhantomState() == null && !topBar.getPhantomChatActive());
        assertTrue(room(roomId).getMessages().isEmpty());
    }
}
