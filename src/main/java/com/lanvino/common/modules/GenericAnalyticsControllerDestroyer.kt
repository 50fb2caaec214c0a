/*
 * Shutdown callback that releases a GenericAnalyticsController by calling destroy on the given
 * instance.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.analytics.generic.GenericAnalyticsController

object GenericAnalyticsControllerDestroyer : (GenericAnalyticsController) -> Unit {
    override fun invoke(it: GenericAnalyticsController) {
        it.destroy()
    }
}
