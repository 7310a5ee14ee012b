/*
 * Runs a multi-step dialog in which the user either adds themselves or searches for another user's
 * profile and adds that one, through one server request. Each step is a ConstraintLayout panel
 * inside one inflated layout, and the click listeners move between steps by hiding one panel and
 * showing another inside a delayed transition. Typing in the search field starts a search 333 ms
 * after the last edit, turns the hits into profiles and lists them. Picking a hit stores it and
 * fills in the later steps. Add requests report true or false, and only true moves the dialog to a
 * success step.
 */
package app.evtelio

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout

import androidx.fragment.app.DialogFragment

import androidx.transition.TransitionManager

import com.squareup.picasso.Picasso

import app.auth.AppLogger

import rocks.castl.castl.R
import rocks.castl.castl.model.api.MediaItem
import rocks.castl.castl.model.api.Profile
import rocks.castl.castl.model.api.UserProfile
import rocks.castl.castl.restclient.CastlAPIException
import rocks.castl.castl.restclient.CastlCallback
import rocks.castl.castl.restclient.CastlRestClient
import rocks.castl.castl.restclient.mobileapi.data.SearchUser
import rocks.castl.castl.restclient.mobileapi.response.ListResponse

import retrofit2.Call

/**
 * The fragment registers itself as the TextWatcher of the step-2 search field, so afterTextChanged
 * below drives the whole search flow.
 */
class EvteLioDialog : DialogFragment(),
    TextWatcher {

    companion object {
        private val TAG = EvteLioDialog::class.java.simpleName
    }

    /**
     * Called from onDismiss after the shown flag has been written. When it is null, nothing
     * outside the dialog is notified.
     */
    internal var dismissListener: DismissListener? = null
    /**
     * Set only when a search result is tapped and read by addMember when it adds someone other
     * than the user, so the add-selected path must come after a selection.
     */
    private lateinit var selectedProfile: Profile
    /**
     * Holds the latest non-blank search text, and searchRunnable reads it when it runs, so a
     * delayed run always searches for the newest text.
     */
    private lateinit var query: String
    /**
     * The request in flight, or null when there is none. cancelSearch cancels it and resets it to
     * null.
     */
    private var searchCall: Call<ListResponse<SearchUser>>? = null
    /**
     * The root of the inflated layout. All step panels, labels and transitions are looked up
     * through it.
     */
    private lateinit var fragmentView: ConstraintLayout
    private lateinit var search: EditText
    private lateinit var adapter: ProfileAdapter
    private lateinit var results: ListView

    /**
     * The adapter is created here and not in onCreateView, so results must already have been
     * assigned by onCreateView before this runs.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        adapter = ProfileAdapter(requireActivity())
        results.adapter = adapter
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Back presses and taps outside do not close the dialog, so it closes only through the
        // buttons that call dismiss().
        setCancelable(false)
        setShowsDialog(true)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        AppLogger.debug(TAG, "onDismiss")
        activity?.let {
            // Stores evteLioDialogShown = true in private preferences named after the app name. If
            // there is no activity, the write is skipped, but the listener is still called.
            it.getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE)
                .edit().putBoolean("evteLioDialogShown", true).apply()
        }
        dismissListener?.onDismiss()
    }

    private fun addMember(self: Boolean, callback: CastlCallback<Boolean?>) {
        val castlRestClient = CastlRestClient.getInstance()
        // Sends the user's own profile id together with either 1L, for self, or the selected
        // profile's id. The wrapper turns every failure into onResult(false).
        castlRestClient.addMemberToParentGalaxy(
            castlRestClient.mandators.ownProfileId,
            if (self) 1L else selectedProfile.id,
            BooleanResultCallback(callback)
        )
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val newRootView = inflater.inflate(R.layout.view_join_clan_dialog, container)
        // Every lookup below goes through fragmentView, which is assigned only when the inflated
        // root is a ConstraintLayout.
        if (newRootView is ConstraintLayout) {
            fragmentView = newRootView
            // Step 1 branches two ways: to step 1a, which offers adding yourself, or straight to
            // step 2, the search.
            newRootView.findViewById<Button>(R.id.step_1_button_1)
                .setOnClickListener(Step1ToStep1aListener(newRootView, this))
            newRootView.findViewById<Button>(R.id.ok_button)
                .setOnClickListener(Step1ToStep2Listener(newRootView, this))
            newRootView.findViewById<Button>(R.id.step_1_a_ok_button)
                .setOnClickListener(Step1aToStep2Listener(newRootView, this))
            newRootView.findViewById<Button>(R.id.step_1_a_step_1_button_1)
                .setOnClickListener(
                    AddSelfListener(
                        newRootView,
                        this
                    )
                )
            // Each plain dismiss() button, here and below, ends the dialog, and onDismiss then
            // records it as shown.
            newRootView.findViewById<Button>(R.id.step_2_button_1)
                .setOnClickListener { dismiss() }
            newRootView.findViewById<Button>(R.id.step_2_button_2)
                .setOnClickListener(Step2ToStep3Listener(newRootView, this))
            newRootView.findViewById<Button>(R.id.step_3_button_1)
                .setOnClickListener(
                    AddSelectedListener(
                        newRootView,
                        this
                    )
                )
            newRootView.findViewById<Button>(R.id.step_3_button_2)
                .setOnClickListener(Step3ToStep2Listener(newRootView, this))
            newRootView.findViewById<Button>(R.id.step_3_button_3)
                .setOnClickListener { dismiss() }
            newRootView.findViewById<Button>(R.id.step_4_button_1)
                .setOnClickListener { dismiss() }
            newRootView.findViewById<Button>(R.id.step_5_button_1)
                .setOnClickListener { dismiss() }

        }
        fragmentView.findViewById<EditText>(R.id.step_2_search)?.also {
            search = it
            it.addTextChangedListener(this)
            // Tapping the trailing icon clears the search text
            it.setOnTouchListener(View.OnTouchListener setOnTouchListener@{ v, event ->
                if (event.action == MotionEvent.ACTION_UP) {
                    // Index 2 of compoundDrawables is the end drawable, the clear icon. A release
                    // counts as a tap on it when x, measured from the view's left edge, falls
                    // within the icon's width from the right. For example, with a 600 px wide
                    // field and a 48 px icon, x must be at least 552.
                    if (search.compoundDrawables[2] != null) {
                        val clearSearchIcon = search.compoundDrawables[2]
                        if (event.x >= search.right - search.left - clearSearchIcon.bounds.width()) {
                            search.setText("")
                            search.clearFocus()
                            return@setOnTouchListener true
                        }
                    }
                }
                false
            })
            // The clear icon starts invisible. It gets alpha 255 once the field holds non-blank
            // text or a profile has been picked.
            it.compoundDrawables[2].alpha = 0
        }
        fragmentView.findViewById<ListView>(R.id.step_2_search_results)?.also {
            results = it
            // Selecting a hit hides the keyboard, stores the profile, writes its name into the
            // step 3 and step 4 texts and enables the step 2 next button.
            it.setOnItemClickListener { _, _, position, _ ->
                val activity = activity
                (activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.also { inputMethodManager ->
                    if (inputMethodManager.isActive) {
                        inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS)
                    }
                }
                selectedProfile = adapter.getItem(position)
                // setText triggers afterTextChanged, which disables the next button and schedules
                // a search for the display name. The cancelSearch and clearAndHideResults calls
                // below undo that, and the button is re-enabled last.
                search.setText(selectedProfile.displayName)
                fragmentView.findViewById<TextView>(R.id.step_3_profile_name).text =
                    selectedProfile.displayName
                // The are-you-sure text on step 3 and the success text on step 4 are both
                // formatted with the display name, so step 4 names the profile that was confirmed.
                fragmentView.findViewById<TextView>(R.id.step_3_label_2).text =
                    String.format(
                        getString(R.string.join_clan_are_you_sure),
                        selectedProfile.displayName
                    )
                fragmentView.findViewById<TextView>(R.id.step_4_label_2).text =
                    String.format(
                        getString(R.string.join_clan_success),
                        selectedProfile.displayName
                    )
                // Loads the square picture of the chosen profile into step 3, using the same URL
                // field the search results fill.
                Picasso.get().load(selectedProfile.getProfilePic(activity).urls.square)
                    .into(fragmentView.findViewById<ImageView>(R.id.step_3_profile_pic))
                cancelSearch()
                clearAndHideResults()
                search.clearFocus()
                // setText made the text non-blank, but the icon is set visible again here
                // explicitly after the clearing above.
                search.compoundDrawables[2].alpha = 255
                (fragmentView.findViewById<View>(R.id.step_2_button_2) as? Button)?.also { button ->
                    button.isEnabled = true
                    (activity?.resources)?.also { resources ->
                        button.setTextColor(resources.getColor(R.color.colorPrimary))
                    }
                }
            }
        }
        // Makes the window background transparent so that only the layout's own drawing shows
        // around the panels.
        dialog?.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return fragmentView
    }

    /**
     * Stops both the pending debounce run and the previous request. It is called before each
     * search, on blank text, on selection and when the view is destroyed.
     */
    private fun cancelSearch() {
        search.removeCallbacks(searchRunnable)
        searchCall?.also {
            AppLogger.debug(TAG, "cancel old call ${it}")
            it.cancel()
        }
        searchCall = null
    }

    /**
     * Empties the adapter first, then hides the list inside a transition so the layout change
     * animates.
     */
    private fun clearAndHideResults() {
        adapter.profiles.clear()
        adapter.notifyDataSetChanged()
        TransitionManager.beginDelayedTransition(fragmentView)
        fragmentView.findViewById<View>(R.id.step_2_search_results).visibility = View.GONE
        TransitionManager.endTransitions(fragmentView)
    }

    override fun onDestroyView() {
        // Cancels before the views go away, so no delayed search run is left posted on the search
        // field.
        cancelSearch()
        super.onDestroyView()
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    /**
     * Any edit makes the text differ from a picked profile, so the next button is disabled and
     * greyed until a result is tapped again.
     */
    override fun afterTextChanged(s: Editable?) {
        val string = s?.toString()
        fragmentView.findViewById<Button>(R.id.step_2_button_2).apply {
            isEnabled = false
            activity?.resources?.also { resources ->
                setTextColor(resources.getColor(R.color.grey_400))
            }
        }
        // Blank text, whether null, empty or only spaces, hides the icon, drops any search and
        // hides the list.
        if (string.isNullOrBlank()) {
            search.compoundDrawables[2].alpha = 0
            cancelSearch()
            clearAndHideResults()
        } else {
            search.compoundDrawables[2].alpha = 255
            query = s.toString()
            // Debounce: each edit removes the earlier posted run and posts a new one 333 ms later.
            // Typing "abc" with gaps under 333 ms therefore sends one search, for "abc".
            search.removeCallbacks(searchRunnable)
            if (query.isNotEmpty()) {
                search.postDelayed(searchRunnable, 333)
            }
        }
    }

    /**
     * An empty hit list hides the list instead of showing it empty.
     */
    private fun showResults(results: MutableList<Profile>) {
        if (results.isEmpty()) {
            clearAndHideResults()
            return
        }
        // The list is revealed with a transition only when it is not already visible, so results
        // that come in one after another do not restart the animation.
        if (fragmentView.findViewById<View>(R.id.step_2_search_results).visibility != View.VISIBLE) {
            TransitionManager.beginDelayedTransition(fragmentView)
            fragmentView.findViewById<View>(R.id.step_2_search_results).visibility = View.VISIBLE
            TransitionManager.endTransitions(fragmentView)
        }
        // The cast relies on the list being an ArrayList, which holds for the mutableListOf built
        // in searchRunnable.
        adapter.profiles = results as ArrayList<Profile>
        adapter.notifyDataSetChanged()

    }

    /**
     * Runs on the main thread through postDelayed, reads query at that moment, and cancels any
     * earlier call before it starts a new one.
     */
    private val searchRunnable: Runnable = Runnable {
        cancelSearch()
        searchCall = CastlRestClient.getInstance().searchUsers(
            query,
            0,
            10,
            null,
            null,
            object : CastlCallback<ArrayList<SearchUser>?>() {
                override fun onResult(result: ArrayList<SearchUser>?) {
                    AppLogger.debug(TAG, "onResult ${result?.size ?: 0} $result")
                    val newProfiles: MutableList<Profile> = mutableListOf()
                    // A null result leaves the current list as it is. An empty result reaches
                    // showResults, which hides the list.
                    if (result != null) {
                        result.let {
                            val size = it.size
                            for (i in 0 until size) {
                                val searchUser = it[i]
                                // Each hit becomes a UserProfile with its id converted to Long,
                                // its name in firstName and an empty lastName. A picture is
                                // attached only when the hit carries a URL, and that URL goes into
                                // the square slot.
                                val user = UserProfile()
                                user.id = searchUser.id.toLong()
                                user.firstName = searchUser.name
                                user.lastName = ""
                                val profilePic = searchUser.profilePic
                                if (profilePic != null) {
                                    user.profilePic = MediaItem()
                                    user.profilePic.urls.square = profilePic
                                }
                                newProfiles.add(user)
                            }
                        }
                        showResults(newProfiles)
                    }
                }
            }
        )
    }

    /**
     * Backs the results list. showResults replaces its whole list and clearAndHideResults empties
     * it, and item ids are simply the positions.
     */
    internal class ProfileAdapter(
        private val context: Context
    ) : BaseAdapter() {

        private val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        internal var profiles: ArrayList<Profile> = ArrayList()

        override fun getItem(position: Int): Profile =
            profiles[position]

        override fun getItemId(position: Int): Long =
            position.toLong()

        override fun getCount(): Int =
            profiles.size

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            // Reuses a recycled row when one is given.
            val view = convertView ?: inflater.inflate(R.layout.view_join_clan_profile_entry, null)
            val icon = view.findViewById<ImageView>(R.id.profile_pic)
            // The image is cleared before loading so a recycled row does not keep showing the
            // previous profile's picture while the new one loads.
            icon.setImageBitmap(null)
            Picasso.get().load(profiles[position].getProfilePic(context).urls.square).into(icon)
            val name = view.findViewById<TextView>(R.id.profile_name)
            name.text = profiles[position].displayName
            return view
        }

        override fun isEmpty(): Boolean =
            profiles.isEmpty()
    }

    /**
     * Declared as a fun interface, so callers can assign a lambda to dismissListener.
     */
    fun interface DismissListener {
        fun onDismiss()
    }

    /**
     * The step listeners keep both the root and the dialog. The transitions run on
     * dialog.fragmentView, the same view that onCreateView passes in as rootView.
     */
    private class Step1ToStep1aListener(
        private val rootView: ConstraintLayout,
        private val dialog: EvteLioDialog
    ) : View.OnClickListener {
        override fun onClick(v: View?) {
            TransitionManager.beginDelayedTransition(dialog.fragmentView)
            rootView.findViewById<ConstraintLayout>(R.id.step_1).visibility = View.GONE
            rootView.findViewById<ConstraintLayout>(R.id.step_1_a).visibility = View.VISIBLE
            TransitionManager.endTransitions(dialog.fragmentView)
        }
    }

    private class Step1ToStep2Listener(
        private val rootView: ConstraintLayout,
        private val dialog: EvteLioDialog
    ) : View.OnClickListener {
        override fun onClick(v: View?) {
            TransitionManager.beginDelayedTransition(dialog.fragmentView)
            rootView.findViewById<ConstraintLayout>(R.id.step_1).visibility = View.GONE
            rootView.findViewById<ConstraintLayout>(R.id.step_2).visibility = View.VISIBLE
            TransitionManager.endTransitions(dialog.fragmentView)
        }
    }

    private class Step1aToStep2Listener(
        private val rootView: ConstraintLayout,
        private val dialog: EvteLioDialog
    ) : View.OnClickListener {
        override fun onClick(v: View?) {
            TransitionManager.beginDelayedTransition(dialog.fragmentView)
            rootView.findViewById<ConstraintLayout>(R.id.step_1_a)
                    .visibility = View.GONE
            rootView.findViewById<ConstraintLayout>(R.id.step_2).visibility = View.VISIBLE
            TransitionManager.endTransitions(dialog.fragmentView)
        }
    }

    /**
     * Adds the user themselves from step 1a. On true it hides steps 1 and 1a and shows step 5, and
     * on anything else it shows a toast and stays on the step.
     */
    private class AddSelfListener(
        private val rootView: ConstraintLayout,
        private val dialog: EvteLioDialog
    ) : View.OnClickListener {
        override fun onClick(v: View?) {
            dialog.addMember(
                true,
                object : CastlCallback<Boolean?>() {
                    override fun onResult(result: Boolean?) {
                        // The answer can arrive after the fragment has been detached, when
                        // getString and the views would no longer be usable, so such late answers
                        // are dropped.
                        if (!dialog.isAdded) {
                            return
                        }
                        if (result == true) {
                            TransitionManager.beginDelayedTransition(dialog.fragmentView)
                            rootView.findViewById<ConstraintLayout>(R.id.step_1)
                                    .visibility = View.GONE
                            rootView.findViewById<ConstraintLayout>(R.id.step_1_a)
                                    .visibility =
                                View.GONE
                            rootView.findViewById<ConstraintLayout>(R.id.step_5)
                                    .visibility = View.VISIBLE
                            TransitionManager.endTransitions(dialog.fragmentView)
                        } else {
                            Toast.makeText(
                                dialog.activity,
                                dialog.getString(R.string.generic_error_content),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                })
        }
    }

    /**
     * Reached from step 2's next button, which is enabled only after a result has been tapped.
     */
    private class Step2ToStep3Listener(
        private val rootView: ConstraintLayout,
        private val dialog: EvteLioDialog
    ) : View.OnClickListener {
        override fun onClick(v: View?) {
            TransitionManager.beginDelayedTransition(dialog.fragmentView)
            rootView.findViewById<ConstraintLayout>(R.id.step_2).visibility = View.GONE
            rootView.findViewById<ConstraintLayout>(R.id.step_3).visibility = View.VISIBLE
            TransitionManager.endTransitions(dialog.fragmentView)
        }
    }

    /**
     * Goes back from the confirmation to the search. The search text and the selected profile stay
     * as they were.
     */
    private class Step3ToStep2Listener(
        private val rootView: ConstraintLayout,
        private val dialog: EvteLioDialog
    ) : View.OnClickListener {
        override fun onClick(v: View?) {
            TransitionManager.beginDelayedTransition(dialog.fragmentView)
            rootView.findViewById<ConstraintLayout>(R.id.step_2).visibility = View.VISIBLE
            rootView.findViewById<ConstraintLayout>(R.id.step_3).visibility = View.GONE
            TransitionManager.endTransitions(dialog.fragmentView)
        }
    }

    /**
     * Adds the selected profile from step 3. On true it shows step 4, whose text was filled in at
     * selection, and on failure it shows a toast and stays on step 3.
     */
    private class AddSelectedListener(
        private val rootView: ConstraintLayout,
        private val dialog: EvteLioDialog
    ) : View.OnClickListener {
        override fun onClick(v: View?) {
            dialog.addMember(
                false,
                object : CastlCallback<Boolean?>() {
                    override fun onResult(result: Boolean?) {
                        if (!dialog.isAdded) {
                            return
                        }
                        if (result == true) {
                            TransitionManager.beginDelayedTransition(dialog.fragmentView)
                            rootView.findViewById<ConstraintLayout>(R.id.step_3)
                                    .visibility = View.GONE
                            rootView.findViewById<ConstraintLayout>(R.id.step_4)
                                    .visibility = View.VISIBLE
                            TransitionManager.endTransitions(dialog.fragmentView)
                        } else {
                            Toast.makeText(
                                dialog.activity,
                                dialog.getString(R.string.generic_error_content),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                })
        }
    }

    /**
     * Turns every failure path (exception, network failure, API exception) into onResult(false),
     * after the base handling has run; the base onFailure hands network failures to onException.
     * The listeners only have to tell true from anything else, and anything else shows the
     * generic error toast.
     */
    private class BooleanResultCallback(
        private val callback: CastlCallback<Boolean?>
    ) : CastlCallback<Boolean?>() {
        override fun onException(exception: Throwable?) {
            super.onException(exception)
            callback.onResult(false)
        }

        override fun onException(r: Call<Boolean?>?, exception: CastlAPIException?) {
            super.onException(r, exception)
            callback.onResult(false)
        }

        /**
         * Passes the server value through unchanged, so a null result shows the error toast just
         * like false.
         */
        override fun onResult(result: Boolean?) {
            callback.onResult(result)
        }
    }
}
