/*
 * Teardown function object that calls destroy on the given ProximityManager.
 */
package com.lanvino.common.modules

import com.lanvino.common.uiframework.helpers.ProximityManager

internal object ProximityManagerDestroyer : (ProximityManager) -> Unit {

    override fun invoke(it: ProximityManager) {
        it.destroy()
    }
}
