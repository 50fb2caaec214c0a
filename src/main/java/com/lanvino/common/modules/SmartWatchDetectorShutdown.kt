/*
 * Wraps SmartWatchDetector.shutdown as a function value, so it fits wherever a
 * (SmartWatchDetector) -> Unit is expected.
 */
package com.lanvino.common.modules

import com.lanvino.common.modules.android.SmartWatchDetector

object SmartWatchDetectorShutdown : (SmartWatchDetector) -> Unit {
    override fun invoke(smartWatchDetector: SmartWatchDetector) {
        smartWatchDetector.shutdown()
    }
}
