/*
 * Function object that releases a NotificationBuddyRequest by calling destroy, usable wherever a
 * (NotificationBuddyRequest) -> Unit is expected.
 */
package com.lanvino.common.modules

import com.lanvino.common.notification.NotificationBuddyRequest

object NotificationBuddyRequestDestroyer : (NotificationBuddyRequest) -> Unit {
    override fun invoke(it: NotificationBuddyRequest) {
        it.destroy()
    }
}
