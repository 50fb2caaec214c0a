/*
 * Carries a file transfer's ids and text, plus mutable status and progress.
 */
package com.lanvino.common.notification

data class FileTransferNotificationData(
    val id: Long,
    val conversationId: Long,
    val text: String
){
    var status : Int = -1
    var fileTransferProgress: Int = 0
}
