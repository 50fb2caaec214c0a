package com.lanvino.common.util

import android.app.Application

/**
 * The user interface of screen recording (screen sharing) for the application.
 *
 * The graph only builds it from the application; no caller asks anything of it, so it has no
 * members yet.
 */
class ScreenRecorderUI(@Suppress("UNUSED_PARAMETER") application: Application)
