/*
 * Decides whether the user's phone verification is pending and opens a verification details page,
 * either directly or as a delayed prompt. Every opening stores a timestamp that limits automatic
 * prompts.
 */
package app.verification

import android.os.Handler
import app.CastlActivity
import app.auth.AppLogger
import app.auth.AuthPrefs
import java.util.GregorianCalendar
import rocks.castl.castl.R
import rocks.castl.castl.model.config.DetailsPageConfig
import rocks.castl.castl.restclient.CastlRestClient

class Verification {

    companion object {
        private val TAG = Verification::class.java.simpleName

        init {
            AppLogger.enableTag(TAG)
        }

        @JvmStatic
        fun isPhoneVerificationPending() : Boolean {
            return Verification.hasPendingPhoneVerification()
        }

        @JvmStatic
        fun startVerification(activity : CastlActivity) {
            Verification.requestVerification(activity)
        }

        /**
         * Pending only when the current profile is the user's own and carries a
         * phoneVerificationRequired timestamp.
         */
        private fun hasPendingPhoneVerification(): Boolean {
            if (CastlRestClient.getInstance().mandators.isCurrentProfileMyProfile) {
                if (CastlRestClient.getInstance().mandators.currentProfile?.phoneVerificationRequired != null) {
                    return true
                }
            }
            return false
        }

        fun promptIfNeeded(activity: CastlActivity) {
            if(!Verification.hasPendingPhoneVerification()) {
                return
            }

            // prompt at most once every 48 hours (in milliseconds)
            if(System.currentTimeMillis()-172800000<AuthPrefs.getLastPromptTime(activity)){
                return
            }

            val now = GregorianCalendar()

            val required = GregorianCalendar()
            val profile = CastlRestClient.getInstance().mandators.currentProfile
            required.time = profile.phoneVerificationRequired
            // Prompts begin only 72 hours after that timestamp, e.g. required Monday 09:00 means
            // no prompt before Thursday 09:00.
            required.add(GregorianCalendar.HOUR, 72)

            if(now.after(required)){
                // Handler() binds to the calling thread's Looper, so this must run on a thread
                // that has one; the prompt opens one second later.
                Handler().postDelayed(PromptRunnable(activity), 1000)
            }
        }

        private class PromptRunnable internal constructor(private val activity: CastlActivity) : Runnable {

            override fun run() {
                // The page is not opened on an activity that is already closing.
                if (activity.isFinishing) {
                    return
                }
                Verification.requestVerification(activity)

            }
        }

        private fun requestVerification(activity : CastlActivity){
            // The time is stored before opening, so manual starts and automatic prompts both
            // restart the 48-hour window.
            AuthPrefs.setLastPromptTime(activity, System.currentTimeMillis())
            Verification.openVerificationPage(activity, null, true)
        }

        private fun openVerificationPage(activity: CastlActivity, phonenr: Int?, skip: Boolean){
            val detailPageConfig = DetailsPageConfig()
            // skip=true appends ";skippable=true", and requestVerification always passes true.
            detailPageConfig.url = "#/login/validate/email" + if (skip) ";skippable=true" else ""
            detailPageConfig.title = activity.getString(R.string.drawer_verify)
            activity.openDetailsPage(detailPageConfig)
        }

    }

}
