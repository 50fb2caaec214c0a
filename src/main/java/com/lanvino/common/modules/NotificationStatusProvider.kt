/*
 * Assembles a NotificationStatus from the application, settings, notification manager, accounts
 * and network module, plus a string lookup wrapper and the locale change stream, and registers it
 * so NotificationStatusDestroyer runs on it at shutdown.
 */
package com.lanvino.common.modules

import com.lanvino.common.notification.NotificationStatus

object NotificationStatusProvider : () -> NotificationStatus {
    override fun invoke(): NotificationStatus {
        return BriaGraph.registerForShutdown(
            NotificationStatus(
                BriaGraph.application,
                NotificationStatusStringProvider(BriaGraph),
                BriaGraph.localeChangedObservable.rxObservable,
                BriaGraph.settings,
                BriaGraph.notificationManager,
                BriaGraph.accounts,
                BriaGraph.networkModule,
            ),
            NotificationStatusDestroyer,
        )
    }
}
