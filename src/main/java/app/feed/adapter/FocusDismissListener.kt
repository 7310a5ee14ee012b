/*
 * Closes a post's mention suggestion popup when the watched view loses focus; gaining focus, or
 * losing it while the popup is already hidden, changes nothing.
 */
package app.feed.adapter

import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import kotlin.jvm.internal.Ref
import retrofit2.Call

class FocusDismissListener(
    layout: ConstraintLayout,
    mentionQuery: Ref.ObjectRef<String>,
    previousText: Ref.ObjectRef<String>,
    pendingSearch: Ref.ObjectRef<Call<*>?>,
    adapter: StageAdapter,
    private val holder: StageAdapter.PostViewHolder,
    position: Int,
) : View.OnFocusChangeListener {

    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        // The isShowing check keeps dismiss from being called on a popup that is already closed.
        if (!hasFocus && holder.popup.isShowing) {
            holder.popup.dismiss()
        }
    }

}
