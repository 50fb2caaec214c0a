/*
 * Shutdown callback that BuddyRequestsFactory registers; it calls shutdown on the given
 * BuddyRequests.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.contacts.buddy.BuddyRequests

object BuddyRequestsShutdown : (BuddyRequests) -> Unit {
    override fun invoke(requests: BuddyRequests) = requests.shutdown()
}
