package com.lanvino.common.notification

/**
 * A set of identifiers that are used to label the app's notifications.
 */
object NotificationTag {
    /** Tag of the notification about PTT being active. */
    const val PTT = "PTT"
}
