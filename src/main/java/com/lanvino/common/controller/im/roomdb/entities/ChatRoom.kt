package com.lanvino.common.controller.im.roomdb.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import androidx.room.TypeConverters
import com.lanvino.common.controller.im.v2.InvalidJid
import com.lanvino.common.controller.im.v2.Jid
import com.lanvino.common.util.im.ParticipantsSet

/**
 * A multi-user chat (public room, private group chat or collaboration chat), table "rooms" with the
 * columns ImProviderDb's MIGRATION_5_6 creates. An id of 0 lets Room generate the key on insert.
 */
@Entity(tableName = "rooms")
@TypeConverters(ChatRoomTypeConverters::class, ChatTypeConverters::class)
data class ChatRoom(
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    var id: Long = 0L,

    /** A [ChatType.typeId]: CHAT_ROOM, PCR_GROUPCHAT or GROUPCHAT_COLLAB. */
    @ColumnInfo(name = "type")
    var type: Int = ChatType.CHAT_ROOM.typeId,

    /** The room's address; [InvalidJid] until the server named the room. */
    @ColumnInfo(name = "chatKey")
    var chatKey: Jid = InvalidJid,

    /** The room's bare address as text. */
    @ColumnInfo(name = "jid")
    var jid: String = chatKey.userAtDomain,

    @ColumnInfo(name = "name")
    var name: String = "",

    @ColumnInfo(name = "description")
    var description: String = "",

    @ColumnInfo(name = "owners")
    var owners: ParticipantsSet = ParticipantsSet(),

    @ColumnInfo(name = "members")
    var members: ParticipantsSet = ParticipantsSet(),

    /** Invited users who have not joined yet. */
    @ColumnInfo(name = "invited")
    var invited: ParticipantsSet = ParticipantsSet(),

    @ColumnInfo(name = "password")
    var password: ChatRoomPassword = ChatRoomPassword(""),

    @ColumnInfo(name = "color")
    var color: Int = 0,

    /** The XMPP account's user@domain. */
    @ColumnInfo(name = "accountId")
    var accountId: String = "",

    @ColumnInfo(name = "publicRoom")
    var isPublicRoom: Boolean = false,

    @ColumnInfo(name = "modTime")
    var modTime: Long = 0L,

    @ColumnInfo(name = "creationTime")
    var creationTime: Long = 0L,

    @ColumnInfo(name = "state")
    var state: ChatRoomState = ChatRoomState.ACTIVE,

    /** When the user joined, in milliseconds. */
    @ColumnInfo(name = "joinTime")
    var joinTime: Long = 0L,

    @ColumnInfo(name = "topic")
    var topic: String = "",

    @ColumnInfo(name = "notificationsLevel")
    var notificationsLevel: ChatRoomNotificationLevel = ChatRoomNotificationLevel.ALL,

    @ColumnInfo(name = "isOpen")
    var isOpen: Boolean = false,

    @ColumnInfo(name = "isModerated")
    var isModerated: Boolean = false,

    @ColumnInfo(name = "isPersistent")
    var isPersistent: Boolean = false,

    /** user@domain of whoever created the room. */
    @ColumnInfo(name = "roomCreator")
    var roomCreator: String = "",

    @ColumnInfo(name = "anonymousMode")
    var anonymousMode: ChatRoomAnonymousMode = ChatRoomAnonymousMode.NON_ANONYMOUS
) {
    /** Time of the last message the user saw, in milliseconds; kept in memory only. */
    @Ignore
    var lastViewedMessage: Long = 0L

    /** The stored "publicRoom" column under its column name. */
    @get:Ignore @get:JvmName("publicRoomFlag") @set:JvmName("setPublicRoomFlag")
    var publicRoom: Boolean
        get() = isPublicRoom
        set(value) {
            isPublicRoom = value
        }

    /** The join time in seconds, as room sync records keep it. */
    val joinTimeInSec: Long
        get() = joinTime / 1000

    val isGroupChat: Boolean
        get() = type == ChatType.PCR_GROUPCHAT.typeId

    val isCollab: Boolean
        get() = type == ChatType.GROUPCHAT_COLLAB.typeId

    val isOffline: Boolean
        get() = state == ChatRoomState.OFFLINE

    /** Whether the room's own account is among its owners. */
    val isUserOwner: Boolean
        get() = owners.containsRemoteAddress(accountId)
}
