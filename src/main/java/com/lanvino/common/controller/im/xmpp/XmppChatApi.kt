/*
 * Connects the SDK's XMPP chat callbacks to the app's IM store (ImData). Outgoing text goes
 * through sendMessage, which makes sure a chat exists via startNewConversation, resolves the
 * conversation id from the cache or the store, and saves the row under a temporary
 * "PENDING-<handle>" external id. The success, failure, delivery-error and displayed callbacks
 * later find that row and update its id and status. Incoming messages are checked for duplicates
 * by external id, their chat is registered, and they are stored. mXmppChatCache ties SDK chats to
 * accounts, remote addresses and conversation ids, and is kept in sync with the store's
 * conversation events; the callbacks that touch the store run on the executor.
 */
package com.lanvino.common.controller.im.xmpp

import android.text.TextUtils
import android.util.SparseArray

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.ChatApi
import com.lanvino.common.controller.im.ImData
import com.lanvino.common.controller.im.IsComposingSource
import com.lanvino.common.controller.im.chatroom.getUserAtDomain
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.lanvino.common.controller.im.util.obfuscatedText
import com.lanvino.common.controller.im.v2.Jid
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uireusable.datatypes.ChatParserResult
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.lanvino.common.util.im.Participant
import com.counterpath.sdk.XmppAccount
import com.counterpath.sdk.XmppApiChat
import com.counterpath.sdk.XmppChat
import com.counterpath.sdk.handler.XmppChatHandler
import com.counterpath.sdk.pb.Xmppchat

import io.reactivex.disposables.CompositeDisposable

import java.util.Date
import java.util.concurrent.Executor

/**
 * Store and cache work from the SDK callbacks is posted to executor, so the callbacks themselves
 * return quickly; onIsComposingMessage is the exception and runs on the calling thread.
 */
class XmppChatApi(val executor: Executor, val accounts: IAccounts, private val isComposingSource: IsComposingSource) : XmppChatHandler {

    //
    // Private Variables
    //
    private val disposables = CompositeDisposable()
    /**
     * Lookups go by chat object, by account plus remote address, or by conversation id;
     * conversation ids are filled in lazily from several paths below.
     */
    private val mXmppChatCache = XmppChatCache()
    /**
     * Keyed by the int handle that XmppChat.sendMessage returns, holding the server message id.
     * Entries are written in onSendMessageSuccess, read by onMessageDeliveryError and
     * onMessageDisplayed, and removed only in onMessageDisplayed.
     */
    private val mTemporaryOutgoingIds = SparseArray<String>() //should contain messages waiting for delivery confirmation

    /**
     * Read from BriaGraph on every access rather than kept as a reference.
     */
    private val imData: ImData
        get() = BriaGraph.imData


    init {
        // Only XMPP-type conversations update the cache, linking a newly stored conversation's id
        // to its remote key and account.
        disposables.add(imData.conversationAdded.subscribe({ imConversationData: ImConversationData ->
            if (imConversationData.type == ChatType.XMPP.typeId) {
                mXmppChatCache.updateConversationId(imConversationData.remoteKey, imConversationData.accountId, imConversationData.id)
            }
        }, { throwable: Throwable -> Log.e(TAG, "conversationAdded: " + throwable.message) }))

        // Removal is not filtered by type; any conversation id that matches drops its cache entry.
        disposables.add(imData.conversationRemoved.subscribe({ idata: ImConversationData ->
            mXmppChatCache.removeByConversationId(idata.id)
        }, { throwable: Throwable -> Log.e(TAG, "conversationRemoved: " + throwable.message) }))
    }

    //
    // Public(ish) Methods
    //
    fun destroy() {
        // Only local state is cleared; cached SDK chats are not ended here.
        mXmppChatCache.clear()
        disposables.clear()
    }

    /**
     * Creates the SDK chat on demand when the conversation has none yet. While typing, both the
     * refresh and idle intervals are sent; stopping sends 0 for both.
     */
    fun setComposingMessage(conversationId: Long, isComposing: Boolean) {
        var chat: XmppChat? = mXmppChatCache.getXmppChat(conversationId)
        if (chat == null) {
            addXmppChatForChatId(conversationId)
            // Can still be null when addXmppChatForChatId found no conversation, account, SDK
            // account or address; the safe call below then does nothing.
            chat = mXmppChatCache.getXmppChat(conversationId) //should not be null
        }
        chat?.setComposingMessage(if (isComposing) ChatApi.COMPOSING_REFRESH_INTERVAL else 0, if (!isComposing) 0 else ChatApi.COMPOSING_IDLE_INTERVAL)
    }

    /**
     * Each lookup in the chain can fail, and it stops silently at the first null, so the caller
     * must check the cache again afterwards.
     */
    private fun addXmppChatForChatId(conversationId: Long) {
        val conversation = imData.getConversationById(conversationId)
        if (conversation != null) {
            val account = accounts.getAccount(AccountsFilter.USER_AT_DOMAIN(conversation.accountId, EAccountType.Xmpp))
            if (account != null) {
                val xmppAccount = account.getSdkXmppAccount()
                if (xmppAccount != null) {
                    val imAddress = BuddyKeyUtils.getImAdressFromNewBuddyKey(conversation.remoteKey)
                    if (imAddress != null) {
                        startNewConversation(Jid.fromString(imAddress), xmppAccount, account)
                    }
                }
            }
        }
    }

    /**
     * Returns true whenever the remote address, SDK account and text are non-null, even if nothing
     * was stored. dbIM is an existing row being resent. With isMessageReadyToSend false the
     * message is only stored, not sent. newXmppChat forces a specific chat instead of the cached
     * one.
     */
    fun sendMessage(participant: Participant, account: Account, xmppAccount: XmppAccount?, message: String?, dbIM: InstantMessageData? = null, isMessageReadyToSend: Boolean = true, newXmppChat: XmppChat? = null): Boolean {
        // Shadowed so the parameter can be reassigned with the row that gets created.
        var dbIM = dbIM
        val remoteAddress = participant.remoteAddress
        if (remoteAddress != null && xmppAccount != null && message != null) {
            // A chat is only started when the message will really be sent now; an offline save
            // needs no SDK chat.
            if (isMessageReadyToSend && !mXmppChatCache.isContaining(xmppAccount, remoteAddress)) {
                Log.d(TAG, "sendMessage: -> startNewConversation")
                startNewConversation(Jid.fromString(remoteAddress), xmppAccount, account)
            }
            val chat: XmppChat? = newXmppChat ?: mXmppChatCache.getXmppChat(xmppAccount, remoteAddress)
            // INVALID_CONVERSATION_ID stands for "not known yet", either because there is no chat
            // or because the cache has not learned the id.
            var conversationId = chat?.let { mXmppChatCache.getConversationId(it) } ?: XmppChatInfo.INVALID_CONVERSATION_ID
            if (conversationId == XmppChatInfo.INVALID_CONVERSATION_ID) {
                // Falls back to the store by participant key and writes the found id back into the
                // cache, so later sends skip this query.
                val conversation = imData.getConversationByRemoteKeyAndType(participant.key, ChatType.XMPP.typeId)
                if (conversation != null) {
                    conversationId = conversation.id!!
                    mXmppChatCache.updateConversationId(remoteAddress, participant.account, conversationId)
                }
            }
            val timeInMillis = Date().time

            Log.d(TAG, "sendMessage: Internet connection [" + isMessageReadyToSend + "] - Sending message for the first time [" + (dbIM == null) + "]")
            // There are three cases: send now (new row or resend), store a new row without
            // sending, or refuse a second offline save of an existing row.
            if (isMessageReadyToSend) {
                if (dbIM == null) {
                    // The external id becomes "PENDING-<sdk handle>", which is how
                    // onSendMessageSuccess and onSendMessageFailure later find this row.
                    dbIM = InstantMessageData.InstantMessageDataBuilder()
                            .setMessage(message)
                            .setConversationId(conversationId)
                            .setStatus(1)
                            .setTime(timeInMillis)
                            .setModTime(timeInMillis)
                            .setRemoteAddress(participant.remoteAddress)
                            .setExternalId(getTemporaryId(chat?.sendMessage(message)!!))
                            .createInstantMessageData()
                    // With no conversation id known, the participant key is passed along with the
                    // row.
                    if (conversationId == XmppChatInfo.INVALID_CONVERSATION_ID) {
                        imData.addMessage(dbIM, participant.key)
                    } else {
                        imData.addMessage(dbIM)
                    }
                } else {
                    // A resend gets the new SDK handle as its external id, replacing the old one,
                    // so the new send's callbacks match this row.
                    dbIM.externalId = getTemporaryId(chat?.sendMessage(dbIM.message)!!)
                    imData.updateMessage(dbIM)
                }
            } else if (dbIM == null) {
                // Offline rows use the timestamp as external id, not the PENDING form, so the send
                // callbacks cannot match them until they are resent.
                dbIM = InstantMessageData.InstantMessageDataBuilder()
                        .setMessage(message)
                        .setConversationId(conversationId)
                        .setStatus(1)
                        .setTime(timeInMillis)
                        .setModTime(timeInMillis)
                        .setRemoteAddress(participant.remoteAddress)
                        .setExternalId(java.lang.Long.toString(timeInMillis))
                        .createInstantMessageData()
                if (conversationId == XmppChatInfo.INVALID_CONVERSATION_ID) {
                    imData.addMessage(dbIM, participant.key)
                } else {
                    imData.addMessage(dbIM)
                }
            } else {
                // Nothing is stored or sent in this case, but the method still returns true below.
                Log.e(TAG, "sendMessage: error try to send message for a second time without internet connection")
            }
            Log.d(TAG, "sendMessage: return id " + dbIM!!.externalId)
            return true
        } else {
            Log.d(TAG, "sendMessage: unable to send message")
            return false
        }
    }

    /**
     * For example, handle 7 becomes "PENDING-7". The same function rebuilds the key from the
     * handle in the success and failure callbacks.
     */
    private fun getTemporaryId(messageId: Int): String {
        return String.format("%s-%s", EXTERNAL_ID_PREFIX, messageId)
    }

    /**
     * An existing cached chat is reused. Otherwise the new chat is put in the cache before
     * start(), so when onNewChat fires for it, it is found in the cache and not accepted a second
     * time. Both paths end in putConversation, which makes sure a stored conversation exists.
     */
    fun startNewConversation(remoteJid: Jid, xmppAccount: XmppAccount, account: Account): ChatParserResult {
        val chat: XmppChat
        if (mXmppChatCache.isContaining(xmppAccount, remoteJid.userAtDomain)) {
            chat = mXmppChatCache.getXmppChat(xmppAccount, remoteJid.userAtDomain)!!
            return putConversation(chat, remoteJid.userAtDomain)
        }
        val xa = XmppApiChat.get(xmppAccount)
        chat = xa.newChat()
        Log.d(TAG, "startNewConversation: creating xmpp chat " + chat.handle() + " '" + remoteJid.userAtDomain + "'")
        chat.addParticipant(remoteJid.userAtDomain)
        mXmppChatCache.addXmppChat(xmppAccount, remoteJid.userAtDomain, chat, account)
        chat.start()

        return putConversation(chat, remoteJid.userAtDomain)
    }

    /**
     * Does nothing when no chat is cached for this account and buddy.
     */
    fun endConversation(buddy: String, account: XmppAccount) {
        val chat = mXmppChatCache.getXmppChat(account, buddy)
        chat?.run {
            end()
            mXmppChatCache.remove(this)
        }
    }


    //
    // XmppChatHandler Interface Overrides
    //

    override fun onNewChat(xmppChat: XmppChat, newChatEvent: Xmppchat.XmppChatEvents.NewChatEvent) {
        // Events from an unknown account are dropped. A chat not in the cache (started by the
        // remote side) is accepted and cached, and its conversation id is looked up. In both cases
        // the pending messages of a known conversation are then resent through this chat.
        Log.d(TAG, "onNewChat handle: " + xmppChat.handle())
        executor.execute(Runnable {
            val account = accounts.getAccount(AccountsFilter.FROM_SDK_XMPP_ACCOUNT(xmppChat.api.account)) ?: return@Runnable
            val newBuddyKey = BuddyKeyUtils.getNewBuddyKey(EAccountType.Xmpp, getUserAtDomain(account), newChatEvent.remote)

            var conversation: ImConversationData? = null
            if (!mXmppChatCache.isContaining(xmppChat)) {
                xmppChat.accept()
                // The event's remote address becomes the cache key, together with the SDK account.
                mXmppChatCache.addXmppChat(xmppChat.api!!.account!!, newChatEvent.remote, xmppChat, account)

                val conversationData = imData.getConversationByRemoteKeyAndType(newBuddyKey, ChatType.XMPP.typeId)
                if (conversationData != null) {
                    mXmppChatCache.updateConversationId(newChatEvent.remote, account.identifier, conversationData.id)
                    conversation = conversationData
                    Log.d(TAG, "onNewChat updated")
                }
            } else {  //Is containing
                // A chat already in the cache is added again under the event's remote address.
                mXmppChatCache.addXmppChat(xmppChat.api!!.account!!, newChatEvent.remote, xmppChat, account)
            }

            // Covers the already-cached branch and a first lookup that found nothing.
            if (conversation == null) {
                conversation = imData.getConversationByRemoteKeyAndType(newBuddyKey, ChatType.XMPP.typeId)
            }
            if (conversation != null) {
                resendAllPendingMessages(conversation, account, xmppChat)
            }
        })
    }

    private fun resendAllPendingMessages(conversationData: ImConversationData, account: Account, xmppChat: XmppChat) {
        // Sends again the messages of this conversation that are still pending
        executor.execute {
            val xmppAccount = xmppChat.api.account
            val remoteAddress = BuddyKeyUtils.getImAdressFromNewBuddyKey(conversationData.remoteKey)
            val participant = Participant(remoteAddress, EAccountType.Xmpp, getUserAtDomain(xmppAccount))
            for (pendingMessage in imData.getPendingMessages(conversationData.id)) {
                sendMessage(participant, account, xmppAccount, pendingMessage.message, pendingMessage, true, xmppChat)
            }
        }
    }

    override fun onChatEnded(xmppChat: XmppChat, chatEndedEvent: Xmppchat.XmppChatEvents.ChatEndedEvent) {
        Log.d(TAG, "ChatEnded " + chatEndedEvent.xmppChatHandle)
        // The cache entry is dropped on the executor, in order with the other queued callback
        // work.
        executor.execute(Runnable { mXmppChatCache.remove(xmppChat) })
    }

    override fun onNewMessage(xmppChat: XmppChat, newMessageEvent: Xmppchat.XmppChatEvents.NewMessageEvent) {
        executor.execute(Runnable {
            // Seconds are scaled and the millisecond part is added; for example, 12 s and 345 ms
            // give 12345.
            val timestamp: Long = newMessageEvent.timestamp * 1000 + newMessageEvent.millisecond // it's in seconds, but we need milis
            Log.d(TAG, "OnNewMessage:" + newMessageEvent.messageId + " time: " + timestamp)
            val from = newMessageEvent.from
            val participant = Participant(from, EAccountType.Xmpp, getUserAtDomain(xmppChat.api.account))
            // The message id is the key for duplicate checks and storage, so a message without one
            // is dropped.
            if (TextUtils.isEmpty(newMessageEvent.messageId)) {
                CrashInDebug.with(TAG, "Message id is empty!")
                return@Runnable
            }

            xmppChat.GetRemoteSyncUniqueID2(newMessageEvent.messageId, newMessageEvent.threadId)
            // A message that already has a row with this external id is never inserted twice.
            val messageByExternalId = imData.getMessageByExternalId(newMessageEvent.messageId)
            if (messageByExternalId != null) {
                Log.d(TAG, "OnNewMessage: message already stored to db! Skipping insert.")
                return@Runnable
            }
            // A message on an unknown chat implicitly accepts and caches that chat; it is dropped
            // if the account cannot be found.
            if (!mXmppChatCache.isContaining(xmppChat)) {
                xmppChat.accept()
                val account = accounts.getAccount(AccountsFilter.FROM_SDK_XMPP_ACCOUNT(xmppChat.api.account)) ?: return@Runnable
                mXmppChatCache.addXmppChat(xmppChat.api!!.account!!, newMessageEvent.from, xmppChat, account)
            }
            var conversationId = mXmppChatCache.getConversationId(xmppChat)
            var conversationData: ImConversationData? = null
            if (conversationId == XmppChatInfo.INVALID_CONVERSATION_ID) {
                val conversation = imData.getConversationByRemoteKeyAndType(participant.key, ChatType.XMPP.typeId)
                conversationData = conversation
                // The found id is copied into the cache and used for the row unless it is -1.
                if (conversation != null && (conversation.id == null || conversation.id != -1L)) {
                    mXmppChatCache.updateConversationId(participant.remoteAddress, participant.account, conversation.id)
                    conversationId = conversation.id
                }
            }
            // When the cache already knew the id, the conversation is loaded by id to confirm it
            // still exists.
            if (conversationData == null && conversationId != XmppChatInfo.INVALID_CONVERSATION_ID) {
                conversationData = imData.getConversationById(conversationId)
            }
            val instantMessageData = InstantMessageData.InstantMessageDataBuilder()
                    .setConversationId(conversationId)
                    .setRemoteAddress(newMessageEvent.from)
                    .setStatus(10)
                    .setMessage(newMessageEvent.messageContent)
                    .setExternalId(newMessageEvent.messageId)
                    .setTime(timestamp)
                    .setModTime(timestamp)
                    .setXmppThreadId(newMessageEvent.threadId)
                    .createInstantMessageData()
            instantMessageData.uniqueID = xmppChat.GetRemoteSyncUniqueID2(newMessageEvent.messageId, newMessageEvent.threadId)
            Log.d(TAG, "Incoming message: " + instantMessageData.obfuscatedText + " extId: " + instantMessageData.externalId)

            // The cache pointed at a conversation that no longer exists, so the row is detached
            // and a debug crash is raised.
            if (conversationData == null && conversationId != XmppChatInfo.INVALID_CONVERSATION_ID) {
                instantMessageData.setConversationId(XmppChatInfo.INVALID_CONVERSATION_ID)
                CrashInDebug.with(TAG, "Cache is invalid: $conversationId")
            }

            // Rows without a confirmed conversation are added with the participant key; otherwise
            // the blocking insert is used.
            if (conversationData == null) {
                imData.addMessage(instantMessageData, participant.key)
            } else {
                imData.addMessageBlocking(instantMessageData)
            }
            // Makes sure a stored conversation exists for this sender, creating one if needed.
            putConversation(xmppChat, newMessageEvent.from)
        })
    }

    override fun onIsComposingMessage(xmppChat: XmppChat, isComposingMessageEvent: Xmppchat.XmppChatEvents.IsComposingMessageEvent) {
        Log.d(TAG, "onComposing")
        // Unknown chats are ignored, and only state 2 counts as composing; every other state
        // clears it.
        val xmppChatInfo = mXmppChatCache.getXmppChatInfo(xmppChat)
        if (xmppChatInfo != null)
            isComposingSource.setIsComposing(xmppChatInfo.conversationId, isComposingMessageEvent.state == 2)
    }

    override fun onSendMessageSuccess(xmppChat: XmppChat, sendMessageSuccessEvent: Xmppchat.XmppChatEvents.SendMessageSuccessEvent) {
        Log.d(TAG, "onSendMessageSuccess: id" + sendMessageSuccessEvent.messageId + " Handle id: " + sendMessageSuccessEvent.message)
        executor.execute(Runnable {
            // The handle-to-server-id mapping is recorded before the row lookup, so delivery-error
            // and displayed events can still be resolved even when no PENDING row matches.
            val tempId = getTemporaryId(sendMessageSuccessEvent.message)
            mTemporaryOutgoingIds.put(sendMessageSuccessEvent.message, sendMessageSuccessEvent.messageId)
            val messageData = imData.getMessageByExternalId(tempId) ?: return@Runnable
            // The row is set to status 2, and the temporary id is replaced by the server id, which
            // is what later lookups through mTemporaryOutgoingIds use.
            messageData.status = 2
            messageData.externalId = sendMessageSuccessEvent.messageId
            messageData.xmppThreadId = sendMessageSuccessEvent.threadId
            messageData.uniqueID = xmppChat.GetRemoteSyncUniqueID2(sendMessageSuccessEvent.messageId, sendMessageSuccessEvent.threadId)
            imData.updateMessage(messageData)
            Log.d(TAG, "onSendMessageSuccess: " + messageData.obfuscatedText + " extId: " + messageData.externalId)
        })
    }

    override fun onSendMessageFailure(xmppChat: XmppChat, sendMessageFailureEvent: Xmppchat.XmppChatEvents.SendMessageFailureEvent) {
        Log.d(TAG, "onSendMessageFailure: " + sendMessageFailureEvent.message)
        executor.execute(Runnable {
            val tempId = getTemporaryId(sendMessageFailureEvent.message)
            // Matched by the same PENDING key and set to status 3; no mapping is recorded for
            // failed sends.
            val messageData = imData.getMessageByExternalId(tempId) ?: return@Runnable
            messageData.status = 3
            imData.updateMessage(messageData)

        })
    }

    override fun onMessageDelivered(xmppChat: XmppChat, messageDeliveredEvent: Xmppchat.XmppChatEvents.MessageDeliveredEvent) {
        // Only logged; stored status is not changed.
        Log.d(TAG, "onMessageDelivered: status " + messageDeliveredEvent.messageDeliveryStatus + " Handle id: " + messageDeliveredEvent.message)
    }

    override fun onMessageDeliveryError(xmppChat: XmppChat, messageDeliveryErrorEvent: Xmppchat.XmppChatEvents.MessageDeliveryErrorEvent) {
        Log.d(TAG, "onMessageDeliveryError: " + messageDeliveryErrorEvent.messageDeliveryStatus)
        executor.execute(Runnable {
            // Handle id from SDK is needed to locally obtain the external id of the message.
            val externalId = mTemporaryOutgoingIds[messageDeliveryErrorEvent.message] ?: return@Runnable
            val messageData = imData.getMessageByExternalId(externalId) ?: return@Runnable
            Log.d(TAG, "onMessageDeliveryError: " + messageData.obfuscatedText + " extId: " + messageData.externalId)
            messageData.status = 5
            imData.updateMessage(messageData)
        })
    }

    override fun onMessageDisplayed(xmppChat: XmppChat, messageDisplayedEvent: Xmppchat.XmppChatEvents.MessageDisplayedEvent) {
        Log.d(TAG, "onMessageDisplayed: ")
        executor.execute(Runnable {
            // Status 6 is set if the row exists. The mapping is removed afterwards either way, so
            // later events for this handle are ignored.
            val externalId = mTemporaryOutgoingIds[messageDisplayedEvent.message] ?: return@Runnable
            val messageData = imData.getMessageByExternalId(externalId)
            if (messageData != null) {
                messageData.status = 6
                imData.updateMessage(messageData)
            }
            mTemporaryOutgoingIds.remove(messageDisplayedEvent.message)
        })
    }

    override fun onNotifyMessageDeliveredSuccess(xmppChat: XmppChat, notifyMessageDeliveredSuccessEvent: Xmppchat.XmppChatEvents.NotifyMessageDeliveredSuccessEvent) {
        // This callback and the ones below are only logged.
        Log.d(TAG, "onNotifyMessageDeliveredSuccess: ")
    }

    override fun onNotifyMessageDisplayedSuccess(xmppChat: XmppChat, notifyMessageDisplayedSuccessEvent: Xmppchat.XmppChatEvents.NotifyMessageDisplayedSuccessEvent) {
        Log.d(TAG, "onNotifyMessageDisplayedSuccess: ")
    }

    override fun onValidateChatHandleResult(xmppChat: XmppChat, validateChatHandleResultEvent: Xmppchat.XmppChatEvents.ValidateChatHandleResultEvent) {
        Log.d(TAG, "onValidateChatHandleResult: ")
    }

    override fun onError(xmppChat: XmppChat, errorEvent: Xmppchat.XmppChatEvents.ErrorEvent) {
        Log.d(TAG, "onError: " + errorEvent.errorText)
    }

    //
    // Private Methods
    //
    private fun putConversation(xmppChat: XmppChat, remoteAddress: String): ChatParserResult {
        // The buddy key is built from the account's username@domain and the remote address. A
        // conversation row is created only when none is stored and this chat has not already
        // started one, which stops repeated calls from inserting duplicates. Otherwise the cache
        // gets the stored id, or -1 while a started insert has not been found yet.
        val acc = xmppChat.api.account
        val senderAddr = acc.settings.username + "@" + acc.settings.domain
        val participants: String = BuddyKeyUtils.getNewBuddyKey(EAccountType.Xmpp, senderAddr, remoteAddress)
        var conversationData = imData.getConversationByRemoteKeyAndType(participants, ChatType.XMPP.typeId)
        val buddy = BriaGraph.buddies.getBuddyByNewKey(participants)
        val xmppChatInfo = mXmppChatCache.getXmppChatInfo(xmppChat)
        if (conversationData == null && !(xmppChatInfo != null && xmppChatInfo.isDbSavingInitiated)) {
            conversationData= ImConversationData.ImConversationDataBuilder()
                    .setAccountId(senderAddr)
                    .setDisplayName(buddy?.displayName ?: "")
                    .setModTime(Date().time)
                    .setType(ChatType.XMPP.typeId)
                    .setParticipants(participants)
                    .setRemoteKey(participants)
                    .createImConversationData().apply {
                        // The cache id is not set in this branch; the conversationAdded
                        // subscription sets it when that event arrives.
                        imData.addConversationBlocking(this)
                    }
            if (xmppChatInfo != null)
                xmppChatInfo.dbSavinginitiated() //once db saving is initiated, don't trigger it more than once.
        } else {
            mXmppChatCache.updateConversationId(remoteAddress, senderAddr, if (conversationData != null) conversationData.id else -1L)
        }
        // The returned conversation can be null when saving was already started but no row was
        // found.
        return ChatParserResult(null, conversationData, 1, null)
    }

    fun clearCacheForAccount(xmppAccount: XmppAccount) {
        // Drops only the cache entries of this account; the chats themselves are not ended.
        mXmppChatCache.clear(xmppAccount)
    }

    companion object {
        private const val TAG = "XmppChatApi"
        /**
         * Marks temporary external ids of sent rows that the server has not confirmed yet.
         */
        private const val EXTERNAL_ID_PREFIX = "PENDING"
    }
}
