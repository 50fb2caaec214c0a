/*
 * Function object that releases a PhoneController by calling its destroy method.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.phone.PhoneController

object PhoneControllerDestroyer : (PhoneController) -> Unit {
    override fun invoke(it: PhoneController) {
        it.destroy()
    }
}
