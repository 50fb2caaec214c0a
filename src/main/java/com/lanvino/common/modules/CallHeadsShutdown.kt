/*
 * Shutdown callback that just calls shutdown on the CallHeadController it is given.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.callhead.CallHeadController

object CallHeadsShutdown : (CallHeadController) -> Unit {
    override fun invoke(controller: CallHeadController) {
        controller.shutdown()
    }
}
