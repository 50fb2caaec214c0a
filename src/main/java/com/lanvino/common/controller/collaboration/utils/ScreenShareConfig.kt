package com.lanvino.common.controller.collaboration.utils

/**
 * Who shares the screen in the conference: [isActive] while someone does, [presenterHandle] the
 * conference's participant number of the presenter (-1 when nobody presents).
 */
data class ScreenShareConfig(
        val isActive: Boolean,
        val presenterHandle: Int
)
