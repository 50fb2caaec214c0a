package com.lanvino.common.modules.android

/**
 * Whether the user has the app on screen (Foreground: an activity of the app is started) or not.
 */
enum class BackgroundOrForegroundState {
    Background,
    Foreground
}
