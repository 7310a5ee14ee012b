/*
 * Shows the preferences screen from R.xml.preferences, where tapping the "log" entry shares
 * AppLogger's log dump as plain text through a system chooser. While the fragment is resumed it
 * listens for preference changes, writes a checked value back, rebuilds the screen and calls init
 * again.
 */
package app.settings

import android.content.SharedPreferences
import android.os.Bundle
import androidx.preference.Preference
import androidx.core.app.ShareCompat
import androidx.preference.PreferenceFragmentCompat
import app.auth.AppLogger
import rocks.castl.castl.R

class SettingsFragment : PreferenceFragmentCompat(),
    SharedPreferences.OnSharedPreferenceChangeListener {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.preferences, rootKey)
        init()
    }

    fun init() {
        val log: Preference? = findPreference("log")
        // Returning true marks the click as handled; nothing happens if the fragment has no
        // activity.
        log?.setOnPreferenceClickListener(Preference.OnPreferenceClickListener {
            activity?.let {
                ShareCompat.IntentBuilder.from(it)
                    .setType("text/plain")
                    .setText(AppLogger.getLogDump())
                    .setChooserTitle("Castl Logcat")
                    .startChooser()
            }
            true
        })
    }

    /**
     * The listener is registered only between onResume and onPause, so changes made while paused
     * are not checked.
     */
    override fun onPause() {
        preferenceManager
            .sharedPreferences
            .unregisterOnSharedPreferenceChangeListener(this)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        preferenceManager
            .sharedPreferences
            .registerOnSharedPreferenceChangeListener(this)
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String) {
        val prefs = preferenceManager.sharedPreferences.edit()
        // Numeric settings are clamped to their allowed range, otherwise reset to the default
        val newStringValue = when (key) {
            "image_upload_size" -> {
                val raw = sharedPreferences.all[key] as? String
                // For example, "5000" fails the range check and "abc" fails parsing, so both are
                // stored as "2048".
                raw?.toIntOrNull()?.takeIf { it in 0..4096 } ?: 2048
            }
            "jpeg_compression" -> {
                val raw = sharedPreferences.all[key] as? String
                raw?.toIntOrNull()?.takeIf { it in 0..100 } ?: 80
            }
            else -> sharedPreferences.all[key] as String
        }
        prefs.putString(key, newStringValue.toString()).apply()
        // The rebuilt preferences are new objects without the click listener, so init must run
        // again.
        preferenceScreen.removeAll()
        addPreferencesFromResource(R.xml.preferences)
        init()
    }
}
