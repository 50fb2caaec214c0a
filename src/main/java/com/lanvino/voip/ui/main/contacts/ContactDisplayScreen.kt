/*
 * Shows one contact's photo, name, company, presence, phone numbers and IM and email actions, and
 * turns presenter events into view updates, navigation and dialogs. In onStart the screen
 * subscribes to its presenter and starts it with the incoming bundle. Changes then arrive through
 * onPresenterEvent until onStop unsubscribes. Clicks and menu choices go to the presenter, while
 * the screen picks how editing opens: as a full-screen dialog in tablet mode, or through
 * navigation otherwise. Deleting needs WRITE_CONTACTS, and a granted permission result reopens the
 * delete confirmation.
 */
package com.lanvino.voip.ui.main.contacts

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.lanvino.common.modules.glide.GlideRequest
import com.lanvino.common.rx.subscribeOnStart
import com.lanvino.common.ui.setVisible
import com.lanvino.common.uiframework.annotations.Clickable
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.util.GlobalConstants
import com.lanvino.common.util.Log
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.misc.EScreenList
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar

@Menu(R.menu.contact_display_menu)
@Layout(R.layout.contact_display_screen_p)
open class ContactDisplayScreen<Presenter : ContactDisplayPresenter> : AbstractScreen<Presenter>() {

    /**
     * Nullable like most injected views here, so setViewVisibility can be given it and skips the
     * call when it is null.
     */
    @InjectView(R.id.contact_display_screen_divider)
    private var mDivider: View? = null

    @InjectView(R.id.contact_display_screen_contact_image)
    private lateinit var mContactPhoto: ImageView

    /**
     * The presence subscription in onStart shows this icon only while a presence value is present.
     */
    @InjectView(R.id.contact_display_screen_presence_image)
    protected lateinit var presenceImage: ImageView

    /**
     * onClick treats this button's id and the IM title's id alike and calls presenter.sendIm().
     */
    @Clickable
    @InjectView(R.id.contact_display_screen_send_im_button)
    private var mSendImButton: TextView? = null

    @Clickable
    @InjectView(R.id.contact_display_screen_send_mail_button)
    private var mSendEmailButton: TextView? = null

    @InjectView(R.id.contact_display_screen_basic_info)
    private var mBasicInfoHolder: LinearLayout? = null

    @InjectView(R.id.contact_display_screen_name)
    private var mContactName: TextView? = null

    @InjectView(R.id.contact_display_screen_company)
    private var mCompany: TextView? = null

    /**
     * Holds one inflated row per phone number. updatePhoneList clears and rebuilds it on every
     * PHONE_NUMBERS_UPDATED event.
     */
    @InjectView(R.id.contact_display_screen_phones_fake_list)
    private var mPhoneListContainer: LinearLayout? = null

    @InjectView(R.id.contact_display_screen_contact_image_holder)
    private var mImageHolder: RelativeLayout? = null

    @InjectView(R.id.contact_display_screen_send_im_title)
    private var mSendImTitle: TextView? = null

    @InjectView(R.id.contact_display_screen_send_mail_title)
    private var mSendEmailTitle: TextView? = null

    /**
     * Events of other enum types are ignored. The data payload is cast per event: String for the
     * info toasts, Intent for email, and a nullable Bundle for navigation and the phone dialog. A
     * payload of another type throws ClassCastException at the cast.
     */
    override fun onPresenterEvent(event: PresenterEvent) {
        if (event.type !is ContactDisplayPresenter.Events) return
        val eventType = event.type as ContactDisplayPresenter.Events
        Log.i(TAG, "Presenter Event: " + eventType.name)
        when (eventType) {
            ContactDisplayPresenter.Events.SHOW_INFO_SHORT -> toastShort(event.data as String)
            ContactDisplayPresenter.Events.SHOW_INFO_LONG -> toastLong(event.data as String)
            ContactDisplayPresenter.Events.START_EMAIL_ACTIVITY -> startEmailActivity(event.data as Intent)
            ContactDisplayPresenter.Events.CONTACT_UPDATED -> updateScreenData()
            ContactDisplayPresenter.Events.PHOTO_UPDATED -> updatePhoto()
            // The divider and the IM and email button states are refreshed here as well, since
            // each reads presenter state that can change with the numbers.
            ContactDisplayPresenter.Events.PHONE_NUMBERS_UPDATED -> {
                updateDivider()
                updatePhoneList()
                updateSendImButton()
                updateSendEmailButton()
            }
            ContactDisplayPresenter.Events.INVALIDATE_MENU -> invalidateMenu()
            ContactDisplayPresenter.Events.PHONE_SELECT -> showDialog(PHONE_NUMBER_ACTIONS_DIALOG, event.data as Bundle?)
            ContactDisplayPresenter.Events.SHOW_IM_CONVERSATION -> coordinator.flow(event.data as Bundle?).goTo(EScreenList.CONVERSATION)
            ContactDisplayPresenter.Events.SHOW_DIALER -> {
                coordinator.flow(event.data as Bundle?).goTo(EScreenList.DIALER)
            }
            // When this screen is hosted inside a dialog, going up means closing that dialog
            // rather than leaving the navigation flow.
            ContactDisplayPresenter.Events.GO_UP -> if (isInsideDialog) dismissScreenHolderDialog() else coordinator.flow().goUp()
            // DIALOG_SCREEN_FOR_RESULT is not defined in this class.
            ContactDisplayPresenter.Events.CALL_ENDED -> dismissDialog(DIALOG_SCREEN_FOR_RESULT)
        }
    }

    /**
     * The email intent is wrapped in a chooser. If no activity resolves it, a snackbar anchored on
     * the email button is shown instead of starting it.
     */
    private fun startEmailActivity(emailIntent: Intent) {
        val chooserIntent = Intent.createChooser(emailIntent, getString(R.string.contact_view_button_send_email))
        if (chooserIntent.resolveActivity(activity.packageManager) != null) {
            activity.startActivity(chooserIntent)
        } else {
            Snackbar.make(mSendEmailButton!!, R.string.tInvalidEmailClient, BaseTransientBottomBar.LENGTH_SHORT).show()
        }
    }

    public override fun onStart(bundle: Bundle?) {
        super.onStart(bundle)
        // The screen subscribes before start, so any events the presenter sends while starting
        // reach this screen.
        presenter.subscribe(this)
        presenter.start(bundle)
        // An empty presence value hides the icon and clears the toolbar subtitle. A present value
        // sets the icon from its status and the subtitle from its presence note.
        presenter.presenceFlowable.subscribeOnStart(mStartStopDisposables) {
            presenceImage.setVisible(it.asNullable() != null)
            it.asNullable()?.let {
                presenceImage.setImageResource(it.status.iconResourceId)
                toolbar!!.subtitle = it.getPresenceNote(activity)
            } ?: run {
                toolbar!!.subtitle = ""
            }
        }
    }

    public override fun onStop(finishing: Boolean) {
        super.onStop(finishing)
        presenter.unsubscribe()
    }

    override fun onNewConfig(bundle: Bundle?) {
        super.onNewConfig(bundle)
        presenter.newConfig(bundle)
    }

    /**
     * For phone rows the Int tag is the row index assigned in updatePhoneList, which the presenter
     * maps back to a phone number holder.
     */
    override fun onClick(v: View) {
        super.onClick(v)
        Log.d(TAG, "onClick: ${v.id}")
        when (v.id) {
            R.id.contact_display_screen_send_im_button, R.id.contact_display_screen_send_im_title ->
                presenter.sendIm()

            R.id.contact_display_screen_send_mail_title, R.id.contact_display_screen_send_mail_button ->
                presenter.sendEmail()

            R.id.phone_list_item_holder, R.id.phone_list_item_number ->
                presenter
                    .phoneSelected(v.tag as Int)
        }
    }

    /**
     * Items that don't apply are removed, not hidden. Edit and add-to-native stay visible but are
     * disabled while the presenter is loading. Example: a remote contact that is still loading
     * keeps add-to-native (disabled), loses the favorite item and loses the delete item if the
     * presenter rejects it. The favorite toggle icon follows presenter.isFavorite().
     */
    override fun updateMenuItems(menu: android.view.Menu, updateKey: String?) {
        super.updateMenuItems(menu, updateKey)
        if (!presenter.shouldDisplayEditContactMenu()) {
            menu.removeItem(R.id.miContactDetailsEdit)
        } else {
            menu.findItem(R.id.miContactDetailsEdit).isEnabled = !presenter.isLoading
        }
        if (!presenter.isRemoteContact) {
            menu.removeItem(R.id.miContactDetailsAddToNative)
        } else {
            menu.findItem(R.id.miContactDetailsAddToNative).isEnabled = !presenter.isLoading
        }

        if (presenter.isRemoteContact) {
            menu.removeItem(R.id.miContactDetailsFav)
        }

        if (!presenter.shouldDisplayDeleteContactMenu()) {
            menu.removeItem(R.id.miContactDetailsDelete)
        }
        if (presenter.canDisplayFavoriteToggle()) {
            if (presenter.isFavorite())
                menu.findItem(R.id.miContactDetailsToggleFavorite)
                    .setIcon(R.drawable.btn_favorite_selected)
            else
                menu.findItem(R.id.miContactDetailsToggleFavorite)
                    .setIcon(R.drawable.btn_favorite_unselected)
        } else {
            menu.removeItem(R.id.miContactDetailsToggleFavorite)
        }
    }

    override fun onMenuItemClick(menuItem: MenuItem): Boolean {
        return when (menuItem.itemId) {
            R.id.miContactDetailsEdit -> {
                goToContactEdit(presenter.getEditContactBundle())
                true
            }
            R.id.miContactDetailsAddToNative -> {
                Log.d(TAG, "Append LDAP contact to native handler")
                // Builds a new-contact request for the edit screen: the ADD action, the LDAP
                // contact type, and the presenter's nickname under CONTACT_ID.
                val bundle = Bundle(3)
                bundle.putSerializable(
                    ContactEditPresenter.KEY_SCREEN_ACTION,
                    ContactEditPresenter.ACTION_ADD
                )
                bundle.putSerializable(
                    "CONTACT_TYPE",
                    GlobalConstants.EContactsFilterType.LDAP
                )
                bundle.putString("CONTACT_ID", presenter.nickname)
                goToContactEdit(bundle)
                true
            }
            R.id.miContactDetailsToggleFavorite -> {
                presenter.toggleFavorite()
                // Invalidating the menu lets updateMenuItems choose the toggle icon for the new
                // favorite state.
                invalidateMenu()
                true
            }
            R.id.miContactDetailsDelete -> {
                // Without permission the dialog is deferred until onRequestPermissionsResult. The
                // click counts as handled either way.
                if (checkOrRequestContactsPermission(RC_DELETE_CONTACT)) {
                    showDialog(DELETE_CONTACT_DIALOG)
                }
                true
            }
            else -> super.onMenuItemClick(menuItem)
        }
    }

    /**
     * Tablet mode opens the edit screen in a full-screen overlay dialog (CONTACT_EDIT_OVERLAY in
     * createDialog). Otherwise the flow navigates to it with the same bundle.
     */
    protected fun goToContactEdit(bundle: Bundle) {
        if (isInTabletMode) {
            showDialog(CONTACT_EDIT_OVERLAY, bundle)
        } else {
            coordinator.flow(bundle).goTo(EScreenList.CONTACT_EDIT)
        }
    }

    override fun getPresenterClass(): Class<Presenter>? {
        return ContactDisplayPresenter::class.java as Class<Presenter>
    }

    /**
     * Open so subclasses can extend what a CONTACT_UPDATED event refreshes.
     */
    protected open fun updateScreenData() {
        updateTitle()
        updateBasicInfo()
    }

    /**
     * TextUtils.isEmpty is true for null as well as "", so a missing name or company hides its
     * view entirely.
     */
    private fun updateBasicInfo() {
        mContactName!!.text = presenter.displayName
        setViewVisibility(mContactName, !TextUtils.isEmpty(presenter.displayName))
        mCompany!!.text = presenter.company
        setViewVisibility(mCompany, !TextUtils.isEmpty(presenter.company))
    }

    private fun updatePhoto() {
        val obj = presenter.contactObj
        // Prefer the in-memory bitmap, otherwise load from the photo URI (the fallback avatar covers null)
        val request: GlideRequest<Drawable> = if (obj?.bitmapPhoto != null) {
            glideSafe.load(obj.bitmapPhoto)
        } else {
            glideSafe.load(obj?.photoUri)
        }
        request.fallback(R.drawable.default_avatar)
            .circleCrop()
            .into(mContactPhoto)
    }

    private fun updateSendImButton() {
        setViewVisibility(mSendImButton, presenter.isSendImButtonVisible())
        setViewVisibility(mSendImTitle, presenter.isSendImButtonVisible())
    }

    /**
     * Besides visibility, the email button's text is set to the contact's email address.
     */
    private fun updateSendEmailButton() {
        setViewVisibility(mSendEmailButton, presenter.isSendMailButtonVisible())
        setViewVisibility(mSendEmailButton, presenter.isSendMailButtonVisible())
        setViewVisibility(mSendEmailTitle, presenter.isSendMailButtonVisible())
        mSendEmailButton!!.text = presenter.email
    }

    private fun updateDivider() {
        setViewVisibility(mDivider, presenter.isDividerVisible())
    }

    /**
     * Rows are inflated with attachToRoot false so they take the container's layout params, then
     * added one at a time. The PTT icon shows only when presenter.pttVisible, and its click starts
     * a call with the holder's fullNumber, while the row displays holder.number.
     */
    private fun updatePhoneList() {
        mPhoneListContainer!!.removeAllViews()
        val inflater = LayoutInflater.from(activity)
        val holders = presenter.phoneNumberHolders
        val count = holders.size
        for (i in 0 until count) {
            val layout = inflater.inflate(
                R.layout.phone_list_item,
                mPhoneListContainer,
                false
            ) as RelativeLayout
            val typeView = layout.findViewById<View>(R.id.phone_list_item_type) as TextView
            val numberView = layout.findViewById<View>(R.id.phone_list_item_number) as TextView
            val pttImage = layout.findViewById<View>(R.id.phone_list_item_ptt) as ImageView
            val holder = holders[i]
            if (presenter.pttVisible) {
                pttImage.visibility = View.VISIBLE
                pttImage.setOnClickListener { view ->
                    presenter.startPttCall(
                        holder.fullNumber
                    )
                }
            } else {
                pttImage.visibility = View.GONE
            }
            // The index tag is what onClick passes to presenter.phoneSelected.
            layout.tag = i
            layout.setOnClickListener(this)
            typeView.text = holder.type
            numberView.text = holder.number
            mPhoneListContainer!!.addView(layout)
        }
    }

    /**
     * Handles three dialog ids and passes any other id to the base class. The delete confirmation
     * can't be cancelled by back or outside taps, so the user must choose: Yes calls
     * presenter.handleDeleteContact() and No only closes it. The phone action dialog is a bottom
     * sheet that receives the bundle from the PHONE_SELECT event.
     */
    override fun createDialog(which: Int, data: Bundle?): Dialog? {
        if (which == CONTACT_EDIT_OVERLAY) {
            return ScreenHolderDialog.builder(activity).screen(EScreenList.CONTACT_EDIT)
                .style(ScreenHolderDialog.STYLE_FULL_SCREEN).bundle(data).build()
        } else if (which == DELETE_CONTACT_DIALOG) {
            return AlertDialog.Builder(
                activity
            )
                .setMessage(getString(R.string.tAreYouSureDialog))
                .setCancelable(false)
                .setPositiveButton(
                    getString(R.string.tYes)
                ) { dialogInterface, i -> presenter.handleDeleteContact() }
                .setNegativeButton(
                    getString(R.string.tNo)
                ) { _, _ -> }
                .create()
        } else if (which == PHONE_NUMBER_ACTIONS_DIALOG) {
            return ScreenHolderDialog.builder(activity)
                .screen(EScreenList.PHONE_ACTION_SELECT)
                .bottomSheet().bundle(data).build()
        }
        return super.createDialog(which, data)
    }

    /**
     * The toolbar title is the contact's display name, so updateScreenData refreshes it alongside
     * the basic info.
     */
    override fun getTitle(): String? {
        return presenter.displayName
    }

    public override fun onSaveState(stateBundle: Bundle) {
        // The presenter writes the current contact info into the state bundle before the base
        // class saves its own state.
        presenter.getCurrentContactInfo(stateBundle)
        super.onSaveState(stateBundle)
    }

    /**
     * View.GONE is used so hidden views take no space in the layout. A null view is ignored.
     */
    protected fun setViewVisibility(view: View?, isVisible: Boolean) {
        if (view != null) {
            view.visibility = if (isVisible) View.VISIBLE else View.GONE
        }
    }

    /**
     * Three outcomes. If the permission is granted it returns true. If the user chose never to ask
     * again, a toast explains the missing permission and it returns false. Otherwise it requests
     * the permission with the given code and a rationale string and returns false.
     */
    private fun checkOrRequestContactsPermission(code: Int): Boolean {
        if (checkPermission(Manifest.permission.WRITE_CONTACTS)) {
            return true
        } else if (isPermissionNeverAskChecked(Manifest.permission.WRITE_CONTACTS)) {
            toastLong(getString(R.string.tContactsNoPermission))
        } else {
            requestPermission(
                Manifest.permission.WRITE_CONTACTS, code,
                getString(R.string.tPermissionContacts)
            )
        }
        return false
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result is checked, which matches the single permission requested above.
        // An empty array (an interrupted request) is ignored.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == RC_DELETE_CONTACT) {
                showDialog(DELETE_CONTACT_DIALOG)
            }
        }
    }

    /**
     * The dialog ids are the keys that showDialog and createDialog share. RC_DELETE_CONTACT marks
     * the permission request so that its result reopens the delete confirmation.
     */
    companion object {
        private const val TAG = "ContactDisplayScreen"
        private const val DELETE_CONTACT_DIALOG = 0xd00001
        private const val PHONE_NUMBER_ACTIONS_DIALOG = 0xad0001
        private const val CONTACT_EDIT_OVERLAY = 0xce0001
        private const val RC_DELETE_CONTACT = 142
    }
}
