/*
 * Carries one message's id, chat kind and text, plus settable conversation, sender address, time
 * and status.
 */
package com.lanvino.common.notification

data class MessageNotificationData(
    val id: Long,
    val isGroupChat: Boolean,
    val text: String
){
    var conversationId = -1L
    var remoteAddress = ""
    var time = 0L
    var status : Int = -1

    fun isLocal() = status == 20
}
