package com.lanvino.common.briaapi.handlers.screenshare.dtos

/** Whether a screen is being shared, written in the XML as named here. */
enum class StateType {
    active,
    inactive
}
