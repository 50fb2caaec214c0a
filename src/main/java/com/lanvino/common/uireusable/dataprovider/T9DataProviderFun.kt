/*
 * Reverses encodeVCardNumberType by adding the 1000 offset back and indexing Type.values().
 */
package com.lanvino.common.uireusable.dataprovider

import com.lanvino.common.controller.contacts.buddy.VCardPhoneNumber

object T9DataProviderFun {

    fun decodeVCardNumberType(encodedType: Int): VCardPhoneNumber.Type {
        return VCardPhoneNumber.Type.values()[encodedType + 1000]
    }

}
