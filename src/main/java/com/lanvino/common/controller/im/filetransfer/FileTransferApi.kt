/*
 * Runs XMPP file transfers for chats: sending builds one SDK transfer with one item per file and
 * stores a pending message per file, while incoming transfers announced by the SDK create messages
 * that wait for the user's choice. Each live transfer is kept as a FileTransferInfo in one of two
 * lists, mapping SDK item handles to MessageInfo records that are linked to stored
 * InstantMessageData by externalId. SDK callbacks for progress, item end and transfer end change
 * those records and write them back through imData, with progress passing through a serialized
 * subject. User actions (accept, reject, retry, clearing an account) run on the injected executor.
 * At construction and when the settings owner changes, messages left unfinished are marked failed
 * and the imData subscriptions are rebuilt.
 */
package com.lanvino.common.controller.im.filetransfer

import android.content.Context
import android.os.Build
import com.lanvino.common.R
import com.lanvino.common.analytics.BIAnalytics
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.ImData
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.chatroom.getUserAtDomain
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.lanvino.common.controller.im.storiodb.entities.MessageFlag
import com.lanvino.common.controller.im.storiodb.entities.MessageStatus
import com.lanvino.common.controller.im.storiodb.entities.isIncomingFT
import com.lanvino.common.controller.im.storiodb.entities.isOutgoingImage
import com.lanvino.common.controller.im.storiodb.entities.isWaitingForUserPrompt
import com.lanvino.common.controller.im.storiodb.entities.moveToFailToReceive
import com.lanvino.common.controller.im.storiodb.entities.moveToFailToSend
import com.lanvino.common.controller.im.storiodb.entities.moveToNotExists
import com.lanvino.common.controller.im.storiodb.entities.moveToRemoteCancel
import com.lanvino.common.controller.im.storiodb.entities.moveToSentStatus
import com.lanvino.common.controller.im.storiodb.entities.moveToUnknownError
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.ISettingsOwnerObserver
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.mdm.Factories
import com.lanvino.common.mdm.IOFactory
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uireusable.datatypes.MessageListItemData
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.lanvino.common.util.RecordingUtils
import com.counterpath.sdk.XmppApiFileTransfer
import com.counterpath.sdk.XmppFileTransfer
import com.counterpath.sdk.XmppFileTransferItem
import com.counterpath.sdk.handler.XmppFileTransferHandler
import com.counterpath.sdk.pb.Xmppfiletransfer
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject
import io.reactivex.Observable
import java.io.File
import java.util.Date
import java.util.LinkedList
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor

/**
 * Acts as the SDK's file transfer handler, so the SDK calls the on*Event methods, and as a
 * settings owner observer, so onOwnerChanged runs when the owner changes; init registers it as a
 * weak observer.
 */
class FileTransferApi(
    private val context: Context,
    private val settings: Settings,
    val executor: Executor
) :
    XmppFileTransferHandler, ISettingsOwnerObserver {
    /**
     * The only status bit that getFileReadFlag keeps when an incoming item's status is rewritten
     * after it ends.
     */
    private val FILE_READ_TAG = 1

    /**
     * Outgoing transfers, added by a send or retry just before the transfer starts and removed one
     * at a time in onFileTransferItemEndedEvent once allItemsFinished reports true; destroy clears
     * the list.
     */
    private val outgoingTransfers = LinkedList<FileTransferInfo>()

    /**
     * Incoming transfers, added in onNewFileTransferEvent and removed only by
     * onFileTransferEndedEvent, matched by SDK transfer handle.
     */
    private val incomingTransfers = LinkedList<FileTransferInfo>()

    /**
     * toSerialized lets SDK threads call onNext without overlapping calls into the subscriber.
     * Every emission passes the same activeProgresses instance, so the subscriber reads the map's
     * current contents and not a copy.
     */
    private val progressEvent: Subject<ConcurrentHashMap<Int, Int>> =
        PublishSubject.create<ConcurrentHashMap<Int, Int>>().toSerialized()

    /**
     * Item handle to percent for items below 100; an item that reaches 100 is removed, so the map
     * holds only unfinished items.
     */
    private val activeProgresses = ConcurrentHashMap<Int, Int>()
    private val ioFactory: IOFactory = Factories.getIOFactory()

    /**
     * Holds only the imData subscriptions, which onOwnerChanged clears and rebuilds;
     * progressDisposable is kept apart so the progress pipeline survives an owner change.
     */
    private val disposables = CompositeDisposable()
    val progressDisposable: Disposable

    /**
     * Queues the failed-status cleanup, then drops the old subscriptions before attaching new ones
     * so each imData event is handled by one set of observers.
     */
    override fun onOwnerChanged() {
        fixUnfinishedFileTransfers()
        disposables.clear()
        attachImDataObservers()
    }

    private fun attachImDataObservers() {
        // Removing a conversation ends its outgoing transfers and rejects its incoming ones; a
        // conversation with a null id matches no transfer.
        disposables.add(imData.conversationRemoved.subscribe({ imConversationData ->

            outgoingTransfers.filter {
                imConversationData.id != null
                        && it.chatId == imConversationData.id
            }.forEach { it.fileTransfer.end() }
            incomingTransfers.filter {
                imConversationData.id != null
                        && it.chatId == imConversationData.id
            }.forEach { it.fileTransfer.reject() }
        }, {}))

        // Transfers created before their conversation had an id carry chatId -1; an added
        // conversation whose remoteKey equals the transfer's remoteAddress gives them its id.
        disposables.add(imData.conversationAdded.subscribe({ imConversationData ->
            arrayOf(outgoingTransfers, incomingTransfers).forEach {
                it.filter { it.chatId == -1L && it.remoteAddress == imConversationData.remoteKey }
                    .forEach { it.chatId = imConversationData.id!! }
            }
        }, { CrashInDebug.with(TAG, it) }))

        // After imData stores messages, the stored id is copied onto each MessageInfo with the
        // same externalId; clearCacheForAccount skips items whose id is still null.
        disposables.add(imData.messagesAdded.subscribe({
            it.forEach { msg ->
                arrayOf(outgoingTransfers, incomingTransfers).forEach { transferGroup ->
                    transferGroup.forEach { fileTransferInfo ->
                        fileTransferInfo.messages.filterValues { msg.externalId == it.externalId }
                            .forEach {
                                it.value.id = msg.id
                            }
                    }
                }
            }
        }, { CrashInDebug.with(TAG, it) }))
    }

    /**
     * Cleanup is queued first, then the owner observer and imData subscriptions are attached, then
     * the progress pipeline; progressDisposable must be assigned here because it is a val without
     * an initializer.
     */
    init {
        fixUnfinishedFileTransfers()
        settings.attachWeakOwnerObserver(this)
        attachImDataObservers()

        // Runs on whichever thread emits, since no scheduler is set; empty maps are dropped.
        progressDisposable =
            progressEvent.filter { !it.isEmpty() }.subscribe({ fileTransfersProgress ->


                val messagesToUpdate = mutableSetOf<MessageInfo>()
                fileTransfersProgress.forEach {
                    val fileTransferItemHandle = it.key
                    val progress = it.value


                    // A handle is looked up in both lists, incoming first, and the first transfer
                    // in each list holding it is used.
                    arrayOf(incomingTransfers, outgoingTransfers).forEach { outerIt ->
                        val fileTransferInfo = outerIt
                            .firstOrNull {
                                it.messages.containsKey(
                                    fileTransferItemHandle
                                )
                            }
                        if (fileTransferInfo != null) {

                            val message = fileTransferInfo.messages[fileTransferItemHandle]
                            if (message != null) {
                                Log.d(
                                    TAG, "message " + message.id +
                                            " progress: " + message.progress
                                )
                                // Only messages in progress, waiting for the user or pending
                                // outgoing move to progress, so a late event cannot reopen a
                                // finished, rejected or cancelled item. Example: handle 7 at 40
                                // sets that item's progress to 40 and its status to in progress.
                                if (message.status.isInProgress() || message.status.isWaitingForUserPrompt() || message.status.isOutgoingPending()) {
                                    message.status.moveToProgress()
                                    message.progress = progress
                                    messagesToUpdate.add(message)
                                }
                            }

                        }
                    }
                }
                // One batched database write for each emission.
                updateDbFromMessageInfos(messagesToUpdate)
            }, { error -> Log.e(TAG, "Error while updating progress of file transfer item ${error?.message}") })
    }

    fun sendImagesAsSingleTransfer(
        selectedFiles: Array<FileInfo.FilePath>,
        imConversationData: ImConversationData
    ): Observable<Boolean?> {
        // Same as sendFilesAsSingleTransfer except that the stored messages get the image status
        // base.
        return sendFilesAsSingleTransferFull(selectedFiles, imConversationData, true)
    }

    fun sendFilesAsSingleTransfer(
        selectedFiles: Array<FileInfo.FilePath>,
        imConversationData: ImConversationData
    ): Observable<Boolean?> {
        return sendFilesAsSingleTransferFull(selectedFiles, imConversationData, false)
    }

    /**
     * Returns a cold Observable: nothing runs until it is subscribed, and it runs on the
     * subscriber's scheduler. It emits false when the conversation or any of its addresses or id
     * is missing, null when no transfer could be made, and otherwise filesAdded, which is true for
     * any non-empty selection and false for an empty one.
     */
    private fun sendFilesAsSingleTransferFull(
        selectedFiles: Array<FileInfo.FilePath>,
        imConversationData: ImConversationData? = null,
        areFilesImages: Boolean = false
    ): Observable<Boolean?> {


        return Observable.fromCallable {
            val localAddress: String?
            val remoteAddress: String?
            val conversationId: Long?

            if (imConversationData != null) {
                localAddress = imConversationData.accountId
                // The remote address is taken from the conversation's buddy key; a key this helper
                // cannot parse gives null and the method returns false.
                remoteAddress = BuddyKeyUtils.getImAdressFromNewBuddyKey(imConversationData.remoteKey)
                conversationId = imConversationData.id
            } else {
                return@fromCallable false
            }

            if (localAddress == null || remoteAddress == null || conversationId == null) {
                return@fromCallable false
            }

            val transfer = prepareFileTransfer(localAddress, remoteAddress)


            if (transfer == null) {
                return@fromCallable null
            } else {
                val xmppFileTransferItems = HashMap<Int, MessageInfo>()
                val popUpMessages = ArrayList<InstantMessageData>()
                var filesAdded = false

                for (file in selectedFiles) {
                    // A missing file gets no SDK item. Its message is still stored, so the user
                    // sees it, but it stays out of the item map and no SDK event for this transfer
                    // ever updates it.
                    var xmppFileTransferItem = if (file.exists()) transfer.newXmppFileTransferItem(file.file) else null
                    val currentTime = Date().time


                    // Existing files get an id built from the transfer and item handles; missing
                    // files, or a null result, fall back to a plain random UUID.
                    val fileTransferExternalId = if (xmppFileTransferItem == null) {
                        UUID.randomUUID().toString()
                    } else {

                        getFileTransferExternalId(transfer.handle(), xmppFileTransferItem.handle())
                            ?: UUID.randomUUID().toString()
                    }

                    // pending image/file status, with extra bits set when the file is missing
                    val flag =
                        (if (areFilesImages) 512 else 256) or (if (file.exists()) 0 else 266)

                    val message = "File: " + file.name + " Size: " + FileTransferUtils.readableFileSize(file.size)
                    // Status is the flag built above. Worked numbers: an existing image gives 512
                    // and an existing file 256; a missing file gives 256 or 266 = 266, and a
                    // missing image gives 512 or 266 = 778.
                    val msgData = InstantMessageData.InstantMessageDataBuilder()
                        .setMessage(message)
                        .setConversationId(conversationId)
                        .setFilePath(file.path)
                        .setTime(currentTime).setModTime(currentTime)
                        .setRemoteAddress(remoteAddress)
                        .setStatus(flag)
                        .setFileSize(file.size)
                        .setExternalId(fileTransferExternalId)
                        .createInstantMessageData()
                    popUpMessages.add(msgData)

                    xmppFileTransferItem?.let {
                        // Only items with an SDK item are keyed by handle; later status and
                        // progress changes go into this MessageInfo and reach the database through
                        // updateDbFromMessageInfos.
                        xmppFileTransferItems.put(it.handle(), MessageInfo.fromMessage(msgData))
                    }
                    filesAdded = true
                }


                // Registered before start because every SDK callback finds its transfer by
                // searching these lists; events arriving before registration would be ignored.
                outgoingTransfers.add(
                    FileTransferInfo(
                        conversationId,
                        localAddress,
                        transfer,
                        xmppFileTransferItems
                    )
                )

                // Messages are stored before start; the messagesAdded observer then copies their
                // database ids into the MessageInfo records.
                imData.addMessages(popUpMessages)
                Log.trace(TAG)
                transfer.start()

                return@fromCallable filesAdded
            }
        }
    }

    /**
     * Gives null when no XMPP account matches the user@domain, the account isn't registered, or
     * the SDK account or API is missing; otherwise a new, unstarted transfer with the remote as
     * its only participant.
     */
    private fun prepareFileTransfer(
        localAddress: String,
        remoteAddress: String
    ): XmppFileTransfer? {
        val acc =
            BriaGraph.accounts.getAccount(AccountsFilter.USER_AT_DOMAIN(localAddress, EAccountType.Xmpp))

        if (acc == null || acc.state != ERegistrationState.Registered) {
            return null
        }

        val xmppAccount = acc.sdkXmppAccount ?: return null
        val api = XmppApiFileTransfer.get(xmppAccount)
        val transfer = api?.newXmppFileTransfer()

        transfer?.addParticipant(remoteAddress)
        return transfer
    }

    /**
     * Counts both directions for analytics but builds state only for incoming transfers; outgoing
     * ones are already tracked by the send and retry paths.
     */
    override fun onNewFileTransferEvent(transfer: XmppFileTransfer, msg: com.counterpath.sdk.pb.Xmppfiletransfer.XmppFileTransferEvents.NewFileTransferEvent) {


        Log.d(TAG, "onNewFileTransferEvent: ")
        if (msg.fileTransferType == Xmppfiletransfer.FileTransferType_Outgoing) {
            BIAnalytics.get().reportFireTransferSent()
        } else if (msg.fileTransferType == Xmppfiletransfer.FileTransferType_Incoming) {
            BIAnalytics.get().reportFireTransferReceived()
        }

        if (msg.fileTransferType == Xmppfiletransfer.FileTransferType_Incoming) {
            var currentChatId: Long = -1

            val acct = transfer.api.account
            // The local user@domain is built from the SDK account's settings to find the app
            // account; if none is found the transfer is never tracked, so later events for it find
            // nothing.
            val localAddress = acct.settings.username + "@" + acct.settings.domain
            val account = BriaGraph.accounts.getAccount(
                AccountsFilter.USER_AT_DOMAIN(
                    localAddress,
                    EAccountType.Xmpp
                )
            )


            if (account == null) {
                Log.w(TAG, "Account not found: $localAddress")
                return
            }

            // The key is built the same way stored XMPP conversations are keyed, so an existing
            // chat with this remote is reused.
            val remoteKey = BuddyKeyUtils.getNewBuddyKey(
                EAccountType.Xmpp,
                localAddress,
                ImpsUtils.getRemoteAddress(msg.remoteAddress)
            )
            var chatExists = false
            var imConversationData =
                imData.getConversationByRemoteKeyAndType(remoteKey, ChatType.XMPP.typeId)

            if (imConversationData == null) {
                imConversationData = ImConversationData.ImConversationDataBuilder()
                    .setAccountId(localAddress)
                    .setDisplayName(msg.remoteDisplayName)
                    .setModTime(Date().time)
                    .setRemoteKey(remoteKey)
                    .setType(ChatType.XMPP.typeId)
                    .setParticipants(remoteKey)
                    .createImConversationData()

                imData.addConversation(imConversationData)
                chatExists = false
            } else {

                chatExists = true
            }

            val xmppFileTransferItems = HashMap<Int, MessageInfo>()
            val popUpMessages = ArrayList<InstantMessageData>()
            // If the conversation object has no id yet, the transfer keeps chatId -1 until the
            // conversationAdded observer sets it.
            currentChatId = if (imConversationData?.id != null) imConversationData.id!! else -1
            val imConversation = imConversationData!!

            // The item map is filled after this entry is added; because the entry holds the same
            // map instance, it sees every item added in the loop below.
            incomingTransfers.add(FileTransferInfo(currentChatId, imConversation.accountId, transfer,
                xmppFileTransferItems, remoteAddress = msg.remoteAddress))

            for (fileItem in msg.fileItemsList) {
                // The remote name is cut to its last path segment and its extension lowercased;
                // the name is not made unique here, since acceptMessage does that with
                // getUniqueFile when the item is accepted.
                val flePath = ioFactory.newFile(
                    filesFolder,
                    fileItem.remotefileName.toLocalFileName().fixUppercaseExtension()
                )


                val message: String =
                    context.resources.getString(
                        R.string.tFileNameSize,
                        flePath.name,
                        FileTransferUtils.readableFileSize(fileItem.fileSizeBytes)
                    )

                // Messages for a newly created chat carry conversation id -1 and are passed to
                // addMessages together with remoteKey.
                val msgData = InstantMessageData.InstantMessageDataBuilder()
                    .setMessage(message)
                    .setConversationId(if (chatExists) imConversation.id else -1)
                    .setFilePath(flePath.path)
                    .setTime(Date().time).setModTime(Date().time)
                    .setRemoteAddress(imConversation.remoteKey)
                    .setStatus(768)
                    .setFileSize(fileItem.fileSizeBytes)
                    .setExternalId(
                        getFileTransferExternalId(
                            transfer.handle(),
                            fileItem.fileTransferItemHandle
                        )
                    )
                    .createInstantMessageData()

                xmppFileTransferItems.put(
                    fileItem.fileTransferItemHandle,
                    MessageInfo.fromMessage(msgData)
                )
                popUpMessages.add(msgData)

            }


            if (chatExists) {
                // Existing chats get plain addMessages; new chats also pass remoteKey.
                imData.addMessages(popUpMessages)
            } else
                imData.addMessages(popUpMessages, remoteKey)
        }


    }

    /**
     * Synchronized on this, like onFileTransferItemEndedEvent. Only incoming entries are removed
     * here; outgoing ones leave per item in onFileTransferItemEndedEvent.
     */
    @Synchronized
    override fun onFileTransferEndedEvent(
        xmppFileTransfer: XmppFileTransfer,
        msg: com.counterpath.sdk.pb.Xmppfiletransfer.XmppFileTransferEvents.FileTransferEndedEvent
    ) {

        Log.d(TAG, "onFileTransferEndedEvent: " + xmppFileTransfer.handle() + " Reason: " + msg.endReason)
        val trasfersToRemove = ArrayList<FileTransferInfo>()
        // Matching entries are collected first and removed afterwards, all by SDK transfer handle.
        arrayOf(incomingTransfers).forEach { request ->
            request.filter {
                it.fileTransfer.handle() == xmppFileTransfer.handle()
            }.forEach {
                trasfersToRemove.add(it)
            }
            trasfersToRemove.forEach { request.remove(it) }
            trasfersToRemove.clear()
        }
    }

    /**
     * Maps the SDK end reason for one item to a message status. Both lists are searched, and the
     * stored message is loaded by externalId, so an item whose message was deleted from the
     * database is not changed.
     */
    @Synchronized
    override fun onFileTransferItemEndedEvent(
        xmppFileTransfer: XmppFileTransfer,
        msg: com.counterpath.sdk.pb.Xmppfiletransfer.XmppFileTransferEvents.FileTransferItemEndedEvent
    ) {

        Log.d(
            TAG, "onFileTransferItemEndedEvent: "
                    + msg.fileTransferItemHandle + " Reason: "
                    + msg.endReason
        )

        outgoingTransfers.firstOrNull { it.fileTransfer.handle() == xmppFileTransfer.handle() }
            ?.let { fileTransferInfo ->
                fileTransferInfo.messages[msg.fileTransferItemHandle]?.let { message ->
                    imData.getMessageByExternalId(message.externalId)?.let { msgData ->

                        when (msg.endReason) {
                            Xmppfiletransfer.EndReason_Complete -> {
                                Log.d(
                                    TAG, "Completed [" +
                                            msg.fileTransferItemHandle + "]"
                                )
                                msgData.moveToSentStatus()
                            }
                            Xmppfiletransfer.EndReason_Interrupted -> {
                                Log.d(
                                    TAG, "Interrupted [" +
                                            msg.fileTransferItemHandle + "]"
                                )
                                msgData.moveToFailToSend()
                            }
                            Xmppfiletransfer.EndReason_Failed -> {
                                Log.d(
                                    TAG, "Failed [" +
                                            msg.fileTransferItemHandle + "]"
                                )
                                msgData.moveToFailToSend()
                            }
                            Xmppfiletransfer.EndReason_LocalCancel -> {
                                //We canceled the transfer so we know why
                                Log.d(
                                    TAG, "Local Cancel ["
                                            + msg.fileTransferItemHandle + "]"
                                )
                                msgData.moveToFailToSend()
                            }
                            Xmppfiletransfer.EndReason_RemoteCancel -> {
                                //The remote canceled the transfer so we know why
                                Log.d(
                                    TAG, "Remote Cancel ["
                                            + msg.fileTransferItemHandle + "]"
                                )
                                msgData.moveToRemoteCancel()
                            }
                            // The numeric cases are end reason codes the SDK constants used above
                            // do not name; any other reason leaves msgData's status as it was, but
                            // the message is still written.
                            1350 -> {
                                //The file to send is gone
                                Log.d(
                                    TAG, "Bad File ["
                                            + msg.fileTransferItemHandle + "]"
                                )
                                msgData.moveToNotExists()
                            }
                            1360 -> {
                                // bad connection
                                msgData.moveToFailToSend()
                            }
                            1399 -> {
                                Log.d(
                                    TAG, "Unknown ["
                                            + msg.fileTransferItemHandle + "]"
                                )
                                msgData.moveToUnknownError()

                            }
                        }

                        // The MessageInfo status is synced from the stored message so that
                        // allItemsFinished sees the new state.
                        message.status = MessageStatus.fromStatusId(msgData.status)

                        // Once every item has ended, the outgoing transfer is dropped; items for
                        // missing files were never in the map.
                        if (fileTransferInfo.allItemsFinished()) {

                            outgoingTransfers.remove(fileTransferInfo)

                            Log.d(
                                TAG,
                                "OutgoingTransfers removed " + msg.fileTransferItemHandle
                            )
                        }
                        imData.updateMessage(msgData)
                    }
                }
            }


        // Incoming items keep their transfer entry until onFileTransferEndedEvent. Completion sets
        // fileTransferState to 100, every other reason sets 0.
        incomingTransfers.firstOrNull { it.fileTransfer.handle() == xmppFileTransfer.handle() }
            ?.let { fileTransferInfo ->
                fileTransferInfo.messages[msg.fileTransferItemHandle]?.let { message ->
                    imData.getMessageByExternalId(message.externalId)?.let { msgData ->

                        when (msg.endReason) {
                            Xmppfiletransfer.EndReason_Complete -> {
                                Log.d(TAG, "Completed")
                                msgData.fileTransferState = 100;
                                // Status is a fixed base plus the read bit of the old status.
                                // Example: an old status with bit 0 set gives 774 or 1 = 775. The
                                // bases used here are even and the bit is 0 or 1, so "or" and "+"
                                // give the same result, e.g. 778 + 1 = 779.
                                msgData.status = 774 or
                                        getFileReadFlag(msgData)

                            }
                            Xmppfiletransfer.EndReason_Interrupted -> {
                                Log.d(TAG, "Interrupted")
                                msgData.fileTransferState = 0;
                                msgData.status = 772 or
                                        getFileReadFlag(msgData)

                            }
                            Xmppfiletransfer.EndReason_Failed -> {
                                Log.d(TAG, "Failed")
                                msgData.fileTransferState = 0;
                                msgData.status = 772 or
                                        getFileReadFlag(msgData)

                            }
                            Xmppfiletransfer.EndReason_LocalCancel -> {
                                Log.d(TAG, "Local Cancel")
                                msgData.fileTransferState = 0;
                                msgData.status = 778 +
                                        getFileReadFlag(msgData)

                            }
                            Xmppfiletransfer.EndReason_RemoteCancel -> {
                                Log.d(TAG, "Remote Cancel")
                                msgData.fileTransferState = 0;
                                msgData.status = 780 +
                                        getFileReadFlag(msgData)

                            }
                            1350 -> {
                                Log.d(TAG, "Bad File for incomming file ??")

                                msgData.fileTransferState = 0;
                                msgData.status = 772 or
                                        getFileReadFlag(msgData)
                            }
                            1360 -> {
                                Log.d(TAG, "Bad Connection")

                                msgData.fileTransferState = 0;
                                msgData.status = 772 or
                                        getFileReadFlag(msgData)

                            }
                            1399 -> {
                                Log.d(TAG, "Unknown")
                                msgData.fileTransferState = 0;
                                msgData.status = 782 +
                                        getFileReadFlag(msgData)
                            }
                        }
                        message.status = MessageStatus.fromStatusId(msgData.status)

                        imData.updateMessage(msgData)
                    }
                }
            }

    }

    /**
     * Called on SDK threads without a lock. At 100 the item is removed, and an emission left empty
     * is dropped by the subscriber's filter, so the final percent is never written through this
     * path; completion is written by onFileTransferItemEndedEvent.
     */
    override fun onFileTransferItemProgressEvent(
        xmppFileTransfer: XmppFileTransfer,
        msg: com.counterpath.sdk.pb.Xmppfiletransfer.XmppFileTransferEvents.FileTransferItemProgressEvent
    ) {
        Log.d(
            TAG, "onFileTransferItemProgressEvent: "
                    + msg.fileTransferItemHandle + " percent: " + msg.percent
        )
        if (msg.percent < 100) {
            activeProgresses.put(msg.fileTransferItemHandle, msg.percent)
        } else {
            activeProgresses.remove(msg.fileTransferItemHandle)
        }
        progressEvent.onNext(activeProgresses)
    }

    /**
     * Only logs; no message status changes.
     */
    override fun onErrorEvent(xmppFileTransfer: XmppFileTransfer, msg: com.counterpath.sdk.pb.Xmppfiletransfer.XmppFileTransferEvents.ErrorEvent) {

        Log.d(
            TAG, (("onErrorEvent: " + msg.errorText) + " Handle: "
                    + xmppFileTransfer.handle())
        )
    }


    @Synchronized
    fun acceptMessage(message: MessageListItemData) {
        if (prepareFileTransferStorage() == false) {
            Log.e(TAG, "acceptMessage: storage permisson not accepted")
            return
        }


        Log.d(TAG, "acceptMessage")


        val messagesToUpdate = mutableSetOf<MessageInfo>()

        executor.execute {

            // For each item whose externalId matches the user's message, the item is accepted into
            // a name that does not exist yet. Only if the message still waits for the user does
            // its flag change to receiving, its path change to the unique file, and the other
            // waiting items of the transfer move to the show-info flag.
            incomingTransfers.forEach { fileTransferInfo ->
                fileTransferInfo.messages.filterValues {
                    it.externalId ==
                            message.externalId
                }.forEach { filesListEntry ->
                    val msgData = filesListEntry.value
                    fileTransferInfo.fileTransfer.getXmppFileTransferItem(filesListEntry.key)
                        .let { ftItem ->
                            if (message.filePath == null) {
                                // This return leaves only the current item's lambda, skipping that
                                // item.
                                return@forEach
                            }
                            val fileTransferItem = getUniqueFile(message.filePath!!)
                            ftItem.acceptItem(fileTransferItem)

                            if (message.isWaitingForUserPrompt()) {
                                msgData.status.flag = MessageFlag.INCOMING_FT_RECEIVING
                                Log.d(TAG, "update message; ")
                                msgData.filePath = fileTransferItem.getPath()!!
                                messagesToUpdate.add(msgData)
                                messagesToUpdate.addAll(updateInfoOnMessages(fileTransferInfo.messages.values))
                            }
                        }
                }
                // Checked for every incoming transfer, not only the matched one: the whole
                // transfer is accepted once none of its items waits for the user and at least one
                // is an incoming file transfer.
                if (shouldAcceptFileTransfer(fileTransferInfo) == true) {


                    fileTransferInfo.fileTransfer.accept()
                }
            }
            updateDbFromMessageInfos(messagesToUpdate)
        }
    }


    /**
     * Handles both directions. While any item of the transfer still waits for the user, the item
     * is rejected. Otherwise a running item is cancelled, and an outgoing pending item is
     * cancelled and marked locally cancelled.
     */
    @Synchronized
    fun rejectMessage(message: MessageListItemData) {


        executor.execute {
            Log.d(TAG, "rejectMessage")

            val messagesToUpdate = mutableSetOf<MessageInfo>()


            arrayOf(incomingTransfers, outgoingTransfers).forEach { transfers ->

                transfers.forEach { fileTransferInfo ->
                    fileTransferInfo.messages.filterValues { it.externalId == message.externalId }
                        .forEach { filesListEntry ->
                            fileTransferInfo.fileTransfer.getXmppFileTransferItem(filesListEntry.key)
                                .let { ftItem ->
                                    val msgData = filesListEntry.value
                                    // Added before the branch, so the item is written even when
                                    // only cancelItem runs; its final status then comes from
                                    // onFileTransferItemEndedEvent.
                                    messagesToUpdate.add(msgData)

                                    if (transferNotStarted(fileTransferInfo)) {

                                        ftItem.rejectItem()
                                        msgData.status.flag = MessageFlag.INCOMING_FT_REJECTED
                                        msgData.progress = 0
                                        messagesToUpdate.addAll(updateInfoOnMessages(fileTransferInfo.messages.values))
                                        // The whole transfer is rejected only when every item reports
                                        // isRejected. Otherwise it is accepted if nothing still
                                        // waits.
                                        if (shouldRejectFileTransfer(fileTransferInfo) == true) {
                                            fileTransferInfo.fileTransfer.reject()
                                        } else if (shouldAcceptFileTransfer(fileTransferInfo) == true) {

                                            fileTransferInfo.fileTransfer.accept()
                                        }
                                    } else {
                                        if (msgData.status.isInProgress()) {
                                            ftItem.cancelItem(null, 0)
                                        } else if (msgData.status.isOutgoingPending()) {
                                            msgData.status.flag = MessageFlag.OUT_FT_LOCAL_CANCEL
                                            msgData.progress = 0
                                            ftItem.cancelItem(null, 0)


                                            // The outgoing transfer is ended only when no item of
                                            // it is still pending.
                                            if (fileTransferInfo.messages.filterValues { it.status.isOutgoingPending() }
                                                    .isEmpty()) {
                                                fileTransferInfo.fileTransfer.end()
                                            }
                                        }
                                    }
                                }
                        }
                }

            }
            updateDbFromMessageInfos(messagesToUpdate)
        }
    }

    /**
     * Writes each changed MessageInfo onto the stored message with the same externalId, skipping
     * messages missing from the database or marked deleted. Status, progress (as
     * fileTransferState) and a non-null filePath are copied, then all are saved with one
     * updateMessages call, which gets an empty list for an empty set.
     */
    private fun updateDbFromMessageInfos(updatedInfos: Set<MessageInfo>) {
        val messages = mutableListOf<InstantMessageData>()
        updatedInfos.forEach {
            imData.getMessageByExternalId(it.externalId)
                ?.takeIf { data -> !data.deleted }
                ?.let { data ->
                    data.status = it.status.intValue
                    data.fileTransferState = it.progress
                    it.filePath?.let {
                        data.filePath = it
                    }

                    messages.add(data)
                }
        }
        imData.updateMessages(messages)
    }

    /**
     * Moves items still waiting for the user to the show-info flag in place and returns those it
     * changed, so callers can add them to their write set.
     */
    private fun updateInfoOnMessages(
        messages: Collection<MessageInfo>
    ): List<MessageInfo> {
        val messagesToUpdate = mutableListOf<MessageInfo>()

        messages.filter { it.status.isWaitingForUserPrompt() }.forEach {
            it.status.flag = MessageFlag.INCOMING_FT_WAITING_FOR_USER_PROMPT_SHOW_INFO
            messagesToUpdate.add(it)
        }
        return messagesToUpdate
    }

    /**
     * Runs on the executor: every message imData reports as unfinished is marked failed, as failed
     * to receive if it is incoming and failed to send otherwise, and saved one at a time.
     */
    fun fixUnfinishedFileTransfers() {
        executor.execute {
            imData.unfinishedFileTransfers.forEach { msgData ->
                msgData?.let {
                    if (msgData.isIncomingFT) {
                        msgData.moveToFailToReceive()
                    } else {
                        msgData.moveToFailToSend()
                    }
                    imData.updateMessage(msgData)
                }

            }

        }
    }


    /**
     * Returns the first record with this externalId, checking incoming transfers before outgoing.
     */
    private fun getMessageFromTransfers(externalId: String): MessageInfo? {
        arrayOf(incomingTransfers, outgoingTransfers).forEach { transferSet ->


            transferSet.forEach { fileTransferInfo ->
                fileTransferInfo.messages.values.firstOrNull { externalId == it.externalId }
                    ?.let {
                        return it
                    }
            }
        }
        return null
    }


    /**
     * Returns false as soon as any item waits for the user and true only if at least one item is
     * an incoming file transfer; an empty map gives false.
     */
    private fun shouldAcceptFileTransfer(transfer: FileTransferInfo): Boolean {
        var shouldAccept = false
        transfer.messages.forEach { entry ->
            if (entry.value.status.isWaitingForUserPrompt()) {
                return false
            }
            if (entry.value.status.isIncomingFT()) {
                shouldAccept = true
            }
        }

        return shouldAccept
    }

    /**
     * The transfer counts as not started while any item still waits for the user.
     */
    private fun transferNotStarted(transfer: FileTransferInfo): Boolean {
        transfer.messages.forEach { entry ->


            if (entry.value.status.isWaitingForUserPrompt()) {
                return true
            }
        }

        return false
    }

    /**
     * True only when every item is rejected; an empty map gives true.
     */
    private fun shouldRejectFileTransfer(transfer: FileTransferInfo): Boolean {
        transfer.messages.forEach { entry ->
            if (!entry.value.status.isRejected()) {
                return false
            }

        }

        return true
    }


    /**
     * Appends a counter to the current name until no file exists. Example: if "a.txt" and
     * "a(1).txt" exist, the next try builds on "a(1)" and gives "a(1)(2).txt". A name without an
     * extension ends in a dot, e.g. "notes(1).".
     */
    private fun getUniqueFile(filename: String): File {
        var file = ioFactory.newFile(filename)

        var i = 1
        while (file.exists()) {
            file = ioFactory.newFile(file.parent, "${file.nameWithoutExtension}($i).${file.extension}")
            i++
        }
        return file
    }


    /**
     * Format is "ID<transfer>||<item>||<uuid>"; the random suffix keeps ids distinct when the SDK
     * reuses handles. A null handle gives only a UUID.
     */
    private fun getFileTransferExternalId(
        fileTransferHandle: Int?,
        fileTransferItemHandle: Int?
    ): String {
        return if (fileTransferHandle == null || fileTransferItemHandle == null) {
            UUID.randomUUID().toString()
        } else {
            "ID$fileTransferHandle||$fileTransferItemHandle||" + UUID.randomUUID()
        }
    }


    /**
     * Both folders sit inside the recording folder and are built again on every read.
     */
    private val imagesFolder: String
        get() = RecordingUtils.getRecordingFolder(context) + File.separatorChar + "Images"

    private val filesFolder: String
        get() = RecordingUtils.getRecordingFolder(context) + File.separatorChar + "Files"

    /**
     * Returns whether both transfer folders exist or were created.
     */
    private fun prepareFileTransferStorage(): Boolean {
        val mExternalStorageAvailable = createImageAndFileTransferFolders()
        if (!mExternalStorageAvailable) {
            Log.e(TAG, "External storage is not available, File Transfer should be disabled")
        }
        return mExternalStorageAvailable
    }


    /**
     * The recording folder is created first because mkdir, unlike mkdirs, needs the parent to
     * exist. Any exception while checking or creating a folder gives false.
     */
    private fun createImageAndFileTransferFolders(): Boolean {
        val recordingFolderExists = RecordingUtils.createRecordingFolder(context)
        if (!recordingFolderExists) {
            return false
        }

        val imagesFolder = ioFactory.newFile(imagesFolder)
        try {
            if (!imagesFolder.isDirectory) {
                Log.d(TAG, "Creating folder: " + imagesFolder.path)
                if (!imagesFolder.mkdir()) {
                    return false
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Unable to create folder: " + imagesFolder.path)
            return false
        }

        val filesFolder = ioFactory.newFile(filesFolder)
        try {
            if (!filesFolder.isDirectory) {
                Log.d(TAG, "Creating folder: " + filesFolder.path)
                if (!filesFolder.mkdir()) {
                    return false
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Unable to create folder: " + filesFolder.path)
            return false
        }
        return true
    }

    /**
     * Drops the tracking lists and both subscription sets; the SDK transfers themselves are not
     * ended here.
     */
    fun destroy() {
        incomingTransfers.clear()
        outgoingTransfers.clear()
        progressDisposable.dispose()
        disposables.dispose()

    }

    /**
     * Read from BriaGraph on every access, not cached.
     */
    private val imData: ImData get() = BriaGraph.imData


    /**
     * Returns 0 or 1, since FILE_READ_TAG is 1.
     */
    fun getFileReadFlag(message: InstantMessageData): Int {
        return message.status and FILE_READ_TAG
    }

    /**
     * On the executor, every tracked item of this account whose database id is known has its
     * message marked failed (incoming as failed to receive, outgoing as failed to send) and its
     * SDK item cancelled. Items still without an id are skipped entirely, and the transfers stay
     * in the lists.
     */
    fun clearCacheForAccount(account: Account) {
        val xmppUserAtDomain = account.getUserAtDomain()

		executor.execute {

			val messagesToUpdate = mutableListOf<InstantMessageData>()


			incomingTransfers.filter { it.accountId == xmppUserAtDomain }.forEach {
				it.messages.forEach { outerIt ->
					val fileTransferItemHandle = outerIt.key
					val id = outerIt.value.id
					if (id != null) {
						imData.getMessageById(id)?.let { msg ->
							msg.moveToFailToReceive()
							messagesToUpdate.add(msg)
						}
						it.fileTransfer.getXmppFileTransferItem(fileTransferItemHandle).cancelItem(null, 0)
					}
				}
			}

			outgoingTransfers.filter { it.accountId == xmppUserAtDomain }.forEach {
				it.messages.forEach { outerIt ->
					val fileTransferItemHandle = outerIt.key
					val id = outerIt.value.id
					if (id != null) {
						imData.getMessageById(id)?.let { msg ->
							msg.moveToFailToSend()
							messagesToUpdate.add(msg)
						}
						it.fileTransfer.getXmppFileTransferItem(fileTransferItemHandle).cancelItem(null, 0)
					}
				}

			}


			imData.updateMessages(messagesToUpdate)
		}
	}

    /**
     * Keeps only the part after the last "/" or "\", so "dir\sub/photo.JPG" gives "photo.JPG"; "."
     * and ".." become "_" and "__" so the name cannot point at the folder or its parent.
     */
    private fun String.toLocalFileName(): String {
        val name = this.substringAfterLast('/').substringAfterLast('\\')
        return if (name == "." || name == "..") name.replace('.', '_') else name
    }

    /**
     * Lowercases only the text after the last dot: "photo.JPG" becomes "photo.jpg", and a name
     * with no dot or ending in a dot is returned unchanged.
     */
    private fun String.fixUppercaseExtension(): String {
        val ext = this.substringAfterLast('.', "")
        if(ext.length > 0){
            return "${this.substringBeforeLast(".")}.${ext.toLowerCase()}"
        }
        return this
    }


    /**
     * The database lookup runs on the executor; an unknown id does nothing.
     */
    fun retryTransfer(messageListItemData: MessageListItemData) {
        executor.execute {

            val message = imData.getMessageById(messageListItemData.id)

            message?.let {
                retryTransfer(message)
            }
        }
    }

    /**
     * Builds a new transfer for an existing outgoing message, reusing its externalId so later
     * events update the same stored message. Nothing happens if the conversation, the remote
     * address or the transfer cannot be obtained.
     */
    private fun retryTransfer(message: InstantMessageData) {


        imData.getConversationById(message.conversationId)?.let { imConversationData ->
            val xmppFileTransferItems = HashMap<Int, MessageInfo>()
            val remoteAddress = BuddyKeyUtils.getImAdressFromNewBuddyKey(imConversationData.remoteKey)

            remoteAddress?.let { remoteAddress ->

                val localAddress = imConversationData.accountId


                val transfer = prepareFileTransfer(localAddress, remoteAddress)

                if (transfer != null) {
                    var xmppFileTransferItem: XmppFileTransferItem? = null

                    val fileInfo = FileTransferUtils.getFileInfoFromFilePath(message.filePath)

                    // Only a file path creates an SDK item. For a content URI the asset is just
                    // opened, logged and closed on Android Q and later, and no item is added to
                    // the map.
                    when (fileInfo) {

                        is FileInfo.FilePath -> xmppFileTransferItem = transfer.newXmppFileTransferItem(fileInfo.file)
                        is FileInfo.ContentUri -> {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                val contentResolver = BriaGraph.contentResolver
                                val descr = contentResolver.openAssetFile(fileInfo.uri!!, "r", null)
                                Log.d(TAG, "${descr?.fileDescriptor} ${descr?.startOffset}")
                                descr?.close()
                            }
                        }
                    }


                    // pending image/file status, with extra bits set when the file is missing
                    message.status = (if (message.isOutgoingImage) {
                        // Same rule as a fresh send: 512 or 256 for an existing file, and 778 or
                        // 266 when it is missing.
                        512
                    } else {
                        256
                    }) or  (if (fileInfo .exists()) 0 else 266)
                    imData.updateMessage(message)


                    xmppFileTransferItem?.let {
                        xmppFileTransferItems.put(it.handle(), MessageInfo.fromMessage(message))
                    }

                    val currentChatId = imConversationData.id!!


                    // Registered before start so that SDK callbacks can find the transfer, as in
                    // the send path.
                    outgoingTransfers.add(FileTransferInfo(currentChatId, localAddress, transfer, xmppFileTransferItems))

                    transfer.start()

                }
            }
        }
    }

    companion object {
        const val TAG = "FileTransferApi"
    }
}
