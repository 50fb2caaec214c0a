package com.lanvino.common.controller.im.roomdb.entities;

/**
 * Kind of a conversation or room. {@link #getTypeId()} is the number stored in the databases (the
 * type columns of conversations, rooms and messages), so the ids never change. Written in Java so
 * that callers may read the flags both as properties and as calls.
 */
public enum ChatType {
    XMPP(1),
    SIP(2),
    SMS(3),
    SMS_API(4),
    CHAT_ROOM(5),
    PCR_GROUPCHAT(6),
    GROUPCHAT_COLLAB(7),
    INVALID(-1);

    private final int typeId;

    ChatType(int typeId) {
        this.typeId = typeId;
    }

    public int getTypeId() {
        return typeId;
    }

    /** One-to-one chats: XMPP and SIP instant messages. */
    public boolean isIm() {
        return this == XMPP || this == SIP;
    }

    /** Text messages, through the SIP account or through the SMS API. */
    public boolean isSMS() {
        return this == SMS || this == SMS_API;
    }

    /** Multi-user chats: public rooms, private group chats and collaboration chats. */
    public boolean isMultiUser() {
        return this == CHAT_ROOM || this == PCR_GROUPCHAT || this == GROUPCHAT_COLLAB;
    }

    /** The type stored as {@code typeId}; unknown ids give {@link #INVALID}. */
    public static ChatType typeFromInt(int typeId) {
        for (ChatType type : values()) {
            if (type.typeId == typeId) {
                return type;
            }
        }
        return INVALID;
    }
}
