/*
 * Animates a karma meter from the value it shows now to the level's progress times 100, so
 * progress 0.4 targets 40.
 */
package app.profile.view

import rocks.castl.castl.restclient.mobileapi.data.Level
import rocks.castl.castl.ui.profile.KarmaMeterView

internal class KarmaMeterValueUpdater(private val view: KarmaMeterView, private val level: Level) :
    Runnable {
    override fun run() {
        val value: Float = view.getValue()
        view.animateValue(value, level.progress.toFloat() * 100.0f)
    }
}
