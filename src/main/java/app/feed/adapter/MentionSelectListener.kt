/*
 * Completes a mention when a suggestion is tapped. The typed '@query' is swapped for '@', the
 * chosen display name and a space. The profile is recorded in holder.secondaryProfiles, the shared
 * query is cleared and the popup closes.
 */
package app.feed.adapter

import android.view.View
import android.widget.AdapterView
import androidx.appcompat.widget.AppCompatEditText
import androidx.constraintlayout.widget.ConstraintLayout
import kotlin.jvm.internal.Ref
import retrofit2.Call

class MentionSelectListener(
    private val text: AppCompatEditText,
    layout: ConstraintLayout,
    private val mentionQuery: Ref.ObjectRef<String>,
    previousText: Ref.ObjectRef<String>,
    pendingSearch: Ref.ObjectRef<Call<*>?>,
    adapter: StageAdapter,
    private val holder: StageAdapter.PostViewHolder,
    position: Int,
) : AdapterView.OnItemClickListener {

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        // The "no hits" placeholder carries the id -1 and only closes the popup
        if (holder.mentionCandidates[position].getId() == -1L) {
            holder.popup.dismiss()
            return
        }
        // replace swaps every occurrence of '@query' in the field; for example, 'hi @an' with Anna
        // picked becomes 'hi @Anna '.
        text.setText(
            text.text.toString().replace(
                "@" + mentionQuery.element,
                "@" + holder.mentionCandidates[position].getDisplayName().trim() + " "
            )
        )
        // Recorded so MentionSearchWatcher stops searching when the text after '@' starts with
        // this name.
        holder.secondaryProfiles.add(holder.mentionCandidates[position])
        // Emptied so a leftover query is not replaced again on a later pick.
        mentionQuery.element = ""
        holder.popup.dismiss()
        // Moves the caret to the end, after the inserted trailing space.
        text.setSelection(text.text?.length ?: 0)
    }
}
