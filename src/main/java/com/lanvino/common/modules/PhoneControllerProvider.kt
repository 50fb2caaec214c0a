/*
 * Picks the phone controller class from the FeatureGenband setting, builds it with the same four
 * arguments either way, and registers it so PhoneControllerDestroyer runs on it at shutdown.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.phone.genband.GenbandPhoneController
import com.lanvino.common.controller.settings.ESetting

object PhoneControllerProvider : () -> PhoneController {
    override fun invoke(): PhoneController {
        return BriaGraph.registerForShutdown(
            if (BriaGraph.settings.getBool(ESetting.FeatureGenband)) {
                GenbandPhoneController(
                    BriaGraph.application,
                    BriaGraph.deviceFeatures,
                    BriaGraph.systemServices.audioManager,
                    BriaGraph.getDevice(),
                )
            } else {
                PhoneController(
                    BriaGraph.application,
                    BriaGraph.deviceFeatures,
                    BriaGraph.systemServices.audioManager,
                    BriaGraph.getDevice(),
                )
            },
            PhoneControllerDestroyer,
        )
    }
}
