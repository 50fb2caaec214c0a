/*
 * Builds the dialer's quick-start action list and runs whichever action the user picks. The list
 * comes from a QuickStartDataProvider that is given app-wide services from BriaGraph, and each
 * action is run against the phone or collaboration controller. Results reach the view only as
 * presenter events: ITEM_LIST_CHANGED after a refresh, EXECUTION_FINISHED with a Result,
 * NOTIFICATION with a title and message, and asynchronous events for conference invite links.
 * setPhoneNumber must be called before the PrefixCall or CallBack items run, because both read the
 * stored number.
 */
package com.lanvino.voip.ui.main.dialer.quickstart

import com.lanvino.common.controller.ClientConfig
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.collaboration.CollaborationController
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.controller.settings.branding.CustomQuickStartMenuItem
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.network.NetworkModule
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.lanvino.common.util.Utils
import com.lanvino.common.util.Validator
import com.lanvino.common.util.phone.PhoneNumberUtils
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.dialer.quickstart.QuickStartDataProvider.EQuickStartItem
import com.lanvino.voip.ui.main.dialer.quickstart.QuickStartScreen.Result
import io.reactivex.disposables.Disposable

class QuickStartPresenter : AbstractPresenter() {

    /**
     * Stays null until setPhoneNumber is called; callBack passes it on unchanged, while
     * processDial normalizes it first.
     */
    private var mPhoneNumber: String? = null
    /**
     * Holds only the latest invite-URL subscription, so starting a new request disposes the
     * pending one and its event can no longer fire.
     */
    private var mInviteDisposable: Disposable? = null

    private val settings: ISettingsReader<ESetting>
        get() {
            // The getter reads BriaGraph on every access; the suppression covers narrowing the
            // graph's settings to the ESetting-typed reader.
            @Suppress("UNCHECKED_CAST")
            return BriaGraph.settings
        }

    private val accounts: IAccounts
        get() = BriaGraph.accounts

    private val networkModule: NetworkModule
        get() = BriaGraph.networkModule

    private val collaborationController: CollaborationController
        get() = BriaGraph.collaborationController

    private val phoneCtrl: PhoneController
        get() = BriaGraph.phoneCtrl

    /**
     * The getters run once here, so the provider keeps the service instances present at
     * construction, while the presenter itself re-reads BriaGraph on each use; string lookups are
     * deferred to the presenter's getString.
     */
    private val quickStartDataProvider = QuickStartDataProvider(
        { resId -> getString(resId) },
        networkModule,
        collaborationController,
        settings,
        accounts,
        phoneCtrl,
    )

    /**
     * Sets the dialed phone number used by the call back and prefix call items
     */
    fun setPhoneNumber(phoneNumber: String) {
        mPhoneNumber = phoneNumber
    }

    /**
     * Refreshing on every subscribe keeps the list in step with current account and network state
     * each time the view attaches.
     */
    override fun onSubscribe() {
        super.onSubscribe()

        refreshItemList()
    }

    private fun refreshItemList() {
        // The provider must be refreshed before the event fires, so a view that reads items in
        // response sees the new list.
        quickStartDataProvider.refresh()
        firePresenterEvent(
            Events.ITEM_LIST_CHANGED,
        )
    }

    val items: List<QuickStartDataProvider.Item> get() = quickStartDataProvider.items

    private fun processDial(): Boolean {
        // Both settings shape how the stored number is normalized before it is validated and
        // dialed.
        val stripDash = settings.getBool(ESetting.StripDash)
        val formatting = settings.getBool(ESetting.FeaturePhoneNumberFormatting)
        val phoneNumber = PhoneNumberUtils.getCompletelyGoodPhoneNumber(mPhoneNumber, formatting, stripDash)
        // Input that is neither a valid user name nor a phone number returns false without any
        // notification; the caller then logs and stops.
        if (!Validator.isValidUserName(phoneNumber) && !Validator.isValidPhoneNumber(phoneNumber)) {
            return false
        }

        // The second and third arguments are passed as an empty string and null.
        val res = phoneCtrl.prefixCall(
            phoneNumber,
            "",
            null,
        )

        if (!res) {
            // The notification uses the controller's last error description, or a generic
            // unknown-error text when no error was recorded.
            val error = phoneCtrl.getLastError()
            firePresenterEvent(
                Events.NOTIFICATION,
                arrayOf(
                    Utils.Build.getApplicationName(context),
                    if (error != null) error.description else getString(R.string.tUnknownError),
                ),
            )
        } else {
            // Even on success, a Genband call in SSD or CTC mode gets an extra notification
            // telling the user to wait.
            if (settings.getBool(ESetting.FeatureGenband)) {
                val genbandSpecificCallCode = phoneCtrl.getGenbandSpecificCallCode()
                if (genbandSpecificCallCode == PhoneController.CALL_MODE_SSD ||
                    genbandSpecificCallCode == PhoneController.CALL_MODE_CTC
                ) {
                    firePresenterEvent(
                        Events.NOTIFICATION,
                        arrayOf(
                            Utils.Build.getApplicationName(context),
                            getString(R.string.tCallInProgressWait),
                        ),
                    )
                }
            }
        }

        return res
    }

    fun callBack(): Boolean {
        phoneCtrl.callBack(mPhoneNumber)
        // Always returns true, so the CallBack item never takes the early-exit path in
        // executeQuickStartItem.
        return true
    }

    fun prefixCall(): Boolean {
        return processDial()
    }

    fun executeCustomQuickStartItem(item: CustomQuickStartMenuItem) {
        var errMsg: String? = null

        // With no primary account nothing is dialed and errMsg stays null; a failed call with no
        // recorded last error also leaves it null.
        val primaryAccount = accounts.getPrimaryAccount()
        if (primaryAccount != null) {
            if (!phoneCtrl.call(item.code, primaryAccount, item.displayText)) {
                if (phoneCtrl.getLastError() != null) {
                    errMsg = phoneCtrl.getLastError().description
                }
            }
        }

        val result: Result
        if (errMsg != null) {
            Log.e(TAG, "Quick Start failed for item $item")
            result = Result(
                false,
                Utils.Build.getApplicationName(context),
                errMsg,
            )
        } else {
            result = Result(
                true,
                "",
                "",
            )
        }
        firePresenterEvent(
            Events.EXECUTION_FINISHED,
            result,
        )
    }

    fun executeQuickStartItem(item: EQuickStartItem) {
        // First phase: only PrefixCall and CallBack are run here, and the when yields true exactly
        // when one of them fails. In that case the method logs and returns without firing
        // EXECUTION_FINISHED; every other item yields false and continues.
        if (when (item) {
                EQuickStartItem.PrefixCall -> {
                    !prefixCall()
                }
                EQuickStartItem.CallBack -> {
                    !callBack()
                }
                else -> {
                    false // handled elsewhere in this method
                }
            }
        ) {
            Log.e(TAG, "QuickStartItem $item not handled")
            return
        }

        var errMsg: String? = null
        // Default error title; only PullCall replaces it with its own title.
        var title = getString(R.string.tErrorTitle)

        var isGrabberEnabled = false
        var isMeetMeEnabled = false
        val primaryAccount = accounts.getPrimaryAccount()
        // The two Genband flags are read only from a registered primary account. If the account is
        // missing or unregistered, both stay false, and CallGrabber or MeetMe then end in a
        // success Result without placing a call.
        if (primaryAccount != null &&
            primaryAccount.getState() == ERegistrationState.Registered
        ) {
            isGrabberEnabled =
                primaryAccount.getBool(EAccountSetting.GenbandAccEnableCallGrabber)
            isMeetMeEnabled = primaryAccount.getBool(EAccountSetting.GenbandAccEnableMeetMeConference)
        }
        // Evaluated for every item, although only CallGrabber uses it.
        val outgoingVoIpCallAvailable = phoneCtrl.isVoIPOutgoingCallAvailable()

        when (item) {
            EQuickStartItem.VoiceMail -> {
                if (primaryAccount != null) {
                    // callVoiceMail returns an error message, or null on success; with no primary
                    // account errMsg stays null.
                    errMsg = phoneCtrl.callVoiceMail(primaryAccount)
                }
            }

            EQuickStartItem.PullCall -> {
                if (primaryAccount == null ||
                    !phoneCtrl.pullCall(primaryAccount.getNickname())
                ) {
                    errMsg = getString(R.string.tPullCallFailed)
                    title = getString(R.string.tPullCall)
                }
            }

            EQuickStartItem.CallGrabber -> {
                if (isGrabberEnabled) {
                    errMsg = phoneCtrl.callGrabber(primaryAccount, outgoingVoIpCallAvailable)
                }
            }

            EQuickStartItem.PushToCell -> {
                // Here and for PushToVoip, primaryAccount is passed even when it is null.
                if (!phoneCtrl.pushToCell(primaryAccount)) {
                    errMsg = "Failed to place Cell Call!"
                }
            }

            EQuickStartItem.PushToVoip -> {
                errMsg = phoneCtrl.pushToVoIP(primaryAccount)
            }

            EQuickStartItem.MeetMe -> {
                if (isMeetMeEnabled) {
                    errMsg = phoneCtrl.meetMeConference(primaryAccount)
                }
            }

            // These already ran in the first phase; reaching here means they succeeded, so they
            // fall through to a success Result.
            EQuickStartItem.PrefixCall, EQuickStartItem.CallBack -> {
            }

            else -> {
                val msg = "Unknown QuickStart item: $item"
                // In debug builds an unexpected item throws; otherwise it is logged and still ends
                // in a success Result.
                if (ClientConfig.get().isDebugMode) {
                    throw RuntimeException(msg)
                } else {
                    Log.w(TAG, msg)
                }
            }
        }

        val result: Result
        // Any non-null errMsg, even an empty one, produces a failed Result with the chosen title.
        if (errMsg != null) {
            Log.e(TAG, "Quick Start failed for item $item")

            result = Result(
                false,
                title,
                errMsg,
            )
        } else {
            result = Result(
                true,
                "",
                "",
            )
        }
        firePresenterEvent(
            Events.EXECUTION_FINISHED,
            result,
        )
    }

    fun executeStartCollabConference() {
        collaborationController.tryToJoinCollabConference(null)
    }

    fun executeScheduleCollabConference() {
        mInviteDisposable?.dispose()
        // The subscription emits a pair; only its second component, the URL, is sent in
        // CALENDAR_INFO_READY. An error fires no event, so the view receives nothing.
        mInviteDisposable = collaborationController.rx().getInviteUrl()
            .subscribe(
                { (_, vccsUrl) ->
                    firePresenterEvent(
                        Events.CALENDAR_INFO_READY,
                        vccsUrl,
                    )
                },
                { error ->
                    CrashInDebug.with(TAG, "ScheduleCollabConference: ", error)
                },
            )
    }

    fun executeCopyConferenceLinkToClipboard() {
        mInviteDisposable?.dispose()
        // This request sends the pair's first component instead; on error it only logs and fires
        // no event.
        mInviteDisposable = collaborationController.rx().getInviteUrl()
            .subscribe(
                { (subject, _) ->
                    firePresenterEvent(
                        Events.COPY_VCCS_URL_READY,
                        subject,
                    )
                },
                { error ->
                    android.util.Log.e(TAG, "CopyConferenceLinkToClipboard: ", error)
                },
            )
    }

    fun hasConference(): Boolean = collaborationController.hasConferenceCall()

    fun startCollabAsHost() {
        collaborationController.startCollaboration(null)
    }

    fun callStarCode(number: String?, isDtmf: Boolean) {
        // In DTMF mode the digits go to the active call. With no active call nothing is sent, and
        // the actions dialog is not dismissed.
        if (isDtmf) {
            val activeCall = phoneCtrl.getActiveCall()
            if (activeCall != null) {
                phoneCtrl.sendDtmf(activeCall.getCallId(), number)
                firePresenterEvent(Events.DISMISS_ACTIONS_DIALOG)
            }
        } else {
            // A limit check comes before dialing. For example, with MaxCallsAllowed set to 2 and
            // two calls up, the max-calls dialog is shown and no call is placed.
            if (phoneCtrl.getCallCount() >= settings.getInt(ESetting.MaxCallsAllowed)) {
                firePresenterEvent(Events.SHOW_MAX_CALLS_REACHED_DIALOG)
            } else {
                // The call's return value is ignored, so the dialog is dismissed whether or not
                // dialing succeeded.
                phoneCtrl.call(
                    number,
                    null,
                    "",
                )
                firePresenterEvent(Events.DISMISS_ACTIONS_DIALOG)
            }
        }
    }

    /**
     * Only NOTIFICATION (a title and message array), EXECUTION_FINISHED (a Result) and the two
     * invite-link events carry a payload here.
     */
    enum class Events : IPresenterEventTypeEnum {
        ITEM_LIST_CHANGED,
        NOTIFICATION,
        EXECUTION_FINISHED,
        CALENDAR_INFO_READY,
        COPY_VCCS_URL_READY,
        SHOW_MAX_CALLS_REACHED_DIALOG,
        DISMISS_ACTIONS_DIALOG,
    }

    companion object {
        private const val TAG = "QuickStartPresenter"
    }
}
