package com.lanvino.common.controller.im

/**
 * Chat participant of the SMS API, identified by a single user ID.
 */
data class SmsApiChatParticipantKey(val x: String) : ChatParticipantKey() {
}
