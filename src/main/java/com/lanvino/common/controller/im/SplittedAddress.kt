package com.lanvino.common.controller.im

import com.lanvino.common.util.SipAddressUtils

/**
 * A SIP address split in two: "sip:1234@host.com" gives [Address] "1234" and [Domain] "host.com".
 * Without '@' the whole (un-sipified) text is the address and the domain is empty.
 */
class SplittedAddress(address: String?) {
    @JvmField
    val Address: String

    @JvmField
    val Domain: String

    init {
        val bare = SipAddressUtils.unSipify(address)
        val at = bare.indexOf('@')
        Address = if (at >= 0) bare.substring(0, at) else bare
        Domain = if (at >= 0) bare.substring(at + 1) else ""
    }
}
