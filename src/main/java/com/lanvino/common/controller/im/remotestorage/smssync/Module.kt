/*
 * Keeps one account's SMS or XMPP messages in step with a remote sync server over one
 * RemoteSyncConnection, with Kind supplying everything that differs between the two. The
 * constructor configures the connection from the account's settings, subscribes to the handler's
 * event streams and only then connects. Outgoing calls (add, remove, updateAsSeen and their
 * conversation forms) are queued through run. Each one re-checks that its stored SyncRequestEntity
 * is still unsent, sends it and stamps it with the returned request id. Completion events find
 * requests by that id and delete them, while items and updates from the server are merged into
 * local storage.
 */
package com.lanvino.common.controller.im.remotestorage.smssync

import android.content.Context
import com.lanvino.common.controller.accounts.core.AccountData
import com.lanvino.common.controller.im.ImLocalStorage
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.remotestorage.converters.mapSmsSyncItemToConverData
import com.lanvino.common.controller.im.remotestorage.converters.mapXmppSyncItemToConverData
import com.lanvino.common.controller.im.remotestorage.converters.parseLocalAdr
import com.lanvino.common.controller.im.remotestorage.converters.parseRemoteAdr
import com.lanvino.common.controller.im.remotestorage.converters.sms.createSmsSyncAccount
import com.lanvino.common.controller.im.remotestorage.converters.sms.createSyncSmsConversationId
import com.lanvino.common.controller.im.remotestorage.converters.sms.mapIMToSmsSyncItem
import com.lanvino.common.controller.im.remotestorage.converters.sms.mapSmsSyncItemToIM
import com.lanvino.common.controller.im.remotestorage.converters.xmpp.createSyncXmppConversationId
import com.lanvino.common.controller.im.remotestorage.converters.xmpp.createXmppSyncAccount
import com.lanvino.common.controller.im.remotestorage.converters.xmpp.mapImToXmppSyncItem
import com.lanvino.common.controller.im.remotestorage.converters.xmpp.mapXmppSyncItemToIM
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.lanvino.common.controller.im.storiodb.sync.RecordType
import com.lanvino.common.controller.im.storiodb.sync.RequestType
import com.lanvino.common.controller.im.storiodb.sync.SyncRequestEntity
import com.lanvino.common.controller.remotesync.ConnectionStateUpdate
import com.lanvino.common.controller.remotesync.ERemoteSyncState
import com.lanvino.common.controller.remotesync.FetchRangeRevisionRequest
import com.lanvino.common.controller.remotesync.RemoteSyncConnection
import com.lanvino.common.controller.remotesync.RemoteSyncRequest
import com.lanvino.common.controller.remotesync.SyncAccount
import com.lanvino.common.controller.remotesync.SyncHandler
import com.lanvino.common.controller.remotesync.SyncItemRequest
import com.lanvino.common.controller.remotesync.SyncItemsRequest
import com.lanvino.common.controller.remotesync.UpdateItemRequest
import com.lanvino.common.controller.remotesync.UpdateItemsRequest
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.lanvino.common.util.Utils
import com.counterpath.sdk.SipRemoteSync
import com.counterpath.sdk.SipRemoteSyncApi
import com.counterpath.sdk.pb.Remotesync
import com.counterpath.sdk.pb.Remotesync.RemoteSyncEvents
import com.counterpath.sdk.pb.Remotesync.RemoteSyncItem
import com.counterpath.sdk.pb.WebSocketSettings
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.Executors

/**
 * The remote sync connection of one account's SMS or XMPP chat messages ([kind]), to its
 * RemoteSyncServer with its RemoteSyncPassword: sends the stored sync requests of [SmsSyncModule]
 * (or RemoteSyncMessagesModule) and stores the items of the server through
 * [storage]. All work, the calls from outside as well as the server's answers, runs one task at a
 * time on one thread, so a request id is stored before its answer is handled.
 */
internal class Module(
        private val data: AccountData,
        private val storage: () -> ImLocalStorage,
        private val context: Context,
        syncApi: SipRemoteSyncApi,
        private val kind: Kind = Kind.SMS
) {
    private val TAG = "SmsRemoteSync-Module"

    /**
     * This worker thread runs all of this module's storage work, and it ends only in dispose.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * run() and every observeOn below use this scheduler, so caller work and server events are
     * queued on the same thread in arrival order.
     */
    private val scheduler = Schedulers.from(executor)

    private val handler = SmsSyncHandler()
    /**
     * The handler receives SDK callbacks on whatever thread the SDK calls it from and re-emits
     * them as streams that are observed on the worker thread.
     */
    private val connection = RemoteSyncConnection<SmsSyncHandler>(syncApi, handler)

    private val syncAccount = SyncAccount(kind.accountType, kind.syncAccount(data))

    private val disposable = CompositeDisposable()

    /**
     * A BehaviorSubject, so a late subscriber such as the sync UI helper gets the last state at
     * once.
     */
    private val stateSub = BehaviorSubject.create<ERemoteSyncState>()
    val state: Observable<ERemoteSyncState> = stateSub.toSerialized().hide()

    init {
        Log.d(TAG, "Creating $kind remote sync module for ${syncAccount.account}")
        // RemoteSyncServer and RemoteSyncPassword are read only here, so a changed server or
        // password takes effect only with a new Module.
        connection.configure(RemoteSyncConnection.Settings(
                webSocSettings = WebSocketSettings().apply {
                    webSocketURL = data.getStr(EAccountSetting.RemoteSyncServer)
                    isLogJSONPayload = false
                },
                deviceInfo = getDeviceInfo(),
                password = data.getStr(EAccountSetting.RemoteSyncPassword),
                syncAccounts = listOf(syncAccount)))

        // Connection states are passed on to state on the worker thread, in order.
        disposable += handler.connection.observeOn(scheduler).subscribe({
            stateSub.onNext(it.currentState)
            // Each (re)connection fetches the newest items, then sends what was changed meanwhile.
            if (it.currentState == ERemoteSyncState.Connected) {
                // The answer arrives through onFetchRangeComplete and is stored by
                // storeRemoteItems with revision 0.
                connection.send(FetchRangeRevisionRequest(0, 0, listOf(kind.itemType), "", syncAccount.account,
                        true, FetchRangeRevisionRequest.DEFAULT_COUNT, 0, false))
                // sendUnsentRequests runs after the fetch request is sent. It only reads the table
                // and queues new run() tasks, so the resends go out after this handler returns.
                sendUnsentRequests()
            }
        }, { CrashInDebug.with(TAG, "Connection state stream", it) })

        disposable += handler.syncItemsCompleted.observeOn(scheduler)
                .subscribe({ onItemsSynced(it) }, { CrashInDebug.with(TAG, "SyncItemsComplete stream", it) })
        disposable += handler.updateItemCompleted.observeOn(scheduler)
                .subscribe({ onItemUpdated(it) }, { CrashInDebug.with(TAG, "UpdateItemComplete stream", it) })
        disposable += handler.updateItemsCompleted.observeOn(scheduler)
                .subscribe({ onItemsUpdated(it) }, { CrashInDebug.with(TAG, "UpdateItemsComplete stream", it) })
        disposable += handler.remoteItems.observeOn(scheduler)
                .subscribe({ storeRemoteItems(it.first, it.second) }, { CrashInDebug.with(TAG, "Remote items stream", it) })
        disposable += handler.remoteUpdates.observeOn(scheduler)
                .subscribe({ applyRemoteUpdates(it) }, { CrashInDebug.with(TAG, "Remote updates stream", it) })
        // A turned down request goes back to unsent, to be sent again on the next connection.
        disposable += handler.error.observeOn(scheduler).subscribe({ event ->
            Log.w(TAG, "Sync error for request ${event.requestID}: ${event.errorMessage}")
            // A request id of 0 ties the error to no request, so nothing is reset. Otherwise every
            // row sent under that id, a whole batch included, becomes UNSENT again, and the next
            // Connected pass sends it again with its tryCount still counting up.
            if (event.requestID != 0L) {
                val requests = storage().syncDao.getByRequestId(event.requestID)
                requests.forEach { it.requestId = UNSENT }
                storage().syncDao.update(requests)
            }
        }, { CrashInDebug.with(TAG, "Error stream", it) })

        // Connecting last means every subject already has its subscriber; a PublishSubject drops
        // events emitted before anyone subscribes.
        connection.connect()
    }

    private fun getDeviceInfo(): Remotesync.ClientDeviceInfo {
        val info = Remotesync.ClientDeviceInfo()
        try {
            // Without the permission the hash stays unset, and the connection is configured
            // without it.
            info.clientDeviceHash = Utils.System.getHashedDeviceId(context)
        } catch (e: SecurityException) {
            Log.e(TAG, "No permission to read the device id: $e")
        }
        info.clientDeviceName = Utils.getDevice(context).deviceModelVerbose
        info.clientDevicePlatform = "Android"
        return info
    }

    /**
     * Exceptions are reported per task, so one failed task does not stop the tasks queued after
     * it.
     */
    private fun run(what: String, work: () -> Unit) {
        scheduler.scheduleDirect {
            try {
                work()
            } catch (e: Exception) {
                CrashInDebug.with(TAG, "$what failed", e)
            }
        }
    }

    /** Sends [request] for [requests]; they keep UNSENT when it could not go (not connected). */
    private fun send(request: RemoteSyncRequest, requests: List<SyncRequestEntity>) {
        // 0 means nothing was sent, and the rows stay UNSENT for a later connection. Otherwise
        // every row of the request gets the same id, so one completion event later deletes them
        // all, and tryCount counts each send.
        val requestId = connection.send(request)
        if (requestId == 0L) return
        requests.forEach {
            it.requestId = requestId
            it.tryCount++
        }
        storage().syncDao.update(requests)
    }

    /**
     * The requests still stored and not sent: a request queued twice (by its caller and by
     * [sendUnsentRequests] on connecting) goes out once.
     */
    private fun <T> unsent(items: List<Pair<T, SyncRequestEntity>>) =
            items.filter { storage().syncDao.getById(it.second.id)?.requestId == UNSENT }

    private fun unsent(req: SyncRequestEntity) = storage().syncDao.getById(req.id)?.requestId == UNSENT

    /** A request whose record is gone, or that the server has nothing for, is dropped. */
    private fun drop(req: SyncRequestEntity) {
        storage().syncDao.delete(req)
    }

    fun add(item: InstantMessageData, req: SyncRequestEntity) = add(listOf(item to req))

    fun add(items: List<Pair<InstantMessageData, SyncRequestEntity>>) = run("add") {
        // unsent re-reads each row, so a request already sent or deleted meanwhile is skipped. A
        // message whose conversation is gone cannot be mapped, so its request is dropped.
        val sendable = unsent(items).mapNotNull { (item, req) ->
            val conversation = storage().getConversationById(item.conversationId)
            if (conversation == null) {
                drop(req)
                null
            } else {
                kind.toItem(item, conversation) to req
            }
        }
        // Example: three sendable messages go as one SyncItemsRequest, and all three rows share
        // its request id; a single message goes as a SyncItemRequest.
        when (sendable.size) {
            0 -> Unit
            1 -> send(SyncItemRequest(sendable[0].first), listOf(sendable[0].second))
            else -> send(SyncItemsRequest(sendable.map { it.first }), sendable.map { it.second })
        }
    }

    fun remove(item: InstantMessageData, req: SyncRequestEntity) = remove(listOf(item to req))

    /** Messages the server never got are removed locally; the rest are deleted on the server. */
    fun remove(items: List<Pair<InstantMessageData, SyncRequestEntity>>) = run("remove") {
        // A serverId of 0 or less means the server never stored the message, so the message is
        // removed locally and its request dropped. The rest stay local until the server confirms
        // the deletion in onItemUpdated or onItemsUpdated.
        val synced = unsent(items).filter { (item, req) ->
            if (item.serverId <= 0L) {
                storage().removeMessage(item)
                drop(req)
            }
            item.serverId > 0L
        }
        updateOnServer(synced, read = true, deleted = true)
    }

    fun updateAsSeen(item: InstantMessageData, req: SyncRequestEntity) = updateAsSeen(listOf(item to req))

    fun updateAsSeen(items: List<Pair<InstantMessageData, SyncRequestEntity>>) = run("updateAsSeen") {
        // A message without a server id has nothing to mark on the server, so its request is
        // dropped and the message is left as it is locally.
        val synced = unsent(items).filter { (item, req) ->
            if (item.serverId <= 0L) drop(req)
            item.serverId > 0L
        }
        updateOnServer(synced, read = true, deleted = false)
    }

    /**
     * The batch request takes parallel lists with one entry per item: the same account, KEEP_STATE
     * and the server id, and it passes no conversation ids. Example: server ids 11 and 12 give
     * accounts [a, a], states [-1, -1] and ids [11, 12]; read and deleted apply to every item
     * alike.
     */
    private fun updateOnServer(items: List<Pair<InstantMessageData, SyncRequestEntity>>, read: Boolean, deleted: Boolean) {
        when (items.size) {
            0 -> Unit
            1 -> {
                val (item, req) = items[0]
                // The single form also passes the message's externalId.
                send(UpdateItemRequest(item.serverId, read, deleted, KEEP_STATE, item.externalId, 0), listOf(req))
            }
            else -> send(UpdateItemsRequest(items.map { syncAccount.account }, items.map { KEEP_STATE },
                    emptyList(), items.map { it.first.serverId }, read, deleted), items.map { it.second })
        }
    }

    /** Deletes on the server every synced message of the conversation. */
    fun remove(conversation: ImConversationData, req: SyncRequestEntity) = run("remove conversation") {
        // Local messages are removed only when the server confirms, in onItemsUpdated.
        updateConversation(conversation, req, read = true, deleted = true)
    }

    fun updateAsSeen(conversation: ImConversationData, req: SyncRequestEntity) = run("updateAsSeen conversation") {
        updateConversation(conversation, req, read = true, deleted = false)
    }

    private fun updateConversation(conversation: ImConversationData, req: SyncRequestEntity, read: Boolean, deleted: Boolean) {
        if (!unsent(req)) return
        // Only messages the server holds (serverId above 0) are named. With none, the request is
        // dropped, since the server has nothing to change.
        val serverIds = storage().getAllMessagesForConversation(conversation.id, true).map { it.serverId }.filter { it > 0L }
        if (serverIds.isEmpty()) {
            drop(req)
            return
        }
        // listOfNotNull passes an empty conversation list when Kind gives no conversation id.
        send(UpdateItemsRequest(serverIds.map { syncAccount.account }, serverIds.map { KEEP_STATE },
                listOfNotNull(kind.conversationId(conversation)), serverIds, read, deleted), listOf(req))
    }

    /** Asks for [count] older items of the account from [offset]; they are stored when they come. */
    fun fetchMoreMessages(conversation: ImConversationData, count: Int, offset: Int) = run("fetchMoreMessages") {
        // No request row is stored for this. The items arrive through onFetchRangeComplete with
        // revision 0, and a conversation without a sync id is sent as an empty string.
        connection.send(FetchRangeRevisionRequest(0, 0, listOf(kind.itemType),
                kind.conversationId(conversation) ?: "", syncAccount.account, false, count, offset, false))
    }

    /** Whether [conversation] is one of this account's (other accounts' requests share the store). */
    private fun isMine(conversation: ImConversationData) = kind.accountOf(conversation) == syncAccount.account

    /**
     * Sends again, one by one, the stored requests of this account's conversations that have not
     * gone out or were turned down.
     */
    private fun sendUnsentRequests() {
        // The sync table is shared with other accounts' modules, so requests of other accounts'
        // conversations are skipped, not dropped. Each match goes through the public methods,
        // which queue it through run and re-check that it is still unsent, so a request also
        // queued by its caller goes out once.
        storage().syncDao.getUnsentRequests().forEach { req ->
            if (req.recordType == RecordType.IM) {
                val item = storage().getMessageById(req.recordId)
                if (item == null) {
                    drop(req)
                    return@forEach
                }
                // When the conversation is gone the comparison gives null, not false, so the
                // request is still dispatched. add then drops it, while remove and updateAsSeen
                // carry on by the message's server id.
                if (storage().getConversationById(item.conversationId)?.let { isMine(it) } == false) return@forEach
                when (req.requestType) {
                    RequestType.SYNC_ITEM -> add(item, req)
                    RequestType.DELETE_ITEM -> remove(item, req)
                    RequestType.UPDATE_AS_SEEN -> updateAsSeen(item, req)
                }
            } else {
                val conversation = storage().getConversationById(req.recordId)
                when {
                    // A conversation request that is neither a delete nor a seen update is
                    // dropped.
                    conversation == null -> drop(req)
                    !isMine(conversation) -> Unit
                    req.requestType == RequestType.DELETE_ITEM -> remove(conversation, req)
                    req.requestType == RequestType.UPDATE_AS_SEEN -> updateAsSeen(conversation, req)
                    else -> drop(req)
                }
            }
        }
    }

    /**
     * onItemsSynced and storeRemoteItems ignore items of the other kind or of another account.
     */
    private fun isMine(item: RemoteSyncItem) = item.itemType == kind.itemType && item.account == syncAccount.account

    /** The server stored our messages: they take its id, and their SYNC_ITEM requests are done. */
    private fun onItemsSynced(event: RemoteSyncEvents.SyncItemsCompleteEvent) {
        // The server returns the clientID sent with the item, and it is matched with the message's
        // externalId; an unknown one is skipped. The message takes the server id and the event's
        // revision, and dropping its SYNC_ITEM request is what RemoteSyncMessagesModule reads as
        // synced.
        event.itemsList.filter { isMine(it) }.forEach { item ->
            val message = storage().getMessageByExternalId(item.clientID) ?: return@forEach
            message.serverId = item.serverID
            message.syncRev = event.revision
            storage().updateMessage(message)
            storage().syncDao.getPendingRequest(message.id, RequestType.SYNC_ITEM, RecordType.IM)?.let { drop(it) }
        }
    }

    private fun onItemUpdated(event: RemoteSyncEvents.UpdateItemCompleteEvent) {
        // Every row sent under this request id is deleted. The local message is removed only when
        // the delta says the item was deleted.
        storage().syncDao.delete(storage().syncDao.getByRequestId(event.requestID))
        if (event.delta.itemDeleted) {
            storage().getMessageByServerId(event.delta.serverID)?.let { storage().removeMessage(it) }
        }
    }

    private fun onItemsUpdated(event: RemoteSyncEvents.UpdateItemsCompleteEvent) {
        // A batch ends the same way. On deletion, every listed server id that matches a local
        // message is removed in one blocking call.
        storage().syncDao.delete(storage().syncDao.getByRequestId(event.requestID))
        if (event.isDeleted) {
            storage().removeMessagesBlocking(event.serverIDsList.mapNotNull { storage().getMessageByServerId(it) })
        }
    }

    /** Items of the server (fetched, or synced by another client) go into local storage. */
    private fun storeRemoteItems(items: List<RemoteSyncItem>, revision: Long) {
        // Items are grouped by the local and remote address each one carries. A conversation is
        // looked up or created at most once per group, and only when the group has a new message.
        items.filter { isMine(it) }
                .groupBy { ConversationId(parseLocalAdr(it), parseRemoteAdr(it)) }
                .values.forEach { conversationItems ->
                    var conversation: ImConversationData? = null
                    conversationItems.forEach { item ->
                        val local = storage().getMessageByServerId(item.serverID)
                                ?: item.uniqueID.takeIf { it.isNotEmpty() }?.let { storage().getMessageByExternalId(it) }
                        when {
                            // A deleted item with no local copy is ignored.
                            item.itemDeleted -> local?.let { storage().removeMessage(it) }
                            local != null -> mergeRemote(local, item, revision)
                            else -> {
                                val conv = conversation ?: conversationOf(item).also { conversation = it }
                                // handler.timestampDelta is passed as the clock difference; it is
                                // 0 until the server sends one.
                                val message = kind.toIm(item, handler.timestampDelta)
                                message.conversationId = conv.id
                                message.syncRev = revision
                                storage().addMessage(message)
                            }
                        }
                    }
                }
    }

    /**
     * An item already stored only gives its server id and revision. Its read state only moves from
     * unread to read, never back.
     */
    private fun mergeRemote(local: InstantMessageData, item: RemoteSyncItem, revision: Long) {
        if (local.serverId != item.serverID) {
            local.serverId = item.serverID
            local.syncRev = revision
            storage().updateMessage(local)
        }
        if (item.itemRead && !local.isRead) {
            storage().markMessagesRead(listOf(local))
        }
    }

    private fun conversationOf(item: RemoteSyncItem): ImConversationData {
        val conversation = kind.toConversation(item)
        // An existing conversation with the same participants is reused; otherwise the new one is
        // stored and takes the id it got.
        return storage().getConversationByParticipants(conversation.participants)
                ?: conversation.also { it.id = storage().addConversationNew(it) }
    }

    /** Another client read or deleted items of ours. */
    private fun applyRemoteUpdates(updates: List<Remotesync.RemoteSyncItemUpdate>) {
        // Updates are matched by server id alone, and a server id with no local message is
        // ignored. A deletion wins over a read mark.
        updates.forEach { update ->
            val local = storage().getMessageByServerId(update.serverID) ?: return@forEach
            if (update.itemDeleted) {
                storage().removeMessage(local)
            } else if (update.itemRead && !local.isRead) {
                storage().markMessagesRead(listOf(local))
            }
        }
    }

    /** The connection is torn down before the subscriptions, then the worker thread ends. */
    fun dispose() {
        Log.d(TAG, "Disposing $kind remote sync module")
        connection.dispose()
        disposable.clear()
        // shutdown lets already queued tasks run but accepts no new ones, so work queued before
        // dispose may still touch storage afterwards.
        executor.shutdown()
    }

    /** Passes the SDK's events for this connection on as streams. */
    private class SmsSyncHandler : SyncHandler() {
        /**
         * Written on the SDK's callback thread and read on the worker thread, hence volatile. It
         * is 0 until the first TimestampDelta event.
         */
        @Volatile
        var timestampDelta: Long = 0
            private set

        /**
         * Serialized subjects, so onNext calls coming from different threads cannot overlap.
         */
        val connection = PublishSubject.create<ConnectionStateUpdate>().toSerialized()
        val syncItemsCompleted = PublishSubject.create<RemoteSyncEvents.SyncItemsCompleteEvent>().toSerialized()
        val updateItemCompleted = PublishSubject.create<RemoteSyncEvents.UpdateItemCompleteEvent>().toSerialized()
        val updateItemsCompleted = PublishSubject.create<RemoteSyncEvents.UpdateItemsCompleteEvent>().toSerialized()
        /** Items with the revision they belong to (0 for fetched items). */
        val remoteItems = PublishSubject.create<Pair<List<RemoteSyncItem>, Long>>().toSerialized()
        val remoteUpdates = PublishSubject.create<List<Remotesync.RemoteSyncItemUpdate>>().toSerialized()
        val error = PublishSubject.create<RemoteSyncEvents.OnErrorEvent>().toSerialized()

        override fun onConnectionState(sync: SipRemoteSync, event: RemoteSyncEvents.ConnectionStateEvent) {
            // The base SyncHandler's handling runs before the state is re-emitted.
            super.onConnectionState(sync, event)
            connection.onNext(ConnectionStateUpdate(event))
        }

        override fun onSyncItemsComplete(sync: SipRemoteSync, event: RemoteSyncEvents.SyncItemsCompleteEvent) = syncItemsCompleted.onNext(event)
        override fun onUpdateItemComplete(sync: SipRemoteSync, event: RemoteSyncEvents.UpdateItemCompleteEvent) = updateItemCompleted.onNext(event)
        override fun onUpdateItemsComplete(sync: SipRemoteSync, event: RemoteSyncEvents.UpdateItemsCompleteEvent) = updateItemsCompleted.onNext(event)
        /**
         * Pushed notifications carry their revision, while fetched ranges are passed with 0.
         */
        override fun onNotificationUpdate(sync: SipRemoteSync, event: RemoteSyncEvents.NotificationUpdateEvent) = remoteItems.onNext(event.itemsList to event.revision)
        override fun onFetchRangeComplete(sync: SipRemoteSync, event: RemoteSyncEvents.FetchRangeCompleteEvent) = remoteItems.onNext(event.itemsList to 0L)
        override fun onItemsUpdated(sync: SipRemoteSync, event: RemoteSyncEvents.ItemsUpdatedEvent) = remoteUpdates.onNext(event.updatesList)
        override fun onError(sync: SipRemoteSync, event: RemoteSyncEvents.OnErrorEvent) = error.onNext(event)
        override fun onTimestampDelta(sync: SipRemoteSync, event: RemoteSyncEvents.TimestampDeltaEvent) {
            timestampDelta = event.timestampDelta
        }

        /**
         * Events this module does not use.
         */
        override fun onSetAccounts(sync: SipRemoteSync, event: RemoteSyncEvents.SetAccountsEvent) = Unit
        override fun onConversationUpdated(sync: SipRemoteSync, event: RemoteSyncEvents.ConversationUpdatedEvent) = Unit
        override fun onFetchConversationComplete(sync: SipRemoteSync, event: RemoteSyncEvents.FetchConversationsCompleteEvent) = Unit
        override fun onMessageCount(sync: SipRemoteSync, event: RemoteSyncEvents.MessageCountEvent) = Unit
    }

    private companion object {
        /** The request id of a stored request not sent yet. */
        const val UNSENT = -1L
        /** A history state below 0 leaves the item's state as it is. */
        const val KEEP_STATE = -1
    }
}

/** What differs between the messages the sync server keeps for an account: SMS, or XMPP chat. */
internal enum class Kind(val itemType: Int, val accountType: EAccountType) {
    SMS(2, EAccountType.SmsApi) {
        /** The server files the account's SMS under "tel:" and its number (the user name before '@'). */
        override fun syncAccount(data: AccountData) = "tel:" + data.getStr(EAccountSetting.UserName).substringBefore('@')
        // Conversations that are not of the SMS API type give null, so isMine(conversation)
        // rejects them.
        override fun accountOf(conversation: ImConversationData) = if (conversation.isSMSApiType()) createSmsSyncAccount(conversation) else null
        override fun toItem(im: InstantMessageData, conversation: ImConversationData) = mapIMToSmsSyncItem(im, conversation)
        override fun toIm(item: RemoteSyncItem, clockDiff: Long) = mapSmsSyncItemToIM(item, clockDiff)
        override fun toConversation(item: RemoteSyncItem) = mapSmsSyncItemToConverData(item)
        override fun conversationId(conversation: ImConversationData) = createSyncSmsConversationId(conversation)
    },
    /**
     * The XMPP account string comes from a conversation built only to hold the account's buddy
     * key, so the same createXmppSyncAccount that accountOf uses names both sides of the isMine
     * comparison.
     */
    XMPP(0, EAccountType.Xmpp) {
        /** Filed as the account's chats are: by its user@domain (without port). */
        override fun syncAccount(data: AccountData) = createXmppSyncAccount(ImConversationData.ImConversationDataBuilder()
                .setParticipants(BuddyKeyUtils.getNewBuddyKey(EAccountType.Xmpp, userAtDomain(data), "")).createImConversationData())
        override fun accountOf(conversation: ImConversationData) = if (conversation.isXmpp) createXmppSyncAccount(conversation) else null
        override fun toItem(im: InstantMessageData, conversation: ImConversationData) = mapImToXmppSyncItem(im, conversation)
        override fun toIm(item: RemoteSyncItem, clockDiff: Long) = mapXmppSyncItemToIM(item, clockDiff)
        override fun toConversation(item: RemoteSyncItem) = mapXmppSyncItemToConverData(item)
        override fun conversationId(conversation: ImConversationData) = createSyncXmppConversationId(conversation)
    };

    abstract fun syncAccount(data: AccountData): String
    /** The sync account [conversation] is filed under, null when it is of another kind. */
    abstract fun accountOf(conversation: ImConversationData): String?
    abstract fun toItem(im: InstantMessageData, conversation: ImConversationData): RemoteSyncItem
    /**
     * clockDiff is the handler's timestampDelta at the time the item is stored.
     */
    abstract fun toIm(item: RemoteSyncItem, clockDiff: Long): InstantMessageData
    abstract fun toConversation(item: RemoteSyncItem): ImConversationData
    /**
     * Null when the conversation has no sync id; requests for it then name no conversation.
     */
    abstract fun conversationId(conversation: ImConversationData): String?

    companion object {
        /** The XMPP address of an account as its conversations hold it. */
        fun userAtDomain(data: AccountData): String =
                data.getStr(EAccountSetting.UserName) + "@" + ImpsUtils.removePortFromDomain(data.getStr(EAccountSetting.Domain))
    }
}
