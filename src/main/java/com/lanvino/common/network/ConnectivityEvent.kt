package com.lanvino.common.network

/**
 * One CONNECTIVITY_ACTION broadcast reduced to what the connectivity states need: whether some
 * network is connected, and its ConnectivityManager type and TelephonyManager subtype (-1 when
 * there is no connectivity).
 */
data class ConnectivityEvent(
        val hasConnectivity: Boolean,
        val networkType: Int,
        val networkSubtype: Int
)
