/*
 * Keeps one owner's instant-messaging data in a Room database and holds an in-memory list of that
 * owner's chat rooms, so room lookups do not touch the database. Writes go through the DAOs and
 * then push the changed rooms or messages into serialized subjects, so listeners learn of
 * additions, updates, removals and reads. imDbSubject republishes the database each time
 * changeOwner swaps it, and the Flowable queries switchMap onto the newest one, so they follow
 * owner changes. Many writes are queued on imExecutorService, while other reads and writes,
 * addMessage among them, run on the caller's thread.
 */
package com.lanvino.common.controller.im.roomdb

import android.content.Context
import androidx.room.Room
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.roomdb.entities.Message
import com.lanvino.common.controller.im.roomdb.entities.MessageReadState
import com.lanvino.common.controller.im.roomdb.entities.MessageTypeConverters
import com.lanvino.common.controller.im.v2.Jid
import com.lanvino.common.mdm.Factories
import com.lanvino.common.rx.GenericSignal
import com.lanvino.common.util.Log
import io.reactivex.BackpressureStrategy
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ScheduledExecutorService

/**
 * owner picks the database file, which is named "im" followed by owner; changeOwner replaces both.
 */
class ChatRepoImpl(val context: Context, var owner: String, private val imExecutorService: ScheduledExecutorService) {

    companion object {
        private const val TAG: String = "ChatRepoImpl"
    }

    val serverRoomsRepo = ServerRoomsRepoImpl()

    /**
     * A copy-on-write list lets callers iterate a stable snapshot while the executor thread swaps
     * entries. It is filled asynchronously by reloadCache, so right after construction or
     * changeOwner it can still be empty or hold the previous owner's rooms.
     */
    private val roomsCache = CopyOnWriteArrayList<ChatRoom>()
    /**
     * Assigned in init before any query runs, and reassigned by changeOwner. Code that keeps a
     * reference to it keeps the closed old database; the Flowable methods read it through
     * imDbSubject instead.
     */
    lateinit var imDb: ImProviderDb
    /**
     * Being a BehaviorSubject, it replays the current database to each new subscriber, so
     * switchMap queries start at once without waiting for an owner change.
     */
    private val imDbSubject: BehaviorSubject<ImProviderDb> = BehaviorSubject.create<ImProviderDb>()

    /**
     * toSerialized lets the executor thread and caller threads call onNext concurrently. As with
     * every PublishSubject here, subscribers get only events emitted after they subscribe.
     */
    var observableChatRoomAdded: Subject<List<ChatRoom>> = PublishSubject.create<List<ChatRoom>>().toSerialized()
    val onRoomAddedObservable: Subject<List<ChatRoom>>
        get() {
            return observableChatRoomAdded
        }

    var observableChatRoomUpdated: Subject<List<ChatRoom>> = PublishSubject.create<List<ChatRoom>>().toSerialized()
    val onRoomUpdatedObservable: Subject<List<ChatRoom>>
        get() {
            return observableChatRoomUpdated
        }

    var observableChatRoomMessagesRead: Subject<List<ChatRoom>> = PublishSubject.create<List<ChatRoom>>().toSerialized()
    val onRoomReadObservable: Subject<List<ChatRoom>>
        get() {
            return observableChatRoomMessagesRead
        }

    var observableMessagesAdded: Subject<List<Message>> = PublishSubject.create<List<Message>>().toSerialized()
    var observableMessagesUpdated: Subject<List<Message>> = PublishSubject.create<List<Message>>().toSerialized()
    var observableMessagesRemoved: Subject<List<Message>> = PublishSubject.create<List<Message>>().toSerialized()
    var observableMessagesRead: Subject<List<Message>> = PublishSubject.create<List<Message>>().toSerialized()

    /**
     * Built once at construction from the subject instances held then; if any of the four var
     * fields is later given a new subject, this stream keeps listening to the old one.
     */
    val observableMessagesChanged: Observable<List<Message>> = observableMessagesAdded.mergeWith(observableMessagesUpdated).mergeWith(observableMessagesRemoved)
        .mergeWith(observableMessagesRead)

    val onMessagesUpdatedObservable: Subject<List<Message>>
        get() {
            return observableMessagesUpdated
        }

    val onMessagesAddedObservable: Subject<List<Message>>
        get() {
            return observableMessagesAdded
        }

    val onMessagesRemovedObservable: Subject<List<Message>>
        get() {
            return observableMessagesRemoved
        }

    val onMessagesReadObservable: Subject<List<Message>>
        get() {
            return observableMessagesRead
        }

    init {
        imDb = createImProviderDb()
        imDbSubject.onNext(imDb)
        reloadCache()
    }

    /**
     * Returns only rooms of the CHAT_ROOM type, newest first: rooms with modTime 300, 100 and 200
     * come back as 300, 200, 100.
     */
    fun getAllChatRooms(): List<ChatRoom> {
        return roomsCache.filter {
            it.type == ChatType.CHAT_ROOM.typeId
        }.sortedByDescending { it.modTime }
    }

    fun getAllGroupChats(): List<ChatRoom> {
        return roomsCache.filter {
            it.isGroupChat
        }.sortedByDescending { it.modTime }
    }

    fun getChatRoomByJid(jid: Jid): ChatRoom? {
        return roomsCache.firstOrNull { it.chatKey == jid }
    }

    fun getChatRoom(id: Long): ChatRoom? {
        return roomsCache.firstOrNull { it.id == id }
    }

    /**
     * Each message event and each room-updated event becomes one GenericSignal. Room table changes
     * are throttled with onBackpressureLatest, so a burst of changes may yield fewer signals.
     */
    fun getDataChangedObservable(): Observable<GenericSignal> {
        return observableMessagesChanged
            .map {
                GenericSignal
            }
            .mergeWith(
                trackAllRoomChanges()
                    .onBackpressureLatest()
                    .toObservable()
            )
            .mergeWith(
                observableChatRoomUpdated
                    .map {
                        GenericSignal
                    }
            )
    }

    /**
     * Runs the DAO calls on the caller's thread. A message whose externalId is already stored is
     * only logged: nothing is inserted and no event fires.
     */
    fun addMessage(message: Message) {
        val messageDao = imDb.messageDao
        val existent = messageDao.getMessageByExternalId(message.externalId)
        if (existent == null) {
            val id = messageDao.insertMessage(message)
            message.id = id
            if (message.chatType == ChatType.CHAT_ROOM ||
                message.chatType == ChatType.PCR_GROUPCHAT
            ) {
                val chatRoom = roomsCache.firstOrNull { it.id == message.chatId }
                // modTime only moves forward: a room at 100 gets 150 from a message created at
                // 150, but stays at 100 for one created at 90. The cached instance is changed in
                // place, so listeners get a copy.
                if (chatRoom != null && chatRoom.modTime < message.creationTime) {
                    chatRoom.modTime = message.creationTime
                    imDb.chatRoomDao.updateChatRoom(chatRoom)
                    observableChatRoomUpdated.onNext(listOf(chatRoom.copy()))
                }
            }
            observableMessagesAdded.onNext(listOf(message))
        } else {
            Log.w(TAG, "Message ${message.externalId} already in the database.")
        }
    }

    /**
     * The lock covers only building the Single. serverRoomsRepo is updated at once, but the
     * insert, the cache change and the added event run only when the Single is subscribed, and
     * then outside the lock.
     */
    @Synchronized
    fun addChatRoom(chatRoom: ChatRoom): Single<Long> {
        serverRoomsRepo.add(LocalRoomInfo(chatRoom.name, chatRoom.accountId, chatRoom.chatKey, "", false, 0))

        return Single.fromCallable {
            val id = imDb.chatRoomDao.insertRoom(chatRoom)
            // Replace any cached room with the same key by the newly inserted one
            val existingRoom = roomsCache.firstOrNull { it.chatKey == chatRoom.chatKey }
            if (existingRoom != null) {
                roomsCache.remove(existingRoom)
            }
            // The cache and the event get copies carrying the generated id; the caller's chatRoom
            // keeps its old id.
            val newRoom = chatRoom.copy()
            newRoom.id = id
            roomsCache.add(newRoom)
            this.observableChatRoomAdded.onNext(listOf(newRoom.copy()))
            id
        }
    }

    /**
     * The lock covers only the hand-off; the update itself runs later on imExecutorService.
     */
    @Synchronized
    fun updateChatRoom(chatRoom: ChatRoom) {
        imExecutorService.execute {
            updateChatRoomSynchronous(chatRoom)
        }
    }

    fun updateChatRoomCompletable(chatRoom: ChatRoom): Completable {
        return Completable
            .fromRunnable { updateChatRoomSynchronous(chatRoom) }
            .subscribeOn(Schedulers.from(imExecutorService))
    }

    /**
     * The cache entry is matched by chatKey, not by id. If no cached room matches, the copy is
     * added anyway, so an update can bring a room into the cache.
     */
    private fun updateChatRoomSynchronous(chatRoom: ChatRoom) {
        imDb.chatRoomDao.updateChatRoom(chatRoom)
        val existingChatRoom = roomsCache.firstOrNull { it.chatKey == chatRoom.chatKey }
        if (existingChatRoom != null) {
            roomsCache.remove(existingChatRoom)
        }
        roomsCache.add(chatRoom.copy())
        observableChatRoomUpdated.onNext(listOf(chatRoom.copy()))
    }

    /**
     * Messages are fetched with blockingGet on the calling thread. Their deletion is queued on
     * imExecutorService, while the room row and its cache entry are removed right here; no room
     * event is emitted.
     */
    fun deleteChatRoom(chatRoom: ChatRoom) {
        Log.d(TAG, "deleteChatRoom: ${chatRoom.chatKey}")
        // Getting all the messages from the chatroom
        val allMessages = imDb.messageDao.getAllMessagesForChat(chatRoom.id).blockingGet()

        // Deleting all the messages of the chatroom
        if (allMessages.isNotEmpty()) {
            deleteMessages(allMessages)
        }

        // Deleting the chatroom
        imDb.chatRoomDao.deleteRoom(chatRoom)
        val existingChatRoom = roomsCache.firstOrNull { it.chatKey == chatRoom.chatKey }
        if (existingChatRoom != null) {
            roomsCache.remove(existingChatRoom)
        }
    }

    fun getLastMessageForChatRoom(id: Long): Message? {
        return imDb.messageDao.getLastMessageForChat(id, ChatType.CHAT_ROOM.typeId)
    }

    fun getLastMessageForRoom(id: Long): Maybe<Message> {
        return imDb.messageDao.getLastMessageForRoom(id)
    }

    fun getLastNotLocalMessageForChatRoom(id: Long): Maybe<Message> {
        return imDb.messageDao.getLastNotLocalMessageForChatRoom(id, ChatType.CHAT_ROOM.typeId, 20)
    }

    fun getUnreadMessagesAllChatRooms(): Single<List<Message>> {
        return imDb.chatRoomDao.getUnreadMessagesAllChatRooms()
    }

    fun getUnreadMessagesNotSwipedAllChatRooms(): Single<List<Message>> {
        return imDb.chatRoomDao.getUnreadNotSwipedMessagesForChatRooms()
    }

    fun getUnreadMessagesForChatRoom(id: Long): Single<List<Message>> {
        return imDb.chatRoomDao.getUnreadMessagesForChatRoom(id)
    }

    fun getMessagesForChatRoomWithPendingStatus(id: Long): List<Message> {
        return imDb.chatRoomDao.getMessagesForChatRoomWithPendingStatus(id)
    }

    /**
     * The order matters: the old database is closed before the new one opens, then the cache
     * reload starts, and only then is the new database published, so switchMap queries move to it.
     */
    fun changeOwner(owner: String) {
        if (owner == this.owner) {
            Log.d(TAG, "Same owner: $owner")
            return
        }
        this.owner = owner
        imDb.close()
        imDb = createImProviderDb()
        serverRoomsRepo.clear()
        reloadCache()
        imDbSubject.onNext(imDb)
    }

    /**
     * Each owner gets its own file. The migrations form a chain from version 1 to 6, so a database
     * at any of those versions is upgraded step by step.
     */
    private fun createImProviderDb() : ImProviderDb =
        Room.databaseBuilder(context.applicationContext, ImProviderDb::class.java, "im$owner")
            .openHelperFactory(Factories.getDBFactory().getSQLiteOpenHelperFactory())
            .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5, MIGRATION_5_6)
            .build()

    fun getMessageByExternalId(externalID: String): Message? {
        return imDb.messageDao.getMessageByExternalId(externalID)
    }

    /**
     * The updated event carries every given message, whatever count the DAO reports.
     */
    fun updateMessages(messages: List<Message>): Int {
        val count = imDb.messageDao.updateMessages(messages)
        observableMessagesUpdated.onNext(messages)

        return count
    }

    /**
     * Returns before anything is deleted; the removed event fires on the executor thread after the
     * DAO call.
     */
    fun deleteMessages(messages: List<Message>) {
        imExecutorService.execute {
            imDb.messageDao.deleteMessages(messages)
            observableMessagesRemoved.onNext(messages)
        }
    }

    /**
     * An empty list queues nothing. The given Message objects are changed in place on the executor
     * thread, so callers holding them see READ once the task runs.
     */
    fun markRead(messages: List<Message>) {
        if (messages.isNotEmpty()) {
            imExecutorService.execute {
                messages.forEach {
                    it.readState = MessageReadState.READ
                }
                imDb.messageDao.markRead(messages.map { it.id })
                observableMessagesRead.onNext(messages)
            }
        }
    }

    /**
     * A room missing from the cache is reported as a default ChatRoom(), so listeners always get a
     * one-element list.
     */
    fun markReadChatRoom(chatRoomId: Long) {
        imExecutorService.execute {
            imDb.messageDao.markReadChat(chatRoomId)
            val list = listOf<ChatRoom>(getChatRoom(chatRoomId) ?: ChatRoom())
            observableChatRoomUpdated.onNext(list)
            observableChatRoomMessagesRead.onNext(list)
        }
    }

    fun getNMessageWithOffsetForChat(id: Long, offset: Int, limit: Int, type: ChatType): Single<List<Message>> {
        return imDb.messageDao.getNMessageWithOffsetForChat(id, offset, limit)
    }

    fun getMessageById(id: Long): Maybe<Message> {
        return imDb.messageDao.getMessageById(id)
    }

    /**
     * Marks one message of the given chat read, as a message list does when the message scrolls
     * into view. A missing message, or one of another chat, changes nothing.
     */
    fun markAsRead(messageId: Long, chatId: ChatId): Completable {
        // blockingGet returns null when the Maybe is empty. markRead only queues the work, so this
        // Completable can complete before the row is written.
        return Completable.fromAction {
            val message = imDb.messageDao.getMessageById(messageId).blockingGet()
            if (message != null && message.chatId == chatId.dbId && message.readState != MessageReadState.READ) {
                markRead(listOf(message))
            }
        }
    }

    fun getMessagesWithIds(messageIds: List<Long>): Single<List<Message>> {
        return imDb.messageDao.getMessagesWithIds(messageIds)
    }

    fun cachedRoomsContainJid(jid: Jid): Boolean {
        val chatRoom = roomsCache.firstOrNull { it.chatKey == jid }
        return chatRoom != null
    }

    fun destroy() {
        imDb.close()
    }

    /**
     * The read states are converted to the strings they are stored as, so the query can match the
     * column. This query uses imDb as it is at call time and does not follow a later changeOwner.
     */
    fun getFlowableUnreadMessageCount(chatKey: String): Flowable<Int> {
        val typeConverters = MessageTypeConverters()
        val unreadStateStrings = listOf(MessageReadState.UNREAD_NOT_SWIPED, MessageReadState.UNREAD_SWIPED).map {
            typeConverters.toStateString(it)
        }
        return imDb.messageDao.getFlowableMessageCountBy(chatKey, unreadStateStrings)
    }

    fun getUnreadNonCollabThreadCountFlowable(): Flowable<Int> {
        val typeConverters = MessageTypeConverters()
        val unreadStateStrings = listOf(MessageReadState.UNREAD_NOT_SWIPED, MessageReadState.UNREAD_SWIPED).map {
            typeConverters.toStateString(it)
        }
        // switchMap drops the query on the previous database when a new one is published, so
        // counts never mix two owners.
        return imDbSubject.toFlowable(BackpressureStrategy.LATEST).switchMap {
            it.messageDao.getThreadCountBy(ChatType.CHAT_ROOM.typeId, unreadStateStrings)
        }
    }

    fun getUnreadGroupChatThreadCountFlowable(): Flowable<Int> {
        val typeConverters = MessageTypeConverters()
        val unreadStateStrings = listOf(MessageReadState.UNREAD_NOT_SWIPED, MessageReadState.UNREAD_SWIPED).map {
            typeConverters.toStateString(it)
        }
        return imDbSubject.toFlowable(BackpressureStrategy.LATEST).switchMap {
            it.messageDao.getThreadCountBy(ChatType.PCR_GROUPCHAT.typeId, unreadStateStrings)
        }
    }

    fun getCountOfUnreadMessages(): Int {
        return imDb.messageDao.getCountOfUnreadMessages()
    }

    fun getAllMessagesForChat(chatId: Long): Single<List<Message>> {
        return imDb.messageDao.getAllMessagesForChat(chatId)
    }

    /**
     * The DAO yields a row count, which becomes true for any count above zero.
     */
    fun getRoomExistsFlowable(chatRoomId: Long): Flowable<Boolean> {
        return imDbSubject.toFlowable(BackpressureStrategy.LATEST).switchMap {
            it.chatRoomDao.getRoomExistsFlowable(chatRoomId).map { count -> count > 0 }
        }
    }

    fun getRoomsByNameFlowable(name: String): Flowable<List<ChatRoom>> {
        return imDbSubject.toFlowable(BackpressureStrategy.LATEST).switchMap {
            it.chatRoomDao.getRoomsByName(name)
        }
    }

    fun trackAllRoomChanges(): Flowable<GenericSignal> {
        return imDbSubject.toFlowable(BackpressureStrategy.LATEST).switchMap {
            it.chatRoomDao.trackAllRoomChanges().map { GenericSignal }
        }
    }

    fun trackAllMessageChanges(): Flowable<GenericSignal> {
        return imDbSubject.toFlowable(BackpressureStrategy.LATEST).switchMap {
            it.messageDao.trackAllMessageChanges().map { GenericSignal }
        }
    }

    /**
     * Query and result both run on imExecutorService. Between clear and addAll, readers see an
     * empty cache. On error the failure is only logged and the cache keeps its old contents.
     */
    private fun reloadCache() {
        this.imDb.chatRoomDao.getAllRooms(listOf(ChatType.CHAT_ROOM.typeId, ChatType.PCR_GROUPCHAT.typeId))
            .subscribeOn(Schedulers.from(this.imExecutorService))
            .observeOn(Schedulers.from(this.imExecutorService))
            .subscribe({
                roomsCache.clear()
                roomsCache.addAll(it)
            }, {
                Log.e(TAG, it)
            })
    }

    fun getUnreadNotSwipedGroupChatMessages(): List<Message> {
        return imDb.chatRoomDao.getUnreadNotSwipedGroupChatMessages(ChatType.PCR_GROUPCHAT)
    }

    fun getNumberOfUnreadMessagesForConversation(conversationId: Long): Int {
        return imDb.messageDao.getNumberOfUnreadMessagesForConversation(conversationId)
    }

    fun getLastMessageForConversation(conversationId: Long): Message? {
        return imDb.messageDao.getLastMessageForConversation(conversationId)
    }
}
