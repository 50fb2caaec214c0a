package com.lanvino.common.uiframework.activities

/**
 * The lifecycle state of the activity that hosts the screens, as the ScreenManager last saw it.
 * NONE is the state before the activity's onCreate reached the ScreenManager.
 */
enum class EActivityState {
    NONE,
    CREATED,
    STARTED,
    RESUMED,
    PAUSED,
    STOPPED,
    DESTROYED
}
