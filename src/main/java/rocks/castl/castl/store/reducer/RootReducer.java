/*
 * Combines the profile and media item entity reducers, the chat reducer and the badge count
 * reducer. Every action is passed to all four, and their results form a new RootState. A
 * StoreResetAction, or any NullPointerException thrown while reducing, yields a fresh default
 * RootState instead.
 */
package rocks.castl.castl.store.reducer;

import redux.api.Reducer;

import rocks.castl.castl.store.action.StoreResetAction;
import rocks.castl.castl.store.state.RootState;

public class RootReducer implements Reducer<RootState> {

    private static final String TAG = "RootReducer";

    /**
     * These two EntityReducer instances differ only in scope, so an entity action changes just the
     * slice named in its scope.
     */
    private EntityReducer profileReducer = new EntityReducer("profiles");
    private EntityReducer mediaItemReducer = new EntityReducer("mediaItems");
    private ChatReducer chatReducer = new ChatReducer();
    private BadgeCountReducer badgeCountReducer = new BadgeCountReducer();

    @Override
    public RootState reduce(RootState state, Object action) {
        if (action instanceof StoreResetAction) {
            return new RootState();
        }

        try {
            return new RootState(
                    profileReducer.reduce(state.getProfiles(), action),
                    mediaItemReducer.reduce(state.getMediaItems(), action),
                    chatReducer.reduce(state.getChats(), action),
                    badgeCountReducer.reduce(state.getBadgeCounts(), action)
            );
        } catch (NullPointerException ignored) {
            return new RootState();
        }
    }
}
