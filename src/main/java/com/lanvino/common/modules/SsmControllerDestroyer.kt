/*
 * Function value that calls destroy on the SsmController it receives.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.ssm.SsmController

object SsmControllerDestroyer : (SsmController) -> Unit {
    override fun invoke(ssmController: SsmController) {
        ssmController.destroy();
    }
}
