package com.lanvino.common.briaapi.security

/** Who may connect to the local WebSocket API (the ESetting.ApiAccessControl value). */
enum class ApiAccessControl {
    AllowAlways,
    DenyAlways,
    /** Unknown applications wait until the user allows or declines them in a notification. */
    RequestAccessPermission
}
