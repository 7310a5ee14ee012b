/*
 * Holds LiveData hint flags for several screens and two badge counters. Only the counters get a
 * starting value of zero. The hint flags stay unset until something assigns them, so their
 * observers receive nothing at first.
 */
package app.selrivo

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.auth.AppLogger

class SelriVoViewModel : ViewModel() {

    companion object {
        private val TAG = SelriVoViewModel::class.java.simpleName

        init {
            AppLogger.enableTag(TAG)
        }
    }

    val newMessageHint      = MutableLiveData<Boolean>()
    val chatHint            = MutableLiveData<Boolean>()
    val challengeHint       = MutableLiveData<Boolean>()
    val profileHint         = MutableLiveData<Boolean>()
    val eventHint           = MutableLiveData<Boolean>()
    val supportHint         = MutableLiveData<Boolean>()
    val settingsHint        = MutableLiveData<Boolean>()

    val chatBadgeCount      = MutableLiveData<Int>()
    val challengeBadgeCount = MutableLiveData<Int>()

    init {
        chatBadgeCount.value = 0
        challengeBadgeCount.value = 0
    }
}
