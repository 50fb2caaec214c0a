/*
 * Keeps file and image transfer state in one Int status on messages, list items and notifications.
 * The high byte (status and 0xFF00) gives the kind: 256 outgoing file, 512 outgoing image, 768
 * incoming file, 1024 incoming image, and 0 for plain chat statuses. The low part gives the stage.
 * The moveTo functions rewrite the stage and keep the kind, while the getters decode the same
 * field to pick icons, texts, progress and buttons. For incoming transfers the lowest bit is a
 * read flag, so decoders compare statusWithoutPrefix instead of the raw value.
 */
package com.lanvino.common.controller.im.storiodb.entities

import android.content.Context

import com.lanvino.common.R
import com.lanvino.common.controller.im.filetransfer.MessageInfo
import com.lanvino.common.notification.FileTransferNotificationData
import com.lanvino.common.uireusable.datatypes.MessageListItemData

/**
 * Marks the file or image transfer as sent.
 */
fun InstantMessageData.moveToSentStatus() {
    // fileTransferState becomes 100 here and 0 in every other moveTo function. For example,
    // sending 257 becomes 256 or 7 = 263 (OUTGOING_FT_SENT), and 513 becomes 519.
    fileTransferState = 100
    status = statusPrefix or 7
}

/**
 * Drops the old low bits, so 257 becomes 266 (OUTGOING_FT_NOT_EXISTS) and 513 becomes 522.
 */
fun InstantMessageData.moveToNotExists() {
    fileTransferState = 0
    status = statusPrefix or 10
}

/**
 * Any earlier stage is replaced, so a fail-once 258 becomes 262 (OUTGOING_FT_FAIL_TO_SEND) and 514
 * becomes 518.
 */
fun InstantMessageData.moveToFailToSend() {
    fileTransferState = 0
    status = statusPrefix or 6
}

fun InstantMessageData.moveToFailToReceive() {
    fileTransferState = 0
    // Unlike the other transitions, this one keeps the read bit: 771 becomes 768 or 1 or 4 = 773
    // (FAILED_TO_RECEIVE_READ), while 770 becomes 772.
    status = statusPrefix or (status and 1) or 4
}

fun InstantMessageData.moveToRemoteCancel() {
    fileTransferState = 0
    // ORing 9 always sets bit 0, so 770 becomes 777, whatever the earlier read flag was; outgoing
    // 257 becomes 265 (OUTGOING_FT_REMOTE_CANCEL).
    status = statusPrefix or 9
}

fun InstantMessageData.moveToUnknownError() {
    // 257 becomes 267 and 513 becomes 523 (UNKNOWN_ERROR); on an incoming prefix the result is 768
    // or 11 = 779.
    fileTransferState = 0
    status = statusPrefix or 11
}

val InstantMessageData.statusDescription : String
    get() {
        // The local val shadows the property, so the labelled receiver is read; the raw value,
        // prefix and read bit included, goes to the lookup.
        val status = this@statusDescription.status
        return getStatusDescription(status)
    }

/**
 * Only bits 8 to 15 survive, so every chat status below 256 gives 0 and all transfer checks are
 * false for it.
 */
val InstantMessageData.statusPrefix: Int
    get() = status and 0xFF00

val InstantMessageData.isIncomingFT: Boolean
    get() = statusPrefix in listOf(768, 1024)

val InstantMessageData.isOutgoingFT: Boolean
    get() = statusPrefix in listOf(256, 512)

val InstantMessageData.isOutgoingImage: Boolean
    get() = statusPrefix == 512

/**
 * True for all four transfer kinds, in or out, file or image.
 */
val InstantMessageData.isTransfer: Boolean
    get() = statusPrefix in listOf(768, 1024, 256, 512)

/**
 * Marks an incoming transfer as read by setting bit 1 of [status].
 * An unread chat message (10 or 12) is changed to read (11).
 */
fun InstantMessageData.markRead(){
    // Setting the bit again is harmless, so repeated calls leave an incoming transfer unchanged.
    if(isIncomingFT){
        status = status or 1
    }else if(status == 10 || status == 12){
        status = 11
    }
}

fun InstantMessageData.isFileTransferUnread() : Boolean {
    // Infix and binds tighter than ==, so this tests (status and 1) == 0: 768 is unread and 769 is
    // read.
    return isIncomingFT && status and 1 == 0
}

fun MessageListItemData.isFileTransferUnread() : Boolean {
    return isIncomingFT && status and 1 == 0
}

val MessageListItemData.isTransfer: Boolean
    get() = statusPrefix in listOf(768, 1024, 256, 512)

val MessageListItemData.isIncomingFT: Boolean
    get() = statusPrefix in listOf(768, 1024)

val MessageListItemData.isOutgoingFT : Boolean
    get() = statusPrefix in listOf(256, 512)

val MessageListItemData.isOutgoingFile: Boolean
    get() = statusPrefix == 256

val MessageListItemData.isIncomingFile: Boolean
    get() = statusPrefix == 768

val MessageListItemData.isOutgoingImage : Boolean
    get() = statusPrefix == 512

val MessageListItemData.isIncomingImage : Boolean
    get() = statusPrefix == 1024

/**
 * Read or unread does not matter after masking: 774/775 give 6 (RECEIVED) and 784/785 give 16
 * (RECEIVED_CHECKED).
 */
val MessageListItemData.isIncomingReceived : Boolean
    get() = isIncomingFT and (statusWithoutPrefix == 6 || statusWithoutPrefix == 16)

/**
 * 770 and 771 both mask to 2 (RECEIVING).
 */
val MessageListItemData.isIncomingReceiving : Boolean
    get()  = isIncomingFT and (statusWithoutPrefix == 2)

/**
 * 257 and 513 both give 1 (SENDING).
 */
val MessageListItemData.isOutgoingTransferSending : Boolean
    get() = isOutgoingFT and ((statusWithoutPrefix == 1))

val MessageListItemData.statusPrefix: Int
    get() = status and 0xFF00

// For incoming transfers bit 1 is the read flag, so it is masked out
val MessageListItemData.statusWithoutPrefix: Int
    get() = status and if(isIncomingFT) 0xFE else 0xFF

/**
 * Drives progress display: true only while the low part is 1 on an outgoing transfer or 2 on an
 * incoming one.
 */
val MessageListItemData.isInProgress: Boolean
    get() = isOutgoingTransferSending || isIncomingReceiving


val MessageListItemData.statusDescription : String
    get() {
        val status = this@statusDescription.status
        return getStatusDescription(status)
    }

/**
 * Covers both the final failure 6 (262/518) and the first failed attempt 2 (258/514).
 */
val MessageListItemData.isOutgoingFailToSend : Boolean
    get() = isOutgoingFT and (statusWithoutPrefix in listOf(6, 2))

/**
 * Low part 9 is the remote cancel state, 265 or 521.
 */
val MessageListItemData.isRejected : Boolean
    get() = isOutgoingFT and (statusWithoutPrefix == 9)

val MessageListItemData.isImageTransfer: Boolean
    get() = statusPrefix in listOf(1024, 512)

val InstantMessageData.isImageTransfer: Boolean
    get() = statusPrefix in listOf(1024, 512)

val InstantMessageData.isFileTransfer: Boolean
    get() = statusPrefix in listOf(768, 256)

/**
 * Incoming transfers show the icon only while receiving. Outgoing ones show it in the pending,
 * sending, failed, cancelled, not-exists and unknown-error stages.
 */
val MessageListItemData.isStatusIconVisible: Boolean
    get() =
        isIncomingFT && statusWithoutPrefix in listOf(2) ||
        isOutgoingFile && statusWithoutPrefix in listOf(0, 1, 6, 8, 9, 10, 11) ||
        isOutgoingImage && statusWithoutPrefix in listOf(0, 1, 6, 8, 9, 10, 11)

/**
 * The incoming-image clause has an empty list, so incoming images never show status text.
 */
val MessageListItemData.isStatusTextVisible: Boolean
    get() =
        isIncomingFile && statusWithoutPrefix in listOf(2, 6, 8, 10, 12, 14, 16) ||
        isIncomingImage && statusWithoutPrefix in listOf<Int>() ||
        isOutgoingFile && statusWithoutPrefix in listOf(0, 1, 6, 7, 8, 9, 10, 11) ||
        isOutgoingImage && statusWithoutPrefix in listOf(0, 6)

/**
 * Incoming transfers always get the cancel icon, matching isStatusIconVisible, which shows it only
 * while receiving. The outgoing image branch is checked before the file branch and has no case for
 * 7.
 */
fun MessageListItemData.getStatusIcon() : Int {
    return when {
        isIncomingFT -> {
            R.drawable.ic_cancel_transfer
        }
        isOutgoingImage -> {
            when (statusWithoutPrefix) {
                0 -> R.drawable.ic_waiting_file
                1 -> R.drawable.ic_cancel_transfer
                6 -> R.drawable.ic_retry_transfer
                11 -> R.drawable.ic_retry_transfer
                8 -> R.drawable.ic_transfer_declined
                9 -> R.drawable.ic_transfer_declined
                10 -> R.drawable.ic_transfer_declined
                else -> R.drawable.ic_cancel_transfer
            }
        }
        isOutgoingFile -> {
            when (statusWithoutPrefix) {
                0 -> R.drawable.ic_waiting_file
                1 -> R.drawable.ic_cancel_transfer
                6 -> R.drawable.ic_retry_transfer
                11 -> R.drawable.ic_retry_transfer
                7 -> R.drawable.ic_accept_file
                8 -> R.drawable.ic_transfer_declined
                9 -> R.drawable.ic_transfer_declined
                10 -> R.drawable.ic_transfer_declined
                else -> R.drawable.ic_cancel_transfer
            }
        }
        else -> R.drawable.ic_accept_file
    }
}

/**
 * True only while an incoming transfer is receiving (2) or an outgoing one is sending (1).
 */
val MessageListItemData.isProgressBarVisible: Boolean
    get() =
        isIncomingFT && statusWithoutPrefix in listOf(2) ||
        isIncomingImage && statusWithoutPrefix in listOf(2) ||
        isOutgoingFT && statusWithoutPrefix in listOf(1) ||
        isOutgoingImage && statusWithoutPrefix in listOf(1)

/**
 * Incoming low parts 8, 10, 12 and 14 (rejected, local cancel, remote cancel, unknown error) all
 * share one rejected text. Unlisted stages and plain chat messages return an empty string.
 */
fun MessageListItemData.getStatusText(context: Context) : String {
    return if (isIncomingFT) {
        when (statusWithoutPrefix) {
            2 -> context.getString(R.string.tCancel)
            6, 16 -> context.getString(R.string.tTransferComplete)
            8,
            10,
            12,
            14 -> context.getString(R.string.tTransferRejected)
            else -> ""
        }
    } else if (isOutgoingFT) {
        when (statusWithoutPrefix) {
            0 -> context.getString(R.string.tWaitingStatus)
            1 -> context.getString(R.string.tCancel)
            7 -> context.getString(R.string.tTransferComplete)
            10, 11, 6 -> context.getString(R.string.tRetryTransfer)
            8, 9 -> context.getString(R.string.tTransferDeclined)
            else -> ""
        }
    } else
        ""
}

/**
 * Incoming transfers show the bottom line only on receive failure (4). Outgoing ones show it on
 * failure stages and, for images, also after completion or cancel.
 */
val MessageListItemData.isBottomStatusVisible: Boolean
    get() = isIncomingFT and (statusWithoutPrefix in listOf(4)) ||
            isIncomingImage and (statusWithoutPrefix in listOf(2)) ||
            isOutgoingFT and (statusWithoutPrefix in listOf(6, 2, 11)) ||
            isOutgoingImage and (statusWithoutPrefix in listOf(7, 9, 8, 6, 2))

/**
 * Outgoing files and images are handled apart: only images add completed (7) and declined (8, 9)
 * texts, and both use the failed text for 6, 2 and 11.
 */
fun MessageListItemData.getStatusBottomText(context: Context) : String {
    return if (isIncomingFT) {
        when (statusWithoutPrefix) {
            4 -> context.getString(R.string.tTransferFailed)
            else -> ""
        }
    } else if (isOutgoingFile) {
        when (statusWithoutPrefix) {
            6,
            2,
            11 -> context.getString(R.string.tTransferFailed)
            else -> ""
        }
    } else if (isOutgoingImage) {
        when (statusWithoutPrefix) {
            7 -> context.getString(R.string.tTransferComplete)
            8,
            9 -> context.getString(R.string.tTransferDeclined)
            6,
            2,
            11 -> context.getString(R.string.tTransferFailed)
            else -> ""
        }
    } else
        ""
}

fun MessageListItemData.getIconByFileType() : Int{
    // The extension is lowercased with the default locale, and a null extension falls through to
    // the generic icon.
    return when(this.fileExtension?.toLowerCase()){
        "doc" -> R.drawable.ic_filetype_word
        "pdf" -> R.drawable.ic_filetype_pdf
        "xls" -> R.drawable.ic_filetype_excel
        "docx" -> R.drawable.ic_filetype_word
        "xlsx" -> R.drawable.ic_filetype_excel
        else -> R.drawable.ic_file_24dp
    }
}

fun MessageListItemData.isWaitingForUserPrompt() : Boolean {
    // 768/769 mask to 0 and 786/787 mask to 18 (SHOW_INFO), so both prompt variants count as
    // waiting.
    return isIncomingFT and (statusWithoutPrefix == 0
            || statusWithoutPrefix == 18)
}

fun FileTransferNotificationData.isWaitingForUserPrompt() : Boolean {
    return isIncomingFT and (statusWithoutPrefix == 0
            || statusWithoutPrefix == 18)
}

val FileTransferNotificationData.isIncomingFT: Boolean
    get() = statusPrefix in listOf(768, 1024)

val FileTransferNotificationData.statusPrefix: Int
    get() = status and 0xFF00

/**
 * Same mask as the list-item version, so an incoming read bit never changes the stage compared
 * below.
 */
val FileTransferNotificationData.statusWithoutPrefix: Int
    get() = status and if (isIncomingFT) 0xFE else 0xFF

val FileTransferNotificationData.isInProgress: Boolean
    get() = isOutgoingTransferSending || isIncomingReceiving

val FileTransferNotificationData.isOutgoingTransferSending: Boolean
    get() = statusWithoutPrefix == 1

val FileTransferNotificationData.isIncomingReceiving: Boolean
    get()  = statusWithoutPrefix == 2

val FileTransferNotificationData.isIncomingReceived: Boolean
    get() = isIncomingFT and (statusWithoutPrefix == 6 || statusWithoutPrefix == 16)

/**
 * Only the SHOW_INFO prompt (786/787) shows the extra info, while isAcceptDeclineVisible also
 * covers 18.
 */
val MessageListItemData.isTransferActionInfoVisible: Boolean
    get() = isIncomingFT and (statusWithoutPrefix in listOf(18))

val MessageListItemData.isAcceptDeclineVisible: Boolean
    get() = isWaitingForUserPrompt()

/**
 * The time shows only for finished transfers: incoming 6 or 16, or outgoing 7.
 */
val MessageListItemData.isTimeVisible: Boolean
    get() = isIncomingFT and  (statusWithoutPrefix in listOf(6, 16)) ||
            isOutgoingFT and (statusWithoutPrefix in listOf(7))

/**
 * The status wrapper is unwrapped to its Int first, then decoded by the same table as the message
 * types.
 */
val MessageInfo.statusDescription: String
    get() = getStatusDescription(status.intValue)

/**
 * Matches the raw value, prefix and read bit included. Codes 1 to 20 are plain chat statuses with
 * prefix 0, and any code not listed, such as 776, gives UNKNOWN_STATUS.
 */
private fun getStatusDescription(status: Int): String = when(status) {
    20 -> "LOCAL"
    1 -> "OUTGOING_PENDING"
    2 -> "OUTGOING_SENT"
    3 -> "OUTGOING_SENDING_FAILED"
    4 -> "OUTGOING_DELIVERED"
    5 -> "OUTGOING_NOT_DELIVERED"
    6 -> "OUTGOING_SEEN"
    10 -> "INCOMING_UNREAD"
    11 -> "INCOMING_READ"
    12 -> "INCOMING_COLLAB_UNREAD"
    256 -> "OUTGOING_FT_PENDING"
    257 -> "OUTGOING_FT_SENDING"
    258 -> "OUTGOING_FT_FAIL_TO_SEND_ONCE"
    259 -> "OUTGOING_FT_FAIL_TO_SEND_TWICE"
    262 -> "OUTGOING_FT_FAIL_TO_SEND"
    263 -> "OUTGOING_FT_SENT"
    264 -> "OUTGOING_FT_LOCAL_CANCEL"
    265 -> "OUTGOING_FT_REMOTE_CANCEL"
    266 -> "OUTGOING_FT_NOT_EXISTS"
    267 -> "OUTGOING_FT_UNKNOWN_ERROR"
    512 -> "OUTGOING_IMAGE_TRANSFER_PENDING"
    513 -> "OUTGOING_IMAGE_TRANSFER_SENDING"
    514 -> "OUTGOING_IMAGE_TRANSFER_FAIL_TO_SENT_ONCE"
    515 -> "OUTGOING_IMAGE_TRANSFER_FAIL_TO_SENT_TWICE"
    518 -> "OUTGOING_IMAGE_TRANSFER_FAIL_TO_SEND"
    519 -> "OUTGOING_IMAGE_TRANSFER_SENT"
    520 -> "OUTGOING_IMAGE_TRANSFER_LOCAL_CANCEL"
    521 -> "OUTGOING_IMAGE_TRANSFER_REMOTE_CANCEL"
    522 -> "OUTGOING_IMAGE_TRANSFER_NOT_EXISTS"
    523 -> "OUTGOING_IMAGE_TRANSFER_UNKNOWN_ERROR"
    768 -> "INCOMING_FT_WAITING_FOR_USER_PROMPT_UNREAD"
    769 -> "INCOMING_FT_WAITING_FOR_USER_PROMPT_READ"
    770 -> "INCOMING_FT_RECEIVING_UNREAD"
    771 -> "INCOMING_FT_RECEIVING_READ"
    772 -> "INCOMING_FT_FAILED_TO_RECEIVE_UNREAD"
    773 -> "INCOMING_FT_FAILED_TO_RECEIVE_READ"
    774 -> "INCOMING_FT_RECEIVED_UNREAD"
    775 -> "INCOMING_FT_RECEIVED_READ"
    777 -> "INCOMING_FT_REJECTED_READ"
    778 -> "INCOMING_FT_LOCAL_CANCEL_UNREAD"
    779 -> "INCOMING_FT_LOCAL_CANCEL_READ"
    780 -> "INCOMING_FT_REMOTE_CANCEL_UNREAD"
    781 -> "INCOMING_FT_REMOTE_CANCEL_READ"
    782 -> "INCOMING_FT_UNKNOWN_ERROR_UNREAD"
    783 -> "INCOMING_FT_UNKNOWN_ERROR_READ"
    784 -> "INCOMING_FT_RECEIVED_CHECKED_UNREAD"
    785 -> "INCOMING_FT_RECEIVED_CHECKED_READ"
    1040 -> "INCOMING_IMAGE_TRANSFER_RECEIVED_UNREAD"
    1041 -> "INCOMING_IMAGE_TRANSFER_RECEIVED_READ"
    786 -> "INCOMING_FT_WAITING_FOR_USER_PROMPT_SHOW_INFO_UNREAD"
    787 -> "INCOMING_FT_WAITING_FOR_USER_PROMPT_SHOW_INFO_READ"
    else -> "UNKNOWN_STATUS"
}
