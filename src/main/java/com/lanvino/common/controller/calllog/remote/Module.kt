/*
 * Keeps the local call log database and a remote sync server in step over one
 * RemoteSyncConnection. The init block configures and connects the connection, then subscribes to
 * the handler's event streams: server notifications and fetch results are written into the call
 * log tables, and completions and errors are matched to SyncEntity rows through the request id
 * each send returns. The public add, remove and markAsSeen methods send a request right away and
 * record a SyncEntity row per call log, and those rows are only cleared when the matching
 * completion arrives. Rows still pending are sent again once a fetch-range result has arrived for
 * every sync account. The connection connects when the app comes to the foreground and disconnects
 * after five quiet seconds in the background; dispose() tears all of this down.
 */
package com.lanvino.common.controller.calllog.remote

import android.content.Context
import android.database.sqlite.SQLiteConstraintException
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogBaseDao
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.calllog.db.calllogtable.CallType
import com.lanvino.common.controller.calllog.db.calllogtable.HardDelete
import com.lanvino.common.controller.calllog.db.synctable.Action
import com.lanvino.common.controller.calllog.db.synctable.SyncDao
import com.lanvino.common.controller.calllog.db.synctable.SyncEntity
import com.lanvino.common.controller.remotesync.ERemoteSyncState
import com.lanvino.common.controller.remotesync.FetchRangeCompleteEvent
import com.lanvino.common.controller.remotesync.FetchRangeRevisionRequest
import com.lanvino.common.controller.remotesync.RemoteSyncConnection
import com.lanvino.common.controller.remotesync.SyncAccount
import com.lanvino.common.controller.remotesync.SyncItemRequest
import com.lanvino.common.controller.remotesync.SyncItemsRequest
import com.lanvino.common.controller.remotesync.UpdateItemRequest
import com.lanvino.common.controller.remotesync.UpdateItemsRequest
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.android.BackgroundOrForegroundObservable
import com.lanvino.common.modules.android.BackgroundOrForegroundState
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.lanvino.common.util.Utils
import com.counterpath.sdk.SipRemoteSyncApi
import com.counterpath.sdk.pb.Remotesync
import com.counterpath.sdk.pb.WebSocketSettings
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import java.util.ArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

internal class Module(
        syncApi: SipRemoteSyncApi,
        accounts: IAccounts,
        bacForObs: BackgroundOrForegroundObservable,
        val settings: Settings,
        val baseDao: CallLogBaseDao,
        private val hardDelete: HardDelete,
        private val syncDao: SyncDao,
        private val context: Context
) {
    private val TAG = "CallLogRemoteStorage-Module"

    /**
     * One worker thread, so any work scheduled on the derived scheduler runs one task at a time,
     * in submission order.
     */
    private val executor = Executors.newSingleThreadExecutor()

    private val scheduler: Scheduler = Schedulers.from(executor)

    /**
     * getDeviceInfo() runs here during property initialisation, so context must already be
     * assigned; as a constructor property it is.
     */
    private val handler: CallLogSyncHandler = CallLogSyncHandler(settings, getDeviceInfo().clientDeviceHash, scheduler)

    private val connection = RemoteSyncConnection<CallLogSyncHandler>(syncApi, handler)

    private val disposable: CompositeDisposable = CompositeDisposable()

    /**
     * A BehaviorSubject replays the most recent connection state to each new subscriber, so late
     * observers of state see the current value at once.
     */
    private val stateSub = BehaviorSubject.create<ERemoteSyncState>()
    /**
     * Serialized so that onNext calls from different threads cannot overlap, and hidden so that
     * callers cannot push states themselves.
     */
    val state = stateSub.toSerialized().hide()

    init {
        Log.d(TAG, "Creating call log remote storage inner module")

        // Only permanent SIP accounts are synced; each becomes a SyncAccount built from the
        // account's data.
        val syncAccounts = accounts.getAccounts { it.type == EAccountType.Sip && !it.isTemporary }
                .map { SyncAccount(it.data) }
                .toMutableList()

        // The extra conference account is added only when both settings are true.
        if (settings.getBool(ESetting.CollaborationEnabled) && settings.getBool(ESetting.FeatureCollaboration)) {
            syncAccounts.add(SyncAccount(EAccountType.Sip, "sip:conference@vccs"))
        }
        connection.configure(RemoteSyncConnection.Settings(
                webSocSettings = getWebSocSettings(),
                deviceInfo = getDeviceInfo(),
                password = settings.getStr(ESetting.CallHistoryStrettoSyncPassword),
                syncAccounts = syncAccounts))

        // Server-side deletes from both single and batched notifications are hard-deleted locally
        // by server id.
        disposable += deleteUpdates(connection)
                .subscribe({
                    hardDelete.deleteByServerId(it)
                }, {
                    CrashInDebug.with(TAG, "NotificationUpdate: Delete update handler", it)
                })

        // Each seen notification that matches a local row clears its unread flag and writes the
        // row back.
        disposable += seenUpdates(connection, baseDao)
                .flatMapSingle {
                    it.unread = false
                    baseDao.update(it)
                }.subscribe({
                    Log.d(TAG, "NotificationUpdate: Seen update handler. Items updated $it")
                }, {
                    CrashInDebug.with(TAG, "NotificationUpdate: Seen update handler", it)
                })

        // newItemUpdates emits either a locally deleted row or the notification item itself, and
        // put stores whichever one arrives.
        disposable += newItemUpdates(connection, baseDao)
                .flatMapSingle {
                    baseDao.put(it)
                }.subscribe({
                    Log.d(TAG, "NewItemsUpdates: item inserted id: $it")
                }, {
                    CrashInDebug.with(TAG, "NotificationUpdate: New item handler")
                })

        // The same non-deleted notifications also reach this stream, which rewrites an existing
        // local row with the server's version, keeping the local id.
        disposable += onMultipleClientsSyncedUpdate(connection, baseDao)
                .flatMapSingle { baseDao.update(it) }
                .subscribe({
                    Log.d(TAG, "NotificationUpdate: Already synced item updated count: $it")
                }, {
                    CrashInDebug.with(TAG, "NotificationUpdate: Already synced item update")
                })

        // Handles completions the server flags as preexisting, meaning the server already held
        // that item under another local row.
        disposable += handlePreexistingItems(connection.handler.syncItemCompleted)
                .subscribe({
                    Log.d(TAG, "SyncItemsCompleteEvent: Handling preexisting item. Deleted locally created item with server id: $it")
                }, {
                    CrashInDebug.with(TAG, "SyncItemsCompleteEvent: Handling preexisting item. Error occurred.", it)
                })

        // Once the server confirms a new item, the local row has its server id, and the pending
        // SYNC_ITEM rows for that call log are no longer needed.
        disposable += handleSyncItemUpdate(connection.handler.syncItemCompleted)
                .map {
                    syncDao.deleteBy(it.id, Action.SYNC_ITEM)
                    it
                }.subscribe({
                    Log.d(TAG, "SyncItemsCompleteEvent: Handling sync item update. Synced call log entity updated. Server id: ${it.serverId}")
                }, {
                    CrashInDebug.with(TAG, "SyncItemsCompleteEvent: Handling sync item update. Error occurred.", it)
                })

        // A sync completion that reports the item as deleted removes it locally.
        disposable += handleItemDeleted(connection.handler.syncItemCompleted)
                .subscribe({
                    Log.d(TAG, "SyncItemsCompleteEvent: Handling item deleted. Item deleted with server id : $it")
                }, {
                    CrashInDebug.with(TAG, "SyncItemsCompleteEvent: Handling item deleted. Error!", it)
                })

        // After a fetch, rows whose unread flag differs from the server are updated.
        disposable += filterAndMergeRemoteUpdate(connection.handler.fetchRangeCompleted)
                .flatMapSingle {
                    baseDao.update(it)
                }.subscribe({
                    Log.d(TAG, "FetchRangeComplete: Handle not deleted items merge process. Update count: $it.")
                }, {
                    CrashInDebug.with(TAG, "FetchRangeComplete: Handle not deleted items. Error!", it)
                })

        // After a fetch, server items with no local row are inserted as one batch per event.
        disposable += filterNewItems(connection.handler.fetchRangeCompleted)
                .flatMapSingle { baseDao.put(it) }
                .subscribe({
                    Log.d(TAG, "FetchRangeCompleted.filterNewItems: items inserted count: ${it.size}")
                }, {
                    CrashInDebug.with(TAG, "FetchRangeComplete: Handle not deleted items. Error!", it)
                })

        // After a fetch, items the server reports as deleted are hard-deleted locally.
        disposable += handleDeletedItems(connection.handler.fetchRangeCompleted)
                .subscribe({
                    Log.d(TAG, "FetchRangeComplete: Handle deleted items. Items deleted: $it")
                }, {
                    CrashInDebug.with(TAG, "FetchRangeComplete: Handle deleted items. Error!", it)
                })

        disposable += handleItemDeleted(connection.handler.updateItemCompleted)
                .subscribe({
                    Log.d(TAG, "UpdateItemCompleteEvent: Handling item deleted. Item deleted with server id : $it")
                }, {
                    CrashInDebug.with(TAG, "UpdateItemCompleteEvent: Handling item deleted. Error!", it)
                })

        // A successful non-delete single update is treated as a confirmed mark-as-seen, so that
        // log's MARK_AS_SEEN rows are removed.
        disposable += connection
                .handler.updateItemCompleted
                .filter { !it.deleted }
                .flatMapMaybe { baseDao.getByServerId(it.serverId, settings.getOwner()) }
                .subscribe({
                    syncDao.deleteBy(it.id, Action.MARK_AS_SEEN)
                    Log.d(TAG, "UpdateItemCompleteEvent: Handling sync item update. Synced call log entity updated. Server id: ${it.serverId}")
                }, {
                    CrashInDebug.with(TAG, "UpdateItemCompleteEvent: Handling sync item update. Error occurred.", it)
                })

        // A confirmed batch read clears every SyncEntity row sent under that request id.
        disposable += connection.handler.updateItemsCompleted
                .filter { it.read }
                .subscribe({
                    syncDao.deleteByReqeustId(it.requestId)
                }, {
                    CrashInDebug.with(TAG, "UpdateItemsCompleteEvent: Handling read items update. Error occurred.", it)
                })

        // A confirmed batch delete clears its pending rows and then hard-deletes the call logs by
        // server id.
        disposable += connection.handler.updateItemsCompleted
                .filter { it.delete }
                .subscribe({
                    syncDao.deleteByReqeustId(it.requestId)
                    hardDelete.deleteByServerIds(it.serverIds)
                }, {
                    CrashInDebug.with(TAG, "UpdateItemsCompleteEvent: Handling delete items update. Error occurred.", it)
                })

        // Looks up the SyncEntity rows sent under the failed request id.
        disposable += connection.handler.error
                .flatMapSingle {
                    syncDao.getByRequestId(it.requestId)
                }
                // failed requests go back to pending so they are sent again
                .map { items ->
                    items.forEach { it.requestId = 0L }
                    items
                }
                .subscribe({
                    // Writes the reset request ids back to the database.
                    syncDao.update(it)
                }, {
                    CrashInDebug.with(TAG, "Error handling stream", it)
                })

        // Republishes every connection state change through state.
        disposable += handler.connection
                .subscribe({
                    stateSub.onNext(it.currentState)
                }, {
                    CrashInDebug.with(TAG, "Conneciton state stream", it)
                })

        // Each time the connection reaches Connected, one FetchRangeRevisionRequest is sent per
        // sync account, so a reconnect starts a fresh fetch.
        disposable += connection
                .handler.connection
                .filter { it.currentState == ERemoteSyncState.Connected }
                .flatMapIterable { connection.accounts }
                .map { FetchRangeRevisionRequest(it) }
                .subscribe({
                    connection.send(it)
                }, {
                    CrashInDebug.with(TAG, "Connection stream", it)
                })

        // buffer waits for one fetch-range result per sync account, with the account count read
        // once when this subscription is set up; with 2 accounts, the pending SYNC_ITEM rows are
        // sent after every second result.
        disposable += connection.handler.fetchRangeCompleted
                .buffer(connection.accounts.size)
                .flatMapSingle {
                    syncDao.getAllJoinedItemsBy(settings.getOwner())
                }
                .map { items -> items.filter { it.item.action == Action.SYNC_ITEM } }
                .filter { it.isNotEmpty() }
                .map {
                    val list = it.map {
                        it.callLog.toRemoteSyncItem(connection.historyBitsHelper, handler.timestampDelta)
                    }
                    // Pairs the request id with the SyncEntity rows so the subscriber can stamp
                    // them.
                    Pair(connection.send(SyncItemsRequest(list)), it.map { it.item })
                }.subscribe({
                    val (requestId, entities) = it
                    // Stamping the rows lets the completion and error streams find them by request
                    // id.
                    entities.forEach { it.requestId = requestId }
                    syncDao.update(entities)
                }, {
                    CrashInDebug.with(TAG, "Up sync stream", it)
                })


        // Same trigger as above, but pending DELETE_ITEM rows are sent as one batch update that
        // marks them deleted.
        disposable += connection.handler.fetchRangeCompleted
                .buffer(connection.accounts.size)
                .flatMapSingle {
                    syncDao.getAllJoinedItemsBy(settings.getOwner())
                }
                .map { items -> items.filter { it.item.action == Action.DELETE_ITEM } }
                .filter { it.isNotEmpty() }
                .subscribe({
                    val entities = it.map { it.callLog }
                    val requestId = connection.send(createUpdateItemsRequest(
                            entities,
                            markedAsSeen = false,
                            markedAsDeleted = true))
                    val items = it.map { it.item }
                    items.forEach { it.requestId = requestId }
                    syncDao.update(items)
                }, {
                    CrashInDebug.with(TAG, "Up sync stream", it)
                })

        // Same trigger again, for pending MARK_AS_SEEN rows.
        disposable += connection.handler.fetchRangeCompleted
                .buffer(connection.accounts.size)
                .flatMapSingle { syncDao.getAllJoinedItemsBy(settings.getOwner()) }
                .map { items -> items.filter { it.item.action == Action.MARK_AS_SEEN } }
                .subscribe({
                    val entities = it.map { it.callLog }
                    val requestId = connection.send(createUpdateItemsRequest(
                            entities, markedAsSeen = true, markedAsDeleted = false))
                    val items = it.map { it.item }
                    items.forEach { it.requestId = requestId }
                    syncDao.update(items)
                }, {
                    CrashInDebug.with(TAG, "Up sync stream", it)
                })

        // Foreground events connect immediately.
        disposable += bacForObs
                .observable
                .filter { it == BackgroundOrForegroundState.Foreground }
                .subscribe({
                    Log.d(TAG, "Calling connect on remote sync connection app is in foreground")
                    connection.connect()
                }, {
                    CrashInDebug.with(TAG, "Error occurred on back/foreground stream", it)
                })

        // debounce only emits after five seconds with no new state. If the app returns to the
        // foreground within that time, the pending Background event is dropped and no disconnect
        // happens.
        disposable += bacForObs
                .observable
                .debounce(5, TimeUnit.SECONDS, Schedulers.computation())
                .filter { it == BackgroundOrForegroundState.Background }
                .subscribe({
                    Log.d(TAG, "Calling disconnect on sync connection as app is in background more than 5 seconds")
                    connection.disconnect()
                }, {
                    CrashInDebug.with(TAG, "Error occurred on back/foreground stream", it)
                })

        // Connects once at creation, whatever the current foreground state.
        connection.connect()
    }

    private fun getWebSocSettings(): WebSocketSettings {
        val mSipSettings = WebSocketSettings()
        mSipSettings.webSocketURL = settings.getStr(ESetting.CallHistoryStrettoSyncUrl)
        mSipSettings.webSocketURL = settings.getStr(ESetting.CallHistoryStrettoSyncUrl)
        mSipSettings.isLogJSONPayload = false

        return mSipSettings
    }

    /**
     * Builds the device identity sent with the connection settings and used as the handler's
     * device hash.
     */
    private fun getDeviceInfo(): Remotesync.ClientDeviceInfo {
        val clientDeviceInfo = Remotesync.ClientDeviceInfo()

        try {
            // If reading the hashed device id throws SecurityException, the error is logged and
            // clientDeviceHash is left as ClientDeviceInfo holds it by default.
            clientDeviceInfo.clientDeviceHash = Utils.System.getHashedDeviceId(context)
        } catch (e: SecurityException) {
            Log.e(TAG, "Currently, application will not be entered without phone permission: $e")
        }

        val device = Utils.getDevice(context)

        clientDeviceInfo.clientDeviceName = device.deviceModelVerbose
        clientDeviceInfo.clientDevicePlatform = "Android"

        return clientDeviceInfo
    }

    /**
     * Sends one call log to the server as a new item and records a SYNC_ITEM row carrying the
     * returned request id.
     */
    fun add(id: Long) {
        val log = baseDao.getBlocking(id, settings.getOwner())
        if (log == null) {
            // Looks the row up by id alone so that the log can show whether the owner check or the
            // deleted flag caused the miss.
            val threadId = baseDao.getById(id)
            CrashInDebug.with(TAG, "ADD: No call log entity with id: $id, alternative query: " +
                    "sameUser: ${threadId?.provisioningUser == settings.getOwner()} userL: ${threadId?.provisioningUser?.length} " +
                    "ownerL: userL: ${settings.getOwner().length} deleted: ${threadId?.deleted}, " +
                    "acc: ${threadId?.accountDomain}")
            return
        } else {
            val syncItem = SyncEntity(syncReqRefLogId = id, action = Action.SYNC_ITEM)
            syncItem.requestId = connection.send(SyncItemRequest(log.toRemoteSyncItem(
                    connection.historyBitsHelper, handler.timestampDelta)))
            // The first send counts as one try.
            syncItem.tryCount++
            syncDao.put(syncItem)
        }
    }

    /**
     * Batch form of add: every call log goes into one SyncItemsRequest, and every SyncEntity row
     * shares its request id with a tryCount of 1.
     */
    fun add(ids: List<Long>) {
        val logs = mutableListOf<CallLogEntity>()
        ids.forEach {
            val log = baseDao.getBlocking(it, settings.getOwner())
            if (log == null) {
                CrashInDebug.with(TAG, "ADD: No call log entity with id: $it")
                return
            } else {
                logs.add(log)
            }
        }

        val requestId = connection.send(SyncItemsRequest(logs.map {
            it.toRemoteSyncItem(connection.historyBitsHelper, handler.timestampDelta)
        }))

        syncDao.put(logs.map {
            SyncEntity(syncReqRefLogId = it.id, action = Action.SYNC_ITEM, tryCount = 1, requestId = requestId) })
    }

    /**
     * Deletes one call log on the server and records a DELETE_ITEM row for it.
     */
    fun remove(id: Long) {
        val log = baseDao.getBlocking(id, settings.getOwner(), true)
        if (log == null) {
            CrashInDebug.with(TAG, "REMOVE: No call log entity with id: $id")
            return
        } else {
            // A server id of 0 together with a pending SYNC_ITEM row means the item is removed
            // only locally: the row and its SYNC_ITEM and MARK_AS_SEEN rows are deleted, and
            // nothing is sent.
            if (log.serverId == 0L) {
                val syncItem = syncDao.getByActionAndLogIdBlocking(id, Action.SYNC_ITEM, settings.getOwner())
                        .blockingGet()
                if (syncItem != null) {
                    hardDelete.delete(id)
                    syncDao.delete(syncItem.item)
                    syncDao.deleteBy(id, Action.MARK_AS_SEEN)
                    return
                }
            }

            // Pending mark-as-seen work for this log is dropped before the delete is sent.
            syncDao.deletePendingBy(id, Action.MARK_AS_SEEN)

            val syncItem = SyncEntity(syncReqRefLogId = id, action = Action.DELETE_ITEM)
            syncItem.requestId = connection.send(
                    UpdateItemRequest(
                            mId = log.serverId,
                            unread = true,
                            deleted = true,
                            historyState = log.getItemState(),
                            clientId = log.id.toString(),
                            callDurationSeconds = log.durationSeconds))
            syncItem.tryCount++
            syncDao.put(syncItem)
        }
    }

    /**
     * Batch form of remove. For ids [5, 6] where 5 has server id 0 and a pending SYNC_ITEM row, 5
     * is removed locally and only 6 goes into the request.
     */
    fun remove(ids: List<Long>) {
        val logs = mutableListOf<CallLogEntity>()
        ids.forEach { id ->
            val log = baseDao.getBlocking(id, settings.getOwner(), true)
            if (log == null) {
                CrashInDebug.with(TAG, "MARK AS SEEN: No call log entity with id: $id")
                return@forEach
            } else {
                if (log.serverId == 0L) {
                    val syncItem = syncDao.getByActionAndLogIdBlocking(id, Action.SYNC_ITEM, settings.getOwner()).blockingGet()
                    if (syncItem != null) {
                        hardDelete.delete(id)
                        syncDao.delete(syncItem.item)
                        syncDao.deleteBy(id, Action.MARK_AS_SEEN)
                        return@forEach
                    }
                }
                logs.add(log)
            }
        }

        // Nothing is sent when every id was missing or was removed locally.
        if (logs.isNotEmpty()) {
            // Uses the full ids list, including ids that were skipped or removed locally.
            syncDao.deletePendingBy(ids, Action.MARK_AS_SEEN)

            // The lists are parallel: index i of each one refers to logs[i]. Conference call types
            // use the fixed conference URI.
            val requestId = connection.send(UpdateItemsRequest(
                    logs.map {
                        if (it.callType == CallType.CONFERENCE_HOSTED || it.callType == CallType.CONFERENCE)
                            "sip:conference@vccs"
                        else
                            "sip:${it.accountUsername}@${it.accountDomain}"
                    },
                    logs.map { 3 },
                    emptyList(),
                    logs.map { it.serverId },
                    unseen = false,
                    deleted = true))

            syncDao.put(logs.map { SyncEntity(syncReqRefLogId = it.id, action = Action.DELETE_ITEM,
                    tryCount = 1, requestId = requestId) })
        }
    }

    /**
     * Sends a single mark-as-seen update and records a MARK_AS_SEEN row for it.
     */
    fun markAsSeen(id: Long) {
        val log = baseDao.getBlocking(id, settings.getOwner())
        if (log == null) {
            CrashInDebug.with(TAG, "MARK AS SEEN: No call log entity with id: $id")
            return
        } else {
            if (log.serverId == 0L) {
                // A log that is not yet on the server and still has a pending SYNC_ITEM row is
                // skipped, and no row is recorded for it.
                if (syncDao.getByActionAndLogIdBlocking(id, Action.SYNC_ITEM, settings.getOwner()).blockingGet() != null) {
                    return
                }
            }

            val syncItem = SyncEntity(syncReqRefLogId = id, action = Action.MARK_AS_SEEN)
            syncItem.requestId = connection.send(
                    UpdateItemRequest(
                            mId = log.serverId,
                            unread = true,
                            deleted = false,
                            historyState = log.getItemState(),
                            clientId = log.id.toString(),
                            callDurationSeconds = log.durationSeconds))
            syncItem.tryCount++
            syncDao.put(syncItem)
        }
    }

    /**
     * Batch form of markAsSeen. Logs that are missing or still waiting for their first sync are
     * left out of the request.
     */
    fun markAsSeen(ids: List<Long>) {
        val logs = mutableListOf<CallLogEntity>()
        ids.forEach {
            val log = baseDao.getBlocking(it, settings.getOwner())
            if (log == null) {
                CrashInDebug.with(TAG, "MARK AS SEEN: No call log entity with id: $it")
                return@forEach
            } else {
                if (log.serverId == 0L) {
                    if (syncDao.getByActionAndLogIdBlocking(log.id, Action.SYNC_ITEM, settings.getOwner()).blockingGet() != null) {
                        return@forEach
                    }
                }
                logs.add(log)
            }
        }

        val requestId = connection.send(UpdateItemsRequest(
                logs.map {
                    if (it.callType == CallType.CONFERENCE_HOSTED || it.callType == CallType.CONFERENCE)
                        "sip:conference@vccs"
                    else
                        "sip:${it.accountUsername}@${it.accountDomain}"
                },
                logs.map { 3 },
                emptyList(),
                logs.map { it.serverId },
                unseen = true,
                deleted = false))

        // Each row is stored on its own, so one failed insert does not stop the others.
        logs.map {
            SyncEntity(syncReqRefLogId = it.id,
                    action = Action.MARK_AS_SEEN,
                    tryCount = 1,
                    requestId = requestId) }
                .forEach {
                    try {
                        syncDao.put(it)
                    } catch (e: Exception) {
                        // A constraint failure is logged and skipped, because the parent call log
                        // can vanish between the lookup and the insert. Any other exception is
                        // rethrown and stops the remaining inserts.
                        if (e is SQLiteConstraintException) {
                            Log.w(TAG, "Race condition! Parent CallLogEntity is missing. Aborting transaction.")
                        } else {
                            throw e
                        }
                    }
                }
    }

    /**
     * Builds one UpdateItemsRequest from the entities; the account, id and state lists stay
     * index-aligned with entities.
     */
    private fun createUpdateItemsRequest(entities: List<CallLogEntity>,
                                         markedAsSeen: Boolean,
                                         markedAsDeleted: Boolean): UpdateItemsRequest {
        val accounts = ArrayList<String>()
        val mIds = ArrayList<Long>()
        val historyStates = ArrayList<Int>()

        entities.forEach { item ->
            if (item.callType == CallType.CONFERENCE_HOSTED || item.callType == CallType.CONFERENCE) {
                accounts.add("sip:conference@vccs")
            } else {
                accounts.add("sip:" + item.accountUsername + "@" + item.accountDomain)
            }
            mIds.add(item.serverId)
            historyStates.add(3)
        }

        return UpdateItemsRequest(
                accounts,
                historyStates,
                emptyList(),
                mIds,
                markedAsSeen,
                markedAsDeleted)
    }

    /**
     * Merges the server ids of deleted items from single notifications and from batched
     * notifications into one stream.
     */
    private fun deleteUpdates(connection: RemoteSyncConnection<CallLogSyncHandler>): Observable<Long> {
        return Observable.merge(listOf(connection.handler
                .notificationUpdate
                .filter { it.deleted }
                .map { it.serverId },
                connection.handler
                        .notificationUpdates
                        .filter { it.deleted }
                        .flatMapIterable { it.serverIds }))
    }

    /**
     * Emits the local rows that a notification reports as read. Single notifications count only
     * when neither deleted nor unread, and batches only when their read flag is set. Server ids
     * with no local row are dropped.
     */
    private fun seenUpdates(connection: RemoteSyncConnection<CallLogSyncHandler>,
                            dao: CallLogBaseDao): Observable<CallLogEntity> {
        return Observable.merge(listOf(connection.handler
                .notificationUpdate
                .filter { !it.deleted && !it.unread }
                .map { it.serverId },
                connection.handler
                        .notificationUpdates
                        .filter { it.read }
                        .flatMapIterable { it.serverIds }))
                .flatMapMaybe {
                    dao.getByServerId(it, settings.getOwner())
                }
    }

    /**
     * For a non-deleted notification, emits the local row if it exists and is marked deleted.
     * Otherwise, whether there is no row or the row is not deleted, it emits the notification
     * item.
     */
    private fun newItemUpdates(connection: RemoteSyncConnection<CallLogSyncHandler>,
                               dao: CallLogBaseDao) : Observable<CallLogEntity> {
        return connection.handler
                .notificationUpdate
                .filter { !it.deleted }
                .flatMapMaybe { item ->
                    dao.getByServerId(item.serverId, settings.getOwner())
                            .filter { it.deleted }
                            .defaultIfEmpty(item)
                }
    }

    /**
     * Pairs each non-deleted notification with its local row and copies the local id into the
     * update, so that updating it overwrites that row. Notifications with no local row emit
     * nothing.
     */
    private fun onMultipleClientsSyncedUpdate(connection: RemoteSyncConnection<CallLogSyncHandler>,
                                              dao: CallLogBaseDao): Observable<CallLogEntity> {
        return connection.handler
                .notificationUpdate
                .filter { !it.deleted }
                .flatMapMaybe { update ->
                    dao.getByServerId(update.serverId, settings.getOwner())
                            .map { local -> local to update }
                }.map { (local, update) ->
                    update.id = local.id
                    update
                }
    }

    /**
     * When the row holding the server id is a different row, the locally created copy, identified
     * by clientId, is hard-deleted and that row takes the reported call type and duration.
     */
    private fun handlePreexistingItems(observable: Observable<CallLogItemUpdate>): Observable<Long> {
        // The server id row is looked up first. When that row is the local copy itself, clientId
        // equals its id and the filter below drops the event.
        return observable
                .filter { it.preexisting }
                .flatMapMaybe { update ->
                    baseDao.getByServerId(update.serverId, settings.getOwner())
                            .map { update to it }
                }
                .filter { it.second.id != it.first.clientId }
                .doOnNext {
                    Log.d(TAG, "SyncItemsCompleteEvent: Handling preexisting item. Deleting locally created item.")
                    // The duplicate is deleted before the kept row is updated, so one call is
                    // never shown twice under both ids.
                    hardDelete.delete(it.first.clientId)
                }
                .flatMapSingle {
                    val cur = it.first
                    val entity = it.second
                    entity.callType = fromSdkCallType(cur.state)
                    entity.durationSeconds = cur.duration
                    baseDao.update(entity).map { entity.serverId }
                }
    }

    /**
     * For a new, non-deleted item the server accepted, writes the returned server id into the
     * local row named by clientId. If that row is gone, nothing is emitted.
     */
    private fun handleSyncItemUpdate(observable: Observable<CallLogItemUpdate>) : Observable<CallLogEntity> {
        return observable
                .filter { !it.deleted && !it.preexisting }
                .flatMapMaybe { update ->
                    baseDao.getById(update.clientId)?.let { entity ->
                        entity.serverId = update.serverId
                        baseDao.update(entity).map { entity }.toMaybe()
                    } ?: Maybe.empty()
                }
    }

    /**
     * Shared by sync and update completions: each deleted result is hard-deleted by server id, and
     * that id is emitted.
     */
    private fun handleItemDeleted(observable: Observable<CallLogItemUpdate>) : Observable<Long> {
        return observable
                .filter { it.deleted }
                .map {
                    hardDelete.deleteByServerId(it.serverId)
                    it.serverId
                }
    }

    /**
     * Emits one list per fetch event, possibly empty, holding the non-deleted server items whose
     * server id has no local row. Each lookup blocks the stream's thread.
     */
    private fun filterNewItems(observable: Observable<FetchRangeCompleteEvent<CallLogEntity>>): Observable<List<CallLogEntity>> {
        return observable
                .map { event -> event.items.filter { !it.deleted } }
                // keep only the items that are not stored locally yet
                .flatMap { items ->
                    Observable.fromIterable(items)
                            .filter { baseDao.getByServerId(it.serverId, settings.getOwner()).isEmpty().blockingGet() }
                            .toList()
                            .toObservable()
                }
    }

    /**
     * Emits local rows only when their unread flag differs from the server's. For example, remote
     * unread=false and local unread=true yields the local row with unread set to false. Locally
     * deleted rows are left alone.
     */
    private fun filterAndMergeRemoteUpdate(observable: Observable<FetchRangeCompleteEvent<CallLogEntity>>
    ): Observable<CallLogEntity> {
        return observable
                .flatMapIterable { it.items }
                .filter { !it.deleted }
                .flatMapMaybe { syncEnt ->
                    baseDao.getByServerId(syncEnt.serverId, settings.getOwner())
                            .filter { !it.deleted }
                            .map { local -> syncEnt to local }
                }.filter { (remote, local) -> remote.unread != local.unread }
                .map { (remote, local) ->
                    local.unread = remote.unread
                    local
                }
    }

    /**
     * Emits how many deleted server ids an event held. The delete call still runs when the count
     * is 0.
     */
    private fun handleDeletedItems(observable: Observable<FetchRangeCompleteEvent<CallLogEntity>>): Observable<Int>  {
        return observable
                .map { event -> event.items.filter { it.deleted }.map { it.serverId } }
                .map {
                    hardDelete.deleteByServerIds(it)
                    it.size
                }
    }

    /**
     * Builds the state integer from 0: the call-type bits are set first, then the
     * feature-utilization bits are added onto that result.
     */
    private fun CallLogEntity.getItemState(): Int {
        var state = connection.historyBitsHelper.setCallHistoryTypeBitsHelper(toSdkCallType(callType), 0)
        state = connection.historyBitsHelper.setCallFeatureUtilizationBitsHelper(utilizationStateFromCallType(this), state)
        return state
    }

    /**
     * The connection is torn down before the subscriptions. clear() disposes them but leaves the
     * CompositeDisposable usable. The executor behind the scheduler is shut down last.
     */
    fun dispose() {
        Log.d(TAG, "Disposing call log remote storage inner module")
        connection.dispose()
        disposable.clear()
        executor.shutdown()
    }
}
