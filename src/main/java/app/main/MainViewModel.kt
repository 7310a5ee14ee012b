/*
 * Holds app-wide LiveData flags for busy, ready, offline and the badge, plus a list of pending
 * intents. Each gets a starting value in init. ChallengesFragment sets the badge flag to true when
 * its web content reports ready.
 */
package app.main

import android.content.Intent
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.auth.AppLogger

class MainViewModel : ViewModel() {

    companion object {
        private val TAG = MainViewModel::class.java.simpleName

        init {
            AppLogger.enableTag(TAG)
        }
    }

    val busy     = MutableLiveData<Boolean>()
    val ready    = MutableLiveData<Boolean>()
    val offline  = MutableLiveData<Boolean>()

    val badgeVisible = MutableLiveData<Boolean>()

    val pendingIntents = MutableLiveData<List<Intent>>()

    init {
        busy.value = false
        ready.value = true
        offline.value = false
        badgeVisible.value = false
        pendingIntents.value = ArrayList()
    }
}
