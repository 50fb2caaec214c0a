package com.lanvino.common.controller.remotedebug

/** Where the help-desk (remote debug) session stands. */
enum class EHdaConnectionStatus {
    DISCONNECTED,
    CONNECTING,
    /** The server accepted the session; no help-desk console has picked it up yet. */
    READY_TO_CONNECT_TO_CONSOLE,
    /** A console has sent commands in this session. */
    CONNECTED_TO_CONSOLE,
    /** The server ended the session, or refused to open one. */
    DISCONNECTED_REMOTELY,
    /** The server refused the device. */
    UNAUTHORIZED,
    ERROR
}
