package com.lanvino.common.modules

import com.lanvino.common.controller.ClientConfig
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.crashlytics.CrashlyticsImpl
import com.lanvino.common.crashlytics.CrashlyticsStub
import com.lanvino.common.crashlytics.ICrashlytics

/**
 * Creates instance of [ICrashlytics] for the application start-up time until its shutdown.
 *
 * `Behaviour`:
 *  - `CrashlyticsImpl`: if `feature_crashlytics=true` and `debug_mode = false;`
 *  - `CrashlyticsStub`: in any other cases.
 *
 * @see BriaGraph
 */

object CrashlyticsFactory : () -> ICrashlytics {

    /**
     * Both conditions are checked when invoked. Unlike the other factories here, the result is not
     * registered for shutdown.
     */
    override fun invoke(): ICrashlytics =
            if (BriaGraph.settings.getBool(ESetting.FeatureCrashlytics) && !ClientConfig.get().isDebugMode)
                /**
                 * Only the real implementation needs the application; the stub takes nothing.
                 */
                CrashlyticsImpl(BriaGraph.application)
            else
                CrashlyticsStub()
}
