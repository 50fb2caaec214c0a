/*
 * Drives a contact add/edit form with name, company and email fields, a presence extension button,
 * a photo and a variable list of phone rows, all backed by a ContactEditPresenter. The presenter
 * holds the data and sends PresenterEvents to onPresenterEvent, which refills fields, adds or
 * removes phone rows, shows dialogs or leaves the screen. User edits go back through one shared
 * text watcher that, unless mUpdating is set, pushes every field and phone number to the
 * presenter. Contact permissions are requested before the form is filled, and focus and cursor
 * position are kept in the presenter's mapOfUIState across pause and resume.
 */
package com.lanvino.voip.ui.main.contacts

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.Spanned
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.PopupMenu
import androidx.constraintlayout.widget.ConstraintLayout

import com.lanvino.common.controller.contacts.local.Contact
import com.lanvino.common.controller.contacts.local.data.PhoneNumber
import com.lanvino.common.customelements.internal.AnimationUtils
import com.lanvino.common.modules.glide.GlideRequest
import com.lanvino.common.permission.PermissionHandler
import com.lanvino.common.permission.PermissionRequestCode.CP_PERMISSION_READ_CONTACTS_EDIT_SCREEN
import com.lanvino.common.permission.PermissionRequestCode.CP_PERMISSION_WRITE_CONTACTS_EDIT_SCREEN
import com.lanvino.common.uiframework.activities.StartActivityForResultRequestCode.GET_CONTACT_PHOTO_CAMERA
import com.lanvino.common.uiframework.activities.StartActivityForResultRequestCode.GET_CONTACT_PHOTO_GALLERY
import com.lanvino.common.uiframework.annotations.Clickable
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.common.uireusable.onMenuItemClickWithCatch
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.GlobalConstants
import com.lanvino.common.util.Log
import com.lanvino.common.util.TextWatcherAdapter
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.contacts.ContactEditPresenter.EPhoneTypes
import com.lanvino.voip.ui.main.contacts.ContactEditPresenter.Events
import com.lanvino.voip.ui.main.contacts.ContactEditPresenter.PhotoOption
import com.lanvino.voip.ui.main.misc.EScreenList
import com.lanvino.voip.ui.shared.pickers.ContactPresenceSelectScreen
import com.jakewharton.rxbinding2.widget.RxTextView

import io.reactivex.disposables.CompositeDisposable

import java.util.HashMap

/**
 * Screen half of the contact editor; it reads and writes contact data only through getPresenter()
 * and reacts to the presenter's Events. It is open and generic over the presenter type so it can
 * be extended, and updateScreenData is open for the same reason.
 */
@Layout(R.layout.contact_edit_screen_p)
@Menu(R.menu.edit_menu)
open class ContactEditScreen<Presenter : ContactEditPresenter> :
    AbstractScreen<Presenter>() {
    /**
     * Each of the text fields below is attached to mTextWatcher in onStart and detached in onStop,
     * so typing in any of them resends the whole form.
     */
    @Clickable
    @InjectView(R.id.contact_edit_p_name)
    protected var mFirstName: EditText? = null

    @Clickable
    @InjectView(R.id.contact_edit_p_last_name)
    protected var mLastName: EditText? = null

    @Clickable
    @InjectView(R.id.contact_edit_p_prefix_name)
    protected var mPrefixName: EditText? = null

    @Clickable
    @InjectView(R.id.contact_edit_p_suffix_name)
    protected var mSuffixName: EditText? = null

    /**
     * Tapping this opens the presence selection screen; the chosen extension comes back through
     * onNewMessageObject.
     */
    @Clickable
    @InjectView(R.id.contact_edit_p_presence_extension)
    protected var mPresenceExtension: TextView? = null

    @Clickable
    @InjectView(R.id.contact_edit_p_company)
    protected var mCompany: EditText? = null

    @Clickable
    @InjectView(R.id.contact_edit_p_email)
    protected var mEmail: EditText? = null

    /**
     * Holds one inflated row per presenter phone number; child index i is kept in step with
     * presenter index i, and sendScreenContent, onPause and onResume look rows up by that shared
     * index.
     */
    @InjectView(R.id.contact_edit_p_phones_container)
    protected var mPhoneNumberContainer: LinearLayout? = null

    /**
     * A click calls the presenter's addPhone; the new row is appended when the PHONE_ADDED event
     * arrives.
     */
    @Clickable
    @InjectView(R.id.contact_edit_p_phone_add)
    protected var mPhoneAdd: ImageButton? = null

    /**
     * Declared lateinit rather than nullable, so using it before view injection throws instead of
     * silently skipping.
     */
    @Clickable
    @InjectView(R.id.contact_edit_p_contact_image)
    protected lateinit var mContactPhoto: ImageView

    private val TAG = "ContactEditScreen"
    /**
     * While true, mTextWatcher ignores changes, so values set from the presenter are not echoed
     * back to it as user edits.
     */
    protected var mUpdating = false
    /**
     * Holds the text-change subscriptions made for softphone suggestion lists; disposed once in
     * onDestroy.
     */
    private val mCompositeDisposable = CompositeDisposable()

    override fun getPresenterClass(): Class<out Presenter> {
        return ContactEditPresenter::class.java as Class<out Presenter>
    }

    /**
     * The screen subscribes before start so events emitted while the presenter starts can reach
     * onPresenterEvent.
     */
    override fun onCreate(savedInstance: Bundle?) {
        super.onCreate(savedInstance)
        getPresenter().subscribe(this)
        getPresenter().start(savedInstance)
    }

    override fun onStart(savedInstance: Bundle?) {
        super.onStart(savedInstance)
        // Watchers are added here and removed in onStop, so each start/stop cycle attaches exactly
        // one watcher per field; phone rows manage their own watcher in updateViewsForPhoneNumber.
        mPrefixName!!.addTextChangedListener(mTextWatcher)
        mFirstName!!.addTextChangedListener(mTextWatcher)
        mLastName!!.addTextChangedListener(mTextWatcher)
        mSuffixName!!.addTextChangedListener(mTextWatcher)
        mCompany!!.addTextChangedListener(mTextWatcher)
        mEmail!!.addTextChangedListener(mTextWatcher)
    }

    override fun onStop(goingToBackground: Boolean) {
        super.onStop(goingToBackground)
        mPrefixName!!.removeTextChangedListener(mTextWatcher)
        mFirstName!!.removeTextChangedListener(mTextWatcher)
        mLastName!!.removeTextChangedListener(mTextWatcher)
        mSuffixName!!.removeTextChangedListener(mTextWatcher)
        mCompany!!.removeTextChangedListener(mTextWatcher)
        mEmail!!.removeTextChangedListener(mTextWatcher)
    }

    override fun onDestroy(finishing: Boolean) {
        super.onDestroy(finishing)
        getPresenter().unsubscribe()
        // Ends every softphone suggestion subscription together with the screen.
        mCompositeDisposable.dispose()
    }

    override fun onNewConfig(extraData: Bundle?) {
        super.onNewConfig(extraData)
        getPresenter().newConfig(extraData)
    }

    /**
     * When the screen is shown inside a dialog the discard item is removed, leaving only save.
     */
    override fun updateMenuItems(pMenu: android.view.Menu, updateKey: String?) {
        super.updateMenuItems(pMenu, updateKey)
        if (isInsideDialog) {
            pMenu.removeItem(R.id.mi_edit_discard)
        }
    }

    override fun onMenuItemClick(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.mi_edit_discard -> getPresenter().handleDismissContactBackKey()
            // Passing false means the save is not forced; the forced save with true comes only
            // from the buddy-exists dialog.
            R.id.mi_edit_save -> getPresenter().handleSaveContact(false)
            else -> return super.onMenuItemClick(item)
        }
        // Returning true marks the item as handled so the base class does not process it again.
        return true
    }

    override fun onClick(pView: View) {
        super.onClick(pView)
        val viewId = pView.id
        when (viewId) {
            R.id.contact_edit_p_phone_add -> getPresenter().addPhone()
            R.id.contact_edit_p_presence_extension -> {
                // The presence screen gets the presenter's extension list under "KEY_LIST" and is
                // opened with request code 8; its result arrives in onNewMessageObject.
                val resultDataPresence = Bundle(2)
                resultDataPresence.putStringArrayList(
                    "KEY_LIST",
                    getPresenter().getExtensionList()
                )
                showScreenForResult(
                    EScreenList.CONTACT_PRESENCE_SELECT,
                    8,
                    resultDataPresence
                )
            }
            R.id.contact_edit_p_contact_image -> showPhotoOperations(pView)
        }
    }

    /**
     * Both up and back are routed to the presenter, which decides whether to ask about discarding
     * changes or to leave directly.
     */
    override fun onUpNavigationClicked(pView: View) {
        getPresenter().handleDismissContactUpKey()
    }

    override fun onBackPressed(pFromActionBar: Boolean): Boolean {
        getPresenter().handleDismissContactBackKey()
        // Always consumes the back key, so leaving happens only through presenter events such as
        // CONTACT_DISMISSED_BACK.
        return true
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        // Events from other enums are ignored; the data payload type depends on the event, so each
        // branch casts it differently.
        if (event.type !is Events) return
        Log.d(TAG, event.toString())
        when (event.type as Events) {
            Events.UPDATE_SCREEN -> updateScreenData()
            Events.UPDATE_PHOTO -> updatePhoto()
            // Dismiss events accept a null Bundle, while CONTACT_SAVED on the next lines casts to
            // a non-null Bundle and throws if the presenter sends none.
            Events.CONTACT_DISMISSED_UP, Events.CONTACT_DISMISSED_BACK -> dismissScreen(event.data as Bundle?)
            // New rows are appended with animation; only this path animates, updatePhones rebuilds
            // rows without it.
            Events.PHONE_ADDED -> addViewHolderAtPosition(event.data as PhoneNumber?, true)
            // The payload must be the Int index of the removed phone; the row at that index is
            // animated out.
            Events.PHONE_REMOVED -> removeViewHolderAtPosition(event.data as Int)
            Events.CONTACT_SAVED -> dismissScreen(event.data as Bundle)
            // The ids passed to showDialog come back to createDialog below, which builds the
            // matching dialog.
            Events.SHOW_DISCARD_CHANGES_DIALOG -> showDialog(DISCARD_CHANGES_DIALOG)
            Events.SHOW_BUDDY_ALREADY_EXISTS_DIALOG -> showDialog(OVERRIDE_BUDDY_DIALOG)
            Events.UPDATE_EXTENSION_BUTTON -> mPresenceExtension!!.text = event.data as String?
            Events.SHOW_ERROR, Events.SHOW_INFO -> toastLong(event.data as String)
            Events.UPDATE_PHONES -> updatePhones()
            Events.ABORT_SCREEN_CREATION -> abortScreenCreation()
            // These two events are the step after the presenter's requestPhotoPermission, which
            // the photo popup menu calls.
            Events.SHOW_GALLERY_OPTIONS -> getPhotoFromGallery()
            Events.SHOW_CAMERA_OPTIONS -> getPhotoFromCamera()
            else -> {}
        }
    }

    /**
     * Builds dialogs by the companion ids; unknown ids fall through to the base class.
     */
    override fun createDialog(id: Int, data: Bundle?): Dialog? {
        if (id == DISCARD_CHANGES_DIALOG) {
            // Not cancelable, so the user must pick discard, which force-dismisses through the
            // presenter, or keep editing.
            return AlertDialog.Builder(activity)
                .setMessage(getString(R.string.tContactEditDiscardMessage))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.tContactEditDiscardShort)) { dialog, which -> getPresenter().forceDismissContact() }
                .setNegativeButton(getString(R.string.tContactEditKeepEditing)) { dialog, _ -> dialog.dismiss() }
                .create()
        } else if (id == CUSTOM_PHONE_TYPE_DIALOG) {
            // data is required (a null Bundle throws at data!!); without KEY_INDEX no dialog is
            // built and a debug-only crash is reported.
            if (!data!!.containsKey(KEY_INDEX)) {
                CrashInDebug.with(TAG, "No index key..")
                return null
            }
            val index = data.getInt(KEY_INDEX)
            val editText = EditText(activity)
            // The typed label is trimmed of leading and trailing characters at or below a space
            // before being stored for phone index.
            return AlertDialog.Builder(activity)
                .setTitle(getString(R.string.tCustomLabelTitle))
                .setView(editText)
                .setPositiveButton(R.string.tOk) { dialog, which ->
                    addCustomPhoneNumber(
                        index,
                        editText.text.toString().trim { it <= ' ' })
                }
                .setNegativeButton(getString(R.string.tCancel), null).create()
        } else if (id == OVERRIDE_BUDDY_DIALOG) {
            // Confirming repeats the save with force set to true; cancelling just closes the
            // dialog and leaves the form open.
            return AlertDialog.Builder(activity)
                .setMessage(R.string.tBuddyAlreadyExists)
                .setCancelable(false)
                .setPositiveButton(getActivity().getString(android.R.string.yes)) { _, _ -> getPresenter().handleSaveContact(true) }
                .setNegativeButton(getActivity().getString(android.R.string.cancel)) { dialog, _ -> dialog.dismiss() }
                .create()
        }
        return super.createDialog(id, data)
    }

    override fun onNewMessageObject(payload: Any?, source: IScreenEnum) {
        // Only presence selection results are handled here; every payload is still passed on to
        // the base class.
        if (payload is ContactPresenceSelectScreen.Result) {
            getPresenter().updatePresenceExtension(payload.extension)
        }
        super.onNewMessageObject(payload, source)
    }

    override fun getTitle(): String {
        return getPresenter().title
    }

    private fun showPhotoOperations(pView: View) {
        // Builds the photo popup each time so item visibility reflects the presenter's current
        // state.
        val popupMenu = PopupMenu(getActivity(), pView)
        popupMenu.inflate(R.menu.photo_chooser_operations)
        val pMenu = popupMenu.menu
        val menuItem = pMenu.findItem(R.id.photo_chooser_option_remove)
        menuItem.isVisible = getPresenter().isRemovePhotoVisible()
        val menuItemGallery = pMenu.findItem(R.id.photo_chooser_option_gallery)
        // Gallery and camera share one switch, so they are either both shown or both hidden.
        menuItemGallery.isVisible = getPresenter().isGalleryCameraEnabled()
        val menuItemCamera = pMenu.findItem(R.id.photo_chooser_option_camera)
        menuItemCamera.isVisible = getPresenter().isGalleryCameraEnabled()
        // With remove hidden and gallery/camera disabled there is nothing to offer, so no popup is
        // shown.
        if (!pMenu.hasVisibleItems()) {
            return
        }
        popupMenu.onMenuItemClickWithCatch { clickedItem ->
            when (clickedItem.itemId) {
                // Gallery and camera do not open pickers directly; they ask the presenter for
                // permission first.
                R.id.photo_chooser_option_gallery -> getPresenter().requestPhotoPermission(PhotoOption.Gallery)
                R.id.photo_chooser_option_camera -> getPresenter().requestPhotoPermission(PhotoOption.Camera)
                R.id.photo_chooser_option_remove -> getPresenter().removePhoto()
                else -> {
                }
            }
        }
        showPopupMenu(popupMenu)
    }

    private fun updatePhoto() {
        // A stored bitmap wins over a photo URI; with no contact or no photo Glide loads null and
        // shows the fallback avatar, clipped to a circle.
        val contactPackage: Contact? = getPresenter().getContactObj()
        val request: GlideRequest<Drawable>
        request = if (contactPackage?.bitmapPhoto != null) {
            getGlideSafe().load(contactPackage.bitmapPhoto)
        } else {
            getGlideSafe().load(contactPackage?.photoUri)
        }
        request.fallback(R.drawable.default_avatar).circleCrop().into(mContactPhoto)
    }

    private fun getPhotoFromGallery() {
        // Checked again here because this runs from a presenter event, not only from the popup
        // whose items were already hidden.
        if (!getPresenter().isGalleryCameraEnabled()) {
            toastLong(getString(R.string.tMdmDisabledFeature))
            return
        }
        val intent = Intent(Intent.ACTION_GET_CONTENT)
            .setType("image/*")
            .addCategory(Intent.CATEGORY_OPENABLE)
        intent.putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/jpeg", "image/png"))
        // Started on the activity, so the result is delivered to the activity with request code
        // GET_CONTACT_PHOTO_GALLERY.
        getActivity().startActivityForResult(
            Intent.createChooser(intent, getString(R.string.tCompleteActionUsing)),
            GET_CONTACT_PHOTO_GALLERY
        )
    }

    private fun getPhotoFromCamera() {
        // A null capture URI means there is nowhere to write the photo, so a storage message is
        // shown. A missing camera app is only logged.
        val imageCaptureUri: Uri? = getPresenter().getImageCaptureUri()
        if (imageCaptureUri != null) {
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            // EXTRA_OUTPUT tells the camera app to write the full-size image to the
            // presenter-supplied URI.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageCaptureUri)
            try {
                intent.putExtra("return-data", true)
                // The activity receives the result under GET_CONTACT_PHOTO_CAMERA.
                getActivity().startActivityForResult(
                    Intent.createChooser(
                        intent,
                        getString(R.string.tCompleteActionUsing)
                    ), GET_CONTACT_PHOTO_CAMERA
                )
            } catch (ex: ActivityNotFoundException) {
                Log.e(TAG, "Activity for \"get photo from camera\" not found", ex)
            }
        } else {
            toastLong(getString(R.string.tSaveContactNoSdCard))
        }
    }

    /**
     * Called on every text change; it pushes all six fields and every phone number, each trimmed
     * of leading and trailing characters at or below a space, not just the field that changed.
     */
    private fun sendScreenContent() {
        getPresenter().updatePrefixName(mPrefixName!!.getText().toString().trim { it <= ' ' })
        getPresenter().updateSuffixName(mSuffixName!!.getText().toString().trim { it <= ' ' })
        getPresenter().updateGivenName(mFirstName!!.getText().toString().trim { it <= ' ' })
        getPresenter().updateFamilyName(mLastName!!.getText().toString().trim { it <= ' ' })
        getPresenter().updateCompany(mCompany!!.getText().toString().trim { it <= ' ' })
        getPresenter().updateEmail(mEmail!!.getText().toString().trim { it <= ' ' })
        val presenterPhoneCount = getPresenter().getPhoneNumbersCount()
        // The loop is bounded by both the presenter's count and the rows on screen; if the
        // presenter holds more numbers than rows, the gap is logged and the remaining numbers are
        // not updated.
        for (i in 0 until presenterPhoneCount) {
            if (i < mPhoneNumberContainer!!.childCount) {
                val phoneHolder = getSinglePhoneNumberViewGroup(i)
                if (phoneHolder != null) {
                    val numberEdit = getNumberEdit(phoneHolder)
                    getPresenter().updatePhoneNumber(i, numberEdit.getText().toString().trim { it <= ' ' })
                }
            } else {
                Log.w(
                    TAG,
                    "UI not synced with presenter: view count [" + mPhoneNumberContainer!!.childCount + "], " +
                            "but numbers count [" + getPresenter().getPhoneNumbersCount() + "], i=" + i
                )
                break
            }
        }
        // Logs the presenter's contact state after each full sync.
        getPresenter().logContactData()
    }

    /**
     * Returns the phone-type label of a row; it is a TextView that also acts as the type picker
     * button.
     */
    private fun getNumberType(phoneHolderView: ViewGroup): TextView {
        return phoneHolderView.findViewById<View>(R.id.contacts_edit_item_bPhoneType) as TextView
    }

    /**
     * Returns the number field of a row, an AutoCompleteTextView so softphone rows can show
     * suggestions.
     */
    private fun getNumberEdit(phoneHolderView: ViewGroup): AutoCompleteTextView {
        return phoneHolderView.findViewById<View>(R.id.contacts_edit_item_etNumber) as AutoCompleteTextView
    }

    /**
     * Cast to ViewGroup; an index with no child gives null and the cast then throws, so callers
     * must stay within childCount.
     */
    private fun getSinglePhoneNumberViewGroup(index: Int): ViewGroup {
        return mPhoneNumberContainer!!.getChildAt(index) as ViewGroup
    }

    private fun addViewHolderAtPosition(
        phoneNumber: PhoneNumber?,
        animate: Boolean
    ) {
        // Inflated without attaching, then added with addView, which appends at the end; the row
        // index therefore matches the presenter index only when phones are added in order.
        val phoneHolderView: ConstraintLayout = LayoutInflater.from(activity)
            .inflate(R.layout.contact_edit_item_v2, mPhoneNumberContainer, false) as ConstraintLayout
        updateViewsForPhoneNumber(phoneNumber, phoneHolderView)
        // insert it
        mPhoneNumberContainer!!.addView(phoneHolderView)
        if (animate) {
            // Hidden first so the row does not flash at full opacity before the fade-in starts.
            phoneHolderView.setVisibility(View.INVISIBLE)
            val numberEdit = getNumberEdit(phoneHolderView)
            AnimationUtils.fadeInSlideIn(phoneHolderView, object : AnimatorListenerAdapter() {
                // Once the animation ends, focus moves to the new number field and the soft
                // keyboard is requested, so the user can type the number right away.
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    numberEdit.requestFocus()
                    val m =
                        getActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    m.showSoftInput(numberEdit, InputMethodManager.SHOW_IMPLICIT)
                }
            }, null)
        }
    }

    /**
     * Binds one row to a phone number; it is called for new rows and again on existing rows after
     * a type change, so it must be repeatable on the same views.
     */
    private fun updateViewsForPhoneNumber(
        phoneNumber: PhoneNumber?,
        phoneHolderView: ViewGroup
    ) {
        val delete = phoneHolderView.findViewById<View>(R.id.contacts_edit_item_ibDelete) as ImageButton
        val typePicker = getNumberType(phoneHolderView)
        val numberEdit = getNumberEdit(phoneHolderView)
        typePicker.setText(getPresenter().getPhoneType(phoneNumber))
        // When the presenter returns true here the delete button is hidden and neither click
        // listener is attached; otherwise both are set.
        if (getPresenter().shouldBePhoneTypeClickable()) {
            delete.setVisibility(View.GONE)
        } else {
            // The position is looked up at click time instead of captured now, because earlier
            // rows may have been removed since binding; -1 means the row is already gone.
            typePicker.setOnClickListener(View.OnClickListener { view ->
                val position =
                    mPhoneNumberContainer!!.indexOfChild(phoneHolderView)
                if (position >= 0) {
                    showPhoneTypes(view, position)
                }
            })
            delete.setOnClickListener {
                val position =
                    mPhoneNumberContainer!!.indexOfChild(phoneHolderView)
                if (position >= 0) {
                    getPresenter().removePhone(position)
                }
            }
        }
        // Detached before the text is set below and reattached at the end, so binding does not
        // trigger sendScreenContent.
        numberEdit.removeTextChangedListener(mTextWatcher)
        // Throws if phoneNumber is null. subType SOFTPHONE_CODE gets a text field with softphone
        // suggestions; every other subType gets a phone keypad.
        if (phoneNumber!!.subType == PhoneNumber.SOFTPHONE_CODE) {
            // Starts empty; updateAdapterList refills it from the presenter on every text change.
            val adapter = ArrayAdapter<String>(
                getActivity(),
                android.R.layout.simple_list_item_1
            )
            numberEdit.setInputType(InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE)
            numberEdit.setAdapter(adapter)
            numberEdit.setThreshold(0)
            // The filter replaces any others on the field and rejects whitespace in softphone
            // entries.
            numberEdit.filters = arrayOf(InputFilter { source, start, end, dest, dstart, dend ->
                softphoneFieldWhitespaceFilter(
                    source,
                    start,
                    end,
                    dest,
                    dstart,
                    dend
                )
            })
            // Each rebind of a softphone row adds another subscription; all of them live until
            // onDestroy.
            mCompositeDisposable.add(
                RxTextView.textChanges(numberEdit)
                    .subscribe(
                        { pCharSequence -> updateAdapterList(adapter, pCharSequence.toString()) },
                        { throwable -> CrashInDebug.with(TAG, throwable) })
            )
        } else {
            numberEdit.setInputType(InputType.TYPE_CLASS_PHONE)
        }
        val number: String? = getPresenter().getPhoneNumber(phoneNumber)
        // Text is set only when it differs, so rebinding an unchanged row keeps the cursor and
        // avoids a redundant change event.
        if (!TextUtils.equals(number, numberEdit.text.toString())) {
            numberEdit.setText(number)
        }
        numberEdit.addTextChangedListener(mTextWatcher)
    }

    /**
     * Follows the InputFilter contract: returning null accepts the inserted text unchanged and
     * returning "" drops all of it. Example: pasting "12 34" gives start 0, end 5; the space at i
     * = 2 makes the filter return "", so nothing is inserted, while typing "5" returns null.
     */
    private fun softphoneFieldWhitespaceFilter(
        source: CharSequence,
        start: Int,
        end: Int,
        dest: Spanned,
        dstart: Int,
        dend: Int
    ): CharSequence? {
        for (i in start until end) {
            if (Character.isWhitespace(source[i])) {
                return ""
            }
        }
        return null
    }

    /**
     * Replaces the whole suggestion list with the presenter's matches for the current text.
     */
    private fun updateAdapterList(adapter: ArrayAdapter<String>, number: String) {
        adapter.clear()
        adapter.addAll(getPresenter().getSuggestedSoftphones(number))
    }

    /**
     * index is the row position found when the type label was tapped; it is used unchanged when
     * the menu item is picked.
     */
    private fun showPhoneTypes(view: View, index: Int) {
        val popupMenu = PopupMenu(getActivity(), view)
        popupMenu.inflate(R.menu.phone_types)
        val pMenu = popupMenu.menu
        val hasSoftPhone = getPresenter().hasSoftPhoneType()
        // The softphone entry is offered only when the presenter reports the softphone type as
        // available.
        pMenu.findItem(R.id.phone_type_softphone).isVisible = hasSoftPhone
        popupMenu.onMenuItemClickWithCatch { clickedItem ->
            if (mEPhoneTypesHashMap.containsKey(clickedItem.itemId)) {
                if (clickedItem.itemId == R.id.phone_type_custom) {
                    val b = Bundle()
                    b.putInt(KEY_INDEX, index)
                    // The row index travels in the dialog Bundle under KEY_INDEX, which
                    // createDialog requires.
                    showDialog(CUSTOM_PHONE_TYPE_DIALOG, b)
                } else if (clickedItem.itemId == R.id.phone_type_sms) {
                    val label = getString(R.string.tSMS)
                    // SMS is stored as a custom label with the localized SMS text, not through
                    // updatePhoneType.
                    addCustomPhoneNumber(index, label)
                } else {
                    val pickedPhoneType = mEPhoneTypesHashMap[clickedItem.itemId]
                    if (pickedPhoneType != null) {
                        // After the type changes the row is fully rebound, so its input type and
                        // softphone suggestions follow the new type.
                        getPresenter().updatePhoneType(index, pickedPhoneType)
                        val phone: PhoneNumber? = getPresenter().getPhone(index)
                        val phoneHolder = getSinglePhoneNumberViewGroup(index)
                        if (phoneHolder != null) {
                            updateViewsForPhoneNumber(phone, phoneHolder)
                        }
                    } else {
                        CrashInDebug.with(TAG, "Unrecognized value: " + clickedItem.itemId)
                    }
                }
            }
        }
        showPopupMenu(popupMenu)
    }

    /**
     * Stores the label for the phone and refreshes only the row's type text; the input type and
     * number field are left unchanged.
     */
    private fun addCustomPhoneNumber(index: Int, label: String) {
        getPresenter().setCustomSubTypeLabel(index, label)
        val phoneHolder = getSinglePhoneNumberViewGroup(index)
        if (phoneHolder != null) {
            getNumberType(phoneHolder)
                .setText(getPresenter().getPhoneType(index))
        }
    }

    private fun removeViewHolderAtPosition(position: Int) {
        val phoneNumberHolder = getSinglePhoneNumberViewGroup(position)
        if (phoneNumberHolder != null) {
            // The watcher is removed first so edits during the fade-out do not resync the form.
            getNumberEdit(phoneNumberHolder).removeTextChangedListener(mTextWatcher)
            AnimationUtils.fadeOutSlideOut(phoneNumberHolder, object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // double check UI vs. presenter synchro..
                    if (mPhoneNumberContainer!!.childCount > position) {
                        phoneNumberHolder.visibility = View.GONE
                        // The row stays in the container until the animation ends, so during that
                        // time the container has one more child than the presenter has numbers.
                        mPhoneNumberContainer!!.removeViewAt(position)
                    }
                }
            }, null)
            // Runs right away, before the row is actually removed at the end of the animation.
            getPresenter().logContactData()
        }
    }

    private fun dismissScreen(extraData: Bundle?) {
        // Focus is cleared before navigating so no field keeps the keyboard or focus state during
        // the transition.
        mLayout.clearFocus()
        if (isInsideDialog) {
            dismissScreenHolderDialog()
        }
        // Edit mode always goes up. Add mode inside a dialog returns to the parent screen with the
        // data; outside a dialog, no data means going to the contact root, for example after a
        // denied permission calls dismissScreen(null), and data means going up with it.
        if (getPresenter().isEditMode()) {
            coordinator.flow(extraData).goUp()
        } else if (getPresenter().isAddMode()) {
            if (isInsideDialog) {
                coordinator.flow(extraData).goTo(parent)
            } else {
                if (extraData == null) {
                    coordinator.flow().goTo(EScreenList.CONTACT_ROOT_SCREEN)
                } else {
                    coordinator.flow(extraData).goUp()
                }
            }
        } else {
            coordinator.flow(extraData).goUp()
        }
    }

    override fun explanationDialogCancelled(requestCode: Int) {
        super.explanationDialogCancelled(requestCode)
        // Only the two contact permission requests close the screen when their explanation dialog
        // is cancelled.
        if (requestCode == CP_PERMISSION_WRITE_CONTACTS_EDIT_SCREEN
            || requestCode == CP_PERMISSION_READ_CONTACTS_EDIT_SCREEN
        ) {
            Log.d(TAG, "Permission [code = $requestCode] not granted - dismiss screen!")
            dismissScreen(null)
        }
    }

    /**
     * Sets mUpdating first so the setText calls below do not trigger the watcher. The permission
     * checks run in a fixed order. WRITE_CONTACTS (CONTACTS/FAVORITES on API 26+) is asked before
     * READ_CONTACTS (also BUDDIES), and at most one request is made per pass. The request codes
     * must match onRequestPermissionsResult and explanationDialogCancelled.
     */
    protected open fun updateScreenData() {
        mUpdating = true
        // The WRITE_CONTACTS check runs only on API 26 and above and only for the CONTACTS and
        // FAVORITES filters; BUDDIES and older devices go straight to the READ_CONTACTS check.
        if ((getPresenter().filterType == GlobalConstants.EContactsFilterType.CONTACTS || getPresenter()
                .filterType == GlobalConstants.EContactsFilterType.FAVORITES)
            && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            && !checkPermission(Manifest.permission.WRITE_CONTACTS) && !isPermissionNeverAskChecked(
                Manifest.permission.WRITE_CONTACTS
            )
        ) {
            // In this branch and the next three mUpdating stays true, so the watcher keeps
            // ignoring changes until a later pass reaches the fill branch.
            requestPermission(
                Manifest.permission.WRITE_CONTACTS,
                CP_PERMISSION_WRITE_CONTACTS_EDIT_SCREEN,
                getString(R.string.tPermissionEditContactWriteExpl)
            )
            Log.d(TAG, "Requesting WRITE_CONTACTS permission...")
        } else if ((getPresenter().filterType == GlobalConstants.EContactsFilterType.CONTACTS || getPresenter()
                .filterType == GlobalConstants.EContactsFilterType.FAVORITES || getPresenter()
                .filterType == GlobalConstants.EContactsFilterType.BUDDIES)
            && !checkPermission(Manifest.permission.READ_CONTACTS) && !isPermissionNeverAskChecked(
                Manifest.permission.READ_CONTACTS
            )
        ) {
            requestPermission(
                Manifest.permission.READ_CONTACTS,
                CP_PERMISSION_READ_CONTACTS_EDIT_SCREEN,
                getString(R.string.tPermissionEditContactReadExpl)
            )
            Log.d(TAG, "Requesting READ_CONTACTS permission...")
        } else if ((getPresenter().filterType == GlobalConstants.EContactsFilterType.CONTACTS || getPresenter()
                .filterType == GlobalConstants.EContactsFilterType.FAVORITES)
            && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            && !checkPermission(Manifest.permission.WRITE_CONTACTS) && isPermissionNeverAskChecked(
                Manifest.permission.WRITE_CONTACTS
            )
        ) {
            // "Never ask again" was chosen for WRITE_CONTACTS; the screen stays unfilled
        } else if ((getPresenter().filterType == GlobalConstants.EContactsFilterType.CONTACTS || getPresenter()
                .filterType == GlobalConstants.EContactsFilterType.FAVORITES || getPresenter()
                .filterType == GlobalConstants.EContactsFilterType.BUDDIES)
            && !checkPermission(Manifest.permission.READ_CONTACTS) && isPermissionNeverAskChecked(
                Manifest.permission.READ_CONTACTS
            )
        ) {
            // "Never ask again" was chosen for READ_CONTACTS; the screen stays unfilled
        } else {
            // Fill branch: all fields are set while mUpdating is still true.
            updateTitle()
            mPrefixName!!.setText(getPresenter().getPrefix())
            // An empty or null given name becomes "".
            val givenName = if (TextUtils.isEmpty(getPresenter().getGivenName())
            ) "" else getPresenter().getGivenName()!!
            mFirstName!!.setText(givenName)
            mLastName!!.setText(getPresenter().getFamilyName())
            mSuffixName!!.setText(getPresenter().getSuffix())
            mCompany!!.setText(getPresenter().getCompany())
            mEmail!!.setText(getPresenter().getEmail())
            mPresenceExtension!!.visibility =
                if (getPresenter().isExtensionVisible()) View.VISIBLE else View.GONE
            mPresenceExtension!!.text = getPresenter().getPresenceExtension()
            updatePhoto()
            // Phone rows are rebuilt from the presenter after the other fields.
            updatePhones()
            // Cleared only after every field and row is filled, so none of the setText calls above
            // reach the presenter.
            mUpdating = false
        }
    }

    /**
     * Drops every row and rebuilds one per presenter phone in index order, which keeps child i in
     * step with presenter phone i.
     */
    private fun updatePhones() {
        mPhoneNumberContainer!!.removeAllViews()
        val length = getPresenter().getPhoneNumbersCount()
        for (i in 0 until length) {
            Log.d(
                TAG, "phone: type: " + getPresenter().getPhoneType(i) +
                        " number: " + getPresenter().getPhoneNumber(i)
            )
            addViewHolderAtPosition(getPresenter().getPhone(i), false)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String?>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == CP_PERMISSION_WRITE_CONTACTS_EDIT_SCREEN
            || requestCode == CP_PERMISSION_READ_CONTACTS_EDIT_SCREEN
        ) {
            // Only the first result is read. A grant reruns updateScreenData, which moves on to
            // the next permission or fills the form. Example: CONTACTS filter on API 26 requests
            // WRITE, and once granted the next pass requests READ, and once that is granted the
            // third pass fills the screen.
            if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                updateScreenData()
            } else if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                Log.d(TAG, "Permission [code = $requestCode] not granted - dismiss screen!")
                dismissScreen(null)
            } else if (requestCode == CP_PERMISSION_WRITE_CONTACTS_EDIT_SCREEN
                && PermissionHandler.checkPermissionForGroup(
                    getActivity(), Manifest.permission.WRITE_CONTACTS
                )
            ) {
                updateScreenData()
            } else if (requestCode == CP_PERMISSION_READ_CONTACTS_EDIT_SCREEN
                && PermissionHandler.checkPermissionForGroup(
                    getActivity(),
                    Manifest.permission.READ_CONTACTS
                )
            ) {
                updateScreenData()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The prefix field gets focus first by default; a saved entry in mapOfUIState below can
        // move focus elsewhere.
        mPrefixName!!.requestFocus()
        for (entry in getPresenter().mapOfUIState.entries) {
            if (entry.key == PREFIX_NAME_STATE) {
                mPrefixName!!.requestFocus()
                // The cursor is restored only if the field has text and the saved offset still
                // fits. Example: saved offset 5 with text "abc" (length 3) leaves the cursor where
                // it is.
                if (mPrefixName!!.length() > 0) {
                    if (mPrefixName!!.length() >= entry.value as Int) {
                        mPrefixName!!.setSelection(entry.value as Int)
                    }
                }
            } else if (entry.key == FIRST_NAME_STATE) {
                mFirstName!!.requestFocus()
                if (mFirstName!!.length() > 0) {
                    if (mFirstName!!.length() >= entry.value as Int) {
                        mFirstName!!.setSelection(entry.value as Int)
                    }
                }
            } else if (entry.key == LAST_NAME_STATE) {
                mLastName!!.requestFocus()
                if (mLastName!!.length() > 0) {
                    if (mLastName!!.length() >= entry.value as Int) {
                        mLastName!!.setSelection(entry.value as Int)
                    }
                }
            } else if (entry.key == SUFFIX_NAME_STATE) {
                mSuffixName!!.requestFocus()
                if (mSuffixName!!.length() > 0) {
                    if (mSuffixName!!.length() >= entry.value as Int) {
                        mSuffixName!!.setSelection(entry.value as Int)
                    }
                }
            } else if (entry.key == COMPANY_STATE) {
                mCompany!!.requestFocus()
                if (mCompany!!.length() > 0) {
                    if (mCompany!!.length() >= entry.value as Int) {
                        mCompany!!.setSelection(entry.value as Int)
                    }
                }
            } else if (entry.key == EMAIL_STATE) {
                mEmail!!.requestFocus()
                if (mEmail!!.length() > 0) {
                    if (mEmail!!.length() >= entry.value as Int) {
                        mEmail!!.setSelection(entry.value as Int)
                    }
                }
            } else if (entry.key == PHONE_HOLDER_BUNDLE_KEY) {
                // Finds the row whose index matches the saved one and restores focus and cursor
                // there; getSinglePhoneNumberViewGroup expects that many rows to exist.
                val length = getPresenter().getPhoneNumbersCount()
                for (i in 0 until length) {
                    if (i == (entry.value as Bundle).get(PHONE_HOLDER_LIST_INDEX) as Int) {
                        val phoneHolder = getSinglePhoneNumberViewGroup(i)
                        val numberEdit = getNumberEdit(phoneHolder)
                        numberEdit.requestFocus()
                        val selectionIndex =
                            (entry.value as Bundle).getInt(PHONE_HOLDER_SELECTION_INDEX)
                        if (numberEdit.length() > 0) {
                            if (numberEdit.length() >= selectionIndex) {
                                numberEdit.setSelection(selectionIndex)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the saved UI state from scratch: at most one entry, for the first focused field in
     * the order prefix, first, last, suffix, company, email, then phone rows.
     */
    override fun onPause(goingToBackground: Boolean) {
        super.onPause(goingToBackground)
        getPresenter().mapOfUIState.clear()
        if (mPrefixName!!.hasFocus()) {
            getPresenter().mapOfUIState
                .put(PREFIX_NAME_STATE, mPrefixName!!.selectionEnd)
        } else if (mFirstName!!.hasFocus()) {
            getPresenter().mapOfUIState
                .put(FIRST_NAME_STATE, mFirstName!!.selectionEnd)
        } else if (mLastName!!.hasFocus()) {
            getPresenter().mapOfUIState
                .put(LAST_NAME_STATE, mLastName!!.selectionEnd)
        } else if (mSuffixName!!.hasFocus()) {
            getPresenter().mapOfUIState
                .put(SUFFIX_NAME_STATE, mSuffixName!!.selectionEnd)
        } else if (mCompany!!.hasFocus()) {
            getPresenter().mapOfUIState
                .put(COMPANY_STATE, mCompany!!.selectionEnd)
        } else if (mEmail!!.hasFocus()) {
            getPresenter().mapOfUIState
                .put(EMAIL_STATE, mEmail!!.selectionEnd)
        } else {
            // Phone rows are searched only when no name, company or email field has focus; the
            // first focused number field wins.
            for (i in 0 until getPresenter().getPhoneNumbersCount()) {
                val phoneHolder = getSinglePhoneNumberViewGroup(i)
                val numberEdit = getNumberEdit(phoneHolder)
                if (numberEdit.hasFocus()) {
                    // A phone row needs two values, its index and cursor offset, so they are
                    // stored together in one Bundle.
                    val bundle = Bundle()
                    bundle.putInt(PHONE_HOLDER_LIST_INDEX, i)
                    bundle.putInt(
                        PHONE_HOLDER_SELECTION_INDEX,
                        numberEdit.selectionEnd
                    )
                    getPresenter().mapOfUIState
                        .put(PHONE_HOLDER_BUNDLE_KEY, bundle)
                    break
                }
            }
        }
    }

    /**
     * One watcher instance is shared by every field and number row, which lets it be removed by
     * reference during rebinding and removal.
     */
    private val mTextWatcher: TextWatcherAdapter = object : TextWatcherAdapter() {
        override fun afterTextChanged(s: Editable) {
            // Any change to any watched field triggers a full sync of the form to the presenter.
            if (!mUpdating) sendScreenContent()
        }
    }

    companion object {
        /**
         * Dialog ids passed to showDialog and matched again in createDialog.
         */
        private const val DISCARD_CHANGES_DIALOG = 2
        private const val CUSTOM_PHONE_TYPE_DIALOG = 5
        private const val OVERRIDE_BUDDY_DIALOG = 6
        /**
         * Bundle key that carries the phone row index into the custom-label dialog.
         */
        private const val KEY_INDEX = "KEY_INDEX"
        /**
         * Keys for the single focus entry stored in the presenter's mapOfUIState by onPause and
         * read by onResume.
         */
        private const val PREFIX_NAME_STATE = "PREFIX_NAME_STATE"
        private const val FIRST_NAME_STATE = "FIRST_NAME_STATE"
        private const val LAST_NAME_STATE = "LAST_NAME_STATE"
        private const val SUFFIX_NAME_STATE = "SUFFIX_NAME_STATE"
        private const val COMPANY_STATE = "COMPANY_STATE"
        private const val EMAIL_STATE = "EMAIL_STATE"
        /**
         * Keys inside the phone-row Bundle saved under PHONE_HOLDER_BUNDLE_KEY.
         */
        private const val PHONE_HOLDER_SELECTION_INDEX = "PHONE_HOLDER_SELECTION_INDEX"
        private const val PHONE_HOLDER_LIST_INDEX = "PHONE_HOLDER_LIST_INDEX"
        private const val PHONE_HOLDER_BUNDLE_KEY = "PHONE_HOLDER_BUNDLE_KEY"

        /**
         * Maps phone-type menu item ids to EPhoneTypes; showPhoneTypes uses it both as the set of
         * accepted ids and for the type lookup.
         */
        private val mEPhoneTypesHashMap = HashMap<Int, EPhoneTypes>()

        init {
            // Every item of the phone types menu handled in showPhoneTypes has an entry here,
            // including SMS and custom, which are special-cased before the lookup.
            mEPhoneTypesHashMap[R.id.phone_type_softphone] = EPhoneTypes.SOFTPHONE
            mEPhoneTypesHashMap[R.id.phone_type_sms] = EPhoneTypes.SMS
            mEPhoneTypesHashMap[R.id.phone_type_home] = EPhoneTypes.HOME
            mEPhoneTypesHashMap[R.id.phone_type_work] = EPhoneTypes.WORK
            mEPhoneTypesHashMap[R.id.phone_type_mobile] = EPhoneTypes.MOBILE
            mEPhoneTypesHashMap[R.id.phone_type_fax_home] = EPhoneTypes.FAX_HOME
            mEPhoneTypesHashMap[R.id.phone_type_fax_work] = EPhoneTypes.FAX_WORK
            mEPhoneTypesHashMap[R.id.phone_type_pager] = EPhoneTypes.PAGER
            mEPhoneTypesHashMap[R.id.phone_type_main] = EPhoneTypes.MAIN
            mEPhoneTypesHashMap[R.id.phone_type_other] = EPhoneTypes.OTHER
            mEPhoneTypesHashMap[R.id.phone_type_custom] = EPhoneTypes.CUSTOM
        }
    }
}
