package app.feed.adapter

import android.view.View
import android.widget.AdapterView
import androidx.appcompat.widget.AppCompatEditText
import kotlin.jvm.internal.Ref

class MentionSelectListener(
    private val text: AppCompatEditText,
    private val mentionQuery: Ref.ObjectRef<String>,
    private val holder: StageAdapter.PostViewHolder
) : AdapterView.OnItemClickListener {

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        // The "no hits" placeholder carries the id -1 and only closes the popup
        if (holder.mentionCandidates[position].getId() == -1L) {
            holder.popup.dismiss()
            return
        }
        // Replaces every "@query" with "@Name " plus a trailing space. For example, "hi @jo" with
        // Jo Smith becomes "hi @Jo Smith ".
        text.setText(
            text.text.toString().replace(
                "@" + mentionQuery.element,
                "@" + holder.mentionCandidates[position].getDisplayName().trim() + " "
            )
        )
        // Recorded so the watcher stops searching while the query starts with this name.
        holder.secondaryProfiles.add(holder.mentionCandidates[position])
        mentionQuery.element = ""
        holder.popup.dismiss()
        // Moves the cursor past the inserted name, or to 0 if the text is null.
        text.setSelection(text.text?.length ?: 0)
    }
}
