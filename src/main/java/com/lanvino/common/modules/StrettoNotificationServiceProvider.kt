/*
 * Builds a new StrettoNotificationService on each call from the application context, the SIP stack
 * manager observable, settings and their Rx owner, and the phone controller's calls API. It also
 * passes the collaboration controller and provisioning, and it does not register the service for
 * shutdown.
 */
package com.lanvino.common.modules

import android.content.Context

import com.lanvino.common.sdkwrapper.SipStackManagerInstanceObservable
import com.lanvino.common.sns.StrettoNotificationService

object StrettoNotificationServiceProvider : () -> StrettoNotificationService {
    override fun invoke(): StrettoNotificationService {
        return StrettoNotificationService(
            BriaGraph.application as Context,
            SipStackManagerInstanceObservable.getObservable(),
            BriaGraph.settings,
            BriaGraph.rxSettingsOwner,
            BriaGraph.phoneCtrl.callsApi,
            BriaGraph.collaborationController,
            BriaGraph.provisioning
        )
    }
}
