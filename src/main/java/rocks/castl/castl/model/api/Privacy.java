/*
 * Holds privacy settings, some as long values and others as boolean flags, and defines
 * PrivacyLevel for turning a number into a named level. The numbering in the level table matches
 * the constants' ordinal order, which fromInt and fromLong rely on.
 */
package rocks.castl.castl.model.api;

public class Privacy {

    /* Level definition
     *
     * 0 == undef
     * 1 == personal
     * 2 == friends
     * 3 == open
     * 4 == friend of friends
     *
     */
    public enum PrivacyLevel {
        /**
         * Constant order is the numeric mapping: reordering or inserting a constant changes what
         * every number means.
         */
        UNDEF, PERSONAL, FRIENDS, OPEN, FRIENDS_FRIENDS;

        /**
         * Indexes values() directly, so level must be 0 to 4. For example, 2 gives FRIENDS and 4
         * gives FRIENDS_FRIENDS, while 5 or -1 throws ArrayIndexOutOfBoundsException.
         */
        public static PrivacyLevel fromInt(int level) {
            return values()[level];
        }

        /**
         * Narrows the value to int first, then indexes as fromInt does; for example, 3L gives
         * OPEN.
         */
        public static PrivacyLevel fromLong(long level) {
            return values()[(int) level];
        }
    }

    /**
     * The long settings are raw numbers; PrivacyLevel.fromLong can turn one into a named level.
     * The boolean settings are plain on or off flags, false until set.
     */
    private long addFriend;
    private long friends;
    private boolean galaxyRanking;
    private long infos;
    private boolean locationPosts;
    private boolean locationStargate;
    private long media;
    private long posts;
    private long receiveMessage;
    private long search;
    private boolean starStats;

    public long getAddFriend() {
        return addFriend;
    }

    public long getFriends() {
        return friends;
    }

    public long getInfos() {
        return infos;
    }

    public long getMedia() {
        return media;
    }

    public long getPosts() {
        return posts;
    }

    public long getReceiveMessage() {
        return receiveMessage;
    }

    public long getSearch() {
        return search;
    }

    public boolean isGalaxyRanking() {
        return galaxyRanking;
    }

    public boolean isLocationPosts() {
        return locationPosts;
    }

    public boolean isLocationStargate() {
        return locationStargate;
    }

    public boolean isStarStats() {
        return starStats;
    }

    public void setAddFriend(long addFriend) {
        this.addFriend = addFriend;
    }

    public void setFriends(long friends) {
        this.friends = friends;
    }

    public void setGalaxyRanking(boolean galaxyRanking) {
        this.galaxyRanking = galaxyRanking;
    }

    public void setInfos(long infos) {
        this.infos = infos;
    }

    public void setLocationPosts(boolean locationPosts) {
        this.locationPosts = locationPosts;
    }

    public void setLocationStargate(boolean locationStargate) {
        this.locationStargate = locationStargate;
    }

    public void setMedia(long media) {
        this.media = media;
    }

    public void setPosts(long posts) {
        this.posts = posts;
    }

    public void setReceiveMessage(long receiveMessage) {
        this.receiveMessage = receiveMessage;
    }

    public void setSearch(long search) {
        this.search = search;
    }

    public void setStarStats(boolean starStats) {
        this.starStats = starStats;
    }

}
