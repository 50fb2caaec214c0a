package com.lanvino.common.controller.remotedebug

/**
 * A message remote debug reports with each status change. [notifBar] tells whether the ongoing
 * "remote debug is connected" notification should be shown.
 */
class RemoteDebugStatusMessage(
        val category: ECategory,
        val type: EType,
        val message: String,
        val notifBar: Boolean) {

    enum class ECategory {
        /** The session itself (connect, disconnect, errors). */
        REMOTE_DEBUG,
        /** The outcome of a command the console sent. */
        COMMAND
    }

    enum class EType {
        INFO,
        ERROR
    }

    override fun toString(): String = "$category/$type: $message (notification: $notifBar)"
}
