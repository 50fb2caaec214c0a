/*
 * Models one row of a chat message list, built either from one of two stored message entity kinds
 * or by companion factories that make date dividers, an unread bar, an end-of-history marker and a
 * group chat header. Constructors turn the entity's numeric status into a row type and flags;
 * getMessage then maps the type and raw text to display text, while date and time strings are
 * formatted on first access and cached. Equality and hashing use the pair of id and type, while
 * sorting uses creation time alone. Article link details can be attached later through
 * addArticleResult.
 */
package com.lanvino.common.uireusable.datatypes

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.text.TextUtils
import android.text.format.DateUtils
import com.lanvino.common.R
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.articles.ArticleResult
import com.lanvino.common.controller.im.filetransfer.FileInfo
import com.lanvino.common.controller.im.filetransfer.FileTransferUtils
import com.lanvino.common.controller.im.roomdb.entities.Message
import com.lanvino.common.controller.im.roomdb.entities.MessageReadState
import com.lanvino.common.controller.im.storiodb.entities.getStatusPrefix
import com.lanvino.common.controller.im.storiodb.entities.isIncomingReceived
import com.lanvino.common.controller.im.storiodb.entities.isOutgoingFT
import com.lanvino.common.controller.im.storiodb.entities.isTransfer
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.lanvino.common.controller.im.util.ImHelper
import com.lanvino.common.util.Log
import java.text.SimpleDateFormat
import java.util.Date

class MessageListItemData : Comparable<MessageListItemData> {

        companion object {
                private const val TAG = "MessageListItemData"
                /**
                 * Negative ids for synthetic rows that have no stored message behind them.
                 */
                const val NO_MORE_MESSAGES_ID = -1000L
                const val HEADER_ID = -1001L

                const val MESSAGE_TYPE_INCOMING = 0
                const val MESSAGE_TYPE_OUTGOING = 1
                const val MESSAGE_TYPE_LOCAL = 3
                const val MESSAGE_TYPE_COMPOSING = 4
                const val MESSAGE_TYPE_DIVIDER = 5
                const val MESSAGE_TYPE_INCOMING_FILE_TRANSFER = 6
                const val MESSAGE_TYPE_OUTGOING_FILE_TRANSFER = 7
                const val MESSAGE_TYPE_INCOMING_IMAGE_TRANSFER = 8
                const val MESSAGE_TYPE_OUTGOING_IMAGE_TRANSFER = 9
                const val MESSAGE_TYPE_ROOM_INVITATION = 10
                const val MESSAGE_TYPE_GROUP_CHAT_HEADER = 11
                const val MESSAGE_TYPE_UNREAD_BAR = 12

                /**
                 * The bar uses the local midnight of the given time as both id and time, so two
                 * bars built for the same day are equal; the count is kept as text in rawText and
                 * turned into a label by getMessage.
                 */
                fun buildUnreadMessagesBar(time: Long, noOfUnreadMessages: Int): MessageListItemData {
                        val midnight = ImpsUtils.getLocalMidnightTime(time)
                        val data = MessageListItemData(midnight, midnight, MESSAGE_TYPE_UNREAD_BAR)
                        data.rawText = noOfUnreadMessages.toString()
                        return data
                }

                /**
                 * Id and time are both the day's local midnight, so a divider sorts ahead of that
                 * day's messages and dividers for one day compare equal.
                 */
                fun buildDateDivider(time: Long): MessageListItemData {
                        val midnight = ImpsUtils.getLocalMidnightTime(time)
                        return MessageListItemData(midnight, midnight, MESSAGE_TYPE_DIVIDER)
                }

                fun buildNoMoreMessagesDivider(): MessageListItemData {
                        // Time -1 is what getMessage checks (time below zero) to show the
                        // no-more-messages string instead of a date.
                        return MessageListItemData(NO_MORE_MESSAGES_ID, -1, MESSAGE_TYPE_DIVIDER)
                }

                /**
                 * Time -2 sorts this header ahead of the no-more-messages divider at -1.
                 */
                fun buildNoGroupChatHeader() = MessageListItemData(HEADER_ID, -2, MESSAGE_TYPE_GROUP_CHAT_HEADER)
        }

        var id: Long
        var time: Long /* time of message creation */
        var msgType: Int

        var instantMessageData: InstantMessageData? = null
        var message: Message? = null
        var rawText = ""
        var jid = ""
        var participantName = ""
        private var _dateString = ""

        /**
         * Computed together with timeString on first read and cached; an empty backing string is
         * the marker for not yet computed, and the value is not refreshed later even if the
         * current day changes.
         */
        val dateString: String
                get() {
                        if (_dateString.isEmpty()) {
                                calculateDateFormat()
                        }
                        return _dateString
                }

        private var _timeString = ""
        val timeString: String
                get() {
                        if (_timeString.isEmpty()) {
                                calculateDateFormat()
                        }
                        return _timeString
                }

        private var _text: String? = null

        /**
         * Display text is cached in _text on the first call, so later changes to rawText or
         * msgType are not reflected, except for the unread bar.
         */
        fun getMessage(context: Context): String {
                if (_text == null) {
                        _text = when (msgType) {
                                MESSAGE_TYPE_INCOMING -> rawText
                                MESSAGE_TYPE_COMPOSING -> rawText
                                MESSAGE_TYPE_LOCAL -> ImHelper.formatLocalMessage(context, rawText)
                                // A divider with negative time is the end-of-history marker from
                                // buildNoMoreMessagesDivider; any other divider shows its date.
                                MESSAGE_TYPE_DIVIDER -> if (time < 0) context.resources.getString(R.string.tNoMoreMessages) else dateString
                                MESSAGE_TYPE_GROUP_CHAT_HEADER -> ImHelper.getChatHeader(context)
                                MESSAGE_TYPE_UNREAD_BAR -> ImHelper.getTextForUnreadBar(rawText, context)
                                else ->  rawText
                        }
                } else if (msgType == MESSAGE_TYPE_UNREAD_BAR) { // unread bar text is rebuilt on every call
                        _text = ImHelper.getTextForUnreadBar(rawText, context)
                }
                return _text ?: rawText
        }

        /**
         * True only for statuses 1 to 6; rows built by the three-argument constructor keep status
         * -1 and are neither outgoing, incoming nor local.
         */
        val isOutgoing: Boolean
                get() {
                        with(status) {
                                return this == 2 || this == 3 ||
                                        this == 6 || this == 1 ||
                                        this == 4 || this == 5
                        }
                }

        val isIncoming: Boolean
                get() {
                        with(status) {
                                return this == 11 ||
                                        this == 10 ||
                                        this == 12
                        }
                }

        val isLocal: Boolean
                get() = status == 20

        var buddyVisible = false
        var articleUrl = ""

        var articlePhotoUrl: String? = null
        var articleTitle: String? = null
        var articleDetails: String? = null
        var displayName: String? = null
        var avatar: Bitmap? = null

        var isRead = true
        var externalId = ""
        var conversationId: Long = -1
        var filePath: String? = ""
        var fileUri: Uri? = null
        var fileName: String? = ""
        var fileSize: String? = ""
        var fileExtension: String? = ""
        /**
         * Default -1 is kept by synthetic rows, since only the entity constructors assign it.
         */
        var status = -1
        var selected = false
        var error = false
        var isRoomInviteLink = false
        var isVccsInviteLink = false
        var isOutgoingRoomInvite = false
        var roomInviteName = ""
        var roomInviteJid = ""
        var modTime: Long = 0
        var isRoom = false
        var checkedForArticle = false
        var deleted = false
        var fileTransferProgress = 0

        var oldMessage: MessageListItemData? = null

        /**
         * Used by the companion factories for rows with no backing entity.
         */
        constructor(id: Long, time: Long, messageType: Int) {
                this.id = id
                this.time = time
                msgType = messageType
                isRead = true
        }

        /**
         * Status 3 or 5 marks the row as an error; any row whose type is not incoming counts as
         * read whatever its stored read state, and rows from this entity are always flagged as
         * room rows.
         */
        constructor(imData: Message) {
                id = imData.id
                message = imData
                conversationId = imData.chatId
                status = imData.status
                msgType = getTypeFromStatus(imData.status)
                time = imData.creationTime
                modTime = imData.modificationTime
                rawText = imData.text
                participantName = imData.remoteAddress
                jid = imData.remoteAddress
                error = imData.status == 3 || imData.status == 5
                isRead = (imData.readState == MessageReadState.READ || msgType != MESSAGE_TYPE_INCOMING)
                externalId = imData.externalId
                isRoom = true
        }

        constructor(imData: InstantMessageData) {
                // Throws if the entity has no id, so only persisted entities can be wrapped.
                id = imData.id!!
                instantMessageData = imData
                conversationId = imData.conversationId
                status = imData.status
                msgType = getTypeFromStatus(imData.status)
                time = imData.time
                modTime = imData.modTime
                rawText = imData.message
                participantName = imData.remoteAddress
                jid = imData.remoteAddress
                error = imData.status == 3 || imData.status == 5
                isRead = imData.isRead
                externalId = imData.externalId
                filePath = imData.filePath
                // For a file, the extension is the text after the last dot of the name, so
                // "photo.final.jpg" gives "jpg" and a name without a dot gives the whole name; the
                // row is also marked as already checked for an article.
                if (!TextUtils.isEmpty(filePath)) {
                        Log.d("FileTransferApi", "File path from db: '$filePath'")
                        val path = FileInfo.FilePath(filePath!!)
                        Log.d("FileTransferApi", "$path")
                        fileName = path.name
                        fileExtension = path.name.split(".").last()
                        fileSize = FileTransferUtils.readableFileSize(imData.fileSize)
                        checkedForArticle = true
                }
                deleted = imData.deleted
                fileTransferProgress = imData.fileTransferState
        }

        private fun calculateDateFormat() {
                val timeDivider = SimpleDateFormat("HH:mm")
                // Relative span string against the current moment with day resolution, so the same
                // time can read differently depending on when it is first formatted.
                _dateString = DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.DAY_IN_MILLIS, DateUtils.FORMAT_SHOW_DATE) as String
                _timeString = timeDivider.format(Date(time))
        }

        /**
         * Matches hashCode: only id and msgType take part, so two rows for the same message and
         * type are equal even if text or status differ.
         */
        override fun equals(other: Any?): Boolean {
                if (other !is MessageListItemData)
                        return false
                return other.id == id && other.msgType == msgType
        }

        /**
         * Both the URL and the title must be non-empty; a result with a URL but no title does not
         * count.
         */
        fun containsArticle() = !TextUtils.isEmpty(articleUrl) && !TextUtils.isEmpty(articleTitle)

        /**
         * Ranges are checked in order: below 10, including negatives, is outgoing; 10 to 19
         * incoming; 20 local; anything else is decided by the status prefix, and an unmatched
         * value falls back to 0, the same value as MESSAGE_TYPE_INCOMING.
         */
        private fun getTypeFromStatus(status: Int): Int {
                return when {
                        status < 10 -> MESSAGE_TYPE_OUTGOING
                        status in 10..19 -> MESSAGE_TYPE_INCOMING
                        status == 20 -> MESSAGE_TYPE_LOCAL
                        getStatusPrefix() == 256 -> MESSAGE_TYPE_OUTGOING_FILE_TRANSFER
                        getStatusPrefix() == 768 -> MESSAGE_TYPE_INCOMING_FILE_TRANSFER
                        getStatusPrefix() == 512 -> MESSAGE_TYPE_OUTGOING_IMAGE_TRANSFER
                        getStatusPrefix() == 1024 -> MESSAGE_TYPE_INCOMING_IMAGE_TRANSFER
                        else -> 0
                }
        }

        /**
         * The VCCS flag is only ever set here, never cleared, so a later non-VCCS result leaves it
         * true; the other article fields are overwritten each call.
         */
        fun addArticleResult(result: ArticleResult) {
                if (result.isVccs) {
                        isVccsInviteLink = true
                }
                articleDetails = result.details
                articlePhotoUrl = result.photoUrl
                articleTitle = result.title
                articleUrl = result.url
                checkedForArticle = true
        }

        /**
         * Orders by creation time only, so two different rows with the same time compare as 0 even
         * though equals says they differ.
         */
        override fun compareTo(other: MessageListItemData) = when {
                time > other.time -> 1
                time == other.time -> 0
                time < other.time -> -1
                else -> 0
        }

        override fun hashCode(): Int {
                // For example id 5 and type 1 give 31 times the hash of 5, plus 1.
                return 31 * id.hashCode() + msgType
        }

        // Only transfers that were sent or fully received can be forwarded
        val isTransferValidForForwarding: Boolean get() = isTransfer && (isOutgoingFT || isIncomingReceived)

        /**
         * True only for local rows whose text before the first "|" is exactly "JOINED" or "LEFT":
         * "JOINED|someone" gives true, while "|someone", text with no "|" and "JOINING|someone"
         * give false.
         */
        val isJoinedLeavedLocalMessage: Boolean get() {

                if (msgType != MESSAGE_TYPE_LOCAL)
                        return false

                var index = rawText.indexOf("|", 0, false)
                if (index == -1)
                        return false
                val text = rawText.substring(0, index)
                if (text.isEmpty())
                        return false
                return text == "JOINED" || text == "LEFT"


        }


}
