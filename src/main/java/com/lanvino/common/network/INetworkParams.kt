package com.lanvino.common.network

/**
 * Receives the local address found by NetworkModule.getLocalIpAddress and the name of the
 * interface that carries it.
 */
interface INetworkParams {
    fun setIPAddress(ipAddress: String)
    fun setNetworkIfcName(name: String)
}
