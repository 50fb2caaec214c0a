/*
 * Routes sync work for SMS-type conversations and messages to a remote sync Module. Each add,
 * remove or update-as-seen call first saves a SyncRequestEntity through storage().syncDao and
 * stores the returned id on it. It then hands the item and that request to the Module, if one is
 * connected. The accept methods decide which items this executor takes, and execute applies a task
 * only when task.shouldHandle(this) agrees. initStorage must run before connect or any accept or
 * executor call, because storage is lateinit.
 */
package com.lanvino.common.controller.im.remotestorage.smssync

import android.content.Context

import com.lanvino.common.controller.accounts.core.AccountData
import com.lanvino.common.controller.im.ImData
import com.lanvino.common.controller.im.ImLocalStorage
import com.lanvino.common.controller.im.remotestorage.AcceptSyncItemVisitor
import com.lanvino.common.controller.im.remotestorage.SyncExecutor
import com.lanvino.common.controller.im.remotestorage.SyncModule
import com.lanvino.common.controller.im.remotestorage.SyncTask
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.lanvino.common.controller.im.storiodb.entities.isFileTransfer
import com.lanvino.common.controller.im.storiodb.sync.ImSyncEntMerge
import com.lanvino.common.controller.im.storiodb.sync.RecordType
import com.lanvino.common.controller.im.storiodb.sync.RequestType
import com.lanvino.common.controller.im.storiodb.sync.SyncRequestEntity
import com.lanvino.common.controller.remotesync.ERemoteSyncState
import com.lanvino.common.util.CrashInDebug
import com.counterpath.sdk.Log
import com.counterpath.sdk.SipRemoteSyncApi
import com.counterpath.sdk.android.SipPhoneAndroid

import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.subjects.BehaviorSubject

class SmsSyncModule (private val data: AccountData, private val phone: SipPhoneAndroid, private val imData: ImData, private val context: Context) :
    SyncModule, AcceptSyncItemVisitor, SyncExecutor {

    private val TAG = SmsSyncModule::class.java.simpleName

    /**
     * A factory that is invoked on every use rather than a cached storage instance; reading it
     * before initStorage throws UninitializedPropertyAccessException.
     */
    private lateinit var storage: () -> ImLocalStorage
    private var module: Module? = null

    /**
     * Starts as Disconnected, so subscribers to state see Disconnected until a connected Module
     * emits a value.
     */
    private val stateSub: BehaviorSubject<ERemoteSyncState> = BehaviorSubject.createDefault(ERemoteSyncState.Disconnected)
    val state: Observable<ERemoteSyncState> = stateSub.hide()

    private var disp: Disposable? = null

    init {
        // Registers with imData as soon as the object is built; destroy is the matching detach.
        imData.attachSyncModule(this)
    }

    fun connect() {
        // connect does nothing while a Module exists, so rebuilding one requires disconnect first.
        if (module != null) {
            Log.d(TAG, "Failed to connect Sms account. Module is already created")
            return
        }

        module = Module(data, storage, context, SipRemoteSyncApi.get(phone))

        // Drops any earlier subscription so that only the current Module's state feeds stateSub;
        // errors are reported through CrashInDebug instead of reaching stateSub.
        disp?.dispose()
        disp = module?.state?.subscribe (Consumer { state ->
            stateSub.onNext(state)
        }, Consumer { e ->
            CrashInDebug.with(TAG, e)
        })

    }

    /**
     * stateSub is not reset here, so state keeps the last value the Module emitted.
     */
    fun disconnect() {
        module?.dispose()
        disp?.dispose()
        module = null
    }

    fun destroy() {
        imData.detachSyncModule(this)
        disp?.dispose()
    }

    override fun execute(task: SyncTask) {
        // Tasks this executor does not accept are silently skipped.
        if (task.shouldHandle(this)) {
            task.execute(this)
        }
    }

    override fun initStorage(storage: () -> ImLocalStorage) {
        this.storage = storage
    }

    //AcceptSyncItemVisitor

    override fun accept(item: InstantMessageData): Boolean {
        // File transfers are never synced through this module, whatever their conversation.
        if (item.isFileTransfer()) return false

        val conv = storage().getConversationById(item.conversationId)
        // A message whose conversation is missing from storage is rejected and reported in debug
        // builds.
        if (conv == null) {
            CrashInDebug.with(TAG, "Unable to find conversation with id: ${item.conversationId}")
            return false
        }
        return conv.isSMSApiType()
    }

    override fun accept(item: ImConversationData): Boolean {
        return item.isSMSApiType()
    }

    override fun accept(items: List<InstantMessageData>): Boolean {
        // Every message is checked before combining, so the list is accepted only if all of them
        // are. For example, [true, false, true] gives false.
        return items.map { accept(it) }.reduce { acc, b -> acc && b }
    }

    // SyncExecutor

    override fun add(item: InstantMessageData) {
        val req = SyncRequestEntity.generateFrom(item, RequestType.SYNC_ITEM)
        // The id returned by the dao is set on the request before the Module sees it, so the
        // Module gets the persisted record.
        req.id = storage().syncDao.add(req)
        module?.add(item, req)
    }

    override fun add(items: List<InstantMessageData>) {
        // All requests are saved first, then one Module call receives the pairs in the order of
        // items.
        val reqList = mutableListOf<Pair<InstantMessageData, SyncRequestEntity>>()
        items.forEach { item ->
            val req = SyncRequestEntity.generateFrom(item, RequestType.SYNC_ITEM)
            req.id = storage().syncDao.add(req)
            reqList.add(Pair(item, req))
        }
        module?.add(reqList)
    }

    override fun remove(item: InstantMessageData) {
        // a message whose sync request is still pending is dropped locally together with that request
        val pending = storage().syncDao.getPendingRequest(item.id, RequestType.SYNC_ITEM, RecordType.IM)
        // This version checks for a pending SYNC_ITEM whatever the serverId. The list version
        // below checks only when serverId is 0 or less.
        if (pending != null) {
            storage().removeMessage(item)
            storage().syncDao.delete(pending)
        } else {
            val req = SyncRequestEntity.generateFrom(item, RequestType.DELETE_ITEM)
            req.id = storage().syncDao.add(req)
            module?.remove(item, req)
        }
    }

    override fun remove(items: List<InstantMessageData>) {
        val reqList = mutableListOf<Pair<InstantMessageData, SyncRequestEntity>>()
        items.forEach { item ->
            if (item.serverId <= 0L) {
                val pending = storage().syncDao.getPendingRequest(item.id, RequestType.SYNC_ITEM, RecordType.IM)
                if (pending != null) {
                    storage().removeMessage(item)
                    storage().syncDao.delete(pending)
                    // Skips to the next item, so a message removed locally gets no DELETE_ITEM
                    // request.
                    return@forEach
                }
            }
            val req = SyncRequestEntity.generateFrom(item, RequestType.DELETE_ITEM)
            req.id = storage().syncDao.add(req)
            reqList.add(Pair(item, req))
        }
        module?.remove(reqList)
    }

    override fun updateAsSeen(item: InstantMessageData) {

        // a message whose sync request is still pending gets no update-as-seen request
        val pendingAdd = storage().syncDao.getPendingRequest(item.id, RequestType.SYNC_ITEM, RecordType.IM)
        // No request is stored and the Module is not called, so the seen state is not sent on its
        // own.
        if (pendingAdd != null) {
            return
        }
        val req = SyncRequestEntity.generateFrom(item, RequestType.UPDATE_AS_SEEN)
        req.id = storage().syncDao.add(req)
        module?.updateAsSeen(item, req)
    }

    override fun updateAsSeen(items: List<InstantMessageData>) {
        val reqList = mutableListOf<Pair<InstantMessageData, SyncRequestEntity>>()
        items.forEach { item ->
            if (item.serverId <= 0L) {
                val pendingAdd = storage().syncDao.getPendingRequest(item.id, RequestType.SYNC_ITEM, RecordType.IM)
                if (pendingAdd != null) {
                    return@forEach
                }
            }
            val req = SyncRequestEntity.generateFrom(item, RequestType.UPDATE_AS_SEEN)
            req.id = storage().syncDao.add(req)
            reqList.add(Pair(item, req))
        }
        module?.updateAsSeen(reqList)
    }

    override fun remove(conversation: ImConversationData) {

        // pending requests for the conversation and its messages are dropped before the delete request
        val pendingUas = storage().syncDao.getPendingRequest(conversation.id, RequestType.UPDATE_AS_SEEN, RecordType.CONVERSATION)
        if (pendingUas != null) {
            storage().syncDao.delete(pendingUas)
        }

        // Each merge entry carries its request in the field requset, and all of them are deleted
        // in one dao call.
        val affectedMessages: List<ImSyncEntMerge> = storage().syncDao.getAllPendingImRequestsByConversation(conversation.id)
        if (affectedMessages.isNotEmpty()) {
            storage().syncDao.delete(affectedMessages.map { it.requset })
        }

        // The DELETE_ITEM request is stored after the cleanup above, so it is not removed together
        // with the older pending requests.
        val req = SyncRequestEntity.generateFrom(conversation, RequestType.DELETE_ITEM)
        req.id = storage().syncDao.add(req)
        module?.remove(conversation, req)
    }

    override fun updateAsSeen(conversation: ImConversationData) {
        // Unlike the message versions, no pending request is looked up, so every call stores a new
        // request.
        val req = SyncRequestEntity.generateFrom(conversation, RequestType.UPDATE_AS_SEEN)
        req.id = storage().syncDao.add(req)
        module?.updateAsSeen(conversation, req)
    }

    override fun fetchMoreMessages(conversation: ImConversationData, offset: Int, count: Int) {
        // The Module takes count before offset, the reverse of this method's parameter order.
        module?.fetchMoreMessages(conversation, count, offset)
    }
}
