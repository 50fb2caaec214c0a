/*
 * Shows a buddy's contact card and keeps it in step with XmppBuddyDisplayPresenter, which holds
 * the data and handles the actions. onCreate and onNewConfig pass the argument bundle to the
 * presenter. onStart subscribes the screen to presenter events, and onStop unsubscribes. onResume
 * either renders the card or leaves the screen when the presenter has no buddy. Presenter events
 * redraw the card, show toasts, open the phone actions dialog or navigate, while clicks go back to
 * presenter methods; the edited display name is saved on back and up navigation.
 */
package com.lanvino.voip.ui.main.contacts

import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.lanvino.common.controller.contacts.local.data.PhoneNumber
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.kotlin.ensure
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.rx.subscribeOnStart
import com.lanvino.common.ui.setVisible
import com.lanvino.common.uiframework.annotations.Clickable
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.StayUnderKeyboard
import com.lanvino.common.uiframework.branding.RippleOnTouchBounded
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.AbstractScreen.EScreenState
import com.lanvino.common.util.AndroidUtils
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.contacts.XmppBuddyDisplayPresenter.Events
import com.lanvino.voip.ui.main.contacts.XmppBuddyDisplayPresenter.Events.*
import com.lanvino.voip.ui.main.misc.EScreenList

@Layout(R.layout.view_vcard_screen)
@StayUnderKeyboard
class XmppBuddyDisplayScreen : AbstractScreen<XmppBuddyDisplayPresenter>() {

    override fun getPresenterClass() = XmppBuddyDisplayPresenter::class.java

    companion object {
        private const val TAG = "BuddyDisplayScreen"
        /**
         * The same id is passed to showDialog for SHOW_PHONE_ITEM_ACTIONS_DIALOG and matched in
         * createDialog, so both must keep reading this one value.
         */
        private var PHONE_ITEM_ACTIONS_DIALOG_ID = 1
    }

    @InjectView(R.id.view_vcard_ivContactImage)
    private lateinit var mContactImage: ImageView

    @InjectView(R.id.view_vcard_ivPresenceImage)
    private lateinit var mPresenceIcon: ImageView

    @InjectView(R.id.view_vcard_tvContactNameInfo)
    private lateinit var mContactNameInfo: TextView

    @InjectView(R.id.view_vcard_tvUsername)
    private lateinit var mUsername: TextView

    @InjectView(R.id.view_vcard_tvDisplayName)
    private lateinit var mDisplayNameTitle: TextView

    @InjectView(R.id.view_vcard_etDisplayName)
    private lateinit var mDisplayName: EditText

    @InjectView(R.id.view_vcard_tvUsernameTitle)
    private lateinit var mUsernameTitle: TextView

    @InjectView(R.id.view_vcard_ibSendIM)
    @Clickable
    private lateinit var mSendIMButton: TextView

    @InjectView(R.id.view_vcard_tvSendIM)
    private lateinit var mSendIMTitle: TextView

    @InjectView(R.id.view_vcard_ibSendEmail)
    @Clickable
    private lateinit var mSendEmailButton: TextView

    @InjectView(R.id.view_vcard_tvSendEmail)
    private lateinit var mSendEmailTitle: TextView

    @InjectView(R.id.view_vcard_ibSendUrlButton)
    @Clickable
    private lateinit var mUrlLinkButton: TextView

    @InjectView(R.id.view_vcard_tvUrlTitle)
    private lateinit var mUrlLinkTitle: TextView

    @InjectView(R.id.view_vcard_ibSendVccsButton)
    @Clickable
    private lateinit var mVccsLinkButton: TextView

    @InjectView(R.id.view_vcard_tvVccsTitle)
    private lateinit var mVccsLinkTitle: TextView

    @InjectView(R.id.view_vcard_ibCallSoftPhoneButton)
    @Clickable
    private lateinit var mSoftphoneButton: TextView

    @InjectView(R.id.view_vcard_tvSoftPhoneTitle)
    private lateinit var mSoftphoneTitle: TextView

    @InjectView(R.id.view_vcard_tvContactCompany)
    private lateinit var mCompany: TextView

    @InjectView(R.id.view_vcard_phonesContainer)
    private lateinit var mPhoneContainer: LinearLayout

    @InjectView(R.id.view_vcard_phonesDivider)
    private lateinit var mPhonesDivider: View

    @InjectView(R.id.view_vcard_ptt_one_at_one_button)
    @Clickable
    private lateinit var mPttOneAtOneButton: View

    @InjectView(R.id.view_vcard_ptt_one_at_one_label)
    @Clickable
    private lateinit var mPttOneAtOneLabel: View

    @InjectView(R.id.view_vcard_llPhoneContainer)
    private lateinit var mListView: LinearLayout

    /**
     * Shown or hidden only through the presenter's reRequestPresenceAuthorizationVisible stream,
     * which onStart subscribes to.
     */
    @InjectView(R.id.view_vcard_screen_re_request_presence_authorization)
    @Clickable
    @RippleOnTouchBounded(ESetting.ColorBrandDefault)
    private lateinit var reRequestPresenceAuthorization: View

    /**
     * The payload in event.data is cast according to the event type, so the presenter must send an
     * Intent with START_ACTIVITY, a String with the message events, and a Bundle with the dialog
     * and conversation events, or the cast throws.
     */
    override fun onPresenterEvent(event: PresenterEvent) = ensure {
        when (event.type as Events) {
            DATA_UPDATED -> updateUi()
            PRESENCE_UPDATED -> updatePresence()
            START_ACTIVITY -> startEmailActivity(event.data as Intent)
            SHOW_MESSAGE_SHORT -> toastShort(event.data as String)
            // A long message that arrives while the screen is not RESUMED is dropped, not queued.
            SHOW_MESSAGE_LONG -> if (state == EScreenState.RESUMED) {
                toastLong(event.data as String)
            }
            SHOW_PHONE_ITEM_ACTIONS_DIALOG -> showDialog(PHONE_ITEM_ACTIONS_DIALOG_ID, event.data as Bundle)
            // The presenter's Bundle becomes the arguments of the conversation screen.
            GO_TO_IM_CONVERSATION -> coordinator.flow(event.data as Bundle).goTo(EScreenList.CONVERSATION)
            GO_UP -> if (state == EScreenState.RESUMED) {
                coordinator.flow().goUp()
            }
        }
    }

    /**
     * Starts the intent only when some app can handle it; otherwise a short toast reports an
     * invalid email client instead of letting startActivity fail.
     */
    private fun startEmailActivity(intent: Intent) {
        if (AndroidUtils.canHandleIntent(intent, activity)) {
            activity.startActivity(intent)
        } else {
            toastShort(R.string.tInvalidEmailClient)
        }
    }

    override fun getTitle(): String = presenter.screenTitle

    /**
     * The VCCS and softphone buttons get a gray600 tint on the drawable at index 2 of their
     * compound drawables.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // tint the compound drawable at index 2
        AndroidUtils.setTintOnTextViewImage(activity, mVccsLinkButton, 2, activity.resources.getColor(R.color.gray600))
        AndroidUtils.setTintOnTextViewImage(activity, mSoftphoneButton, 2, activity.resources.getColor(R.color.gray600))
        // When state is being restored, the subtitle shows the "unknown" text until updatePresence
        // writes the presence note over it. The saved bundle is then parsed the same way as new
        // arguments.
        if (savedInstanceState != null) {
            toolbar!!.subtitle = getString(R.string.tUnknown)
            parseBundle(savedInstanceState)
        }
    }

    /**
     * Only non-null arguments are parsed, so a null config keeps the buddy already loaded.
     */
    override fun onNewConfig(newArgs: Bundle?) {
        super.onNewConfig(newArgs)
        if (newArgs != null) {
            parseBundle(newArgs)
        }
    }

    override fun onStart(bundle: Bundle?) {
        super.onStart(bundle)
        // Paired with unsubscribe in onStop, so presenter events reach the screen only between
        // start and stop.
        presenter.subscribe(this)

        // The subscription is added to mStartStopDisposables, which ties its lifetime to the start
        // and stop of the screen.
        presenter.reRequestPresenceAuthorizationVisible.subscribeOnStart(mStartStopDisposables) {
            reRequestPresenceAuthorization.setVisible(it)
        }
    }

    /**
     * There are three outcomes. A null bundle crashes debug builds and navigates up. A valid
     * bundle loads the buddy into the presenter. An invalid bundle navigates up only when
     * KEY_ORIGIN contains "#goUp()", and otherwise the screen stays as it is.
     */
    private fun parseBundle(bundle: Bundle?) {
        if (bundle == null) {
            CrashInDebug.with(TAG, "How did you get a null bundle?")
            coordinator.flow().goUp()
        } else if (presenter.validBundle(bundle)) {
            presenter.prepareBuddyData(bundle)
        } else {
            val origin = bundle.getString("KEY_ORIGIN", "")
            if (origin.contains("#goUp()")) {
                // Navigation is posted with a 50 ms delay rather than run during the lifecycle
                // callback.
                post({ coordinator.flow().goUp() }, 50)
            }
        }
    }

    override fun onStop(finishing: Boolean) {
        super.onStop(finishing)
        presenter.unsubscribe()
    }

    override fun onResume() {
        super.onResume()
        // If no buddy was loaded, for example after an invalid bundle, the screen leaves after 50
        // ms instead of drawing empty data.
        if (!presenter.buddyObjectExists) {
            post({ coordinator.flow().goUp() }, 50)
        } else {
            updateUi()
        }
    }

    /**
     * Phone rows reach this method because updatePhoneList sets this screen as their click
     * listener and stores their PhoneNumber in the view tag.
     */
    override fun onClick(v: View) {
        super.onClick(v)
        when (v.id) {
            R.id.view_vcard_ibCallSoftPhoneButton -> presenter.callSoftphone()
            R.id.view_vcard_ibSendEmail           -> presenter.sendEmailButtonClicked()
            R.id.view_vcard_ibSendIM              -> presenter.sendImButtonClicked()
            R.id.view_vcard_ptt_one_at_one_button,
            R.id.view_vcard_ptt_one_at_one_label  -> presenter.startPttCall()
            R.id.view_vcard_screen_phone_item     -> presenter.phoneItemClicked(v.tag as PhoneNumber)
            R.id.view_vcard_screen_re_request_presence_authorization -> presenter.reRequestPresenceAuthorization()
        }
    }

    /**
     * Whitespace and control characters are trimmed before saving, so "  Ann\t" is saved as "Ann".
     * Returning false lets the default back handling go on.
     */
    override fun onBackPressed(goingToParent: Boolean): Boolean {
        super.onBackPressed(goingToParent)
        presenter.saveChanges(mDisplayName.text.toString().trim { it <= ' ' })
        return false
    }

    /**
     * The name is saved before super runs, so the save happens before the navigation.
     */
    override fun onUpNavigationClicked(v: View) {
        presenter.saveChanges(mDisplayName.text.toString().trim { it <= ' ' });
        super.onUpNavigationClicked(v)
    }

    /**
     * Reads presenter.screenData once per call. The link listeners capture that snapshot, and each
     * call replaces them, so they always use the text from the last redraw.
     */
    private fun updateUi() {
        val screenData = presenter.screenData
        val xmppBuddy = presenter.xmppBuddy
        // A null buddy or avatar makes Glide show default_avatar, cropped to a circle.
        glideSafe.load(xmppBuddy?.avatarIcon)
                .fallback(R.drawable.default_avatar)
                .circleCrop()
                .into(mContactImage)
        mContactNameInfo.text = screenData.contactNameInfoText
        mUsername.text = screenData.usernameText
        mDisplayName.setText(screenData.displayNameText)
        // Focus is cleared after setting the text so that a redraw does not leave the field
        // focused.
        mDisplayName.clearFocus()
        // In read-only mode the field cannot be focused, enabled or show a cursor. Otherwise all
        // three are restored, because a buddy can change between read-only and editable across
        // redraws.
        if (presenter.isReadOnly) {
            mDisplayName.isFocusable = false
            mDisplayName.isEnabled = false
            mDisplayName.isCursorVisible = false
        } else {
            mDisplayName.isCursorVisible = true
            mDisplayName.isEnabled = true
            mDisplayName.isFocusableInTouchMode = true
        }

        mCompany.visibility = if (screenData.companyVisible) VISIBLE else GONE
        mCompany.text = screenData.companyText

        mSendEmailTitle.visibility = if (screenData.sendEmailFieldVisible) VISIBLE else GONE
        mSendEmailButton.visibility = if (screenData.sendEmailFieldVisible) VISIBLE else GONE
        mSendEmailButton.text = screenData.sendEmailButtonText

        mVccsLinkTitle.visibility = if (screenData.vccsFieldVisible) VISIBLE else GONE
        mVccsLinkButton.visibility = if (screenData.vccsFieldVisible) VISIBLE else GONE
        mVccsLinkButton.text = screenData.vccsButtonText
        // A link with no app that can handle it does nothing when tapped; there is no toast.
        mVccsLinkButton.setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(screenData.vccsButtonText))
            if (AndroidUtils.canHandleIntent(intent, activity)) {
                activity.startActivity(intent)
            }
        }
        // A long press copies the link text to the clipboard. Returning true consumes the event,
        // so the tap listener does not also fire.
        mVccsLinkButton.setOnLongClickListener {
            val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("", screenData.vccsButtonText)
            clipboard.setPrimaryClip(clip)
            toastLong(getString(R.string.tLinkCopiedToClipboard))
            true
        }

        mUrlLinkTitle.visibility = if (screenData.urlFieldVisible) VISIBLE else GONE
        mUrlLinkButton.visibility = if (screenData.urlFieldVisible) VISIBLE else GONE
        mUrlLinkButton.text = screenData.urlButtonText
        mUrlLinkButton.setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(screenData.urlButtonText))
            if (AndroidUtils.canHandleIntent(intent, activity)) {
                activity.startActivity(intent)
            }
        }
        mUrlLinkButton.setOnLongClickListener {
            val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("", screenData.urlButtonText)
            clipboard.setPrimaryClip(clip)
            toastLong(getString(R.string.tLinkCopiedToClipboard))
            true
        }

        mSoftphoneTitle.visibility = if (screenData.softphoneFieldVisible) VISIBLE else GONE
        mSoftphoneButton.visibility = if (screenData.softphoneFieldVisible) VISIBLE else GONE
        mSoftphoneButton.text = screenData.softphoneButtonText

        // The container and divider share one flag. When it is false, updatePhoneList returns
        // early and leaves the old rows in the hidden container.
        mPhoneContainer.visibility = if (screenData.phonesVisible) VISIBLE else GONE
        mPhonesDivider.visibility = if (screenData.phonesVisible) VISIBLE else GONE

        // This visibility comes from BriaGraph.pushToTalk.isOneToOneEnabled(), not from
        // screenData, so it is checked again on every redraw.
        mPttOneAtOneLabel.visibility = if (BriaGraph.pushToTalk.isOneToOneEnabled()) VISIBLE else GONE
        mPttOneAtOneButton.visibility = if (BriaGraph.pushToTalk.isOneToOneEnabled()) VISIBLE else GONE

        // Both helpers read presenter.screenData again and run after the fields above are set.
        updatePhoneList()
        updatePresence()
    }

    private fun updatePhoneList() {
        val screenData = presenter.screenData

        if (!screenData.phonesVisible) {
            return
        }

        // Old rows are removed first so that repeated redraws do not add duplicates. If phoneItems
        // is null, the list stays empty even though the container is visible.
        mListView.removeAllViews()
        val li = activity.layoutInflater
        val phoneItems = screenData.phoneItems ?: return
        for (item in phoneItems) {
            // The row is inflated with mListView as the parent but not attached, so it gets the
            // parent's layout params; it is added at the end of the loop.
            val listItem = li.inflate(R.layout.view_vcard_screen_phone_item, mListView, false) as LinearLayout
            // onClick casts this tag to PhoneNumber and passes it to presenter.phoneItemClicked.
            listItem.tag = item.number
            listItem.setOnClickListener(this)

            val phoneType = listItem.findViewById<TextView>(R.id.view_vcard_screen_phone_item_type)
            val phoneCallTo = listItem.findViewById<TextView>(R.id.view_vcard_screen_phone_item_number)
            phoneType.text = item.type
            phoneCallTo.text = item.number?.number

            mListView.addView(listItem)
        }
    }

    private fun updatePresence() {
        val screenData = presenter.screenData
        // A resource id of 0 means there is no icon, so the last icon shown stays in place.
        if (screenData.presenceIconResId != 0) {
            mPresenceIcon.setImageResource(screenData.presenceIconResId)
        }
        // The subtitle is always set here, and this replaces the "unknown" text that onCreate sets
        // on restore.
        toolbar!!.subtitle = screenData.presenceNoteText
    }

    /**
     * For the phone actions id, the method builds a bottom sheet that hosts the
     * PHONE_ACTION_SELECT screen with the presenter's Bundle. Any other id is logged and passed to
     * the base class.
     */
    override fun createDialog(which: Int, data: Bundle?): Dialog? {
        return if (which == PHONE_ITEM_ACTIONS_DIALOG_ID) {
            ScreenHolderDialog.builder(activity)
                    .screen(EScreenList.PHONE_ACTION_SELECT)
                    .bottomSheet()
                    .bundle(data)
                    .build()
        } else {
            Log.w(TAG, "createDialog: which [$which] is not handled")
            super.createDialog(which, data)
        }
    }
}
