package com.lanvino.common.notification

import com.lanvino.common.controller.notifications.NotificationParams

object NotificationId {
    const val GROUP_SUMMARY_ID_IM = -1
    const val REPLY_STATUS_ID = -2
    const val GROUP_SUMMARY_ID_SMS = -3
    const val GROUP_SUMMARY_ID_CHAT_ROOM = -4

    val SERVICE_NOTIFICATION_ID = -1488474299

    /**
     * Id of the ongoing status notification; the same as [SERVICE_NOTIFICATION_ID], because the
     * status is the notification the controllers service runs in the foreground with.
     */
    const val STATUS = -1488474299

    /** Channel of the ongoing connectivity (registration) status. */
    const val CHANNEL_CONNECTIVITY = "connectivity_channel_id"

    /**
     * These ids are enum ordinals, never negative, so they cannot clash with the negative
     * constants above. Reordering ENotificationType changes them.
     */
    val voiceMail: Int
        get() = NotificationParams.ENotificationType.VoiceMail.ordinal

    val buddyRequest: Int
        get() = NotificationParams.ENotificationType.XmppSubscRequest.ordinal
}
