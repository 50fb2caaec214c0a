/*
 * Mirrors changes of XMPP conversations in the local IM store onto remote sync servers, with one
 * connection per syncing account. ImData hands each SyncTask to execute. The task runs on the
 * executor only while a storage provider is set and the task's shouldHandle, through the accept
 * methods, says this module takes it. The task then calls back into add, remove, updateAsSeen or
 * fetchMoreMessages, which first record a SyncRequestEntity in the sync table and then hand it to
 * the account's Module, so the request is kept even when the account has no connection. The
 * connections map is rebuilt by updateConnections on account events and guarded by the instance
 * lock, which destroyInstance also takes.
 */
package com.lanvino.common.controller.im.remotestorage

import android.app.Application
import com.counterpath.sdk.SipRemoteSyncApi
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.AccountsChangeInfo
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.IAccountsChangeObserver
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.controller.im.ImData
import com.lanvino.common.controller.im.ImLocalStorage
import com.lanvino.common.controller.im.remotestorage.smssync.Kind
import com.lanvino.common.controller.im.remotestorage.smssync.Module
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.lanvino.common.controller.im.storiodb.entities.isFileTransfer
import com.lanvino.common.controller.im.storiodb.sync.RecordType
import com.lanvino.common.controller.im.storiodb.sync.RequestType
import com.lanvino.common.controller.im.storiodb.sync.SyncRequestEntity
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.sdkwrapper.SipStackManagerInstanceObservable
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import java.util.concurrent.Executor

/**
 * The remote sync of XMPP messages: attached to [ImData], it takes the changes of XMPP
 * conversations whose account syncs (the remote sync feature on and the account's
 * RemoteSyncEnabled) and keeps them as pending requests in the store's sync table. Each such account,
 * while registered, has a sync connection to its RemoteSyncServer that sends them and stores what
 * the server has (its state shown through BriaGraph.xmppSyncUiHelper). Like the SMS module, a
 * message still waiting to be synced is deleted locally together with its request instead of
 * asking the server.
 */
class RemoteSyncMessagesModule(
        private val application: Application,
        private val accounts: IAccounts,
        private val imData: ImData,
        private val settings: Settings,
        private val executor: Executor) : SyncModule, AcceptSyncItemVisitor, SyncExecutor {

    /**
     * Provider of the local store, set by initStorage and cleared by destroyInstance. While it is
     * null, updateConnections does nothing, execute skips every task and store() throws. Modules
     * are given ::store, so they read this field anew on every storage call.
     */
    private var storage: (() -> ImLocalStorage)? = null

    /** The sync connections of the accounts that sync now, by their user@domain. */
    private val connections = HashMap<String, Pair<Account, Module>>()

    /**
     * One object watches both registration states and the account list, and any such change
     * re-runs updateConnections. Per-channel state changes are ignored.
     */
    private val accountsObserver = object : IAccountsStateObserver, IAccountsChangeObserver {
        override fun onStateChanged(account: Account, state: ERegistrationState) = updateConnections()
        override fun onChannelStateChanged(account: Account, channel: AbstractRegistrationManager.RegistrationChannelId, state: IRegistrationChannelState) = Unit
        override fun onAccountsChanged(changes: AccountsChangeInfo) = updateConnections()
    }

    /**
     * updateConnections returns at once while storage is unset, and initStorage does not call it.
     * So unless attachSyncModule has set storage by this point, the first connections appear only
     * on the next account event.
     */
    init {
        imData.attachSyncModule(this)
        accounts.attachStateObserver(accountsObserver)
        accounts.attachChangeObserver(accountsObserver)
        updateConnections()
    }

    /**
     * Observers are detached first so no account event starts new connections. Storage is cleared
     * before the teardown so tasks still queued on the executor skip their work. The block takes
     * the same lock as updateConnections, so an update running on another thread finishes before
     * the map is emptied.
     */
    fun destroyInstance() {
        accounts.detachStateObserver(accountsObserver)
        accounts.detachChangeObserver(accountsObserver)
        imData.detachSyncModule(this)
        storage = null
        synchronized(this) {
            connections.values.forEach { (account, module) -> module.dispose(); BriaGraph.xmppSyncUiHelper.remove(account) }
            connections.clear()
        }
    }

    /** Connects the registered accounts that sync, and disconnects those that no longer do. */
    @Synchronized
    private fun updateConnections() {
        if (storage == null) return
        // Keys are Kind.userAtDomain of each account: its user name, '@', and its domain passed
        // through removePortFromDomain. An account is kept here only while it is Registered and
        // listed by syncingAccountIds; otherwise its connection is disposed below.
        val syncing = accounts.getAccounts()
                .filter { it.getState() == ERegistrationState.Registered && userAtDomain(it) in syncingAccountIds() }
                .associateBy { userAtDomain(it) }
        (connections.keys - syncing.keys).forEach { id ->
            connections.remove(id)?.let { (account, module) ->
                module.dispose()
                // The UI state goes with the module, so xmppSyncUiHelper stops showing a disposed
                // connection.
                BriaGraph.xmppSyncUiHelper.remove(account)
            }
        }
        (syncing - connections.keys).forEach { (id, account) ->
            val module = Module(account.data, ::store, application,
                    SipRemoteSyncApi.get(SipStackManagerInstanceObservable.start(application).sipPhone), Kind.XMPP)
            // Only accounts whose key is new get a Module. An account that stays registered and
            // syncing keeps its existing Module even when its account settings change, since its
            // key stays the same.
            connections[id] = account to module
            BriaGraph.xmppSyncUiHelper.add(account, module.state)
        }
    }

    /** The sync connection of the conversation's account, null while it has none. */
    @Synchronized
    private fun connectionOf(conversation: ImConversationData): Module? = connections[conversation.accountId]?.second

    /**
     * Looks up the message's conversation in the store. The result is null when that conversation
     * is gone or its account (conversation.accountId, compared with the same user@domain keys) has
     * no connection.
     */
    private fun connectionOf(item: InstantMessageData): Module? = store().getConversationById(item.conversationId)?.let { connectionOf(it) }

    override fun initStorage(storage: () -> ImLocalStorage) {
        this.storage = storage
    }

    /**
     * storage is checked again inside the runnable because destroyInstance may clear it after the
     * task was queued. Exceptions are handed to CrashInDebug instead of escaping onto the
     * executor's thread.
     */
    override fun execute(task: SyncTask) {
        executor.execute {
            try {
                if (storage != null && task.shouldHandle(this)) {
                    task.execute(this)
                }
            } catch (e: Exception) {
                CrashInDebug.with(TAG, e)
            }
        }
    }

    /** The user@domain (without port) of the XMPP accounts that sync. */
    private fun syncingAccountIds(): Set<String> {
        // With the feature off the set is empty, so accept rejects every conversation and
        // updateConnections disconnects every account.
        if (!settings.getBool(ESetting.FeatureRemoteSync)) {
            return emptySet()
        }
        return accounts.getAccounts().filter { it.type == EAccountType.Xmpp && it.getBool(EAccountSetting.RemoteSyncEnabled) }
                .map { userAtDomain(it) }.toSet()
    }

    private fun userAtDomain(account: Account): String = Kind.userAtDomain(account.data)

    // AcceptSyncItemVisitor

    override fun accept(item: ImConversationData): Boolean = item.isXmpp && syncingAccountIds().contains(item.accountId)

    /**
     * File transfers are never synced, and a message whose conversation is no longer stored is
     * rejected.
     */
    override fun accept(item: InstantMessageData): Boolean {
        if (item.isFileTransfer()) return false
        val conversation = store().getConversationById(item.conversationId) ?: return false
        return accept(conversation)
    }

    /**
     * A batch is all or nothing: an empty list, or a single file transfer among the messages,
     * makes the whole task rejected.
     */
    override fun accept(items: List<InstantMessageData>): Boolean = items.isNotEmpty() && items.all { accept(it) }

    // SyncExecutor

    private fun store(): ImLocalStorage = storage?.invoke() ?: throw IllegalStateException("storage not set")

    /**
     * The request is stored before the connection sees it, so it already has its row id, which
     * Module uses to re-read the row before sending. With no connection the request just stays in
     * the sync table.
     */
    private fun request(item: InstantMessageData, type: RequestType): SyncRequestEntity {
        val request = SyncRequestEntity.generateFrom(item, type)
        request.id = store().syncDao.add(request)
        return request
    }

    /**
     * A SYNC_ITEM request is dropped once the server confirms the message (Module.onItemsSynced),
     * so a pending one means the server does not have the message yet.
     */
    private fun pendingSync(item: InstantMessageData) =
            store().syncDao.getPendingRequest(item.id, RequestType.SYNC_ITEM, RecordType.IM)

    override fun add(item: InstantMessageData) {
        val request = request(item, RequestType.SYNC_ITEM)
        connectionOf(item)?.add(item, request)
    }

    override fun add(items: List<InstantMessageData>) = items.forEach { add(it) }

    /**
     * Example: a message sent while offline still has its SYNC_ITEM request, so it is removed here
     * together with that request and nothing reaches the server. A synced message instead gets a
     * DELETE_ITEM request and is removed locally by the connection: at once if it has no server
     * id, otherwise when the server reports the deletion.
     */
    override fun remove(item: InstantMessageData) {
        val pending = pendingSync(item)
        if (pending != null) {
            store().removeMessage(item)
            store().syncDao.delete(pending)
        } else {
            val request = request(item, RequestType.DELETE_ITEM)
            connectionOf(item)?.remove(item, request)
        }
    }

    override fun remove(items: List<InstantMessageData>) = items.forEach { remove(it) }

    /**
     * Deleting a conversation makes its pending seen update and every pending message request
     * moot, so they are deleted before the conversation's DELETE_ITEM request is stored.
     */
    override fun remove(conversation: ImConversationData) {
        store().syncDao.getPendingRequest(conversation.id, RequestType.UPDATE_AS_SEEN, RecordType.CONVERSATION)
                ?.let { store().syncDao.delete(it) }
        val messageRequests = store().syncDao.getAllPendingImRequestsByConversation(conversation.id)
        if (messageRequests.isNotEmpty()) {
            store().syncDao.delete(messageRequests.map { it.requset })
        }
        val request = SyncRequestEntity.generateFrom(conversation, RequestType.DELETE_ITEM)
        request.id = store().syncDao.add(request)
        connectionOf(conversation)?.remove(conversation, request)
    }

    override fun updateAsSeen(item: InstantMessageData) {
        // A message the server does not have yet gets no seen request at all.
        if (pendingSync(item) == null) {
            val request = request(item, RequestType.UPDATE_AS_SEEN)
            connectionOf(item)?.updateAsSeen(item, request)
        }
    }

    override fun updateAsSeen(items: List<InstantMessageData>) = items.forEach { updateAsSeen(it) }

    override fun updateAsSeen(conversation: ImConversationData) {
        // At most one pending seen request is kept per conversation; a repeat is not stored.
        if (store().syncDao.getPendingRequest(conversation.id, RequestType.UPDATE_AS_SEEN, RecordType.CONVERSATION) == null) {
            val request = SyncRequestEntity.generateFrom(conversation, RequestType.UPDATE_AS_SEEN)
            request.id = store().syncDao.add(request)
            connectionOf(conversation)?.updateAsSeen(conversation, request)
        }
    }

    /** Asks the account's sync connection for older messages; they are stored when they come. */
    override fun fetchMoreMessages(conversation: ImConversationData, offset: Int, count: Int) {
        Log.d(TAG, "fetch $count more messages from $offset for conversation ${conversation.id}")
        // The argument order differs: this method takes offset then count, while
        // Module.fetchMoreMessages takes count then offset. So offset 40 and count 20 arrive there
        // as count 20 and offset 40.
        connectionOf(conversation)?.fetchMoreMessages(conversation, count, offset)
    }

    companion object {
        private const val TAG = "RemoteSyncMessagesModule"
    }
}
