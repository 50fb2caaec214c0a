/*
 * Builds a CloudServicesManager from settings, the SIP stack's sipPhone and the network module,
 * then registers it with CloudServicesManagerDestroyer. The calling thread waits on the first
 * emitted stack instance, and if that observable completes without emitting, blockingFirst throws
 * instead.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.accounts.core.cloudconnector.CloudServicesManager
import com.lanvino.common.sdkwrapper.SipStackManagerInstanceObservable

object CloudServicesManagerFactory : () -> CloudServicesManager {
    override fun invoke(): CloudServicesManager = BriaGraph.registerForShutdown(
        CloudServicesManager(
            BriaGraph.settings,
            // blocks until the SIP stack instance is available
            SipStackManagerInstanceObservable.getObservable().blockingFirst().sipPhone,
            BriaGraph.networkModule
        ),
        CloudServicesManagerDestroyer
    )
}
