/*
 * Declares the Retrofit endpoints of the mobile API. Each method returns a Call that the caller
 * must execute or enqueue. Single objects arrive wrapped in SingleResponse and pages of items in
 * ListResponse. Endpoints whose reply body is not read return Call<Void>. Account deletion uses
 * the generic @HTTP annotation with hasBody, because Retrofit's DELETE shorthand cannot carry a
 * @Body. The companion holds the base address and version prefix constants.
 */
package rocks.castl.castl.restclient.mobileapi

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import rocks.castl.castl.restclient.mobileapi.data.ChallengeBet
import rocks.castl.castl.restclient.mobileapi.data.Configs
import rocks.castl.castl.restclient.mobileapi.data.DailyWinCp
import rocks.castl.castl.restclient.mobileapi.data.Level
import rocks.castl.castl.restclient.mobileapi.data.Post
import rocks.castl.castl.restclient.mobileapi.data.ProfileMinimal
import rocks.castl.castl.restclient.mobileapi.data.ProfileOverview
import rocks.castl.castl.restclient.mobileapi.data.SearchUser
import rocks.castl.castl.restclient.mobileapi.request.DeleteAccountRequest
import rocks.castl.castl.restclient.mobileapi.request.GalaxyMembersAddRequest
import rocks.castl.castl.restclient.mobileapi.request.ReportProfileRequest
import rocks.castl.castl.restclient.mobileapi.request.TrackRequest
import rocks.castl.castl.restclient.mobileapi.response.ListResponse
import rocks.castl.castl.restclient.mobileapi.response.SingleResponse

interface CastlMobileAPI {

    /**
     * Retrofit substitutes the id argument into the {id} path segment.
     */
    @GET("posts/{id}")
    fun getPost(@Path("id") postId: Long): Call<SingleResponse<Post>>

    /**
     * The lvl sub-path returns only the Level part of the overview fetched below.
     */
    @GET("profiles/{id}/overview/lvl")
    fun getProfileOverviewLevel(@Path("id") profileId: Long): Call<SingleResponse<Level>>

    @GET("profiles/{id}/overview")
    fun getProfileOverview(@Path("id") profileId: Long): Call<SingleResponse<ProfileOverview>>

    @POST("profile/redeem-daily-win-cp")
    fun redeemDailyWinCp(): Call<SingleResponse<DailyWinCp>>

    @GET("challenges/bets/{id}")
    fun getChallengeBet(@Path("id") betId: Long): Call<SingleResponse<ChallengeBet>>

    /**
     * Track an event
     */
    @POST("trackings")
    fun track(@Body json: TrackRequest): Call<Void>

    /**
     * Delete the account
     */
    @HTTP(hasBody = true, path = "account", method = "DELETE")
    fun deleteAccount(@Body json: DeleteAccountRequest): Call<Void>

    @GET("configs/")
    fun getConfigs(): Call<SingleResponse<Configs>>

    /**
     * Report a Profile (user)
     */
    @POST("profiles/{id}/report")
    fun reportProfile(@Path("id") profileId: Long, @Body json: ReportProfileRequest): Call<Void>

    @GET("posts/timeline/{timeline}")
    fun getTimeLine(@Path("timeline") timeline: String, @Query("page") pageNum: Long?): Call<ListResponse<Post>>

    /**
     * Several ids must be joined into this one string by the caller before the call.
     */
    @GET("profiles/")
    fun getProfiles(@Query("ids") profileIds: String): Call<ListResponse<ProfileMinimal>>

    /**
     * The page follows the same rule as the timeline: null sends no page parameter.
     */
    @GET("search/users")
    fun searchUsers(@Query("query") query: String, @Query("page") pageNum: Long?): Call<ListResponse<SearchUser>>

    @POST("galaxy/members")
    fun addGalaxy(@Body json: GalaxyMembersAddRequest): Call<Void>

    /**
     * These constants hold the host and the version path prefix. They are kept separate here.
     */
    companion object {
        const val BASE_URL: String = "https://app.service.example"
        const val API_VERSION = "/mobile-api/"
    }
}
