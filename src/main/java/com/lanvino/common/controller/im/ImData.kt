package com.lanvino.common.controller.im

import android.app.Application
import android.content.Context
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.im.remotestorage.AddImItem
import com.lanvino.common.controller.im.remotestorage.RemoveConItem
import com.lanvino.common.controller.im.remotestorage.RemoveImItems
import com.lanvino.common.controller.im.remotestorage.SyncModule
import com.lanvino.common.controller.im.remotestorage.SyncTask
import com.lanvino.common.controller.im.remotestorage.UpdateConAsSeen
import com.lanvino.common.controller.im.remotestorage.UpdateImAsSeen
import com.lanvino.common.controller.im.roomdb.ChatRepoImpl
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.roomdb.entities.Message
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.lanvino.common.controller.im.storiodb.entities.markRead
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.ISettingsOwnerObserver
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.rx.GenericSignal
import com.lanvino.common.uireusable.datatypes.MessageListItemData
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.lanvino.common.util.rx.RxSettings
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ScheduledExecutorService

/**
 * The messaging data of the signed-in owner: the one-to-one conversations and their messages (an
 * [ImLocalStorage] over ImDatabase) and the chat rooms and group chats ([chatRepo], over
 * ImProviderDb). Every change is passed to the attached remote [SyncModule]s. When the settings
 * owner changes, both stores switch to that owner's databases; the streams here keep running
 * across the switch.
 */
class ImData private constructor(
        private val context: Context,
        owner: String,
        private val settings: Settings,
        private val accounts: IAccounts,
        imExecutorService: ScheduledExecutorService,
        rxSettings: RxSettings,
        private val groupChat: GroupChat,
        application: Application) {

    /** Unread messages for notifications: one-to-one ones and, with group chat on, group chat ones. */
    data class UnreadMessages(val oneOnOneMessages: List<InstantMessageData>, val groupChatMessages: List<Message>)

    private val disposables = CompositeDisposable()
    private val storageDisposables = CompositeDisposable()
    private val syncModules = CopyOnWriteArrayList<SyncModule>()

    /** Messages added by remote key before their conversation existed, waiting for it. */
    private val messagesWaitingForConversation = HashMap<String, MutableList<InstantMessageData>>()

    private val storageSubject: BehaviorSubject<ImLocalStorage> = BehaviorSubject.create()

    /** The store of the current owner. */
    @Volatile
    private var localStorage: ImLocalStorage

    val chatRepo: ChatRepoImpl = ChatRepoImpl(application, owner, imExecutorService)

    private var currentOwner: String = owner

    /** Whether SMS conversations count as unread ones (the Sms setting). */
    @Volatile
    private var smsEnabled: Boolean = settings.getBool(ESetting.Sms)

    /** The message most recently given to [addMessage], to drop an IM received twice. */
    @Volatile
    var lastAddedMessage: InstantMessageData? = null
        private set

    private val conversationAddedSub: Subject<ImConversationData> = PublishSubject.create<ImConversationData>().toSerialized()
    private val conversationRemovedSub: Subject<ImConversationData> = PublishSubject.create<ImConversationData>().toSerialized()
    private val messagesAddedSub: Subject<List<InstantMessageData>> = PublishSubject.create<List<InstantMessageData>>().toSerialized()
    private val messagesRemovedSub: Subject<List<InstantMessageData>> = PublishSubject.create<List<InstantMessageData>>().toSerialized()
    private val messagesUpdatedSub: Subject<List<InstantMessageData>> = PublishSubject.create<List<InstantMessageData>>().toSerialized()
    private val messagesReadSub: Subject<List<InstantMessageData>> = PublishSubject.create<List<InstantMessageData>>().toSerialized()
    private val dataChangedSub: Subject<Any> = PublishSubject.create<Any>().toSerialized()
    private val smsSettingChangedSub: Subject<Any> = PublishSubject.create<Any>().toSerialized()

    val conversationAdded: Observable<ImConversationData> = conversationAddedSub.hide()
    val conversationRemoved: Observable<ImConversationData> = conversationRemovedSub.hide()
    val messagesAdded: Observable<List<InstantMessageData>> = messagesAddedSub.hide()
    val messagesRemoved: Observable<List<InstantMessageData>> = messagesRemovedSub.hide()
    val messagesUpdated: Observable<List<InstantMessageData>> = messagesUpdatedSub.hide()
    val messagesRead: Observable<List<InstantMessageData>> = messagesReadSub.hide()

    /** Any change of the one-to-one store; the payload is what changed. */
    val dataChanged: Observable<Any> = dataChangedSub.hide()

    /**
     * The unread one-to-one messages (one per conversation) after every change that can move the
     * unread count, including switching SMS on or off.
     */
    val observableOnCounterChanged: Observable<List<InstantMessageData>> =
            dataChangedSub.mergeWith(smsSettingChangedSub).map { unreadOneToOne() }

    private val ownerObserver = object : ISettingsOwnerObserver {
        override fun onOwnerChanged() {
            changeOwner(settings.owner)
        }
    }

    init {
        localStorage = ImLocalStorage(context, this, settings, accounts, owner)
        bindStorage(localStorage)
        settings.attachWeakOwnerObserver(ownerObserver)
        disposables += rxSettings.sms.subscribe({ on ->
            if (on != smsEnabled) {
                smsEnabled = on
                smsSettingChangedSub.onNext(on)
            }
        }, { CrashInDebug.with(TAG, it) })
    }

    private fun bindStorage(storage: ImLocalStorage) {
        storageDisposables.clear()
        storageDisposables += storage.conversationAdded().subscribe(conversationAddedSub::onNext)
        storageDisposables += storage.conversationRemoved().subscribe(conversationRemovedSub::onNext)
        storageDisposables += storage.messagesAdded().subscribe(messagesAddedSub::onNext)
        storageDisposables += storage.messagesRemoved().subscribe(messagesRemovedSub::onNext)
        storageDisposables += storage.messagesUpdated().subscribe(messagesUpdatedSub::onNext)
        storageDisposables += storage.messagesRead().subscribe(messagesReadSub::onNext)
        storageDisposables += storage.dataChanged().subscribe(dataChangedSub::onNext)
        for (module in syncModules) {
            module.initStorage { localStorage }
        }
        storageSubject.onNext(storage)
    }

    /** Opens the databases of [owner]; does nothing when it already is the owner. */
    @Synchronized
    fun changeOwner(owner: String) {
        if (owner == currentOwner) {
            return
        }
        Log.d(TAG, "owner changed")
        currentOwner = owner
        localStorage.destroy()
        synchronized(messagesWaitingForConversation) { messagesWaitingForConversation.clear() }
        lastAddedMessage = null
        localStorage = ImLocalStorage(context, this, settings, accounts, owner)
        bindStorage(localStorage)
        chatRepo.changeOwner(owner)
        dataChangedSub.onNext(GenericSignal)
    }

    // ---- sync modules

    fun attachSyncModule(module: SyncModule) {
        if (!syncModules.contains(module)) {
            module.initStorage { localStorage }
            syncModules.add(module)
        }
    }

    fun detachSyncModule(module: SyncModule) {
        syncModules.remove(module)
    }

    private fun sync(task: SyncTask) {
        for (module in syncModules) {
            try {
                module.execute(task)
            } catch (e: Exception) {
                CrashInDebug.with(TAG, e)
            }
        }
    }

    /** Deletes are left to the sync server (as soft deletes) when remote sync is on and a module listens. */
    private val deletesGoThroughSync: Boolean
        get() = syncModules.isNotEmpty() && settings.getBool(ESetting.FeatureRemoteSync)

    // ---- conversations

    fun addConversation(conversation: ImConversationData) {
        localStorage.addConversation(conversation)
    }

    /** Stores the conversation on the calling thread; returns its id, negative on failure. */
    fun addConversationBlocking(conversation: ImConversationData): Long {
        return localStorage.addConversationNew(conversation)
    }

    /**
     * Called by the store once a conversation is inserted: messages added by its remote key before
     * it existed now get its id and are stored.
     */
    fun fireOnConversationAdded(conversation: ImConversationData) {
        val key = conversation.remoteKey ?: return
        val waiting = synchronized(messagesWaitingForConversation) { messagesWaitingForConversation.remove(key) } ?: return
        waiting.forEach { it.conversationId = conversation.id }
        addMessages(waiting)
    }

    fun updateConversation(conversation: ImConversationData) {
        localStorage.updateConversation(conversation)
    }

    fun removeConversation(conversation: ImConversationData) {
        localStorage.removeConversation(conversation)
        sync(RemoveConItem(conversation))
    }

    fun getConversationById(conversationId: Long): ImConversationData? = localStorage.getConversationById(conversationId)

    fun getConversationByRemoteKeyAndType(remoteKey: String, type: Int): ImConversationData? =
            localStorage.getConversationByRemoteKeyAndType(remoteKey, type)

    fun getConversationByParticipants(participants: String): ImConversationData? =
            localStorage.getConversationByParticipants(participants)

    fun getAllConversationsByType(type: ChatType): List<ImConversationData> = localStorage.getAllConversationsByType(type.typeId)

    val allSmsConversationsByModTime: List<ImConversationData>
        get() = localStorage.allSmsConversationsByModTime.filter { !it.isDeleted }

    /**
     * The people tab: XMPP and SIP conversations and, when group chat is on, the group chats,
     * newest first.
     */
    val allConversationsForPeopleTab: List<ConversationEntity>
        get() {
            val list = ArrayList<ConversationEntity>()
            localStorage.allImConversationsByModTime.filter { !it.isDeleted }.mapTo(list) { ConversationEntity.Old(it) }
            if (groupChat.isEnabled) {
                chatRepo.getAllGroupChats().mapTo(list) { ConversationEntity.New(it) }
            }
            return list.sortedByDescending { it.modTime }
        }

    /** The remote keys of the conversations of [type] holding a message with [status]. */
    fun getAllGetAllConversationsWithMessageStatusAndType(status: Int, type: ChatType): List<String> =
            localStorage.getAllGetAllConversationsWithMessageStatusAndType(status, type.typeId)
                    .mapNotNull { getConversationById(it)?.remoteKey }

    // ---- messages

    fun addMessage(im: InstantMessageData) {
        lastAddedMessage = im
        localStorage.addMessage(im) { sync(AddImItem(im)) }
    }

    /**
     * Adds a message whose conversation may not be stored yet: with a conversation of [remoteKey]
     * it is stored at once, otherwise when that conversation is added.
     */
    fun addMessage(im: InstantMessageData, remoteKey: String) {
        val conversation = synchronized(messagesWaitingForConversation) {
            findConversationByRemoteKey(remoteKey).also { if (it == null) waitForConversation(remoteKey, listOf(im)) }
        }
        if (conversation != null) {
            im.conversationId = conversation.id
            addMessage(im)
        } else {
            lastAddedMessage = im
        }
    }

    fun addMessageBlocking(im: InstantMessageData) {
        lastAddedMessage = im
        localStorage.addMessageBlocking(im) { sync(AddImItem(im)) }
    }

    fun addMessages(messages: List<InstantMessageData>) {
        if (messages.isEmpty()) {
            return
        }
        localStorage.addMessages(messages) { ids ->
            if (ids.isNotEmpty()) messages.forEach { sync(AddImItem(it)) }
        }
    }

    fun addMessages(messages: List<InstantMessageData>, remoteKey: String) {
        val conversation = synchronized(messagesWaitingForConversation) {
            findConversationByRemoteKey(remoteKey).also { if (it == null) waitForConversation(remoteKey, messages) }
        }
        if (conversation != null) {
            messages.forEach { it.conversationId = conversation.id }
            addMessages(messages)
        }
    }

    private fun waitForConversation(remoteKey: String, messages: List<InstantMessageData>) {
        synchronized(messagesWaitingForConversation) {
            messagesWaitingForConversation.getOrPut(remoteKey) { ArrayList() }.addAll(messages)
        }
    }

    private fun findConversationByRemoteKey(remoteKey: String): ImConversationData? =
            localStorage.allConversations.firstOrNull { it.remoteKey == remoteKey && !it.isDeleted }

    fun updateMessage(im: InstantMessageData) {
        localStorage.updateMessage(im)
    }

    /**
     * Stores the read mark a message list gave one of its items on the stored message the item
     * shows; an item of a message no longer stored, or one already read, changes nothing.
     */
    fun updateMessage(item: MessageListItemData) {
        val stored = getMessageById(item.id) ?: return
        if (item.isRead && !stored.isRead) {
            stored.markRead()
            localStorage.markMessagesRead(listOf(stored))
            sync(UpdateImAsSeen(stored))
        }
    }

    fun updateMessages(messages: List<InstantMessageData>) {
        if (messages.isNotEmpty()) {
            localStorage.updateMessages(messages)
        }
    }

    /** Deletes the messages, or, with remote sync on, flags them deleted and asks the server to delete them. */
    fun removeBulkMessages(messages: List<InstantMessageData>) {
        if (messages.isEmpty()) {
            return
        }
        if (deletesGoThroughSync) {
            localStorage.markMessagesAsDeleted(messages)
            sync(RemoveImItems(messages))
        } else {
            localStorage.removeMessagesNonBlocking(messages)
        }
    }

    /** Marks every unread message of the conversation read; unknown ids do nothing. */
    fun markMessagesRead(conversationId: Long) {
        val conversation = getConversationById(conversationId) ?: return
        localStorage.markMessagesRead(conversation)
        sync(UpdateConAsSeen(conversation))
    }

    fun getMessageById(id: Long): InstantMessageData? = localStorage.getMessageById(id)

    fun getMessageByExternalId(externalId: String): InstantMessageData? = localStorage.getMessageByExternalId(externalId)

    fun getLastMessageForConversation(conversationId: Long): InstantMessageData? =
            localStorage.getLastMessageForConversationDeleteFlagExcluded(conversationId)

    fun getNMessageWithOffsetForConversation(conversationId: Long, offset: Int, numberOfMessages: Int): List<InstantMessageData> =
            localStorage.getNMessageWithOffsetForConversation(conversationId, offset, numberOfMessages)

    /** Outgoing messages of the conversation still waiting to be sent (status 1), oldest first. */
    fun getPendingMessages(conversationId: Long): List<InstantMessageData> =
            localStorage.getAllMessagesForConversationWithStatus(conversationId, PENDING_STATUS).filterNotNull()

    fun getUnreadMessagesForConversation(conversationId: Long): List<InstantMessageData> =
            localStorage.getUnreadMessagesForConversation(conversationId)

    fun getNumberOfUnreadMessagesForConversation(conversationId: Long): Int =
            localStorage.getNumberOfUnreadMessagesForConversation(conversationId)

    /** Conversations with unread messages; SMS ones only while SMS is on. */
    fun getNumberOfOneToOneUnreadMessages(): Int = unreadOneToOne().size

    private fun unreadOneToOne(): List<InstantMessageData> {
        val sms = smsEnabled
        return localStorage.getUnreadMessages().blockingGet().filter { message ->
            sms || getConversationById(message.conversationId)?.isSMSType != true
        }
    }

    val unfinishedFileTransfers: List<InstantMessageData>
        get() = localStorage.getUnfinishedFileTransfers()

    fun getUnreadNotSwipedMessagesWithGroupChatSingle(): Single<UnreadMessages> =
            localStorage.getUnreadMessagesNotSwiped().map { oneOnOne ->
                val groupChatMessages = if (groupChat.isEnabled) chatRepo.getUnreadNotSwipedGroupChatMessages() else emptyList()
                UnreadMessages(oneOnOne, groupChatMessages)
            }

    /** One signal for each change of conversations, messages or rooms, of whichever owner is current. */
    fun trackAll(): Flowable<GenericSignal> =
            storageSubject.toFlowable(BackpressureStrategy.LATEST).switchMap { storage ->
                Flowable.merge(storage.trackAllOneOnOneConversationChanges(), storage.trackAllOneOnOneMessageChanges())
                        .map { GenericSignal }
            }.mergeWith(chatRepo.trackAllRoomChanges()).mergeWith(chatRepo.trackAllMessageChanges())

    private fun destroy() {
        settings.detachOwnerObserver(ownerObserver)
        disposables.clear()
        storageDisposables.clear()
        syncModules.clear()
        localStorage.destroy()
        chatRepo.destroy()
    }

    companion object {
        private const val TAG = "ImData"
        private const val PENDING_STATUS = 1

        @Volatile
        private var instance: ImData? = null

        /** The one instance; the arguments are used only by the call that creates it. */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context, owner: String, settings: Settings, accounts: IAccounts,
                        imExecutorService: ScheduledExecutorService, rxSettings: RxSettings,
                        groupChat: GroupChat, application: Application): ImData {
            return instance ?: ImData(context, owner, settings, accounts, imExecutorService, rxSettings, groupChat, application)
                    .also { instance = it }
        }

        /** Closes the databases and drops the instance; the next getInstance opens them again. */
        @JvmStatic
        @Synchronized
        fun destroyInstance() {
            instance?.destroy()
            instance = null
        }
    }
}
