/*
 * Callback that looks up the background image view in the fragment's root by id and clears its
 * bitmap.
 */
package app.profile.view

import androidx.appcompat.widget.AppCompatImageView
import rocks.castl.castl.R

class ClearBackgroundAction(private val fragment: ProfileFragment) : () -> Unit {
    override fun invoke() {
        fragment.getRoot().findViewById<AppCompatImageView>(R.id.background).setImageBitmap(null)
    }
}
