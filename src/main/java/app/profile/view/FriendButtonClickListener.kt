/*
 * Handles taps on the profile's friend button by running one of five actions, chosen by isFriend,
 * isRequested and isFavorite in that order of priority. Removing or adding a favorite and sending
 * a first request call the server at once. Unfriending, and answering or retracting a request,
 * first build a yes/no dialog, and the server call happens only on yes. Each server success
 * reloads the profile through the fragment's profileViewModel: favorite changes use loadProfile
 * with the id, and friendship changes use reloadProfile. Any dialog built is shown at the end of
 * the animated block.
 */
package app.profile.view

import android.content.DialogInterface
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatTextView
import app.media.ViewEffects
import rocks.castl.castl.R
import rocks.castl.castl.model.api.FriendRequest
import rocks.castl.castl.restclient.CastlCallback
import rocks.castl.castl.restclient.CastlRestClient
import rocks.castl.castl.restclient.mobileapi.data.ProfileOverview
import rocks.castl.castl.restclient.mobileapi.data.properties.FriendState
import rocks.castl.castl.restclient.response.OkResponse

class FriendButtonClickListener constructor(
    private val textView: AppCompatTextView,
    private val isFriend: Boolean,
    private val isRequested: Boolean,
    private val fragment: ProfileFragment,
    fromMoreFragment: Boolean,
    private val isFavorite: Boolean,
    private val profileOverview: ProfileOverview,
) : View.OnClickListener {

    override fun onClick(view: View) {
        // All the branching runs inside the block given to ViewEffects.animateClick with scale
        // 0.85f, so no request starts until that block runs.
        ViewEffects.animateClick(view, 0.85f, null) {
            // Only the dialog branches assign this, so the branches that call the server directly
            // leave it null and no dialog appears.
            var requestPopup: AlertDialog.Builder? = null

            // isFriend is tested first, so here isFavorite leads to removing a favorite, while
            // further down the same flag leads to adding one.
            if (isFriend) {
                if (isFavorite) {
                    CastlRestClient.getInstance().removeFav(profileOverview.id, object : CastlCallback<OkResponse>() {
                        override fun onResult(okResponse: OkResponse) {
                            // Favorite changes reload by the profile id and show a toast;
                            // friendship changes below use reloadProfile instead.
                            fragment.profileViewModel.loadProfile(profileOverview.id)
                            Toast.makeText(fragment.activity, R.string.friends_fav_removed, Toast.LENGTH_SHORT)
                                .show()
                        }
                    })
                } else {
                    requestPopup = AlertDialog.Builder(textView.context)
                    requestPopup.setTitle(fragment.getString(R.string.friends_unfriend_title))
                    // The unfriend text is a format pattern that receives the profile's name.
                    requestPopup.setMessage(String.format(fragment.getString(R.string.friends_unfriend), profileOverview.name))
                    requestPopup.setPositiveButton(
                        R.string.yes
                    ) { dialogInterface: DialogInterface, i: Int ->
                        CastlRestClient.getInstance().deleteFriendship(
                            profileOverview.id,
                            object : CastlCallback<Boolean>() {
                                override fun onResult(aBoolean: Boolean) {
                                    // The reload waits for the server's onResult rather than the
                                    // dialog closing, so the view changes only after the deletion
                                    // is answered.
                                    fragment.profileViewModel.reloadProfile()
                                }
                            }
                        )
                        // The dialog closes straight away without waiting for the delete request
                        // to return.
                        dialogInterface.dismiss()
                    }
                    requestPopup.setNegativeButton(R.string.no, CancelDialogListener)
                }
            } else if (isRequested) {
                requestPopup = AlertDialog.Builder(textView.context)
                // Both title and message use the retract texts for friend_request and the confirm
                // texts for every other state, friend_pending included.
                requestPopup.setTitle(
                    fragment.getString(
                        when (profileOverview.friendState) {
                            FriendState.friend_request -> R.string.friends_retract_request_title
                            else -> R.string.friends_confirm_request_title
                        },
                    ),
                )
                requestPopup.setMessage(
                    fragment.getString(
                        when (profileOverview.friendState) {
                            FriendState.friend_request -> R.string.friends_retract_request
                            else -> R.string.friends_confirm_request
                        },
                    ),
                )
                requestPopup.setPositiveButton(
                    R.string.yes
                ) { dialogInterface: DialogInterface, i: Int ->
                    val reload = object : CastlCallback<Boolean>() {
                        override fun onResult(aBoolean: Boolean) {
                            fragment.profileViewModel.reloadProfile()
                        }
                    }
                    // Retracting deletes the own request; confirming asks back, which makes friends.
                    when (profileOverview.friendState) {
                        FriendState.friend_request -> CastlRestClient.getInstance().deleteFriendRequest(profileOverview.id, reload)
                        else -> CastlRestClient.getInstance().requestFriendship(FriendRequest().apply { userIds = listOf(profileOverview.id) }, reload)
                    }
                    dialogInterface.dismiss()
                }
                requestPopup.setNegativeButton(R.string.no, CloseDialogListener)
                // Only a pending incoming request gets a third button, which rejects the request
                // by deleting it and then reloads.
                if (profileOverview.friendState == FriendState.friend_pending) {
                    requestPopup.setNeutralButton(
                        R.string.friends_reject_request
                    ) { dialogInterface: DialogInterface, i: Int ->
                        CastlRestClient.getInstance().deleteFriendRequest(
                            profileOverview.id,
                            object : CastlCallback<Boolean>() {
                                override fun onResult(aBoolean: Boolean) {
                                    fragment.profileViewModel.reloadProfile()
                                }
                            }
                        )
                        dialogInterface.dismiss()
                    }
                }
            } else if (isFavorite) {
                // Reached only when the profile is neither a friend nor requested.
                CastlRestClient.getInstance().addFav(profileOverview.id, object : CastlCallback<OkResponse>() {
                    override fun onResult(okResponse: OkResponse) {
                        fragment.profileViewModel.loadProfile(profileOverview.id)
                        Toast.makeText(fragment.activity, R.string.friends_fav_added, Toast.LENGTH_SHORT).show()
                    }
                })
            } else {
                // Default case: send a friend request for this single id, then reload and show a
                // toast once the server answers.
                val request = FriendRequest()
                request.userIds = listOf(profileOverview.id)
                CastlRestClient.getInstance().requestFriendship(request, object : CastlCallback<Boolean>() {
                    override fun onResult(aBoolean: Boolean) {
                        fragment.profileViewModel.reloadProfile()
                        Toast.makeText(fragment.activity, R.string.friends_request_sent, Toast.LENGTH_SHORT).show()
                    }
                })
            }

            // show() runs only in the unfriend and request branches, where requestPopup was built.
            requestPopup?.show()
        }
    }

}
