/*
 * Holds a message's id, external id, status and transfer progress; fromMessage maps a stored
 * message, turning its status id into a MessageStatus and its transfer state into an Int progress.
 */
package com.lanvino.common.controller.im.filetransfer

import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.lanvino.common.controller.im.storiodb.entities.MessageStatus

data class MessageInfo(
    var id: Long?,
    val externalId: String,
    var status: MessageStatus,
    var progress: Int
) {
    var filePath: String? = null

    companion object {
        fun fromMessage(msg: InstantMessageData): MessageInfo = MessageInfo(
            msg.id,
            msg.externalId,
            MessageStatus.fromStatusId(msg.status),
            msg.fileTransferState.toInt()
        )
    }
}
