/*
 * Holds profile screen state as LiveData and fills it through the REST client singleton. login
 * puts the signed-in profile into selectedProfile and userProfile, then loads configs. loadProfile
 * and reloadProfile replace userProfile, and loadProfileOverview fetches the overview for whatever
 * userProfile holds. The own profile's level and star count come from loadLevel and loadStarCount
 * or from an own-profile overview, which share loadingLevel and lastLevelLoad to avoid duplicate
 * level requests.
 */
package app.profile.view

import app.auth.AppLogger
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import retrofit2.Call
import rocks.castl.castl.model.api.Galaxy
import rocks.castl.castl.model.api.Profile
import rocks.castl.castl.model.app.Mandators
import rocks.castl.castl.restclient.CastlCallback
import rocks.castl.castl.restclient.CastlRestClient
import rocks.castl.castl.restclient.mobileapi.MobileCallback
import rocks.castl.castl.restclient.mobileapi.data.Configs
import rocks.castl.castl.restclient.mobileapi.data.Level
import rocks.castl.castl.restclient.mobileapi.data.ProfileOverview
import rocks.castl.castl.restclient.mobileapi.response.SingleResponse

class ProfileViewModel : ViewModel() {
    companion object {
        val TAG: String = ProfileViewModel::class.java.simpleName

        init {
            AppLogger.enableTag(TAG)
        }
    }

    /**
     * Set when a galaxy request starts and cleared in its result callback; while set, loadGalaxy
     * returns early.
     */
    private var loadingGalaxy = false
    private var loadingLevel = false
    /**
     * Time in ms when a level load last started or an own-profile overview last arrived.
     */
    private var lastLevelLoad = 0L
    private val levelCacheMs = 10000L
    /**
     * Ids whose getProfileById request is in flight; each is removed when its result arrives, so a
     * repeat loadProfile for that id meanwhile is dropped.
     */
    private val loadingProfileIds = arrayListOf<Long>()

    val configs = MutableLiveData<Configs>()
    val userProfile = MutableLiveData<Profile>()
    val selectedProfile = MutableLiveData<Profile>()
    val profileOverview = MutableLiveData<ProfileOverview>()
    val level = MutableLiveData<Level>()
    val mandators = MutableLiveData<Mandators>()
    val starCount = MutableLiveData<Long>()
    /**
     * Starts false so observers get a value before any overview has loaded.
     */
    val isOwnProfile = MutableLiveData<Boolean>().also { it.setValue(false) }
    val galaxy = MutableLiveData<Galaxy>()

    fun login() {
        AppLogger.debug(TAG, "login")
        // The first callback receives the profile; the second receives a flag, and only true
        // publishes the client's mandators.
        CastlRestClient.getInstance().loginGetProfile(object : CastlCallback<Profile>() {
            override fun onResult(result: Profile?) {
                selectedProfile.setValue(result)
                userProfile.setValue(result)
                // Configs are requested only after the profile arrives.
                loadConfigs()
            }
        }, object : CastlCallback<Boolean>() {
            override fun onResult(result: Boolean?) {
                AppLogger.debug(TAG, "login 2")
                if (result == true) {
                    mandators.setValue(CastlRestClient.getInstance().mandators)
                }
            }
        })
    }

    fun reloadProfile() {
        AppLogger.debug(TAG, "reloadProfile $userProfile")
        isOwnProfile.setValue(false)
        userProfile.value?.let {
            // Clearing first makes observers see null and then the fresh profile; if userProfile
            // is already null, nothing is reloaded.
            userProfile.setValue(null)
            loadProfile(it.id)
        }
    }

    fun loadConfigs() {
        CastlRestClient.getInstance().getConfigs(object : MobileCallback<SingleResponse<Configs>, Configs>() {
            override fun onSingleResponse(configs: Configs?, e: Long) {
                this@ProfileViewModel.configs.setValue(configs)
                super.onSingleResponse(configs, e)
            }
        })
    }

    fun loadGalaxy() {
        if (loadingGalaxy) {
            AppLogger.debug(TAG, "galaxy is already loading")
            return
        }
        loadingGalaxy = true
        CastlRestClient.getInstance()
                .getGalaxy(object : CastlCallback<Galaxy>() {
                    override fun onResult(result: Galaxy?) {
                        AppLogger.debug(TAG, "loaded galaxy $result")
                        galaxy.setValue(result)
                        loadingGalaxy = false
                    }
                })
    }

    fun loadMe() {
        AppLogger.debug(TAG, "loadMe")
        CastlRestClient.getInstance().let {
            loadProfile(it.ownProfileId)
        }
    }

    fun loadLevel() {
        if (loadingLevel) {
            AppLogger.debug(TAG, "level is already loading")
            return
        }
        // Example: a load started at 1000 ms blocks calls until 11000 ms; a call at 8000 ms gives
        // 7000, under 10000, and returns.
        if (System.currentTimeMillis() - lastLevelLoad < levelCacheMs) {
            AppLogger.debug(TAG, "level is not old")
            return
        }
        loadingLevel = true
        // The timestamp is taken when the request starts, not when the result arrives.
        lastLevelLoad = System.currentTimeMillis()
        val id = CastlRestClient.getInstance().ownProfileId
        CastlRestClient.getInstance().getProfileOverviewLevel(id, object : CastlCallback<Level>() {
            override fun onResult(result: Level?) {
                level.setValue(result)
                loadingLevel = false
            }
        })
    }

    fun loadStarCount() {
        val id = CastlRestClient.getInstance().ownProfileId
        CastlRestClient.getInstance().getProfileOverview(
                id,
                object : MobileCallback<SingleResponse<ProfileOverview>, ProfileOverview>() {

                    override fun onSingleResponse(profileOverview: ProfileOverview?, e: Long) {
                        super.onSingleResponse(profileOverview, e)
                        profileOverview?.let {
                            val myStars = it.starCount
                            AppLogger.debug(TAG, "myStars $myStars")
                            starCount.setValue(myStars)

                        }
                    }

                })
    }

    fun loadProfile(id: Long) {
        AppLogger.debug(TAG, "loadProfile $id")
        if (loadingProfileIds.contains(id)) {
            AppLogger.debug(TAG, "profile already loading")
            return
        }
        loadingProfileIds.add(id)
        CastlRestClient.getInstance().getProfileById(id, object : CastlCallback<Profile>() {
            override fun onResult(profile: Profile?) {
                loadingProfileIds.remove(id)
                profile?.let {
                    // The fetched copy replaces userProfile, so the crew flag from selectedProfile
                    // is carried over when both have the same id.
                    if (profile.id == selectedProfile.value?.id) {
                        profile.isCrew = selectedProfile.value?.isCrew
                    }
                    userProfile.setValue(it)
                }
            }
        })
    }

    /**
     * Does nothing when userProfile is null.
     */
    fun loadProfileOverview() {
        userProfile.value?.let { profile ->
            AppLogger.debug(TAG, "loadProfileOverview ${profile.id}")
            // Marking the level as loading makes loadLevel return early while this overview is in
            // flight.
            if (profile.id == CastlRestClient.getInstance().ownProfileId) loadingLevel = true
            CastlRestClient.getInstance().getProfileOverview(
                    profile.id,
                    object : MobileCallback<SingleResponse<ProfileOverview>, ProfileOverview>() {

                        override fun onSingleResponse(profileOverview: ProfileOverview?, e: Long) {
                            super.onSingleResponse(profileOverview, e)
                            if (profile.id == CastlRestClient.getInstance().ownProfileId) {
                                // An own-profile overview counts as a level load, restarting the
                                // 10 s window for loadLevel.
                                lastLevelLoad = System.currentTimeMillis()
                                loadingLevel = false
                                level.setValue(profileOverview?.level)
                                AppLogger.debug(TAG, "level ${level.value}")
                                profileOverview?.let {
                                    val myStars = it.starCount
                                    AppLogger.debug(TAG, "myStars $myStars")
                                    starCount.setValue(myStars)

                                }
                            } else {
                                isOwnProfile.setValue(false)
                            }
                            this@ProfileViewModel.profileOverview.setValue(profileOverview)
                            // isOwnProfile ends true only when the overview's id equals the own
                            // profile id, whatever was set just above.
                            isOwnProfile.setValue(this@ProfileViewModel.profileOverview.value?.id == CastlRestClient.getInstance().ownProfileId)
                        }

                        override fun onFailure(call: Call<SingleResponse<ProfileOverview>>, t: Throwable) {
                            super.onFailure(call, t)
                            // Clears the flag set before the request so loadLevel can run again
                            // after a failure.
                            if (profile.id == CastlRestClient.getInstance().ownProfileId) loadingLevel = false
                            isOwnProfile.setValue(false)
                        }

                    })
        }
    }

}
