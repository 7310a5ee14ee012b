/*
 * Hosts a Cordova web fragment inside a media-picker fragment and moves it to the challenges page.
 * init asks a CordovaFragmentInstanceManager for a child fragment. Its callback onCordovaFragment
 * stores the child, shows it unless this fragment is hidden, and calls initialNavigate. Later
 * visibility changes are mirrored onto the child, and prune removes it. The ready and showError
 * callbacks update the shared badge flag or the layout.
 */
package app.challenges

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.lifecycle.ViewModelProvider
import app.auth.GenericErrorView
import app.main.MainViewModel
import app.main.MediaPickerFragment
import rocks.castl.castl.R
import rocks.castl.castl.cordova.CastlCordovaFragment
import rocks.castl.castl.cordova.CastlCordovaFragmentType
import rocks.castl.castl.cordova.CordovaFragmentContainer
import rocks.castl.castl.cordova.CordovaFragmentInstanceListener
import rocks.castl.castl.cordova.CordovaFragmentInstanceManager
import rocks.castl.castl.model.config.ReadyConfig
import rocks.castl.castl.restclient.CastlRestClient

class ChallengesFragment : MediaPickerFragment(), CordovaFragmentContainer, CordovaFragmentInstanceListener {

    companion object {
        private val TAG = ChallengesFragment::class.java.simpleName
    }

    /**
     * Set only by onCordovaFragment and cleared by prune, so it stays null until the manager
     * delivers a fragment.
     */
    private var cordovaFragment: CastlCordovaFragment? = null

    override fun getCordovaFragment() = cordovaFragment

    override fun getCordovaFragmentUuid(): String? = cordovaFragment?.uuid

    override fun init() {
        // Drops any child left from an earlier init before a new one is requested; if this
        // fragment is not attached, nothing is requested.
        prune()
        if (!this.isAdded) {
            return
        }

        // The child is placed into the R.id.web_view container, and this fragment receives it
        // through onCordovaFragment.
        val cordovaFragmentInstanceManager = CordovaFragmentInstanceManager(childFragmentManager, R.id.web_view, this, "CHALLENGES")
        cordovaFragmentInstanceManager.requestWithPriority()
    }

    fun initialNavigate() {
        // The check passes only while the child is ready and still of type INIT, and the call then
        // asks it to change to CHALLENGES for the own profile id.
        cordovaFragment?.takeIf { it.isReady && it.type === CastlCordovaFragmentType.INIT }?.setTypeAndNavigate(CastlCordovaFragmentType.CHALLENGES, CastlRestClient.getInstance().ownProfileId)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        init()
    }

    override fun onCordovaFragment(manager: CordovaFragmentInstanceManager, castlCordovaFragment: CastlCordovaFragment) {
        this.cordovaFragment = castlCordovaFragment

        // A hidden host keeps the reference without showing the child; onHiddenChanged shows it
        // and navigates once the host becomes visible.
        if (this.isHidden) return

        childFragmentManager.beginTransaction().let {
            it.setCustomAnimations(R.anim.enter_fade_in, R.anim.no_anim)
            it.show(castlCordovaFragment)
            it.commit()
        }

        initialNavigate()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflated without a parent; the view is kept in fragmentView so showError can find the
        // web_view container later.
        fragmentView = inflater.inflate(R.layout.fragment_container_cordova, null)
        return fragmentView
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)

        // Only an attached child is shown or hidden, which keeps its visibility in step with this
        // fragment.
        cordovaFragment?.takeIf { it.isAdded }?.let {
            if (hidden) {
                childFragmentManager.beginTransaction().let {
                    it.hide(cordovaFragment!!)
                    it.commit()
                }
            } else {
                childFragmentManager.beginTransaction().let {
                    it.show(cordovaFragment!!)
                    it.commit()
                }
            }
        }

        if (hidden) return

        initialNavigate()
    }

    override fun prune() {
        super.prune()

        // The reference is cleared only when the child was attached; a child that is not attached
        // stays referenced.
        cordovaFragment?.takeIf { it.isAdded }?.let {
            childFragmentManager.beginTransaction().let {
                it.remove(cordovaFragment!!)
                it.commit()
            }

            cordovaFragment = null
        }
    }

    override fun ready(readyConfig: ReadyConfig) {
        // Sets the flag on the activity-scoped MainViewModel, so other fragments of the same
        // activity that observe badgeVisible see the change.
        ViewModelProvider(requireActivity()).get(MainViewModel::class.java).badgeVisible.value = true
    }

    override fun showError() {
        // The error view is added as an extra child of the web_view container.
        fragmentView.findViewById<FrameLayout>(R.id.web_view).addView(GenericErrorView(getActivity()))
    }
}
