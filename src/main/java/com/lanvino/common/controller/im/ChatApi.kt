/*
 * Routes outgoing chat messages, typing notices and file transfers to the XMPP, SIP, SMS API, chat
 * room and file transfer sub-APIs it builds at construction, choosing by conversation type or
 * account type. Each send first checks settings, network and account registration through
 * canSendMessages, and that result also tells the sub-API whether the account was fully ready. As
 * an accounts observer, it attaches the sub-APIs as SDK handlers when a SIP or XMPP channel
 * registers. It detaches them, clearing caches, when the channel fails, unregisters, is disabled
 * or the account is removed. Observers of delivery failures live in a companion-level delegate
 * shared by all instances.
 */
package com.lanvino.common.controller.im

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.util.im.ParticipantsSet
import android.content.Context
import android.text.TextUtils
import com.lanvino.common.controller.accounts.core.AccountsChangeInfo
import com.lanvino.common.controller.accounts.core.IAccountsChangeObserver
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState.Registered
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.controller.im.SendMessageResult.*
import com.lanvino.common.controller.im.chatroom.ChatRoomApiImpl
import com.lanvino.common.controller.im.filetransfer.FileInfo
import com.lanvino.common.controller.im.filetransfer.FileTransferApi
import com.lanvino.common.controller.im.push.PushChatApi
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.sip.SipChatApi
import com.lanvino.common.controller.im.smsapi.SmsApi
import com.lanvino.common.controller.im.v2.Jid
import com.lanvino.common.controller.im.xmpp.XmppChatApi
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.PushMessageDispatcher
import com.lanvino.common.network.INetworkObserver
import com.lanvino.common.network.NetworkModule
import com.lanvino.common.uireusable.datatypes.ChatParserResult
import com.lanvino.common.uireusable.datatypes.ExtendedConversationData
import com.lanvino.common.uireusable.datatypes.MessageListItemData
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.INotificationAction
import com.lanvino.common.util.Log
import com.lanvino.common.util.Optional
import com.lanvino.common.util.SyncObservableDelegate
import com.lanvino.common.util.im.Participant
import com.counterpath.sdk.SipInstantMessageApi
import com.counterpath.sdk.XmppApiChat
import com.counterpath.sdk.XmppApiFileTransfer
import com.counterpath.sdk.XmppApiMultiUserChat
import com.counterpath.sdk.pb.Im
import io.reactivex.Observable
import io.reactivex.Single
import java.util.concurrent.ScheduledExecutorService

/**
 * Finds the account for a conversation by its account id and by the account type mapped from the
 * conversation's type; gives null when no account matches.
 */
fun ImConversationData.getAccount(accCtrl: IAccounts): Account? {
    return accCtrl.getAccount(
        AccountsFilter.ALL_USER_AT_DOMAIN(
            accountId,
            ImpsUtils.getAccountTypeFromConversationType(type)
        )
    )
}

/**
 * Chat rooms are always looked up as XMPP accounts.
 */
fun ChatRoom.getAccount(accCtrl: IAccounts): Account? {
    return accCtrl.getAccount(
        AccountsFilter.ALL_USER_AT_DOMAIN(
            accountId,
            EAccountType.Xmpp
        )
    )
}

/**
 * Uses only the first participant: its account field and the account type derived from its buddy
 * key select the account. A null first participant gives null.
 */
fun ParticipantsSet.getAccount(accCtrl: IAccounts): Account? {
    val someone = this.first()
    return if (someone != null) {
        accCtrl.getAccount(
            AccountsFilter.ALL_USER_AT_DOMAIN(
                someone.account,
                BuddyKeyUtils.getAccountTypeFromBuddyKey(someone.key)
            )
        )
    } else {
        null
    }
}

/**
 * resolveIncomingMessageTypeForSipTransport is handed to both the SIP and the push chat APIs,
 * while getString and groupChat reach only the chat room API.
 */
class ChatApi(context: Context,
              settings: Settings,
              accounts: IAccounts,
              imExecutorService: ScheduledExecutorService,
              imData: ImData,
              groupChat: GroupChat,
              getString: (Int) -> String,
              networkModule: NetworkModule,
              resolveIncomingMessageTypeForSipTransport: ((Account, String, List<com.counterpath.sdk.pb.Account.SipHeader>) -> ChatType),
              isComposingSource : IsComposingSource) : IAccountsChangeObserver, IAccountsStateObserver {

    object LocalMessages {
        const val PARTICIPANT_JOINED_EVENT_ID =  "JOINED";
        const val PARTICIPANT_LEFT_EVENT_ID =  "LEFT";
        const val PARTICIPANT_LOCAL_JOINED_EVENT_ID = "LOCAL_JOINED";
        const val PARTICIPANT_LOCAL_LEFT_EVENT_ID = "LOCAL_LEFT";
        const val PARTICIPANT_LOCAL_INVITED_EVENT_ID = "LOCAL_INVITED";
        const val PARTICIPANT_ADDED = "ADDED";
        const val PARTICIPANT_REMOVED = "REMOVED";
        const val LOCAL_MESSAGE_SEPARATOR = "|";
    }

    private val settings = settings
    private val accounts = accounts
    private val imExecutorService = imExecutorService
    private val imData = imData
    private val groupChat = groupChat
    private val getString = getString
    private val networkModule = networkModule
    private val resolveIncomingMessageTypeForSipTransport = resolveIncomingMessageTypeForSipTransport
    private val isComposingSource = isComposingSource

    /**
     * Sub-APIs are built in declaration order while this object is still under construction;
     * sipChatApi and chatRoomApi receive this instance itself.
     */
    private val sipChatApi = SipChatApi(this, settings, accounts, imData, imExecutorService, resolveIncomingMessageTypeForSipTransport, isComposingSource)
    private val pushChatApi = PushChatApi(PushMessageDispatcher.observable, accounts, imData, resolveIncomingMessageTypeForSipTransport)
    private val fileTransferApi = FileTransferApi(context, settings, imExecutorService)
    private val xmppChatApi = XmppChatApi(imExecutorService, accounts, isComposingSource)
    /**
     * Exposes the same instance as the internal chatRoomApi property.
     */
    fun getChatRoomApi(): ChatRoomApiImpl {
        return chatRoomApi
    }

    internal val chatRoomApi = ChatRoomApiImpl(this, imData.chatRepo, accounts, groupChat, getString, isComposingSource, imExecutorService)
    private val mSmsApi = SmsApi(imData)

    /**
     * Runs after every property declared above it, so the sub-APIs exist before any account
     * callback arrives; destroy detaches both observers again.
     */
    init {
        accounts.attachChangeObserver(this);
        accounts.attachStateObserver(this);
    }

    /**
     * Sends to a participant set without a conversation record. Nothing is sent or reported when
     * the set is empty, when no account matches, or when the account is not Registered. Branch
     * order matters: an XMPP type goes to XMPP whatever the account type, and after that an SmsApi
     * account wins over SMS or SIP types. XMPP and SmsApi send to the first participant only,
     * while SIP and SMS hand the whole set on.
     */
    fun sendMessage(participants: ParticipantsSet, message: String, type: ChatType, remoteKey : String) {
        if (!participants.iterator().hasNext()) {
            Log.e(TAG, "Send message Empty buddy list, buddy key is not provided.")
            return
        }
        var account = participants.getAccount(accounts)
        if (account != null) {
            if (account.state != ERegistrationState.Registered) {
                Log.w(TAG, "Account not registered. State: " + account.state)
                return
            }
            val participant = participants.iterator().next() as Participant;
            Log.d(TAG, "Conversation type: $type")
            if (type == ChatType.XMPP) {
                var xmppAccount = account.sdkXmppAccount
                if (xmppAccount != null)
                    xmppChatApi.sendMessage(participant, account, xmppAccount, message)
                else
                    Log.w(TAG, "SDK account unavailable")
            } else if (account.type === EAccountType.SmsApi) {
                mSmsApi.sendMessage(participant, account, message)
            } else if (type == ChatType.SMS ||
                    type == ChatType.SIP) {
                Log.d(TAG, "SIP chat")
                val sipAccount = account.sdkSipAccount
                if (sipAccount != null)
                    sipChatApi.sendMessage(participants, account, sipAccount, message, type)
                else
                    Log.w(TAG, "SDK account unavailable")
            } else {
                // Any other type, such as CHAT_ROOM, reaches CrashInDebug and nothing is sent.
                CrashInDebug.with(TAG, "Unsupported send.")
            }
        }
    }

    /**
     * Sends into a stored conversation. ERROR_NO_ACCOUNT_FOR_IM still counts as sendable through
     * isAbleToSent, so an IM conversation whose account is not Registered goes ahead, and the XMPP
     * send then gets false as its last argument. Returns SUCCEEDED once a sub-API was called.
     * Returns ERROR_ACCOUNT_IS_NOT_ACTIVE when the account or its SDK account is missing, and
     * ERROR_OTHER when no buddy key comes out of the participants.
     */
    fun sendMessage(imConversationData: ImConversationData, message: String): SendMessageResult {
        Log.d(TAG, "Sending message...")
        val canSend = canSendMessages(imConversationData)
        if (!canSend.isAbleToSent) {
            Log.w(TAG, "Cannot send message: " + canSend.getErrorMessage(BriaGraph.application))
            return canSend
        }
        val account = imConversationData.getAccount(accounts)
        if (account != null) {
            Log.d(TAG, "Conversation type: " + imConversationData.type)
            if (imConversationData.type == ChatType.XMPP.getTypeId()) {
                Log.d(TAG, "XMPP")
                // No SDK XMPP account means the account counts as not active, whatever
                // canSendMessages reported.
                val xmppAccount = account.sdkXmppAccount ?: return ERROR_ACCOUNT_IS_NOT_ACTIVE
                // Only the first buddy key parsed from the stored participants string is used.
                var buddyKey = BuddyKeyUtils.getBuddyKeysFromString(imConversationData.participants).iterator().next()
                if (TextUtils.isEmpty(buddyKey)) {
                    Log.w(TAG, "Message not sent. Buddy key is empty.")
                    return ERROR_OTHER
                }
                xmppChatApi.sendMessage(Participant(buddyKey), account, xmppAccount, message, null, canSend == SUCCEEDED)
            } else if (imConversationData.type == ChatType.SIP.getTypeId() ||
                    imConversationData.type == ChatType.SMS.getTypeId()) {
                Log.d(TAG, "IM or SMS")
                val sip = account.sdkSipAccount ?: return ERROR_ACCOUNT_IS_NOT_ACTIVE
                // SIP and SMS keep every participant, and the chat type passed on is SIP or SMS to
                // match the conversation.
                val buddyKeySet = ParticipantsSet(imConversationData.participants)
                if (buddyKeySet.isEmpty()) {
                    Log.w(TAG, "Message not sent. Buddy key is empty.")
                    return ERROR_OTHER
                }
                sipChatApi.sendMessage(buddyKeySet, account, sip, message, if (imConversationData.type == ChatType.SIP.getTypeId()) ChatType.SIP else ChatType.SMS)
                Log.d(TAG, "Message sent.")
            } else if (imConversationData.type == ChatType.SMS_API.getTypeId()) {
                // SMS API conversations skip the SDK account check and use the first buddy key.
                var buddyKey = BuddyKeyUtils.getBuddyKeysFromString(imConversationData.participants).iterator().next()
                mSmsApi.sendMessage(Participant(buddyKey), account, message)
            } else {
                // An unknown type sends nothing but still falls through to SUCCEEDED below.
                CrashInDebug.with(TAG, "Unsupported type: " + imConversationData.type)
            }
        } else {
            return ERROR_ACCOUNT_IS_NOT_ACTIVE
        }
        return SUCCEEDED
    }

    /**
     * Chat room send. After canSendMessages, the account is looked up as XMPP by the room's
     * account id and must have an SDK XMPP account. The value returned is canSend itself, so a
     * send made while the account is not Registered comes back as ERROR_NO_ACCOUNT_FOR_IM rather
     * than SUCCEEDED.
     */
    fun sendMessage(chatRoom: ChatRoom, message: String): SendMessageResult {
        val canSend = canSendMessages(chatRoom)
        if (!canSend.isAbleToSent) {
            Log.w(TAG, "Unable to send message: $canSend")
            return canSend
        }
        val account = accounts.getAccount(AccountsFilter.ALL_USER_AT_DOMAIN(chatRoom.accountId, EAccountType.Xmpp))
        if (account == null) {
            Log.w(TAG, "Account not found.")
            return ERROR_ACCOUNT_IS_NOT_ACTIVE
        }
        if (account.sdkXmppAccount == null) {
            Log.w(TAG, "SDK Account not found.")
            return ERROR_ACCOUNT_IS_NOT_ACTIVE
        }

        Log.d(TAG, "Sending message.")
        // The last argument is true only when every check passed, and false when sending went
        // ahead on ERROR_NO_ACCOUNT_FOR_IM.
        chatRoomApi.sendMessage(chatRoom, message, canSend === SUCCEEDED)
        return canSend
    }

    /**
     * Checks run in a fixed order and the first failure wins: Wi-Fi-only registration without
     * Wi-Fi, then a null or INVALID_CONVERSATION_ID conversation, then the global IM or SMS
     * switch, then the account. Example: an IM conversation whose enabled account is Unregistered
     * yields ERROR_NO_ACCOUNT_FOR_IM, which callers still treat as sendable. The same case for SMS
     * yields ERROR_IMPS_FOR_ACCOUNT_DISABLED, which blocks sending.
     */
    private fun canSendMessages(conv: ImConversationData?): SendMessageResult {
        if (settings.getBool(ESetting.FeatureWifiOnlyRegistration) && networkModule.connectionType != INetworkObserver.ENetworkType.WIFI) {
            return ERROR_WIFI_ONLY
        }
        if (conv == null || conv.id == INVALID_CONVERSATION_ID) {
            return ERROR_ACCOUNT_IS_NOT_ACTIVE
        }
        if (conv.isImType && !settings.getBool(ESetting.ImPresence)) {
            return ERROR_IMPS_DISABLED
        }
        if (conv.isSMSType && !settings.getBool(ESetting.Sms)) {
            return ERROR_IMPS_DISABLED
        }
        val account = conv.getAccount(accounts)
        if (account != null && account.isEnabled) {
            if (account.state !== Registered) {
                Log.w(TAG, "Account not registered: " + account.stateString)
                return if (conv.isImType) ERROR_NO_ACCOUNT_FOR_IM else ERROR_IMPS_FOR_ACCOUNT_DISABLED
            }
            // && binds tighter than ||, so this reads as (IM, not XMPP, and the account's IM
            // setting off) or (SMS and the account's SMS setting off). XMPP accounts therefore
            // skip the per-account IM setting.
            if (conv.isImType &&
                    account.type !== EAccountType.Xmpp &&
                    !account.getBool(EAccountSetting.IsIMPresence) ||
                    conv.isSMSType && !account.getBool(EAccountSetting.IsSMS)) {
                return ERROR_IMPS_FOR_ACCOUNT_DISABLED
            }
        } else {
            return ERROR_ACCOUNT_IS_NOT_ACTIVE
        }
        return SUCCEEDED
    }

    /**
     * Chat room variant with no Wi-Fi-only check and no SMS path. A room needs the global IM
     * setting and an enabled account; an unregistered account gives the still-sendable
     * ERROR_NO_ACCOUNT_FOR_IM.
     */
    private fun canSendMessages(extendedChatRoom: ChatRoom?): SendMessageResult {
        if (extendedChatRoom == null || extendedChatRoom.id == INVALID_CONVERSATION_ID) {
            return ERROR_ACCOUNT_IS_NOT_ACTIVE
        }
        if (!settings.getBool(ESetting.ImPresence)) {
            return ERROR_IMPS_DISABLED
        }
        val account = extendedChatRoom.getAccount(accounts)
        if (account != null && account.isEnabled) {
            if (account.state !== Registered) {
                return ERROR_NO_ACCOUNT_FOR_IM
            }
        } else {
            return ERROR_ACCOUNT_IS_NOT_ACTIVE
        }
        return SUCCEEDED
    }

    /**
     * Loads the conversation by id and delegates; an unknown id returns ERROR_NO_ACCOUNT_FOR_IM
     * without sending.
     */
    fun sendMessage(conversationId: Long, message: String): SendMessageResult {
        val conv = imData.getConversationById(conversationId)
        if (conv == null) {
            Log.e(TAG, "No conversation found for " + conversationId)
            return ERROR_NO_ACCOUNT_FOR_IM
        }
        return sendMessage(conv, message)
    }

    /**
     * Starts a conversation for exactly one participant with a non-blank remote address, choosing
     * the sub-API by the participant's account type. Most failures return an empty
     * ChatParserResult: no matching account, no SDK XMPP account, a null type or an empty set.
     * More than one participant also hits CrashInDebug.
     */
    fun initImConversation(participants: ParticipantsSet): ChatParserResult {
        if (participants.size == 1) {
            val participant = participants.iterator().next()
            if(participant != null && participant.remoteAddress.isNotBlank()) {
                return when (participant.type) {
                    EAccountType.Xmpp -> {
                            // The account found from the participant is looked up again through
                            // its SDK XMPP account, and that second lookup's account is the one
                            // passed on.
                            return getAccountFromParticipantSet(participants)?.sdkXmppAccount?.let { sdkXmppAccount ->
                                return accounts.getAccount(AccountsFilter.FROM_SDK_XMPP_ACCOUNT(sdkXmppAccount))?.let { account ->
                                    xmppChatApi.startNewConversation(Jid.fromString(participant.remoteAddress), sdkXmppAccount,
                                            account)
                                } ?: ChatParserResult()
                    } ?: return ChatParserResult()
                    }
                    EAccountType.Sip -> {
                            return getAccountFromParticipantSet(participants)?.let {
                                return sipChatApi.startNewConversation(participants, it, ChatType.SIP)
                            } ?: return ChatParserResult();
                    }
                    EAccountType.SmsApi -> {

                        return getAccountFromParticipantSet(participants)?.let {
                            mSmsApi.startNewConversation(participant.remoteAddress, it, ChatType.SMS_API.getTypeId())
                        } ?: return ChatParserResult()
                    }
                    null ->
                        return ChatParserResult()
                }
            } else {
                return ChatParserResult()
            }
        }else if (participants.size > 1) {
            CrashInDebug.with(TAG, "Unsupported multiple recipients.")
            return ChatParserResult()
        }
        return ChatParserResult()
    }

    /**
     * Reads the first participant with iterator().next(), so callers pass a non-empty set;
     * initImConversation only calls this when size is 1.
     */
    private fun getAccountFromParticipantSet(participantsSet: ParticipantsSet): Account? {
        return participantsSet.iterator().next()?.let {
            return accounts.getAccount(AccountsFilter.ALL_USER_AT_DOMAIN(it.account, BuddyKeyUtils.getAccountTypeFromBuddyKey(it.key)));
        } ?: return null;
    }

    /**
     * Uses the participant's own account if it is Registered, otherwise falls back to the primary
     * account. A Registered SmsApi account goes through the SMS API with the first participant's
     * remote address. Any other Registered account with an SDK SIP account starts an SMS
     * conversation over SIP with the whole set. Everything else gives an empty ChatParserResult.
     */
    fun initSMSConversation(buddyKeySet: ParticipantsSet): ChatParserResult? {
        var participant = buddyKeySet.iterator().next()
        val attachedNumber = participant.account
        var account = accounts.getAccount(AccountsFilter.ALL_USER_AT_DOMAIN(attachedNumber, BuddyKeyUtils.getAccountTypeFromBuddyKey(participant.key)))
        if (account == null || account.state !== Registered) {
            account = accounts.primaryAccount
        }
        if (account != null && account.state === Registered) {
            if (account.type === EAccountType.SmsApi) {
                return mSmsApi.startNewConversation(participant.remoteAddress, account, ChatType.SMS_API.getTypeId())
            } else if (account.sdkSipAccount != null)
                return sipChatApi.startNewConversation(buddyKeySet, account, ChatType.SMS)
        }
        return ChatParserResult()
    }

    /**
     * Runs on imExecutorService, so the caller does not wait for the conversation lookup. XMPP and
     * chat room notices go out only when canSendMessages returns exactly SUCCEEDED, so none is
     * sent for an unregistered account even though messages may be. SIP notices skip that check,
     * and other types are ignored.
     */
    fun setComposingMessage(conv: ExtendedConversationData, isTyping: Boolean) {
        imExecutorService.execute {
            when (conv.type) {
                ChatType.XMPP -> {
                    if (canSendMessages(imData.getConversationById(conv.id)) === SUCCEEDED) {
                        xmppChatApi.setComposingMessage(conv.id, isTyping)
                    }
                }
                ChatType.CHAT_ROOM -> {
                    if (canSendMessages(conv.chatRoom) === SUCCEEDED) {
                        // chatRoom is non-null here, because canSendMessages returns
                        // ERROR_ACCOUNT_IS_NOT_ACTIVE for a null room.
                        chatRoomApi.setComposingMessage(conv.chatRoom!!.chatKey, isTyping)
                    }
                }
                ChatType.SIP -> {
                    sipChatApi.setComposingMessage(conv.id, isTyping)
                }
                else -> {}
            }
        }
    }

    /**
     * Observers are attached through attachWeakObserver to the companion-level delegate, which
     * every ChatApi instance shares.
     */
    fun attachObserver(observer: IChatApiObserver) {
        mObservers.attachWeakObserver(observer)
    }

    fun detachObserver(observer: IChatApiObserver) {
        mObservers.detachObserver(observer)
    }

    private fun notifyObserver(action: INotificationAction<IChatApiObserver>) {
        mObservers.notifyObservers(action)
    }

    /**
     * Notifies every attached IChatApiObserver of a failed delivery in the given conversation.
     */
    fun fireOnMessageDeliveryFailed(errorCode: Int, errorMessage: String, conversationId: Long) {
        notifyObserver(INotificationAction { observer -> observer.onMessageDeliveryFailed(errorCode, errorMessage, conversationId) })
    }

    /**
     * Detaches the account observers attached in init, then destroys the XMPP and SIP sub-APIs.
     */
    fun destroy() {
        accounts.detachStateObserver(this)
        accounts.detachChangeObserver(this)
        xmppChatApi.destroy()
        sipChatApi.destroy()
    }

    /**
     * Left empty: connect and disconnect are driven by per-channel changes in
     * onChannelStateChanged.
     */
    override fun onStateChanged(account: Account, state: ERegistrationState) {
    }

    /**
     * Only SIP, XMPP and XMPP proxy channels matter here. Registered attaches handlers, while
     * RegistrationFailed, Unregistering or a disabled account detaches them. Any other state
     * changes nothing. The same account can pass through here more than once, which is why the
     * XMPP connect path checks for handlers already present.
     */
    override fun onChannelStateChanged(account: Account, channel: AbstractRegistrationManager.RegistrationChannelId, state: IRegistrationChannelState) {
        Log.d(TAG, "onChannelStateChanged Account state: " + account.state + " Account type: " + account.type);
        if (channel.channel == ERegistrationChannel.Sip ||
                channel.channel == ERegistrationChannel.Xmpp ||
                channel.channel == ERegistrationChannel.XmppProxy) {
            if (state.getState() == ERegistrationState.Registered) {
                accountConnected(account)
            } else if (state.getState() == ERegistrationState.RegistrationFailed ||
                    state.getState() == ERegistrationState.Unregistering ||
                    !account.getBool(EAccountSetting.Enabled)
            ) {
                accountDisconnected(account)
            }
        }
    }

    private fun accountConnected(account: Account) {
        // For SIP, registers sipChatApi as the SDK's instant message handler and adds plain text
        // and HTML to the accepted MIME types.
        if (account.getType() == EAccountType.Sip) {
            var sipAccount = account.sdkSipAccount
            if (sipAccount != null) {
                val  sdkApi: SipInstantMessageApi? = SipInstantMessageApi.get(sipAccount)
                if (sdkApi != null) {
                    sdkApi.addHandler(sipChatApi)
                    sdkApi.acceptMimeType(Im.MimeType_TextPlain)
                    sdkApi.acceptMimeType(Im.MimeType_TextHtml)
                    // Besides the two MIME types, this accepts is-composing
                    // notifications, so sipChatApi receives typing events.
                    sdkApi.acceptMimeType("application/im-iscomposing+xml");
                }
            } else {
                CrashInDebug.with(TAG, "SDK account missing, even though account is connected.")
            }
        } else if (account.getType() == EAccountType.Xmpp) {
            var xmppAccount = account.sdkXmppAccount
            if (xmppAccount != null) {
                chatRoomApi.accountConnected(xmppAccount)

                val chat = XmppApiChat.get(xmppAccount)
                val multiUserChat = XmppApiMultiUserChat.get(xmppAccount)
                if (!chat.getHandlers().contains(xmppChatApi)) {
                    Log.d(TAG, "accountConnected adding handler")
                    chat.addHandler(xmppChatApi)
                }
                // The multi-user chat handler is added when either persistent chat rooms or group
                // chat is enabled.
                if (settings.getBool(ESetting.FeaturePersistentChatRooms) || groupChat.isEnabled) {
                    if (!multiUserChat.getHandlers().contains(chatRoomApi.chatHandler)) {
                        multiUserChat.addHandler(chatRoomApi.chatHandler)
                    }
                }
                if (isFtEnabledAccount(account)) {
                    val xft = XmppApiFileTransfer.get(xmppAccount)
                    if (xft != null && !xft.getHandlers().contains(fileTransferApi)) {
                        xft.addHandler(fileTransferApi)
                    }
                }

                // Restarts an XMPP conversation for each buddy key the data store returns for
                // these arguments. A key that gives no IM address, or fails to parse as a Jid, is
                // logged and skipped, so one bad key does not stop the rest.
                for (buddyKey in imData.getAllGetAllConversationsWithMessageStatusAndType(1, ChatType.XMPP)) {
                    Log.d(TAG, "accountConnected startNewConversation: " + buddyKey);
                    var jid: Jid? = null;
                    try {
                        val imAddress = BuddyKeyUtils.getImAdressFromNewBuddyKey(buddyKey)
                        if (imAddress != null) {
                            jid = Jid.fromString(imAddress)
                        }
                    } catch (exc: Exception) {
                        Log.e(TAG, "accountConnected unable to create jid " +buddyKey);
                    }
                    if (jid != null) {
                        xmppChatApi.startNewConversation(jid, xmppAccount, account)
                    }
                }
            }
        }
    }

    /**
     * Mirror of accountConnected. For XMPP it tells chat rooms first, clears the cached state of
     * the XMPP, file transfer and chat room sub-APIs, then removes their SDK handlers,
     * null-checking each SDK API.
     */
    private fun accountDisconnected(account: Account) {
        if (account.getType() === EAccountType.Sip) {
            val  sdkAccountSip = account.sdkSipAccount;
            if (sdkAccountSip != null) {
                var sdkApi = SipInstantMessageApi.get(sdkAccountSip)
                if (sdkApi != null) {
                    sdkApi.removeHandler(sipChatApi)
                }
            }
        } else if (account.getType() === EAccountType.Xmpp) {
            var xmppAccount = account.sdkXmppAccount
            if (xmppAccount != null) {
                Log.d(TAG, "accountDisconnected XMPP")
                chatRoomApi.accountDisconnected(xmppAccount)
                xmppChatApi.clearCacheForAccount(xmppAccount)
                fileTransferApi.clearCacheForAccount(account)
                chatRoomApi.clearCacheForAccount(xmppAccount)
                var chat = XmppApiChat.get(xmppAccount)
                if (chat != null) {
                    chat.removeHandler(xmppChatApi)
                }
                var muc = XmppApiMultiUserChat.get(xmppAccount)
                if (muc != null) {
                    muc.removeHandler(chatRoomApi.chatHandler)
                }

                // File transfer handler removal is gated by isFtEnabledAccount, the same test used
                // when the handler was added.
                if (isFtEnabledAccount(account)) {
                    var xft  = XmppApiFileTransfer.get(xmppAccount)
                    if (xft != null && xft.getHandlers().contains(fileTransferApi)) {
                        xft.removeHandler(fileTransferApi)
                    }
                }
            }
        }
    }

    /**
     * Each removed account gets the disconnect treatment; added accounts are not handled here.
     */
    override fun onAccountsChanged(changes: AccountsChangeInfo) {
        for (removedAccount in changes.getRemovedAccounts()) {
            accountDisconnected(removedAccount)
        }
    }

    /**
     * False whenever group chat is off; otherwise the chat room API decides for the buddy key.
     */
    fun isGroupChatCapable(buddyKey: String): Boolean {
        return if (!groupChat.isEnabled) {
            false
        } else chatRoomApi.isGroupChatCapable(buddyKey)
    }

    /**
     * Without persistent chat rooms the service counts as available; with them, the chat room API
     * checks the user@domain.
     */
    fun isServiceAvailable(userAtDomain: String): Boolean {
        return if (settings.getBool(ESetting.FeaturePersistentChatRooms)) {
            chatRoomApi.isServiceAvailable(userAtDomain)
        } else true
    }

    /**
     * File transfer applies only when the feature is on and the account does not use push
     * notifications; both connect and disconnect decide on the file transfer handler by this.
     */
    private fun isFtEnabledAccount(account: Account): Boolean {
        return settings.getBool(ESetting.FeatureFileTransfer) && !account.getBool(EAccountSetting.UsePushNotifications)
    }

    /**
     * Returns a failing Single when the account has no SDK XMPP account, which is checked non-null
     * just above. Otherwise the room id is parsed as a Jid and the work is delegated to
     * chatRoomApi.
     */
    fun initCollabChat(roomId: String, userName: String, password: String, account: Account): Single<Optional<Long>> {
        return if (account.sdkXmppAccount == null) {
            Log.w(TAG, "initCollabChat: xmppAccount = null, no registered xmpp account")
            Single.error { Exception("initCollabChat: xmppAccount = null, no registered xmpp account") }
        } else {
            chatRoomApi.initCollabChat(Jid.fromString(roomId), userName, password, account.sdkXmppAccount!!)
        }
    }


    /**
     * Emits false when the conversation is unknown, otherwise returns the file transfer API's
     * observable; no account state is checked here.
     */
    fun sendImages(selectedImages: Array<FileInfo.FilePath>, conversationId: Long): Observable<Boolean> {
        var conv = imData.getConversationById(conversationId)
        if (conv != null) {
            var sentImages = fileTransferApi.sendImagesAsSingleTransfer(selectedImages, conv) as Observable<Boolean>
            if (sentImages != null)
                return sentImages
        }

        return Observable.just(false)
    }

    /**
     * Files go out only for a known conversation whose account is Registered and has an SDK XMPP
     * account; every other case emits a single false.
     */
    fun sendFiles(selectedFiles: Array<FileInfo.FilePath>, conversationId: Long): Observable<Boolean> {
        val conv = imData.getConversationById(conversationId)
        if (conv != null) {
            val account = conv.getAccount(accounts)
            if (account != null) {
                var sentFiles: Observable<Boolean>? = (if (account.state === Registered && account.sdkXmppAccount != null) {
                    fileTransferApi.sendFilesAsSingleTransfer(selectedFiles, conv) as Observable<Boolean>
                } else {
                    Observable.just(false)
                })
                if (sentFiles != null) {
                    return sentFiles
                }
            }
        }
        return Observable.just(false)
    }

    /**
     * Retry, accept and reject of file transfers are passed straight to the file transfer API.
     */
    fun retryFileTransfer(message: MessageListItemData) {
            fileTransferApi.retryTransfer(message)
    }

    fun acceptMessage(message: MessageListItemData) {
        fileTransferApi.acceptMessage(message)
    }

    fun rejectMessage(message: MessageListItemData) {
        fileTransferApi.rejectMessage(message)
    }

    fun updateRoomList() {
        chatRoomApi.updateRoomList()
    }

    /**
     * Chat rooms need the IM setting, the persistent chat rooms feature and its user switch all
     * on.
     */
    fun chatRoomsEnabled(): Boolean {
        return (settings.getBool(ESetting.ImPresence)
                && settings.getBool(ESetting.FeaturePersistentChatRooms) &&
                settings.getBool(ESetting.PersistentChatRoomsEnabled))
    }

    companion object {
        private const val TAG = "ChatApi"
        /**
         * Being in the companion object, this observer list is one per process rather than one per
         * ChatApi.
         */
        private val mObservers = SyncObservableDelegate<IChatApiObserver>()
        /**
         * Marks a conversation with no stored record; canSendMessages rejects it as
         * ERROR_ACCOUNT_IS_NOT_ACTIVE.
         */
        const val INVALID_CONVERSATION_ID = -1L
        const val COMPOSING_IDLE_INTERVAL = 15 // send idle to peer after that interval of not typing anything
        const val COMPOSING_REFRESH_INTERVAL = 15
    }
}
