/*
 * Runs the phone dialer: a keypad and a number edit box, a T9 contact quick-search list under a
 * MultiStateView, an account/status bar and a voicemail/quick-start button. Each edit to the box
 * goes three ways: a synchronous TextWatcher resizes the text and applies SIP dial plans at once,
 * a 500 ms debounced stream filters the presenter's quick-search provider, and a 4 s debounced
 * stream applies dial-plan rules that need a timer. The presenter holds shared state (DTMF mode,
 * dial/transfer mode, saved number, account info) and sends Events back through onPresenterEvent.
 * Setup must follow the lifecycle order: onCreate builds inputs, key tags, intent modes and the
 * list; onStart picks dial or transfer mode and subscribes the presenter; onResume refreshes;
 * onStop unsubscribes; onDestroy disposes the Rx subscriptions.
 */
package com.lanvino.voip.ui.main.dialer

import android.Manifest
import android.app.Dialog
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Rect
import android.graphics.drawable.RippleDrawable
import android.os.Bundle
import android.os.Parcelable
import android.telephony.PhoneNumberFormattingTextWatcher
import android.text.Editable
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.PopupMenu
import androidx.gridlayout.widget.GridLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lanvino.common.analytics.Analytics
import com.lanvino.common.analytics.BIAnalytics
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.filters.IAccountsFilter
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.helpers.ProvisioningDialPlan
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.customelements.internal.views.buttons.DialerButton
import com.lanvino.common.customelements.internal.views.indexer.FastScrollerRecyclerView
import com.lanvino.common.javashims.JavaConsumer
import com.lanvino.common.mdm.gd.appkinetics.AppKineticsHandler
import com.lanvino.common.mdm.gd.exceptions.NoGoodServiceAppFoundException
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.annotations.Clickable
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.LongClickable
import com.lanvino.common.uiframework.annotations.StayUnderKeyboard
import com.lanvino.common.uiframework.branding.ColorBackgroundSolid
import com.lanvino.common.uiframework.branding.ColorDialerButton
import com.lanvino.common.uiframework.branding.ColorFloatingActionButton
import com.lanvino.common.uiframework.branding.ColorImageViewWithContrastTintBothForNormalAndClicked
import com.lanvino.common.uiframework.branding.ColorImageViewWithContrastTintWhenClicked
import com.lanvino.common.uiframework.branding.ColorLogoContrasted
import com.lanvino.common.uiframework.branding.ColorText
import com.lanvino.common.uiframework.branding.ColorTextContrastedStateList
import com.lanvino.common.uiframework.branding.DialerButtonCustomizer
import com.lanvino.common.uiframework.branding.RippleOnTouchBounded
import com.lanvino.common.uiframework.branding.RippleOnTouchUnbounded
import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemClickListener
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.common.uireusable.onMenuItemClickWithCatch
import com.lanvino.common.uireusable.adapters.T9ContactAdapter
import com.lanvino.common.uireusable.dataprovider.IFilterableDataProvider
import com.lanvino.common.util.AndroidUtils
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.lanvino.common.util.Utils
import com.lanvino.common.util.t9.T9ListItem
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.dialer.DialerPresenter.EVMStatus
import com.lanvino.voip.ui.main.dialer.DialerPresenter.Events
import com.lanvino.voip.ui.main.dialer.quickstart.QuickStartScreen
import com.lanvino.voip.ui.main.misc.EScreenList
import com.lanvino.voip.ui.main.settings.accountselect.AccountSelectScreen
import com.bumptech.glide.Glide
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.jakewharton.rxbinding2.widget.RxTextView
import com.jakewharton.rxbinding2.widget.TextViewTextChangeEvent
import com.kennyc.view.MultiStateView

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

/**
 * Generic over the presenter type so a subclass can supply a DialerPresenter subtype;
 * getPresenterClass, initializeRecycler and mAccountStatus are open or protected for that use.
 */
@Layout(R.layout.dialer_layout)
@StayUnderKeyboard
open class DialerScreen<Presenter : DialerPresenter> : AbstractScreen<Presenter>() {
    /**
     * Both getters read the graph on every access instead of caching a reference.
     */
    private val settings: Settings
        get() = BriaGraph.settings
    private val coloring: Coloring
        get() = BriaGraph.coloring

    @InjectView(R.id.dialer_root)
    @ColorBackgroundSolid(ESetting.ColorPhoneNumberBackground)
    private lateinit var mRootLayout: ViewGroup

    /**
     * Click closes the holder dialog when inside one and otherwise opens the overflow menu; a long
     * click shows a tooltip; updateOverflowIcon hides it inside dialogs and in non-debug builds.
     */
    @InjectView(R.id.dialer_overflow)
    @LongClickable
    @Clickable
    @RippleOnTouchUnbounded(ESetting.ColorBrandDefault)
    @ColorImageViewWithContrastTintBothForNormalAndClicked(backgroundOnTouch = ESetting.ColorBrandDefault, normalTint = ESetting.ColorNavBar)
    private lateinit var mOverflowIcon: ImageView

    /**
     * Click opens the help URL (or closes the dialog when inside one), long click shows a "Help"
     * tooltip, and updateCompanyLogo hides it inside dialogs and in DTMF mode.
     */
    @InjectView(R.id.dialer_company_logo)
    @LongClickable
    @Clickable
    @RippleOnTouchUnbounded(ESetting.ColorBrandDefault)
    @ColorLogoContrasted(normalColor = ESetting.ColorNavBar, touchedColor = ESetting.ColorBrandDefault)
    private lateinit var mCompanyLogo: ImageView

    /**
     * Holds the number being dialed; mPhoneNumberTextWatcher and both Rx streams observe it, so
     * every setText here can trigger resizing, dial-plan dialing and list filtering.
     */
    @InjectView(R.id.dialer_edit)
    @RippleOnTouchBounded(ESetting.ColorPhoneSelection)
    @ColorTextContrastedStateList(backgroundOnTouch = ESetting.ColorPhoneSelection, normalColor = ESetting.ColorPhoneNumberText)
    private lateinit var mEditBox: EditText

    @InjectView(R.id.dialer_separator)
    @ColorBackgroundSolid(ESetting.ColorPhoneBackgroundDividers)
    private lateinit var mDivider: ViewGroup

    @InjectView(R.id.dialer_grid_panel)
    @ColorBackgroundSolid(ESetting.ColorPhoneBackground)
    private lateinit var mGridPanel: GridLayout

    /**
     * Digit buttons carry their KeyEvent code as a tag (setupKeyEvents), and onClick turns that
     * tag into a key event dispatched to the edit box.
     */
    @InjectView(R.id.dialer_button_1)
    @Clickable
    @ColorDialerButton
    private lateinit var mBtn1: DialerButton

    @InjectView(R.id.dialer_button_2)
    @Clickable
    @ColorDialerButton
    private lateinit var mBtn2: DialerButton

    @InjectView(R.id.dialer_button_3)
    @Clickable
    @ColorDialerButton
    private lateinit var mBtn3: DialerButton

    @InjectView(R.id.dialer_button_4)
    @Clickable
    @ColorDialerButton
    private lateinit var mBtn4: DialerButton

    @InjectView(R.id.dialer_button_5)
    @Clickable
    @ColorDialerButton
    private lateinit var mBtn5: DialerButton

    @InjectView(R.id.dialer_button_6)
    @Clickable
    @ColorDialerButton
    private lateinit var mBtn6: DialerButton

    @InjectView(R.id.dialer_button_7)
    @Clickable
    @ColorDialerButton
    private lateinit var mBtn7: DialerButton

    @InjectView(R.id.dialer_button_8)
    @Clickable
    @ColorDialerButton
    private lateinit var mBtn8: DialerButton

    @InjectView(R.id.dialer_button_9)
    @Clickable
    @ColorDialerButton
    private lateinit var mBtn9: DialerButton

    /**
     * Long-clickable so that a long press inserts "+" (see onLongClick) in place of the 0 from a
     * short press.
     */
    @InjectView(R.id.dialer_button_0)
    @LongClickable
    @Clickable
    @ColorDialerButton
    private lateinit var mBtn0: DialerButton

    /**
     * Click dials the box contents; a long click opens account selection when there is text and
     * the presenter allows choosing the outgoing account.
     */
    @InjectView(R.id.dialer_button_dial)
    @LongClickable
    @Clickable
    private lateinit var mBtnDial: LinearLayout

    /**
     * Swapped between the call and the transfer drawable by updateDialButton.
     */
    @InjectView(R.id.dialer_button_dial_icon)
    private lateinit var mBtnDialIcon: ImageView

    /**
     * What this button does depends on presenter.getVMStatus(): grab call, voicemail, or the
     * quick-start screen.
     */
    @InjectView(R.id.dialer_button_vm)
    @Clickable
    @RippleOnTouchUnbounded(ESetting.ColorPhoneSelection)
    private lateinit var mBtnVoicemail: LinearLayout

    @InjectView(R.id.dialer_button_vm_icon)
    @ColorImageViewWithContrastTintWhenClicked(backgroundOnTouch = ESetting.ColorPhoneSelection, normalTint = ESetting.ColorPhoneText)
    private lateinit var mBtnVoicemailIcon: ImageView

    /**
     * Tagged KEYCODE_DEL, so a click deletes one character through the key-event path, while a
     * long click clears the whole box.
     */
    @InjectView(R.id.dialer_button_backspace)
    @LongClickable
    @Clickable
    @RippleOnTouchUnbounded(ESetting.ColorPhoneSelection)
    private lateinit var mBtnBackspace: LinearLayout

    @InjectView(R.id.phone_backspace_icon)
    @ColorImageViewWithContrastTintWhenClicked(backgroundOnTouch = ESetting.ColorPhoneSelection, normalTint = ESetting.ColorPhoneText)
    private lateinit var mBtnBackspaceIcon: ImageView

    @InjectView(R.id.dialer_button_asterisk)
    @Clickable
    @RippleOnTouchUnbounded(ESetting.ColorPhoneSelection)
    private lateinit var mBtnAsterisk: LinearLayout

    @InjectView(R.id.dialer_button_asterisk_icon)
    @ColorImageViewWithContrastTintWhenClicked(backgroundOnTouch = ESetting.ColorPhoneSelection, normalTint = ESetting.ColorPhoneText)
    private lateinit var mBtnAsteriskIcon: ImageView

    @InjectView(R.id.dialer_button_hash)
    @Clickable
    @RippleOnTouchUnbounded(ESetting.ColorPhoneSelection)
    private lateinit var mBtnHash: LinearLayout

    @InjectView(R.id.dialer_button_hash_icon)
    @ColorImageViewWithContrastTintWhenClicked(backgroundOnTouch = ESetting.ColorPhoneSelection, normalTint = ESetting.ColorPhoneText)
    private lateinit var mBtnHashIcon: ImageView

    /**
     * Click opens account selection with request code 8; updateAccountInfo hides it when the
     * presenter reports that selection is not possible.
     */
    @InjectView(R.id.dialer_account_icon_container)
    @Clickable
    @LongClickable
    @RippleOnTouchUnbounded(ESetting.ColorBrandDefault)
    private lateinit var mAccountIcon: FrameLayout

    @InjectView(R.id.dialer_account_main_icon)
    private lateinit var mAccountMainIcon: ImageView

    @InjectView(R.id.dialer_account_gcm_icon)
    private lateinit var mAccountGcmIcon: ImageView

    @InjectView(R.id.dialer_account_sync_icon)
    private lateinit var mAccountSyncIcon: ImageView

    /**
     * Shown only by the airtime-sharing balance logic in updateAccountBalancePoints and its
     * error/timer helpers.
     */
    @InjectView(R.id.dialer_account_balance)
    @ColorText(ESetting.ColorSegControl)
    private lateinit var mAccountBalance: TextView

    @InjectView(R.id.dialer_account_name)
    @ColorText(ESetting.ColorSegControl)
    private lateinit var mAccountName: TextView

    @InjectView(R.id.account_status_container)
    private lateinit var mAccountStatusContainer: LinearLayout

    /**
     * Protected so subclasses can write their own status text.
     */
    @InjectView(R.id.dialer_account_status)
    @ColorText(ESetting.ColorSegControl)
    protected lateinit var mAccountStatus: TextView

    /**
     * Hidden in DTMF mode and when shown in a popup; its height is subtracted in the layout size
     * calculations.
     */
    @InjectView(R.id.dialer_action_bar)
    @ColorBackgroundSolid(ESetting.ColorNavBar)
    private lateinit var mFakeToolbar: RelativeLayout

    /**
     * Clicking the FAB slides the keypad back into place after a list scroll has pushed it down
     * (wired in initializeRecycler).
     */
    @InjectView(R.id.dialer_fab)
    @ColorFloatingActionButton(ESetting.ColorBrandDefault)
    private lateinit var mFab: FloatingActionButton

    /**
     * Focus sink: clearEditBoxFocus moves focus here so the edit box loses it and the soft
     * keyboard has no target.
     */
    @InjectView(R.id.dialer_dummy_focus)
    private lateinit var mDummyFocus: View

    /**
     * Its height is switched between two dimensions by updateMultiWindowLayout.
     */
    @InjectView(R.id.dialer_grid_input_row)
    private lateinit var mDialerGridInputRow: FrameLayout

    /**
     * Visible only while the box has text and DTMF mode is off (set in mPhoneNumberTextWatcher).
     */
    @InjectView(R.id.dialer_clear)
    @Clickable
    @ColorImageViewWithContrastTintWhenClicked(backgroundOnTouch = ESetting.ColorBrandDefault, normalTint = ESetting.ColorPhoneNumberText)
    @RippleOnTouchUnbounded(ESetting.ColorBrandDefault)
    private lateinit var mEditClear: ImageView

    /**
     * Shown in place of the result list when there is nothing to list; see
     * updateSuggestionBackground.
     */
    @InjectView(R.id.dialer_suggestion_background)
    private lateinit var mSuggestionBackgroundImage: ImageView

    /**
     * Anchor view for the overflow PopupMenu.
     */
    @InjectView(R.id.dialer_overflow_anchor)
    private lateinit var mOverflowAnchor: View

    /**
     * Subscription to the debounced filter stream, created in onCreate and disposed in onDestroy.
     */
    private var mEditBoxObserver: Disposable? = null
    /**
     * Current balance request; disposed before each new request so only the latest result writes
     * to mAccountBalance.
     */
    private var mAccountBalanceDisposable: Disposable? = null
    /**
     * Timer that hides the balance error text; replaced each time a new error is shown.
     */
    private var mAccountBalanceTimerDisposable: Disposable? = null

    /**
     * Makes the body of initializeRecycler run at most once, after READ_CONTACTS is granted, even
     * though onCreate, onResume and the permission result all call it.
     */
    private var mRecyclerInitialized = false
    /**
     * Created by setAdapter during layoutQuickSearch in onCreate; its data provider is attached
     * only in initializeRecycler or refreshAdapter.
     */
    private lateinit var mAdapter: T9ContactAdapter
    /**
     * Built from the screen layout in layoutQuickSearch; it must exist before the filter observer
     * or refreshAdapter runs.
     */
    private lateinit var mMultiStateViewHelper: MultiStateViewHelper
    /**
     * Last configuration bundle from onCreate or onNewConfig; onStart reads KEY_TRANSFER_CALL from
     * it to choose between transfer and dial mode.
     */
    private var mConfig: Bundle? = null
    /**
     * The getter builds a new observer object on every access; onCreate reads it once and keeps
     * the resulting subscription in mEditBoxObserver.
     */
    private val editBoxObserver: DisposableObserver<TextViewTextChangeEvent>
        get() = object : DisposableObserver<TextViewTextChangeEvent>() {
            // Runs on the main thread after typing has paused for TYPING_DELAY. With contacts
            // permission it filters the presenter's quick-search provider by the trimmed text.
            // Without permission it only switches the list between the permission-error view and
            // content. Example: "  555 " filters on "555".
            override fun onNext(textViewTextChangeEvent: TextViewTextChangeEvent) {
                if (presenter!!.isDtmfMode) return
                val charSequence = textViewTextChangeEvent.text().toString()
                // trim with it <= ' ' strips leading and trailing spaces and control characters,
                // not just spaces.
                val string = charSequence.trim { it <= ' ' }
                if (checkPermission(Manifest.permission.READ_CONTACTS)) {
                    presenter!!.getQuickSearchDataProvider().filterData(string)
                } else {
                    // The error view is shown only for non-empty text when the user has not chosen
                    // "never ask again"; if FeatureShowPermissionCustomButton is off, the view
                    // state is left as it was.
                    if ((string.isNotEmpty() && !isPermissionNeverAskChecked(Manifest.permission.READ_CONTACTS))) {
                        if (Settings.get(activity).getBool(ESetting.FeatureShowPermissionCustomButton)) {
                            mMultiStateViewHelper.multiStateView.setViewState(MultiStateView.VIEW_STATE_ERROR)
                        }
                    } else {
                        mMultiStateViewHelper.multiStateView.setViewState(MultiStateView.VIEW_STATE_CONTENT)
                    }
                    // Called only in the no-permission branch; in the permitted branch
                    // onPresenterEvent calls it when DATA_CLEARED or DATA_LOADED arrives.
                    updateSuggestionBackground()
                }
            }

            // After onError the Rx subscription ends, so quick-search filtering stops for the rest
            // of this screen's life; the error is only reported.
            override fun onError(e: Throwable) {
                CrashInDebug.with(TAG, e)
            }

            override fun onComplete() {}
        }
    /**
     * Synchronous watcher that runs on every edit, before any debounce; only afterTextChanged does
     * work.
     */
    private val mPhoneNumberTextWatcher: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, before: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable) {
            val dtmfMode = presenter!!.isDtmfMode
            if (!dtmfMode) {
                // Immediate dial-plan pass (useTimer = false): only rules that don't need a timer
                // can dial here; timer rules wait for the 4-second stream set up in onStart.
                applyProvisioningDialPlan(s.toString(), false)
            }
            // A zero-length check, not a trimmed one, so a box holding only spaces still shows the
            // clear button.
            if (dtmfMode || s.toString().length == 0) mEditClear.visibility =
                View.GONE else mEditClear.visibility =
                View.VISIBLE

            // Length is measured after trimming, so surrounding spaces do not shrink the font.
            val length = s.toString().trim { it <= ' ' }.length
            val numbersTextSizeDecrement = resources.getInteger(R.integer.textSizePhoneBoxMultiWindowDecrement)
            var textSize = activity.resources.getInteger(R.integer.textSizePhoneBox)
            val smallerTextSize = activity.resources.getInteger(R.integer.textSizePhoneBoxSmaller)
            val smallestTextSize = activity.resources.getInteger(R.integer.textSizePhoneBoxSmallest)
            // Three size bands: fewer than 8 characters keeps textSizePhoneBox, 8 to 13 uses the
            // smaller size, and 14 or more uses the smallest. Example: "+1 555 0100" has 11
            // characters, so it gets the smaller size.
            textSize = if (8 <= length && length < 14) smallerTextSize else if (length >= 14) smallestTextSize else textSize
            // In multi-window mode every band is lowered by textSizePhoneBoxMultiWindowDecrement.
            if (AndroidUtils.isInMultiWindowMode(activity)) {
                textSize -= numbersTextSizeDecrement
            }
            // Changing the text size does not change the text, so this does not re-enter the
            // watcher.
            mEditBox!!.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize.toFloat())
            // When DevUtils.react accepts the current text outside DTMF mode, its last message (if
            // any) is toasted and the box is cleared.
            if (!dtmfMode && DevUtils.react(
                    mEditBox!!.text.toString(),
                    activity,
                    // A code's screen opens after the text watchers ran: leaving the dialer removes some of them.
                    JavaConsumer { screen -> mEditBox!!.post { coordinator.flow().goTo(screen) } }
                )
            ) {
                if (DevUtils.lastMessage.isNotEmpty()) {
                    toastShort(DevUtils.lastMessage)
                }
                // setText("") re-enters this watcher with empty text: the dial-plan pass returns
                // at once and the clear button is hidden.
                mEditBox!!.setText("")
            }
        }
    }

    /********************************************************************************
     * Lifecycle  methods
     */
    override fun onPresenterEvent(aEvent: PresenterEvent) {
        // The cast throws ClassCastException unless the presenter posts only
        // DialerPresenter.Events types.
        when (aEvent.type as Events) {
            Events.REFRESH_VOICE_MAIL_ICON -> updateVmIcon()
            Events.REFRESH_ACCOUNT_INFO -> updateAccountInfo()
            Events.REFRESH_DIAL_BUTTON -> updateDialButton()
            // setText fires all the watchers, so a number pushed by the presenter goes through
            // resizing, the immediate dial-plan pass and filtering like typed text.
            Events.REFRESH_NUMBER_TO_DIAL -> {
                mEditBox.setText(aEvent.data as String)
                // Move cursor to the end string
                mEditBox.setSelection(mEditBox.length())
            }
            Events.SHOW_MESSAGE -> {
                val toast = Toast.makeText(this.activity, aEvent.data as String, Toast.LENGTH_LONG)
                toast.setGravity(Gravity.CENTER, 0, 0)
                toast.show()
            }
            Events.SHOW_NOTIFICATION -> {
                // Unchecked cast; createDialog reads entries 0 and 1 as title and message, so the
                // array needs at least two entries.
                val dataToShow = aEvent.data as Array<String>
                val bundle = Bundle(1)
                // Stored under getDialogPersistenceKey(DIALOG_NOTIFICATION) because createDialog
                // looks the array up by that key.
                bundle.putStringArray(getDialogPersistenceKey(DIALOG_NOTIFICATION), dataToShow)
                showDialog(DIALOG_NOTIFICATION, bundle)
            }
            // Only meaningful when the dialer is shown inside a holder dialog: a finished dial
            // closes it.
            Events.DIAL_FINISHED -> if (isInsideDialog) {
                dismissScreenHolderDialog()
            }
            // Both data events redraw the adapter and re-decide between the list and the
            // suggestion background.
            Events.DATA_CLEARED, Events.DATA_LOADED -> {
                refreshAdapter()
                updateSuggestionBackground()
            }
            else -> {}
        }
    }

    /**
     * Order matters. Input types and the watcher are set before the intent handlers call setText;
     * handleIntentDtmfMode runs before layoutQuickSearch so the permission and suggestion layouts
     * see DTMF mode; layoutQuickSearch creates mAdapter and mMultiStateViewHelper before the Rx
     * observer, initializeRecycler and updateMultiWindowLayout use them.
     */
    override fun onCreate(aState: Bundle?) {
        super.onCreate(aState)
        // Chromebooks get a plain text raw input type, dialpads with the native keyboard disabled
        // also get selectable text, and every other device gets the email-address variation as its
        // input type.
        if (Utils.System.isChromebook(activity)) {
            mEditBox.setRawInputType(InputType.TYPE_CLASS_TEXT)
        } else if (presenter!!.disableNativeKeyboardOnDialpad()) {
            mEditBox.setRawInputType(InputType.TYPE_CLASS_TEXT)
            mEditBox.setTextIsSelectable(true)
        } else {
            mEditBox.inputType = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        }
        mEditBox.addTextChangedListener(mPhoneNumberTextWatcher)
        mEditBox.isFocusable = true
        mEditBox.isFocusableInTouchMode = true

        if (presenter!!.disableEditMenuOnDialpad()) {
            // Consume long clicks so the edit menu does not show
            mEditBox.setOnLongClickListener(View.OnLongClickListener { true })
        }
        // Applied after the branches above, so phone formatting overrides whatever input type they
        // set; the formatting watcher is registered after mPhoneNumberTextWatcher.
        if (presenter!!.phoneNumberFormatting()) {
            mEditBox.inputType = InputType.TYPE_CLASS_PHONE
            mEditBox.addTextChangedListener(PhoneNumberFormattingTextWatcher())
        }
        // Long-pressing 1 calls voicemail only when the presenter enables it; otherwise the key's
        // icon and secondary text are removed and no long-click listener is set.
        if (presenter!!.longPressOneForVoicemail()) {
            mBtn1.isLongClickable = true
            mBtn1.setOnLongClickListener(this)
        } else {
            mBtn1.setIcon(null)
            mBtn1.hideText = true
        }
        // Tags must be set before any keypad click, because onClick uses a view's Int tag to
        // decide whether it is a key.
        setupKeyEvents()

        // Handle initial configuration
        mConfig = aState
        handleIntentDial(aState)
        handleIntentAddCall(aState)
        handleIntentTransferCall(aState)
        handleIntentDtmfMode(aState)
        layoutQuickSearch()
        // Restores the list scroll position saved by onSaveState; with no saved state, null is
        // passed.
        val recyclerView: FastScrollerRecyclerView = mMultiStateViewHelper!!.fastScrollerRecyclerView
        val lm = recyclerView.layoutManager
        if (lm != null) {
            lm.onRestoreInstanceState(
                if (aState != null) aState.getParcelable<Parcelable>(SAVED_LAYOUT_STATE) else null
            )
        }
        // rxbinding's textChangeEvents also emits the current text on subscribe; events are
        // debounced TYPING_DELAY ms on the computation scheduler and handled on the main thread.
        mEditBoxObserver = RxTextView.textChangeEvents(mEditBox).debounce(
            TYPING_DELAY.toLong(),
            TimeUnit.MILLISECONDS,
            Schedulers.computation()
        ).observeOn(
            AndroidSchedulers.mainThread()
        ).subscribeWith(editBoxObserver)
        // Does nothing unless READ_CONTACTS is already granted.
        initializeRecycler()
        updateMultiWindowLayout()
        // The "shownInPopup" flag hides the fake toolbar and removes the list's margins.
        if (aState != null && aState.getBoolean("shownInPopup")) {
            mFakeToolbar.visibility = View.GONE
            (mMultiStateViewHelper!!.multiStateView.layoutParams as ViewGroup.MarginLayoutParams)
                .setMargins(0, 0, 0, 0)
        }
        // A restored state without a saved number clears the presenter's copy; with a null state
        // the presenter's value is kept. The non-empty number is then put back with the cursor at
        // the end.
        if (aState != null && !aState.containsKey(SAVED_TYPED_NUMBER)) {
            presenter!!.savedTypedNumber = ""
        }
        if (!TextUtils.isEmpty(presenter!!.savedTypedNumber)) {
            mEditBox.setText(presenter!!.savedTypedNumber)
            mEditBox.setSelection(mEditBox.text.length)
        }
    }

    /**
     * The mode is chosen before super.onStart: transfer only when the current config has
     * KEY_TRANSFER_CALL true, otherwise dial, also when there is no config at all.
     */
    override fun onStart(aArgs: Bundle?) {
        if (mConfig != null) {
            // Special handling for transfer mode
            if (mConfig!!.getBoolean(KEY_TRANSFER_CALL, false)) {
                presenter!!.setTransfer()
            } else {
                presenter!!.setDial() // On launch app always default Dial state non Transfer/AddCall
            }
        } else {
            presenter!!.setDial() // On launch app always default Dial state non Transfer/AddCall
        }
        super.onStart(aArgs)
        // Subscribing here and unsubscribing in onStop means presenter events are only delivered
        // while the screen is started.
        presenter!!.subscribe(this)
        updateCompanyLogo()
        updateAccountInfo()
        updateVmIcon()
        resizeRecyclerForDialogs()
        updateOverflowIcon()
        // Timer dial-plan pass: 4 seconds after the last edit, the text is checked against rules
        // that need a timer; the subscription is kept in the base class's mStartStopDisposables.
        val disposable = RxTextView.afterTextChangeEvents(mEditBox)
            .map { it.editable().toString() }
            .debounce(4, TimeUnit.SECONDS, Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { it: String ->
                if (!presenter!!.isDtmfMode) {
                    applyProvisioningDialPlan(it, true)
                }
            }, Consumer<Throwable> { CrashInDebug.with(TAG, it) })
        mStartStopDisposables.add(disposable)
    }

    /**
     * Logo shown only outside dialogs and outside DTMF mode; handleIntentDtmfMode calls this after
     * setting DTMF mode so the logo follows.
     */
    private fun updateCompanyLogo() {
        if (isInsideDialog || presenter!!.isDtmfMode) {
            mCompanyLogo.visibility = View.GONE
        } else {
            mCompanyLogo.visibility = View.VISIBLE
        }
    }

    /**
     * Checks each enabled SIP account's provisioning dial plan in the order the account store
     * returns them, and dials through the first account whose plan matches in the requested mode.
     * A timer match is used only when useTimer is true, a non-timer match only when it is false;
     * any other result moves on to the next account. Example: if only one account matches "0044…"
     * with a timer rule, the watcher pass skips it and the 4-second pass dials it.
     */
    private fun applyProvisioningDialPlan(s: String, useTimer: Boolean) {
        // Empty text never dials, so clearing the box cannot trigger an automatic call.
        if (s.length == 0) {
            return
        }
        val sipAccounts = BriaGraph.accounts.getAccounts(IAccountsFilter { account ->
            account.type == EAccountType.Sip && account.isEnabled
        })
        for (acc in sipAccounts) {
            // The plan is rebuilt from the account's ProvisioningDialPlan string on every call, so
            // setting changes take effect at the next keystroke.
            val dialPlan = ProvisioningDialPlan(acc.getStr(EAccountSetting.ProvisioningDialPlan))
            val result = dialPlan.apply(s)
            // No match for this account: try the next one.
            if (!result.hasValue) {
                continue
            }
            if (result.value!!.useTimer) {
                if (useTimer) {
                    presenter!!.dial(result.value!!.number, acc)
                    Log.d(
                        TAG,
                        "dialPlan: number to dial: " + result.value!!.number + " with sip acc " + acc.identifier + " auto calling use timer: " + result.value!!.useTimer
                    )
                    break
                }
                // Timer rule found during the immediate pass: leave it for the 4-second pass and
                // keep checking other accounts.
                continue
            }
            // Non-timer rule found during the timer pass: it was already handled by the watcher
            // pass, so skip it here.
            if (useTimer) continue
            Log.d(
                TAG,
                "dialPlan: number to dial: " + result.value!!.number + " with sip acc " + acc.identifier + " auto calling use timer: " + result.value!!.useTimer
            )
            presenter!!.dial(result.value!!.number, acc)
            break
        }
    }

    /**
     * Runs each time the screen returns. It refreshes the list state, retries recycler setup in
     * case contacts permission was granted while away, restores the cursor and focus rules, and
     * refreshes the dial button and the balance.
     */
    override fun onResume() {
        super.onResume()
        refreshAdapter()
        updateSuggestionBackground()
        initializeRecycler()

        // Hides the edit box cursor on launch until there is text to edit
        if (presenter!!.hideInitialCursorOnDialpad()) {
            mEditBox.isCursorVisible = false
            mEditBox.setOnClickListener {
                mEditBox.isCursorVisible = mEditBox.text.length > 0
            }
        }
        // Chromebooks keep focus in the box for hardware-keyboard typing; elsewhere focus moves to
        // the dummy view, and any exception is only reported.
        if (Utils.System.isChromebook(activity)) {
            mEditBox.requestFocus()
        } else try {
            clearEditBoxFocus()
        } catch (e: Exception) {
            CrashInDebug.with(TAG, e)
        }
        updateDialButton()
        updateAccountBalancePoints(presenter!!.getPrimaryAccount())
    }

    /**
     * Handles a new configuration for an existing screen by running the same intent handlers as
     * onCreate, without rebuilding views.
     */
    override fun onNewConfig(aConfig: Bundle?) {
        super.onNewConfig(aConfig)

        // Keep all config params in config bundle, update if new config
        mConfig = aConfig

        // Handle possible intent settings
        handleIntentDial(aConfig)
        handleIntentAddCall(aConfig)
        handleIntentTransferCall(aConfig)
        handleIntentDtmfMode(aConfig)
    }

    /**
     * Results from screens opened with showScreenForResult: an account choice finishes the
     * presenter's selection, and a failed quick start shows the notification dialog.
     */
    override fun onNewMessageObject(aMessage: Any?, aSender: IScreenEnum?) {
        when (aMessage) {
            is AccountSelectScreen.Result -> {
                presenter!!.finishAccountSelection(aMessage.account.id)
            }
            is QuickStartScreen.Result -> {
                val result = aMessage
                if (result.ok) {
                    Log.i(TAG, "Quick Start action successfully completed")
                } else {
                    Log.e(TAG, "Quick Start failed.")
                    val errorTitle = result.errorTitle
                    val errorMessage = result.errorMessage
                    // Two entries, as createDialog expects; empty title or message are later
                    // replaced by the app name and the generic error text.
                    val dataToShow = arrayOf(errorTitle, errorMessage)
                    val bundle = Bundle(1)
                    bundle.putStringArray(getDialogPersistenceKey(DIALOG_NOTIFICATION), dataToShow)
                    showDialog(DIALOG_NOTIFICATION, bundle)
                }
            }
            else -> {
                super.onNewMessageObject(aMessage, aSender)
            }
        }
    }

    /**
     * Pairs with presenter.subscribe in onStart.
     */
    override fun onStop(aFinishing: Boolean) {
        super.onStop(aFinishing)
        presenter!!.unsubscribe()
    }

    /**
     * Clears DTMF mode and calls presenter.cleanup before disposing the edit-box, balance and
     * balance-timer subscriptions; refreshAdapter uses presenter.isCleaned() to attach a new data
     * provider later.
     */
    override fun onDestroy(aFinishing: Boolean) {
        presenter!!.isDtmfMode = false
        presenter!!.cleanup()
        dispose(mEditBoxObserver)
        dispose(mAccountBalanceDisposable)
        dispose(mAccountBalanceTimerDisposable)
        super.onDestroy(aFinishing)
    }

    /**
     * The typed number is saved both on the presenter and in the bundle; onCreate uses the bundle
     * key's presence to decide which copy to trust. The list's layout state is saved too.
     */
    override fun onSaveState(aBundle: Bundle) {
        presenter!!.savedTypedNumber = mEditBox.text.toString()
        aBundle.putString(SAVED_TYPED_NUMBER, mEditBox.text.toString())
        val recyclerView: FastScrollerRecyclerView = mMultiStateViewHelper!!.fastScrollerRecyclerView
        val lm = recyclerView.layoutManager
        aBundle.putParcelable(SAVED_LAYOUT_STATE, lm?.onSaveInstanceState())
        super.onSaveState(aBundle)
    }

    /**
     * Only a change to ColorPhoneNumberBackground recolors the quick-search views.
     */
    override fun onColorsChanged(changedColors: Set<ESetting>) {
        super.onColorsChanged(changedColors)
        if (changedColors.contains(ESetting.ColorPhoneNumberBackground)) {
            recolorQuickSearch()
        }
    }

    /**
     * After a recolor, the dial button's outline and bottom margin are applied again.
     */
    override fun onRecolorComplete() {
        super.onRecolorComplete()
        setDialButtonOutline()
        setDialButtonBottomMargine()
    }

    /**
     * Sets only the bottom margin to spacing_small and zeroes the other three.
     */
    private fun setDialButtonBottomMargine() {
        val params = mBtnDial.layoutParams as ViewGroup.MarginLayoutParams
        params.setMargins(0, 0, 0, activity.resources.getDimensionPixelOffset(R.dimen.spacing_small))
        mBtnDial.layoutParams = params
    }

    /********************************************************************************
     * Dialogs
     */
    override fun createDialogForResult(whichScreen: IScreenEnum, data: Bundle): ScreenHolderDialog {
        return if (whichScreen === EScreenList.QUICK_START) {
            // Create screen holder dialog with requested screen for result and additional data
            ScreenHolderDialog.builder(activity)
                .screen(whichScreen)
                .style(ScreenHolderDialog.STYLE_FLOATING)
                .bundle(data)
                .build()
        } else {
            super.createDialogForResult(whichScreen, data)
        }
    }

    /**
     * DIALOG_NOTIFICATION builds an OK alert from the stored title/message array. DIALOG_GOOD_HELP
     * builds a browser-handler dialog for the stored URL, or a not-found dialog when no service
     * app exists. Any other id goes to the base class.
     */
    override fun createDialog(which: Int, aArgs: Bundle?): Dialog? {
        if (which == DIALOG_NOTIFICATION) {
            var dataToShow: Array<String?>? = null
            var title: String? = null
            var message: String? = null
            if (aArgs != null) {
                dataToShow = aArgs.getStringArray(getDialogPersistenceKey(which))
                // Reads index 1 without a length check, so the stored array must have two entries.
                dataToShow?.also {
                    title = it[0]
                    message = it[1]
                }
            }
            // TextUtils.isEmpty is true for both null and "", so a missing or empty title falls
            // back to the application name.
            if (TextUtils.isEmpty(title)) {
                title = Utils.Build.getApplicationName(activity)
            }
            if (TextUtils.isEmpty(message)) {
                message = getString(R.string.tUnknownError)
            }
            val dialog: AlertDialog.Builder = AlertDialog.Builder(activity)
            dialog.setTitle(title).setMessage(message)
                .setCancelable(true)
                .setPositiveButton(R.string.tOk, DialogInterface.OnClickListener { dialogInterface, _ ->
                    dialogInterface.dismiss()
                })
            return dialog.create()
        } else if (which == DIALOG_GOOD_HELP) {
            var url: String? = null
            if (aArgs != null) {
                url = aArgs.getString(getDialogPersistenceKey(which))
            }
            return try {
                AppKineticsHandler.createDialogForBrowserHandler(activity, url)
            } catch (e: NoGoodServiceAppFoundException) {
                AppKineticsHandler.createNotFoundErrorDialog(activity)
            }
        }
        return super.createDialog(which, aArgs)
    }

    /********************************************************************************
     * EVENTS
     */
    override fun onClick(aView: View) {
        super.onClick(aView)
        if (aView.tag is Int) {
            val keyCode = aView.tag as Int
            val length: Int = mEditBox.getText().length
            mEditBox.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
            if (presenter!!.isDtmfMode) {
                // DTMF mode
                presenter!!.sendDtmf(keyCode)
            } else if (length < EDIT_BOX_MAX_SIZE) {
                // Normal dialing
                presenter!!.playPressedButtonSound(keyCode)
            }
            // The soft keyboard is hidden after every keypad press.
            hideKeyboard()
        } else {
            when (aView.id) {
                // An empty box is counted as a redial and a non-empty one as a call attempt (the
                // BI report is sent only for the latter); either way the text, possibly empty,
                // goes to presenter.dial.
                R.id.dialer_button_dial -> {
                    val number = mEditBox.getText().toString()
                    Analytics.send(if (TextUtils.isEmpty(number)) ANALYTICS_REDIAL_CLICK else ANALYTICS_CALL_CLICK)
                    if (!TextUtils.isEmpty(number)) {
                        BIAnalytics.get().reportUIClick(ANALYTICS_CALL_CLICK)
                    }
                    presenter!!.dial(number)
                }
                // Acts on the current voicemail status; quick start receives the trimmed number
                // under "KEY_PHONE_NUMBER", and Hidden does nothing.
                R.id.dialer_button_vm -> when (presenter!!.getVMStatus()) {
                    EVMStatus.GrabCall -> presenter!!.grabCall()
                    EVMStatus.VoiceMail -> presenter!!.processVoiceMail()
                    EVMStatus.QuickStartMenu -> {
                        val data = Bundle()
                        data.putString(
                            "KEY_PHONE_NUMBER",
                            mEditBox.getText().toString().trim { it <= ' ' })
                        showScreenForResult(EScreenList.QUICK_START, data)
                    }
                    EVMStatus.Hidden -> {}
                }
                R.id.dialer_clear -> clearEditBox()
                // Inside a holder dialog the overflow icon acts as a close button.
                R.id.dialer_overflow -> if (isInsideDialog) {
                    dismissScreenHolderDialog()
                } else {
                    showOverflowMenu()
                }
                // A help URL is opened only when non-empty: builds flagged by isGoodDynamicsBuild
                // show DIALOG_GOOD_HELP with the URL in its bundle, others open the WEBVIEW screen
                // with SETTINGS set as its parent.
                R.id.dialer_company_logo -> if (isInsideDialog) {
                    dismissScreenHolderDialog()
                } else {
                    val url = Utils.getHelpUrl(activity, settings)
                    if (!TextUtils.isEmpty(url)) {
                        if (Utils.Build.isGoodDynamicsBuild(activity)) {
                            val data = Bundle(1)
                            data.putString(getDialogPersistenceKey(DIALOG_GOOD_HELP), url)
                            showDialog(DIALOG_GOOD_HELP, data)
                        } else {
                            val data = Bundle(1)
                            data.putString("webview_url", url)
                            data.putString(
                                "webview_title",
                                getString(R.string.tHelp)
                            )
                            EScreenList.WEBVIEW.setParent(EScreenList.SETTINGS)
                            coordinator.flow(data).goTo(EScreenList.WEBVIEW)
                        }
                    }
                }
                // Request code 8 is shared with the dial button's long press; both results arrive
                // as AccountSelectScreen.Result in onNewMessageObject.
                R.id.dialer_account_icon_container -> showScreenForResult(
                    EScreenList.ACCOUNT_SELECT,
                    8,
                    presenter!!.getAccountSelectData(false, "")
                )
            }
        }
    }

    /**
     * Returns true when the long press is consumed. The dial button returns false when the box is
     * empty or the account cannot be chosen, so default handling continues. The 0, backspace and 1
     * keys act directly; the logo, overflow and account icons show a tooltip; unknown ids go to
     * the base class.
     */
    override fun onLongClick(aView: View): Boolean {
        var text: String? = null
        val id = aView.id
        if (id == R.id.dialer_button_dial) {
            val length = mEditBox.getText().length
            if (length != 0 && presenter!!.canChooseDialOutAccount()) {
                // Show the account select screen to choose the dial out account
                val data = presenter!!.getAccountSelectData(true, mEditBox.getText().toString())
                showScreenForResult(EScreenList.ACCOUNT_SELECT, 8, data)
                return true
            }
            return false
        } else if (id == mBtn0.id) {
            val length = mEditBox.getText().length
            // Same limit as normal key presses: at 63 or more characters a long press on 0 adds
            // nothing.
            if (length < EDIT_BOX_MAX_SIZE) {
                mEditBox.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PLUS))
                presenter!!.playPressedButtonSound(KeyEvent.KEYCODE_PLUS)
            }
            return true
        } else if (id == mBtnBackspace.id) {
            clearEditBox()
            return true
        } else if (id == mBtn1.id) {
            presenter!!.callVoiceMail()
            return true
        } else if (id == mCompanyLogo.id) {
            Log.d(TAG, "Long clicked company logo!")
            text = getString(R.string.tHelp)
        } else if (id == mOverflowIcon.id) {
            text = if (isInsideDialog) getString(R.string.cancel) else getString(R.string.tMoreOptions)
        } else if (id == mAccountIcon.id) {
            text = getString(R.string.tAccChooserDialog)
        } else {
            Log.e(TAG, "Unexpected id: v.getId() = " + aView.id)
            return super.onLongClick(aView)
        }
        // Every branch that reaches this line has set text, so the non-null assertion holds.
        showToolTip(aView, text!!)
        return true
    }

    /********************************************************************************
     * Action handling
     */
    private fun handleIntentAddCall(aConfig: Bundle?) {
        if (aConfig != null && aConfig.getBoolean(KEY_ADD_CALL, false)) {
            debug("Add call requested")
            presenter!!.setDial()
            mEditBox.setText("")
        }
    }

    /**
     * Switches to transfer mode and empties the box; onStart also reads this flag from mConfig to
     * keep transfer mode.
     */
    private fun handleIntentTransferCall(aConfig: Bundle?) {
        if (aConfig != null && aConfig.getBoolean(KEY_TRANSFER_CALL, false)) {
            debug("Transfer call requested")
            presenter!!.setTransfer()
            mEditBox.setText("")
        }
    }

    /**
     * DTMF mode shows only the keypad: the box is emptied and made non-focusable, and the toolbar,
     * account views, overflow, voicemail, backspace and dial buttons are hidden. No code here
     * shows them again, and isDtmfMode is reset only in onDestroy.
     */
    private fun handleIntentDtmfMode(aConfig: Bundle?) {
        if (aConfig != null && aConfig.getBoolean(KEY_DTMF_MODE, false)) {
            debug("DTMF mode requested")
            presenter!!.isDtmfMode = true
            mEditBox.setText("")
            mEditBox.isFocusable = false
            // hide toolbar, logo, account views, overflow button, voicemail, backspace and call buttons
            mFakeToolbar.visibility = View.GONE
            mAccountStatusContainer.visibility = View.GONE
            // Must follow setting isDtmfMode, because updateCompanyLogo reads it.
            updateCompanyLogo()
            mAccountIcon.visibility = View.GONE
            mAccountName.visibility = View.GONE
            mOverflowIcon.visibility = View.GONE
            mBtnVoicemail.visibility = View.GONE
            mBtnBackspace.visibility = View.GONE
            mBtnDial.visibility = View.GONE
        }
    }

    /**
     * A non-null KEY_DIAL_NUMBER is put in the box, which runs the immediate dial-plan pass and
     * later the filter; the cursor goes to the end.
     */
    private fun handleIntentDial(aConfig: Bundle?) {
        if (aConfig != null) {
            val number = aConfig.getString(KEY_DIAL_NUMBER)
            if (number != null) {
                mEditBox.setText(number)
                // Move cursor to the end string
                mEditBox.setSelection(mEditBox.length())
            }
        }
    }

    /********************************************************************************
     * View Updaters
     */
    fun updateAccountInfo() {
        if (!presenter!!.isDtmfMode) {
            val info = presenter!!.getAccountInfo()
            Log.d(
                TAG,
                "updateAccountInfo(), name=" + info.accountName + ", status=" + info.accountStatus
            )
            mAccountStatus.text = info.accountStatus
            mAccountName.text = info.accountName
            mAccountMainIcon.setImageResource(info.accountStatusIconResId)
            mAccountGcmIcon.setImageResource(info.accountPushIconResId)
            mAccountSyncIcon.setImageResource(info.syncStatusIconResId)
            mAccountIcon.visibility =
                if (info.isAccountSelectionPossible) View.VISIBLE else View.GONE
            //update balance of points for the primary account if is enabled feature
            updateAccountBalancePoints(presenter!!.getPrimaryAccount())
        }
    }

    /**
     * The icon follows transfer mode; when presenter.canDial() is false, the button is disabled
     * and dimmed to ALPHA_DIMMED (0.5) instead of ALPHA_FULL (1.0).
     */
    private fun updateDialButton() {
        val transfer = presenter!!.isTransfer()
        mBtnDialIcon.setImageResource(if (transfer) R.drawable.btn_transfer_add_call else R.drawable.btn_dialpad_call_normal)
        val enabled = presenter!!.canDial()
        mBtnDial.isEnabled = enabled
        mBtnDial.alpha =
            if (enabled) ALPHA_FULL else ALPHA_DIMMED
    }

    /**
     * Visibility is reset first because Hidden sets INVISIBLE, which keeps the button's layout
     * space. Only a visible icon is recolored, by wrapping its current drawable in a state-list
     * drawable with the ColorPhoneText and ColorPhoneSelection tints.
     */
    private fun updateVmIcon() {
        mBtnVoicemailIcon.visibility = View.VISIBLE
        when (presenter!!.getVMStatus()) {
            EVMStatus.GrabCall, EVMStatus.QuickStartMenu -> mBtnVoicemailIcon.setImageResource(R.drawable.btn_dialer_quick_menu)
            EVMStatus.VoiceMail -> mBtnVoicemailIcon.setImageResource(R.drawable.ic_baseline_voicemail_24px)
            EVMStatus.Hidden -> mBtnVoicemailIcon.visibility = View.INVISIBLE
        }
        if (mBtnVoicemailIcon!!.visibility == View.VISIBLE) {
            val drawable = mBtnVoicemailIcon!!.drawable
            val colorIdle = Coloring.decodeColor(settings.getStr(ESetting.ColorPhoneText))
            val colorPressed =
                Coloring.decodeColor(settings.getStr(ESetting.ColorPhoneSelection))
            mBtnVoicemailIcon!!.setImageDrawable(
                coloring
                    .createStateListDrawableWithContrastTintWhenClicked(
                        colorIdle,
                        colorPressed,
                        drawable
                    )
            )
        }
    }

    /**
     * Only hides; in debug builds outside dialogs the icon keeps its layout visibility.
     */
    private fun updateOverflowIcon() {
        if (isInsideDialog || !Utils.Build.isDebug(activity)) {
            mOverflowIcon.visibility = View.GONE
        }
    }

    /**
     * Empties the box and hides the keyboard. If the background is a RippleDrawable, the hotspot
     * is put at the clear button's centre x and the box's bottom; pressing and releasing the box
     * then plays the ripple from there before focus moves away. Example: box width 600, clear icon
     * 96 gives x = 552.
     */
    private fun clearEditBox() {
        mEditBox.setText("")
        hideKeyboard()
        val background = mEditBox!!.background
        if (background is RippleDrawable) {
            // Start the edit box ripple from the clear button
            val clearX = (mEditBox.getWidth() - mEditClear.getWidth() / 2).toFloat()
            val clearY = mEditBox.getHeight().toFloat()
            background.setHotspot(clearX, clearY)
        }
        mEditBox.isPressed = true
        mEditBox.isPressed = false
        clearEditBoxFocus()
    }

    /**
     * Clearing focus alone would let Android give focus back to the first focusable view, possibly
     * the box; requesting focus on the dummy view keeps it off the box.
     */
    private fun clearEditBoxFocus() {
        mEditBox.clearFocus()
        mDummyFocus.requestFocus()
    }

    /**
     * In multi-window mode focus stays in the box when the keyboard closes.
     */
    override fun onSoftKeyboardClosed() {
        super.onSoftKeyboardClosed()
        if (!AndroidUtils.isInMultiWindowMode(activity)) {
            clearEditBoxFocus()
        }
    }

    /**
     * Only the first grant result is checked. For the contacts request the recycler is set up, and
     * the same text is set again so the debounced observer emits and filters with the current
     * input.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            when (requestCode) {
                REQUEST_PERMISSION_CODE_CONTACTS -> {
                    initializeRecycler()
                    val txt = mEditBox!!.getText()
                    mEditBox.setText(txt)
                }
            }
        }
    }

    /**
     * Available height = screen height − status bar − navigation bar − toolbar, minus one list
     * item in portrait; the leftover after the keypad panel is "small" when under half a list
     * item. Example: 1920 − 72 − 144 − 168 − 216 = 1320; with a 1250 panel the leftover 70 is
     * below 108, so it is small. View heights read 0 before the first layout pass.
     */
    private fun updateMultiWindowLayout() {
        val landScape = AndroidUtils.isLandscape(activity)
        val inMultiWindowMode = AndroidUtils.isInMultiWindowMode(activity)
        val height = AndroidUtils.Screen.getScreenSize(activity).y -
                AndroidUtils.getStatusBarHeight(activity) -
                AndroidUtils.getNavigationBarHeight(activity) -
                mFakeToolbar.height -
                if (landScape) {
                    0
                } else {
                    resources.getDimensionPixelSize(R.dimen.list_item_size)
                }
        val rv = height - resources.getDimensionPixelSize(R.dimen.dialer_grid_panel_height)
        val isSmallSize = rv < Math.round(resources.getDimensionPixelSize(R.dimen.list_item_size) / 2f)
        var requestLayout = false
        // Both branches zero the vertical padding and copy paddingEnd to the start side; only the
        // roomy branch also centres the text, and the adapter's multi-window flag follows the
        // branch.
        if (inMultiWindowMode || isSmallSize) {
            mEditBox.setPadding(
                mEditBox.paddingEnd,
                0,
                mEditBox.paddingEnd,
                0
            )
            mAdapter.setMultiWindowMode(true)
        } else {
            mEditBox.setPadding(
                mEditBox.paddingEnd,
                0,
                mEditBox.paddingEnd,
                0
            )
            mEditBox.gravity = Gravity.CENTER
            mAdapter.setMultiWindowMode(false)
        }
        val portrait =
            activity.applicationContext.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        // The compact input-row height is used only when AndroidUtils reports landscape, the
        // window is in multi-window mode, and the application context's configuration reports
        // portrait.
        if (landScape && inMultiWindowMode && portrait) {
            mDialerGridInputRow.getLayoutParams().height =
                getResources().getDimensionPixelOffset(R.dimen.actionBarHeight)
        } else {
            mDialerGridInputRow.getLayoutParams().height =
                getResources().getDimensionPixelOffset(R.dimen.dialer_grid_panel_input_height)
        }
        // On a small portrait screen the list is hidden and the keypad panel gets the whole
        // available height; the relayout is posted so it runs after the current pass.
        if (!landScape && isSmallSize) {
            mMultiStateViewHelper.multiStateView.visibility = View.GONE
            mGridPanel.getLayoutParams().height = height
            requestLayout = true
        }
        if (requestLayout) {
            post(Runnable { layout.requestLayout() })
        }
    }

    /**
     * Skipped inside dialogs and in DTMF mode. Because && binds tighter than ||, the background
     * shows when the box is empty, or when the list has no items while in CONTENT state; the list
     * view is shown whenever the background is not. A configured custom URL is reloaded through
     * Glide on every call, falling back to the built-in drawable.
     */
    private fun updateSuggestionBackground() {
        if (!isInsideDialog && !presenter!!.isDtmfMode) {
            val isSuggestionVisible =
                mEditBox.getText().length == 0 || mMultiStateViewHelper.fastScrollerRecyclerView.adapter!!.itemCount <= 0 && mMultiStateViewHelper.multiStateView
                    .viewState == MultiStateView.VIEW_STATE_CONTENT
            mSuggestionBackgroundImage.setVisibility(if (isSuggestionVisible) View.VISIBLE else View.GONE)
            mMultiStateViewHelper.multiStateView.setVisibility(if (isSuggestionVisible) View.GONE else View.VISIBLE)
            if (presenter!!.isFeatureSuggestionBgReplace() && !TextUtils.isEmpty(
                    presenter!!.getSuggestionBgUrl()
                )
            ) {
                Glide.with(activity)
                    .load(presenter!!.getSuggestionBgUrl())
                    .placeholder(R.drawable.dialer_suggestion_background)
                    .error(R.drawable.dialer_suggestion_background)
                    .into(mSuggestionBackgroundImage)
            }
        }
    }

    /**
     * Builds the quick-search area: helper, adapter and no-data view first, then indexer,
     * background and animation settings, the permission error view and the suggestion background
     * size.
     */
    private fun layoutQuickSearch() {
        mMultiStateViewHelper = MultiStateViewHelper(layout)
        val backgroundColor = presenter!!.getBackgroundColor()
        setAdapter(backgroundColor)
        layoutNoDataView(backgroundColor)
        mMultiStateViewHelper.fastScrollerRecyclerView.setAlphabetIndexerVisibility(false)
        mMultiStateViewHelper.multiStateView.setBackgroundColor(backgroundColor)
        mMultiStateViewHelper.multiStateView.setAnimateLayoutChanges(true)
        layoutPermissionErrorView(mMultiStateViewHelper.multiStateView, backgroundColor)
        layoutSuggestionBackground()
    }

    /**
     * Same height formula as updateMultiWindowLayout's portrait case, minus the keypad panel, so
     * the image fills the space above the keypad; skipped in dialogs, DTMF mode and landscape.
     */
    private fun layoutSuggestionBackground() {
        if (!isInsideDialog && !presenter!!.isDtmfMode && !AndroidUtils.isLandscape(activity)) {
            val params = mSuggestionBackgroundImage.layoutParams
            val height = AndroidUtils.Screen.getScreenSize(activity).y -
                    AndroidUtils.getStatusBarHeight(activity) -
                    AndroidUtils.getNavigationBarHeight(activity) -
                    mFakeToolbar.height -
                    resources.getDimensionPixelSize(R.dimen.list_item_size) -
                    resources.getDimensionPixelSize(R.dimen.dialer_grid_panel_height)
            params.height = height
        }
    }

    /**
     * The adapter starts without a data provider; initializeRecycler or refreshAdapter attaches
     * one.
     */
    private fun setAdapter(backgroundColor: Int) {
        val context = activity
        val recyclerView: FastScrollerRecyclerView = mMultiStateViewHelper.fastScrollerRecyclerView
        val layoutManager: RecyclerView.LayoutManager = LinearLayoutManager(context)
        mAdapter = T9ContactAdapter(recyclerView)
        mAdapter.setViewHolderBackgroundColor(backgroundColor)
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = mAdapter
    }

    /**
     * The "no matches" text sits top-centred with a large top margin, in a colour that contrasts
     * with the list background.
     */
    private fun layoutNoDataView(backgroundColor: Int) {
        val textView = mMultiStateViewHelper.noDataView
        val layoutParams = textView.layoutParams as FrameLayout.LayoutParams
        layoutParams.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
        layoutParams.topMargin = resources.getDimensionPixelSize(R.dimen.spacing_large)
        textView.layoutParams = layoutParams
        textView.setText(R.string.tNoMatchesFound)
        textView.setTextColor(Coloring.getContrastColor(backgroundColor))
    }

    /**
     * In DTMF mode no error view is registered, so recolorQuickSearch and refreshAdapter must
     * handle a missing error view. The state starts at CONTENT. The request button is wired only
     * when FeatureShowPermissionCustomButton is on, and its result comes back to
     * onRequestPermissionsResult as REQUEST_PERMISSION_CODE_CONTACTS.
     */
    private fun layoutPermissionErrorView(multiStateView: MultiStateView, backgroundColor: Int) {
        if (presenter!!.isDtmfMode) {
            return
        }
        multiStateView.setViewForState(
            R.layout.missing_permission_error_state,
            MultiStateView.VIEW_STATE_ERROR
        )
        multiStateView.setViewState(MultiStateView.VIEW_STATE_CONTENT)
        val errorView = multiStateView.getView(MultiStateView.VIEW_STATE_ERROR)
        if (errorView != null && Settings.get(activity).getBool(ESetting.FeatureShowPermissionCustomButton)) {
            val errorTextView: TextView =
                errorView.findViewById(R.id.missing_permission_error_state_text_view)
            errorTextView.setTextColor(Coloring.getContrastColor(backgroundColor))
            val errorButton: Button =
                errorView.findViewById(R.id.missing_permission_error_state_request_button)
            errorButton.setOnClickListener {
                requestPermission(
                    Manifest.permission.READ_CONTACTS,
                    REQUEST_PERMISSION_CODE_CONTACTS,
                    getString(R.string.tQuickSearchPermissionRequestExplanation)
                )
            }
        }
    }

    /**
     * Repeats the layout-time colouring for a new background: container, rows, the error text
     * (only if the error view exists) and the no-data text.
     */
    private fun recolorQuickSearch() {
        val backgroundColor = presenter!!.getBackgroundColor()
        mMultiStateViewHelper.multiStateView.setBackgroundColor(backgroundColor)
        mAdapter.setViewHolderBackgroundColor(backgroundColor)
        val errorView = mMultiStateViewHelper.multiStateView.getView(MultiStateView.VIEW_STATE_ERROR)
        if (errorView != null) {
            val errorTextView: TextView =
                errorView.findViewById(R.id.missing_permission_error_state_text_view)
            errorTextView.setTextColor(Coloring.getContrastColor(backgroundColor))
        }
        val textView = mMultiStateViewHelper.noDataView
        textView.setTextColor(Coloring.getContrastColor(backgroundColor))
    }

    /********************************************************************************
     * Support
     */
    override fun getPresenterClass(): Class<Presenter> {
        return DialerPresenter::class.java as Class<Presenter>
    }

    /**
     * Runs only once contacts permission is granted, and only once per screen thanks to
     * mRecyclerInitialized. It attaches the data provider, adds scroll, FAB and item-click
     * handling, and wires them all to the keypad's translation.
     */
    protected open fun initializeRecycler() {
        if (checkPermission(Manifest.permission.READ_CONTACTS)) {
            if (!mRecyclerInitialized) {
                mRecyclerInitialized = true
            } else {
                return
            }
        } else {
            return
        }
        mAdapter.setDataProvider(presenter!!.getQuickSearchDataProvider())

        // Config recycler view logic
        if (isInTabletMode || AndroidUtils.isPortrait(activity)) {   // tablet  or phone portrait
            // slide the keypad away while the list is being scrolled
            mMultiStateViewHelper.fastScrollerRecyclerView.addOnScrollListener(object :
                RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    // An empty list never pushes the keypad away.
                    if (recyclerView.adapter!!.itemCount == 0) {
                        return
                    }
                    if (newState == RecyclerView.SCROLL_STATE_SETTLING || newState == RecyclerView.SCROLL_STATE_DRAGGING
                    ) {
                        // Moving down by its own height moves the panel fully off its area over
                        // KEYPAD_ANIMATION_DURATION ms; the FAB or an item click brings it back.
                        val animationDistance = mGridPanel.height.toFloat()
                        mGridPanel.animate().translationY(animationDistance)
                            .setDuration(KEYPAD_ANIMATION_DURATION.toLong())
                        hideKeyboard()
                    }
                }
            })
        }
        mFab.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                mGridPanel.animate().translationY(0f).setDuration(KEYPAD_ANIMATION_DURATION.toLong())
            }
        })

        //Handle list item click
        mAdapter.setOnItemClickListener(object : OnRecyclerItemClickListener {
            override fun onItemClick(v: View, position: Int) {
                // Ignores taps while the provider is null or destroyed, e.g. after presenter
                // cleanup.
                if (!isDataProviderValid(mAdapter.advancedDataProvider)) {
                    return
                }
                Analytics.send(ANALYTICS_MATCH_CLICK_RQ)
                BIAnalytics.get().reportUIClick(ANALYTICS_MATCH_CLICK_RQ)
                // The provider's items must be T9ListItem; the chosen contact's number is dialed
                // directly.
                val item = mAdapter!!.dataProvider!!.getItemAt(position) as T9ListItem
                presenter!!.dial(item.number)
                // make grid panel visible
                if (mGridPanel!!.translationY > 0) {
                    mGridPanel.translationY = 0f
                }
            }
        })
    }

    /**
     * Nothing happens for a null account, a missing balance module, accounts without airtime
     * sharing, or inside dialogs. A registered account gets a fresh balance request (the previous
     * one is disposed), and an unregistered one has its balance hidden. Success shows and stores
     * the formatted points; failure shows the error text with its hide timer.
     */
    private fun updateAccountBalancePoints(account: Account?) {
        if (account != null) {
            if (BriaGraph.accountBalanceModule != null && BriaGraph.accountBalanceModule!!
                    .isFullEnabledAirtimesharing(account) && !isInsideDialog
            ) {
                if (account.state == ERegistrationState.Registered) {
                    hideAccountBalanceStatus()
                    dispose(mAccountBalanceDisposable)
                    mAccountBalanceDisposable = BriaGraph.accountBalanceModule!!
                        .getAirTimeSharingObservable(account)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ airTimeSharingData ->
                            android.util.Log.i(TAG, "Successfully loading account balance: ")
                            val amount = airTimeSharingData!!.amount
                            val currency = airTimeSharingData!!.currency
                            mAccountBalance!!.visibility = View.VISIBLE
                            mAccountBalance!!.text =
                                BriaGraph.accountBalanceModule!!.getFormattedPoints(amount, currency)
                            BriaGraph.accountBalanceModule!!.storeAccountPoints(account, amount, currency)
                        }, { error -> android.util.Log.i(TAG, "failed to load account balance: $error"); setupAccountBalanceStatusError() })
                } else {
                    android.util.Log.i(TAG, "failed to loading account balance, account is't not in state registered ")
                    hideAccountBalanceStatus()
                }
            }
        }
    }

    /**
     * Hides the balance text and clears it.
     */
    private fun hideAccountBalanceStatus() {
        mAccountBalance!!.visibility = View.GONE
        mAccountBalance!!.text = ""
    }

    /**
     * Shows "unable to retrieve" and hides it after getAccountBalanceTimeInterval seconds;
     * example: interval 30 keeps the message for 30 s. The previous timer is disposed so only the
     * latest error controls hiding.
     */
    private fun setupAccountBalanceStatusError() {
        dispose(mAccountBalanceTimerDisposable)

        val accountBalanceTimeInterval = presenter!!.getAccountBalanceTimeInterval()
        mAccountBalance!!.visibility = View.VISIBLE
        mAccountBalance!!.text = getString(R.string.tUnableRetrieveBalance)
        mAccountBalanceTimerDisposable = Single.timer(
            accountBalanceTimeInterval.toLong(),
            TimeUnit.SECONDS
        )
            .observeOn(AndroidSchedulers.mainThread()).subscribe { aLong, throwable -> hideAccountBalanceStatus() }
    }

    /**
     * Without contacts permission and with text typed, only the view state changes: CONTENT if the
     * user chose "never ask again", ERROR if the custom button feature is on. Otherwise a cleaned
     * presenter's provider is re-attached, the adapter refreshed, and the state set to CONTENT or
     * EMPTY by isQuickSearchDataPresent.
     */
    private fun refreshAdapter() {
        if (!checkPermission(Manifest.permission.READ_CONTACTS) && "" != mEditBox!!.getText().toString()) {
            if (isPermissionNeverAskChecked(Manifest.permission.READ_CONTACTS)) {
                mMultiStateViewHelper.multiStateView.setViewState(MultiStateView.VIEW_STATE_CONTENT)
            } else if (Settings.get(activity).getBool(ESetting.FeatureShowPermissionCustomButton)) {
                mMultiStateViewHelper.multiStateView.setViewState(MultiStateView.VIEW_STATE_ERROR)
            }
        } else {
            if (presenter!!.isCleaned()) {
                mAdapter.setDataProvider(presenter!!.getQuickSearchDataProvider())
            }
            mAdapter!!.notifyDataChanged()
            if (presenter!!.isQuickSearchDataPresent()) {
                mMultiStateViewHelper.multiStateView.setViewState(MultiStateView.VIEW_STATE_CONTENT)
            } else {
                mMultiStateViewHelper.multiStateView.setViewState(MultiStateView.VIEW_STATE_EMPTY)
            }
        }
    }

    private fun isDataProviderValid(dataProvider: IFilterableDataProvider<*>?): Boolean {
        return dataProvider != null && !dataProvider.isDestroyed
    }

    /**
     * Shows a short toast as a tooltip next to the view. If the view's top is closer to the screen
     * top than the estimated toast height, the toast goes below the view, else above it. Example:
     * density 3 gives 144 px; a view at x 980, width 100, on a 1080 px screen gets x offset 1030 −
     * 540 = 490 from centre.
     */
    private fun showToolTip(view: View, text: CharSequence) {
        if (TextUtils.isEmpty(text)) {
            return
        }

        // Return location of anchor view (the view on which we long clicked) on the screen
        val location = IntArray(2)
        view.getLocationOnScreen(location)

        // Display the Rectangle area in which this anchor view is displayed on the screen
        val rectangle = Rect()
        view.getWindowVisibleDisplayFrame(rectangle)
        val context = view.context
        val viewWidth = view.width
        val viewHeight = view.height
        val viewCenterX = location[0] + viewWidth / 2
        val screenWidth = context.resources.displayMetrics.widthPixels
        val estimatedToastHeight = (ESTIMATED_TOAST_HEIGHT_DIPS * context.resources.displayMetrics.density).toInt()
        val cheatSheet = Toast.makeText(context, text, Toast.LENGTH_SHORT)
        if (location[1] < estimatedToastHeight) {
            // Show below the anchor view
            cheatSheet.setGravity(Gravity.CENTER_HORIZONTAL or Gravity.TOP, viewCenterX - screenWidth / 2, location[1] - rectangle.top + viewHeight)
        } else {
            // Show above the anchor view
            cheatSheet.setGravity(Gravity.CENTER_HORIZONTAL or Gravity.TOP, viewCenterX - screenWidth / 2, location[1] - rectangle.top - estimatedToastHeight)
        }
        cheatSheet.show()
    }

    override fun getTitle(): String {
        return "NO TITLE HERE - REPORT THIS BUG"
    }

    /**
     * Outline shape comes from DialerButtonCustomizer with spacing_nano, applied after each
     * recolor.
     */
    private fun setDialButtonOutline() {
        mBtnDial!!.outlineProvider = DialerButtonCustomizer.createOutlineProvider(activity, R.dimen.spacing_nano)
    }

    /**
     * In a portrait holder dialog outside DTMF mode, the list height is the keypad panel height
     * plus 1.5 list items. Example: item 216 and panel 1200 give 1200 + 324 = 1524.
     */
    private fun resizeRecyclerForDialogs() {
        if (isInsideDialog && !presenter!!.isDtmfMode) {
            if (AndroidUtils.isPortrait(activity)) {
                val lp = mMultiStateViewHelper.multiStateView.layoutParams
                lp.height = resources.getDimensionPixelSize(R.dimen.dialer_grid_panel_height) + Math.round(
                    LIST_MULTI_WINDOW_SIZE_RATIO * resources.getDimensionPixelSize(R.dimen.list_item_size)
                )
            }
        }
    }

    /**
     * Backspace is tagged KEYCODE_DEL so a click goes through the key-event path and deletes at
     * the cursor; the dial and voicemail buttons have no Int tag and fall to the id switch in
     * onClick.
     */
    private fun setupKeyEvents() {
        mBtn0.setTag(KeyEvent.KEYCODE_0)
        mBtn1.tag = KeyEvent.KEYCODE_1
        mBtn2.setTag(KeyEvent.KEYCODE_2)
        mBtn3.setTag(KeyEvent.KEYCODE_3)
        mBtn4.setTag(KeyEvent.KEYCODE_4)
        mBtn5.setTag(KeyEvent.KEYCODE_5)
        mBtn6.setTag(KeyEvent.KEYCODE_6)
        mBtn7.setTag(KeyEvent.KEYCODE_7)
        mBtn8.setTag(KeyEvent.KEYCODE_8)
        mBtn9.setTag(KeyEvent.KEYCODE_9)
        mBtnAsterisk.setTag(KeyEvent.KEYCODE_STAR)
        mBtnHash.setTag(KeyEvent.KEYCODE_POUND)
        mBtnBackspace.tag = KeyEvent.KEYCODE_DEL
    }

    /**
     * Does nothing when the screen manager has no default menu provider; item clicks go through
     * onMenuItemClickWithCatch to the provider.
     */
    private fun showOverflowMenu() {
        val provider = screenManager.defaultMenuProvider
        if (provider != null) {
            val popupMenu = PopupMenu(activity, mOverflowAnchor, Gravity.TOP)
            popupMenu.inflate(provider.menuId)
            val menu = popupMenu.menu
            provider.updateMenuItems(menu, "")
            popupMenu.onMenuItemClickWithCatch(provider::onMenuItemClick)
            showPopupMenu(popupMenu)
        }
    }

    /**
     * The dial button is recolored after the base class recolors the annotated views.
     */
    override fun recolorAll() {
        super.recolorAll()
        recolorDialButton()
    }

    /**
     * The background goes from the ColorPhoneCall setting to a lightened pressed colour, keeping
     * the old background's bounds, and the icon gets the contrasting tint. The dial button's first
     * child must be the ImageView, because it is cast here.
     */
    private fun recolorDialButton() {
        val colorIdle = Coloring.decodeColor(settings.getStr(ESetting.ColorPhoneCall))
        val colorPressed = Coloring.lightenColor(colorIdle)
        val tintColor = Coloring.getContrastColor(colorIdle)
        val bounds = if (mBtnDial!!.background != null) mBtnDial!!.background.bounds else null
        val newDrawable = Coloring.createBackgroundDrawable(colorIdle, colorPressed, bounds)
        mBtnDial!!.setBackgroundDrawable(newDrawable)
        val mBtnDialIcon = mBtnDial!!.getChildAt(0) as ImageView
        val icon = mBtnDialIcon.drawable
        val stateListDrawableWithContrastTintWhenClicked =
            coloring.createStateListDrawableWithContrastTintWhenClicked(
                tintColor,
                colorPressed,
                icon
            )
        mBtnDialIcon.setImageDrawable(stateListDrawableWithContrastTintWhenClicked)
    }

    companion object {
        private const val TAG = "DialerScreen"
        /**
         * Keys read from configuration bundles by the intent handlers and onStart.
         */
        val KEY_DIAL_NUMBER = "KEY_DIAL_NUMBER"
        val KEY_ADD_CALL = "KEY_ADD_CALL"
        val KEY_TRANSFER_CALL = "KEY_TRANSFER_CALL"
        val KEY_DTMF_MODE = "KEY_DTMF_MODE"
        /**
         * Dialog ids passed to showDialog and recognised in createDialog.
         */
        private const val DIALOG_NOTIFICATION = 0xD00001
        private const val DIALOG_GOOD_HELP = 0xD00002
        /**
         * The box length at which key press sounds and long-press "+" stop.
         */
        private const val EDIT_BOX_MAX_SIZE = 63
        private const val KEYPAD_ANIMATION_DURATION = 300
        const val SAVED_LAYOUT_STATE = "SAVED_LAYOUT_STATE"
        const val SAVED_TYPED_NUMBER = "SAVED_TYPED_NUMBER"
        private const val ALPHA_DIMMED = 0.5f
        private const val ALPHA_FULL = 1.0f
        /**
         * Debounce in milliseconds before typed text filters the quick-search list.
         */
        private const val TYPING_DELAY = 500
        /**
         * Request code for READ_CONTACTS, checked in onRequestPermissionsResult.
         */
        private const val REQUEST_PERMISSION_CODE_CONTACTS = 103
        private const val ANALYTICS_CALL_CLICK = "dialer_call_attempt"
        private const val ANALYTICS_REDIAL_CLICK = "dialer_redial"
        private const val ANALYTICS_MATCH_CLICK_RQ = "smart_dial_match_clicked"
        /**
         * Assumed toast height in dp used by showToolTip to choose above or below.
         */
        private const val ESTIMATED_TOAST_HEIGHT_DIPS = 48
        /**
         * Number of list items shown above the keypad when the dialer is in a portrait dialog.
         */
        private const val LIST_MULTI_WINDOW_SIZE_RATIO = 1.5f
    }
}
