/*
 * Function object that releases a LicenseController by calling its destroy method.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.license.LicenseController

object LicenseControllerDestroyer : (LicenseController) -> Unit {
    override fun invoke(it: LicenseController) {
        it.destroy()
    }
}
