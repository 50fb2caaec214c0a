/*
 * Specializes the conversation presenter for chats whose remote party is a Genband friend or a
 * corporate directory contact. The friend is looked up again on every access, first by the
 * conversation's participant key, then by a directory index that the screen supplies through
 * setDirectoryIndex. That friend drives the presence icon, the subtitle and outgoing calls. An
 * observer registered in onCreate and removed in onDestroy refreshes the action bar when the
 * partner's presence changes. Forwarding builds a bundle of recipients, file paths, text and chat
 * type, and hands it back as a presenter event.
 */
package com.lanvino.voip.ui.main.im

import android.os.Bundle
import android.text.TextUtils
import com.lanvino.common.analytics.BIAnalytics
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.contacts.genband.GenbandFriendDataObject
import com.lanvino.common.controller.contacts.genband.GenbandObserverAdapter
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.sdkwrapper.CallData
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.lanvino.common.util.genband.FriendUtils
import com.lanvino.common.util.im.Participant
import com.lanvino.common.util.im.SdkStringCutter
import com.lanvino.voip.R

class GenbandConvPresenter : ConvPresenter() {
    override val TAG: String get() = "GenbandConvPresenter"

    /**
     * Position of the partner in the corporate directory list, used only when no local friend
     * matches the key. It stays 0 until setDirectoryIndex is called.
     */
    private var directoryListIndex = 0

    /**
     * These getters read BriaGraph on every access rather than caching a reference.
     */
    private val genbandContactModule get() = BriaGraph.genbandContactModule
    private val accounts: IAccounts get() = BriaGraph.accounts
    private val phoneCtrl: PhoneController get() = BriaGraph.phoneCtrl

    override fun onCreate() {
        super.onCreate()
        // The adapter field is declared further down, but it is initialized at construction,
        // before onCreate runs. It is paired with detachObserver in onDestroy.
        genbandContactModule!!.attachWeakObserver(mGenbandObserverAdapter)
    }

    override fun onDestroy() {
        super.onDestroy()
        genbandContactModule!!.detachObserver(mGenbandObserverAdapter)
    }

    private val mGenbandObserverAdapter: GenbandObserverAdapter = object : GenbandObserverAdapter() {
        override fun onFriendPresenceChanged(friend: GenbandFriendDataObject?) {
            // Ignores presence changes before the conversation exists and for anyone outside it. A
            // friend matches when its softphone address is one of the participants' remote
            // addresses.
            if (friend != null && conversationData.isCreated && conversationData.participantsSet.containsRemoteAddress(friend.softphone)) {
                firePresenterEvent(ConvPresenter.Events.UPDATE_ACTION_BAR)
            }
        }
    }

    /**
     * SMS chats always show the SMS icon. Otherwise the friend's status icon is shown, falling
     * back to the base icon when the friend, its presence or its status is null.
     */
    override val presenceIcon: Int get() {
        return if (conversationData.isSmsType) {
            R.drawable.im_sms_icon
        } else {
            val friend = conversationFriend
            return friend?.presence?.status?.iconResourceId ?: super.presenceIcon
        }
    }

    override val subtitleText: String get() {
        // Each mention of conversationFriend repeats the lookup. The subtitle is empty for SMS
        // chats and whenever no friend or presence can be resolved.
        if (conversationData.isSmsType || conversationFriend == null || conversationFriend!!.presence == null) {
            Log.i(TAG, "Presence status is  null")
            return ""
        }

        return conversationFriend!!.presence!!.getPresenceNote(context)
    }

    override fun canCall(): Boolean {
        val activeAccounts = accounts.getAccounts(AccountsFilter.ACTIVE_SIP)
        // Calling needs a created conversation, at least one active SIP account and a SIP or SMS
        // conversation. A null account list counts as having no accounts.
        return conversationData.isCreated
                && activeAccounts != null
                && (!activeAccounts.isEmpty()
                && (conversationData.isSipType || conversationData.isSmsType))
    }

    /**
     * Dials the friend's softphone address as a generic call, passing its display name and
     * nickname. Nothing happens if the friend, its address or its display name is null.
     */
    override fun callSipNumber() {
        if (conversationFriend != null) {
            val sip = conversationFriend?.softphone
            var displayName: String? = null
            // form null string, cause friend can be null
            displayName = conversationFriend?.getDisplayName()
            if (sip != null && displayName != null) {
                val nickname = conversationFriend!!.nickName
                BIAnalytics.get().reportUIClick("dial-from-IM")
                // When call returns false, lastError is read immediately and reported as an IM
                // error event.
                if (!phoneCtrl.call(sip, displayName, nickname, CallData.ECallType.Generic)) {
                    val err = phoneCtrl.lastError
                    firePresenterEvent(ConvPresenter.Events.ON_IM_ERROR, err)
                }
            }
        }
    }

    private val conversationFriend: GenbandFriendDataObject?
        /**
         * Looks up the conversation friend by the participant key in the local friends,
         * then in the Corporate Directory by the directory list index
         *
         * @return the Friend object or null
         */
        get() {
            val key = conversationData.participantKey
            if (TextUtils.isEmpty(key)) {
                return null
            }
            var friend = FriendUtils.getFriendByKey(key)
            if (friend != null) {
                return friend
            }

            try {
                //Check corporate list only if there is no result in local friends list
                friend = BriaGraph.genbandContactModule?.getDirectoryContactByIndexPosition(directoryListIndex)
                return if (friend != null) {
                    friend
                } else {
                    null
                }
            } catch (e: IndexOutOfBoundsException) {   //Can happen if passed position index is not correct
                Log.i(TAG, "getConversationFriend: faild to get friend")
                // After logging, the exception goes to CrashInDebug and the getter falls through
                // to return null.
                CrashInDebug.with(TAG, e)
            }

            return null
        }

    /**
     * The screen calls this from saved state before the base onStart, so later friend lookups use
     * the restored position.
     */
    internal fun setDirectoryIndex(index: Int) {
        directoryListIndex = index
    }

    fun forward(message: Bundle) {
        // The warning toast fires once, before the offloaded block runs. Invalid transfers are
        // then simply left out of the files list below.
        val incompatibleForForwardingData = dataProvider.selectedFileTransferMessages.filter { !it.isTransferValidForForwarding }
        if (!incompatibleForForwardingData.isEmpty()) {
            firePresenterEvent(ConvPresenter.Events.SHOW_TOAST, getString(R.string.tMessagesNotForwared))
        }
        offloadLightWork {
            // A missing BUDDY_IDS list becomes empty, which leaves the chat type as XMPP.
            val incomingBuddyIds = message.getStringArrayList("BUDDY_IDS") ?: arrayListOf()
            val validFilesForForwarding = dataProvider.selectedFileTransferMessages.filter { it.isTransferValidForForwarding }
            // A valid transfer with no file path contributes an empty string rather than being
            // skipped, so the array keeps one entry per valid transfer.
            val filesKeys = validFilesForForwarding.map {
                it.filePath ?: ""
            }
            val text = dataProvider.selectedMessagesAsString.text
            val newData = Bundle()
            with(newData) {
                putStringArrayList("BUDDY_IDS", incomingBuddyIds)
                // FILES_TO_SEND is omitted entirely when no valid files remain.
                if (filesKeys.isNotEmpty()) {
                    putStringArray("FILES_TO_SEND", filesKeys.toTypedArray())
                }
            }

            var msg = text
            // Text over 1000 characters is truncated with a limit of 1000, and a toast reports it.
            // A 1200-character selection triggers both; exactly 1000 characters triggers neither.
            if (msg.length > 1000) {
                msg = SdkStringCutter.truncate(msg, 1000)
                firePresenterEvent(ConvPresenter.Events.SHOW_TOAST, R.string.tMaxMeassage)
            }
            // The chat type follows the first recipient only. SIP and SMS API participants map to
            // their own chat types, and every other account type keeps XMPP, so a mixed list is
            // typed by whoever comes first.
            var type = ChatType.XMPP.typeId
            if (!incomingBuddyIds.isEmpty()) {
                when (Participant(incomingBuddyIds.first()).type) {
                    EAccountType.Sip -> type = ChatType.SIP.typeId
                    EAccountType.SmsApi -> type = ChatType.SMS_API.typeId
                    else -> {
                    }
                }
            }
            // INPUT_TEXT is omitted for empty or whitespace-only text.
            if (!msg.isBlank()) {
                newData.putString("INPUT_TEXT", msg)
            }
            newData.putInt("CONVERSATION_TYPE", type)
            firePresenterEvent(ConvPresenter.Events.FORWARD_MESSAGES, newData)
        }
    }
}
