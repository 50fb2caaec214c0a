/*
 * Destroy callback that CollaborationControllerFactory pairs with each controller it registers; it
 * calls destroy.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.collaboration.CollaborationController

object CollaborationControllerDestroyer : (CollaborationController) -> Unit {
    override fun invoke(controller: CollaborationController) = controller.destroy()
}
