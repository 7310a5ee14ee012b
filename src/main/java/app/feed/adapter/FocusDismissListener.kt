package app.feed.adapter

import android.view.View

/**
 * Closes the mention popup once the field loses focus. Nothing happens while focus is gained.
 */
class FocusDismissListener(
    private val holder: StageAdapter.PostViewHolder
) : View.OnFocusChangeListener {

    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        if (!hasFocus && holder.popup.isShowing) {
            holder.popup.dismiss()
        }
    }

}
