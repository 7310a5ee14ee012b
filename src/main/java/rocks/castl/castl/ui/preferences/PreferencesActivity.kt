/*
 * Hosts the app settings screen: it inflates activity_preferences and places a new
 * SettingsFragment into its settings_container, replacing any fragment already there.
 */
package rocks.castl.castl.ui.preferences

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.settings.SettingsFragment
import rocks.castl.castl.R

class PreferencesActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_preferences)
        supportFragmentManager.beginTransaction().run {
            replace(R.id.settings_container, SettingsFragment())
            commit()
        }
    }
}
