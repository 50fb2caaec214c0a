package com.lanvino.common.controller.im.roomdb.entities

/**
 * Life of a stored room: ACTIVE while joined, OFFLINE when the user can no longer take part (left
 * by the server, removed, not on the server any more), LEFT when the user left it. Stored by name.
 */
enum class ChatRoomState {
    ACTIVE,
    OFFLINE,
    LEFT
}

/**
 * Read state of a room message. Stored as the ordinal in the messages "read" column, where the
 * queries take 0 as unread and markRead writes 1, so the order is fixed.
 */
enum class MessageReadState {
    UNREAD_NOT_SWIPED,
    READ,
    /** Unread, but its notification was swiped away, so it is not notified again. */
    UNREAD_SWIPED
}

/** Who sees the real addresses of room occupants (the room's "whois" setting). Stored by name. */
enum class ChatRoomAnonymousMode {
    NON_ANONYMOUS,
    SEMI_ANONYMOUS,
    FULL_ANONYMOUS
}

/** Which room messages notify the user: all, only those that mention the user, or none. */
enum class ChatRoomNotificationLevel {
    ALL,
    MENTIONS,
    MUTE
}

/**
 * A room password in plain text. ChatRoomTypeConverters stores it encrypted; [toString] never
 * shows it, so it cannot leak into logs.
 */
data class ChatRoomPassword(val plainPassword: String) {
    override fun toString(): String = if (plainPassword.isEmpty()) "ChatRoomPassword(none)" else "ChatRoomPassword(***)"
}
