package com.lanvino.common.analytics

import com.lanvino.common.network.INetworkObserver

/**
 * Business-intelligence reports: which features are used. Each report becomes an [Analytics]
 * event named "bi_..." carrying what was reported.
 */
class BIAnalytics private constructor() {

    /** A button or list item that was used, by its screen or feature name. */
    fun reportUIClick(name: String) {
        Analytics.send("bi_ui_click", "item", name.trim())
    }

    fun reportConnectionState(type: INetworkObserver.ENetworkType) {
        Analytics.send("bi_connection_state", "state", type.name)
    }

    /** state: 0 logged in, 2 failed. */
    fun reportProvisioningState(state: Int) {
        Analytics.send("bi_provisioning_state", "state", state.toString())
    }

    fun reportFireTransferSent() {
        Analytics.send("bi_file_transfer", "direction", "sent")
    }

    fun reportFireTransferReceived() {
        Analytics.send("bi_file_transfer", "direction", "received")
    }

    companion object {
        private val instance = BIAnalytics()

        @JvmStatic
        fun get(): BIAnalytics = instance
    }
}
