package com.lanvino.common.controller.im.remotestorage

import android.app.Application
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.im.ImData
import com.lanvino.common.controller.im.ImLocalStorage
import com.lanvino.common.controller.im.ImpsUtils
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
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import java.util.concurrent.Executor

/**
 * The remote sync of XMPP messages: attached to [ImData], it takes the changes of XMPP
 * conversations whose account syncs (the remote sync feature on and the account's
 * RemoteSyncEnabled) and keeps them as pending requests in the store's sync table, where the
 * account's sync connection picks them up. Like the SMS module, a message still waiting to be
 * synced is deleted locally together with its request instead of asking the server.
 */
class RemoteSyncMessagesModule(
        @Suppress("UNUSED_PARAMETER") application: Application,
        private val accounts: IAccounts,
        private val imData: ImData,
        private val settings: Settings,
        private val executor: Executor) : SyncModule, AcceptSyncItemVisitor, SyncExecutor {

    private var storage: (() -> ImLocalStorage)? = null

    init {
        imData.attachSyncModule(this)
    }

    fun destroyInstance() {
        imData.detachSyncModule(this)
        storage = null
    }

    override fun initStorage(storage: () -> ImLocalStorage) {
        this.storage = storage
    }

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
        if (!settings.getBool(ESetting.FeatureRemoteSync)) {
            return emptySet()
        }
        return accounts.getAccounts().filter { it.type == EAccountType.Xmpp && it.getBool(EAccountSetting.RemoteSyncEnabled) }
                .map { userAtDomain(it) }.toSet()
    }

    private fun userAtDomain(account: Account): String =
            account.getStr(EAccountSetting.UserName) + "@" + ImpsUtils.removePortFromDomain(account.getStr(EAccountSetting.Domain))

    // AcceptSyncItemVisitor

    override fun accept(item: ImConversationData): Boolean = item.isXmpp && syncingAccountIds().contains(item.accountId)

    override fun accept(item: InstantMessageData): Boolean {
        if (item.isFileTransfer()) return false
        val conversation = store().getConversationById(item.conversationId) ?: return false
        return accept(conversation)
    }

    override fun accept(items: List<InstantMessageData>): Boolean = items.isNotEmpty() && items.all { accept(it) }

    // SyncExecutor

    private fun store(): ImLocalStorage = storage?.invoke() ?: throw IllegalStateException("storage not set")

    private fun request(item: InstantMessageData, type: RequestType) {
        val request = SyncRequestEntity.generateFrom(item, type)
        request.id = store().syncDao.add(request)
    }

    private fun pendingSync(item: InstantMessageData) =
            store().syncDao.getPendingRequest(item.id, RequestType.SYNC_ITEM, RecordType.IM)

    override fun add(item: InstantMessageData) = request(item, RequestType.SYNC_ITEM)

    override fun add(items: List<InstantMessageData>) = items.forEach { add(it) }

    override fun remove(item: InstantMessageData) {
        val pending = pendingSync(item)
        if (pending != null) {
            store().removeMessage(item)
            store().syncDao.delete(pending)
        } else {
            request(item, RequestType.DELETE_ITEM)
        }
    }

    override fun remove(items: List<InstantMessageData>) = items.forEach { remove(it) }

    override fun remove(conversation: ImConversationData) {
        store().syncDao.getPendingRequest(conversation.id, RequestType.UPDATE_AS_SEEN, RecordType.CONVERSATION)
                ?.let { store().syncDao.delete(it) }
        val messageRequests = store().syncDao.getAllPendingImRequestsByConversation(conversation.id)
        if (messageRequests.isNotEmpty()) {
            store().syncDao.delete(messageRequests.map { it.requset })
        }
        val request = SyncRequestEntity.generateFrom(conversation, RequestType.DELETE_ITEM)
        request.id = store().syncDao.add(request)
    }

    override fun updateAsSeen(item: InstantMessageData) {
        if (pendingSync(item) == null) {
            request(item, RequestType.UPDATE_AS_SEEN)
        }
    }

    override fun updateAsSeen(items: List<InstantMessageData>) = items.forEach { updateAsSeen(it) }

    override fun updateAsSeen(conversation: ImConversationData) {
        if (store().syncDao.getPendingRequest(conversation.id, RequestType.UPDATE_AS_SEEN, RecordType.CONVERSATION) == null) {
            val request = SyncRequestEntity.generateFrom(conversation, RequestType.UPDATE_AS_SEEN)
            request.id = store().syncDao.add(request)
        }
    }

    /** Older messages come with the account's sync connection; nothing is kept for them here. */
    override fun fetchMoreMessages(conversation: ImConversationData, offset: Int, count: Int) {
        Log.d(TAG, "fetch $count more messages from $offset for conversation ${conversation.id}")
    }

    companion object {
        private const val TAG = "RemoteSyncMessagesModule"
    }
}
