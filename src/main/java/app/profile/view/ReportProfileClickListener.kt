/*
 * Sends an abuse report for one profile when any dialog button is pressed and tells the user the
 * outcome with a long toast. The request goes through the REST client with an empty string as its
 * second argument. onException keeps the base callback's handling and then shows the error
 * message, while onResult shows the sent message. Both toasts take their context from the fragment
 * through requireContext at the moment the reply arrives, not when the button was pressed.
 */
package app.profile.view

import android.content.DialogInterface
import android.widget.Toast
import rocks.castl.castl.R
import retrofit2.Call
import rocks.castl.castl.restclient.CastlAPIException
import rocks.castl.castl.restclient.CastlCallback
import rocks.castl.castl.restclient.CastlRestClient

/**
 * Reports the given profile and shows a toast telling whether the report was sent.
 */
class ReportProfileClickListener(
    private val profileId: Long,
    private val profileFragment: ProfileFragment
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        CastlRestClient.getInstance().reportProfile(
            profileId, "",
            object : CastlCallback<Void?>() {
                override fun onException(call: Call<Void?>, e: CastlAPIException) {
                    super.onException(call, e)
                    Toast.makeText(
                        profileFragment.requireContext(),
                        R.string.profile_abuse_sent_error,
                        Toast.LENGTH_LONG
                    )
                        .show()
                }


                override fun onResult(result: Void?) {
                    Toast.makeText(
                        profileFragment.requireContext(),
                        R.string.profile_abuse_sent_message,
                        Toast.LENGTH_LONG
                    )
                        .show()
                }
            })
    }
}
