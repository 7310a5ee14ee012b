/*
 * Exposes, as LiveData, whether the chosen chat room has a phantom session, kept current by a
 * store subscription. setRoomId subscribes for a non-null room and unsubscribes for null. Each
 * store change runs refreshState, which looks up the mandator state of the current or own profile.
 * It updates phantomActive only when that state object and the flag have both changed. onCleared
 * drops the subscription.
 */
package app.chat

import android.os.Handler
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.auth.AppLogger
import redux.api.Store
import rocks.castl.castl.restclient.CastlRestClient
import rocks.castl.castl.store.StoreService
import rocks.castl.castl.store.state.ChatMandatorState

class ChatViewModel : ViewModel() {

    companion object {
        private val TAG = ChatViewModel::class.java.simpleName

        init {
            AppLogger.enableTag(TAG)
        }
    }

    /**
     * Compared by identity, so refreshState skips work when the store hands back the same mandator
     * state object.
     */
    private var lastChatState : ChatMandatorState? = null

    val loading         = MutableLiveData<Boolean>()
    /**
     * Starts with no value, so the first room state that is found always sets it.
     */
    val phantomActive   = MutableLiveData<Boolean>()

    private var subscription    : Store.Subscription? = null

    private var roomId: String? = null

    init {
        loading.value = false
    }

    override fun onCleared() {
        subscription?.unsubscribe()
        subscription = null
        super.onCleared()
    }

    fun setRoomId(roomId: String?) {
        this.roomId = roomId

        AppLogger.debug(TAG, "room id " + this.roomId)

        when (this.roomId) {
            null -> this@ChatViewModel.unsubscribe()
            else -> this@ChatViewModel.subscribe()
        }
    }

    @Suppress("WeakerAccess")
    fun subscribe() {
        AppLogger.debug(TAG, "subscribe " + roomId)

        // A second subscribe while already subscribed does nothing, so a new room id set while
        // subscribed is only checked at the next store change.
        when (subscription) {
            null -> {
                subscription = StoreService.getInstance().subscribe(object : Store.Subscriber {
                    override fun onStateChanged() {
                        this@ChatViewModel.refreshState()
                    }
                })

                // Reads the current state right away instead of waiting for the first change.
                refreshState()
            }
        }
    }

    @Suppress("WeakerAccess")
    fun unsubscribe() {
        AppLogger.debug(TAG, "unsubscribe " + roomId)

        subscription?.let {
            it.unsubscribe()
        }

        // After half a second the flag is reset to false, unless subscribe has run again in
        // between and set a new subscription.
        Handler().postDelayed(object : Runnable {
            override fun run() {
                when {
                    subscription == null -> phantomActive.value = false
                }
            }
        }, 500)

        subscription = null
        // Clearing it makes the first refresh after resubscribing treat the store state as new.
        lastChatState = null
    }

    private fun refreshState() {

        // Without mandators there is no profile to look up, so nothing changes.
        if (CastlRestClient.getInstance().mandators == null) return

        val currentProfile = CastlRestClient.getInstance().mandators.ownProfileId.let {
            if (CastlRestClient.getInstance().mandators.currentProfile != null) CastlRestClient.getInstance().mandators.currentProfileId else it
        }.toString()

        val chatMandatorState = StoreService.getInstance().state.chats.byMandator.get(currentProfile)

        chatMandatorState?.let {
            if (it !== lastChatState) {
                lastChatState = it

                if (roomId == null) {
                    return@refreshState
                }

                // A room absent from the state leaves phantomActive unchanged.
                it.chats.get(roomId)?.let {
                    val phantomActive = it.phantomState != null

                    if (phantomActive != this@ChatViewModel.phantomActive.value) {
                        this@ChatViewModel.phantomActive.value = phantomActive
                    }
                }
            }
        }
    }
}
