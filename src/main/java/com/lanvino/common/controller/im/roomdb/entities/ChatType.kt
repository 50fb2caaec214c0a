package com.lanvino.common.controller.im.roomdb.entities

/**
 * Kind of a conversation or room. [typeId] is the number stored in the databases (the type
 * columns of conversations, rooms and messages), so the ids never change.
 */
enum class ChatType(val typeId: Int) {
    XMPP(1),
    SIP(2),
    SMS(3),
    SMS_API(4),
    CHAT_ROOM(5),
    PCR_GROUPCHAT(6),
    GROUPCHAT_COLLAB(7),
    INVALID(-1);

    /** One-to-one chats: XMPP and SIP instant messages. */
    val isIM: Boolean
        get() = this == XMPP || this == SIP

    /** Text messages, through the SIP account or through the SMS API. */
    val isSMS: Boolean
        get() = this == SMS || this == SMS_API

    /** Multi-user chats: public rooms, private group chats and collaboration chats. */
    val isMultiUser: Boolean
        get() = this == CHAT_ROOM || this == PCR_GROUPCHAT || this == GROUPCHAT_COLLAB

    companion object {
        /** The type stored as [typeId]; unknown ids give [INVALID]. */
        @JvmStatic
        fun typeFromInt(typeId: Int): ChatType = values().firstOrNull { it.typeId == typeId } ?: INVALID
    }
}
