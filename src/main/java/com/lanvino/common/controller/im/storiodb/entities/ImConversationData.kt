package com.lanvino.common.controller.im.storiodb.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.lanvino.common.controller.im.roomdb.entities.ChatType

/**
 * A one-to-one conversation (XMPP, SIP IM, SMS, SMS API), table "im_conversation" of ImDatabase.
 * [type] is a [ChatType.typeId]; [remoteKey] is the buddy key of the other side and
 * [participants] its address. An id of 0 lets Room generate the key on insert.
 */
@Entity(tableName = "im_conversation")
class ImConversationData(
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "_id")
    var id: Long = 0L,
    @ColumnInfo(name = "type")
    var type: Int = ChatType.INVALID.typeId,
    @ColumnInfo(name = "participants")
    var participants: String = "",
    /** The local account's address (user@domain) the conversation belongs to. */
    @ColumnInfo(name = "account_id")
    var accountId: String = "",
    @ColumnInfo(name = "remote_key")
    var remoteKey: String? = null,
    @ColumnInfo(name = "modTime")
    var modTime: Long = 0L,
    @ColumnInfo(name = "display_name")
    var displayName: String = "",
    @ColumnInfo(name = "contact_id")
    var contactId: Long = -1L,
    @ColumnInfo(name = "deleted")
    var isDeleted: Boolean = false
) {
    val chatType: ChatType
        get() = ChatType.typeFromInt(type)

    /** XMPP or SIP instant messages. */
    val isImType: Boolean
        get() = type in isIMInts()

    /** Text messages through the SIP account or the SMS API. */
    val isSMSType: Boolean
        get() = type in isSMSInts()

    fun isSMSApiType(): Boolean = type == ChatType.SMS_API.typeId

    val isXmpp: Boolean
        get() = type == ChatType.XMPP.typeId

    /** The other side's address, as conversations are named in logs and SIP requests. */
    val sipUri: String
        get() = remoteKey ?: participants

    override fun equals(other: Any?): Boolean = other is ImConversationData && other.id == id && other.type == type &&
            other.remoteKey == remoteKey && other.modTime == modTime && other.isDeleted == isDeleted &&
            other.displayName == displayName

    override fun hashCode(): Int = 31 * id.hashCode() + type

    override fun toString(): String = "ImConversationData(id=$id, type=$type, accountId=$accountId, remoteKey=$remoteKey, modTime=$modTime)"

    /** Java-style builder the chat APIs use. */
    class ImConversationDataBuilder {
        private val data = ImConversationData()

        fun setType(type: Int) = apply { data.type = type }
        fun setParticipants(participants: String?) = apply { data.participants = participants ?: "" }
        fun setAccountId(accountId: String?) = apply { data.accountId = accountId ?: "" }
        fun setRemoteKey(remoteKey: String?) = apply { data.remoteKey = remoteKey }
        fun setModTime(modTime: Long) = apply { data.modTime = modTime }
        fun setDisplayName(displayName: String?) = apply { data.displayName = displayName ?: "" }
        fun setContactId(contactId: Long) = apply { data.contactId = contactId }
        fun setDeleted(deleted: Boolean) = apply { data.isDeleted = deleted }

        fun createImConversationData(): ImConversationData = ImConversationData(data.id, data.type, data.participants,
                data.accountId, data.remoteKey, data.modTime, data.displayName, data.contactId, data.isDeleted)
    }

    companion object {
        @JvmStatic
        fun isIMInts(): IntArray = intArrayOf(ChatType.XMPP.typeId, ChatType.SIP.typeId)

        @JvmStatic
        fun isSMSInts(): IntArray = intArrayOf(ChatType.SMS.typeId, ChatType.SMS_API.typeId)
    }
}
