/*
 * Turns SIP instant-message SDK callbacks into stored conversations and messages, and sends
 * outgoing IM or SMS text and typing notices through the SDK. An incoming message is filtered by
 * MIME type and account settings, its sender address is normalized, a conversation is found or
 * created by putConversation, and the message is added to imData unless it repeats the last one.
 * Outgoing sends record each tracked SipInstantMessage in mOutgoingMessages with its external id,
 * so the later success or failure callback can find the stored message and update its status.
 * Composing events are handed to the executor before they touch accounts and conversations.
 */
package com.lanvino.common.controller.im.sip

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.ChatApi
import com.lanvino.common.controller.im.ImData
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.IsComposingSource
import com.lanvino.common.controller.im.chatroom.getUserAtDomain
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.lanvino.common.controller.im.util.ImHelper
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.uireusable.datatypes.ChatParserResult
import com.lanvino.common.util.Log
import com.lanvino.common.util.SipAddressUtils
import com.lanvino.common.util.genband.FriendUtils
import com.lanvino.common.util.im.Participant
import com.lanvino.common.util.im.ParticipantsSet
import com.lanvino.common.util.im.SdkStringCutter
import com.counterpath.sdk.SipAccount
import com.counterpath.sdk.SipInstantMessage
import com.counterpath.sdk.SipInstantMessageApi
import com.counterpath.sdk.handler.SipInstantMessageHandler
import com.counterpath.sdk.pb.Account.SipHeader
import com.counterpath.sdk.pb.Im
import java.util.Date
import java.util.concurrent.Executor

/**
 * The SDK invokes the SipInstantMessageHandler overrides;
 * resolveIncomingMessageTypeForSipTransport picks the ChatType of each incoming message from its
 * account, message type and non-standard headers, and executor is used only by
 * onIsComposingMessageEvent.
 */
class SipChatApi(
    private val mChatApi: ChatApi, private val mSettingsCtrl: ISettingsReader<ESetting>,
    private val mAccounts: IAccounts, private val imData: ImData, private val executor: Executor,
    private val resolveIncomingMessageTypeForSipTransport: (Account, String, List<SipHeader>) -> ChatType,
    private val isComposingSource: IsComposingSource
) : SipInstantMessageHandler {

    /**
     * Links each sent SipInstantMessage to the external id stored with its message row;
     * sendMessage adds entries and the success and failure callbacks remove them.
     */
    private val mOutgoingMessages = HashMap<SipInstantMessage, String>()
    private val mSipCache = HashMap<String, String>()

    /**
     * Both the global setting and the account's own flag must be true; either one false disables
     * IM presence for this account.
     */
    private fun isImPresenceEnabled(acc: Account): Boolean {
        return (mSettingsCtrl.getBool(ESetting.ImPresence) && acc.getBool(EAccountSetting.IsIMPresence))
    }

    /**
     * Same two-level rule as isImPresenceEnabled, for SMS.
     */
    private fun isSmsEnabled(acc: Account): Boolean {
        return (mSettingsCtrl.getBool(ESetting.Sms) && acc.getBool(EAccountSetting.IsSMS))
    }

    override fun onIncomingInstantMessageEvent(
        im: SipInstantMessage,
        evt: Im.ImEvents.IncomingInstantMessageEvent
    ) {
        Log.i("SipChatApi", "onIncomingInstantMessageEvent " + evt.messageType)

        // Only plain text and HTML bodies are handled; any other MIME type returns before the
        // account lookup and before acceptIncoming is called.
        if (evt.mimeType != "text/plain" && evt.mimeType != "text/html") {
            return
        }

        val account = mAccounts.getAccount(AccountsFilter.FROM_SDK_SIP_ACCOUNT(im.api.account))
        if (account == null) {
            Log.e("SipChatApi", "onIncomingInstantMessageEvent error, account is null!")
            return
        }

        // The message is kept if either IM presence or SMS is enabled; it is dropped only when
        // both are off.
        if (!isImPresenceEnabled(account) && !isSmsEnabled(account)) {
            //IM and SMS disabled, ignore the message.
            return
        }

        val messageType = evt.messageType
        val messageHeaders = evt.nonStandardHeaders

        // The !! throws if the event carries no message type.
        val chatType =
            resolveIncomingMessageTypeForSipTransport(account, messageType!!, messageHeaders)
        var remoteAddress = evt.from.address
        remoteAddress = SipAddressUtils.unSipify(remoteAddress)
        // With the Genband feature on, FriendUtils rewrites the address against the account;
        // otherwise processRemoteAddress strips extras and the port.
        remoteAddress = if (mSettingsCtrl.getBool(ESetting.FeatureGenband)) {
            FriendUtils.replaceIpWithDomain(remoteAddress, account)
        } else {
            processRemoteAddress(remoteAddress)
        }

        // Incoming and outgoing messages both take their external id from getSipMsgUniqueId, so
        // ids stored in imData share one format.
        val externalId = ImpsUtils.getSipMsgUniqueId(im)
        im.acceptIncoming()
        val userAtDomainForAccount = getUserAtDomain(account)
        val remoteKey = BuddyKeyUtils.getNewBuddyKey(EAccountType.Sip, userAtDomainForAccount, remoteAddress)
        val recipient = Participant(remoteKey)
        val participants = ParticipantsSet(listOf(recipient))
        // Passing true lets putConversation merge an incoming SMS into an existing SMS
        // conversation whose number is written differently.
        val convo = putConversation(account, participants, evt.from.displayName, chatType.typeId, true)

        val processedMsg = ImHelper.processIncomingMessage(evt.content, evt.mimeType)
        val date = Date()
        val data = InstantMessageData.InstantMessageDataBuilder()
            .setConversationId(convo.id)
            .setRemoteAddress(remoteAddress)
            .setStatus(10)
            .setMessage(processedMsg)
            .setExternalId(externalId)
            .setTime(date.time)
            .setModTime(date.time)
            .createInstantMessageData()
        val lastMessage = imData.lastAddedMessage
        // Only the most recently added message is compared, so a repeat that arrives after some
        // other message is stored again.
        if (isDuplicate(data!!, lastMessage)) {
            //exclude each second IM for a case of receiving the same IM twice
            Log.d("SipChatApi", "Skipping duplicate message")
            return
        }
        imData.addMessage(data)
    }

    private fun isDuplicate(data: InstantMessageData, lastMessage: InstantMessageData?): Boolean {
        return ImHelper.isDuplicate(data, lastMessage)
    }

    /**
     * Extras are removed before the port, and removePortFromDomain is given the already-stripped
     * address.
     */
    private fun processRemoteAddress(remoteAddress: String): String {
        var remoteAddress = remoteAddress
        val withoutExtras = ImpsUtils.removeExtraStrFromAddress(remoteAddress)
        remoteAddress = ImpsUtils.removePortFromDomain(withoutExtras)
        return remoteAddress
    }


    override fun onOutgoingInstantMessageSuccessEvent(
        im: SipInstantMessage,
        evt: Im.ImEvents.OutgoingInstantMessageSuccessEvent
    ) {
        Log.i("SipChatApi", "onOutgoingInstantMessageSuccessEvent" + evt.signalingResponseText)
        // When the message row is not found, the map entry is still removed, so a callback for the
        // same im after that takes the error branch.
        if (mOutgoingMessages.containsKey(im)) {
            val id = mOutgoingMessages[im]
            if (id != null) {
                val imData = imData.getMessageByExternalId(id)
                imData?.let {
                    // Status 2 is written only on this success path; sendMessage stores outgoing
                    // rows with status 1.
                    imData.setStatus(2)
                    this@SipChatApi.imData.updateMessage(imData)
                }
            }

            mOutgoingMessages.remove(im)
        } else {
            Log.e("SipChatApi", "outgoing message is not in outgoing messages! ")
        }
    }

    override fun onOutgoingInstantMessageFailureEvent(
        im: SipInstantMessage,
        evt: Im.ImEvents.OutgoingInstantMessageFailureEvent
    ) {
        Log.i(
            "SipChatApi", "onOutgoingInstantMessageFailureEvent"
                    + " code: " + evt.signalingStatusCode
                    + " text: " + evt.signalingResponseText
        )
        // Follows the same lookup and removal as the success callback, but also reports the
        // failure and records the code.
        if (mOutgoingMessages.containsKey(im)) {
            val id = mOutgoingMessages[im]
            if (id != null) {
                val imData = imData.getMessageByExternalId(id)
                imData?.let {
                    // Listeners are told about the failure, with the signaling code, text and
                    // conversation id, before the row is updated.
                    mChatApi.fireOnMessageDeliveryFailed(
                        evt.signalingStatusCode,
                        evt.signalingResponseText,
                        imData.conversationId
                    )

                    imData.setStatus(3)
                    // The SIP status code is kept on the message as its error value beside status
                    // 3.
                    imData.error = evt.signalingStatusCode
                    this@SipChatApi.imData.updateMessage(imData)
                }
            }

            mOutgoingMessages.remove(im)
        } else {
            Log.e(
                "SipChatApi",
                "outgoing message is not in outgoing messages! " + evt.signalingResponseText
            )
        }
    }

    override fun onIsComposingMessageEvent(
        im: SipInstantMessage,
        evt: Im.ImEvents.IsComposingMessageEvent
    ) {
        // All work runs on the executor, so the SDK callback returns at once and the account and
        // conversation lookups happen off its thread.
        executor.execute(Runnable {
            Log.d("SipChatApi", "Composing: " + evt.isComposingMessageState)
            val acc = mAccounts.getAccount(AccountsFilter.FROM_SDK_SIP_ACCOUNT(im.api.account))
            if (acc == null) {
                Log.w("SipChatApi", "Account not found: " + im.api.account.handle())
                return@Runnable
            }
            val userAtDomainForAccount = ImpsUtils.getUserAtDomainForAccount(acc)
            // Typing state is applied only when IM presence is enabled; the SMS switch has no
            // effect here.
            if (isImPresenceEnabled(acc)) {
                val remoteKey = BuddyKeyUtils.getNewBuddyKey(
                    EAccountType.Sip,
                    userAtDomainForAccount,
                    ImpsUtils.cleanupUri(evt.from.address)
                )
                // The lookup uses ChatType.SIP only, so a matching conversation of any other type
                // is not found and nothing is updated.
                val convo =
                    imData.getConversationByRemoteKeyAndType(remoteKey, ChatType.SIP.typeId)
                if (convo?.getId() != null) {
                    // Only the Active state counts as typing; every other composing state clears
                    // it.
                    isComposingSource.setIsComposing(
                        convo.getId(),
                        evt.isComposingMessageState == Im.IsComposingState_Active
                    )
                }
            }
        })
    }

    /**
     * Results of sent composing notices are only logged; nothing is stored.
     */
    override fun onIsComposingMessageSuccessEvent(
        sipInstantMessage: SipInstantMessage,
        event: Im.ImEvents.IsComposingMessageSuccessEvent
    ) {
        Log.d("SipChatApi", "onIsComposingMessageSuccessEvent: " + sipInstantMessage.handle())
    }

    override fun onIsComposingMessageFailureEvent(
        sipInstantMessage: SipInstantMessage,
        event: Im.ImEvents.IsComposingMessageFailureEvent
    ) {
        Log.d("SipChatApi", "onIsComposingMessageFailureEvent: " + sipInstantMessage.handle())
    }

    /**
     * Finds the conversation for these participants and chat type, or creates one. The lookup key
     * is the serialized participant keys, so the same participants under another type get a
     * separate conversation.
     */
    private fun putConversation(
        account: Account,
        participants: ParticipantsSet, displayName: String?, chatType: Int,
        isIncomingMessage: Boolean = false
    ): ImConversationData {
        var conversation: ImConversationData? = null
        var matchedConversation: ImConversationData? = null
        val remoteKey = participants.serializedParticipantKeys
        var isIncomingSMS = false
        // The number-matching fallback below applies only to incoming messages of SMS type.
        if (isIncomingMessage && chatType == ChatType.SMS.typeId) {
            isIncomingSMS = true
        }
        conversation =
            imData.getConversationByRemoteKeyAndType(remoteKey, chatType)

        if (isIncomingSMS && conversation == null) {
            //Check if the conversation already exists, but in different dialog
            //e.g. there is SMS conversation with "16508008000" and a new
            //session arrives to "(650)8008000". The conversation model must be updated with a new dialog code.
            val incomingNumber = ImpsUtils.getUsernameFromAddress(participants.getFirst()?.remoteAddress)
            // Each stored SMS conversation's first participant username is compared with the
            // incoming number through isSameSMSNumber.
            val smsConversations = imData.getAllConversationsByType(ChatType.SMS)
            for (conv in smsConversations) {
                val participant = Participant(conv.getRemoteKey())
                val participantUsername = ImpsUtils.getUsernameFromAddress(participant.remoteAddress)
                if (ImpsUtils.isSameSMSNumber(participantUsername, incomingNumber)) {
                    Log.d(
                        "SipChatApi",
                        "SMS number '$incomingNumber' matches with '$participant'"
                    )
                    // The first match is re-keyed to the new remote key, saved and returned; later
                    // SMS conversations are not checked.
                    matchedConversation = conv
                    matchedConversation.setRemoteKey(remoteKey)
                    matchedConversation.setParticipants(remoteKey)
                    imData.updateConversation(matchedConversation)
                    return matchedConversation
                }
            }
        }

        if (conversation == null) {
            val accountId = getUserAtDomain(account)
            val participant = participants.list.firstOrNull()
            val nameFromBuddy = participant?.buddy?.displayName
            // The display name falls back from the first participant's buddy name to the given
            // name, then to an empty string.
            conversation = ImConversationData.ImConversationDataBuilder()
                .setAccountId(accountId)
                .setDisplayName(nameFromBuddy ?: displayName ?: "")
                .setModTime(Date().time)
                .setType(chatType)
                .setParticipants(remoteKey)
                .setRemoteKey(remoteKey)
                .createImConversationData()
            imData.addConversationBlocking(conversation!!)
        }

        return conversation!!
    }

    fun sendMessage(
        participants: ParticipantsSet,
        account: Account,
        sipAccount: SipAccount,
        message: String,
        type: ChatType
    ) {
        val imApi = SipInstantMessageApi.get(sipAccount)
        if (imApi == null) {
            Log.e("SipChatApi", "Unexpected case - Instant message API is null")
            return
        }

        val chunks: MutableList<String> = mutableListOf(message)
        // Splitting is done only for SMS on accounts with SplitSMS on; otherwise the whole message
        // is one chunk, even when it is longer than SMS_MAX_MESSAGE.
        if (type == ChatType.SMS && account.getBool(EAccountSetting.SplitSMS)) {
            chunks.clear()
            val split = SdkStringCutter.splitWithMaxSize(message, SMS_MAX_MESSAGE)
            chunks.addAll(split)
        }

        // Without splitting the list always holds the original message, so only the split branch
        // can leave it empty.
        if (chunks.isEmpty()) {
            Log.e("SipChatApi", "Unexpected case - nothing to send.")
            return
        }

        for (messageText in chunks) {
            // The flag resets for every chunk, so each chunk goes to all participants but only the
            // send to the first participant is tracked and stored.
            var isFirst = true
            val mimeType =
                when (type) {
                    ChatType.SMS -> "SMS"
                    else -> "IM" // every non-SMS type is sent as IM
                }
            // The !! throws when a participant key yields no IM address, after any earlier
            // participants have already been sent this chunk.
            participants.toList().forEach { buddy ->
                val buddyName = SipAddressUtils.sipify(BuddyKeyUtils.getImAdressFromNewBuddyKey(buddy.key)!!)
                val im = imApi.sendMessage(
                    buddyName, messageText, //msg text
                    1,
                    mimeType
                )
                if (isFirst) {
                    isFirst = false
                    var remoteAddress = BuddyKeyUtils.getImAdressFromNewBuddyKey(buddy.key)!!
                    // A bare user part gets the SIP account's domain, e.g. "alice" becomes
                    // "alice@" followed by that domain.
                    if (!remoteAddress.contains("@")) {
                        remoteAddress = "$remoteAddress@${sipAccount.settings.domain}"
                    }
                    val id = ImpsUtils.getSipMsgUniqueId(im)
                    // The tracked im keys the pending entry that the success or failure callback
                    // later looks up.
                    mOutgoingMessages[im] = id

                    val date = Date()

                    // This is called once per chunk with the same participants and type, so every
                    // chunk is looked up under the same key.
                    val convo = putConversation(account, participants, "", type.typeId)
                    val data = InstantMessageData.InstantMessageDataBuilder()
                        .setMessage(messageText)
                        .setConversationId(convo.id)
                        .setStatus(1)
                        .setTime(date.time)
                        .setModTime(date.time)
                        .setRemoteAddress(remoteAddress)
                        .setExternalId(id)
                        .createInstantMessageData()

                    // Stored with status 1; the delivery callbacks later overwrite that status.
                    imData.addMessage(data!!)
                }
            }
        }
        Log.d("SipChatApi", "Message sent.")
    }

    /**
     * Creates the conversation, or reuses the existing one for these participants and type,
     * without sending anything; the first result field is left null.
     */
    fun startNewConversation(
        participantsSet: ParticipantsSet,
        account: Account,
        type: ChatType
    ): ChatParserResult {
        val convo = putConversation(account, participantsSet, "", type.typeId)
        return ChatParserResult(null, convo)
    }

    fun setComposingMessage(conversationId: Long, isTyping: Boolean) {
        val convo = imData.getConversationById(conversationId)
        if (convo != null) {
            val username = ImpsUtils.removeDomainFromAddress(convo.accountId)
            val domain = ImpsUtils.getDomainFromAddress(convo.accountId)
            val account = mAccounts.getAccount(
                AccountsFilter.USER_AND_DOMAIN(
                    username,
                    domain,
                    EAccountType.Sip
                )
            )

            // Nothing is sent when the conversation, the account or its SDK SIP account is
            // missing.
            if (account != null && account.sdkSipAccount != null) {
                val imApi = SipInstantMessageApi.get(account.sdkSipAccount)
                // Nothing is sent when the participants key yields no IM address. Both intervals
                // are 0 when not typing.
                BuddyKeyUtils.getImAdressFromNewBuddyKey(convo.participants)?.let { remoteAddress ->
                    imApi.sendComposingMessage(
                        SipAddressUtils.sipify(remoteAddress),
                        Im.MimeType_TextPlain,
                        if (isTyping) ChatApi.COMPOSING_REFRESH_INTERVAL else 0,
                        if (!isTyping) 0 else ChatApi.COMPOSING_IDLE_INTERVAL
                    )
                }
            }
        }
    }

    fun destroy() {
        mSipCache.clear()
    }

    companion object {
        // Maximum length of one part when an SMS is split.
        const val SMS_MAX_MESSAGE = 160
    }
}
