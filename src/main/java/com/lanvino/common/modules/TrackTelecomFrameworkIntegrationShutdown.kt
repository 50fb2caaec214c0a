/*
 * Function value that calls shutdown on the TrackTelecomFrameworkIntegration passed in, fitting
 * any (TrackTelecomFrameworkIntegration) -> Unit parameter.
 */
package com.lanvino.common.modules

import com.lanvino.common.analytics.TrackTelecomFrameworkIntegration

object TrackTelecomFrameworkIntegrationShutdown : (TrackTelecomFrameworkIntegration) -> Unit {
    override fun invoke(trackTelecomFrameworkIntegration: TrackTelecomFrameworkIntegration) {
        trackTelecomFrameworkIntegration.shutdown()
    }
}
