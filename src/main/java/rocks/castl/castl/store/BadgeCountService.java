/*
 * Keeps badge counts in the shared store and tells registered listeners when they change. setup
 * registers with EventBus, subscribes to the store and runs the mandator-change handler once. That
 * handler clears the counts and fetches fresh ones whenever the current profile's id changes.
 * Fetched counts and local setCountFor calls both reach the store as BadgeCountUpdateAction
 * dispatches. The store subscriber then notices a new BadgeCountState object and calls every
 * listener. getCountFor reads straight from the store state, so StoreService must be set up before
 * any of this runs.
 */
package rocks.castl.castl.store;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import redux.api.Store;

import app.auth.AppLogger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import rocks.castl.castl.model.api.Profile;
import rocks.castl.castl.model.api.UserProfile;
import rocks.castl.castl.model.appnotification.MandatorsChangedNotification;
import rocks.castl.castl.restclient.CastlCallback;
import rocks.castl.castl.restclient.CastlRestClient;
import rocks.castl.castl.restclient.response.BadgeCountsResponse;
import rocks.castl.castl.store.action.BadgeCountUpdateAction;
import rocks.castl.castl.store.state.BadgeCountState;

public class BadgeCountService {
    private static final String TAG = BadgeCountService.class.getSimpleName();
    /**
     * This is 30 000 ms, the minimum age of lastRefresh before refreshIfOld fetches again.
     */
    private static final long REFRESH_TIMER = 1000 * 30; // refresh every 30 seconds
    /**
     * The instance is created lazily on the first getInstance call.
     */
    private static BadgeCountService instance;
    /**
     * Null entries are skipped when notifying. A listener added twice is called twice.
     */
    private List<OnBadgeCountChangedListener> onBadgeCountChangedListeners = new ArrayList<>();
    /**
     * The comparison uses reference identity, so listeners fire only when the store produces a new
     * BadgeCountState object, not when its contents change in place.
     */
    private BadgeCountState previousBagdeCountState;
    /**
     * This is the profile the counts belong to. Refreshes only happen while it is a UserProfile.
     */
    private Profile currentProfile;
    /**
     * Starting at 0 means the first refreshIfOld always refreshes, because the current time minus
     * 0 exceeds 30 000.
     */
    private long lastRefresh = 0;
    /**
     * This is true from the moment a fetch is requested until its response has been dispatched.
     */
    private boolean isRefreshing = false;

    private BadgeCountService() {
        AppLogger.enableTag(TAG);
    }

    public static BadgeCountService getInstance() {
        if (BadgeCountService.instance == null) {
            BadgeCountService.instance = new BadgeCountService();
        }
        return BadgeCountService.instance;
    }

    public void addListener(OnBadgeCountChangedListener onBadgeCountChangedListener) {
        onBadgeCountChangedListeners.add(onBadgeCountChangedListener);
    }

    public Integer getCountFor(Key key) {
        return getCountFor(key.toString());
    }

    public void notifyListeners() {
        // Listeners take no arguments, so each one has to read the counts it needs back through
        // getCountFor.
        for (OnBadgeCountChangedListener listener : onBadgeCountChangedListeners) {
            if (listener != null) {
                listener.onBadgeCountsChanged();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMandatorsChangedNotification(MandatorsChangedNotification notification) {
        // When there are no mandators or no current profile, nothing happens and the previous
        // currentProfile is kept.
        if (CastlRestClient.getInstance().getMandators() != null && CastlRestClient.getInstance().getMandators().getCurrentProfile() != null) {
            Profile target = CastlRestClient.getInstance().getMandators().getCurrentProfile();
            if (currentProfile == null || target.getId() != currentProfile.getId()) {
                currentProfile = target;
                // An empty count map is dispatched so the previous profile's badges disappear
                // before the new counts arrive.
                StoreService.getInstance().dispatch(new BadgeCountUpdateAction(new HashMap<String, Integer>(), false));
                // Runs after the clearing dispatch, and always fetches counts for the new
                // profile regardless of the last refresh time.
                refresh();
            }
        }
    }

    public void refresh() {
        // The instanceof check is also false for null, so nothing is fetched before a profile is
        // known.
        if (!(currentProfile instanceof UserProfile)) return;
        AppLogger.debug(TAG, "refreshing");
        // The timestamp is taken when the request is sent, not when it answers. Within 30 s of a
        // request, refreshIfOld will not ask again, even if no result has come back yet.
        lastRefresh = System.currentTimeMillis();
        isRefreshing = true;
        CastlRestClient.getInstance().getBadgeCounts(new CastlCallback<BadgeCountsResponse>() {
            @Override
            public void onResult(BadgeCountsResponse response) {
                // The store subscriber set up in setup turns this dispatch into listener calls.
                StoreService.getInstance().dispatch(new BadgeCountUpdateAction(response));
                isRefreshing = false;
            }
        });
    }

    public void refreshIfOld() {
        AppLogger.debug(TAG, "refreshing if old " + (System.currentTimeMillis() - lastRefresh));
        // Suppose the last refresh was at t. A call at t + 20 000 is skipped; a call at t + 31 000
        // refreshes. If refresh returns early for lack of a UserProfile, lastRefresh stays
        // unchanged.
        if (System.currentTimeMillis() - lastRefresh > REFRESH_TIMER) {
            refresh();
        } else {
            AppLogger.debug(TAG, "not refreshing");
        }
    }

    public void removeListener(OnBadgeCountChangedListener onBadgeCountChangedListener) {
        onBadgeCountChangedListeners.remove(onBadgeCountChangedListener);
    }

    public void setCountFor(Key key, Integer count) {
        setCountFor(key.toString(), count);
    }

    public void setup() {
        // The isRegistered guard stops a repeated setup from registering twice with EventBus. Each
        // call still adds another store subscriber.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);
        // StoreService.subscribe returns null before its setup, and then no subscription exists.
        // StoreService must therefore be set up first.
        StoreService.getInstance().subscribe(new Store.Subscriber() {
            @Override
            public void onStateChanged() {
                BadgeCountState badgeCountState = StoreService.getInstance().getState().getBadgeCounts();
                // A null state is ignored so listeners are never called before badge counts exist.
                if (badgeCountState != null && badgeCountState != previousBagdeCountState) {
                    previousBagdeCountState = badgeCountState;
                    notifyListeners();
                }
            }
        });
        // do initial refresh
        onMandatorsChangedNotification(new MandatorsChangedNotification());
    }

    public Integer getCountFor(String key) {
        // This needs the store set up with a badge-count state present.
        Map<String, Integer> counts = StoreService.getInstance().getState().getBadgeCounts().getCounts();
        if (counts.containsKey(key)) {
            return counts.get(key);
        }
        // A missing key reads as 0, the same as an explicit zero count.
        return 0;
    }

    public void setCountFor(String key, Integer count) {
        // Nothing is dispatched when the value already matches. Setting 0 for an absent key
        // therefore does nothing. count must not be null.
        if (!count.equals(getCountFor(key))) {
            // Only the one changed key is sent in the update.
            HashMap<String, Integer> counts = new HashMap<>();
            counts.put(key, count);
            StoreService.getInstance().dispatch(new BadgeCountUpdateAction(counts));
        }
    }

    public interface OnBadgeCountChangedListener {
        void onBadgeCountsChanged();
    }

    /**
     * Each constant carries the string key used in the count map. toString returns that key, so
     * the Key and String overloads read and write the same entry; for example, tabChats maps to
     * "tab_chats".
     */
    public enum Key {
        postsStage("stage_post_count"),
        postsFeed("feed_post_count"),
        postsFriends("friend_post_count"),
        friendRequests("friendrequest_count"),
        challengesBetCount("challenges_bet_count"),
        challengesInviteCount("challenges_invite_count"),
        notificationCount("notification_count"),
        tabChats("tab_chats");

        private final String key;

        Key(final String text) {
            this.key = text;
        }

        @Override
        public String toString() {
            return key;
        }
    }
}
