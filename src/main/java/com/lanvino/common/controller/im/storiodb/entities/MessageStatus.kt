/*
 * Converts between a message's integer status id and its parts. Bits 8 to 15 select a
 * MessagePrefix, the flag is matched against the id, and incoming transfers keep the read state in
 * bit 0. fromStatusId decodes an id and falls back to InvalidMessageStatus, intValue encodes one
 * by addition, and the other methods test or advance the flag.
 */
package com.lanvino.common.controller.im.storiodb.entities

import com.lanvino.common.controller.im.storiodb.entities.MessagePrefix.*

open class MessageStatus(
        var prefix: MessagePrefix = NOT_FILE_TRANSFER,
        var flag: MessageFlag,
        var read: Boolean = true) {

    companion object {
        fun fromStatusId(id: Int): MessageStatus {
            // `and` binds tighter than `==`, so each prefixId is compared with id and 0xFF00.
            val prefix = MessagePrefix.values().firstOrNull { it.prefixId == id and 0xFF00 }
                    ?: return InvalidMessageStatus()

            // Stays true unless a branch below clears it, so outgoing transfers always decode as
            // read.
            var read = true
            // incoming transfers keep the read state in the lowest bit
            val typeMask = if (prefix == INCOMING_FILE_TRANSFER || prefix == INCOMING_IMAGE_TRANSFER) 0xFE else 0xFF
            val flag = when (prefix) {
                // ids 10-12 are plain incoming messages, 10 and 12 unread
                NOT_FILE_TRANSFER -> { when (id) {10->{ read = false; MessageFlag.INCOMING }; 11->MessageFlag.INCOMING; 12->{ read = false; MessageFlag.INCOMING }; else -> MessageFlag.values().firstOrNull { it.flagId == id }}}

                // Bit 0 is cleared before the lookup, so an even id and the odd id after it share
                // one flag, and only the odd one is marked read.
                INCOMING_FILE_TRANSFER,
                INCOMING_IMAGE_TRANSFER -> { read = (id and 1) != 0; MessageFlag.values().firstOrNull { it.flagId == id and typeMask && it.isIncoming() } }
                OUTGOING_FILE_TRANSFER,
                OUTGOING_IMAGE_TRANSFER -> MessageFlag.values().firstOrNull { it.flagId == id and typeMask && !it.isIncoming() }

                else -> null
            } ?: return InvalidMessageStatus()

            return MessageStatus(prefix, flag!!, read)
        }
    }

    // Adds 1 only for a read incoming transfer, which sets the bit fromStatusId reads; the read
    // state of plain messages is not encoded here.
    val intValue
        get() = prefix.prefixId + flag.flagId + if (read && isIncomingFT()) 1 else 0

    fun isInProgress() = flag == MessageFlag.INCOMING_FT_RECEIVING || flag == MessageFlag.OUT_FT_SENDING
    fun isWaitingForUserPrompt() = flag == MessageFlag.INCOMING_FT_WAITING_FOR_USER_PROMPT_SHOW_INFO || flag == MessageFlag.INCOMING_FT_WAITING_FOR_USER_PROMPT
    fun isOutgoingPending() = flag == MessageFlag.OUT_FT_PENDING
    fun isIncomingFT() = prefix == INCOMING_IMAGE_TRANSFER || prefix == INCOMING_FILE_TRANSFER
    fun isOutgoingFT() = prefix == OUTGOING_IMAGE_TRANSFER || prefix == OUTGOING_FILE_TRANSFER
    fun isRejected() = flag == MessageFlag.INCOMING_FT_REJECTED

    // Any other prefix leaves the flag unchanged.
    fun moveToProgress() {
        if (isIncomingFT())
            flag = MessageFlag.INCOMING_FT_RECEIVING
        else if (isOutgoingFT())
            flag = MessageFlag.OUT_FT_SENDING
    }
}
