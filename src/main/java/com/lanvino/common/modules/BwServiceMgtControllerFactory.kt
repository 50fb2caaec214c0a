/*
 * Builds a new BWServiceMgtController from BriaGraph's application, settings, accounts,
 * provisioning, network module and toaster on every call. Unlike the factories that use
 * registerForShutdown, it registers no shutdown callback, so each call yields a fresh,
 * unregistered instance.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.bw.BWServiceMgtController
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader

object BwServiceMgtControllerFactory : () -> BWServiceMgtController {
    override fun invoke(): BWServiceMgtController {
        return BWServiceMgtController(
            BriaGraph.application,
            BriaGraph.settings as ISettingsReader<ESetting>,
            BriaGraph.accounts,
            BriaGraph.provisioning,
            BriaGraph.networkModule,
            BriaGraph.toaster
        )
    }
}
