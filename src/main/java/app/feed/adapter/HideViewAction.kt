/*
 * A no-argument callback that hides one text view, looked up by id in the given layout each time
 * it runs.
 */
package app.feed.adapter

import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import rocks.castl.castl.restclient.mobileapi.data.Post

/** Hides the text view with the given id inside the layout. */
class HideViewAction(
    private val viewRef: Int,
    private val starParent: LinearLayout,
    adapter: StageAdapter,
    post: Post,
    dontAllowOwnStar: Boolean,
    showToast: Boolean,
    delayedPosition: Int,
    igno: Boolean,
) : () -> Unit {
    override fun invoke() {
        hideView()
    }

    private fun hideView() {
        // The cast below throws when the id finds no view or finds a view of another type.
        val rolloverTextView = viewRef.let {
            starParent.findViewById<View>(it)
        }
        (rolloverTextView as AppCompatTextView).visibility = View.GONE
    }
}
