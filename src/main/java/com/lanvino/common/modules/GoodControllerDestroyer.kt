/*
 * Shutdown callback that releases a GoodController by calling its destroy method.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.gooddynamics.GoodController

object GoodControllerDestroyer : (GoodController) -> Unit {
    override fun invoke(it: GoodController) {
        it.destroy()
    }
}
