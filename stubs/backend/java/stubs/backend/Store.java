/*
 * Stand-in for the app's REST server, which can't be had here: the in-memory state behind
 * BackendServer. It is seeded from stubs/backend/data.json (accounts, profiles, media, posts,
 * comments, friends, clans, meteors, bets, products, limits) and does the work the real server
 * would do: tokens, stars, comments, recommendations, friends and fans, meteors, clan membership,
 * daily wins, uploads, privacy, trackings, account deletion. It renders its objects as the JSON
 * the client's model classes read (their @SerializedName keys, dates as yyyy-MM-dd'T'HH:mm:ssZ).
 * Callers hold the Store's monitor (BackendServer synchronizes every request on it).
 */
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.text.SimpleDateFormat;
import java.time.Clock;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.*;
import java.util.function.Predicate;
import java.util.stream.Collectors;

final class Store {

    /** Thrown by any operation the real server would refuse; becomes the HTTP status. */
    static final class ApiError extends RuntimeException {
        final int status;
        ApiError(int status, String code) { super(code); this.status = status; }
    }

    /** parent_profile_id the app sends for "start my own clan" (EvteLioDialog). */
    static final long OWN_CLAN = 1;
    /** The eight star "moods" of CurrenciesStars, in a fixed order. */
    static final String[] MOODS = {"angry", "devil", "happy", "love", "oh", "sad", "star", "wink"};

    static final class Account {
        long id, profileId; String email, password;
        final Map<Long, String> roles = new LinkedHashMap<>();   // profile id -> owner/admin
        final List<JsonObject> devices = new ArrayList<>();
    }

    static final class Prof {
        long id; String type, firstName, lastName, nickname, nicknameVisibility, gender, name, category;
        String street, city, zip, countryIso, country, color1, color2;
        double lat, lng;
        long stars, cp, earned, profilePicId, mainPicId;
        boolean crew, confirmed, judge, caughtAdBefore, ownClan;
        Long parentId;
        Date created, updated, lastRequest, phoneVerificationRequired;
        JsonObject privacy, carmashipPlus;
        JsonArray awards;
        final Map<String, Integer> badges = new LinkedHashMap<>();
        LocalDate dailyWinDay, adStarDay;
        int adStarsToday;
        final List<JsonObject> trackings = new ArrayList<>();
    }

    /** Stars given to a post, media item or comment, per giver and mood. */
    static final class Stars {
        final Map<Long, long[]> byGiver = new LinkedHashMap<>();
        long[] of(long giver) { return byGiver.getOrDefault(giver, new long[MOODS.length]); }
        long[] totals() {
            long[] t = new long[MOODS.length];
            for (long[] v : byGiver.values()) for (int i = 0; i < t.length; i++) t[i] += v[i];
            return t;
        }
        static long sum(long[] v) { long s = 0; for (long x : v) s += x; return s; }
        void add(long giver, long[] v) {
            long[] cur = byGiver.computeIfAbsent(giver, k -> new long[MOODS.length]);
            for (int i = 0; i < cur.length; i++) cur[i] += v[i];
        }
    }

    static final class Media {
        long id, profileId, albumId; String type, url, poster, contentType, albumKind;
        byte[] bytes; Date created; boolean deleted;
        final Stars stars = new Stars();
    }

    static final class Post {
        long id, profileId; String text, location; int privacyId; Integer ngoProjectId;
        final List<Long> mediaIds = new ArrayList<>(); JsonObject url; Long refPostId;
        JsonArray references; Date created; boolean deleted;
        final Stars stars = new Stars();
        final List<Long> commentIds = new ArrayList<>();
        final LinkedHashSet<Long> doublers = new LinkedHashSet<>();
        final Set<Long> reportedBy = new HashSet<>();
    }

    static final class Comment { long id, postId, profileId; String text; Date created; final Stars stars = new Stars(); }

    static final class Meteor { long id, senderId, stars; double lat, lng; String city, country; Long caughtBy; Date created; }

    // ---- configuration from the seed ----
    Clock clock = Clock.systemUTC();
    String baseUrl = "";
    final Random random = new Random();
    JsonObject minVersions, starSymbols, configs;
    JsonArray products, plans;
    int meteorDailyLimit = 5, pageSize = 10, searchPageSize = 20;
    long[] adStarValues = {1, 3, 5, 7, 10}, winPoints = {10, 20, 30, 40}, winStars = {0, 0, 0, 1};
    long starDoubleLimit = 3, starDoubleMax = 10, bumpWaitMs = 3000, cpPerLevel = 500;
    double bumpRadiusMeters = 200;

    // ---- data ----
    final Map<Long, Account> accounts = new LinkedHashMap<>();
    final Map<String, Long> tokens = new HashMap<>();
    final Map<Long, Prof> profiles = new LinkedHashMap<>();
    final Map<Long, Media> media = new LinkedHashMap<>();
    final Map<Long, Post> posts = new LinkedHashMap<>();
    final Map<Long, Comment> comments = new LinkedHashMap<>();
    final Map<Long, Meteor> meteors = new LinkedHashMap<>();
    final Map<Long, JsonObject> bets = new LinkedHashMap<>();
    final Map<Long, Set<Long>> friends = new HashMap<>();
    final Map<Long, Set<Long>> requestsFrom = new HashMap<>();   // sender -> receivers
    final Map<Long, Set<Long>> fansOf = new HashMap<>();         // profile -> its fans
    final List<JsonObject> reports = new ArrayList<>();
    long nextId = 100000;

    // =====================================================================================
    // Seed
    // =====================================================================================

    void load(JsonObject seed) {
        minVersions = obj(seed, "min_version"); starSymbols = obj(seed, "star_symbols"); configs = obj(seed, "configs");
        products = arr(seed, "products"); plans = arr(seed, "carmashipplus_plans");
        JsonObject lim = obj(seed, "limits");
        meteorDailyLimit = (int) lng(lim, "meteor_daily_limit", meteorDailyLimit);
        starDoubleLimit = lng(lim, "star_double_limit", starDoubleLimit);
        starDoubleMax = lng(lim, "star_double_max_limit", starDoubleMax);
        bumpWaitMs = lng(lim, "bump_wait_ms", bumpWaitMs);
        cpPerLevel = lng(lim, "cp_per_level", cpPerLevel);
        if (lim.has("ad_star_values")) adStarValues = longs(lim.getAsJsonArray("ad_star_values"));
        if (lim.has("daily_win_points")) winPoints = longs(lim.getAsJsonArray("daily_win_points"));
        if (lim.has("daily_win_stars")) winStars = longs(lim.getAsJsonArray("daily_win_stars"));
        if (seed.has("random_seed")) random.setSeed(seed.get("random_seed").getAsLong());

        for (JsonObject o : objs(seed, "profiles")) {
            Prof p = new Prof();
            p.id = lng(o, "id", 0); p.type = str(o, "type", "user");
            p.firstName = str(o, "first_name", null); p.lastName = str(o, "last_name", null);
            p.nickname = str(o, "nickname", null); p.nicknameVisibility = str(o, "nickname_visibility", "full");
            p.gender = str(o, "gender", "m"); p.name = str(o, "name", null); p.category = str(o, "category", null);
            p.street = str(o, "street", null); p.city = str(o, "city", null); p.zip = str(o, "zip", null);
            p.countryIso = str(o, "country_iso", null); p.country = str(o, "country", null);
            p.lat = dbl(o, "lat", 0); p.lng = dbl(o, "lng", 0);
            p.color1 = str(o, "carma_color_1", null); p.color2 = str(o, "carma_color_2", null);
            p.stars = lng(o, "star_count", 0); p.cp = lng(o, "cp", 0); p.earned = lng(o, "total_stars_earned", 0);
            p.profilePicId = lng(o, "profilepic_media_id", 0); p.mainPicId = lng(o, "mainpic_media_id", 0);
            p.crew = bool(o, "is_crew"); p.confirmed = bool(o, "confirmed"); p.judge = bool(o, "is_judge");
            p.caughtAdBefore = bool(o, "caught_ad_before");
            p.parentId = o.has("parent_id") ? lng(o, "parent_id", 0) : null;
            p.created = p.updated = date(o, "created_at");
            p.lastRequest = o.has("last_request_at") ? date(o, "last_request_at") : null;
            p.phoneVerificationRequired = o.has("phone_verification_required") ? date(o, "phone_verification_required") : null;
            p.privacy = defaultPrivacy();
            obj(o, "privacy").entrySet().forEach(e -> p.privacy.add(e.getKey(), e.getValue()));
            p.carmashipPlus = o.has("carmaship_plus") ? obj(o, "carmaship_plus") : null;
            p.awards = arr(o, "awards");
            obj(o, "badge_counts").entrySet().forEach(e -> p.badges.put(e.getKey(), e.getValue().getAsInt()));
            profiles.put(p.id, p);
        }
        for (JsonObject o : objs(seed, "accounts")) {
            Account a = new Account();
            a.id = lng(o, "id", 0); a.email = str(o, "email", ""); a.password = str(o, "password", "");
            a.profileId = lng(o, "profile_id", 0);
            a.roles.put(a.profileId, "owner");
            for (JsonObject m : objs(o, "manages")) a.roles.put(lng(m, "profile_id", 0), str(m, "role", "admin"));
            accounts.put(a.id, a);
        }
        for (JsonObject o : objs(seed, "media")) {
            Media m = new Media();
            m.id = lng(o, "id", 0); m.profileId = lng(o, "profile_id", 0);
            m.albumId = lng(o, "album_id", 0); m.albumKind = str(o, "album_kind", null);
            m.type = str(o, "type", "image"); m.url = str(o, "url", null); m.poster = str(o, "poster", null);
            m.created = date(o, "created_at");
            m.contentType = "video".equals(m.type) ? "video/mp4" : "image/png";
            seedStars(m.stars, o);
            media.put(m.id, m);
        }
        for (JsonObject o : objs(seed, "posts")) {
            Post p = new Post();
            p.id = lng(o, "id", 0); p.profileId = lng(o, "profile_id", 0);
            p.text = str(o, "text", ""); p.location = str(o, "location", null);
            p.privacyId = (int) lng(o, "privacy_id", 3);
            p.ngoProjectId = o.has("ngo_project_id") ? (int) lng(o, "ngo_project_id", 0) : null;
            arr(o, "media_ids").forEach(id -> p.mediaIds.add(id.getAsLong()));
            p.url = o.has("url") ? obj(o, "url") : null;
            p.refPostId = o.has("reference_post_id") ? lng(o, "reference_post_id", 0) : null;
            p.references = arr(o, "references");
            p.created = date(o, "created_at");
            arr(o, "star_double_profile_ids").forEach(d -> p.doublers.add(d.getAsLong()));
            seedStars(p.stars, o);
            posts.put(p.id, p);
        }
        for (JsonObject o : objs(seed, "comments")) {
            Comment c = new Comment();
            c.id = lng(o, "id", 0); c.postId = lng(o, "post_id", 0); c.profileId = lng(o, "profile_id", 0);
            c.text = str(o, "text", ""); c.created = date(o, "created_at");
            comments.put(c.id, c);
            if (posts.containsKey(c.postId)) posts.get(c.postId).commentIds.add(c.id);
        }
        for (JsonElement e : arr(seed, "friendships")) {
            long a = e.getAsJsonArray().get(0).getAsLong(), b = e.getAsJsonArray().get(1).getAsLong();
            link(friends, a, b); link(friends, b, a);
        }
        for (JsonObject o : objs(seed, "friend_requests")) link(requestsFrom, lng(o, "from", 0), lng(o, "to", 0));
        for (JsonObject o : objs(seed, "fans")) link(fansOf, lng(o, "of", 0), lng(o, "fan", 0));
        for (JsonObject o : objs(seed, "meteors")) {
            Meteor m = new Meteor();
            m.id = lng(o, "id", 0); m.senderId = lng(o, "sender_id", 0); m.stars = lng(o, "star_count", 0);
            m.lat = dbl(o, "lat", 0); m.lng = dbl(o, "lng", 0);
            m.city = str(o, "city", null); m.country = str(o, "country", null); m.created = date(o, "created_at");
            meteors.put(m.id, m);
        }
        for (JsonObject o : objs(seed, "challenge_bets")) bets.put(lng(o, "id", 0), o);
    }

    private void seedStars(Stars s, JsonObject o) {
        for (JsonObject g : objs(o, "stars_given")) s.add(lng(g, "profile_id", 0), moods(g));
    }

    static JsonObject defaultPrivacy() {
        return o("addFriend", 3, "friends", 3, "infos", 3, "media", 3, "posts", 3, "receiveMessage", 3, "search", 3,
                "galaxyRanking", true, "locationPosts", true, "locationStargate", true, "starStats", true);
    }

    // =====================================================================================
    // Accounts, tokens, acting profile, version gate
    // =====================================================================================

    String authenticate(String email, String password) {
        Account a = accounts.values().stream().filter(x -> x.email.equalsIgnoreCase(email)).findFirst().orElse(null);
        if (a == null || !a.password.equals(password)) throw new ApiError(401, "invalid_credentials");
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, a.id);
        touch(profiles.get(a.profileId));
        return token;
    }

    Account accountFor(String token) {
        Long id = token == null ? null : tokens.get(token);
        return id == null ? null : accounts.get(id);
    }

    /** The acting profile: castl-profile if set (and managed by the account), else the account's own. */
    Prof actor(Account a, String castlProfile) {
        long id;
        try { id = castlProfile == null || castlProfile.isBlank() ? 0 : Long.parseLong(castlProfile.trim()); }
        catch (NumberFormatException ex) { throw new ApiError(400, "bad_castl_profile"); }
        if (id <= 0) id = a.profileId;
        if (!a.roles.containsKey(id)) throw new ApiError(403, "profile_not_managed");
        Prof p = profile(id);
        touch(p);
        return p;
    }

    String logout(String token) {
        if (tokens.remove(token) == null) throw new ApiError(401, "unauthorized");
        return token;
    }

    void touch(Prof p) { if (p != null) p.lastRequest = now(); }

    JsonObject managedProfiles(Account a) {
        JsonArray data = new JsonArray();
        a.roles.forEach((id, role) -> {
            Prof p = profiles.get(id);
            if (p != null) data.add(o("profile", profileJson(p, profiles.get(a.profileId)), "role", role,
                    "type", p.type, "user_id", a.id, "is_crew", p.crew, "phone_verification_required", p.phoneVerificationRequired));
        });
        return o("data", data);
    }

    void addDevice(Account a, JsonObject body) {
        String token = str(body, "token", "");
        if (token.isEmpty()) throw new ApiError(400, "token_missing");
        a.devices.removeIf(d -> token.equals(str(d, "token", null)));
        a.devices.add(o("token", token, "os", str(body, "os", "android"), "environment", str(body, "environment", "production")));
    }

    void deleteAccount(Account a, JsonObject body) {
        String pw = str(body, "password", "");
        if (pw.isEmpty()) throw new ApiError(400, "password_missing");
        if (!a.password.equals(pw)) throw new ApiError(403, "wrong_password");
        long pid = a.profileId;
        accounts.remove(a.id);
        tokens.values().removeIf(id -> id == a.id);
        profiles.remove(pid);
        posts.values().forEach(p -> { if (p.profileId == pid) p.deleted = true; });
        for (Map<Long, Set<Long>> rel : List.of(friends, requestsFrom, fansOf)) { rel.remove(pid); rel.values().forEach(s -> s.remove(pid)); }
        profiles.values().forEach(p -> { if (Objects.equals(p.parentId, pid)) p.parentId = null; });
        meteors.values().removeIf(m -> m.senderId == pid && m.caughtBy == null);
    }

    JsonObject version(String platform, String version) {
        if (platform == null || version == null || version.isEmpty()) throw new ApiError(400, "platform_and_version_required");
        if (!minVersions.has(platform)) throw new ApiError(400, "unknown_platform");
        String min = minVersions.get(platform).getAsString();
        return o("min_version", min, "force_update", compareVersions(version, min) < 0);
    }

    /** Compares dotted versions numerically ("3.10.0" > "3.9.2"); a non-digit tail is ignored. */
    static int compareVersions(String a, String b) {
        String[] x = a.split("[.]"), y = b.split("[.]");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long u = i < x.length ? leadingNumber(x[i]) : 0, v = i < y.length ? leadingNumber(y[i]) : 0;
            if (u != v) return Long.compare(u, v);
        }
        return 0;
    }

    private static long leadingNumber(String s) {
        int i = 0;
        while (i < s.length() && i < 18 && Character.isDigit(s.charAt(i))) i++;
        return i == 0 ? 0 : Long.parseLong(s.substring(0, i));
    }

    // =====================================================================================
    // Relations and visibility
    // =====================================================================================

    private static void link(Map<Long, Set<Long>> m, long a, long b) { m.computeIfAbsent(a, k -> new LinkedHashSet<>()).add(b); }
    private static boolean has(Map<Long, Set<Long>> m, long a, long b) { return m.getOrDefault(a, Set.of()).contains(b); }
    private static boolean unlink(Map<Long, Set<Long>> m, long a, long b) { Set<Long> s = m.get(a); return s != null && s.remove(b); }

    boolean areFriends(long a, long b) { return has(friends, a, b); }

    boolean friendOfFriend(long a, long b) { return friends.getOrDefault(a, Set.of()).stream().anyMatch(f -> areFriends(f, b)); }

    /** Friend state as ProfileOverview/SearchUser name it, seen from the viewer. */
    String friendState(Prof viewer, Prof p) {
        if (viewer.id == p.id) return "self";
        if (areFriends(viewer.id, p.id)) return "friends";
        if (has(requestsFrom, viewer.id, p.id)) return "friend_request";
        if (has(requestsFrom, p.id, viewer.id)) return "friend_pending";
        return "no_friends";
    }

    /** privacy_id: 1 personal, 2 friends, 3 open, 4 friends of friends (0 = open). */
    boolean canSee(Prof viewer, Post p) {
        if (p.deleted || !profiles.containsKey(p.profileId) || p.reportedBy.contains(viewer.id)) return false;
        if (p.profileId == viewer.id) return true;
        switch (p.privacyId) {
            case 1: return false;
            case 2: return areFriends(viewer.id, p.profileId);
            case 4: return areFriends(viewer.id, p.profileId) || friendOfFriend(viewer.id, p.profileId);
            default: return true;
        }
    }

    Prof profile(long id) {
        Prof p = profiles.get(id);
        if (p == null) throw new ApiError(404, "profile_not_found");
        return p;
    }

    Post visiblePost(Prof viewer, long id) {
        Post p = posts.get(id);
        if (p == null || !canSee(viewer, p)) throw new ApiError(404, "post_not_found");
        return p;
    }

    long level(Prof p) { return 1 + p.cp / cpPerLevel; }
    boolean isOnline(Prof p) { return p.lastRequest != null && now().getTime() - p.lastRequest.getTime() < 5 * 60_000L; }
    List<Prof> clanMembers(long chief) { return profiles.values().stream().filter(p -> Objects.equals(p.parentId, chief)).collect(Collectors.toList()); }
    long activeDoubles(long profileId) { return posts.values().stream().filter(x -> !x.deleted && x.doublers.contains(profileId)).count(); }

    // =====================================================================================
    // Rendering (keys as the client's model classes read them)
    // =====================================================================================

    String mediaUrl(Media m) { return m.url != null ? m.url : baseUrl + "/media/" + m.id; }

    Media liveMedia(long id) { Media m = media.get(id); return m == null || m.deleted ? null : m; }

    /** model/api/MediaItem. */
    JsonObject mediaItemJson(Media m, Prof viewer) {
        JsonObject cur = currencies(m.stars, viewer == null ? 0 : viewer.id);
        boolean video = "video".equals(m.type);
        String url = mediaUrl(m), still = m.poster != null ? m.poster : url;
        JsonObject urls = o("original", url, "medium", video ? still : url, "square", video ? still : url,
                "thumbnail", o("square", still, "medium", still, "original", still));
        if (video) urls.addProperty("mp4", url);
        return o("id", m.id, "created_at", m.created, "updated_at", m.created, "profile_id", m.profileId, "type", m.type,
                "processed_state", "processed", "currencies", cur, "star_count", cur.get("star_count"),
                "star_count_personal", cur.get("star_count_personal"), "urls", urls);
    }

    /** mobileapi Post.media entry. */
    JsonObject mediaJson(Media m) { return o("id", m.id, "type", m.type, "url", mediaUrl(m), "poster", m.poster); }

    /** model/api/Currencies. */
    JsonObject currencies(Stars s, long viewerId) {
        long[] t = s.totals(), mine = s.of(viewerId);
        return o("star_count", Stars.sum(t), "star_count_personal", Stars.sum(mine), "stars", moodsJson(t), "stars_personal", moodsJson(mine));
    }

    static JsonObject moodsJson(long[] v) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < MOODS.length; i++) o.addProperty(MOODS[i], v[i]);
        return o;
    }

    /** model/api/Profile and its subclasses; the "type" key picks the subclass. */
    JsonObject profileJson(Prof p, Prof viewer) {
        Media pic = liveMedia(p.profilePicId), main = liveMedia(p.mainPicId);
        JsonObject o = o("id", p.id, "type", p.type, "created_at", p.created, "updated_at", p.updated, "is_crew", p.crew,
                "star_count", p.stars, "last_request_at", p.lastRequest, "nickname", p.nickname,
                "nickname_visibility", p.nicknameVisibility, "profilepic", pic == null ? null : mediaItemJson(pic, viewer),
                "mainpic", main == null ? null : mediaItemJson(main, viewer), "articles", articles(p));
        if ("user".equals(p.type)) {
            long clan = clanMembers(p.id).size();
            String fs = viewer == null ? "self" : friendState(viewer, p);
            add(o, "first_name", p.firstName, "last_name", p.lastName, "gender", p.gender, "clan_size", clan,
                    "is_clan_chief", clan > 0, "is_judge", p.judge,
                    "star_double", o("active_count", activeDoubles(p.id), "inactive_count", 0, "limit", starDoubleLimit, "max_limit", starDoubleMax));
            if (!fs.equals("self")) o.addProperty("friend_state", fs.equals("friends") || fs.equals("no_friends") ? fs : "requested");
            if (fs.startsWith("friend_")) o.addProperty("initiator_id", fs.equals("friend_request") ? viewer.id : p.id);
        } else {
            add(o, "name", p.name, "fans", fansOf.getOrDefault(p.id, Set.of()).size(), "fan_state", viewer != null && has(fansOf, p.id, viewer.id));
            if ("ngo".equals(p.type)) o.addProperty("total_stars_earned", p.earned);
            if ("artist".equals(p.type)) o.addProperty("confirmed_state", p.confirmed);
        }
        return o;
    }

    private JsonObject articles(Prof p) {
        JsonObject ps = new JsonObject();
        for (String k : new String[]{"friends", "infos", "media", "posts", "search", "starStats"}) ps.add(k, p.privacy.get(k));
        JsonObject a = o("contact", o("data", o("address", o("address", p.street, "city", p.city, "country_iso", p.countryIso))),
                "settings", o("data", o("address", o("address", p.street, "city", p.city, "country", p.country, "zip", p.zip,
                        "lat", p.lat, "lng", p.lng), "carmaColor1", p.color1, "carmaColor2", p.color2, "privacySettings", ps)));
        if ("artist".equals(p.type) && p.category != null) a.add("categories", o("data", o("category_1", p.category)));
        return a;
    }

    String displayName(Prof p) {
        if (!"user".equals(p.type)) return p.name == null ? "" : p.name;
        if ("nickname".equals(p.nicknameVisibility) && p.nickname != null && !p.nickname.isEmpty()) return p.nickname;
        return (Objects.toString(p.firstName, "") + " " + Objects.toString(p.lastName, "")).trim();
    }

    String picUrl(Prof p) { Media m = liveMedia(p.profilePicId); return m == null ? null : mediaUrl(m); }

    /** mobileapi ProfileMinimal. */
    JsonObject minimalJson(Prof p) {
        return o("id", p.id, "type", p.type, "name", displayName(p),
                "short_name", "user".equals(p.type) && p.firstName != null ? p.firstName : displayName(p),
                "is_online", isOnline(p), "profile_pic", picUrl(p), "gender", p.gender,
                "is_clan_chief", !clanMembers(p.id).isEmpty(), "lvl", level(p));
    }

    /** mobileapi Level: level and progress follow the carma points (cp_per_level each). */
    JsonObject levelJson(Prof p) {
        long total = 0;
        for (JsonElement a : p.awards) total += lng(a.getAsJsonObject(), "times_given", 1);
        JsonArray latest = new JsonArray();
        for (int i = p.awards.size() - 1; i >= 0 && latest.size() < 3; i--) latest.add(p.awards.get(i));
        return o("id", p.id, "lvl", level(p), "progress", (p.cp % cpPerLevel) / (double) cpPerLevel,
                "awards", o("total_instances", total, "awards_additional", Math.max(0, p.awards.size() - 3),
                        "awards_total", p.awards.size(), "latest", latest));
    }

    /** mobileapi ProfileOverview. */
    JsonObject overviewJson(Prof p, Prof viewer) {
        List<Prof> clan = clanMembers(p.id);
        Media main = liveMedia(p.mainPicId);
        long week = now().getTime() - 7 * 86_400_000L;
        return o("id", p.id, "type", p.type, "name", displayName(p), "is_online", isOnline(p), "profile_pic", picUrl(p),
                "main_pic", main == null ? null : mediaUrl(main), "star_count", p.stars, "friend_state", friendState(viewer, p),
                "gender", p.gender, "clan_size", clan.size(),
                "active_clan_size", clan.stream().filter(m -> m.lastRequest != null && m.lastRequest.getTime() > week).count(),
                "is_clan_chief", !clan.isEmpty(), "settings", o("carma_color_1", p.color1, "carma_color_2", p.color2),
                "lvl", levelJson(p), "daily_win_redeemed", today().equals(p.dailyWinDay));
    }

    /** mobileapi Post, seen by the viewer (personal star counts, visible reference post). */
    JsonObject postJson(Post p, Prof viewer, boolean withReference) {
        JsonArray mediaArr = new JsonArray();
        for (long mid : p.mediaIds) { Media m = liveMedia(mid); if (m != null) mediaArr.add(mediaJson(m)); }
        Prof author = profiles.get(p.profileId);
        Post ref = p.refPostId == null ? null : posts.get(p.refPostId);
        long bestId = 0, best = 0;
        for (Map.Entry<Long, long[]> g : p.stars.byGiver.entrySet()) {
            long s = Stars.sum(g.getValue());
            if (s > best && profiles.containsKey(g.getKey())) { best = s; bestId = g.getKey(); }
        }
        JsonObject o = o("id", p.id, "text", p.text == null ? "" : p.text, "location", p.location, "privacy_id", p.privacyId,
                "ngo_project_id", p.ngoProjectId, "media", mediaArr, "url", p.url,
                "profile", author == null ? null : minimalJson(author), "created_at", p.created,
                "currencies", currencies(p.stars, viewer.id), "comment_count", p.commentIds.size(),
                "reference_post", withReference && ref != null && canSee(viewer, ref) ? postJson(ref, viewer, false) : null,
                "best_donator", best > 0 ? minimalJson(profiles.get(bestId)) : null, "best_donation", best,
                "references", p.references.deepCopy());
        JsonArray ids = new JsonArray();
        p.doublers.stream().filter(profiles::containsKey).forEach(ids::add);
        o.add("star_double", ids.size() == 0 ? JsonNull.INSTANCE
                : o("active_profile_ids", ids, "inactive_profile_ids", new JsonArray(), "star_count", ids.size()));
        return o;
    }

    /** mobileapi ChallengeBet. */
    JsonObject betJson(long id) {
        JsonObject b = bets.get(id);
        if (b == null) throw new ApiError(404, "bet_not_found");
        Media m = liveMedia(lng(b, "media_id", 0));
        Prof owner = profiles.get(lng(b, "profile_id", 0));
        return o("id", id, "media", m == null ? null : mediaJson(m), "title", str(b, "title", null), "hashtag", str(b, "hashtag", null),
                "profile", owner == null ? null : minimalJson(owner), "star_pot", o("total", lng(b, "star_pot_total", 0)),
                "gambling_coin_value", lng(b, "gambling_coin_value", 0), "gambling_pot", o("bet_stars_total", lng(b, "bet_stars_total", 0)));
    }

    /** model/api/Meteor: the sender as a full Profile, the location as Settings.Address. */
    JsonObject meteorJson(Meteor m, Prof viewer) {
        Prof sender = profiles.get(m.senderId);
        return o("id", m.id, "sender", sender == null ? null : profileJson(sender, viewer), "star_count", m.stars,
                "location", o("city", m.city, "country", m.country, "lat", m.lat, "lng", m.lng));
    }

    /** mobileapi ListResponse envelope. */
    static JsonObject listEnvelope(JsonArray data, Long prev, Long next, long total) {
        return o("data", data, "meta", o("prev", prev, "next", next, "total", total, "seed", null), "status", 200);
    }

    /** legacy PagedListResponse {data, meta{cursor}}. */
    static JsonObject paged(JsonArray data, long current, Long next, Long prev, long count) {
        return o("data", data, "meta", o("cursor", o("current", current, "next", next, "prev", prev, "count", count)));
    }

    // =====================================================================================
    // Posts, timeline, comments, stars, star-double, delete, report
    // =====================================================================================

    /** One page (1-based) of a timeline: all, friends (friends and fanned profiles), private (own), or a profile id. */
    JsonObject timeline(Prof viewer, String timeline, long page) {
        if (page < 1) throw new ApiError(400, "bad_page");
        Predicate<Post> filter;
        switch (timeline) {
            case "all": filter = p -> true; break;
            case "friends": filter = p -> areFriends(viewer.id, p.profileId) || has(fansOf, p.profileId, viewer.id); break;
            case "private": filter = p -> p.profileId == viewer.id; break;
            default:
                long pid;
                try { pid = Long.parseLong(timeline); } catch (NumberFormatException e) { throw new ApiError(404, "unknown_timeline"); }
                profile(pid);
                filter = p -> p.profileId == pid;
        }
        List<Post> list = posts.values().stream().filter(p -> canSee(viewer, p)).filter(filter)
                .sorted(Comparator.comparing((Post p) -> p.created).thenComparingLong(p -> p.id).reversed())
                .collect(Collectors.toList());
        int from = (int) Math.min(list.size(), (page - 1) * pageSize), to = Math.min(list.size(), from + pageSize);
        JsonArray data = new JsonArray();
        for (Post p : list.subList(from, to)) data.add(postJson(p, viewer, true));
        return listEnvelope(data, page > 1 ? page - 1 : null, to < list.size() ? page + 1 : null, list.size());
    }

    void addComment(Prof actor, long postId, JsonObject body) {
        Post p = visiblePost(actor, postId);
        String text = str(obj(obj(body, "articles"), "comment"), "text", "").trim();
        if (text.isEmpty()) throw new ApiError(400, "comment_text_missing");
        if (text.length() > 2000) throw new ApiError(400, "comment_too_long");
        Comment c = new Comment();
        c.id = nextId++; c.postId = p.id; c.profileId = actor.id; c.text = text; c.created = now();
        comments.put(c.id, c);
        p.commentIds.add(c.id);
        notify(p.profileId, actor.id);
    }

    JsonArray listComments(Prof actor, long postId) {
        JsonArray a = new JsonArray();
        for (long id : visiblePost(actor, postId).commentIds) {
            Comment c = comments.get(id);
            Prof author = profiles.get(c.profileId);
            a.add(o("id", c.id, "text", c.text, "created_at", c.created, "profile", author == null ? null : minimalJson(author),
                    "currencies", currencies(c.stars, actor.id)));
        }
        return a;
    }

    /** PATCH stars/add: moves stars from the actor's balance onto a post, media item or comment. */
    JsonObject addStars(Prof actor, JsonObject body) {
        String resource = str(body, "resource", "");
        long id = lng(body, "resource_id", 0);
        long[] v = moods(obj(body, "stars"));
        if (Arrays.stream(v).anyMatch(x -> x < 0)) throw new ApiError(400, "negative_stars");
        long amount = Stars.sum(v);
        if (amount <= 0) throw new ApiError(400, "no_stars");
        Stars target; long owner;
        switch (resource) {
            case "post": { Post p = visiblePost(actor, id); target = p.stars; owner = p.profileId; break; }
            case "media": {
                Media m = liveMedia(id);
                if (m == null) throw new ApiError(404, "media_not_found");
                target = m.stars; owner = m.profileId; break;
            }
            case "comment": {
                Comment c = comments.get(id);
                if (c == null) throw new ApiError(404, "comment_not_found");
                visiblePost(actor, c.postId);
                target = c.stars; owner = c.profileId; break;
            }
            default: throw new ApiError(400, "unknown_resource");
        }
        if (owner == actor.id) throw new ApiError(403, "own_resource");
        if (actor.stars < amount) throw new ApiError(402, "not_enough_stars");
        actor.stars -= amount;
        target.add(actor.id, v);
        if (profiles.containsKey(owner)) profiles.get(owner).earned += amount;
        notify(owner, actor.id);
        return add(currencies(target, actor.id), "star_count_personal_total", actor.stars, "stars_added", amount);
    }

    /** POST posts/{id}/star-double: the actor recommends someone else's post, up to star_double_limit at a time. */
    void recommend(Prof actor, long postId) {
        Post p = visiblePost(actor, postId);
        if (p.profileId == actor.id) throw new ApiError(403, "own_post");
        if (p.doublers.contains(actor.id)) throw new ApiError(409, "already_recommended");
        if (activeDoubles(actor.id) >= starDoubleLimit) throw new ApiError(403, "star_double_limit_reached");
        p.doublers.add(actor.id);
        notify(p.profileId, actor.id);
    }

    void deletePost(Account a, long profileId, long postId) {
        Post p = posts.get(postId);
        if (p == null || p.deleted || p.profileId != profileId) throw new ApiError(404, "post_not_found");
        if (!a.roles.containsKey(profileId)) throw new ApiError(403, "not_your_post");
        p.deleted = true;
    }

    /** A reported post is hidden from the reporter from then on. */
    void reportPost(Prof actor, long profileId, long postId) {
        Post p = visiblePost(actor, postId);
        if (p.profileId != profileId) throw new ApiError(404, "post_not_found");
        p.reportedBy.add(actor.id);
        reports.add(o("kind", "post", "id", postId, "by", actor.id, "reason", null));
    }

    void reportProfile(Prof actor, long id, JsonObject body) {
        profile(id);
        if (id == actor.id) throw new ApiError(400, "cannot_report_self");
        reports.add(o("kind", "profile", "id", id, "by", actor.id, "reason", str(body, "reason", null)));
    }

    private void notify(long profileId, long fromId) {
        Prof p = profiles.get(profileId);
        if (p != null && profileId != fromId) p.badges.merge("notification_count", 1, Integer::sum);
    }

    // =====================================================================================
    // Friends, fans, search, galaxy
    // =====================================================================================

    /** Asking someone who already asked the actor accepts their request (both become friends). */
    void requestFriendship(Prof actor, JsonObject body) {
        if (!"user".equals(actor.type)) throw new ApiError(403, "only_users_have_friends");
        JsonArray ids = arr(body, "user_ids");
        if (ids.size() == 0) throw new ApiError(400, "user_ids_missing");
        for (JsonElement e : ids) {
            Prof other = profile(e.getAsLong());
            if (other.id == actor.id || !"user".equals(other.type)) throw new ApiError(400, "invalid_friend");
            if (areFriends(actor.id, other.id)) continue;
            if (unlink(requestsFrom, other.id, actor.id)) { link(friends, actor.id, other.id); link(friends, other.id, actor.id); }
            else if (!has(requestsFrom, actor.id, other.id)) {
                if (other.privacy.get("addFriend").getAsLong() == 1) throw new ApiError(403, "friend_requests_not_allowed");
                link(requestsFrom, actor.id, other.id);
            }
        }
    }

    /** Retracts a request the actor sent, or declines one the actor received. */
    void deleteFriendRequest(Prof actor, long otherId) {
        if (!(unlink(requestsFrom, actor.id, otherId) | unlink(requestsFrom, otherId, actor.id))) throw new ApiError(404, "no_friend_request");
    }

    void deleteFriendship(Prof actor, long otherId) {
        if (!unlink(friends, actor.id, otherId)) throw new ApiError(404, "not_friends");
        unlink(friends, otherId, actor.id);
        unlink(fansOf, otherId, actor.id);
    }

    void addFan(Prof actor, long id) {
        if (profile(id).id == actor.id) throw new ApiError(400, "cannot_fan_self");
        link(fansOf, id, actor.id);
    }

    void removeFan(Prof actor, long id) {
        profile(id);
        if (!unlink(fansOf, id, actor.id)) throw new ApiError(404, "not_a_fan");
    }

    JsonObject friendsPage(Prof viewer, long id) {
        profile(id);
        JsonArray data = new JsonArray();
        friends.getOrDefault(id, Set.of()).stream().filter(profiles::containsKey).forEach(f -> data.add(profileJson(profiles.get(f), viewer)));
        return paged(data, 0, null, null, data.size());
    }

    /** Users whose name or nickname contains the query; their "search" privacy level is respected. */
    JsonObject searchUsers(Prof viewer, String query, long page) {
        if (page < 0) throw new ApiError(400, "bad_page");
        if (page == 0) page = 1;   // the app's searches start at page 0 (EvteLioDialog, MentionSearchWatcher)
        String q = Objects.toString(query, "").trim().toLowerCase(Locale.ROOT);
        List<Prof> hits = new ArrayList<>();
        if (!q.isEmpty()) for (Prof p : profiles.values()) {
            if (!"user".equals(p.type) || p.id == viewer.id) continue;
            long level = p.privacy.get("search").getAsLong();
            if (level == 1 || (level == 2 && !areFriends(viewer.id, p.id))) continue;
            if ((displayName(p) + " " + p.firstName + " " + p.lastName + " " + p.nickname).toLowerCase(Locale.ROOT).contains(q)) hits.add(p);
        }
        int from = (int) Math.min(hits.size(), (page - 1) * searchPageSize), to = Math.min(hits.size(), from + searchPageSize);
        JsonArray data = new JsonArray();
        for (Prof p : hits.subList(from, to))
            data.add(o("id", p.id, "gender", p.gender, "name", displayName(p), "profile_pic", picUrl(p),
                    "friend_state", friendState(viewer, p), "is_online", isOnline(p),
                    "mutual_friend_count", friends.getOrDefault(p.id, Set.of()).stream().filter(f -> areFriends(viewer.id, f)).count()));
        return listEnvelope(data, page > 1 ? page - 1 : null, to < hits.size() ? page + 1 : null, hits.size());
    }

    /** GET galaxy/: the clan the actor belongs to (its chief), or its own clan if it is a chief or started one; else 404. */
    JsonObject galaxy(Prof actor) {
        Prof chief = actor.parentId != null ? profiles.get(actor.parentId) : actor.ownClan || !clanMembers(actor.id).isEmpty() ? actor : null;
        if (chief == null) throw new ApiError(404, "no_galaxy");
        return o("carmaship_plus", chief.carmashipPlus, "parent_profile", profileJson(chief, actor));
    }

    void addGalaxyMember(Account a, JsonObject body) {
        long memberId = lng(body, "member_profile_id", 0), parentId = lng(body, "parent_profile_id", 0);
        if (parentId == OWN_CLAN) {
            Prof member = profile(memberId);
            if (!a.roles.containsKey(memberId)) throw new ApiError(403, "member_not_managed");
            if (member.parentId != null) throw new ApiError(409, "already_in_galaxy");
            member.ownClan = true;
            return;
        }
        Prof member = profile(memberId), parent = profile(parentId);
        if (!a.roles.containsKey(memberId)) throw new ApiError(403, "member_not_managed");
        if (memberId == parentId || !"user".equals(member.type) || !"user".equals(parent.type)) throw new ApiError(400, "invalid_galaxy_member");
        if (member.parentId != null) throw new ApiError(409, "already_in_galaxy");
        for (Long up = parent.id; up != null; up = profiles.containsKey(up) ? profiles.get(up).parentId : null)
            if (up == memberId) throw new ApiError(409, "galaxy_cycle");
        member.parentId = parentId;
        notify(parentId, memberId);
    }

    // =====================================================================================
    // Meteors, ad stars, daily win
    // =====================================================================================

    /** GET meteors: the oldest uncaught meteor someone else sent, or null. */
    JsonObject fetchMeteor(Prof actor) {
        return meteors.values().stream().filter(m -> m.caughtBy == null && m.senderId != actor.id && profiles.containsKey(m.senderId))
                .findFirst().map(m -> meteorJson(m, actor)).orElse(null);
    }

    JsonObject catchMeteor(Prof actor, long id) {
        Meteor m = meteors.get(id);
        if (m == null) throw new ApiError(404, "meteor_not_found");
        if (m.senderId == actor.id) throw new ApiError(403, "own_meteor");
        if (m.caughtBy != null) throw new ApiError(409, "meteor_already_caught");
        m.caughtBy = actor.id;
        actor.stars += m.stars;
        notify(m.senderId, actor.id);
        return meteorJson(m, actor);
    }

    /** POST meteors: the sender pays the stars; its privacy must let the catcher write back (receiveMessage open). */
    JsonObject createMeteor(Prof actor, JsonObject body) {
        long stars = lng(body, "star_count", 0);
        if (stars <= 0) throw new ApiError(400, "star_count_missing");
        if (actor.stars < stars) throw new ApiError(402, "not_enough_stars");
        if (actor.privacy.get("receiveMessage").getAsLong() != 3) throw new ApiError(403, "receive_message_not_open");
        actor.stars -= stars;
        Meteor m = new Meteor();
        m.id = nextId++; m.senderId = actor.id; m.stars = stars; m.created = now();
        m.lat = dbl(body, "lat", 0); m.lng = dbl(body, "lng", 0); m.city = actor.city; m.country = actor.country;
        meteors.put(m.id, m);
        return meteorJson(m, actor);
    }

    private void rollAdDay(Prof p) { if (!today().equals(p.adStarDay)) { p.adStarDay = today(); p.adStarsToday = 0; } }

    JsonObject stargateMeteor(Prof actor) {
        rollAdDay(actor);
        return o("has_catched_before", actor.caughtAdBefore, "catched_today", actor.adStarsToday,
                "daily_meteor_limit_exceeded", actor.adStarsToday >= meteorDailyLimit);
    }

    JsonObject catchAdStar(Prof actor, JsonObject body) {
        rollAdDay(actor);
        long stars = lng(body, "stars", 0);
        if (Arrays.stream(adStarValues).noneMatch(v -> v == stars)) throw new ApiError(400, "invalid_star_count");
        if (actor.adStarsToday >= meteorDailyLimit) throw new ApiError(429, "daily_meteor_limit_exceeded");
        actor.adStarsToday++;
        actor.caughtAdBefore = true;
        actor.stars += stars;
        return o("star_count_personal_total", actor.stars, "stars_added", stars);
    }

    /** Once per (UTC) day: random points from daily_win_points (carma points, so the level moves) and maybe stars. */
    JsonObject redeemDailyWin(Prof actor) {
        if (today().equals(actor.dailyWinDay)) throw new ApiError(409, "daily_win_already_redeemed");
        actor.dailyWinDay = today();
        int i = random.nextInt(winPoints.length);
        long points = winPoints[i], stars = i < winStars.length ? winStars[i] : 0;
        actor.cp += points;
        actor.stars += stars;
        return o("points", points, "text", "+" + points + " CP" + (stars > 0 ? " and " + stars + (stars == 1 ? " star" : " stars") : ""), "stars_won", stars);
    }

    // =====================================================================================
    // Media, uploads, privacy, trackings, badges, products
    // =====================================================================================

    Media storeUpload(Prof owner, byte[] bytes, String contentType, String albumKind, Long albumId) {
        if (bytes == null || bytes.length == 0) throw new ApiError(400, "empty_file");
        Media m = new Media();
        m.id = nextId++; m.profileId = owner.id; m.bytes = bytes; m.created = now(); m.albumKind = albumKind;
        m.contentType = contentType == null ? "application/octet-stream" : contentType;
        m.type = m.contentType.startsWith("video") ? "video" : "image";
        m.albumId = albumId != null ? albumId : media.values().stream().filter(x -> x.profileId == owner.id && albumKind.equals(x.albumKind))
                .mapToLong(x -> x.albumId).findFirst().orElseGet(() -> nextId++);
        media.put(m.id, m);
        return m;
    }

    void setPicture(Account a, long profileId, long mediaId, boolean main) {
        if (!a.roles.containsKey(profileId)) throw new ApiError(403, "profile_not_managed");
        Prof p = profile(profileId);
        Media m = liveMedia(mediaId);
        if (m == null) throw new ApiError(404, "media_not_found");
        if (!a.roles.containsKey(m.profileId)) throw new ApiError(403, "not_your_media");
        if (main) p.mainPicId = m.id; else p.profilePicId = m.id;
        p.updated = now();
    }

    JsonObject pollMedia(Prof viewer, JsonObject body) {
        JsonArray data = new JsonArray();
        for (JsonElement e : arr(body, "media_ids")) { Media m = liveMedia(e.getAsLong()); if (m != null) data.add(mediaItemJson(m, viewer)); }
        return paged(data, 0, null, null, data.size());
    }

    JsonObject albumMedias(Prof viewer, long profileId, long albumId, long cursor) {
        profile(profileId);
        if (cursor < 0) throw new ApiError(400, "bad_cursor");
        List<Media> list = media.values().stream().filter(m -> !m.deleted && m.profileId == profileId && m.albumId == albumId).collect(Collectors.toList());
        int from = (int) Math.min(list.size(), cursor * pageSize), to = Math.min(list.size(), from + pageSize);
        JsonArray data = new JsonArray();
        for (Media m : list.subList(from, to)) data.add(mediaItemJson(m, viewer));
        return paged(data, cursor, to < list.size() ? cursor + 1 : null, cursor > 0 ? cursor - 1 : null, list.size());
    }

    Media albumMedia(long profileId, long albumId, long mediaId) {
        Media m = liveMedia(mediaId);
        if (m == null || m.profileId != profileId || m.albumId != albumId) throw new ApiError(404, "media_not_found");
        return m;
    }

    /** POST profile-settings/privacy: levels 0..4 (undef, personal, friends, open, friends of friends) and flags. */
    void setPrivacy(Prof actor, JsonObject body) {
        JsonObject p = defaultPrivacy();
        for (Map.Entry<String, JsonElement> e : body.entrySet()) {
            if (!p.has(e.getKey())) continue;
            JsonElement v = e.getValue();
            boolean number = p.get(e.getKey()).getAsJsonPrimitive().isNumber();
            boolean valid = v.isJsonPrimitive() && (number ? v.getAsJsonPrimitive().isNumber() && v.getAsLong() >= 0 && v.getAsLong() <= 4
                    : v.getAsJsonPrimitive().isBoolean());
            if (!valid) throw new ApiError(400, "bad_privacy_" + e.getKey());
            p.add(e.getKey(), v);
        }
        actor.privacy = p;
    }

    void track(Prof actor, JsonObject body) {
        JsonArray events = arr(body, "events");
        if (!body.has("events")) throw new ApiError(400, "events_missing");
        for (JsonElement e : events)
            if (!e.isJsonObject() || str(e.getAsJsonObject(), "action", "").isEmpty()) throw new ApiError(400, "event_action_missing");
        events.forEach(e -> actor.trackings.add(e.getAsJsonObject()));
    }

    JsonObject badgeCounts(Prof actor) {
        JsonObject o = new JsonObject();
        for (String k : new String[]{"stage_post_count", "feed_post_count", "friend_post_count", "challenges_bet_count",
                "challenges_invite_count", "notification_count", "tab_chats"})
            o.addProperty(k, actor.badges.getOrDefault(k, 0));
        o.addProperty("friendrequest_count", profiles.keySet().stream().filter(id -> has(requestsFrom, id, actor.id)).count());
        return o;
    }

    static JsonArray byPlatform(JsonArray list, String platform) {
        JsonArray out = new JsonArray();
        for (JsonElement e : list) if (platform == null || platform.equals(str(e.getAsJsonObject(), "platform", null))) out.add(e.deepCopy());
        return out;
    }

    // =====================================================================================
    // Small helpers
    // =====================================================================================

    Date now() { return Date.from(clock.instant()); }
    LocalDate today() { return LocalDate.now(clock.withZone(ZoneOffset.UTC)); }

    static String fmt(Date d) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(d);
    }

    Date date(JsonObject o, String k) {
        String s = str(o, k, null);
        if (s == null) return now();
        try { return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ROOT).parse(s); }
        catch (java.text.ParseException e) { throw new IllegalArgumentException("bad date " + s); }
    }

    /** Builds a JsonObject from key/value pairs (String, Number, Boolean, Date, JsonElement or null). */
    static JsonObject o(Object... kv) { return add(new JsonObject(), kv); }

    static JsonObject add(JsonObject o, Object... kv) {
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            o.add((String) kv[i], v == null ? JsonNull.INSTANCE : v instanceof JsonElement ? (JsonElement) v
                    : v instanceof Number ? new JsonPrimitive((Number) v) : v instanceof Boolean ? new JsonPrimitive((Boolean) v)
                    : v instanceof Date ? new JsonPrimitive(fmt((Date) v)) : new JsonPrimitive(v.toString()));
        }
        return o;
    }

    static long[] moods(JsonObject o) {
        long[] v = new long[MOODS.length];
        for (int i = 0; i < MOODS.length; i++) v[i] = lng(o, MOODS[i], 0);
        return v;
    }

    static long[] longs(JsonArray a) { long[] v = new long[a.size()]; for (int i = 0; i < v.length; i++) v[i] = a.get(i).getAsLong(); return v; }
    static JsonObject obj(JsonObject o, String k) { return o != null && o.has(k) && o.get(k).isJsonObject() ? o.getAsJsonObject(k) : new JsonObject(); }
    static JsonArray arr(JsonObject o, String k) { return o != null && o.has(k) && o.get(k).isJsonArray() ? o.getAsJsonArray(k) : new JsonArray(); }
    static List<JsonObject> objs(JsonObject o, String k) { List<JsonObject> l = new ArrayList<>(); arr(o, k).forEach(e -> l.add(e.getAsJsonObject())); return l; }
    static String str(JsonObject o, String k, String d) { return o != null && o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : d; }
    static boolean bool(JsonObject o, String k) { return o.has(k) && !o.get(k).isJsonNull() && o.get(k).getAsBoolean(); }

    static double dbl(JsonObject o, String k, double d) {
        try { return o != null && o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsDouble() : d; }
        catch (RuntimeException e) { throw new ApiError(400, "bad_" + k); }
    }

    static long lng(JsonObject o, String k, long d) {
        if (o == null || !o.has(k) || o.get(k).isJsonNull()) return d;
        try { return o.get(k).getAsJsonPrimitive().isNumber() ? o.get(k).getAsLong() : Long.parseLong(o.get(k).getAsString()); }
        catch (RuntimeException e) { throw new ApiError(400, "bad_" + k); }
    }
}
