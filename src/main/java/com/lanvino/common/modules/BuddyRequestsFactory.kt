/*
 * Builds a BuddyRequests from objects held by BriaGraph, paired with BuddyRequestsShutdown through
 * registerForShutdown, and returns the result of that call.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.contacts.buddy.BuddyRequests
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader

object BuddyRequestsFactory : () -> BuddyRequests {
    /**
     * The cast to ISettingsReader<ESetting> is checked only as ISettingsReader at run time, since
     * the type argument is erased.
     */
    override fun invoke(): BuddyRequests = BriaGraph.registerForShutdown(
        BuddyRequests(
            BriaGraph.application,
            BriaGraph.settings as ISettingsReader<ESetting>,
            BuddyRequestsSource,
            BriaGraph.accounts,
            BriaGraph.provisioning
        ),
        BuddyRequestsShutdown
    )
}
