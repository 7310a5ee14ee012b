/*
 * Bottom tab bar that inflates five icon tabs, marks the selected one by tinting, and reports
 * selections to a TabListener. Taps on children of the tabs container go through selectTabById to
 * applySelection. That method untints the previous tab, tints the new one (or animates a circle
 * for challenges), redraws the profile icon and notifies the listener. The profile tab can show a
 * circular bitmap instead of a tinted icon, redrawn whenever the bitmap or the selection changes.
 */
package rocks.castl.castl.ui.tabbar

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.ImageViewCompat
import app.auth.AppLogger
import app.media.CircleImage
import app.media.ViewEffects
import rocks.castl.castl.R

class TabBar : ConstraintLayout
{
	enum class Tab(val viewId: Int, val viewIdHint: Int)
	{
		TAB_PROFILE(R.id.tab_bar_profile, R.id.tab_bar_profile_hint),
		TAB_STAGE(R.id.tab_bar_stage, R.id.tab_bar_stage_hint),
		TAB_CHALLENGES(R.id.tab_bar_challenges, R.id.tab_bar_challenges_hint),
		TAB_STARGATE(R.id.tab_bar_stargate, R.id.tab_bar_stargate_hint),
		TAB_CHAT(R.id.tab_bar_chat, R.id.tab_bar_chat_hint);
		
		companion object
		{
			// Maps a clicked view id back to its tab. Any id that is not one of the five tab view
			// ids throws, so every clickable child of the tabs container must carry a tab id.
			fun fromViewId(viewId: Int): Tab
			{
				return when (viewId)
				{
					TAB_PROFILE.viewId -> TAB_PROFILE
					TAB_STAGE.viewId -> TAB_STAGE
					TAB_CHALLENGES.viewId -> TAB_CHALLENGES
					TAB_STARGATE.viewId -> TAB_STARGATE
					TAB_CHAT.viewId -> TAB_CHAT
					else -> throw IllegalArgumentException("Tab not found")
				}
			}
		}
	}
	
	interface TabListener
	{
		fun onTabSelected(tab: Tab)
		fun onTabReselected(tab: Tab)
	}
	
	companion object
	{
		val TAG: String = TabBar::class.java.simpleName
	}
	
	// Starts as TAB_PROFILE; applySelection reads it as the previous tab before overwriting it.
	var seletedTab: Tab
	var tabListener: TabListener? = null
	// Assigning a bitmap immediately runs updateProfileBitmap. Assigning null changes nothing on
	// screen, because that method returns early.
	var profileBitmap: Bitmap? = null
		set(value)
		{
			field = value
			updateProfileBitmap()
		}
	
	constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
	constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
		context,
		attrs,
		defStyleAttr
	)
	{
		AppLogger.enableTag(TAG)
		seletedTab = Tab.TAB_PROFILE
		inflate(context, R.layout.view_tab_bar, this)
		// The listener is taken from the hosting context only if it implements TabListener;
		// otherwise it stays null until set.
		tabListener = context as? TabListener
		// Must run here because applySelection reads tabsContainer, which is lateinit.
		init()
	}
	
	fun selectTabById(viewId: Int): Tab
	{
		val tab = Tab.fromViewId(viewId)
		return selectTab(tab)
	}
	
	fun selectTab(tab: Tab): Tab
	{
		return selectTabAnimated(tab, true)
	}
	
	fun selectTabAnimated(tab: Tab, animated: Boolean): Tab
	{
		return applySelection(tab, animated) {}
	}
	
	fun applySelection(tab: Tab, animated: Boolean, done: () -> Unit): Tab
	{
		AppLogger.debug(TAG, "select tab $tab")
		
		val prevTab = seletedTab
		// Tapping the current tab with animation only reports a reselect and returns without
		// retinting or running done. With animated false, the full selection runs again even for
		// the same tab.
		if (prevTab == tab && animated)
		{
			tabListener?.onTabReselected(tab)
			return tab
		}
		
		// reset the tint of the previously selected tab
		tabsContainer.findViewById<View>(prevTab.viewId).run {
			(this as AppCompatImageView).imageTintList =
				ColorStateList.valueOf(this@TabBar.context.getColor(R.color.colorPrimaryVariant))
		}
		seletedTab = tab
		
		// The challenges tab gets its colorPrimary tint only in the circle animation's callback.
		// Every other tab fades the circle out and turns white at once.
		when (tab)
		{
			Tab.TAB_CHALLENGES -> {
				findViewById<View>(R.id.tab_bar_challenge_circle_active).run {
					ViewEffects.animator.animateCircle(true, this, null) {
						ImageViewCompat.setImageTintList(
							this@TabBar.findViewById<ImageView>(tab.viewId),
							ColorStateList.valueOf(this@TabBar.context.getColor(R.color.colorPrimary))
						)
					}
				}
			}
			else -> {
				findViewById<View>(R.id.tab_bar_challenge_circle_active).run {
					ViewEffects.animator.fadeView(false, this)
				}
				ImageViewCompat.setImageTintList(
					findViewById<ImageView>(tab.viewId),
					ColorStateList.valueOf(context.getColor(R.color.white))
				)
			}
		}
		
		// Runs after the tint so the profile bitmap replaces the plain icon tint on the profile
		// tab.
		updateProfileBitmap()
		tabListener?.onTabSelected(tab)
		
		done()
		return tab
	}
	
	fun updateProfileBitmap()
	{
		// No bitmap, a recycled bitmap or a missing profile view leaves the current icon as it is.
		val bitmap = profileBitmap ?: return
		if (bitmap.isRecycled)
			return
		val tab = Tab.TAB_PROFILE
		val view = findViewById<AppCompatImageView>(tab.viewId) ?: return
		// Clears the tint so it does not colour the cropped photo; selection is shown through
		// border colour and saturation instead.
		view.imageTintList = null
		val tintColor = if (seletedTab == tab) R.color.white else R.color.colorPrimaryVariant
		val tintColorResolved = context.getColor(tintColor)
		// Unselected gives a colorPrimaryVariant border and saturation 0.333, so the photo looks
		// greyed; selected gives a white border and full colour.
		val colorFilter =
			if (seletedTab == tab) null
			else
				ColorMatrix().run {
					setSaturation(0.333f)
					ColorMatrixColorFilter(this)
				}
		val profileTabBitmap =
			CircleImage.cropCircleWithBorder(
				bitmap,
				tintColorResolved,
				0.075f,
				colorFilter
			)
		view.setImageBitmap(profileTabBitmap)
	}
	
	fun animateTabHint(tab: Tab, visible: Boolean)
	{
		val view = findViewById<View>(tab.viewIdHint)
		ViewEffects.animator.fadeView(visible, view)
	}
	
	// view
	private lateinit var tabsContainer: LinearLayout
	// Gives every child of the tabs container the same click listener and sets starting tints:
	// child 0 white, all others colorPrimaryVariant. Each child must be an AppCompatImageView, or
	// the cast throws.
	fun init()
	{
		tabsContainer = findViewById(R.id.tab_bar_tabs)
		val numViews = tabsContainer.childCount
		
		val listener = OnClickListener {
			// The press animation starts before selection, so it also plays on reselects.
			ViewEffects.animator.pressScale(it, 0.85f)
			selectTabById(it.id)
		}
		for (i in 0 until numViews)
		{
			tabsContainer.getChildAt(i).setOnClickListener(listener)
			tabsContainer.getChildAt(i).run {
				(this as AppCompatImageView).imageTintList =
					if (i == 0) ColorStateList.valueOf(this.context.getColor(R.color.white))
					else ColorStateList.valueOf(
						this.context.getColor(R.color.colorPrimaryVariant)
					)
			}
		}
	}
}
