/*
 * Reduces chat actions into a per-mandator tree, where ChatState maps a mandator id to a
 * ChatMandatorState holding a connection status and a map of room id to ChatRoomState. reduce
 * copies the mandator map, then sends status updates to reduceChatStatus and room actions to
 * reduceChatRoom. reduceChatRoom handles subscribe and unsubscribe itself and passes message
 * changes to reduceChatMessages and room detail changes to reduceRoomUpdate. Changed parts are
 * rebuilt as new maps, lists and state objects rather than edited in place, and unknown mandators
 * or rooms start from empty default states.
 */
package rocks.castl.castl.store.reducer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import redux.api.Reducer;

import rocks.castl.castl.store.action.ChatAction;
import rocks.castl.castl.store.action.ChatRoomAction;
import rocks.castl.castl.store.action.ChatRoomUpdateAction;
import rocks.castl.castl.store.action.ChatStatusUpdateAction;
import rocks.castl.castl.store.action.ChatSubscribeRoomAction;
import rocks.castl.castl.store.action.ChatUnsubscribeRoomAction;
import rocks.castl.castl.store.action.ChatUpdateMessagesAction;
import rocks.castl.castl.store.state.ChatMandatorState;
import rocks.castl.castl.store.state.ChatMessageState;
import rocks.castl.castl.store.state.ChatRoomPhantomState;
import rocks.castl.castl.store.state.ChatRoomState;
import rocks.castl.castl.store.state.ChatState;
import rocks.castl.castl.store.state.ChatStatusState;
import rocks.castl.castl.store.state.ChatSubscriptionState;

public class ChatReducer implements Reducer<ChatState> {

    /**
     * Linear scan that returns the position of the first message with the given id, or -1 if there
     * is none; because of it the add, update and remove loops below are quadratic in the list
     * size.
     */
    public static int indexOfMessage(ArrayList<ChatMessageState> messages, String id) {
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).getId().equals(id)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Applies the action's add, update and remove lists in that order to a copy of the room's
     * messages, and recomputes the phantom state when phantom messages are added. The existing
     * phantom state is copied first, so the branches below can replace or clear it without
     * touching the old state.
     */
    private ChatRoomState reduceChatMessages(ChatRoomState state, ChatUpdateMessagesAction action) {
        ChatRoomPhantomState newPhantomState = null;
        if (state.getPhantomState() != null) {
            newPhantomState = new ChatRoomPhantomState(state.getPhantomState().getSessionId(), state.getPhantomState().getStatus(), state.getPhantomState().getInitiator());
        }

        ArrayList<ChatMessageState> newMessages = new ArrayList<>(state.getMessages());
        int indexOfMessage;

        if (action.getAdd() != null) {
            int added = 0;
            // Set only for newly added, non-draft messages that carry a phantom action; drafts and
            // already known ids never trigger the phantom recomputation.
            boolean messageWithPhantomSession = false;

            for (ChatMessageState addedMessage : action.getAdd()) {
                indexOfMessage = indexOfMessage(newMessages, addedMessage.getId());
                // Messages whose id is already present are skipped, so delivering the same add
                // twice changes nothing and only new ids count toward added.
                if (indexOfMessage == -1) {
                    newMessages.add(addedMessage);
                    added++;

                    if (!addedMessage.hasDraftId() && addedMessage.getPhantomAction() != null) {
                        messageWithPhantomSession = true;
                    }
                }
            }

            // Sorting is skipped when nothing new was added, so an add list made up only of known
            // ids leaves the order as it was.
            if (added > 0) {
                Collections.sort(newMessages, new Comparator<ChatMessageState>() {
                    @Override
                    public int compare(ChatMessageState o1, ChatMessageState o2) {
                        // A message with no data or no "ts" string falls back to the empty string
                        // through the swallowed exception, so it sorts before any message with a
                        // timestamp. The comparison is on strings, not numbers: "9" sorts after
                        // "10", so numeric order holds only for timestamps of equal length.
                        // Collections.sort is stable, so equal keys keep their insertion order.
                        String settlementA = "";
                        String settlementB = "";

                        try {
                            settlementA = o1.getData().get("ts").getAsString();
                        } catch (Exception e) {
                        }

                        try {
                            settlementB = o2.getData().get("ts").getAsString();
                        } catch (Exception e) {
                        }

                        return settlementA.compareTo(settlementB);
                    }
                });
            }

            if (messageWithPhantomSession) {
                // find latest phantom action
                ChatMessageState phantomMessage = null;
                String phantomAction = null;

                // Walks backwards through the sorted list and stops at the newest message with any
                // phantom action, which may be an older message rather than one just added; when
                // the loop ends, phantomAction holds that message's action, or null if none was
                // found.
                for (int i = newMessages.size() - 1; i >= 0 && phantomMessage == null; i--) {
                    phantomAction = newMessages.get(i).getPhantomAction();
                    if (phantomAction != null) {
                        phantomMessage = newMessages.get(i);
                    }
                }

                String phantomSession = phantomMessage != null ? phantomMessage.getPhantomSession() : null;

                // A session id is required too; a phantom action without a session leaves both the
                // copied phantom state and the message list as they were.
                if (phantomMessage != null && phantomAction != null && phantomSession != null) {
                    // "request" always starts a fresh REQUESTED state for that message's session,
                    // with the initiator taken from the "u" field of its data.
                    if ("request".equals(phantomAction)) {
                        newPhantomState = new ChatRoomPhantomState(phantomSession, ChatRoomPhantomState.Status.REQUESTED, phantomMessage.getData().get("u").getAsString());
                    } else if ("start".equals(phantomAction)) {
                        // For "start", an existing phantom state keeps its session id and
                        // initiator and only has its status set to STARTED.
                        if (newPhantomState == null) {
                            // no current phantom state: rebuild it from the latest start message of this session
                            ChatMessageState startMessage = null;
                            // Scanning from the end, the first match is phantomMessage itself,
                            // because it is the newest message with any phantom action and it is a
                            // start of this session.
                            for (int i = newMessages.size() - 1; i >= 0 && startMessage == null; i--) {
                                if ("start".equals(newMessages.get(i).getPhantomAction()) && phantomSession.equals(newMessages.get(i).getPhantomSession())) {
                                    startMessage = newMessages.get(i);
                                }
                            }

                            if (startMessage != null) {
                                newPhantomState = new ChatRoomPhantomState(startMessage.getPhantomSession(), ChatRoomPhantomState.Status.STARTED, startMessage.getData().get("u").getAsString());
                            }
                        } else {
                            newPhantomState = new ChatRoomPhantomState(newPhantomState.getSessionId(), ChatRoomPhantomState.Status.STARTED, newPhantomState.getInitiator());
                        }
                    } else {
                        // Any other phantom action value clears the phantom state.
                        newPhantomState = null;
                    }

                    // get rid of messages with old phantom sessions
                    String newPhantomSession = newPhantomState != null ? newPhantomState.getSessionId() : null;
                    ArrayList<ChatMessageState> newNewMessages = new ArrayList<>(newMessages.size());
                    for (ChatMessageState message : newMessages) {
                        if (message.hasDraftId() || message.getPhantomSession() == null || message.getPhantomSession().equals(newPhantomSession)) {
                            newNewMessages.add(message);
                        }
                    }
                    newMessages = newNewMessages;
                }
            }
        }

        // Updates run after the adds and the sort, so they can target messages added by the same
        // action; ids that are not present are ignored. A null status or data in the update keeps
        // the old value. The list is not re-sorted here, even if an update changes the "ts" in a
        // message's data.
        if (action.getUpdate() != null) {
            for (ChatMessageState updatedMessage : action.getUpdate()) {
                indexOfMessage = indexOfMessage(newMessages, updatedMessage.getId());
                if (indexOfMessage >= 0) {
                    ChatMessageState oldMessage = newMessages.get(indexOfMessage);
                    newMessages.set(indexOfMessage, new ChatMessageState(
                            updatedMessage.getId(),
                            updatedMessage.getStatus() != null ? updatedMessage.getStatus() : oldMessage.getStatus(),
                            updatedMessage.getData() != null ? updatedMessage.getData() : oldMessage.getData()
                    ));
                }
            }
        }

        // Removal is by id and unknown ids are ignored; only the first match is removed, and the
        // add path never inserts an id that is already present.
        if (action.getRemove() != null) {
            for (String removeMessageId : action.getRemove()) {
                indexOfMessage = indexOfMessage(newMessages, removeMessageId);
                if (indexOfMessage >= 0) {
                    newMessages.remove(indexOfMessage);
                }
            }
        }

        // Loading flags, typing users and subscriptions carry over unchanged; only the phantom
        // state and the messages may differ.
        return new ChatRoomState(
                state.isLoadMore(),
                state.isAllLoaded(),
                state.getTypingUsers(),
                state.getActiveSubscriptions(),
                newPhantomState,
                newMessages
        );
    }

    /**
     * Dispatches on the room action subtype; an unhandled subtype returns the same state object.
     * Active subscriptions are a list of web view uuids that the contains check keeps free of
     * duplicates.
     */
    private ChatRoomState reduceChatRoom(ChatRoomState state, ChatRoomAction action) {
        if (action instanceof ChatSubscribeRoomAction) {
            ArrayList<String> newSubscriptions = new ArrayList<>(state.getActiveSubscriptions());

            ChatSubscribeRoomAction addSubscriptionAction = (ChatSubscribeRoomAction) action;

            if (!newSubscriptions.contains(addSubscriptionAction.getWebViewUuid())) {
                newSubscriptions.add(addSubscriptionAction.getWebViewUuid());
            }

            return new ChatRoomState(
                    state.isLoadMore(),
                    state.isAllLoaded(),
                    state.getTypingUsers(),
                    newSubscriptions,
                    state.getPhantomState(),
                    state.getMessages()
            );
        }

        if (action instanceof ChatUnsubscribeRoomAction) {
            ArrayList<String> newSubscriptions = new ArrayList<>(state.getActiveSubscriptions());

            String removedSubscription = ((ChatUnsubscribeRoomAction) action).getWebViewUuid();

            // This is remove(Object), so it drops the first occurrence of the uuid; removing a
            // uuid that isn't there is a no-op.
            newSubscriptions.remove(removedSubscription);

            // clear typing users list if no subscription is active anymore
            ArrayList<String> newTypingUsers;
            if (newSubscriptions.size() == 0) {
                newTypingUsers = new ArrayList<>();
            } else {
                newTypingUsers = state.getTypingUsers();
            }

            return new ChatRoomState(
                    state.isLoadMore(),
                    state.isAllLoaded(),
                    newTypingUsers,
                    newSubscriptions,
                    state.getPhantomState(),
                    state.getMessages()
            );
        }

        if (action instanceof ChatUpdateMessagesAction) {
            return reduceChatMessages(state, (ChatUpdateMessagesAction) action);
        }

        if (action instanceof ChatRoomUpdateAction) {
            return reduceRoomUpdate(state, (ChatRoomUpdateAction) action);
        }

        return state;
    }

    /**
     * Updated subscription entries overwrite by key before removals run, so an id found in both
     * lists ends up removed. Each scalar field is replaced only when the action's value is
     * non-null, so null means "leave unchanged": an action carrying only connected=false keeps the
     * server URL, token and timestamp.
     */
    private ChatStatusState reduceChatStatus(ChatStatusState state, ChatStatusUpdateAction action) {
        HashMap<String, ChatSubscriptionState> newSubscriptions = new HashMap<>(state.getSubscriptions());

        if (action.getUpdatedSubscriptions() != null) {
            for (Map.Entry<String, ChatSubscriptionState> subscriptionEntry : action.getUpdatedSubscriptions().entrySet()) {
                newSubscriptions.put(subscriptionEntry.getKey(), subscriptionEntry.getValue());
            }
        }

        if (action.getRemovedSubscriptions() != null) {
            for (String removedChat : action.getRemovedSubscriptions()) {
                newSubscriptions.remove(removedChat);
            }
        }

        return new ChatStatusState(
                action.getServerUrl() != null ? action.getServerUrl() : state.getServerUrl(),
                action.getAuthToken() != null ? action.getAuthToken() : state.getAuthToken(),
                action.getConnected() != null ? action.getConnected() : state.isConnected(),
                action.getLastSubscriptionsUpdateTimestamp() != null ? action.getLastSubscriptionsUpdateTimestamp() : state.getLastSubscriptionsUpdateTimestamp(),
                newSubscriptions
        );
    }

    /**
     * The typing user list is copied only when an add or remove is asked for; otherwise the same
     * list instance is reused. Adding skips users already present. Removal runs after the add, so
     * a user named in both ends up absent. loadMore and allLoaded follow the same rule, where null
     * means unchanged.
     */
    private ChatRoomState reduceRoomUpdate(ChatRoomState state, ChatRoomUpdateAction action) {
        /*
         * typing users
         */
        ArrayList<String> newTypingUsers = state.getTypingUsers();
        if (action.getAddTypingUser() != null || action.getRemoveTypingUser() != null) {
            newTypingUsers = new ArrayList<>(newTypingUsers);
            if (action.getAddTypingUser() != null && !newTypingUsers.contains(action.getAddTypingUser())) {
                newTypingUsers.add(action.getAddTypingUser());
            }

            if (action.getRemoveTypingUser() != null) {
                newTypingUsers.remove(action.getRemoveTypingUser());
            }
        }

        return new ChatRoomState(
                action.getLoadMore() != null ? action.getLoadMore() : state.isLoadMore(),
                action.getAllLoaded() != null ? action.getAllLoaded() : state.isAllLoaded(),
                newTypingUsers,
                state.getActiveSubscriptions(),
                state.getPhantomState(),
                state.getMessages()
        );
    }

    /**
     * Actions that are not ChatActions return the same state object, while any ChatAction yields a
     * new ChatState even if nothing inside changed.
     */
    @Override
    public ChatState reduce(ChatState state, Object action) {
        if (!(action instanceof ChatAction)) {
            return state;
        }

        HashMap<String, ChatMandatorState> newMandatorStates = new HashMap<>(state.getByMandator());

        String mandatorId = ((ChatAction) action).getMandatorId();
        // A null result means this is the first action for the mandator; the branches below then
        // use a new ChatStatusState and an empty chat map as defaults.
        ChatMandatorState oldMandatorState = newMandatorStates.get(mandatorId);

        if (action instanceof ChatStatusUpdateAction) {
            // A status update reuses the mandator's existing chat map instance unchanged.
            ChatMandatorState newMandatorState = new ChatMandatorState(
                    reduceChatStatus(oldMandatorState != null ? oldMandatorState.getStatus() : new ChatStatusState(), (ChatStatusUpdateAction) action),
                    oldMandatorState != null ? oldMandatorState.getChats() : new HashMap<>()
            );

            newMandatorStates.put(mandatorId, newMandatorState);
        } else if (action instanceof ChatRoomAction) {
            ChatRoomAction chatRoomAction = (ChatRoomAction) action;

            // A new mandator's map gets capacity 1 because it will hold exactly the one room this
            // action targets.
            HashMap<String, ChatRoomState> newChats = oldMandatorState != null ? new HashMap<>(oldMandatorState.getChats()) : new HashMap<String, ChatRoomState>(1);

            ChatRoomState oldChatState = newChats.get(chatRoomAction.getRoomId());

            // An unknown room starts from an empty ChatRoomState, and the result is stored even
            // when reduceChatRoom returns it unchanged, so even an unhandled room action creates
            // the room entry.
            ChatRoomState newChatState = reduceChatRoom(oldChatState != null ? oldChatState : new ChatRoomState(), chatRoomAction);
            newChats.put(chatRoomAction.getRoomId(), newChatState);

            ChatMandatorState newMandatorState;
            if (oldMandatorState != null) {
                newMandatorState = new ChatMandatorState(oldMandatorState.getStatus(), newChats);
            } else {
                newMandatorState = new ChatMandatorState(new ChatStatusState(), newChats);
            }

            newMandatorStates.put(mandatorId, newMandatorState);
        }

        return new ChatState(newMandatorStates);
    }

}
