/*
 * Supplies BriaGraph's license controller on each get. The override narrows the return type to
 * LicenseController, so that type must implement ILicenseCtrlActions.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.license.ILicenseCtrlActions
import com.lanvino.common.controller.license.LicenseController
import com.lanvino.common.javashims.JavaSupplier

object VideoControllerLicenseSupplier : JavaSupplier<ILicenseCtrlActions> {
    override fun get(): LicenseController {
        return BriaGraph.licenseController
    }
}
