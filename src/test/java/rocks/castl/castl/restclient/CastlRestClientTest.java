/*
 * Exercises CastlRestClient call by call against a backend rebuilt before each test. It signs in
 * test accounts and checks both the decoded answers and what the server recorded, such as headers,
 * devices and trackings. Got captures CastlCallback answers and Mobile captures MobileCallback
 * answers. await and awaitMobile start a call, poll with Page.waitFor until the callback fires,
 * and assert it fired on the main looper. rest drives restRequest, which answers off the main
 * thread, so it only waits. The client is the shared singleton, so the auth token and current
 * profile set by one call carry to later calls in the same test.
 */
package rocks.castl.castl.restclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import retrofit2.Call;
import rocks.castl.castl.Servers;
import rocks.castl.castl.cordova.Page;
import rocks.castl.castl.model.api.CurrenciesStars;
import rocks.castl.castl.model.api.FriendRequest;
import rocks.castl.castl.model.api.Galaxy;
import rocks.castl.castl.model.api.MediaItem;
import rocks.castl.castl.model.api.Meteor;
import rocks.castl.castl.model.api.MeteorData;
import rocks.castl.castl.model.api.Privacy;
import rocks.castl.castl.model.api.Product;
import rocks.castl.castl.model.api.Profile;
import rocks.castl.castl.model.config.RestRequestConfig;
import rocks.castl.castl.restclient.mobileapi.MobileCallback;
import rocks.castl.castl.restclient.mobileapi.data.ChallengeBet;
import rocks.castl.castl.restclient.mobileapi.data.Configs;
import rocks.castl.castl.restclient.mobileapi.data.DailyWinCp;
import rocks.castl.castl.restclient.mobileapi.data.Data;
import rocks.castl.castl.restclient.mobileapi.data.Level;
import rocks.castl.castl.restclient.mobileapi.data.Post;
import rocks.castl.castl.restclient.mobileapi.data.ProfileMinimal;
import rocks.castl.castl.restclient.mobileapi.data.ProfileOverview;
import rocks.castl.castl.restclient.mobileapi.data.SearchUser;
import rocks.castl.castl.restclient.mobileapi.request.TrackRequest;
import rocks.castl.castl.restclient.mobileapi.response.ListResponse;
import rocks.castl.castl.restclient.mobileapi.response.Meta;
import rocks.castl.castl.restclient.mobileapi.response.Response;
import rocks.castl.castl.restclient.mobileapi.response.SingleResponse;
import rocks.castl.castl.restclient.requests.AddStarsRequest;
import rocks.castl.castl.restclient.requests.AddUserDeviceRequest;
import rocks.castl.castl.restclient.requests.CreateMeteorRequest;
import rocks.castl.castl.restclient.requests.MeteorDataRequest;
import rocks.castl.castl.restclient.response.AddStarsResonse;
import rocks.castl.castl.restclient.response.BadgeCountsResponse;
import rocks.castl.castl.restclient.response.LegacyListResponse;
import rocks.castl.castl.restclient.response.MeteorDataResponse;
import rocks.castl.castl.restclient.response.OkResponse;
import rocks.castl.castl.restclient.response.PagedListResponse;
import rocks.castl.castl.restclient.response.TokenResponse;
import rocks.castl.castl.restclient.response.VersionResponse;
import stubs.backend.BackendServer;

/** CastlRestClient's calls against the REST stand-in, as the app makes them. */
@RunWith(RobolectricTestRunner.class)
public class CastlRestClientTest {

    private BackendServer backend;
    /**
     * The shared instance, so login state set through it is seen by every later call in the test.
     */
    private final CastlRestClient client = CastlRestClient.getInstance();

    @Before
    public void freshBackend() throws Exception {
        backend = Servers.backend();
    }

    // ---- what a callback got, and on which thread ----

    /** A CastlCallback that keeps its answer or error. */
    static class Got<T> extends CastlCallback<T> {
        /**
         * value holds a success and code an error. The flags record completion and whether the
         * callback ran on the main looper.
         */
        T value;
        Integer code;
        boolean done, onMain;

        @Override
        public void onResult(T result) { value = result; finish(); }

        /**
         * Defers to the base handling first, then keeps the API error's code.
         */
        @Override
        public void onException(Call<T> call, CastlAPIException e) { super.onException(call, e); code = e.getCode(); finish(); }

        /**
         * -1 marks a failure that is not a CastlAPIException.
         */
        @Override
        public void onException(Throwable e) { code = e instanceof CastlAPIException ? ((CastlAPIException) e).getCode() : -1; finish(); }

        /**
         * onMain is set before done because waiters read onMain as soon as done turns true.
         */
        void finish() { onMain = Looper.myLooper() == Looper.getMainLooper(); done = true; }
    }

    /** A MobileCallback that keeps the data (a single answer as a one-element list), meta or error code. */
    static class Mobile<T extends Response<S>, S extends Data> extends MobileCallback<T, S> {
        List<S> data;
        Meta meta;
        Long code;
        boolean done, onMain;

        @Override
        public void onListResponse(List<? extends S> d, Meta m, long status) { data = new ArrayList<>(d); meta = m; finish(); }

        @Override
        public void onError(long c, String call) { code = c; finish(); }

        void finish() { onMain = Looper.myLooper() == Looper.getMainLooper(); done = true; }
    }

    private static <T> Got<T> await(Consumer<Got<T>> call) {
        Got<T> got = new Got<>();
        call.accept(got);
        Page.waitFor(() -> got.done);
        assertTrue("answered on the main thread", got.onMain);
        return got;
    }

    private static <T extends Response<S>, S extends Data> Mobile<T, S> awaitMobile(Consumer<Mobile<T, S>> call) {
        Mobile<T, S> got = new Mobile<>();
        call.accept(got);
        Page.waitFor(() -> got.done);
        assertTrue("answered on the main thread", got.onMain);
        return got;
    }

    /** restRequest answers on OkHttp's thread: only waits. */
    private Got<String> rest(String method, String url, JsonObject params) {
        RestRequestConfig config = new RestRequestConfig();
        config.setMethod(method);
        config.setUrl(url);
        // A null params argument becomes an empty object.
        config.setParams(params == null ? new JsonObject() : params);
        Got<String> got = new Got<>();
        client.restRequest(config, got);
        Page.waitFor(() -> got.done);
        return got;
    }

    private Got<TokenResponse> login(String email, String password) {
        return await(cb -> client.login(email, password, cb));
    }

    // ---- session ----

    @Test
    public void loginWithTheRightPasswordOpensTheSessionAndAWrongOneIsRefused() {
        Got<TokenResponse> wrong = login("anna@castl.example", "wrong");
        // A wrong password gives 401 and leaves no token stored.
        assertEquals(Integer.valueOf(401), wrong.code);
        assertNull(CastlRestClient.getAuthToken());

        Got<TokenResponse> right = login("anna@castl.example", "stars4anna");
        assertNotNull(right.value.getToken());
        assertEquals(right.value.getToken(), CastlRestClient.getAuthToken());
        // After login, the own and current profile are both 101, and the account manages profile
        // 201.
        assertEquals(101, client.getOwnProfileId());
        assertEquals(101, client.getCurrentProfileId());
        assertTrue(client.getMandators().isMandatorOfId(201));
    }

    /** Also the badge counts, of the acting profile. */
    @Test
    public void tokenHeadersGoWithServiceCallsOnly() {
        String token = login("anna@castl.example", "stars4anna").value.getToken();
        BadgeCountsResponse anna = await(client::getBadgeCounts).value;
        assertEquals(Integer.valueOf(3), anna.get("notification_count"));
        assertEquals(Integer.valueOf(1), anna.get("friendrequest_count"));
        // The castl-profile header carries the current profile id.
        assertEquals("101", backend.lastHeaders("/apiv1/profiles/badge-counts").getFirst("castl-profile"));

        // Switching the current profile moves the header to 201 while the token stays the same.
        client.setCurrentProfileId(201);
        BadgeCountsResponse ngo = await(client::getBadgeCounts).value;
        assertEquals(Integer.valueOf(0), ngo.get("notification_count"));
        assertEquals(token, backend.lastHeaders("/apiv1/profiles/badge-counts").getFirst("authentication-token"));
        assertEquals("201", backend.lastHeaders("/apiv1/profiles/badge-counts").getFirst("castl-profile"));

        // the same server under another host name is not the service: no token goes there
        Got<String> elsewhere = rest("GET", "http://localhost:" + backend.port() + "/apiv1/ping", null);
        assertNull(backend.lastHeaders("/apiv1/ping").getFirst("authentication-token"));
        assertNull(backend.lastHeaders("/apiv1/ping").getFirst("castl-profile"));
        // restRequest hands the server's 401 body on as the value.
        assertEquals(401, JsonParser.parseString(elsewhere.value).getAsJsonObject().get("status").getAsInt());
    }

    @Test
    public void versionDeviceAndAutoLogin() {
        // The server decides where the update threshold lies: "1.9.9" is forced to update and
        // "2.0.0" is not.
        assertTrue(await((Got<VersionResponse> cb) -> client.version("1.9.9", cb)).value.isForceUpdate());
        assertFalse(await((Got<VersionResponse> cb) -> client.version("2.0.0", cb)).value.isForceUpdate());

        String token = login("anna@castl.example", "stars4anna").value.getToken();
        AddUserDeviceRequest device = new AddUserDeviceRequest();
        device.setToken("fcm-anna");
        // addUserDevice takes no callback, so the test waits on the server's device list instead.
        client.addUserDevice(device);
        Page.waitFor(() -> !backend.devices(101).isEmpty());
        assertEquals("fcm-anna", backend.devices(101).get(0).get("token").getAsString());

        // a stored token logs in again (ping, managed profiles)
        client.reset();
        CastlRestClient.setAuthToken(token);
        // A stored token alone is enough to log in again and reload the managed profiles.
        assertTrue(await((Got<Boolean> cb) -> client.login(cb)).value);
        assertEquals(101, client.getOwnProfileId());
        assertTrue(client.getMandators().isMandatorOfId(201));
    }

    @Test
    public void deleteAccountNeedsThePassword() throws Exception {
        login("ben@castl.example", "rockit");

        Got<String> wrong = await(cb -> client.deleteAccount("nope", cb));
        assertTrue(wrong.isError());
        // A wrong password is an error whose body carries status 403. The right one returns an
        // empty body and removes the account.
        assertEquals(403, JsonParser.parseString(wrong.value).getAsJsonObject().get("status").getAsInt());

        Got<String> right = await(cb -> client.deleteAccount("rockit", cb));
        assertFalse(right.isError());
        assertEquals("", right.value);
        // Clears the session so the final login starts fresh, and 401 there shows the account is
        // gone.
        client.reset();
        assertEquals(Integer.valueOf(401), login("ben@castl.example", "rockit").code);
    }

    @Test
    public void trackingsReachTheServer() {
        login("anna@castl.example", "stars4anna");
        TrackRequest request = new TrackRequest();
        request.getEvents().add(new TrackRequest.Event("app_open", "2024-05-06T10:00:00+0000"));

        assertTrue(await((Got<Boolean> cb) -> client.syncEvent(request, cb)).value);
        assertEquals("app_open", backend.trackings(101).get(0).get("action").getAsString());
    }

    // ---- profiles ----

    @Test
    public void profileCallsAndFriendActions() {
        login("anna@castl.example", "stars4anna");

        assertEquals(102, await((Got<Profile> cb) -> client.getProfileById(102, cb)).value.getId());
        // A single answer arrives in Mobile as a one-element list.
        assertEquals(103L, awaitMobile((Mobile<SingleResponse<ProfileOverview>, ProfileOverview> cb) -> client.getProfileOverview(103, cb)).data.get(0).getId());
        assertEquals(3, await((Got<Level> cb) -> client.getProfileOverviewLevel(101, cb)).value.getLevel());
        Configs configs = awaitMobile((Mobile<SingleResponse<Configs>, Configs> cb) -> client.getConfigs(cb)).data.get(0);
        assertEquals(Long.valueOf(3), configs.getClanChiefs().getChildLevelUpCount());

        assertTrue(awaitMobile((Mobile<SingleResponse<DailyWinCp>, DailyWinCp> cb) -> client.redeemDailyWinCp(cb)).data.get(0).getPoints() > 0);
        // Redeeming a second time in the same run is refused with 409.
        assertEquals(Long.valueOf(409), awaitMobile((Mobile<SingleResponse<DailyWinCp>, DailyWinCp> cb) -> client.redeemDailyWinCp(cb)).code);

        // Reads, changes and writes back privacy. setPrivacy answers Void, so it is only awaited.
        Privacy privacy = await(client::getPrivacy).value;
        privacy.setSearch(1);
        await((Got<Void> cb) -> client.setPrivacy(privacy, cb));
        assertEquals(1, await(client::getPrivacy).value.getSearch());

        assertNotNull(await((Got<OkResponse> cb) -> client.addFav(103, cb)).value);
        assertNotNull(await((Got<OkResponse> cb) -> client.removeFav(103, cb)).value);
        // Removing a favourite that is no longer there gives 404.
        assertEquals(Integer.valueOf(404), await((Got<OkResponse> cb) -> client.removeFav(103, cb)).code);

        FriendRequest accept = new FriendRequest();
        accept.setUserIds(Arrays.asList(103L));
        assertTrue(await((Got<Boolean> cb) -> client.requestFriendship(accept, cb)).value);
        assertTrue(await((Got<Boolean> cb) -> client.deleteFriendship(103, cb)).value);
        // Once the friendship is deleted, no request remains, so deleting the request answers
        // false.
        assertFalse(await((Got<Boolean> cb) -> client.deleteFriendRequest(103, cb)).value);

        Got<Void> report = await(cb -> client.reportProfile(102, "spam", cb));
        assertNull(report.code);
        // Reporting one's own profile gives 400.
        assertEquals(Integer.valueOf(400), await((Got<Void> cb) -> client.reportProfile(101, "me", cb)).code);
    }

    // ---- posts ----

    @Test
    public void aTimelineIsPagedToItsEnd() throws Exception {
        // Seeds 15 extra posts for profile 101, with ids 2000 to 2014, on top of the default seed.
        backend = Servers.backend(seed -> {
            JsonArray posts = seed.getAsJsonArray("posts");
            for (int i = 0; i < 15; i++)
                posts.add(JsonParser.parseString("{\"id\":" + (2000 + i) + ",\"profile_id\":101,\"privacy_id\":3,\"text\":\"p" + i
                        + "\",\"created_at\":\"2024-06-01T10:00:00+0000\"}"));
        });
        login("anna@castl.example", "stars4anna");

        List<Long> ids = new ArrayList<>();
        long page = 1;
        // Fetches pages from 1 upward until the first empty one, so page ends as the number of
        // that empty page.
        for (List<Post> got; !(got = pageOf("all", page)).isEmpty(); page++)
            got.forEach(p -> ids.add(p.getId()));

        assertEquals(3, page);                     // pages 1 and 2 (10 + 10), page 3 empty
        // Equal set and list sizes prove no post appears on two pages.
        assertEquals(20, new HashSet<>(ids).size());
        assertEquals(20, ids.size());
        assertFalse(ids.contains(1005L));          // Clara's private post
    }

    private List<Post> pageOf(String timeline, long page) {
        return await((Got<ArrayList<Post>> cb) -> client.getTimeline(timeline, cb, page)).value;
    }

    @Test
    public void postActionsReachTheirEndpoints() {
        login("anna@castl.example", "stars4anna");

        assertEquals("star", await(client::getStarSymbols).value.get(0));
        Post post = onePost(1002);
        assertEquals("Training for the marathon", post.getText());

        CurrenciesStars stars = new CurrenciesStars();
        stars.setStar(5);
        AddStarsResonse added = await((Got<AddStarsResonse> cb) -> client.addStarsToResource(1002, AddStarsRequest.ResourceType.post, stars, cb)).value;
        assertEquals(5, added.getStarsAdded());
        // Adding 5 stars leaves a personal total of 245.
        assertEquals(245, added.getStarCountPersonalTotal());
        // Starring post 1001 is refused with 403.
        assertEquals(Integer.valueOf(403), await((Got<AddStarsResonse> cb) -> client.addStarsToResource(1001, AddStarsRequest.ResourceType.post, stars, cb)).code);

        assertNull(await((Got<Void> cb) -> client.addComment(1002, "Go Ben!", cb)).code);
        assertEquals(1, onePost(1002).getCommentCount());
        assertNull(await((Got<Void> cb) -> client.recommendPost(1004, cb)).code);
        assertEquals(Integer.valueOf(409), await((Got<Void> cb) -> client.recommendPost(1004, cb)).code);
        assertNull(await((Got<Void> cb) -> client.reportPost(102, 1002, cb)).code);
        assertNull(await((Got<Void> cb) -> client.deletePost(101, 1001, cb)).code);
        // After the delete, getPost reaches onError, which gives its code as a long.
        assertEquals(Long.valueOf(404), awaitMobile((Mobile<SingleResponse<Post>, Post> cb) -> client.getPost(1001, cb)).code);

        List<ProfileMinimal> profiles = awaitMobile((Mobile<ListResponse<ProfileMinimal>, ProfileMinimal> cb) -> client.getProfiles("102,301", cb)).data;
        // Profiles come back in the order their ids were requested.
        assertEquals(Arrays.asList(102L, 301L), profiles.stream().map(ProfileMinimal::getId).collect(Collectors.toList()));
        ChallengeBet bet = awaitMobile((Mobile<SingleResponse<ChallengeBet>, ChallengeBet> cb) -> client.getChallengeBet(7001, cb)).data.get(0);
        assertEquals("Best sunrise photo", bet.getTitle());
    }

    private Post onePost(long id) {
        return awaitMobile((Mobile<SingleResponse<Post>, Post> cb) -> client.getPost(id, cb)).data.get(0);
    }

    // ---- shooting stars ----

    @Test
    public void meteorsAndTheStargateMeteor() {
        login("anna@castl.example", "stars4anna");

        assertEquals(0, await((Got<MeteorData> cb) -> client.getStargateMeteorData(cb)).value.getCatchedToday());
        MeteorDataRequest ad = new MeteorDataRequest();
        ad.setStars(3);
        MeteorDataResponse adStar = await((Got<MeteorDataResponse> cb) -> client.setStargateMeteorData(ad, cb)).value;
        assertEquals(3, adStar.getStarsAdded());
        // The stargate meteor's ad star adds 3 and moves the daily catch count from 0 to 1.
        assertEquals(1, await((Got<MeteorData> cb) -> client.getStargateMeteorData(cb)).value.getCatchedToday());

        Meteor found = await(client::fetchMeteor).value;
        assertEquals(9001, found.getId());
        // A catch yields 25 stars, and catching the same meteor again gives 409.
        assertEquals(25, await((Got<Meteor> cb) -> client.catchMeteor(9001, cb)).value.getStarCount());
        assertEquals(Integer.valueOf(409), await((Got<Meteor> cb) -> client.catchMeteor(9001, cb)).code);
        assertNull(await(client::fetchMeteor).value);   // 204: none left for Anna

        CreateMeteorRequest send = new CreateMeteorRequest();
        send.setLat(48.2);
        send.setLng(16.4);
        send.setStarCount(10);
        // The created meteor carries the requested star count.
        assertEquals(10, await((Got<Meteor> cb) -> client.createMeteor(send, cb)).value.getStarCount());
    }

    // ---- media ----

    @Test
    public void mediaPollingAlbumsAndPictures() {
        login("anna@castl.example", "stars4anna");

        PagedListResponse<MediaItem> polled = await((Got<PagedListResponse<MediaItem>> cb) -> client.pollMedia(Arrays.asList(5001L, 5003L), cb)).value;
        // Polled items come back in the order of the requested ids.
        assertEquals(Arrays.asList(5001L, 5003L), polled.getData().stream().map(MediaItem::getId).collect(Collectors.toList()));

        // A null last argument requests the first page. The cursor's count of 2 matches the two
        // items returned.
        Got<List<MediaItem>> album = await(cb -> client.getAlbumMedias(201, 31, cb, null));
        assertEquals(2, album.value.size());
        assertEquals(Long.valueOf(2), album.getCursor().getCount());

        assertNotNull(await((Got<OkResponse> cb) -> client.setProfilePic(5001, cb)).value);
        assertNotNull(await((Got<OkResponse> cb) -> client.setMainPic(201, 5003, cb)).value);
        // Setting media 5005 as profile picture is refused with 403.
        assertEquals(Integer.valueOf(403), await((Got<OkResponse> cb) -> client.setProfilePic(5005, cb)).code);
    }

    // ---- purchases ----

    @Test
    public void productsThenPlansOfThePlayStore() {
        login("anna@castl.example", "stars4anna");

        LegacyListResponse<Product> products = await(client::getPurchaseProducts).value;
        // Products keep the server's order: the two star packs, then the subscription.
        assertEquals(Arrays.asList("stars_100", "stars_1000", "carmashipplus_monthly"),
                products.stream().map(Product::getHandle).collect(Collectors.toList()));
    }

    // ---- clan join: search and galaxy members ----

    @Test
    public void searchAUserAndJoinTheirClan() {
        login("clara@castl.example", "galaxy7");
        assertNull(await((Got<Galaxy> cb) -> client.getGalaxy(cb)).value);   // 404: no clan yet

        List<SearchUser> found = await((Got<ArrayList<SearchUser>> cb) -> client.searchUsers("anna", 0, 10, null, null, cb)).value;
        assertEquals(101, found.get(0).getId());

        assertTrue(await((Got<Boolean> cb) -> client.addMemberToParentGalaxy(103, 101, cb)).value);
        // Adding the same member a second time answers false.
        assertFalse(await((Got<Boolean> cb) -> client.addMemberToParentGalaxy(103, 101, cb)).value);
        assertEquals(101, await((Got<Galaxy> cb) -> client.getGalaxy(cb)).value.getParentProfile().getId());
    }

    // ---- the web app's REST proxy and the bump service ----

    @Test
    public void restRequestProxiesTheWebAppsCalls() {
        login("anna@castl.example", "stars4anna");
        // Calls aimed at SERVICE_URL are service calls, so restRequest sends the token with them.
        String api = CastlRestClient.SERVICE_URL + "/mobile-api/";

        JsonObject query = new JsonObject();
        query.addProperty("query", "ben");
        Got<String> search = rest("GET", api + "search/users", query);
        assertFalse(search.isError());
        assertEquals(102, JsonParser.parseString(search.value).getAsJsonObject().getAsJsonArray("data").get(0).getAsJsonObject().get("id").getAsInt());

        JsonObject report = new JsonObject();
        report.addProperty("reason", "spam");
        // An empty response body comes back as the empty string.
        assertEquals("", rest("POST", api + "profiles/102/report", report).value);

        Got<String> missing = rest("GET", api + "posts/99999", null);
        assertTrue(missing.isError());
        // A 404 counts as an error, and its body still carries the status.
        assertEquals(404, JsonParser.parseString(missing.value).getAsJsonObject().get("status").getAsInt());

        // the bump service hands its body on even on an error
        Got<String> badBump = rest("POST", System.getProperty("castl.bump.url"), new JsonObject());
        // The call is not flagged as an error even though the body holds an error field.
        assertFalse(badBump.isError());
        assertEquals("coordinate_missing", JsonParser.parseString(badBump.value).getAsJsonObject().get("error").getAsString());
    }
}
