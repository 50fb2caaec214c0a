/*
 * Builds a new CallControlByDeviceOrientation on every call from BriaGraph's application,
 * settings, phone and video controllers and sensor manager, with no shutdown registration.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.phone.CallControlByDeviceOrientation
import com.lanvino.common.sdkwrapper.SipStackManagerInstanceObservable

object CallControlFactory : () -> CallControlByDeviceOrientation {
    override fun invoke(): CallControlByDeviceOrientation {
        // The SIP stack observable is passed as is rather than awaited, unlike the blockingFirst
        // call in CloudServicesManagerFactory; callsApi comes from the same phoneCtrl passed just
        // before it.
        return CallControlByDeviceOrientation(
            BriaGraph.application,
            BriaGraph.settings,
            BriaGraph.phoneCtrl,
            BriaGraph.videoController,
            BriaGraph.phoneCtrl.callsApi,
            BriaGraph.systemServices.sensorManager,
            SipStackManagerInstanceObservable.getObservable()
        )
    }
}
