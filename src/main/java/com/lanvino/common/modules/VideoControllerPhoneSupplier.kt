/*
 * Supplies BriaGraph's phone controller, reading the graph property again on every get call.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.javashims.JavaSupplier

object VideoControllerPhoneSupplier : JavaSupplier<PhoneController> {
    override fun get(): PhoneController {
        return BriaGraph.phoneCtrl
    }
}
