/*
 * Builds the ordered list of quick-start menu entries for the dialer: custom branded items come
 * first, then built-in actions. The built-in actions are filtered by call state, the primary
 * account's registration and settings, the network type and collaboration availability. The list
 * is filled once at construction and rebuilt in place by refresh. Because items hands out that
 * same backing list, holders of it see later refreshes.
 */
package com.lanvino.voip.ui.main.dialer.quickstart

import android.text.TextUtils
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.collaboration.CollaborationController
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.controller.settings.branding.CustomQuickStartMenuItem
import com.lanvino.common.network.INetworkObserver
import com.lanvino.common.network.NetworkModule
import com.lanvino.common.util.Log
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.dialer.starcodes.StarCodesPresenter

class QuickStartDataProvider (
        private val getString: (Int) -> String,
        private val mNetworkModule: NetworkModule,
        private val mCollaborationController: CollaborationController,
        private val settings: ISettingsReader<ESetting>,
        private val accounts: IAccounts,
        private val mPhoneController: PhoneController
) {
    /**
     * Each built-in entry carries a string resource id and a drawable id; CallBack and PrefixCall
     * use 0 as their icon, the same value a custom item gets when its icon name has no mapping.
     */
    enum class EQuickStartItem(
            val stringId: Int,
            val iconId: Int) {
        StartCollabConference(R.string.tCollab_CreateNewConference, R.drawable.quickmenu_startconf),
        ScheduleCollabConference(R.string.tCollab_ScheduleConference, R.drawable.quickmenu_conference_schedule),
        CopyConferenceLinkToClipboard(R.string.tCollab_CopyConferenceLinkToClipboard, R.drawable.qickmenu_copylink),
        VoiceMail(R.string.tVoiceMail, R.drawable.btn_dialpad_voice_mail),
        CallGrabber(R.string.tCallGrabberItem, R.drawable.icon_callgrabber),
        PushToCell(R.string.tPushToCellItem, R.drawable.icon_pushcell),
        PushToVoip(R.string.tPushToVoIPItem, R.drawable.icon_callvoip),
        MeetMe(R.string.tMeetMeConferenceItem, R.drawable.ic_meet),
        PullCall(R.string.tPullCall, R.drawable.icon_pushcell),
        CallBack(R.string.tCallBack, 0),
        PrefixCall(R.string.tPrefixCall, 0),
        StarCodes(R.string.tStarCodes, R.drawable.icon_star_codes)
    }

    /**
     * Text is already resolved to a display string when the item is built; coreItem tells built-in
     * entries apart from custom ones.
     */
    class Item (
            val coreItem: CoreItem,
            val text: String,
            val icon: Int
    ) {
        sealed class CoreItem {
            data class EnumItem(val value: EQuickStartItem) : CoreItem()
            data class CustomItem(val value: CustomQuickStartMenuItem): CoreItem()
        }
    }

    /**
     * Backing list shared by refresh and items; it is cleared and refilled, never replaced.
     */
    private val mQuickStartItemList: MutableList<Item> = ArrayList()
    private val mQuickStartCustomItemsProvider: QuickStartCustomItemsProvider = QuickStartCustomItemsProvider(settings)

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so this block must
     * stay below the list and the custom-items provider, which refresh uses.
     */
    init {
        refresh()
    }

    /**
     * Returns the live mutable list typed as List, so its contents change whenever refresh runs.
     */
    val items: List<Item> get() {
        return mQuickStartItemList
    }

    /**
     * Not atomic: between clear and the final add, a reader of items sees a partial list.
     */
    fun refresh() {
        mQuickStartItemList.clear()

        mQuickStartCustomItemsProvider.getCustomQuickStartItems().forEach {
            // An icon name that QuickStartCustomItemIconMap cannot map yields null, which becomes
            // icon 0.
            mQuickStartItemList.add(Item(
                    Item.CoreItem.CustomItem(it),
                    it.displayText,
                    QuickStartCustomItemIconMap.mapStringToId(it.icon) ?: 0
            ))
        }

        getAvailableQuickStartItems().forEach {
            mQuickStartItemList.add(Item(
                    Item.CoreItem.EnumItem(it),
                    getString(it.stringId),
                    it.iconId
            ))
        }
    }

    /**
     * The order of the adds below fixes the menu order. VoiceMail is added unconditionally as the
     * last entry.
     */
    private fun getAvailableQuickStartItems(): List<EQuickStartItem> {
        val result = ArrayList<EQuickStartItem>()

        val callCount = mPhoneController.getCallCount()
        val pushedToCell = mPhoneController.isPushedToCell()
        val voIPOutgoingCallAvailable = mPhoneController.isVoIPOutgoingCallAvailable()

        val account: Account? = accounts.getPrimaryAccount()
        var enableCallGrabber = false
        var enableMeetMe = false
        var grabCallEnabled = false
        var enablePushToCell = false
        // Stays -1 when the primary account is missing or unregistered, so every callingMode > 0
        // check fails and isMeetMeConfAllowed returns false; all the flags above also stay false.
        var callingMode = -1
        if (null != account && account.getState() === ERegistrationState.Registered) {
            enableCallGrabber = account.getBool(EAccountSetting.GenbandAccEnableCallGrabber)
            enableMeetMe = account.getBool(EAccountSetting.GenbandAccEnableMeetMeConference)
            grabCallEnabled = account.getBool(EAccountSetting.GenbandAccGrabCallEnabled)
            enablePushToCell = account.getBool(EAccountSetting.GenbandAccEnablePushToCell)
            callingMode = getCallingMode(account)
        } else
            Log.w(TAG, "Primary account is null or not registered!")

        val meetMeConfAllowed = isMeetMeConfAllowed(callingMode)
        // enableMeetMe can only be true when account was non-null and registered, which is what
        // the account!! dereferences below depend on.
        if (enableMeetMe && voIPOutgoingCallAvailable && meetMeConfAllowed) {
            result.add(EQuickStartItem.MeetMe)
            Log.d(TAG, "meet-me-conference Uri: " + account!!.getStr(EAccountSetting.GenbandAccMeetMeConferenceSipUri))
            Log.d(TAG, "meet-me-conference access code: " + account!!.getStr(EAccountSetting.GenbandAccMeetMeAccessCode))
        }
        // With no calls, a call pushed to cell can be moved back only as PushToVoip. Otherwise
        // CallGrabber needs either VoIP outgoing with a positive mode, or mode exactly 2 even
        // without VoIP outgoing. For example, mode 2 with VoIP unavailable still shows
        // CallGrabber.
        if (callCount == 0) {
            if (pushedToCell) {
                if (grabCallEnabled && voIPOutgoingCallAvailable && callingMode > 0)
                    result.add(EQuickStartItem.PushToVoip)
                else
                    Log.w(TAG, "PushToVoIP is not available. Can not move back to VoIP!")
            } else if (enableCallGrabber && (voIPOutgoingCallAvailable && callingMode > 0 || callingMode == 2)) {
                result.add(EQuickStartItem.CallGrabber)
            }
        } else if (callCount >= 1) {
            if (enablePushToCell) {
                result.add(EQuickStartItem.PushToCell)
            }
        }
        if (mPhoneController.isPullCallEnabled()) {
            val primaryAccount: Account? = account
            // A null account makes the elvis yield false, so PullCall needs both the flag and a
            // non-empty hand-off number.
            if ((primaryAccount?.getBool(EAccountSetting.PullCallEnabled) ?: false) &&
                    !TextUtils.isEmpty(primaryAccount?.getStr(EAccountSetting.HandOffNumber)))
                result.add(EQuickStartItem.PullCall)
        }
        if (mPhoneController.isCallbackEnabled()) {
            result.add(EQuickStartItem.CallBack)
        }
        if (mPhoneController.isPrefixCallingEnabled()) {
            result.add(EQuickStartItem.PrefixCall)
        }
        if (StarCodesPresenter.isStarCodesEnabled(mPhoneController)) {
            result.add(EQuickStartItem.StarCodes)
        }
        // collaboration items
        if (mCollaborationController.isCollabAvailable()) {
            val hostConferenceLink = settings.getStr(ESetting.CollabHostConferenceLink)
            if (hostConferenceLink.isNotEmpty()) {
                val monitoredConference = mCollaborationController.getMonitoredConference()
                // During a conference call, Start is offered only when a monitored conference
                // exists and this user is not its host. Schedule and Copy are added whenever the
                // host link is non-empty.
                if (mCollaborationController.hasConferenceCall()) {
                    if (monitoredConference != null && (!monitoredConference.isHost()))
                        result.add(EQuickStartItem.StartCollabConference)
                } else
                    result.add(EQuickStartItem.StartCollabConference)
                result.add(EQuickStartItem.ScheduleCollabConference)
                result.add(EQuickStartItem.CopyConferenceLinkToClipboard)
            }
        }

        result.add(EQuickStartItem.VoiceMail)

        return result
    }

    /**
     * On WiFi the result is the WiFi calling mode when that override is enabled, else 1. Any other
     * network type returns the mobile-data calling mode. For example, WiFi with the override off
     * gives 1.
     */
    private fun getCallingMode(account: Account): Int {
        val callingMode: Int

        val activeNetworkType = mNetworkModule.getConnectionType()
        if (activeNetworkType === INetworkObserver.ENetworkType.WIFI) {
            callingMode = 1
            if (account.getBool(EAccountSetting.GenbandAccEnableWifiCM))
                return account.getInt(EAccountSetting.GenbandAccWifiCallingMode)
        } else
            return account.getInt(EAccountSetting.GenbandMobileDataCallingMode)

        return callingMode
    }

    /**
     * Only positive modes other than 2 qualify: 1 gives true, while 2 and -1 give false.
     */
    private fun isMeetMeConfAllowed(callMode: Int): Boolean {
        return callMode > 0 && callMode != 2
    }

    companion object {
        private const val TAG = "QuickStartDataProvider"
    }
}
