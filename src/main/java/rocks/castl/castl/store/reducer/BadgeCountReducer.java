/*
 * Rebuilds the badge count map only when a BadgeCountUpdateAction arrives, either merging the
 * action's counts over the current ones or replacing them outright; any other action gets back the
 * same state object.
 */
package rocks.castl.castl.store.reducer;

import java.util.HashMap;

import redux.api.Reducer;

import rocks.castl.castl.store.action.BadgeCountUpdateAction;
import rocks.castl.castl.store.state.BadgeCountState;

public class BadgeCountReducer implements Reducer<BadgeCountState> {

    @Override
    public BadgeCountState reduce(BadgeCountState state, Object action) {
        if (action instanceof BadgeCountUpdateAction) {
            BadgeCountUpdateAction countUpdateAction = (BadgeCountUpdateAction) action;

            HashMap<String, Integer> newCounts = new HashMap<>();

            // Action counts are put second, so they win on duplicate keys: state {a=1,b=2} merged
            // with {b=5} gives {a=1,b=5}, while a replace gives just {b=5}.
            if (countUpdateAction.isMerge()) {
                newCounts.putAll(state.getCounts());
                newCounts.putAll(countUpdateAction.getCounts());
            } else {
                newCounts.putAll(countUpdateAction.getCounts());
            }

            state = new BadgeCountState(newCounts);
        }

        return state;
    }

}
