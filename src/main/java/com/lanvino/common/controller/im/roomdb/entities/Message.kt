package com.lanvino.common.controller.im.roomdb.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Ignore
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * This index is not unique, so several rows may share one external_id.
 */
@Entity(
    indices = [
        Index(value = ["external_id"],  name = "message_external_id_index")
    ]
)
/**
 * An id of 0 lets Room generate the key on insert.
 */
data class Message(
    //Entity Id
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    var id: Long = 0L,

    //Id of owning Chat entry
    @ForeignKey(
        entity = Chat::class,
        parentColumns = arrayOf("id"),
        childColumns = arrayOf("chat_id"),
        onDelete = ForeignKey.CASCADE)
    @ColumnInfo(name = "chat_id", index = true)
    var chatId: Long = 0L,

    //Chat entity type
    @ColumnInfo(name = "chat_type")
    var chatType: ChatType = ChatType.CHAT_ROOM,

    @ColumnInfo(name = "message_status")
    var status: Int = 0,

    @ColumnInfo(name = "creation_time")
    var creationTime: Long = 0,

    @ColumnInfo(name = "modification_time")
    var modificationTime: Long = 0,

    @ColumnInfo(name = "message_data_text")
    var text: String = "",

    @ColumnInfo(name = "external_id")
    var externalId: String = "",

    @ColumnInfo(name = "readState")
    var readState: MessageReadState = MessageReadState.UNREAD_NOT_SWIPED,

    @ColumnInfo(name = "remote_address")
    var remoteAddress: String = "",
) : ExternalIdIdentifiable {

    // Status codes of outgoing messages
    @Ignore
    private val outgoingList = listOf(2, 3, 6, 1, 4, 5)

    // Status codes of incoming messages
    @Ignore
    private val incomingList = listOf(11, 10, 12)

    /**
     * Status 12 counts as both incoming and collab. Status 20 counts only as local, and neither
     * incoming nor outgoing.
     */
    fun isOutgoing() = outgoingList.contains(status)

    fun isIncoming() = incomingList.contains(status)

    fun isLocal() = status == 20

    fun isCollab() = status == 12

    /**
     * Read from externalId with no backing field, so it adds no column.
     */
    override val externalID: String
        get() = externalId
}
