package com.lanvino.common.network

/**
 * What a scan of java.net.NetworkInterface found about one interface that is up. NetworkModule
 * fills the fields in place.
 */
class NetworkData {
    @JvmField var name: String = ""
    @JvmField var displayName: String? = null
    /** Addresses as upper-case text, IPv6 scope suffix removed. */
    @JvmField val ipAddresses: MutableList<String> = ArrayList()
    @JvmField var isIpv4 = false
    @JvmField var isIpv6 = false
    @JvmField var isVirtual = false
    @JvmField var isP2P = false
    @JvmField var parentInterface: String? = null
    @JvmField val subInterfaces: MutableList<String> = ArrayList()
    /** NetworkInterface's own description of the interface. */
    @JvmField var toString: String? = null

    override fun toString(): String = toString ?: "$name $ipAddresses"
}
