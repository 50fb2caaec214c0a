/*
 * Function object that releases a PhoneNumberUtils instance by calling its destroy method.
 */
package com.lanvino.common.modules

import com.lanvino.common.util.phone.PhoneNumberUtils

object PhoneNumberUtilsDestroyer : (PhoneNumberUtils) -> Unit {
    override fun invoke(it: PhoneNumberUtils) {
        it.destroy()
    }
}
