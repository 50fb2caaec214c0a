/*
 * Wraps the application context in a NotificationManagerCompat through its from factory, building
 * one on every call.
 */
package com.lanvino.common.modules

import androidx.core.app.NotificationManagerCompat

object NotificationManagerProvider : () -> NotificationManagerCompat {
    override fun invoke(): NotificationManagerCompat {
        return NotificationManagerCompat.from(BriaGraph.application)
    }
}
