package com.lanvino.common.network

/**
 * Told by NetworkModule when data connectivity comes and goes.
 */
interface INetworkObserver {

    /** Kind of the active data network. */
    enum class ENetworkType {
        NONE,
        WIFI,
        MOBILE,
        ETHERNET
    }

    /** Generation of a mobile data network, from the radio's network subtype. */
    enum class EMobileType {
        eNone,
        e3G,
        e3_5G,
        e3_75G,
        e4G,
        eCdma,
        eEvDo0,
        eEvDoA
    }

    /** Cellular service state reported by the phone. */
    enum class EPhoneMonitoring {
        AVAILABLE,
        LOST,
        EMERGENCY,
        POWEROFF
    }

    /** A data connection is up; cellType is eNone unless conType is MOBILE. */
    fun onNetworkConnected(conType: ENetworkType, cellType: EMobileType)

    fun onNetworkDisconnected()
}
