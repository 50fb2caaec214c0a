/*
 * Boolean check that asks the BriaApplication on each call whether the application is shutting
 * down.
 */
package com.lanvino.common.modules

import com.lanvino.common.BriaApplication

class LivingActivitiesShuttingDownCheck(private val application: BriaApplication) : () -> Boolean {
    override fun invoke(): Boolean {
        return application.isApplicationShuttingDown()
    }
}
