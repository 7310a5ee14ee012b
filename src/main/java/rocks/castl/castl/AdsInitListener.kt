/*
 * Receives the Mobile Ads initialization-complete callback and only writes a debug log line,
 * tagged with MainActivity.TAG, that includes the reported status, which may be null.
 */
package rocks.castl.castl

import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener
import app.auth.AppLogger

object AdsInitListener : OnInitializationCompleteListener {
    override fun onInitializationComplete(initializationStatus: InitializationStatus?) {
        AppLogger.debug(
            MainActivity.TAG,
            "MobileAds initialized $initializationStatus",
        )
    }
}
