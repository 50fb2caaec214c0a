package com.lanvino.common.controller.im.storiodb.entities

/**
 * High byte of a message status: which kind of transfer the message is. Plain chat messages have
 * none (0); their status is a plain code (1-6 outgoing, 10-12 incoming, 20 local).
 */
enum class MessagePrefix(val prefixId: Int) {
    NOT_FILE_TRANSFER(0),
    OUTGOING_FILE_TRANSFER(256),
    OUTGOING_IMAGE_TRANSFER(512),
    INCOMING_FILE_TRANSFER(768),
    INCOMING_IMAGE_TRANSFER(1024)
}

/**
 * Low byte of a message status: where a transfer stands (or, for plain messages, [INCOMING]).
 * Incoming transfer flags are even, the lowest bit of an incoming status being its read mark.
 */
enum class MessageFlag(val flagId: Int, private val incoming: Boolean) {
    /** A plain message received; its status is 10 (unread), 11 (read) or 12 (unread collab). */
    INCOMING(11, true),

    INCOMING_FT_WAITING_FOR_USER_PROMPT(0, true),
    INCOMING_FT_RECEIVING(2, true),
    INCOMING_FT_FAILED(4, true),
    INCOMING_FT_RECEIVED(6, true),
    INCOMING_FT_REMOTE_CANCEL(8, true),
    INCOMING_FT_NOT_EXISTS(10, true),
    /** An offer the user has been asked about, with the file's details shown. */
    INCOMING_FT_WAITING_FOR_USER_PROMPT_SHOW_INFO(12, true),
    INCOMING_FT_REJECTED(14, true),
    INCOMING_FT_SAVED(16, true),

    OUT_FT_PENDING(0, false),
    OUT_FT_SENDING(1, false),
    OUT_FT_FAILED(6, false),
    OUT_FT_SENT(7, false),
    OUT_FT_DECLINED(8, false),
    OUT_FT_REMOTE_CANCEL(9, false),
    OUT_FT_LOCAL_CANCEL(10, false),
    OUT_FT_UNKNOWN_ERROR(11, false);

    fun isIncoming(): Boolean = incoming
}

/**
 * What [MessageStatus.fromStatusId] gives for a status id it cannot decode: a plain message flagged
 * as failed, never in progress and never waiting for the user.
 */
class InvalidMessageStatus : MessageStatus(MessagePrefix.NOT_FILE_TRANSFER, MessageFlag.OUT_FT_UNKNOWN_ERROR, true)
