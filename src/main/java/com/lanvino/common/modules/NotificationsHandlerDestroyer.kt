/*
 * Function object that tears down a NotificationsHandler by calling its destroy method.
 */
package com.lanvino.common.modules

import com.lanvino.common.notification.NotificationsHandler

object NotificationsHandlerDestroyer : (NotificationsHandler) -> Unit {
    override fun invoke(it: NotificationsHandler) {
        it.destroy()
    }
}
