/*
 * Declares the backend's REST endpoints as a Retrofit interface: each method maps one HTTP verb
 * and relative path to a Call whose body type the configured converter fills. Braced path segments
 * are filled from @Path arguments, @Query arguments are appended to the URL, and @Body objects are
 * serialized as the request body. Only login, logout and ping take credentials as explicit header
 * arguments; no other method here has a header parameter. The interface holds no state, and
 * nothing is sent until a caller enqueues or executes a returned Call, for example with a
 * CastlCallback.
 */
package rocks.castl.castl.restclient;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PATCH;
import retrofit2.http.Part;
import retrofit2.http.DELETE;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rocks.castl.castl.model.api.Campaign;
import rocks.castl.castl.model.api.FriendRequest;
import rocks.castl.castl.model.api.Galaxy;
import rocks.castl.castl.model.api.GalaxyMemberRequest;
import rocks.castl.castl.model.api.Invite;
import rocks.castl.castl.model.api.InviteCategories;
import rocks.castl.castl.model.api.KarmaMeter;
import rocks.castl.castl.model.api.MediaItem;
import rocks.castl.castl.model.api.Meteor;
import rocks.castl.castl.model.api.MeteorData;
import rocks.castl.castl.model.api.NgoProject;
import rocks.castl.castl.model.api.PostLegacy;
import rocks.castl.castl.model.api.Privacy;
import rocks.castl.castl.model.api.Product;
import rocks.castl.castl.model.api.Profile;
import rocks.castl.castl.model.api.Reward;
import rocks.castl.castl.model.api.RockRecord;
import rocks.castl.castl.model.api.Torch;
import rocks.castl.castl.restclient.post.PostMediaId;
import rocks.castl.castl.restclient.requests.AddStarsRequest;
import rocks.castl.castl.restclient.requests.AddUserDeviceRequest;
import rocks.castl.castl.restclient.requests.CachedObjectRequest;
import rocks.castl.castl.restclient.requests.CommentRequest;
import rocks.castl.castl.restclient.requests.CreateMeteorRequest;
import rocks.castl.castl.restclient.requests.GalaxyAddMemberRequestLegacy;
import rocks.castl.castl.restclient.requests.GalaxyCheckMemberRequestLegacy;
import rocks.castl.castl.restclient.requests.GalaxyCreateMemberRequestLegacy;
import rocks.castl.castl.restclient.requests.MeteorDataRequest;
import rocks.castl.castl.restclient.requests.TorchRelayRockRequest;
import rocks.castl.castl.restclient.response.AddStarsResonse;
import rocks.castl.castl.restclient.response.AlbumMediasResponse;
import rocks.castl.castl.restclient.response.BadgeCountsResponse;
import rocks.castl.castl.restclient.response.GalaxyCheckMemberResponse;
import rocks.castl.castl.restclient.response.InvitesResponse;
import rocks.castl.castl.restclient.response.LegacyListResponse;
import rocks.castl.castl.restclient.response.MeteorDataResponse;
import rocks.castl.castl.restclient.response.OkResponse;
import rocks.castl.castl.restclient.response.PagedListResponse;
import rocks.castl.castl.restclient.response.ProfilesResponse;
import rocks.castl.castl.restclient.response.StarSymbolsResponse;
import rocks.castl.castl.restclient.response.TokenRemovedResponse;
import rocks.castl.castl.restclient.response.TokenResponse;
import rocks.castl.castl.restclient.response.TorchRelayRockResponse;
import rocks.castl.castl.restclient.response.VersionResponse;

public interface CastlAPI {
    /**
     * Version prefix kept as a constant beside the base URL; none of the relative paths below
     * contain a version segment themselves.
     */
    String API_VERSION = "/apiv1/";
    String BASE_URL = "https://app.backend.example";

    /**
     * Takes the full Authorization header value as given, so the caller must build the complete
     * string, scheme included; the session token comes back inside the TokenResponse.
     */
    @GET("authenticate")
    Call<TokenResponse> login(@Header("Authorization") String basicAuth);

    /**
     * Sends the session token and the active profile id as two headers; Retrofit renders the long
     * as decimal text, so profile 42 is sent as "42".
     */
    @GET("logout")
    Call<TokenRemovedResponse> logout(@Header("authentication-token") String token,
                                                                          @Header("castl-profile") long profileId);

    @POST("profiles/me/devices")
    Call<Void> addUserDevice(@Body AddUserDeviceRequest addUserDevice);

    @GET("profiles/me/invites/ranged?number=5")
    Call<InvitesResponse> getRangedInvites(@Query("lat") double initialLatitude,
                                           @Query("lng") double initialLongitude,
                                           @Query("range") long rangeMeters,
                                           @Query("date_from") String from,
                                           @Query("date_to") String to,
                                           @Query("cursor") long cursor);

    /**
     * Accept, decline, interest and remove on invites all use GET with an action word in the path
     * rather than a distinct HTTP method.
     */
    @GET("profiles/me/invites/{inviteId}/accept")
    Call<OkResponse> acceptInvite(@Path("inviteId") long inviteId);

    @GET("profiles/me/invites/{inviteId}/decline")
    Call<OkResponse> declineInvite(@Path("inviteId") long inviteId);

    @POST("comments/post/{postId}/")
    Call<Void> addComment(@Path("postId") long postId, @Body CommentRequest commentRequest);

    /**
     * The resource that receives the stars is described inside the AddStarsRequest body, not in
     * the path.
     */
    @PATCH("stars/add")
    Call<AddStarsResonse> addStarsToResource(@Body AddStarsRequest AddStarsRequest);

    @POST("posts/{postId}/star-double")
    Call<Void> recommendPost(@Path("postId") long postId);

    @GET("stars/symbols")
    Call<StarSymbolsResponse> getStarSymbols();

    @GET("profiles/me/profiles")
    Call<ProfilesResponse> getManagedProfilesForId();

    /**
     * A post is addressed by owner profile id plus post id; get, delete and report share this
     * pair, and only the get path ends in a slash.
     */
    @GET("profiles/{profileId}/posts/{postId}/")
    Call<PostLegacy> getPost(@Path("profileId") long profileId, @Path("postId") long postId);

    @DELETE("profiles/{profileId}/posts/{postId}")
    Call<Void> deletePost(@Path("profileId") long profileId, @Path("postId") long postId);

    @POST("profiles/{profileId}/posts/{postId}/report")
    Call<Void> reportPost(@Path("profileId") long profileId, @Path("postId") long postId);

    @GET("profiles/{id}")
    Call<Profile> getProfileById(@Path("id") long profileId);

    @GET("profiles/badge-counts")
    Call<BadgeCountsResponse> getBadgeCounts();

    @GET("profile-settings/privacy")
    Call<Privacy> getPrivacy();

    @POST("profile-settings/privacy")
    Call<Void> setPrivacy(@Body Privacy privacy);

    /**
     * Adding and removing a fan share one path and differ only in verb: GET adds, DELETE removes;
     * the favAdd argument fills the profileId segment.
     */
    @GET("profiles/{profileId}/fans")
    Call<OkResponse> addFav(@Path("profileId") long favAdd);

    @DELETE("profiles/{profileId}/fans")
    Call<OkResponse> removeFav(@Path("profileId") long id);

    @GET("profiles/{id}/favs/friends")
    Call<PagedListResponse> getFriendsCount(@Path("id") long id);

    @GET("profiles/{id}/carmameter")
    Call<KarmaMeter> getKarmaMeterForProfileId(@Path("id") long id);

    @POST("profiles/me/settings/set_profilepic")
    Call<OkResponse> setProfilePic(@Body PostMediaId mediaId);

    @POST("profiles/{profileId}/settings/set_mainpic")
    Call<OkResponse> setMainPic(@Path("profileId") long profileId, @Body PostMediaId mediaId);

    @Multipart
    @POST("profiles/{profileId}/settings/set_profilepic")
    Call<OkResponse> setProfilePic(@Path("profileId") long profileId, @Part MultipartBody.Part profileImage);

    @Multipart
    @POST("profiles/{profileId}/settings/set_mainpic")
    Call<OkResponse> setMainPic(@Path("profileId") long profileId, @Part MultipartBody.Part mainImage);

    /**
     * Sends a type part naming the media kind alongside the file part, and returns the created
     * MediaItem.
     */
    @Multipart
    @POST("profiles/{profileId}/albums/{albumId}/medias")
    Call<MediaItem> uploadAlbumMedia(@Path("profileId") long profileId, @Path("albumId") long albumId,
                                     @Part("type") String mediaType, @Part MultipartBody.Part file);

    @GET("profiles/{profileId}/invites/{inviteId}")
    Call<Invite> getInvite(@Path("profileId") long profileId, @Path("inviteId") long inviteId);

    @GET("profiles/me/invites/{inviteId}/remove")
    Call<OkResponse> removeInvite(@Path("inviteId") long inviteId);

    @DELETE("profiles/{profileId}/albums/{albumId}/medias/{mediaId}")
    Call<OkResponse> deleteAlbumMedia(@Path("profileId") long profileId, @Path("albumId") long albumId, @Path("mediaId") long mediaId);

    /**
     * Same cursor paging as the ranged invites: cursor picks which page of album media is
     * returned.
     */
    @GET("profiles/{profileId}/albums/{albumId}/medias")
    Call<AlbumMediasResponse> getAlbumMedias(@Path("profileId") long profileId, @Path("albumId") long albumId, @Query("cursor") long cursor);

    @GET("profiles/me/invites/{inviteId}/interested")
    Call<OkResponse> showInterestInvite(@Path("inviteId") long inviteId);

    @GET("profiles/{profileId}/albums/{albumId}/medias/{mediaId}")
    Call<MediaItem> getAlbumMedia(@Path("profileId") long profileId, @Path("albumId") long albumId, @Path("mediaId") long mediaId);

    /**
     * The path segment is filled from friendId, so both this and the friendship delete address the
     * other user by profile id.
     */
    @DELETE("profiles/me/friendrequests/{profileId}")
    Call<Void> deleteFriendRequest(@Path("profileId") long friendId);

    @DELETE("profiles/me/friends/{profileId}")
    Call<Void> deleteFriendship(@Path("profileId") long profileId);

    @POST("profiles/me/friendrequests/")
    Call<Void> requestFriendship(@Body FriendRequest friendRequest);

    @GET("invites/categories")
    Call<InviteCategories> getInviteCategories();

    @GET("version")
    Call<VersionResponse> version(@Query("platform") String platform, @Query("version") String clientVersion);

    /**
     * Checks a session by its token header alone and answers with the Profile that token belongs
     * to.
     */
    @GET("ping")
    Call<Profile> ping(@Header("authentication-token") String token);

    /**
     * Both store listings hard-code platform=play_store in the path, so the returned Product lists
     * are always for that store.
     */
    @GET("purchases/products?platform=play_store")
    Call<LegacyListResponse<Product>> getAppStoreProducts();

    @GET("galaxy/carmashipplus/plans?platform=play_store")
    Call<LegacyListResponse<Product>> getAppStoreSubscriptons();

    @GET("torchrelay/record")
    Call<RockRecord> getRecord();

    @GET("torchrelay/torch")
    Call<Torch> getTorch();

    @GET("torchrelay/campaign")
    Call<Campaign> getCampaign();

    /**
     * Uses POST so the request can carry a CachedObjectRequest body; results come back as a paged
     * list of MediaItem.
     */
    @POST("general/media")
    Call<PagedListResponse<MediaItem>> pollMedia(@Body CachedObjectRequest request);

    /**
     * The same rock uuid is read with GET and written with POST plus a TorchRelayRockRequest body;
     * both return TorchRelayRockResponse.
     */
    @GET("torchrelay/rocks/{uuid}")
    Call<TorchRelayRockResponse> rockTorchRelayAsReader(@Path("uuid") String uuid);

    @GET("galaxy/")
    Call<Galaxy> getGalaxy();

    @POST("torchrelay/rocks/{uuid}")
    Call<TorchRelayRockResponse> rockTorchRelayAsWriter(@Body TorchRelayRockRequest request, @Path("uuid") String uuid);

    @GET("torchrelay/rewards")
    Call<PagedListResponse<Reward>> getTorchRelayRewards();

    @POST("torchrelay/prizes/{prize_id}/redeem")
    Call<Void> redeemPrize(@Path("prize_id") long prizeId);

    /**
     * Stargate meteor data and plain meteors follow the same split: GET reads, POST writes, and a
     * POST with an id in the path catches that meteor.
     */
    @GET("stargate/meteor")
    Call<MeteorData> getStargateMeteorData();

    @POST("stargate/meteor")
    Call<MeteorDataResponse> setStargateMeteorData(@Body MeteorDataRequest request);

    @GET("meteors")
    Call<Meteor> fetchMeteor();

    @POST("meteors/{meteorId}")
    Call<Meteor> catchMeteor(@Path("meteorId") long meteorId);

    @POST("meteors")
    Call<Meteor> createMeteor(@Body CreateMeteorRequest request);

    /**
     * Projects are listed as a paged list under an NGO profile id and fetched singly by profile id
     * and project id.
     */
    @GET("ngos/{profileId}/projects")
    Call<PagedListResponse<NgoProject>> getNgoProjects(@Path("profileId") long profileId);

    @GET("ngos/{profileId}/projects/{projectId}")
    Call<NgoProject> getNgoProject(@Path("profileId") long profileId, @Path("projectId") long projectId);

    // galaxy

    @Deprecated
    @GET("galaxy/member-requests/{uuid}")
    Call<GalaxyMemberRequest> galaxyShowMemberRequest(@Path("uuid") String uuid);

    /**
     * Member requests are created, shown and accepted by a uuid string, while add-member and
     * check-member post legacy request bodies to paths ending in a slash.
     */
    @Deprecated
    @POST("galaxy/add-member/")
    Call<Galaxy> galaxyAddMember(@Body GalaxyAddMemberRequestLegacy galaxyRequest);

    @Deprecated
    @POST("galaxy/check-member/")
    Call<GalaxyCheckMemberResponse> galaxyCheckMember(@Body GalaxyCheckMemberRequestLegacy galaxyRequest);

    @Deprecated
    @POST("galaxy/member-requests/")
    Call<GalaxyMemberRequest> galaxyCreateMemberRequest(@Body GalaxyCreateMemberRequestLegacy request);

    @Deprecated
    @POST("galaxy/member-requests/{uuid}/accept")
    Call<GalaxyMemberRequest> galaxyAcceptMemberRequest(@Path("uuid") String uuid);

}
