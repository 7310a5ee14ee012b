/*
 * Shows a details page in a Cordova web view child fragment, configured by DetailsPageConfig JSON
 * taken from the arguments. Setting config builds a hash-prefixed targetUrl. Once the fragment is
 * added, it also asks a CordovaFragmentInstanceManager, given this object as listener, for a
 * child. onCordovaFragment shows that child and calls initialNavigate, which moves a ready INIT
 * child to CUSTOM at targetUrl and sends any initial update. Visibility changes are mirrored onto
 * the child.
 */
package app.details

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.fragment.app.FragmentTransaction

import app.auth.AppLogger
import app.auth.GenericErrorView
import app.main.MediaPickerFragment

import rocks.castl.castl.R
import rocks.castl.castl.cordova.CastlCordovaFragment
import rocks.castl.castl.cordova.CastlCordovaFragmentType
import rocks.castl.castl.cordova.CordovaFragmentContainer
import rocks.castl.castl.cordova.CordovaFragmentInstanceListener
import rocks.castl.castl.cordova.CordovaFragmentInstanceManager
import rocks.castl.castl.model.config.DetailsPageConfig
import rocks.castl.castl.model.config.ReadyConfig
import rocks.castl.castl.restclient.CastlRestClient

class DetailsFragment : MediaPickerFragment(), CordovaFragmentContainer, CordovaFragmentInstanceListener {

    /**
     * Set by onCordovaFragment; cleared by prune only if the child was added.
     */
    private var cordovaFragment: CastlCordovaFragment? = null
    fun getCastlCordovaFragment(): CastlCordovaFragment? {
        return cordovaFragment
    }

    private var instanceManager: CordovaFragmentInstanceManager? = null



    var config: DetailsPageConfig? = null
        set(value) {
            field = value
            if (cordovaFragment != null) {
                prune()
            }
            // Assigning null throws here, after the value is already stored. A url containing # is
            // kept as is; otherwise # is prepended, so "item/5" becomes "#item/5".
            targetUrl = "" + if (field!!.url.contains("#")) field!!.url else "#" + field!!.url
            // childFragmentManager needs an attached host, so before adding only targetUrl is
            // updated and no child is requested.
            if (!isAdded()) return
            instanceManager = CordovaFragmentInstanceManager(childFragmentManager, R.id.web_view, this, "DETAILS $value")
            instanceManager?.requestWithPriority()
        }
    var targetUrl: String? = null
        private set

    override fun getCordovaFragment(): CastlCordovaFragment {
        return cordovaFragment!!
    }

    override fun getCordovaFragmentUuid(): String? {
        return cordovaFragment?.getUuid()
    }

    override fun ready(readyConfig: ReadyConfig) {
    }

    override fun init() {
    }


    /**
     * A child that exists but is not added is neither removed nor cleared.
     */
    override fun prune() {
        super.prune()
        if (cordovaFragment != null) {
            if (cordovaFragment!!.isAdded()) {
                val transaction: FragmentTransaction = childFragmentManager.beginTransaction()
                transaction.remove(cordovaFragment!!)
                transaction.commit()
                cordovaFragment = null
            }
        }
    }

    /**
     * Each call adds another error view over the container that holds the web view.
     */
    override fun showError() {
        (fragmentView.findViewById<View>(R.id.web_view) as FrameLayout).addView(GenericErrorView(getActivity()))
    }

    /**
     * Called from onCordovaFragment and on every unhide, so it returns until a ready child exists
     * and acts only while the child reports type INIT.
     */
    fun initialNavigate() {
        if (cordovaFragment == null || !cordovaFragment!!.isReady()) return
        if (cordovaFragment!!.getType() == CastlCordovaFragmentType.INIT) {
            cordovaFragment!!.setTypeAndNavigate(CastlCordovaFragmentType.CUSTOM, targetUrl)
            // Requires config to be set; the update is sent after the navigate call.
            if (config!!.getInitialUpdate() != null) {
                cordovaFragment!!.triggerUpdateHandlerAsync(config!!.getInitialUpdate(), null)
            }
        }
    }

    /**
     * The setter runs here while the fragment is added, so a child is requested. With no config
     * string, Gson returns null and the setter throws.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        if (arguments != null) {
            config = CastlRestClient.getGson().fromJson(requireArguments().getString("config"), DetailsPageConfig::class.java)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * The child is stored before the hidden check so onHiddenChanged can show it later; while
     * hidden, showing and navigation wait for the next unhide.
     */
    override fun onCordovaFragment(manager:CordovaFragmentInstanceManager, castlCordovaFragment: CastlCordovaFragment) {
        cordovaFragment = castlCordovaFragment
        if (isHidden()) {
            return
        }
        val transaction: FragmentTransaction = childFragmentManager.beginTransaction()
        transaction.setCustomAnimations(R.anim.enter_fade_in, R.anim.no_anim)
        transaction.show(castlCordovaFragment)
        transaction.commit()
        initialNavigate()
    }

    /**
     * Inflated without a parent, so the root's layout params are ignored.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        fragmentView = inflater.inflate(R.layout.fragment_container_cordova, null)
        return fragmentView
    }

    /**
     * Mirrors this fragment's visibility onto the child only when the child is added; each unhide
     * also retries initialNavigate.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (cordovaFragment != null&&cordovaFragment!!.isAdded()) {
            if (hidden) {
                val transaction: FragmentTransaction = childFragmentManager.beginTransaction()
                transaction.hide(cordovaFragment!!)
                transaction.commit()
            } else {
                val transaction: FragmentTransaction = childFragmentManager.beginTransaction()
                transaction.show(cordovaFragment!!)
                transaction.commit()
            }
        }
        if (hidden) return
        initialNavigate()
    }

    companion object {
        val TAG: String = DetailsFragment::class.java.simpleName

        init {
            AppLogger.enableTag(TAG)
        }

        /**
         * Needs a public no-argument constructor; the three listed exceptions are printed and turn
         * into a null result.
         */
        fun <T : MediaPickerFragment> create(clazz: Class<T>): T? {
            var fragment: T? = null
            try {
                fragment = clazz.newInstance()
            } catch (e: InstantiationException) {
                e.printStackTrace()
            } catch (e: IllegalAccessException) {
                e.printStackTrace()
            } catch (e: NullPointerException) {
                e.printStackTrace()
            }

            return fragment
        }

        /**
         * Stores config as JSON under the "config" key that onActivityCreated reads back.
         */
        fun <T : DetailsFragment> createWithConfig(clazz: Class<T>, config: DetailsPageConfig?): T? {
            var fragment: T? = null
            try {
                fragment = clazz.newInstance()
                val b = Bundle()
                b.putString("config", CastlRestClient.getGson().toJson(config))
                fragment!!.arguments = b
            } catch (e: InstantiationException) {
                e.printStackTrace()
            } catch (e: IllegalAccessException) {
                e.printStackTrace()
            } catch (e: NullPointerException) {
                e.printStackTrace()
            }

            return fragment
        }
    }

}
