/*
 * Drives @-mention autocomplete for a post's comment field. After each edit it tints the send
 * button by whether there is non-blank text. While the text keeps growing and contains '@', it
 * takes the part after the last '@' as a query, shows the holder's popup and starts a user search.
 * Each search cancels the one before it. Results become UserProfile candidates in
 * holder.mentionCandidates and are given to a fresh list adapter on the popup. mentionQuery,
 * previousText and pendingSearch are Ref cells, so what is written here lasts across calls and is
 * visible to any other listener given the same cells.
 */
package app.feed.adapter

import android.content.res.ColorStateList
import android.text.Editable
import android.text.TextWatcher
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import kotlin.jvm.internal.Ref
import retrofit2.Call
import rocks.castl.castl.R
import rocks.castl.castl.model.api.MediaItem
import rocks.castl.castl.model.api.Profile
import rocks.castl.castl.model.api.UserProfile
import rocks.castl.castl.restclient.CastlCallback
import rocks.castl.castl.restclient.CastlRestClient
import rocks.castl.castl.restclient.mobileapi.data.SearchUser

/**
 * holder supplies the popup, the candidate list and secondaryProfiles, the profiles
 * MentionSelectListener adds when a suggestion is chosen.
 */
class MentionSearchWatcher(
    private val text: AppCompatEditText,
    private val layout: ConstraintLayout,
    private val mentionQuery: Ref.ObjectRef<String>,
    private val previousText: Ref.ObjectRef<String>,
    private val pendingSearch: Ref.ObjectRef<Call<*>?>,
    adapter: StageAdapter,
    private val holder: StageAdapter.PostViewHolder,
    position: Int,
) : TextWatcher {
    /**
     * Only afterTextChanged reacts; TextWatcher requires these two earlier callbacks.
     */
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        // no op
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // no op
    }

    override fun afterTextChanged(s: Editable?) {
        val send = layout.findViewById<AppCompatImageView>(R.id.send)
        // Null or blank text greys the send button; any non-whitespace character gives it the
        // primary colour.
        send.backgroundTintList = ColorStateList.valueOf(
            if (!s.isNullOrBlank()) {
                send.context.getColor(R.color.colorPrimary)
            } else {
                send.context.getColor(R.color.grey_400)
            }
        )
        // A search runs only while the text contains '@' and is no shorter than last time.
        // Deleting characters, or text without '@', takes the else branch, which closes the popup.
        // Example: previous 'hi @an' (6 chars), now 'hi @a' (5), so the popup is dismissed.
        if (s != null && s.contains("@") && previousText.element.length <= s.toString().length) {
            // This is recorded before the query checks, so the next edit compares against this
            // text even when no search follows.
            previousText.element = s.toString()
            // The query is everything after the last '@', spaces included: 'hi @ann and' gives
            // 'ann and'.
            val query = s.split("@").lastOrNull() ?: return
            // An '@' followed by nothing or only spaces leaves the popup as it is.
            if (query.trim().isNotEmpty()) {
                // A leading space or two trailing spaces end the mention
                if (query.endsWith("  ") || query.startsWith(" ")) {
                    // Closing the popup and emptying the candidates removes the results of the
                    // ended mention.
                    if (holder.popup.isShowing) holder.popup.dismiss()
                    holder.mentionCandidates.clear()
                } else {
                    // Stored trimmed, because MentionSelectListener looks for '@' plus this value
                    // in the field to replace it.
                    mentionQuery.element = query.trim()
                    // Skips the search when the query starts with the display name of an already
                    // chosen profile; after picking 'Ann', typing '@Ann x' does not search again.
                    if (!holder.secondaryProfiles.any { mentionQuery.element.startsWith(it.getDisplayName()) }) {
                        if (!holder.popup.isShowing) {
                            holder.popup.show()
                        }
                        // Cancelling the previous request keeps older queries from overwriting
                        // newer results; the new call then takes its place in the shared cell.
                        pendingSearch.element?.cancel()
                        // The untrimmed query is sent, not the trimmed value kept in mentionQuery.
                        pendingSearch.element = CastlRestClient.getInstance().searchUsers(
                            query, 0, 20, null, null,
                            object : CastlCallback<ArrayList<SearchUser>>() {
                                override fun onResult(result: ArrayList<SearchUser>?) {
                                    // Each response replaces the whole candidate list instead of
                                    // appending to it.
                                    holder.mentionCandidates.clear()
                                    // A null or empty result yields one placeholder with id -1 and
                                    // the no-hits text, which MentionSelectListener only uses to
                                    // close the popup.
                                    if (result == null || result.isEmpty()) {
                                        holder.mentionCandidates.add(
                                            UserProfile().also {
                                                it.firstName = text.resources.getString(R.string.no_hits)
                                                it.lastName = ""
                                                it.id = -1
                                            }
                                        )
                                    } else {
                                        for (i in result.indices) {
                                            holder.mentionCandidates.add(
                                                UserProfile().also {
                                                    // The result id is widened to Long, and the whole
                                                    // name goes into firstName with an empty lastName.
                                                    it.id = result[i].id.toLong()
                                                    it.firstName = result[i].name
                                                    it.lastName = ""
                                                    // A MediaItem is created only when the result
                                                    // carries a picture; otherwise profilePic keeps
                                                    // whatever UserProfile gives it.
                                                    if (result[i].profilePic != null) {
                                                        it.profilePic = MediaItem()
                                                        it.profilePic.urls.square = result[i].profilePic
                                                    }
                                                }
                                            )
                                        }
                                    }
                                    // Every response installs a new ProfileListAdapter whose
                                    // profiles are the holder's candidate list.
                                    holder.popup.setAdapter(ProfileListAdapter(text.context).also {
                                        it.profiles = holder.mentionCandidates as java.util.ArrayList<Profile>
                                    })
                                }
                            })
                    }
                }
            }
        } else {
            // previousText still updates here, so the next longer edit can search again.
            holder.popup.dismiss()
            previousText.element = s.toString()
        }
    }

}
