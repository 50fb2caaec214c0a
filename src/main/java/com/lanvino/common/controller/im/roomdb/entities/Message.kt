package com.lanvino.common.controller.im.roomdb.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Table and columns as ImProviderDb's migrations create them; externalId is unique (MIGRATION_4_5).
 */
@Entity(tableName = "messages",
    indices = [
        Index(value = ["externalId"], unique = true, name = "index_messages_externalId")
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
    @ColumnInfo(name = "chatId")
    var chatId: Long = 0L,

    //Chat entity type
    @ColumnInfo(name = "chatType")
    var chatType: ChatType = ChatType.CHAT_ROOM,

    @ColumnInfo(name = "status")
    var status: Int = 0,

    @ColumnInfo(name = "creationTime")
    var creationTime: Long = 0,

    @ColumnInfo(name = "modificationTime")
    var modificationTime: Long = 0,

    @ColumnInfo(name = "text")
    var text: String = "",

    @ColumnInfo(name = "externalId")
    var externalId: String = "",

    @ColumnInfo(name = "read")
    var readState: MessageReadState = MessageReadState.UNREAD_NOT_SWIPED,

    @ColumnInfo(name = "remoteAddress")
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

    /** Orders messages as a conversation shows them: by creation time, then by id. */
    operator fun compareTo(other: Message): Int =
        compareValuesBy(this, other, { it.creationTime }, { it.id })

    /**
     * Read from externalId with no backing field, so it adds no column.
     */
    override val externalID: String
        get() = externalId
}
