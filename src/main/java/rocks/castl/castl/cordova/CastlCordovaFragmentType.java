/*
 * Maps each kind of web view page to a hash-route template, whose %s slots getLoadingUrl fills
 * with parameters.
 */
package rocks.castl.castl.cordova;

@SuppressWarnings("FieldCanBeLocal")
public enum CastlCordovaFragmentType {
    INIT("#/loading"),
    CUSTOM("%s"),
    INFO("#/%s/%s/info"),
    MEDIA("#/%s/%s/media"),
    FRIENDS("#/profile/%s/friends"),
    POSTS("#/profile/%s/posts"),
    CHALLENGES("#/profile/%s/challenges"),
    NGO_SUPPORT("#/ngo/%s/support"),
    NGO_PROJECT_INFO("#/ngo/%s/project/%s/info"),
    NGO_PROJECT_MEDIA("#/ngo/%s/project/%s/media"),
    NGO_PROJECT_SUPPORT("#/ngo/%s/project/%s/support"),
    NGO_PROJECT_POSTS("#/profile/%s/posts;ngoProjectId=%s"),
    STAR_GATE("#/profile/%s/stargate%s"),
    SEARCH("#/search"),
    BUDDY_ROCK("#/profile/%s/rock/buddy"),
    BUDDY_STATS("#/profile/%s/rock/buddy/stats"),
    INVITES_LIST("#/profile/%s/invites"),
    BRIDGE_BANNER("#/profile/%s/bridge"),
    BRIDGE_CONTROL("#/profile/%s/bridge/control;;section=%s"),
    STAGE_BANNER("#/artist/%s/stage"),
    COMPANY_SUPPORT("#/company/%s/support"),
    ARTIST_PORTFOLIO("#/artist/%s/portfolio"),
    CHAT_LIST("#/chats/list"),
    NOTIFICATIONS("#/profile/%s/notifications");

    private String loadingUrl;


    CastlCordovaFragmentType(String loadingUrl) {
        this.loadingUrl = loadingUrl;
    }

    /**
     * Each param is replaced in the caller's array by its String.valueOf form, null becoming
     * "null", and then formatted. E.g. NGO_PROJECT_INFO with 7 and 3 gives
     * "#/ngo/7/project/3/info". With no params the template is returned unformatted, so CUSTOM
     * yields "%s"; too few params make String.format throw.
     */
    public String getLoadingUrl(Object... params) {
        if (params != null && params.length > 0) {
            for (int i = 0; i < params.length; i++) {
                params[i] = String.valueOf(params[i]);
            }
            return String.format(loadingUrl, params);
        } else {
            return loadingUrl;
        }
    }
}
