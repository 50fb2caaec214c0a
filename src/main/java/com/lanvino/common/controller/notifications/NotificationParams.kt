package com.lanvino.common.controller.notifications

/**
 * Parameters shared by the notifications. The ordinal of an [ENotificationType] is the id of its
 * notification, so new types go at the end.
 */
object NotificationParams {
    enum class ENotificationType {
        Ongoing,
        VoiceMail,
        UnreadIM,
        UnreadSMS,
        XmppSubscRequest,
        CallReminder,
        RemoteDebug,
        MissedCall,
        MissedPttCall,
        IncomingCall,
        InCall,
        FileTransfer,
        ChatRoom
    }
}
