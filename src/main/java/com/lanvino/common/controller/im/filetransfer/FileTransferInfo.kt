package com.lanvino.common.controller.im.filetransfer

import androidx.annotation.IntDef
import com.lanvino.common.controller.im.storiodb.entities.statusDescription
import com.lanvino.common.util.Log
import com.counterpath.sdk.XmppFileTransfer
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

/**
 * state holds one of the FileTransferState constants.
 */
data class FileTransferInfo(
    var chatId: Long,
    var accountId: String,
    var fileTransfer: XmppFileTransfer,
    var messages: HashMap<Int, MessageInfo>,
    var state: Int = PENDING, // one of the FileTransferState values
    val retries: Int = 0,
    var remoteAddress: String? = null
) {
    /**
     * Checks if FileTransferInfo is complete, and nothing is pending for this FileTransfer.
     * @return True if all finished, false otherwise.
     */
    fun allItemsFinished(): Boolean {
        // Every message's status is logged on each call.
        messages.values.forEach { msg -> Log.d("FileTransferApi", "${msg.id} :  ${msg.statusDescription}") }
        // An empty messages map also counts as all finished.
        return messages.values.find { msg -> msg.status.isInProgress() || msg.status.isOutgoingPending() } == null
    }

    /**
     * These values must stay distinct and be listed in the IntDef. The IntDef has source retention
     * only, so it affects only lint checks.
     */
    companion object {
        const val PENDING = 0
        const val SENDING = 1
        const val RECEIVING = 2
        const val SENT = 3
        const val FAILED_TO_SENT = 4

        // Following states are specific for receiving:
        const val RECEIVE = 5
        const val FAILED_TO_RECEIVE = 6
        const val REJECTED = 7

        /**
         * File transfer states used in state, defined as constants
         */
        @Retention(AnnotationRetention.SOURCE)
        @IntDef(value = [PENDING, SENDING, RECEIVING, RECEIVE, FAILED_TO_RECEIVE, SENT, FAILED_TO_SENT, REJECTED])
        annotation class FileTransferState

    }

}
