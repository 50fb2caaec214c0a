/*
 * Keeps the ordered rows of one conversation, either a plain IM conversation or a chat room, and
 * turns database change streams into list snapshots for the UI. Calls such as setChatData,
 * loadMoreMessages and filterData push event codes into processors. source() merges these with the
 * add, remove, update and read streams of ImData and its chatRepo, moves the work onto
 * imExecutorService, applies each event to the shared list and emits it, filtered when filter is
 * set. Selection lives both in selectedIms and in each row's selected flag, and its changes bypass
 * event handling through a separate processor.
 */
package com.lanvino.common.controller.im.dataprovider

import com.lanvino.common.controller.im.roomdb.ChatId
import com.lanvino.common.controller.im.roomdb.entities.Message
import android.content.Context
import com.lanvino.common.controller.im.ImData
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.adapter.IDataProviderEvents
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.lanvino.common.controller.im.storiodb.entities.isFileTransferUnread
import com.lanvino.common.controller.im.storiodb.entities.isIncomingFT
import com.lanvino.common.controller.im.storiodb.entities.isOutgoingFT
import com.lanvino.common.controller.im.storiodb.entities.isTransfer
import com.lanvino.common.uireusable.datatypes.ExtendedConversationData
import com.lanvino.common.uireusable.datatypes.MessageListItemData
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.processors.PublishProcessor
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import java.util.ArrayList
import java.util.HashSet
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Pairs a Room message's chatId and chatType into one ChatId, so isMyChat can compare it with the
 * current conversation in a single equality check.
 */
fun Message.getChatId(): ChatId = ChatId(chatId, chatType)

class InstantMessageDataProvider(val mContext: Context, val callback: IDataProviderEvents, private val imExecutorService: ScheduledExecutorService, private val imData: ImData) {


    val disposables = CompositeDisposable()
    // Ids of join/leave notices that were kept out of list. calculateOffset adds their count, so
    // database paging offsets still line up with rows that were already fetched.
    private val removedMessagesId = HashSet<Long>()

    // Starts invalid, so no change stream matches until setChatData supplies a real conversation.
    private var chatId: ChatId = ChatId(-1L, ChatType.INVALID)
    private var extendedConversationData: ExtendedConversationData? = null

    // Copy-on-write lets callers such as isSelected or toggleSelection iterate while the executor
    // applies events, without a concurrent modification failure.
    private var list = CopyOnWriteArrayList<MessageListItemData>()
    var filter: String = ""

    // Ids of the selected messages. Its size is the published selection count, and deletion and
    // copying resolve messages from these ids rather than from the rows.
    private val selectedIms = CopyOnWriteArrayList<Long>()
    // Serialized so counts can be pushed from the executor and from callers' threads; new
    // subscribers first get the latest count, which starts at 0.
    private val mSelectedMessageCountObservable = BehaviorSubject.createDefault<Int>(0).toSerialized()

    // Reset everything when the currently shown conversation gets removed
    init {
        disposables.add(imData.conversationRemoved
                .filter { it.id == chatId.dbId }
                .subscribe({ clean() }, { }))
    }


    // Missing conversation data or an unrecognised type value both give false.
    val isSms: Boolean get() = this.extendedConversationData?.imConversationData?.type?.let { ChatType.typeFromInt(it)?.isSMS == true } ?: false
    val isSip: Boolean get() = this.extendedConversationData?.isSipType ?: false
    val isChatRoom: Boolean get() = this.chatId.type == ChatType.CHAT_ROOM
    val isGroupChat: Boolean get() = this.extendedConversationData?.chatRoom?.let { it.type == ChatType.PCR_GROUPCHAT.typeId } ?: false

    // Set when a full reload is requested; cleared on the executor once NEW_LIST_EVENT has fetched
    // its page.
    var loading = AtomicBoolean(false)


    val isCollab: Boolean get() = this.extendedConversationData?.isCollab ?: false

    // Counts rows other than date dividers, with a floor of 50, so a reload fetches at least as
    // many messages as are shown. Example: 120 loaded rows make a reload ask for 120, while 10
    // rows make it ask for 50.
    private val numberOfLoadedMessages
        get() = list.count { it.msgType != MessageListItemData.MESSAGE_TYPE_DIVIDER }.let { if (it < 50) 50 else it }

    fun filterData(filter: String) {
        // FILTER_LIST_EVENT has no branch in source(), so it only makes the pipeline emit list
        // again through the new filter.
        this.filter = filter
        sourceOfNewConversation.onNext(Pair(FILTER_LIST_EVENT, emptyList()))
    }

    fun refilter() {
        sourceOfNewConversation.onNext(Pair(FILTER_LIST_EVENT, emptyList()))
    }

    fun clean() {
        Log.d(TAG, "Clean")
        // chatId is reset first, so the change streams stop matching before the list is emptied on
        // the executor.
        chatId = ChatId.invalidChatID
        clearSelection()
        cleanData()
    }

    private fun cleanData() {
        Log.d(TAG, "CleanData")
        sourceOfNewConversation.onNext(Pair(CLEAN_LIST, ArrayList()))
    }


    fun setChatData(chatId: ChatId, extendedConversationData: ExtendedConversationData) {
        Log.d(TAG, "Set Im Conversation: oldId: ${this.chatId}, new id: $chatId")
        // A repeated chatId is ignored, including the conversation data passed with it; only a
        // change replaces the data, clears the selection and reloads.
        if (this.chatId != chatId) {
            this.chatId = chatId
            this.extendedConversationData = extendedConversationData
            clearSelection()
            reloadConversationMessages()
        }
    }


    fun reloadConversationMessages() {
        Log.d(TAG, "Loading messages...")
        this.loading.set(true)
        // onListLoading is called at once on the caller's thread; onListLoaded follows from the
        // executor when source() handles NEW_LIST_EVENT.
        callback.onListLoading()
        sourceOfNewConversation.onNext(Pair(NEW_LIST_EVENT, emptyList()))
    }

    fun loadMoreMessages() {
        sourceOfLoadedMoreMessages.onNext(Pair(MORE_MESSAGES_EVENT, emptyList()))
    }


    // Linear scan by id that returns -1 when nothing matches. addMessagesToList also passes a
    // midnight timestamp here, looking for a divider whose id equals that value.
    private fun getMessagePosition(messageList: List<MessageListItemData>, messageId: Long): Int =
            messageList.indices.firstOrNull { messageId == messageList[it].id } ?: -1

    // Inserts at the sorted position from calculateMessagePosition, or appends when that position
    // is -1. Nothing is inserted when a row with the same ordering and id is already there. The
    // returned index is -1 for an append.
    private fun addMessageToTheList(messageList: MutableList<MessageListItemData>, message: MessageListItemData): Pair<MessageListItemData, Int> {
        val pair = calculateMessagePosition(messageList, message)
        if (!pair.first) {
            if (pair.second == -1) {
                messageList.add(message)
            } else {
                messageList.add(pair.second, message)
            }
        }
        return Pair(message, pair.second)
    }

    // Merges inputList into outputList in sorted order, skipping ids that are already present, and
    // returns only the messages it added. It then inserts one date divider per new local day not
    // yet in the list. Example: two new messages from the same day add one divider; a day that
    // already has a divider adds none.
    @Synchronized
    private fun addMessagesToList(inputList: List<MessageListItemData>, outputList: MutableList<MessageListItemData>): ArrayList<MessageListItemData> {

        val dateDividers = HashSet<Long>()
        val list = ArrayList<MessageListItemData>()



        // Join/leave ids are recorded before the filter below drops them, so calculateOffset still
        // counts them.
        removedMessagesId.addAll(inputList.asSequence().filter { it.isJoinedLeavedLocalMessage }.map { it.id }.toList())

        // skip deleted messages and join/leave notices
        inputList.filterNot { it.deleted || it.isJoinedLeavedLocalMessage }
                .forEach { message ->
                    if (outputList.firstOrNull { it.id == message.id } == null) {
                        addMessageToTheList(outputList, message)
                        list.add(message)

                        // Messages with a time of 0 or less get no date divider.
                        if (message.time > 0) {
                            dateDividers.add(ImpsUtils.getLocalMidnightTime(message.time))
                        }
                    }
                }

        dateDividers
                .filterNot { getMessagePosition(outputList, it) != -1 }
                .map { MessageListItemData.buildDateDivider(it) }
                .forEach { addMessageToTheList(outputList, it) }

        return list
    }

    // Removes each incoming message by id and, if it was selected, takes it out of the selection
    // and publishes the new count.
    @Synchronized
    private fun removeMessagesFromList(inputList: List<MessageListItemData>, outputList: MutableList<MessageListItemData>): Unit {
        for (message in inputList) {
            var position = getMessagePosition(outputList, message.id)
            if (position > 0) {
                outputList.removeAt(position)
            }

            if (selectedIms.contains(message.id)) {
                selectedIms.remove(message.id)
                mSelectedMessageCountObservable.onNext(selectedIms.size)

            }

            // The row just before the removed one is checked, since that is where the removed
            // message's date divider would sit.
            position--
            checkDateTimeDividers(outputList, position)
        }
    }

    // Drops a date divider that no longer has messages after it
    private fun checkDateTimeDividers(list: MutableList<MessageListItemData>, previousPosition: Int) {

        // A divider is dropped when it is followed by nothing or by another divider. Example: in
        // [divider A, msg, divider B], removing msg checks index 0, finds divider B next and drops
        // divider A.
        if (list.getOrNull(previousPosition)?.msgType == MessageListItemData.MESSAGE_TYPE_DIVIDER) {
            val nextMessageAfterPreviousPosition = list.getOrNull(previousPosition + 1)
            if (nextMessageAfterPreviousPosition == null || nextMessageAfterPreviousPosition.msgType == MessageListItemData.MESSAGE_TYPE_DIVIDER) {
                list.removeAt(previousPosition)
            }
        }
    }


    // Inserts one unread bar before the first unread row and labels it with the total unread
    // count. A transfer counts by its file-transfer unread state, and any other row counts by
    // isRead. The result is built in a new list, and outputList's contents are then replaced by
    // one clear and addAll.
    private fun tryToAddUnreadBar(outputList: MutableList<MessageListItemData>) {

        val size = outputList
                .filter {
                    if (it.isTransfer) {
                        it.isFileTransferUnread()
                    } else {
                        !it.isRead
                    }
                }.size

        // With no unread rows the list is left unchanged and no bar is added.
        if (size == 0) {
            return
        }

        var mutableList = ArrayList<MessageListItemData>()

        var isInserted = false

        outputList.forEach {

            if (!isInserted && (if (it.isTransfer) it.isFileTransferUnread() else !it.isRead)) {

                var previousItem = mutableList.lastOrNull()


                // When the first unread row directly follows a date divider, the bar goes before
                // that divider, so the day header stays next to its messages.
                if (previousItem != null && previousItem.msgType == MessageListItemData.MESSAGE_TYPE_DIVIDER) {
                    mutableList.removeAt(mutableList.size - 1)
                    // The bar takes the divider's modTime minus 1; otherwise it takes the first
                    // unread row's modTime minus 1.
                    mutableList.add(MessageListItemData.buildUnreadMessagesBar(previousItem.modTime - 1, size))
                    mutableList.add(previousItem)
                } else {
                    mutableList.add(MessageListItemData.buildUnreadMessagesBar(it.modTime - 1, size))
                }

                isInserted = true

            }
            mutableList.add(it)
        }
        outputList.clear()
        outputList.addAll(mutableList)
    }


    // The bar is removed when it is the last row, or when any outgoing message or transfer follows
    // it; otherwise its text becomes the number of incoming rows after it. Example: a bar followed
    // by three incoming messages and a divider gets the text "3"; one outgoing reply after it
    // removes the bar.
    @Synchronized
    private fun updateOrRemoveUnreadBar(list: MutableList<MessageListItemData>) {
        val unreadBarOrNull = list.firstOrNull { it.msgType == MessageListItemData.MESSAGE_TYPE_UNREAD_BAR }
        if (unreadBarOrNull != null) {
            val from = list.indexOf(unreadBarOrNull) + 1
            if (from > list.size - 1) {
                list.remove(unreadBarOrNull)
            } else {
                val toUnread = list.subList(from, list.size)
                if (toUnread.isNotEmpty()) {
                    val firstNotReadOrNull = toUnread.firstOrNull { it.isOutgoing || it.isOutgoingFT }
                    if (firstNotReadOrNull == null) {
                        unreadBarOrNull.rawText = toUnread.filter { it.isIncoming || it.isIncomingFT }.size.toString()
                        return
                    }
                }
                list.remove(unreadBarOrNull)
            }
        }
    }

    // Replaces each row found by id with the new instance. It keeps the old row in oldMessage and
    // copies its selected flag, so the selection survives updates; ids that are not found are
    // ignored.
    @Synchronized
    private fun updateMessages(inputList: List<MessageListItemData>, outputList: MutableList<MessageListItemData>) {
        inputList.map { Pair(it, getMessagePosition(outputList, it.id)) }
                .filter { it.second > 0 }
                .forEach {
                    val updatedMessage = it.first
                    val index = it.second
                    updatedMessage.oldMessage = outputList.removeAt(index)
                    updatedMessage.oldMessage?.let { updatedMessage.selected = it.selected }
                    outputList.add(index, updatedMessage)
                }
    }

    // Builds a new pipeline on each call, so each subscriber opens its own change subscriptions
    // while sharing the processors. retry(3) sits above map, so it resubscribes the merged sources
    // after upstream errors but does not cover errors thrown inside map.
    fun source(): Flowable<List<MessageListItemData>> {
        val sourceOfEverything = sourceOfNewConversation
                .mergeWith(sourceOfLoadedMoreMessages)
                .mergeWith(sourceOfAddedMessages())
                .mergeWith(sourceOfRemovedMessages())
                .mergeWith(sourceOfUpdatedMessages())
                .mergeWith(sourceOfReadMessages())


                .mergeWith(sourceOfChatAddedMessages())
                .mergeWith(sourceOfChatRoomRemovedMessages())
                .mergeWith(sourceOfChatRoomUpdatedMessages())
                .mergeWith(sourceOfChatRoomReadMessages())
                .mergeWith(sourceOfChatRoomRead())

                .observeOn(Schedulers.from(imExecutorService))
                .retry(3)
                .map {

                    Log.d(TAG, "Event: ${it.first}")

                    // Each branch changes the shared list in place, and the value emitted below is
                    // that same list object, or a filtered copy of it.
                    when (it.first) {
                        NEW_LIST_EVENT -> {
                            // numberOfLoadedMessages is read before the list is cleared, so a
                            // reload fetches as many rows as were loaded, counting from offset 0.
                            val newListOfMessages = getNewListOfMessages(0, numberOfLoadedMessages)
                            this.loading.set(false)
                            this.callback.onListLoaded(newListOfMessages.size)
                            this.removedMessagesId.clear()
                            this.list.clear()
                            this.clearSelection()
                            this.addMessagesToList(newListOfMessages, list)
                            this.tryToAddUnreadBar(list)
                        }
                        MESSAGES_ADDED_EVENT -> {
                            this.addMessagesToList(it.second, list)
                            this.updateOrRemoveUnreadBar(list)
                        }
                        MESSAGES_REMOVED_EVENT -> {
                            this.removeMessagesFromList(it.second, list)
                            this.updateOrRemoveUnreadBar(list)
                        }
                        MESSAGES_UPDATED_EVENT -> {
                            this.updateMessages(it.second, list)
                        }
                        MORE_MESSAGES_EVENT -> {
                            // Fetches the next 50 older messages from an offset equal to the rows
                            // already loaded plus the skipped join/leave notices; an empty page
                            // yields the no-more-messages row.
                            val newListOfMessages: List<MessageListItemData> = getNewListOfMessages(calculateOffset(), 50)
                            this.addMessagesToList(newListOfMessages, list)
                        }
                        CLEAN_LIST -> {
                            // Neither the selection nor the unread bar is touched here; clean()
                            // clears the selection before it sends this event.
                            this.list.clear()
                            this.removedMessagesId.clear()
                        }
                    }



                    // This is checked after every event, including CLEAN_LIST, so in a group chat
                    // a missing header row is put back each time.
                    if (isGroupChat && list.none { it.id == MessageListItemData.HEADER_ID }) {
                        this.addMessageToTheList(list, MessageListItemData.buildNoGroupChatHeader())
                    }


                    // A non-blank filter keeps rows whose text contains it, ignoring case, except
                    // local, divider and unread-bar rows; the no-more-messages row is always kept.
                    if (filter.isBlank()) {
                        this.list
                    } else {
                        this.list
                                .filter {
                                    val msgTypeAllowed = it.msgType !in listOf(MessageListItemData.MESSAGE_TYPE_LOCAL, MessageListItemData.MESSAGE_TYPE_DIVIDER, MessageListItemData.MESSAGE_TYPE_UNREAD_BAR)
                                    val textContains = it.getMessage(mContext).contains(filter, true) && msgTypeAllowed
                                    textContains || it.id == MessageListItemData.NO_MORE_MESSAGES_ID
                                }
                    }

                }
                .mergeWith(sourceOfManuallyChangedList)




        return sourceOfEverything
    }

    // Chat rooms load through chatRepo and block on its result; other conversations load through
    // ImData. An empty result becomes the no-more-messages row only when paging with an offset
    // above 0, so an empty conversation shows no rows.
    private fun getNewListOfMessages(offset: Int, numberOfLoadedMessages: Int): List<MessageListItemData> {
        val newListOfMessages: MutableList<MessageListItemData>
        if (this.extendedConversationData?.chatRoom != null) {
            Log.d(TAG, "Retrieving chat room messages for id ${chatId.dbId}")
            newListOfMessages = this.roomDbListToUIList(imData.chatRepo.getNMessageWithOffsetForChat(chatId.dbId, offset, numberOfLoadedMessages, chatId.type).blockingGet()).toMutableList()
        } else {
            Log.d(TAG, "Retrieving IM messages for id ${chatId.dbId}")
            newListOfMessages = this.dbListToUIList(imData.getNMessageWithOffsetForConversation(chatId.dbId, offset, numberOfLoadedMessages)).toMutableList()
        }

        return if (newListOfMessages.isEmpty()) {
            if (offset > 0) {
                listOf(MessageListItemData.buildNoMoreMessagesDivider())
            } else {
                emptyList<MessageListItemData>()
            }
        } else newListOfMessages
    }

    // Result - Pair<Boolean, Int> - Status if already exists and position for insert
    private fun calculateMessagePosition(messageList: List<MessageListItemData>, message: MessageListItemData): Pair<Boolean, Int> {
        // An empty list gives insert position 0, with nothing already existing.
        if (messageList.isEmpty())
            return Pair(false, 0)

        //compare to the last one
        if (message > messageList[messageList.size - 1]) {
            return Pair(false, -1)
        }

        //binary search
        var start = 0
        var end = messageList.size - 1
        var middle: Int

        // The binary search needs messageList sorted by compareTo. On an equal ordering it reports
        // existence only if the ids also match. If no element orders equal, end + 1 is the first
        // index that orders after the message. Example: searching [10, 20, 30] for 25 ends with
        // end = 1 and returns 2.
        while (start <= end) {
            middle = (start + end) / 2
            val middleElement = messageList[middle]
            val compare = message.compareTo(middleElement)

            if (compare > 0) {
                start = middle + 1
            } else if (compare < 0) {
                end = middle - 1
            } else {
                val alreadyExists = messageList[middle].id == message.id
                return Pair(alreadyExists, middle)
            }
        }

        return Pair(false, end + 1)
    }

    // The chat-room streams keep a batch only when its first message's ChatId equals the current
    // chatId, which is read as each event arrives.
    private fun sourceOfChatAddedMessages(): Flowable<Pair<Int, List<MessageListItemData>>> =
            imData.chatRepo
                    .onMessagesAddedObservable
                    .toFlowable(BackpressureStrategy.BUFFER)
                    .observeOn(Schedulers.from(imExecutorService))
                    .filter { isMyChat(it, this.chatId) }
                    .map { roomDbListToUIList(it) }
                    .map { Pair(MESSAGES_ADDED_EVENT, it) }

    private fun sourceOfChatRoomRemovedMessages(): Flowable<Pair<Int, List<MessageListItemData>>> =
            imData.chatRepo
                    .onMessagesRemovedObservable
                    .toFlowable(BackpressureStrategy.BUFFER)
                    .observeOn(Schedulers.from(imExecutorService))
                    .filter { isMyChat(it, this.chatId) }
                    .map { roomDbListToUIList(it) }
                    .map { Pair(MESSAGES_REMOVED_EVENT, it) }

    private fun sourceOfChatRoomUpdatedMessages(): Flowable<Pair<Int, List<MessageListItemData>>> =
            imData.chatRepo
                    .onMessagesUpdatedObservable
                    .toFlowable(BackpressureStrategy.BUFFER)
                    .observeOn(Schedulers.from(imExecutorService))
                    .filter { isMyChat(it, this.chatId) }
                    .map { roomDbListToUIList(it) }
                    .map { Pair(MESSAGES_UPDATED_EVENT, it) }

    private fun sourceOfChatRoomReadMessages(): Flowable<Pair<Int, List<MessageListItemData>>> =
            imData
                    .chatRepo
                    .onMessagesReadObservable
                    .toFlowable(BackpressureStrategy.BUFFER)
                    .observeOn(Schedulers.from(imExecutorService))
                    .filter { isMyChat(it, this.chatId) }
                    .map { roomDbListToUIList(it) }
                    .map { Pair(MESSAGES_UPDATED_EVENT, it) }

    // Marks every unread row in the current list as read in place and emits those rows as an
    // update. Only the first element's id is compared with the current chat.
    private fun sourceOfChatRoomRead(): Flowable<Pair<Int, List<MessageListItemData>>> =
            imData
                    .chatRepo
                    .onRoomReadObservable
                    .toFlowable(BackpressureStrategy.BUFFER)
                    .observeOn(Schedulers.from(imExecutorService))
                    .filter { it[0].id == this.chatId.dbId }
                    .map {
                        this.list.filter { !it.isRead }.onEach { it.isRead = true }
                    }
                    .map { Pair(MESSAGES_UPDATED_EVENT, it) }


    private fun isMyChat(messages: List<Message>, id: ChatId): Boolean {
        return messages.isNotEmpty() && messages[0].getChatId() == id
    }

    // The IM streams are ignored while a chat room is shown, and a batch matches when its first
    // message's conversationId equals the current one.
    private fun sourceOfAddedMessages(): Flowable<Pair<Int, List<MessageListItemData>>> =
            imData
                    .messagesAdded
                    .toFlowable(BackpressureStrategy.BUFFER)
                    .observeOn(Schedulers.from(imExecutorService))
                    .filter { it.isNotEmpty() && !isChatRoom && it.get(0).conversationId == chatId.dbId }
                    .map { dbListToUIList(it) }
                    .map { Pair(MESSAGES_ADDED_EVENT, it) }

    private fun sourceOfRemovedMessages(): Flowable<Pair<Int, List<MessageListItemData>>> =
            imData
                    .messagesRemoved
                    .toFlowable(BackpressureStrategy.BUFFER)
                    .observeOn(Schedulers.from(imExecutorService))
                    .filter { it.isNotEmpty() && !isChatRoom && it[0].conversationId == chatId.dbId }
                    .map { dbListToUIList(it) }
                    .map { Pair(MESSAGES_REMOVED_EVENT, it) }

    private fun sourceOfUpdatedMessages(): Flowable<Pair<Int, List<MessageListItemData>>> =
            imData
                    .messagesUpdated
                    .toFlowable(BackpressureStrategy.BUFFER)
                    .observeOn(Schedulers.from(imExecutorService))
                    .filter { it.isNotEmpty() && !isChatRoom && it[0].conversationId == chatId.dbId }
                    .map { dbListToUIList(it) }
                    .map { Pair(MESSAGES_UPDATED_EVENT, it) }

    private fun sourceOfReadMessages(): Flowable<Pair<Int, List<MessageListItemData>>> =
            imData
                    .messagesRead
                    .toFlowable(BackpressureStrategy.BUFFER)
                    .observeOn(Schedulers.from(imExecutorService))
                    .filter { it.isNotEmpty() && !isChatRoom && it[0].conversationId == chatId.dbId }
                    .map { dbListToUIList(it) }
                    .map { Pair(MESSAGES_UPDATED_EVENT, it) }


    // A conversion failure is reported through CrashInDebug, and the whole batch becomes an empty
    // list, so the other rows of that event are dropped too.
    private fun dbListToUIList(oldLIst: List<InstantMessageData>): List<MessageListItemData> {
        try {
            return oldLIst.map { MessageListItemData(it) }
        } catch (e: Exception) {
            CrashInDebug.with(TAG, e)
            return emptyList()
        }
    }

    private fun roomDbListToUIList(oldLIst: List<Message>): List<MessageListItemData> {
        try {
            return oldLIst.map { MessageListItemData(it) }
        } catch (e: Exception) {
            CrashInDebug.with(TAG, e)
            return emptyList()
        }
    }

    private val sourceOfLoadedMoreMessages: PublishProcessor<Pair<Int, List<MessageListItemData>>> = PublishProcessor.create()
    // PublishProcessor keeps no history, so events sent while source() has no subscriber are lost,
    // including a reload triggered by setChatData.
    private val sourceOfNewConversation: PublishProcessor<Pair<Int, List<MessageListItemData>>> = PublishProcessor.create()

    // Selection changes go through here and are merged after map, so they skip filtering and are
    // emitted as the full list.
    private val sourceOfManuallyChangedList: PublishProcessor<List<MessageListItemData>> = PublishProcessor.create()

    // Ids not in the list are ignored, and nothing is emitted for them.
    fun toggleSelection(id: Long) {
        list.firstOrNull { it.id == id }?.let {
            it.selected = !it.selected
            if (it.selected) {
                selectedIms.add(id)
            } else {
                selectedIms.remove(id)
            }
            mSelectedMessageCountObservable.onNext(selectedIms.size)

            sourceOfManuallyChangedList.onNext(this.list)
        }
    }


    // Only adds to the selection; ids missing from the list are skipped, and the list and the
    // count are emitted even if nothing changed.
    fun setSelectedIms(ids: LongArray) {
        for (id in ids) {
            val msg = list.firstOrNull { it.id == id }
            if (msg != null) {
                msg.selected = true
                selectedIms.add(msg.id)
            }
        }
        sourceOfManuallyChangedList.onNext(this.list)
        mSelectedMessageCountObservable.onNext(selectedIms.size)
    }

    fun isSelected(id: Long): Boolean {
        return list.firstOrNull { it.id == id }?.selected ?: false
    }


    fun clearSelection() {
        // Emits even when nothing was selected, so each setChatData change and each clean()
        // triggers a full-list emission.
        list.forEach { it.selected = false }
        selectedIms.clear()
        sourceOfManuallyChangedList.onNext(this.list)
        mSelectedMessageCountObservable.onNext(selectedIms.size)
    }

    val selectedMessagesCount: Int get() = selectedIms.size

    val selectedMessageCountObservable: Observable<Int> get() = mSelectedMessageCountObservable

    fun setVisibleMessages(first: Int, last: Int) {
        // Runs on imExecutorService so reads of list are ordered with the event pipeline. The
        // range first..last is inclusive, and indices at or past the list size are skipped. In IM
        // conversations, the item (or the instance it replaced) is marked and stored.
        this.imExecutorService.execute {

            first.rangeTo(last).forEach {

                if (list.size > it) {
                    val item = list[it]
                    if (!item.isRead) {
                        if (this.extendedConversationData?.chatRoom != null) {

                            // Chat rooms mark messages as read through chatRepo and block this
                            // executor task until the call completes.
                            imData.chatRepo.markAsRead(item.id, chatId).blockingGet()
                        } else {

                            (item.oldMessage ?: item).let {
                                it.isRead = true
                                // The database write is queued as a separate executor task instead
                                // of running inside the range loop.
                                imExecutorService.execute {
                                    imData.updateMessage(it)
                                }
                            }
                        }

                    }
                }

            }


        }

    }


    // Example: 48 message rows, 3 dividers and an unread bar, plus 2 skipped join/leave notices,
    // give an offset of 50.
    private fun calculateOffset(): Int = this.list.filterNot { it.msgType in listOf(MessageListItemData.MESSAGE_TYPE_DIVIDER, MessageListItemData.MESSAGE_TYPE_UNREAD_BAR) }.count() + removedMessagesId.size

    companion object {
        private const val TAG = "InstantMessageDataProvider"
        /**
         * Event codes carried as the first element of each pair that source() handles.
         */
        const val MESSAGES_ADDED_EVENT = 1
        const val MESSAGES_REMOVED_EVENT = 2
        const val NEW_LIST_EVENT = 0
        private const val MESSAGES_UPDATED_EVENT = 3
        private const val MORE_MESSAGES_EVENT = 4
        private const val CLEAN_LIST = 5
        const val FILTER_LIST_EVENT = 6
    }

    internal fun getImData(): ImData {
        return imData
    }


    fun isEmpty(): Boolean {
        return this.list.isEmpty()
    }


    fun hasTransferMessagesInSelection() = this.getSelectedUIMessages().any { it.isTransfer }

    fun deleteSelectedMessages() {
        // Chat rooms resolve and delete the messages asynchronously on io threads, ignoring
        // errors. IM conversations resolve the messages and call removeBulkMessages directly on
        // the caller's thread, returning early when none resolve.
        if (this.extendedConversationData?.chatRoom != null) {
            disposables.add(
                    Observable.fromCallable {
                        getSelectedMessagesNew()
                    }
                            .subscribeOn(Schedulers.io())
                            .observeOn(Schedulers.io())
                            .subscribe({
                                imData.chatRepo.deleteMessages(it)
                            }, {})
            )
        } else {
            val selectedMessages = this.getSelectedMessages()
            if (selectedMessages.isEmpty()) {
                return
            }
            imData.removeBulkMessages(selectedMessages)
        }
    }


    private fun getSelectedMessages(): List<InstantMessageData> {
        // Ids without a stored message are dropped.
        return selectedIms
                .map { imData.getMessageById(it) }
                .filterNotNull()
    }

    private fun getSelectedUIMessages(): List<MessageListItemData> {
        return this.list
                .filter { selectedIms.contains(it.id) }
    }

    val selectedFileTransferMessages: List<MessageListItemData> get() {
        return this.getSelectedUIMessages()
                .filter { it.isTransfer }
    }

    private fun getSelectedNonFileTransferMessages(): List<MessageListItemData> {
        return this.getSelectedUIMessages()
                .filter { !it.isTransfer }
    }

    private fun getSelectedMessagesNew(): List<Message> {
        // Blocks on chatRepo once for each selected id and drops ids that return null.
        return this.selectedIms
                .mapNotNull { imData.chatRepo.getMessageById(it).blockingGet() }
    }


    data class GetSelectedMessagesAsStringResult(val text: String, val someWereSkipped: Boolean)

    // Chat rooms join the text of every selected message. IM conversations leave out file
    // transfers and set someWereSkipped when any transfer was selected. Both sort by their type's
    // compareTo and join with the platform line separator.
    val selectedMessagesAsString: GetSelectedMessagesAsStringResult get() {
        return if (this.extendedConversationData?.chatRoom != null) {

            val text = this.getSelectedMessagesNew()
                    .sortedWith(Comparator { o1, o2 -> o1.compareTo(o2) })
                    .joinToString(separator = System.lineSeparator()) { it.text }
            GetSelectedMessagesAsStringResult(text, false)
        } else {
            val text = this.getSelectedNonFileTransferMessages()
                    .sortedWith(Comparator { o1, o2 -> o1.compareTo(o2) })
                    .joinToString(separator = System.lineSeparator()) { it.rawText }
            val someWereSkipped = this.selectedFileTransferMessages.any()
            GetSelectedMessagesAsStringResult(text, someWereSkipped)
        }
    }




}
