package com.lanvino.common.network

/**
 * Base of the states with a data connection. On entry it asks [updateNetworkParams] for the local
 * address, which arrives through [INetworkParams] and is kept to tell a new address from the same
 * one when data comes back.
 */
abstract class BaseConnectedState : BaseConnectivityState(), INetworkParams {

    /** Local address of this connection, "" until found. */
    @JvmField
    protected var mIpAddr: String = ""

    /** Name of the interface that carries [mIpAddr]. */
    @JvmField
    protected var mNetworkIfcName: String = ""

    override fun onEnter() {
        super.onEnter()
        updateNetworkParams()
    }

    /** Looks up the local address, handing it to this state through [INetworkParams]. */
    protected abstract fun updateNetworkParams()

    override fun setIPAddress(ipAddress: String) {
        mIpAddr = ipAddress
    }

    override fun setNetworkIfcName(name: String) {
        mNetworkIfcName = name
    }
}
