/*
 * Builds a GenbandContactModule only when the FeatureGenband setting is on, and returns null
 * otherwise, so callers must handle its absence. When it is built, the module is registered with
 * BriaGraph so GenbandContactModuleDestroyer runs at shutdown.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.contacts.genband.GenbandContactModule
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.sdkwrapper.SipStackManager
import com.lanvino.common.sdkwrapper.SipStackManagerInstanceObservable

/**
 * Creates [GenbandContactModule] when the Genband feature is enabled, otherwise `null`.
 *
 * @see BriaGraph
 */

object GenbandContactModuleFactory : () -> GenbandContactModule? {
    override fun invoke() =
            if (BriaGraph.settings.getBool(ESetting.FeatureGenband)) {
                // blockingFirst blocks the calling thread until the observable emits its first
                // item, so the SIP stack manager must become available. The cast throws if that
                // item is not a SipStackManager.
                val sipStackManager = SipStackManagerInstanceObservable.getObservable().blockingFirst() as SipStackManager
                BriaGraph.registerForShutdown(
                        GenbandContactModule(
                                BriaGraph.application,
                                BriaGraph.accounts,
                                BriaGraph.sipBuddyPresenceController,
                                BriaGraph.networkModule,
                                BriaGraph.buddies,
                                sipStackManager,
                                BriaGraph.buddyRequests),
                        GenbandContactModuleDestroyer)
            }
            else null
}
