/*
 * Stores instant-message conversations and messages in a per-owner ImDatabase and announces each
 * successful change on serialized RxJava subjects, which callers see as read-only observables.
 * Most writes run on the io scheduler. Once the DAO reports inserted ids or affected rows, the
 * matching single-item and list subjects fire, followed by the catch-all dataChanged stream.
 * Message inserts and removals also adjust the owning conversation's modTime: inserts move it
 * forward under a lock, and removals fall back to the newest remaining message. Construction opens
 * the database, runs the one-time converter unless both meta markers exist, and registers for
 * account changes so conversations of removed XMPP accounts get deleted.
 */
package com.lanvino.common.controller.im

import android.content.Context
import android.util.ArraySet

import com.lanvino.common.controller.accounts.core.AccountsChangeInfo
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.IAccountsChangeObserver
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.storiodb.ImDatabase
import com.lanvino.common.controller.im.storiodb.convert.ImDbConverter
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.ImMetaData
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.lanvino.common.controller.im.storiodb.entities.markRead
import com.lanvino.common.controller.im.storiodb.entities.statusDescription
import com.lanvino.common.controller.im.storiodb.sync.ImSyncDao
import com.lanvino.common.controller.provisioning.core.EProvisioningState
import com.lanvino.common.controller.provisioning.core.Provisioning
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.rx.GenericSignal
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log

import io.reactivex.Completable
import io.reactivex.CompletableObserver
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

/**
 * The owner string picks which ImDatabase is opened. mImData receives conversation-added callbacks
 * and is handed to the converter. mSettings decides both the provisioning gate on account removal
 * and whether removed conversations are flagged or deleted.
 */
class ImLocalStorage(private val mContext: Context,
                     private val mImData: ImData,
                     private val mSettings: Settings,
                     private val mAccounts: IAccounts,
                     owner: String) : IAccountsChangeObserver {
    /**
     * Holds only the account-removal deletion chains. The other write methods subscribe without
     * keeping their Disposable.
     */
    private val composite = CompositeDisposable()

    /**
     * Assigned in init before anything else touches it, because convertDB and every DAO call below
     * read it.
     */
    private val mDatabase: ImDatabase

    /**
     * Every subject here is a PublishSubject, so subscribers only get events emitted after they
     * subscribe. toSerialized lets io threads that emit at the same time deliver one event at a
     * time.
     */
    private val messageAddedSub: Subject<InstantMessageData> = PublishSubject.create<InstantMessageData>().toSerialized()

    /**
     * hide() returns a plain Observable, so subscribers cannot cast it back to the subject and
     * emit into it.
     */
    fun messageAdded(): Observable<InstantMessageData> {
        return messageAddedSub.hide()
    }

    /**
     * Single inserts also emit here as one-element lists, so a subscriber to the list stream sees
     * both single and bulk inserts.
     */
    private val messagesAddedSub: Subject<List<InstantMessageData>> = PublishSubject.create<List<InstantMessageData>>().toSerialized()

    fun messagesAdded(): Observable<List<InstantMessageData>> {
        return messagesAddedSub.hide()
    }

    private val messageRemovedSub: Subject<InstantMessageData> = PublishSubject.create<InstantMessageData>().toSerialized()

    fun messageRemoved(): Observable<InstantMessageData> {
        return messageRemovedSub.hide()
    }

    /**
     * Fed by single removals (as one-element lists), by both bulk removals and by
     * markMessagesAsDeleted.
     */
    private val messagesRemovedSub: Subject<List<InstantMessageData>> = PublishSubject.create<List<InstantMessageData>>().toSerialized()

    fun messagesRemoved(): Observable<List<InstantMessageData>> {
        return messagesRemovedSub.hide()
    }

    /**
     * Fed with the lists passed to markMessagesRead and with the messages whose status
     * markMessagesRead(conversation) changed.
     */
    private val messagesReadSub: Subject<List<InstantMessageData>> = PublishSubject.create<List<InstantMessageData>>().toSerialized()

    fun messagesRead(): Observable<List<InstantMessageData>> {
        return messagesReadSub.hide()
    }

    private val messagesUpdatedSub: Subject<List<InstantMessageData>> = PublishSubject.create<List<InstantMessageData>>().toSerialized()

    fun messagesUpdated(): Observable<List<InstantMessageData>> {
        return messagesUpdatedSub.hide()
    }

    private val conversationAddedSub: Subject<ImConversationData> = PublishSubject.create<ImConversationData>().toSerialized()

    fun conversationAdded(): Observable<ImConversationData> {
        return conversationAddedSub.hide()
    }

    /**
     * Typed as ArrayList, unlike the message list subjects; single conversation inserts emit
     * one-element lists here.
     */
    private val conversationsAddedSub: Subject<ArrayList<ImConversationData>> = PublishSubject.create<ArrayList<ImConversationData>>().toSerialized()

    fun conversationsAdded(): Observable<ArrayList<ImConversationData>> {
        return conversationsAddedSub.hide()
    }

    private val conversationRemovedSub: Subject<ImConversationData> = PublishSubject.create<ImConversationData>().toSerialized()

    fun conversationRemoved(): Observable<ImConversationData> {
        return conversationRemovedSub.hide()
    }

    private val conversationUpdatedSub: Subject<ImConversationData> = PublishSubject.create<ImConversationData>().toSerialized()

    fun conversationUpdated(): Observable<ImConversationData> {
        return conversationUpdatedSub.hide()
    }

    /**
     * Emitted after every successful change. The payload varies by caller: a conversation, a
     * message, a list of messages, or a map of inserted id to message for bulk inserts.
     */
    private val onDataChanged: Subject<Any> = PublishSubject.create<Any>().toSerialized()

    fun dataChanged(): Observable<Any> {
        return onDataChanged.hide()
    }

    /**
     * The database has to be opened before convertDB reads the meta markers. The observer is
     * attached last, so account changes are only handled once conversion setup has run.
     */
    init {
        Log.d(TAG, "owner: $owner")
        mDatabase = ImDatabase.get(mContext, owner)
        convertDB(mContext, owner, mImData)
        mAccounts.attachChangeObserver(this)
    }

    private fun convertDB(context: Context, owner: String, imData: ImData) {
        // Conversion runs if either marker is missing. With both present the converter is never
        // created. The converter receives this storage as its second argument.
        if (!areConversationsConverted() || !areMessagesConverted()) {
            ImDbConverter(context, owner).setupConvert(imData, this)
        }
    }

    fun areConversationsConverted(): Boolean {
        // A marker row exists only after conversationsConverted has inserted it. This read runs on
        // the calling thread, which in the constructor is whatever thread builds the storage.
        return mDatabase.imMetaDao.getMetaData(IM_CONVERSATION_ENTITY, META_DATA_CONV_KEY) != null
    }

    fun areMessagesConverted(): Boolean {
        return mDatabase.imMetaDao.getMetaData(IM_MESSAGE_ENTITY, META_DATA_MSG_KEY) != null
    }

    /**
     * Gives sync code direct DAO access. Writes made through it bypass the subjects in this class.
     */
    val syncDao: ImSyncDao
        get() {
            return mDatabase.syncDao
        }

    /**
     * Moves a conversation's modTime forward to a new message's time. The read-compare-write runs
     * under modTimeLock so that two inserts on different io threads cannot overwrite a newer value
     * with an older one. Any failure is reported through CrashInDebug and treated as no change.
     */
    private fun updateConversationModTime(modTime: Long, conversationId: Long) {
        val conversationData = try {
            synchronized(modTimeLock) {
                val data = getConversationById(conversationId)
                // Only a strictly newer time is written. With stored modTime 100, a message at 100
                // or 90 changes nothing, while one at 120 writes 120 and returns the conversation
                // when at least one row was updated.
                if (data != null && data.modTime < modTime) {
                    data.modTime = modTime
                    if (mDatabase.conversationDao.update(data) > 0) data else null
                } else {
                    null
                }
            }
        } catch (e: Throwable) {
            CrashInDebug.with(TAG, e)
            null
        }
        // Notifications are sent outside the lock, so subscribers never run while the lock is
        // held.
        if (conversationData != null) {
            conversationUpdatedSub.onNext(conversationData)
            // A conversation already flagged deleted is sent on to removeConversation, which
            // clears its messages again and then flags or deletes it.
            if (conversationData.isDeleted) {
                removeConversation(conversationData)
            }
            onDataChanged.onNext(conversationData)
        }
    }

    /**
     * Shared only by updateConversationModTime; it guards no other state.
     */
    private val modTimeLock = Any()

    /**
     * Used after message removal. It reads the conversation on the current thread, then writes the
     * fallback modTime asynchronously through updateConversation.
     */
    private fun updateConversationModTimeForRemovedMessage(modTime: Long, conversationId: Long) {
        val conversationData = getConversationById(conversationId)
        if (conversationData != null && conversationData.modTime >= modTime) { // if our global modTime was it => get previous newest
            val messageData = getLastMessageForConversation(conversationId)
            // When the conversation has no message left, modTime keeps its old value. Example:
            // conversation modTime 100, removed message modTime 100, newest remaining message
            // modTime 80 gives a new modTime of 80.
            if (messageData != null) {
                conversationData.modTime = messageData.modTime
                updateConversation(conversationData)
            }
        }
    }

    /**
     * Reacts only to removals. With FeatureProvisioning on, nothing is deleted unless provisioning
     * reports LoggedIn.
     */
    override fun onAccountsChanged(changes: AccountsChangeInfo) {
        if (!changes.hasRemovedAccounts()) {
            return
        }

        if (mSettings.getBool(ESetting.FeatureProvisioning)) {
            val provisioning = Provisioning.get(mContext)
            if (provisioning.loginState !== EProvisioningState.LoggedIn) {
                return
            }
        }

        // only XMPP accounts; conversation account id is user@domain, domain without port
        val accountIds = ArraySet<String>()
        for (info in changes.removedAccounts) {
            if (info.type != EAccountType.Xmpp) {
                continue
            }
            var domain = info.getStr(EAccountSetting.Domain)
            val idx = domain.indexOf(':')
            if (idx != -1) {
                domain = domain.substring(0, idx)
            }
            accountIds.add(info.getStr(EAccountSetting.UserName) + "@" + domain)
        }

        // No XMPP account among the removals means there is nothing to match, so no database query
        // runs.
        if (accountIds.isEmpty()) {
            return
        }

        // allConversations is read on the calling thread while the chain is built; only the
        // filtering and deletion run on io. Each matching conversation goes through
        // physicalRemoveConversation, which leaves its messages in place. The row count of each
        // deletion is logged, and an error ends the chain and goes to CrashInDebug.
        composite += Observable.fromIterable(allConversations)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .filter { ci -> accountIds.contains(ci.accountId) }
                .flatMapSingle { conv -> Single.fromCallable { physicalRemoveConversation(conv) } }
                .subscribe(
                        { res: Int -> Log.i(TAG, "res: $res") }
                ) { e: Throwable -> CrashInDebug.with(TAG, "Error occurred", e) }
    }

    /**
     * Without subscribeOn, the insert and all notifications run synchronously on the caller's
     * thread during subscribe. Failures are only reported, never thrown.
     */
    fun addConversation(conversation: ImConversationData) {
        Single.fromCallable { addConversationNew(conversation) }
                .subscribe(
                        { id: Long -> Log.d(TAG, "inserted: " + id + ", conv name: " + conversation.sipUri) },
                        { throwable: Throwable -> CrashInDebug.with(TAG, throwable) })
    }

    /**
     * Runs on the caller's thread and returns the DAO's row id. A negative id is reported and
     * returned, and then nothing is emitted and the object's id is left unchanged.
     */
    fun addConversationNew(conversation: ImConversationData): Long {
        val insertedId = mDatabase.conversationDao.insert(conversation)
        if (insertedId >= 0) {
            // The generated id is written back into the caller's object before any subscriber sees
            // it.
            conversation.id = insertedId
            conversationAddedSub.onNext(conversation)
            val listConversations = ArrayList<ImConversationData>()
            listConversations.add(conversation)
            conversationsAddedSub.onNext(listConversations)
            // Unlike the message paths, conversation inserts also notify mImData directly, after
            // the subject emissions and before dataChanged.
            mImData.fireOnConversationAdded(conversation)
            onDataChanged.onNext(conversation)
        } else {
            CrashInDebug.with(TAG, "Failed to insert conversation. id: $insertedId")
        }
        return insertedId
    }

    /**
     * Fire-and-forget insert with a no-op callback.
     */
    fun addMessage(im: InstantMessageData) {
        Log.d(TAG, "Add to db: " + im.externalId + ", conv: " + im.conversationId + " no callback method")
        addMessageInternalNonBlocking(im, onInserted = {
        })
    }

    fun addMessage(im: InstantMessageData, onInserted: (Long) -> Unit) {
        Log.d(TAG, "Add to db: " + im.externalId + ", conv: " + im.conversationId + " with callback method")
        addMessageInternalNonBlocking(im, onInserted = onInserted)
    }

    /**
     * Same steps as the async overload, but on the caller's thread. A DAO exception is not caught
     * here and reaches the caller.
     */
    fun addMessageBlocking(im: InstantMessageData, onInserted: (Long) -> Unit) {
        Log.d(TAG, "Add to db: " + im.externalId + " conv: " + im.conversationId + " with callback blocking method ")
        addMessageInternalBlocking(im, onInserted = onInserted)
    }

    /**
     * The insert runs on io, and so does everything in the success lambda, including the callback.
     * When the id is negative or the insert throws, the callback is never called.
     */
    private fun addMessageInternalNonBlocking(im: InstantMessageData, onInserted: (Long) -> Unit) {
        Log.d(TAG, "addMessage internal")
        Single.fromCallable { mDatabase.messageDao.insert(im) }
                .subscribeOn(Schedulers.io())
                .subscribe({ insertedId ->
                    Log.d(TAG, "insertedId: $insertedId")
                    if (insertedId >= 0) {
                        im.id = insertedId
                        messageAddedSub.onNext(im)
                        val listMessages = ArrayList<InstantMessageData>()
                        listMessages.add(im)
                        messagesAddedSub.onNext(listMessages)
                        // The message's send time, not its modTime, is what
                        // updateConversationModTime compares against.
                        updateConversationModTime(im.time, im.conversationId)
                        onDataChanged.onNext(im)
                        // The callback comes last, so when it runs the conversation modTime and
                        // all notifications have already been handled.
                        onInserted(insertedId)
                    }
                }) { CrashInDebug.with(TAG, it) }
    }

    /**
     * The notification order matches the async path: single subject, list subject, conversation
     * modTime, dataChanged, callback.
     */
    private fun addMessageInternalBlocking(im: InstantMessageData, onInserted: (Long) -> Unit) {
        Log.d(TAG, "addMessage internal blocking")
        val insertedId = mDatabase.messageDao.insert(im)
        Log.d(TAG, "insertedId: $insertedId")
        if (insertedId >= 0) {
            im.id = insertedId
            messageAddedSub.onNext(im)
            val listMessages = ArrayList<InstantMessageData>()
            listMessages.add(im)
            messagesAddedSub.onNext(listMessages)
            updateConversationModTime(im.time, im.conversationId)
            onDataChanged.onNext(im)
            onInserted(insertedId)
        }
    }

    fun addMessages(listIm: List<InstantMessageData>) {
        Log.d(TAG, "addMessages: no callback")
        addMessagesInternal(listIm, onInserted = {
        })
    }

    fun addMessages(listIm: List<InstantMessageData>, onInserted: (List<Long>) -> Unit) {
        Log.d(TAG, "addMessages: with callback")
        addMessagesInternal(listIm, onInserted = onInserted)
    }

    /**
     * The bulk insert runs on io. The returned ids are matched to listIm by position, so the DAO
     * has to return one id per message in input order.
     */
    private fun addMessagesInternal(listIm: List<InstantMessageData>, onInserted: (List<Long>) -> Unit) {
        Log.d(TAG, "addMessages: internal")
        val updatedModTimes: MutableList<InstantMessageData> = ArrayList()
        val messageIdMap: MutableMap<Long, InstantMessageData> = HashMap()
        Single.fromCallable { mDatabase.messageDao.insert(listIm) }
                .subscribeOn(Schedulers.io())
                .subscribe({ insertedIds ->
                    Log.d(TAG, "onNext, size: " + listIm.size)
                    // An empty id list skips everything, including the callback.
                    if (insertedIds.isNotEmpty()) {
                        if (listIm.isNotEmpty()) {
                            // Ids are assigned only when the counts match. If they differ, no
                            // message gets an id and the list emitted below is empty, while
                            // conversation modTimes are still updated from listIm.
                            if (insertedIds.size == listIm.size) {
                                for (i in listIm.indices) {
                                    val imData: InstantMessageData = listIm[i]
                                    val messageId = insertedIds[i]
                                    messageIdMap[messageId] = imData
                                    imData.id = messageId
                                    Log.d(TAG_TEST, "file transfer msg ID: $messageId")
                                    updatedModTimes.add(imData)
                                }
                            } else {
                                CrashInDebug.with(TAG, "Sizes differ: " + insertedIds.size + " vs " + listIm.size)
                            }
                        }
                        if (listIm.isNotEmpty()) {
                            // One modTime update per conversation, using that conversation's
                            // newest message in the batch, rather than one update per message.
                            val updatedConversationIds = findLastMessagePerConversation(listIm)
                            for (last in updatedConversationIds) {
                                updateConversationModTime(last.time, last.conversationId)
                            }
                        }
                        messagesAddedSub.onNext(updatedModTimes)
                        // dataChanged carries the id-to-message map here. Every other path sends
                        // the entity or list itself.
                        onDataChanged.onNext(messageIdMap)
                        onInserted(insertedIds)
                    }
                }) { CrashInDebug.with(TAG, it) }
    }

    /**
     * An update that hits zero rows is reported and sends no notification.
     */
    fun updateConversation(conversation: ImConversationData) {
        Single.fromCallable { mDatabase.conversationDao.update(conversation) }
                .subscribeOn(Schedulers.io())
                .subscribe({ affectedRows ->
                    if (affectedRows > 0) {
                        conversationUpdatedSub.onNext(conversation)
                        // Saving a conversation whose deleted flag is set starts removal.
                        // removeConversation writes through the DAO directly, not through this
                        // method, so the two do not call each other in a loop.
                        if (conversation.isDeleted) {
                            removeConversation(conversation)
                        }
                        onDataChanged.onNext(conversation)
                    } else {
                        CrashInDebug.with(TAG, "No rows affected for " + conversation.id)
                    }
                }, { CrashInDebug.with(TAG, it) })
    }

    fun updateMessage(im: InstantMessageData) {
        Log.d(TAG, "UpdateMessage: " + im.externalId + ", conv: " + im.conversationId + ", isRead: " + im.isRead + ", revision: " + im.syncRev)
        val single = Single.fromCallable { mDatabase.messageDao.update(im) }
        single.subscribeOn(Schedulers.io())
                .subscribe({ affectedRows: Int ->
                    if (affectedRows > 0) {
                        Log.d("FileTransfer", "Message Status: " + im.statusDescription)
                        val messages = ArrayList<InstantMessageData>()
                        messages.add(im)
                        messagesUpdatedSub.onNext(messages)
                        onDataChanged.onNext(im)
                    } else {
                        CrashInDebug.with(TAG, "No rows affected for " + im.id)
                    }
                }) { CrashInDebug.with(TAG, it) }
    }

    fun updateMessages(listIm: List<InstantMessageData>) {
        val single = Single.fromCallable { mDatabase.messageDao.update(listIm) }
        single.subscribeOn(Schedulers.io())
                .subscribe(
                        { affected: Int ->
                            if (affected > 0) {
                                messagesUpdatedSub.onNext(listIm)
                                onDataChanged.onNext(listIm)
                            }
                        }
                ) { CrashInDebug.with(TAG, it) }
    }

    /**
     * Messages are always deleted first. With FeatureRemoteSync on, the conversation row is kept
     * with its deleted flag set; otherwise the row is deleted. The Single's value is the row count
     * of that conversation step only, and the message count is dropped.
     */
    fun removeConversation(conversation: ImConversationData) {
        val single = Single.fromCallable {
            mDatabase.messageDao.deleteMessagesForConversation(conversation.id)
            if (mSettings.getBool(ESetting.FeatureRemoteSync)) {
                conversation.setDeleted(true)
                mDatabase.conversationDao.update(conversation)
            } else {
                mDatabase.conversationDao.delete(conversation)
            }
        }
        single.subscribeOn(Schedulers.io())
                .subscribe({ affectedRows ->
                    if (affectedRows > 0) {
                        conversationRemovedSub.onNext(conversation)
                        onDataChanged.onNext(conversation)
                    } else {
                        CrashInDebug.with(TAG, "Affected rows: " + affectedRows + " id: " + conversation.id)
                    }
                }, { CrashInDebug.with(TAG, it) })
    }

    // deletes the conversation row right away, without touching its messages
    fun physicalRemoveConversation(conversation: ImConversationData): Int {
        // Synchronous. Unlike the remote-key variant, it emits only conversationRemoved, not
        // dataChanged.
        val rowCount = mDatabase.conversationDao.delete(conversation)
        if (rowCount != 0) {
            conversationRemovedSub.onNext(conversation)
        }
        return rowCount
    }

    /**
     * Synchronous lookup and delete. A missing conversation is reported and returns 0; its
     * messages are never touched.
     */
    fun physicalRemoveConversationByRemoteKey(remoteKey: String, sessionType: Int): Int {
        // find conversation by remote key and type
        val conversationData = mDatabase.conversationDao.getConversationByRemoteKeyAndType(remoteKey, sessionType)
        if (conversationData == null) {
            CrashInDebug.with(TAG, "Trying to delete non existent conversation with remote key: " + remoteKey + " and type: " + sessionType)
            return 0
        }

        val rowCount = mDatabase.conversationDao.delete(conversationData)
        if (rowCount > 0) {
            conversationRemovedSub.onNext(conversationData)
            onDataChanged.onNext(conversationData)
        } else {
            CrashInDebug.with(TAG, "Affected rows: " + rowCount + " id: " + conversationData.id)
        }

        return rowCount
    }

    /**
     * Deletes on io. The conversation modTime fallback is computed before the removal subjects
     * fire, so it uses the removed message's modTime while that message is already gone from the
     * table.
     */
    fun removeMessage(im: InstantMessageData) {
        Log.d(TAG, "RemoveMessage: " + im.externalId + ", conv: " + im.conversationId)
        val single = Single.fromCallable { mDatabase.messageDao.delete(im) }
        single.subscribeOn(Schedulers.io())
                .subscribe({ affectedRows: Int? ->
                    if (affectedRows!! > 0) {
                        updateConversationModTimeForRemovedMessage(im.modTime, im.conversationId)
                        messageRemovedSub.onNext(im)
                        val listMessages = ArrayList<InstantMessageData>()
                        listMessages.add(im)
                        messagesRemovedSub.onNext(listMessages)
                        onDataChanged.onNext(im)
                    } else {
                        CrashInDebug.with(TAG, "No rows affected for " + im.id)
                    }
                }) { CrashInDebug.with(TAG, it) }
    }

    /**
     * Runs on the caller's thread. The modTime fallback only runs when rows were deleted, but both
     * removal streams emit in any case, even if zero rows matched.
     */
    fun removeMessagesBlocking(listIm: List<InstantMessageData>) {
        val affectedRows = mDatabase.messageDao.delete(listIm)
        if (affectedRows > 0) {
            updateConversationModTime(listIm)
        }
        messagesRemovedSub.onNext(listIm)
        onDataChanged.onNext(listIm)
    }

    /**
     * The async version of removeMessagesBlocking, with the same rule that removal signals fire
     * even when zero rows were deleted.
     */
    fun removeMessagesNonBlocking(listIm: List<InstantMessageData>) {
        val single = Single.fromCallable { mDatabase.messageDao.delete(listIm) }
        single.subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe({ affectedRows: Int ->
                    if (affectedRows > 0) {
                        updateConversationModTime(listIm)
                    }
                    messagesRemovedSub.onNext(listIm)
                    onDataChanged.onNext(listIm)
                }) { CrashInDebug.with(TAG, it) }
    }

    /**
     * A soft delete. Each object's deleted flag is set on the io thread, then the rows are
     * updated. Subscribers learn about it through the removal streams, not messagesUpdated.
     */
    fun markMessagesAsDeleted(listIm: List<InstantMessageData>) {
        val single = Single.fromCallable {
            for (i in listIm) {
                // The flag is set on the caller's own objects, so anyone holding these instances
                // sees it even if the update later fails.
                i.setDeleted(true)
            }
            mDatabase.messageDao.update(listIm)
        }
        single.subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe({ affectedRows: Int ->
                    if (affectedRows > 0) {
                        updateConversationModTime(listIm)
                    }
                    messagesRemovedSub.onNext(listIm)
                    onDataChanged.onNext(listIm)
                }) { CrashInDebug.with(TAG, it) }
    }

    /**
     * Per conversation, picks the message with the smallest time; on equal times the later one in
     * the list wins. For times 5, 3, 3 the third is used. Each conversation in the list is
     * adjusted, and an empty list does nothing.
     */
    private fun updateConversationModTime(listIm: List<InstantMessageData>) {
        val oldestPerConversation: MutableMap<Long, InstantMessageData> = HashMap()
        for (i in listIm) {
            val oldestMessage = oldestPerConversation[i.conversationId]
            if (oldestMessage == null || (oldestMessage.time >= i.time)) {
                oldestPerConversation[i.conversationId] = i
            }
        }
        // Each chosen message feeds the removed-message fallback, which only changes conversations
        // whose modTime is at or above that message's modTime.
        for (oldestMessage in oldestPerConversation.values) {
            updateConversationModTimeForRemovedMessage(oldestMessage.modTime, oldestMessage.conversationId)
        }
    }

    /**
     * Only persists the read state already set on the given objects; it changes nothing itself.
     * messagesRead fires only when at least one row changed.
     */
    fun markMessagesRead(listIm: List<InstantMessageData>) {
        Log.d(TAG, "markMessagesRead " + listIm.size + " without callback")

        Single.fromCallable { mDatabase.messageDao.update(listIm) }
                .subscribeOn(Schedulers.io())
                .subscribe({ affected: Int ->
                    if (affected > 0) {
                        messagesReadSub.onNext(listIm)
                        onDataChanged.onNext(listIm)
                    }
                }) { CrashInDebug.with(TAG, it) }
    }

    /**
     * Loads the conversation's unread messages on the caller's thread, then splits them by status
     * into two groups, each written by its own async path. An empty unread list returns before
     * anything is written or emitted.
     */
    fun markMessagesRead(conversationData: ImConversationData) {
        Log.d(TAG, "markMessagesRead : without callback")

        val conversationId = conversationData.id
        val messagesFromConversations = getUnreadMessagesForConversation(conversationId)

        if (messagesFromConversations.isEmpty()) {
            return
        }

        val messages = ArrayList<InstantMessageData>()
        val messagesNonFT = ArrayList<InstantMessageData>()
        for (messageData in messagesFromConversations) {
            // Messages with status 10 or 12 keep their read state and are only moved to status 11
            // in memory. All other messages get markRead.
            if (messageData.status != 10
                    && messageData.status != 12) {
                messageData.markRead()
                messages.add(messageData)
            } else {
                messageData.status = 11
                messagesNonFT.add(messageData)
            }
        }

        // This async write and the Completable below run on their own, so the order of their
        // notifications is not fixed.
        markMessagesRead(messages)

        // The database write for the second group is one DAO call on the conversation id with the
        // three status values. The in-memory status change above is not passed to it.
        Completable.fromRunnable {
            mDatabase.messageDao.markMessagesInConversationRead(conversationData.id,
                    10,
                    12,
                    11)
        }
                .subscribeOn(Schedulers.io())
                .subscribe({
                    // conversationUpdated fires without any write to the conversation row.
                    // messagesRead and dataChanged receive the second group even when it is empty.
                    conversationUpdatedSub.onNext(conversationData)
                    messagesReadSub.onNext(messagesNonFT)
                    onDataChanged.onNext(messagesNonFT)
                }) { CrashInDebug.with(TAG, it) }
    }

    /**
     * Both branches pass fixed zero arguments to the DAO. Only the flag decides which query runs.
     */
    fun getAllMessagesForConversation(conversationId: Long, isSync: Boolean): List<InstantMessageData> {
        return if (isSync) {
            mDatabase.messageDao.getAllMessagesForConversationIsSync(conversationId, 0, 0)
        } else {
            mDatabase.messageDao.getAllMessagesForConversationIsNotSync(conversationId, 0)
        }
    }

    /**
     * The getters below are direct DAO reads on the caller's thread, except those returning Single
     * or Flowable, which defer the work to subscription.
     */
    fun getAllMessagesForConversationWithStatus(conversationId: Long, status: Int): List<InstantMessageData?> {
        return mDatabase.messageDao.getAllMessagesForConversationWithStatus(conversationId, status)
    }

    fun getAllGetAllConversationsWithMessageStatusAndType(status: Int, chatType: Int): List<Long> {
        return mDatabase.messageDao.getAllGetAllConversationsWithMessageStatusAndType(status, chatType)
    }

    fun getConversationById(conversationId: Long): ImConversationData? {
        return mDatabase.conversationDao.getById(conversationId)
    }

    /**
     * A new list from the DAO on every access. onAccountsChanged reads it once per account
     * removal.
     */
    val allConversations: List<ImConversationData>
        get() {
            return mDatabase.conversationDao.getAll()
        }

    fun getAllConversationsByType(type: Int): List<ImConversationData> {
        return mDatabase.conversationDao.getAllConversationsByType(type)
    }

    fun getConversationByParticipants(participants: String): ImConversationData? {
        return mDatabase.conversationDao.getConversationByParticipants(participants)
    }

    fun getConversationByAccount(accountId: String): List<ImConversationData> {
        return mDatabase.conversationDao.getConversationsByAccount(accountId)
    }

    fun getConversationByRemoteKeyAndType(remoteKey: String, sessionType: Int): ImConversationData? {
        return mDatabase.conversationDao.getConversationByRemoteKeyAndType(remoteKey, sessionType)
    }

    fun getMessageByExternalId(externalId: String): InstantMessageData? {
        return mDatabase.messageDao.getMessageByExternalId(externalId)
    }

    fun getMessageByServerId(serverId: Long): InstantMessageData? {
        return mDatabase.messageDao.getMessageByServerId(serverId)
    }

    fun getMessageById(id: Long): InstantMessageData? {
        return mDatabase.messageDao.getById(id)
    }

    /**
     * The modTime fallback after message removal relies on this result.
     */
    fun getLastMessageForConversation(conversationId: Long): InstantMessageData? {
        return mDatabase.messageDao.getLastMessageForConversation(conversationId,
                0, 20)
    }

    fun getLastMessageForConversationDeleteFlagExcluded(conversationId: Long): InstantMessageData? {
        return mDatabase.messageDao.getLastMessageForConversationDeleteFlagExcluded(conversationId, 20)
    }

    fun getNMessageWithOffsetForConversation(conversationId: Long, offset: Int, numberOfMessages: Int): List<InstantMessageData> {
        return mDatabase.messageDao.getNMessageWithOffsetForConversation(conversationId, 0, offset, numberOfMessages)
    }

    fun getNumberOfUnreadMessagesForConversation(conversationId: Long): Int {
        // Unread is defined by the status set from InstantMessageData.getUnreadInts. Both unread
        // counting and unread listing below use it.
        return mDatabase.messageDao.getNumberOfUnreadMessagesForConversation(conversationId, InstantMessageData.getUnreadInts(), 0)
    }

    fun getNumberOfMessages(conversationTypes: IntArray, statuses: IntArray, deleted: Int): Int {
        return mDatabase.messageDao.getNumberOfMessages(conversationTypes, statuses, deleted)
    }

    fun getUnreadMessages(): Single<List<InstantMessageData>> {
        return mDatabase.messageDao.getUnreadMessages(InstantMessageData.getUnreadInts(), 0)
    }

    fun getUnreadMessagesNotSwiped(): Single<List<InstantMessageData>> {
        return mDatabase.messageDao.getUnreadMessagesNotSwiped(InstantMessageData.getUnreadInts(), 0, 0)
    }

    fun getUnreadIMsNotSwiped(): Single<List<InstantMessageData>> {
        return mDatabase.messageDao.getUnreadIMsNotSwiped(ImConversationData.isIMInts(), InstantMessageData.getUnreadInts(), 0)
    }

    /**
     * Reuses the unread-IM query and passes SMS conversation types in place of IM types.
     */
    fun getUnreadSMSsNotSwiped(): Single<List<InstantMessageData>> {
        return mDatabase.messageDao.getUnreadIMsNotSwiped(ImConversationData.isSMSInts(), InstantMessageData.getUnreadInts(), 0)
    }

    fun getUnreadMessagesForConversation(conversationId: Long): List<InstantMessageData> {
        return mDatabase.messageDao.getUnreadMessagesForConversation(conversationId, InstantMessageData.getUnreadInts(), 0)
    }

    /**
     * Groups the SIP and XMPP chat types.
     */
    val allImConversationsByModTime: List<ImConversationData>
        get() {
            return mDatabase.conversationDao
                    .getAllImConversationsByModTime(ChatType.SIP.typeId, ChatType.XMPP.typeId)
        }

    /**
     * Groups the SMS and SMS_API chat types.
     */
    val allSmsConversationsByModTime: List<ImConversationData>
        get() {
            return mDatabase.conversationDao
                    .getAllSmsConversationsByModTime(ChatType.SMS.typeId, ChatType.SMS_API.typeId)
        }

    /**
     * Keeps the newest message per conversation id. On equal times the later message in the list
     * wins, because only a strictly newer stored time causes a skip. Example: times 5, 9, 9 in one
     * conversation keep the third message.
     */
    private fun findLastMessagePerConversation(listIm: List<InstantMessageData>): Collection<InstantMessageData> {
        val messagesPerConversationMap: MutableMap<Long, InstantMessageData> = HashMap()
        for (instantMessage in listIm) {
            if (messagesPerConversationMap.containsKey(instantMessage.conversationId)) {
                if ((messagesPerConversationMap[instantMessage.conversationId]!!.time > instantMessage.time)) {
                    continue
                }
            }
            messagesPerConversationMap[instantMessage.conversationId] = instantMessage
        }
        return messagesPerConversationMap.values
    }

    /**
     * Inserts the conversation marker asynchronously. Once it exists, areConversationsConverted
     * returns true and later constructors skip that part of the conversion. Errors are only
     * reported.
     */
    fun conversationsConverted() {
        val metaData = ImMetaData(IM_CONVERSATION_ENTITY, META_DATA_CONV_KEY)
        Completable.fromRunnable { mDatabase.imMetaDao.insert(metaData) }
                .subscribeOn(Schedulers.io())
                .subscribe(object : CompletableObserver {
                    override fun onSubscribe(d: Disposable) {}
                    override fun onComplete() {}
                    override fun onError(e: Throwable) {
                        CrashInDebug.with(TAG, e)
                    }
                })
    }

    /**
     * Same as conversationsConverted, but for the message marker that areMessagesConverted checks.
     */
    fun messagesConverted() {
        val metaData = ImMetaData(IM_MESSAGE_ENTITY, META_DATA_MSG_KEY)
        Completable.fromRunnable { mDatabase.imMetaDao.insert(metaData) }
                .subscribeOn(Schedulers.io())
                .subscribe(object : CompletableObserver {
                    override fun onSubscribe(d: Disposable) {}
                    override fun onComplete() {}
                    override fun onError(e: Throwable) {
                        CrashInDebug.with(TAG, e)
                    }
                })
    }

    /**
     * Filters by the status set from InstantMessageData.getUnfinishedFTInts.
     */
    fun getUnfinishedFileTransfers(): List<InstantMessageData> {
        return mDatabase.messageDao.getUnfinishedFileTransfers(InstantMessageData.getUnfinishedFTInts())
    }

    /**
     * Emits the count of SMS-type threads that have unread messages, driven by the DAO's Flowable.
     */
    val unreadSmsThreadCountFlowable: Flowable<Int>
        get() = mDatabase.messageDao.getFlowableThreadCountBy(ImConversationData.isSMSInts(), InstantMessageData.getUnreadInts())

    val unreadImThreadCountFlowable: Flowable<Int>
        get() = mDatabase.messageDao.getFlowableThreadCountBy(ImConversationData.isIMInts(), InstantMessageData.getUnreadInts())

    /**
     * Only detaches the account observer, so later account removals no longer delete
     * conversations. The subjects stay open.
     */
    fun destroy() {
        mAccounts.detachChangeObserver(this)
    }

    /**
     * Maps each table change to GenericSignal. Subscribers learn that something changed, not what
     * changed.
     */
    fun trackAllOneOnOneConversationChanges(): Flowable<GenericSignal?> {
        return mDatabase.conversationDao.trackAllConversationChanges()
                .map { ignore -> GenericSignal }
    }

    fun trackAllOneOnOneMessageChanges(): Flowable<GenericSignal?> {
        return mDatabase.messageDao.trackAllMessageChanges()
                .map { ignore -> GenericSignal }
    }

    /**
     * Each meta marker is a pair of entity name and key. The converted checks look up these exact
     * pairs, so changing a string makes existing databases look unconverted.
     */
    companion object {
        private const val TAG = "ImLocalStorage"
        private const val TAG_TEST = "FT_TEST"
        private const val IM_CONVERSATION_ENTITY = "conversations"
        private const val META_DATA_CONV_KEY = "conversations converted"
        private const val IM_MESSAGE_ENTITY = "messages"
        private const val META_DATA_MSG_KEY = "messages converted"
    }
}
