/*
 * Supplies analytics fed by the graph's background-or-foreground observable and a UTC clock,
 * registered with the graph so destroy runs at shutdown.
 */
package com.lanvino.common.modules

import com.lanvino.common.analytics.BackgroundVsForegroundAnalytics
import org.threeten.bp.Clock

val BackgroundVsForegroundAnalyticsInit: BackgroundVsForegroundAnalytics
    get() {
        // Each read constructs a new instance and calls registerForShutdown again, whose result
        // the getter returns.
        return BriaGraph.registerForShutdown(
                BackgroundVsForegroundAnalytics(BriaGraph.backgroundOrForegroundObservable.observable, Clock.systemUTC())) { it.destroy() }
    }
