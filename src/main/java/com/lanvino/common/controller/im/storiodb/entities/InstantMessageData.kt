package com.lanvino.common.controller.im.storiodb.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * A one-to-one message (XMPP, SIP, SMS), table "iminstantmessage" of ImDatabase with the columns of
 * its MIGRATION_3_4. [status] holds a [MessagePrefix] in its high byte and either a plain status
 * (1-6 outgoing, 10-12 incoming, 20 local) or a [MessageFlag] in its low byte.
 * An id of 0 lets Room generate the key on insert.
 */
@Entity(
    tableName = "iminstantmessage",
    indices = [Index(value = ["conversationId", "time"], name = "index_Messages_conversationId_time")]
)
class InstantMessageData(
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "_id")
    var id: Long = 0L,
    @ColumnInfo(name = "conversationId")
    var conversationId: Long = -1L,
    @ColumnInfo(name = "status")
    var status: Int = 0,
    /** When the message was sent or received, in milliseconds. */
    @ColumnInfo(name = "time")
    var time: Long = 0L,
    @ColumnInfo(name = "modTime")
    var modTime: Long = 0L,
    @ColumnInfo(name = "message")
    var message: String = "",
    @ColumnInfo(name = "externalId")
    var externalId: String = "",
    @ColumnInfo(name = "deleted")
    var deleted: Boolean = false,
    @ColumnInfo(name = "error")
    var error: Int = 0,
    /** Id on the remote sync server, -1 while not synced. */
    @ColumnInfo(name = "serverId")
    var serverId: Long = -1L,
    @ColumnInfo(name = "xmppThreadId")
    var xmppThreadId: String? = null,
    @ColumnInfo(name = "syncRev")
    var syncRev: Long = 0L,
    @ColumnInfo(name = "remoteAddress")
    var remoteAddress: String = "",
    @ColumnInfo(name = "fileTransferState")
    var fileTransferState: Int = 0,
    @ColumnInfo(name = "filePath")
    var filePath: String? = null,
    @ColumnInfo(name = "fileSize")
    var fileSize: Long = 0L,
    /** The notification of this unread message was swiped away. */
    @ColumnInfo(name = "swiped")
    var swiped: Boolean = false
) {
    private val prefixId: Int
        get() = status and 0xFF00

    val isIncoming: Boolean
        get() = status in 10..19 || prefixId == MessagePrefix.INCOMING_FILE_TRANSFER.prefixId ||
                prefixId == MessagePrefix.INCOMING_IMAGE_TRANSFER.prefixId

    val isOutgoing: Boolean
        get() = status in 1..9 || prefixId == MessagePrefix.OUTGOING_FILE_TRANSFER.prefixId ||
                prefixId == MessagePrefix.OUTGOING_IMAGE_TRANSFER.prefixId

    val isRead: Boolean
        get() = status !in UNREAD_STATUSES

    fun isFileTransfer(): Boolean = prefixId != MessagePrefix.NOT_FILE_TRANSFER.prefixId

    /** The message's identity across devices and servers. */
    val uniqueID: String
        get() = externalId

    override fun equals(other: Any?): Boolean = other is InstantMessageData && other.id == id &&
            other.externalId == externalId && other.status == status && other.modTime == modTime &&
            other.deleted == deleted && other.swiped == swiped && other.message == message

    override fun hashCode(): Int = 31 * id.hashCode() + externalId.hashCode()

    override fun toString(): String = "InstantMessageData(id=$id, conversationId=$conversationId, status=$status, " +
            "time=$time, externalId=$externalId, deleted=$deleted)"

    /** Java-style builder the chat APIs and converters use. */
    class InstantMessageDataBuilder {
        private val data = InstantMessageData()

        fun setConversationId(conversationId: Long) = apply { data.conversationId = conversationId }
        fun setStatus(status: Int) = apply { data.status = status }
        fun setTime(time: Long) = apply { data.time = time }
        fun setModTime(modTime: Long) = apply { data.modTime = modTime }
        fun setMessage(message: String?) = apply { data.message = message ?: "" }
        fun setExternalId(externalId: String?) = apply { data.externalId = externalId ?: "" }
        fun setDeleted(deleted: Boolean) = apply { data.deleted = deleted }
        fun setServerId(serverId: Long) = apply { data.serverId = serverId }
        fun setXmppThreadId(xmppThreadId: String?) = apply { data.xmppThreadId = xmppThreadId }
        fun setRemoteAddress(remoteAddress: String?) = apply { data.remoteAddress = remoteAddress ?: "" }
        fun setFilePath(filePath: String?) = apply { data.filePath = filePath }
        fun setFileSize(fileSize: Long) = apply { data.fileSize = fileSize }

        fun createInstantMessageData(): InstantMessageData = InstantMessageData(data.id, data.conversationId,
                data.status, data.time, data.modTime, data.message, data.externalId, data.deleted, data.error,
                data.serverId, data.xmppThreadId, data.syncRev, data.remoteAddress, data.fileTransferState,
                data.filePath, data.fileSize, data.swiped)
    }

    companion object {
        private val INCOMING_FT_PREFIXES = listOf(MessagePrefix.INCOMING_FILE_TRANSFER, MessagePrefix.INCOMING_IMAGE_TRANSFER)
        private val OUTGOING_FT_PREFIXES = listOf(MessagePrefix.OUTGOING_FILE_TRANSFER, MessagePrefix.OUTGOING_IMAGE_TRANSFER)

        /** Plain incoming 10 and 12, and every incoming transfer whose read bit is clear. */
        private val UNREAD_STATUSES: IntArray = (listOf(10, 12) + INCOMING_FT_PREFIXES.flatMap { prefix ->
            MessageFlag.values().filter { it.isIncoming() && it != MessageFlag.INCOMING }.map { prefix.prefixId + it.flagId }
        }).toIntArray()

        /** Transfers still waiting for the user, pending or running, incoming in both read states. */
        private val UNFINISHED_FT_STATUSES: IntArray = (INCOMING_FT_PREFIXES.flatMap { prefix ->
            listOf(MessageFlag.INCOMING_FT_WAITING_FOR_USER_PROMPT, MessageFlag.INCOMING_FT_WAITING_FOR_USER_PROMPT_SHOW_INFO,
                    MessageFlag.INCOMING_FT_RECEIVING).flatMap { listOf(prefix.prefixId + it.flagId, prefix.prefixId + it.flagId + 1) }
        } + OUTGOING_FT_PREFIXES.flatMap { prefix ->
            listOf(MessageFlag.OUT_FT_PENDING, MessageFlag.OUT_FT_SENDING).map { prefix.prefixId + it.flagId }
        }).toIntArray()

        @JvmStatic
        fun getUnreadInts(): IntArray = UNREAD_STATUSES.copyOf()

        @JvmStatic
        fun getUnfinishedFTInts(): IntArray = UNFINISHED_FT_STATUSES.copyOf()
    }
}
