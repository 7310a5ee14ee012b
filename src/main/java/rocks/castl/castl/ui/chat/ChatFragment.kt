/*
 * Hosts the chat screen, whose content is a Cordova web fragment supplied asynchronously by
 * CordovaFragmentInstanceManager into the R.id.web_view container. init first prunes any existing
 * child, then requests a new one, and onCordovaFragment stores it, shows it unless this fragment
 * is hidden, and moves it from INIT to CHAT_LIST. The child's visibility follows this fragment's
 * hidden state. A spinner and count message are driven by EventBus CHAT_LOADING notifications and
 * by ChatViewModel.loading, which ready sets after a delay. EventBus registration spans
 * onCreateView to onDestroyView.
 */
package rocks.castl.castl.ui.chat

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.widget.ContentLoadingProgressBar
import rocks.castl.castl.MainActivity
import app.auth.AppLogger
import app.auth.GenericErrorView
import app.main.MainViewModel
import app.main.MediaPickerFragment
import app.chat.ChatViewModel
import androidx.lifecycle.ViewModelProviders
import androidx.lifecycle.Observer
import com.google.gson.JsonObject
import java.util.UUID
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import rocks.castl.castl.R
import rocks.castl.castl.cordova.CastlCordovaFragment
import rocks.castl.castl.cordova.CastlCordovaFragmentType
import rocks.castl.castl.cordova.CordovaFragment
import rocks.castl.castl.cordova.CordovaFragmentContainer
import rocks.castl.castl.cordova.CordovaFragmentInstanceListener
import rocks.castl.castl.cordova.CordovaFragmentInstanceManager
import rocks.castl.castl.model.appnotification.SimpleAppNotification
import rocks.castl.castl.model.config.DetailsPageConfig
import rocks.castl.castl.model.config.ReadyConfig
import rocks.castl.castl.model.config.details.RightBarButtonItem

class ChatFragment : MediaPickerFragment(), CordovaFragmentContainer, CordovaFragmentInstanceListener {

    /**
     * Null until the manager delivers a fragment through onCordovaFragment or the setter, and
     * reset to null by prune once that fragment has been removed.
     */
    private var castlCordovaFragment: CastlCordovaFragment? = null

    private lateinit var progress: ContentLoadingProgressBar
    private lateinit var message: AppCompatTextView
    private lateinit var chatViewModel: ChatViewModel

    private lateinit var mainViewModel: MainViewModel

    companion object {
        private val TAG = ChatFragment::class.java.simpleName
        fun getTag(): String {
            return TAG
        }

        private const val CORDOVA_FRAGMENT_TAG = "CHAT"
        /**
         * Queue sizes above this show the count message and the spinner; smaller sizes only update
         * a message that is already visible.
         */
        const val SHOW_SYNC_QUEUE_THRESHOLD = 200

        /**
         * Runs once, when the companion is first loaded, so logging for this tag is on before any
         * instance logs.
         */
        init {
            AppLogger.enableTag(TAG)
        }
    }

    override fun init() {
        prune() // Clear everything to start over!
        // The child fragment manager can only be used once this fragment is attached, so nothing
        // is requested until then.
        if (!isAdded) {
            return
        }
        CordovaFragmentInstanceManager(
                childFragmentManager,
                R.id.web_view,
                this,
                CORDOVA_FRAGMENT_TAG).requestWithPriority()
    }

    /**
     * The `!!` throws if this is called before a fragment is delivered or after prune has cleared
     * it.
     */
    override fun getCordovaFragment(): CastlCordovaFragment = castlCordovaFragment!!

    override fun getCordovaFragmentUuid(): String? = castlCordovaFragment?.uuid

    /**
     * Called both on delivery and on every unhide, so it only acts on a ready fragment that is
     * still of type INIT.
     */
    fun initialNavigate() {
        val fragment = castlCordovaFragment ?: return
        if (!fragment.isReady) {
            return
        }
        if (fragment.type == CastlCordovaFragmentType.INIT) {
            fragment.setTypeAndNavigate(CastlCordovaFragmentType.CHAT_LIST)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        init()
    }

    @Subscribe
    fun onAppNotification(notification: SimpleAppNotification) {
        if (notification.name == SimpleAppNotification.Name.CHAT_LOADING) {
            // The cast throws if a CHAT_LOADING notification carries anything other than an Int.
            val count = notification.data as Int
            if (count > SHOW_SYNC_QUEUE_THRESHOLD) {
                message.visibility = View.VISIBLE
                message.text = count.toString()
                progress.show()
            } else {
                // For example, a count of 150 updates the text only if an earlier count above 200
                // made the message visible; with the message gone, or with a count of 0, the else
                // branch hides the message and spinner.
                if ((1 <= count && SHOW_SYNC_QUEUE_THRESHOLD >= count) &&
                        (message.visibility == View.VISIBLE)
                ) {
                    message.text = count.toString()
                } else {
                    message.visibility = View.GONE
                    progress.hide()
                }
            }
        }
    }

    override fun onCordovaFragment(manager: CordovaFragmentInstanceManager, castlCordovaFragment: CastlCordovaFragment) {
        this.castlCordovaFragment = castlCordovaFragment
        // The fragment is kept but not shown while hidden; onHiddenChanged(false) shows it and
        // navigates later.
        if (isHidden) {
            return
        }

        val transaction = childFragmentManager.beginTransaction()
        transaction.setCustomAnimations(
                R.anim.enter_fade_in,
                R.anim.no_anim
        )
        transaction.show(castlCordovaFragment)
        transaction.commit()
        initialNavigate()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // fragmentView is an inherited field, and showError reads it again later.
        fragmentView = inflater.inflate(R.layout.fragment_container_cordova, null)
        message = fragmentView.findViewById(R.id.web_view_message)
        progress = fragmentView.findViewById(R.id.web_view_loading_progess)
        progress.addOnAttachStateChangeListener(AttachStateListener())
        // Both view models are scoped to the activity, so other fragments of that activity share
        // the same instances; without an activity, view creation fails with an exception.
        activity?.let {
            chatViewModel = ViewModelProviders.of(it).get(ChatViewModel::class.java)
        } ?: run {
            throw Exception("Invalid Activity")
        }

        activity?.let {
            mainViewModel = ViewModelProviders.of(it).get(MainViewModel::class.java)
        } ?: run {
            throw Exception("Invalid Activity")
        }

        chatViewModel.loading.observe(
                viewLifecycleOwner,
                object : Observer<Boolean> {
                    override fun onChanged(t: Boolean) {
                        AppLogger.debug(TAG, "chat ready $t")
                        // Only a true value hides the spinner; false leaves its state unchanged.
                        if (t) {
                            progress.hide()
                        }
                    }
                }
        )

        // Register for app notifications
        EventBus.getDefault().register(this)

        return fragmentView
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)

        castlCordovaFragment?.let {
            // Transactions are only issued for a child that is actually added, so that it mirrors
            // this fragment's hidden state.
            if (it.isAdded) {
                if (hidden) {
                    val transaction = childFragmentManager.beginTransaction()
                    transaction.hide(it)
                    transaction.commit()
                } else {
                    val transaction = childFragmentManager.beginTransaction()
                    transaction.show(it)
                    transaction.commit()
                }
            }
        }

        if (hidden) {
            return
        }

        initialNavigate()
    }

    fun openCreateChat(url: String?) {
        val rightBarButtonItem = RightBarButtonItem().apply {
            title = getString(R.string.chat_continue)
            action = JsonObject().apply {
                this.addProperty(
                        "submit",
                        true
                )
            }
        }

        val detailsPageConfig = DetailsPageConfig().apply {
            // Reuses the chat web fragment's uuid when one exists, otherwise a fresh random one.
            this.uuid = castlCordovaFragment?.uuid ?: UUID.randomUUID().toString()
            this.rightBarButtonItem = rightBarButtonItem
            title = getString(R.string.chat_new)
            // A null url yields "/chats/create", and "/abc" yields "/chats/create/abc".
            this.url = "/chats/create${url ?: ""}"
        }

        (activity as? MainActivity)?.let {
            // The page is only opened when the host activity is a MainActivity; otherwise the call
            // does nothing.
            it.openDetailsPage(detailsPageConfig)
        }
    }

    override fun prune() {
        super.prune()
        castlCordovaFragment?.let {
            // If the child is not added, no transaction is made and the reference is kept.
            if (it.isAdded) {
                val transaction = childFragmentManager.beginTransaction()
                transaction.remove(it)
                transaction.commit()
                castlCordovaFragment = null
            }
        }
    }

    override fun ready(readyConfig: ReadyConfig) {
        AppLogger.debug(TAG, "ready")
        // Marks the app busy now; after 500 ms loading becomes true, which makes the observer in
        // onCreateView hide the spinner.
        mainViewModel.busy.value = true
        Handler(Looper.getMainLooper()).postDelayed(object : Runnable {
            override fun run() { // This method will be executed once the timer is over

                chatViewModel.loading.postValue(true)
            }
        },                                          500)
    }

    override fun showError() {
        // Each call adds another error view on top of the web container.
        fragmentView.findViewById<FrameLayout>(R.id.web_view).addView(
                GenericErrorView(
                        activity
                )
        )
    }

    fun getCastlCordovaFragment(): CastlCordovaFragment? {
        return castlCordovaFragment
    }

    fun setCastlCordovaFragment(castlCordovaFragment: CastlCordovaFragment?) {
        this.castlCordovaFragment = castlCordovaFragment
    }

    /**
     * Both callbacks are empty, so attaching this listener has no effect on the spinner.
     */
    class AttachStateListener : View.OnAttachStateChangeListener {

        override fun onViewAttachedToWindow(v: View) {
        }

        override fun onViewDetachedFromWindow(v: View) {
        }
    }

    override fun onDestroyView() {
        // Pairs with the registration in onCreateView; EventBus throws if the same subscriber
        // registers twice, and a new view would otherwise register again.
        EventBus.getDefault().unregister(this)
        super.onDestroyView()
    }
}
