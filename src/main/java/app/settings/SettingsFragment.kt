package app.settings

import android.content.SharedPreferences
import android.os.Bundle
import androidx.preference.Preference
import c.i.e.n_2
import c.s.g_2
import app.auth.AppLogger
import rocks.castl.castl.R

class SettingsFragment : g_2(),
    SharedPreferences.OnSharedPreferenceChangeListener {
    override fun I(savedInstanceState: Bundle?, rootKey: String?) {
        Q(R.xml.preferences, rootKey)
        init()
    }

    fun init() {
        val log: Preference? = c("log")
        log?.B0(Preference.e_2 {
            // With no attached activity, the click does nothing but still reports handled.
            activity?.let {
                n_2.c(it)
                    .i("text/plain")
                    .h(AppLogger.logDump())
                    .g("Castl Logcat")
                    .j()
            }
            true
        })
    }

    /**
     * Unregistered while paused so edits only react while the screen is shown.
     */
    override fun onPause() {
        D()
            .l()
            .unregisterOnSharedPreferenceChangeListener(this)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        D()
            .l()
            .registerOnSharedPreferenceChangeListener(this)
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String) {
        val prefs = D().l().edit()
        // Numeric settings are clamped to their allowed range, otherwise reset to the default
        val newStringValue = when (key) {
            "image_upload_size" -> {
                val raw = sharedPreferences.all[key] as? String
                // A non-numeric or out-of-range value is replaced by the default rather than
                // clamped, so "5000" becomes 2048.
                raw?.toIntOrNull()?.takeIf { it in 0..4096 } ?: 2048
            }
            "jpeg_compression" -> {
                val raw = sharedPreferences.all[key] as? String
                // Same rule for compression: "150" or "abc" becomes 80, while "0" and "100" are
                // kept.
                raw?.toIntOrNull()?.takeIf { it in 0..100 } ?: 80
            }
            else -> sharedPreferences.all[key] as String
        }
        prefs.putString(key, newStringValue.toString()).apply()
        E().V0()
        z(R.xml.preferences)
        init()
    }
}
