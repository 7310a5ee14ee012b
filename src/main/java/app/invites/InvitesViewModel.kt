/*
 * Holds no state: loading the class enables logging for TAG, and init only builds a live data
 * object.
 */
package app.invites

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import app.auth.AppLogger

class InvitesViewModel() : ViewModel() {
    init {
        // the created live data is not stored
        MutableLiveData<Any>()
    }

    companion object {
        val TAG: String = InvitesViewModel::class.java.simpleName

        init {
            AppLogger.enableTag(TAG)
        }
    }
}
