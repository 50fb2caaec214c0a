/*
 * Function object that releases a NotificationStatus by calling its destroy method.
 */
package com.lanvino.common.modules

import com.lanvino.common.notification.NotificationStatus

object NotificationStatusDestroyer : (NotificationStatus) -> Unit {
    override fun invoke(it: NotificationStatus) {
        it.destroy()
    }
}
