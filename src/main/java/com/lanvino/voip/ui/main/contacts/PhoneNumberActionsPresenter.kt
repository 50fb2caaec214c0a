/*
 * Builds the list of actions offered for one contact phone number and runs the one the user picks.
 * setConfiguration stores the number, display name and contact type and resolves an account, then
 * refreshPhoneActionList formats a display number, keeps the actions allowed by license, settings,
 * account and call state, stores them in items and fires REFRESH_SCREEN. onActionSelected sends
 * each Item to the call, transfer, callback or SMS handler by its CallType, and results reach the
 * view through presenter events. mActionSuccess is set only by call(), so the next onSubscribe
 * dismisses the dialog instead of rebuilding the list, and onUnsubscribe clears it.
 */
package com.lanvino.voip.ui.main.contacts

import android.os.Bundle
import android.text.TextUtils

import com.lanvino.common.controller.ClientConfig
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.filters.IAccountsFilter
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.helpers.DialPlanHelper
import com.lanvino.common.controller.accounts.helpers.ProvisioningDialPlan
import com.lanvino.common.controller.contacts.local.Contact
import com.lanvino.common.controller.contacts.local.data.PhoneNumber
import com.lanvino.common.controller.contacts.local.data.PhoneNumber.MainType
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.license.LicenseController
import com.lanvino.common.controller.license.features.EFeature
import com.lanvino.common.controller.phone.IPhoneCtrlEvents
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.branding.EGuiVisibility
import com.lanvino.common.controller.settings.gui.EGuiElement
import com.lanvino.common.controller.video.VideoController
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.network.INetworkObserver
import com.lanvino.common.network.NetworkModule
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.util.Log
import com.lanvino.common.util.Validator
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.dialer.DialerScreen

import java.util.ArrayList

class PhoneNumberActionsPresenter : AbstractPresenter() {

    /**
     * These getters read BriaGraph on every access rather than holding a reference, so each use
     * sees whatever the graph currently provides.
     */
    private val settings: ISettingsReader<ESetting>
        get() = BriaGraph.settings
    private val accounts: IAccounts
        get() = BriaGraph.accounts
    private val videoController: VideoController
        get() = BriaGraph.videoController
    private val licenseController: LicenseController
        get() = BriaGraph.licenseController
    private val phoneCtrl: PhoneController
        get() = BriaGraph.phoneCtrl
    private val networkModule: NetworkModule
        get() = BriaGraph.networkModule

    /**
     * Null until setConfiguration runs, and refreshPhoneActionList and the action handlers return
     * early while it is null.
     */
    private var mPhoneNumber: PhoneNumber? = null
    private var mContactDisplayName: String? = null
    private var mContactType: Contact.Type? = null
    /**
     * Can stay null if the id is unknown and there is no primary account, and sendSMS may later
     * replace it with an SMS API account.
     */
    private var mSelectedAccount: Account? = null

    /**
     * Written only by call(), and read by onSubscribe to decide between dismissing and refreshing.
     */
    private var mActionSuccess: Boolean = false

    /**
     * Replaced as a whole on each refresh, and the view should read it after REFRESH_SCREEN.
     */
    var items: List<Item> = listOf()

    enum class Events : IPresenterEventTypeEnum {
        REFRESH_SCREEN,
        SHOW_INFO,
        SHOW_DIALER,
        DISMISS_DIALOG,
        GO_TO_CHAT
    }

    enum class CallType {
        TYPE_CALL,
        TYPE_PREFIX,
        TYPE_VIDEO,
        TYPE_TRANSFER,
        TYPE_SEND_SMS,
        TYPE_CALLBACK
    }

    data class Item(val callType: CallType, val icon: Int, val text: String, val number: String)

    /**
     * Before setConfiguration the refresh does nothing because mPhoneNumber is still null.
     */
    override fun onSubscribe() {
        super.onSubscribe()

        if (mActionSuccess) {
            firePresenterEvent(Events.DISMISS_DIALOG)
        } else {
            refreshPhoneActionList()
        }
    }

    fun setConfiguration(selectedAccountId: Int, contactPhoneNumber: PhoneNumber?, contactDisplayName: String?, contactType: Contact.Type?) {
        mPhoneNumber = contactPhoneNumber
        mContactDisplayName = contactDisplayName
        mContactType = contactType
        // An unknown id makes getAccount return null, which falls back to the primary account.
        mSelectedAccount = accounts.getAccount(selectedAccountId) ?: accounts.getPrimaryAccount()
        refreshPhoneActionList()
    }

    fun getActiveAccountName(): String {
        // Gives an empty string when no account is resolved, so the view can show nothing.
        return if (mSelectedAccount != null) getString(R.string.tActiveAccount, mSelectedAccount!!.getStr(EAccountSetting.AccountName)) else ""
    }

    fun isAccountPickerVisible(): Boolean {
        // The picker only makes sense when more than one active SIP account exists.
        return accounts.getAccounts(AccountsFilter.ACTIVE_SIP).size > 1
    }

    fun onActionSelected(item: Item) {
        val number: String = item.number
        when (item.callType) {
            // All three call kinds go through call(), which branches on the type, and the number
            // is the display number built during refresh.
            CallType.TYPE_CALL, CallType.TYPE_PREFIX, CallType.TYPE_VIDEO -> call(item.callType, number)
            CallType.TYPE_TRANSFER -> transferCall(number)
            CallType.TYPE_SEND_SMS -> sendSMS()
            CallType.TYPE_CALLBACK -> callBack(number)
        }
    }

    /**
     * The display number is built two ways depending on ShowUriDomain, then the actions are
     * filtered in a fixed order that becomes the on-screen order.
     */
    private fun refreshPhoneActionList() {
        if (mPhoneNumber == null) return
        val displayNumber = if (settings.getBool(ESetting.ShowUriDomain)) {

            var phoneNumberForEstablishingCallTmp = mPhoneNumber!!.number
            var suffixAfterAt = ""

            // Sanitizing is skipped for softphone, SIP address and IM entries, whose text is not a
            // plain phone number.
            if (mPhoneNumber!!.subType != PhoneNumber.SOFTPHONE_CODE && mPhoneNumber!!.mainType != MainType.SIP_ADDRESS && mPhoneNumber!!.mainType != MainType.IM_CUSTOM) { //not header
                phoneNumberForEstablishingCallTmp = Validator.getSanitizedPhoneNumber(phoneNumberForEstablishingCallTmp)
            }

            Log.d(TAG, "refreshPhoneActionList: number = ${mPhoneNumber!!.number}")

            // Only the part before '@' goes through the dial plan, and the domain is added back
            // afterwards. For "5551234@host;user=phone" with no matching plan, the prefix is
            // "5551234", the suffix "@host;user=phone", and cutting at ';' leaves "5551234@host".
            val indexOfAt = mPhoneNumber!!.number.indexOf("@")
            // A leading '@' (index 0) is not treated as a separator.
            if (indexOfAt > 0) {
                phoneNumberForEstablishingCallTmp = mPhoneNumber!!.number.substring(0, indexOfAt)
                suffixAfterAt = mPhoneNumber!!.number.substring(indexOfAt, mPhoneNumber!!.number.length)
            }
            phoneNumberForEstablishingCallTmp = getNumberTransformByProvisioningDialPlan(phoneNumberForEstablishingCallTmp)
            phoneNumberForEstablishingCallTmp += suffixAfterAt
            // remove everything after ';' including it
            val indexOfSemicolon = phoneNumberForEstablishingCallTmp.indexOf(";")
            if (indexOfSemicolon > 0) phoneNumberForEstablishingCallTmp = phoneNumberForEstablishingCallTmp.substring(0, indexOfSemicolon)

            phoneNumberForEstablishingCallTmp
        } else {

            // Without ShowUriDomain no domain handling or ';' cut is done, only sanitizing and the
            // dial plan.
            var phoneNumberForEstablishingCallTmp = mPhoneNumber!!.getNumber(false)

            if (mPhoneNumber!!.subType != PhoneNumber.SOFTPHONE_CODE && mPhoneNumber!!.mainType != MainType.SIP_ADDRESS && mPhoneNumber!!.mainType != MainType.IM_CUSTOM) { //not header
                phoneNumberForEstablishingCallTmp = Validator.getSanitizedPhoneNumber(phoneNumberForEstablishingCallTmp)
            }

            getNumberTransformByProvisioningDialPlan(phoneNumberForEstablishingCallTmp)
        }
        Log.d(TAG, "refreshPhoneActionList: display number  = $displayNumber")

        val mutableList = mutableListOf<Item>()

        // A custom phone number labelled with the localized SMS string gets only the send-SMS
        // action, and the method returns before any call actions are added.
        if (mPhoneNumber!!.mainType == MainType.PHONE_NUMBER && mPhoneNumber!!.isCustom) {
            if (!TextUtils.isEmpty(mPhoneNumber!!.subtypeLabel)) { //This is a SMS number
                if (mPhoneNumber!!.subtypeLabel.equals(getString(R.string.tSMS), ignoreCase = true)) {
                    mutableList.add(Item(CallType.TYPE_SEND_SMS, R.drawable.ic_dialog_sms, getString(R.string.tSendSms), displayNumber)) //send SMS (msg API)
                    items = mutableList
                    firePresenterEvent(Events.REFRESH_SCREEN)
                    return
                }
            }
        }

        if (isAudioCallAvailable()) mutableList.add(Item(CallType.TYPE_CALL, R.drawable.ic_dialog_calls, getString(R.string.tCallNumber) + " " + displayNumber, displayNumber))
        if (isPrefixCallEnabled()) mutableList.add(Item(CallType.TYPE_PREFIX, R.drawable.ic_dialog_calls, getString(R.string.tPrefixCall) + " " + displayNumber, displayNumber))
        if (isVideoCallEnabled()) mutableList.add(Item(CallType.TYPE_VIDEO, R.drawable.ic_dialog_video, getString(R.string.tVideoNumber) + " " + displayNumber, displayNumber))
        // SMS is offered if the selected account can send it or an enabled SMS API account exists.
        if (isSendSMSEnabled() || isSmsApiAccountPresent()) mutableList.add(Item(CallType.TYPE_SEND_SMS, R.drawable.ic_dialog_sms, getString(R.string.tSendSms), displayNumber)) //send SMS (msg API)
        if (isTransferCallEnabled()) mutableList.add(Item(CallType.TYPE_TRANSFER, R.drawable.btn_transfer__comm_log_details, getString(R.string.callTransferLog) + " " + displayNumber, displayNumber))
        if (isCallBackEnabled()) mutableList.add(Item(CallType.TYPE_CALLBACK, R.drawable.ic_dialog_calls, getString(R.string.tCallBack) + " " + displayNumber, displayNumber))

        items = mutableList

        firePresenterEvent(Events.REFRESH_SCREEN)
    }

    /**
     * Every enabled SIP account with a non-empty plan is tried in turn, and each match works on
     * the result of the previous one, so plans chain. If account A turns X into Y, account B's
     * plan then gets Y, and the last match decides the result.
     */
    private fun getNumberTransformByProvisioningDialPlan(numberToTransform: String): String {
        Log.d(TAG, "Number before prov dial plan transform : $numberToTransform")
        var transformedNumber = numberToTransform

        for (account in accounts.getAccounts(AccountsFilter.ENABLED_SIP)) {
            if (account.getStr(EAccountSetting.ProvisioningDialPlan).isNotEmpty()) {
                val dialPlanStr = account.getStr(EAccountSetting.ProvisioningDialPlan)
                val dialPlan = ProvisioningDialPlan(dialPlanStr)
                val appliedPlanOpt = dialPlan.apply(transformedNumber)
                if (appliedPlanOpt.hasValue) {
                    transformedNumber = appliedPlanOpt.value.number
                    val dialInKey = appliedPlanOpt.value.number
                    Log.d(TAG, "dialPlan: number to dial: $dialInKey with dial pattern from sip acc ${account.identifier}")
                }
            }
        }
        Log.d(TAG, "Number after prov dial plan transform : $transformedNumber")
        return transformedNumber
    }

    /**
     * Audio calling is hidden only when video is licensed and enabled globally and the account
     * offers video always. With video licensed and enabled but no account, the expression is
     * false, so no plain call item appears.
     */
    private fun isAudioCallAvailable(): Boolean {
        val videoLicensed = licenseController.checkFeature(EFeature.Video)
        val videoEnabled = settings.getBool(ESetting.VideoEnabled)
        val account = mSelectedAccount
        return !videoLicensed || !videoEnabled || account != null && (!account.getBool(EAccountSetting.VideoEnabled) || !account.getBool(EAccountSetting.AlwaysOfferVideo))
    }

    private fun isPrefixCallEnabled(): Boolean {
        // Needs both the feature flag and the user setting, plus an account to call from.
        return mSelectedAccount != null && settings.getBool(ESetting.FeatureCustomPrefixCalling) && settings.getBool(ESetting.CustomPrefixCallingEnabled)
    }

    private fun isVideoCallEnabled(): Boolean {
        return mSelectedAccount != null && videoController.isVideoEnabled(mSelectedAccount)
    }

    private fun isSendSMSEnabled(): Boolean {
        return mSelectedAccount != null && mSelectedAccount!!.getBool(EAccountSetting.IsSMS) && settings.getBool(ESetting.Sms)
    }

    private fun isSmsApiAccountPresent(): Boolean {
        val smsApiAccounts = accounts.getAccounts(IAccountsFilter { account -> account.type == EAccountType.SmsApi && account.isEnabled })
        // Only the first enabled SMS API account found is checked for IsSMS.
        return (smsApiAccounts.isNotEmpty()) && smsApiAccounts[0].getBool(EAccountSetting.IsSMS) && settings.getBool(ESetting.Sms)
    }

    /**
     * Transfer is offered only when the transfer control is not hidden and not disabled, and
     * exactly one call is in eInCall on the selected account's nickname.
     */
    private fun isTransferCallEnabled(): Boolean {
        if (ClientConfig.get().getGuiVisibility(EGuiElement.CallControlTransfer) != EGuiVisibility.Hidden && !settings.getBool(ESetting.DisableCallTransfer)) {
            if (phoneCtrl.callCount == 1 && phoneCtrl.phoneState === IPhoneCtrlEvents.EPhoneState.eInCall) {
                val callData = phoneCtrl.callListCopy[0]
                if (mSelectedAccount != null && callData.accountNickname == mSelectedAccount!!.getNickname()) {
                    return true
                }
            }
        }
        return false
    }

    private fun isCallBackEnabled(): Boolean {
        return phoneCtrl.isCallbackEnabled
    }

    /**
     * Without a selected account nothing happens and no event is fired.
     */
    private fun call(callType: CallType, number: String) {
        if (mPhoneNumber == null) return
        if (mSelectedAccount != null) {
            when (callType) {
                CallType.TYPE_PREFIX -> mActionSuccess = phoneCtrl.prefixCall(number, mSelectedAccount, mContactDisplayName)
                // With confirm-dialing on, the dialer opens pre-filled instead of calling, and
                // this counts as success so the dialog is dismissed.
                CallType.TYPE_CALL -> if (settings.getBool(ESetting.FeatureConfirmDialing)) {
                    val bundle = Bundle(1).apply {
                        putString(DialerScreen.KEY_DIAL_NUMBER, number)
                    }
                    firePresenterEvent(Events.SHOW_DIALER, bundle)
                    mActionSuccess = true
                } else {
                    mActionSuccess = phoneCtrl.call(number, mSelectedAccount, mContactDisplayName)
                }
                CallType.TYPE_VIDEO -> mActionSuccess = phoneCtrl.callVideo(number, mSelectedAccount, mContactDisplayName)
                else -> {
                }
            }
            // Failure shows the controller's last error only if one exists, otherwise the dialog
            // stays open silently.
            if (!mActionSuccess) {
                val error = phoneCtrl.getLastError()
                if (error != null) firePresenterEvent(Events.SHOW_INFO, error.description)
            } else {
                firePresenterEvent(Events.DISMISS_DIALOG)
            }
        }
    }

    /**
     * Fires no event, so the dialog is not dismissed here.
     */
    protected fun callBack(number: String) {
        if (mPhoneNumber == null) return

        phoneCtrl.callBack(number)
    }

    protected fun transferCall(number: String) {
        if (mPhoneNumber == null) return

        // The dialog is dismissed before the transfer is tried, so a "not possible" message shows
        // after it closes.
        firePresenterEvent(Events.DISMISS_DIALOG)
        // An empty nickname is passed when no account is selected.
        val accountNickname = if (mSelectedAccount != null) mSelectedAccount!!.getNickname() else ""
        // With any call count other than one, nothing more is done.
        if (phoneCtrl.callCount == 1) {
            val callData = phoneCtrl.callListCopy[0]
            if (callData.isTransferPossible) {
                phoneCtrl.transfer(callData.callId, number, accountNickname, false)
            } else {
                val message = R.string.tPhoneTabTransferNotPossible
                firePresenterEvent(Events.SHOW_INFO, message)
            }
        }
    }

    protected fun sendSMS() {
        // With the SMS API feature on, the first enabled SMS API account with IsSMS replaces
        // mSelectedAccount, and that choice stays for later actions and getActiveAccountName.
        if (settings.getBool(ESetting.FeatureSMSApi)) {
            val smsApiAccounts = accounts.getAccounts(IAccountsFilter { account -> account.type == EAccountType.SmsApi && account.getBool(EAccountSetting.IsSMS) && account.isEnabled })
            if (smsApiAccounts.isNotEmpty()) {
                mSelectedAccount = smsApiAccounts[0]
            }
        }
        // A chat opens only for a registered account, and otherwise an explanatory message is
        // shown.
        if (mSelectedAccount != null && mPhoneNumber != null && mSelectedAccount!!.getState() === ERegistrationState.Registered) {
            val nickname = mSelectedAccount!!.getNickname()
            val bundle = Bundle().apply {
                putString("KEY_ACCOUNT", nickname)
            }
            val numbers = ArrayList<String>()

            if (mSelectedAccount!!.getType() == EAccountType.SmsApi) {
                bundle.putInt("CONVERSATION_TYPE", ChatType.SMS_API.typeId)
                val numberFromAccount = mPhoneNumber!!.number
                val numberWithDialPlan = DialPlanHelper.applyDialPlan(numberFromAccount, mSelectedAccount!!)
                // The dial-plan result is written back into the shared PhoneNumber, so a later
                // refresh or send starts from the transformed number.
                mPhoneNumber!!.number = numberWithDialPlan
                numbers.add(ImpsUtils.getSanitizedSMSNumber(mPhoneNumber, mSelectedAccount!!))
            } else {
                bundle.putInt("CONVERSATION_TYPE", ChatType.SMS.typeId)
                numbers.add(ImpsUtils.getSanitizedSMSNumber(mPhoneNumber, mSelectedAccount!!))
            }

            bundle.putStringArrayList("SMS_NUMBERS", numbers)
            firePresenterEvent(Events.GO_TO_CHAT, bundle)
        } else {
            // With no context the message is empty. The Wi-Fi hint is used only when Wi-Fi-only
            // registration is on and the connection is not Wi-Fi.
            val context = context
            val message: CharSequence = context?.run {
                if (settings.getBool(ESetting.FeatureWifiOnlyRegistration) && networkModule.connectionType !== INetworkObserver.ENetworkType.WIFI) {
                    getString(R.string.tNotConnectedToWiFi)
                } else {
                    getString(R.string.tNoBuddiesToastAccountsSMS)
                }
            }.orEmpty()
            firePresenterEvent(Events.SHOW_INFO, message)
        }
    }

    override fun onUnsubscribe() {
        // Cleared so a later subscription rebuilds the list instead of dismissing again.
        mActionSuccess = false
        super.onUnsubscribe()
    }

    companion object {
        const val TAG = "PhoneNumberActionsPresenter"
    }
}
