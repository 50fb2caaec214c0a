/*
 * Creates a new CallBlockingHelper on each call, passing BriaGraph.settings without the
 * ISettingsReader cast that other factories apply.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.phone.CallBlockingHelper

object CallBlockerHelperFactory : () -> CallBlockingHelper {
    override fun invoke(): CallBlockingHelper {
        return CallBlockingHelper(BriaGraph.settings)
    }
}
