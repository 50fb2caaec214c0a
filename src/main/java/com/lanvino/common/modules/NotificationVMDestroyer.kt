/*
 * Function object that releases a NotificationVM by calling its destroy method.
 */
package com.lanvino.common.modules

import com.lanvino.common.notification.NotificationVM

object NotificationVMDestroyer : (NotificationVM) -> Unit {
    override fun invoke(it: NotificationVM) {
        it.destroy()
    }
}
