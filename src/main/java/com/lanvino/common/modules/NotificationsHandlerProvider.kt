/*
 * Builds a NotificationsHandler from the graph's settings, accounts, notification manager, own
 * presence manager and repository, chat and IM services, locale observable and brand colors, then
 * registers it so NotificationsHandlerDestroyer destroys it at shutdown.
 */
package com.lanvino.common.modules

import com.lanvino.common.notification.NotificationsHandler

object NotificationsHandlerProvider : () -> NotificationsHandler {
    override fun invoke(): NotificationsHandler {
        return BriaGraph.registerForShutdown(
            NotificationsHandler(
                BriaGraph.application,
                BriaGraph.settings,
                BriaGraph.accounts,
                BriaGraph.notificationManager,
                BriaGraph.ownPresenceManager,
                BriaGraph.ownPresenceRepository,
                BriaGraph.chatApi,
                BriaGraph.imData,
                BriaGraph.localeChangedObservable,
                BriaGraph.brandColors()
            ),
            NotificationsHandlerDestroyer,
        )
    }
}
