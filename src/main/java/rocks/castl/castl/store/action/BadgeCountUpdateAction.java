/*
 * Action that carries per-key badge counts under the fixed scope "badgeCounts", with a flag for
 * whether to merge them.
 */
package rocks.castl.castl.store.action;

import java.util.HashMap;

public class BadgeCountUpdateAction extends Action {
    private HashMap<String, Integer> counts;
    private boolean merge;

    public BadgeCountUpdateAction() {
        super("badgeCounts");
        this.type = Type.BADGE_COUNT_UPDATE;
    }

    public HashMap<String, Integer> getCounts() {
        return counts;
    }

    public boolean isMerge() {
        return merge;
    }

    /**
     * Defaults merge to true, whereas the no-arg constructor that Gson uses leaves it false unless
     * the JSON sets it.
     */
    public BadgeCountUpdateAction(HashMap<String, Integer> counts){
        this(counts, true);
    }

    public BadgeCountUpdateAction(HashMap<String, Integer> counts, boolean merge) {
        this();
        this.counts = counts;
        this.merge = merge;
    }
}
