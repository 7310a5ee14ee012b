package app.feed.adapter

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import app.media.ViewEffects
import rocks.castl.castl.restclient.mobileapi.data.Post

/**
 * Shows the text view only when the star count is positive, then runs the
 * fade animation on it.
 */
class VisibilityRunnable(
    private val rolloverTextView: AppCompatTextView,
    private val rstars: Long,
    starDrawable: Drawable,
    index: Any,
    holder: Any,
    position: Int,
    starParent: LinearLayout,
    entry: Any,
    item: Any,
    nStars: Int,
    adapter: StageAdapter,
    post: Post,
    dontAllowOwnStar: Boolean,
    showToast: Boolean,
    delayedPosition: Int,
    igno: Boolean,
) : Runnable {

    override fun run() {
        // A count of 0 or less hides the view. The fade still runs in both cases.
        rolloverTextView.visibility = if (rstars > 0) View.VISIBLE else View.GONE
        ViewEffects.animator.fade(rolloverTextView, NoAction)
    }
}
