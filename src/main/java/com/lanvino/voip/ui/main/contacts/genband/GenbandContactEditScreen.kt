/*
 * Edit screen for a contact that switches to a reduced layout when the presenter's SIP flag is
 * off. onStart sets that flag from whether the start bundle has a "FRIEND_SIP" key, and
 * updateScreenData reads it, so the flag must be set before an update for the reduced layout to
 * apply. In that layout the photo is disabled, the presence extension and phone-add controls are
 * hidden, and the company field is relabelled as a nickname. A show-availability checkbox is also
 * added, and its state is kept in the presenter. Save start and end events from the presenter show
 * and hide the progress bar.
 */
package com.lanvino.voip.ui.main.contacts.genband

import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ProgressBar

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.common.uiframework.branding.ColorProgressBar
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.contacts.ContactEditScreen
import com.google.android.material.textfield.TextInputLayout

@Layout(R.layout.contact_edit_screen_p)
@Menu(R.menu.edit_menu)
class GenbandContactEditScreen : ContactEditScreen<GenbandContactEditPresenter>() {

	/**
	 * Its hint is replaced by the nickname hint in the non-SIP layout.
	 */
	@InjectView(R.id.contact_edit_p_company_container)
	protected var mCompanyContainer: TextInputLayout? = null

	/**
	 * Holds the generated availability checkbox, and its child count tells updateScreenData
	 * whether one was already added.
	 */
	@InjectView(R.id.contact_edit_p_show_availability)
	private var mShowAvailabilityContainer: LinearLayout? = null

	/**
	 * Visible only between the presenter's HANDLE_SAVE_START and HANDLE_SAVE_END events.
	 */
	@InjectView(R.id.contact_edit_progress)
	@ColorProgressBar(ESetting.ColorBrandDefault)
	private var mProgressBar: ProgressBar? = null

	// -----------------------------------------------------------------------
	// <FRAGMENT METHODS>
	// -----------------------------------------------------------------------
	override fun onPresenterEvent(event: PresenterEvent) {
		// The base class sees every event first, and only this presenter's own Events types are
		// handled below, so all other types fall through untouched.
		super.onPresenterEvent(event)
		val type = event.type
		if (type is GenbandContactEditPresenter.Events) {
			when (type) {
				GenbandContactEditPresenter.Events.HANDLE_SAVE_START -> mProgressBar?.visibility = View.VISIBLE
				GenbandContactEditPresenter.Events.HANDLE_SAVE_END -> mProgressBar?.visibility = View.GONE
				else -> {}
			}
		}
	}

	override fun onStart(bundle: Bundle?) {
		super.onStart(bundle)
		if (bundle != null) {
			// Only the key's presence counts, not its value; with a null bundle the presenter's
			// flag keeps whatever value it already had.
			getPresenter().setFriendIsSip(bundle.containsKey("FRIEND_SIP"))
		}
	}

	// -----------------------------------------------------------------------
	// <MAIN FUNCTIONALITY>
	// -----------------------------------------------------------------------
	override fun updateScreenData() {
		super.updateScreenData()
		mUpdating = true
		// SIP contacts, and screens the presenter reports as invalid, keep the base layout
		// unchanged.
		if (presenter.isValidScreen && !presenter.mFriendIsSip) {

			// disable some items for non-sip edit:
			mContactPhoto!!.isEnabled = false
			// These !! dereferences throw if the injected views are absent from the layout.
			mPresenceExtension!!.visibility = View.GONE
			mPhoneAdd!!.visibility = View.GONE
			mCompanyContainer!!.hint = getString(R.string.contact_edit_hint_nickname)
			// updateScreenData can run many times, and this guard keeps the container from gaining
			// a second checkbox.
			if (mShowAvailabilityContainer!!.childCount == 0) {
				val showAvailability = createCheckBoxAvailability()
				// Pushes the initial state once, so the presenter matches the checkbox even if the
				// user never taps it.
				presenter.setIsPresenceChecked(showAvailability.isChecked)
				// Read inside the click listener, isChecked already reflects the toggle the click
				// caused.
				showAvailability.setOnClickListener {
					presenter.setIsPresenceChecked(showAvailability.isChecked)
				}
				mShowAvailabilityContainer!!.addView(showAvailability)
			}
		}
		mUpdating = false
	}

	/**
	 * Builds the checkbox in code, checked when the presenter reports presence, with branded
	 * drawable, text and left padding.
	 */
	private fun createCheckBoxAvailability(): CheckBox {
		val checkBox = CheckBox(activity)
		checkBox.setButtonDrawable(R.drawable.friend_check_box)
		checkBox.isChecked = presenter.havePresence()
		checkBox.text = getString(R.string.contact_edit_checkbox_show_availability)
		// getDimension already returns pixels, so COMPLEX_UNIT_PX stops the size from being scaled
		// a second time.
		checkBox.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.text_size_ultra_micro))
		checkBox.setPadding(resources.getDimensionPixelSize(R.dimen.spacing_normal), 0, 0, 0)
		return checkBox
	}

	// -----------------------------------------------------------------------
	// <Standard implementation>
	// -----------------------------------------------------------------------
	override fun getPresenterClass(): Class<GenbandContactEditPresenter> {
		return GenbandContactEditPresenter::class.java
	}

	companion object {
		private val TAG = GenbandContactEditScreen::class.java.getSimpleName()
	}
}
