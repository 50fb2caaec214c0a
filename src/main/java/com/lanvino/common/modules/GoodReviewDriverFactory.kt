/*
 * Creates a GoodReviewDriver and registers it with BriaGraph so GoodReviewDriverShutdown calls its
 * shutdown method when the application stops.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.ClientConfig
import com.lanvino.common.controller.license.LicenseUtil
import com.lanvino.common.controller.phone.GoodCallQualityProvenObservable
import com.lanvino.common.modules.store.GoodReviewDriver
import com.lanvino.common.util.Utils

/**
 * Injects [GoodReviewDriver] for the application start-up time until its shutdown.
 */

object GoodReviewDriverFactory : () -> GoodReviewDriver {
    /**
     * The version string, debug flag and base license type are computed once, when the driver is
     * constructed. Call quality, by contrast, arrives as an observable stream that the driver can
     * keep receiving.
     */
    override fun invoke() =
            BriaGraph.registerForShutdown(
                    GoodReviewDriver(
                            BriaGraph.settings,
                            Utils.Build.getFullVersion(BriaGraph.application),
                            GoodCallQualityProvenObservable.getObservable(),
                            ClientConfig.get().isDebugMode,
                            LicenseUtil.getAppBaseLicenseType(BriaGraph.application)),
                    GoodReviewDriverShutdown)
}
